/*
 * Holds the same C2D_MESSAGE permission constant under this package's Manifest class.
 */
package com.norlanex.link;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.norlanex.lapichro.permission.C2D_MESSAGE";
    }
}

/*
 * Declares one permission-name constant, C2D_MESSAGE, inside a nested permission class, and
 * nothing else.
 */
package com.digits.sdk.android;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.norlanex.lapichro.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}

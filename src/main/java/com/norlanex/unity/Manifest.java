/*
 * Declares one permission-name constant, C2D_MESSAGE, in a nested permission class.
 */
package com.norlanex.unity;

public final class Manifest {
	public Manifest() {
	}

	public static final class permission {
		public static final String C2D_MESSAGE = "com.norlanex.lapichro.permission.C2D_MESSAGE";

		public permission() {
		}
	}
}

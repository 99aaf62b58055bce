/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.syrefen.a001;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.syrefen.a001.permission.C2D_MESSAGE";
	}
}

package com.zensatro;

/**
 * Permission constants of the application manifest.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zensatro.thelighthouse.permission.C2D_MESSAGE";
	}
}

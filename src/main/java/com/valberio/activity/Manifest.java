/*
 * Holds the app's custom push message permission name as a string constant.
 */
package com.valberio.activity;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.valberio.activity.permission.JPUSH_MESSAGE";
	}
}

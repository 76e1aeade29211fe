package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the map SDK (a renderer, not rebuilt): there is nothing to initialize. */
public class SDKInitializer {
	public static void initialize(Context context) {
	}
}

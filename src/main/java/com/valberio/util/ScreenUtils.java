/*
 * Returns the default display's width in pixels, read into a fresh DisplayMetrics through the
 * context's WindowManager.
 */
package com.valberio.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {
	public static int getScreenWidth(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		// The width follows the current orientation, so it changes when the device rotates.
		return outMetrics.widthPixels;
	}
}

package com.baidu.mapapi.search.share;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Stand-in for the map vendor's short-URL server (not rebuilt): it answers, on the main thread as the real
 * search does, with a URL built from the option's point and name, or with null when there is no point.
 */
public class ShareUrlSearch {
	private OnGetShareUrlResultListener listener;

	public static ShareUrlSearch newInstance() {
		return new ShareUrlSearch();
	}

	public void setOnGetShareUrlResultListener(OnGetShareUrlResultListener listener) {
		this.listener = listener;
	}

	public boolean requestLocationShareUrl(final LocationShareURLOption option) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ShareUrlResult result = null;
				if (option.location != null) {
					String point = String.format(Locale.US, "%.6f,%.6f", option.location.latitude, option.location.longitude);
					result = new ShareUrlResult("http://map.example/s?l=" + point + "&n=" + Uri.encode(option.name));
				}
				if (listener != null) {
					listener.onGetLocationShareUrlResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}

package com.baidu.mapapi.search.share;

/** Stand-in for the share search's listener. */
public interface OnGetShareUrlResultListener {
	void onGetLocationShareUrlResult(ShareUrlResult result);

	void onGetPoiDetailShareUrlResult(ShareUrlResult result);

	void onGetRouteShareUrlResult(ShareUrlResult result);
}

package com.baidu.mapapi.map;

import java.util.Locale;

/** Stand-in for the map SDK's map (a renderer, not rebuilt): it keeps the centre and the location marker and
 *  writes them on its MapView. */
public class BaiduMap {
	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private boolean myLocationEnabled;
	private MyLocationData myLocation;
	private MapStatusUpdate status;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		show();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		show();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		status = update;
		show();
	}

	private void show() {
		StringBuilder text = new StringBuilder("地图");
		if (status != null) {
			text.append(String.format(Locale.US, " 中心 %.6f,%.6f 缩放 %.0f", status.target.latitude,
					status.target.longitude, status.zoom));
		}
		if (myLocationEnabled && myLocation != null) {
			text.append(String.format(Locale.US, " 我的位置 %.6f,%.6f", myLocation.latitude, myLocation.longitude));
		}
		view.setText(text);
	}

	public static class UiSettings {
		public void setAllGesturesEnabled(boolean enabled) {
		}
	}
}

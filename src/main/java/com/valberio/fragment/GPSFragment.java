/*
 * Shows the device's live position on a Baidu map and lets the user share that position as a short
 * link. initGPS runs from onActivityCreated. It binds the map, wires the send icon to a
 * ShareUrlSearch, and starts a LocationClient that reports to myListener about every five seconds.
 * Only the first fix stores mPoint and shareName and centres the map; every later fix only moves
 * the location marker. A tap on the icon sends those stored values, and the reply arrives in
 * onGetLocationShareUrlResult, which opens a share chooser. onDestroy stops the client and
 * releases the map and the search.
 */
package com.valberio.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.share.LocationShareURLOption;
import com.baidu.mapapi.search.share.OnGetShareUrlResultListener;
import com.baidu.mapapi.search.share.ShareUrlResult;
import com.baidu.mapapi.search.share.ShareUrlSearch;
import com.valberio.activity.R;
import com.valberio.util.Utils;

public class GPSFragment extends Fragment implements OnGetShareUrlResultListener {
	private MapView mMapView = null;
	public BaiduMap baiduMap=null;
	public LocationClient locationClient=null;
	BitmapDescriptor mCurrentMarker = null;
	private View view;
	/**
	 * Cleared by the first non-null fix, so the camera recentres once and later fixes leave the
	 * user's panning alone.
	 */
	boolean isFirstLoc = true; // 是否首次定位
	/**
	 * mPoint and shareName are set only from the first fix and stay null until it arrives; a tap
	 * sends whatever they hold at that moment.
	 */
	private LatLng mPoint;
	private String shareName;
	private ImageView iv_send;
	private ShareUrlSearch mShareUrlSearch = null;
	/**
	 * A single option object is reused across taps; each tap overwrites its location, name and
	 * snippet before the request.
	 */
	private LocationShareURLOption share = new LocationShareURLOption();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.activity_gps, container, false);
		return view;
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initGPS runs here, not in onCreateView, because it finds views through getActivity(),
		// which sees them only once the inflated layout is attached to the activity.
		initGPS();
	}
	
	private void initGPS() {
		mMapView=(MapView) getActivity().findViewById(R.id.mapView);
		mMapView.showZoomControls(false);
		
		iv_send=(ImageView) getActivity().findViewById(R.id.iv_send);
		mShareUrlSearch = ShareUrlSearch.newInstance();
		// Registers this fragment so the three result callbacks below receive the short-link
		// replies.
		mShareUrlSearch.setOnGetShareUrlResultListener(this);
		iv_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share.location(mPoint);
				share.name(shareName);
				share.snippet(shareName);
				mShareUrlSearch.requestLocationShareUrl(share);
				
			}
		});
		
		baiduMap = mMapView.getMap();
		// 开启定位图层
		baiduMap.setMyLocationEnabled(true);
		// 定位初始化
		locationClient = new LocationClient(getActivity().getApplicationContext());
		// The listener and options are set before start() so that the first fix is delivered with
		// the chosen settings.
		locationClient.registerLocationListener(myListener);
		
		setLocationOption();
		locationClient.start();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Relies on baiduMap, which is assigned in onActivityCreated; that runs before onStart.
		baiduMap.getUiSettings().setAllGesturesEnabled(true);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The MapView must receive the host's resume and pause calls so that its rendering follows
		// the fragment's lifecycle.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 退出时停止定位，销毁地图和短串搜索
		locationClient.stop();
		// All three are released together; the map and search are not used after this point.
		mMapView.onDestroy();
		mShareUrlSearch.destroy();
	}

	/**
	 * 设置定位参数
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// The "bd09ll" coordinate type matches the Baidu map, so fixes can be drawn without
		// conversion.
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度，默认值gcj02
		// A span of 5000 ms means onReceiveLocation fires about every five seconds while the
		// client runs.
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		locationClient.setLocOption(option);
	}
	
	public BDLocationListener myListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix or a missing map ends the callback without touching the map or the stored
			// share data.
			if (location == null || mMapView == null) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				mPoint = new LatLng(location.getLatitude(),location.getLongitude());
				shareName = location.getAddrStr();
				// The view zooms to level 16 around the first fix.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(mPoint, 16);
				baiduMap.animateMapStatus(u);
			}

		}

	};

	

	@Override
	public void onGetLocationShareUrlResult(ShareUrlResult result) {
		// A non-null result builds plain text from shareName and the returned URL; a null result
		// only shows a toast.
		if (result != null) {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, "您的亲友通过示例平台向您分享他的位置: " + shareName + " -- " + result.getUrl());
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, "将短串分享到"));
		}else{
			Utils.showToast(getActivity(), "对不起，没有定位到您的位置！");
		}
		
		
	}


	@Override
	public void onGetPoiDetailShareUrlResult(ShareUrlResult result) {
		// Handled the same way as location share results.
		if (result != null) {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, "您的亲友通过示例平台向您分享他的位置: " + shareName + " -- " + result.getUrl());
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, "将短串分享到"));
		}else{
			Utils.showToast(getActivity(), "对不起，没有定位到您的位置！");
		}
	}
	@Override
	public void onGetRouteShareUrlResult(ShareUrlResult result) {
		// Handled the same way as location share results.
		if (result != null) {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, "您的亲友通过示例平台向您分享他的位置: " + shareName + " -- " + result.getUrl());
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, "将短串分享到"));
		}else{
			Utils.showToast(getActivity(), "对不起，没有定位到您的位置！");
		}
		
	}

	

}

package com.miritra.ehongbei.mainFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudManager;
import com.baidu.mapapi.cloud.CloudPoiInfo;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.cloud.NearbySearchInfo;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.miritra.AccountIdentify;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.bdLocation.GetLocation;
import com.miritra.ehongbei.bdLocation.MarkData;
import com.miritra.ehongbei.bdLocation.Markers;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Nearby tab: a map centred on the device's location with a marker for each member that the
 * cloud nearby search finds; tapping a marker shows the member's bubble (Markers).
 */
public class MainNearbyFragment extends Fragment implements CloudListener {

	private static final String UMENG_MOBCLICKAGENT_NAME = "MainNearbyFragment";
	// search radius in metres
	private static final int NEARBY_RADIUS = 5000;
	private static final int NEARBY_MAX = 50;

	private MapView mapView;
	private BaiduMap baiduMap;
	private final ArrayList<MarkData> markDataList = new ArrayList<MarkData>();

	public static MainNearbyFragment newInstance(Bundle bundle) {
		MainNearbyFragment newFragment = new MainNearbyFragment();
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		baiduMap = mapView.getMap();
		baiduMap.setOnMarkerClickListener(
				Markers.getMyMarkerClickListener(getActivity(), mapView, baiduMap, markDataList));
		return mapView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CloudManager.getInstance().init(this);
		if (AccountIdentify.getInstance().getUserInfo(AccountIdentify.LATITUDE) == null) {
			GetLocation.getInstance(getActivity()).getLocation(new GetLocation.AfterGetLocation() {
				@Override
				public void afterReceiveLocation() {
					searchNearby();
				}
			});
		} else {
			searchNearby();
		}
	}

	private void searchNearby() {
		AccountIdentify accountIdentify = AccountIdentify.getInstance();
		Double latitude = (Double) accountIdentify.getUserInfo(AccountIdentify.LATITUDE);
		Double longitude = (Double) accountIdentify.getUserInfo(AccountIdentify.LONGITUDE);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
		NearbySearchInfo info = new NearbySearchInfo();
		info.location = longitude + "," + latitude;
		info.radius = NEARBY_RADIUS;
		info.pageSize = NEARBY_MAX;
		CloudManager.getInstance().nearbySearch(info);
	}

	@Override
	public void onGetSearchResult(CloudSearchResult result, int error) {
		if (error != 0 || result == null || result.poiList == null || mapView == null) {
			return;
		}
		baiduMap.clear();
		markDataList.clear();
		for (CloudPoiInfo info : result.poiList) {
			Marker marker = (Marker) baiduMap.addOverlay(new MarkerOptions()
					.position(new LatLng(info.latitude, info.longitude))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.mynearby))
					.title(info.title));
			markDataList.add(new MarkData(marker, info));
		}
	}

	@Override
	public void onGetDetailSearchResult(DetailSearchResult result, int error) {
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		MobclickAgent.onPageStart(UMENG_MOBCLICKAGENT_NAME);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		MobclickAgent.onPageEnd(UMENG_MOBCLICKAGENT_NAME);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CloudManager.getInstance().destroy();
		mapView.onDestroy();
		mapView = null;
	}
}

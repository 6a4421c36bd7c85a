/*
 * Centres a Baidu MapView on coordinates passed in the intent. The activity's resume, pause and
 * destroy calls are forwarded to the view, because the map SDK ties its rendering and resources to
 * those lifecycle calls.
 */
package com.peldatra.mobilepatrol.pageslidingtabtrip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.peldatra.mobilepatrol.R;

/**
 * Shows the map of a city at extras x (longitude) and y (latitude), titled with extra city.
 */
public class OfflineMapPreview extends ActionBarActivity {
	/**
	 * The zoom level for the first view; higher numbers show a smaller area.
	 */
	private static final float CITY_ZOOM = 12f;

	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map_preview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("city"));
		// LatLng takes latitude first, so y comes before x; missing extras fall back to 0, 0.
		LatLng center = new LatLng(intent.getDoubleExtra("y", 0), intent.getDoubleExtra("x", 0));
		mMapView = (MapView) findViewById(R.id.offline_bmapView);
		mMapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(center, CITY_ZOOM));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each MapView lifecycle method is called from the matching activity callback, so the map
		// pauses and frees its resources along with the screen.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}

/*
 * An activity with two swipeable tabs for Baidu offline maps: a list of cities to download and a
 * list that manages downloads. initOffline opens the MKOfflineMap and loads its city list and
 * update records. It also builds a map from city ID to that city's position in the update list.
 * Both adapters get the same list and map, so they share that state. Download callbacks and the
 * public offline_* methods edit the list and map together, then notify both adapters. initOffline
 * has to run before init, because init attaches the adapters it creates.
 */
package com.peldatra.mobilepatrol.pageslidingtabtrip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MkOfflineMapSlidingTabActivity extends ActionBarActivity 
												implements MKOfflineMapListener {
	static final String TAG = "MkOfflineActivity";

	private ArrayList<MKOLSearchRecord> mCities;
	/**
	 * One update record per city with a download state. Both adapters read this list, and it is
	 * only changed together with mCitiesElement_map.
	 */
	private ArrayList<MKOLUpdateElement> mUpdateElements;
	/**
	 * City ID to that city's index in mUpdateElements. Every add or removal in the list must keep
	 * this map in step.
	 */
	private Map<Integer, Integer>mCitiesElement_map;
	private MapDownloadingManagementAdapter map4downloading_management_adtaper;
	private Map2DownloadCitiesListAdapter map2download_cities_adtaper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sliding_tab_strip2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
        
		PagerSlidingTabStrip tabs = 
				(PagerSlidingTabStrip) findViewById(R.id.slidingTabStrip);
		ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        // Creates the adapters. It must come before init, or the list views would get null
        // adapters.
        initOffline();
		// Page 0 is the city list, the first view added in init.
		int which_view_4_display = 0;
		init(which_view_4_display, tabs, pager);
	}

	private MKOfflineMap mOffline = null;

	/**
	 * Builds one ExpandableListView per page: the cities list at index 0 and download management
	 * at index 1. The pager is wrapped in a ViewPagerAdapter and then linked to the tab strip.
	 */
	private void init(int which_view_4_display, PagerSlidingTabStrip tabs, ViewPager pager) {
		int count = tabs.getTabCount();
		List<View> views = new ArrayList<View>(count);
        ExpandableListView cities_list_view = new ExpandableListView(this);
        ExpandableListView download_list_view = new ExpandableListView(this);

        // Show the expandable lists without any group indicator
        cities_list_view.setGroupIndicator(null);
        download_list_view.setGroupIndicator(null);

        cities_list_view.setAdapter(map2download_cities_adtaper);
        download_list_view.setAdapter(map4downloading_management_adtaper);
        views.add(cities_list_view);
        views.add(download_list_view);
        pager.setAdapter(new ViewPagerAdapter(views));
        pager.setCurrentItem(	which_view_4_display >= count? 
        						count:which_view_4_display );
		// Done after the pager has its adapter, so the strip can read the pages from it.
		tabs.setViewPager(pager);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the only item is the action bar's home
        // button.
        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean b = true;
    	switch (item.getItemId()) {
    	// The home (up) button enabled in onCreate just closes this screen.
    	case android.R.id.home:
    		finish();
    		break;
    	default:
    		b = super.onOptionsItemSelected(item);
    	}
        return b;
    }	
	
	@Override
	public void onGetOfflineMapState(int type, int state) {
		// For download and version updates, state is used as the city ID passed to getUpdateInfo.
		// The fresh record replaces the city's entry in the shared list.
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			// 更新状态
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			
// 处理下载进度更新提示


			if (mCitiesElement_map.containsKey(state)) {
				int index = mCitiesElement_map.get(update.cityID);
				if (index < mUpdateElements.size()) {
					mUpdateElements.set(index, update);
				}
			} else {
				// A city not yet tracked is appended and indexed. For example, with 3 records it
				// lands at index 3, which is size() - 1 after the add.
				mUpdateElements.add(update);
				mCitiesElement_map.put(update.cityID, mUpdateElements.size() - 1);
			}
			// Both adapters are notified because both draw from the shared list.
			map4downloading_management_adtaper.notifyDataSetChanged();
			map2download_cities_adtaper.notifyDataSetChanged();
			break;
		}
		case MKOfflineMap.TYPE_NEW_OFFLINE:
			// 有新离线地图安装
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		// Version updates only refresh cities already tracked and never append.
		case MKOfflineMap.TYPE_VER_UPDATE: {
			// 版本更新提示
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			if (mCitiesElement_map.containsKey(state)) {
				int index = mCitiesElement_map.get(update.cityID);
				if (index < mUpdateElements.size()) {
					mUpdateElements.set(index, update);
				}
				map4downloading_management_adtaper.notifyDataSetChanged();
				map2download_cities_adtaper.notifyDataSetChanged();
			}
			break;
		}

		default:
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called each time the screen returns to the foreground, so the Wi-Fi dialog can appear
		// before any download starts.
		isWifiAvaliable();
	}

	@Override
	protected void onDestroy() {
		// Releases the offline map engine before the activity itself is torn down.
		mOffline.destroy();
		super.onDestroy();
	}
	
	
	
	/**
	 * Null results from the SDK are replaced by empty lists so the index loop and the adapters
	 * work with zero cities.
	 */
	private void initOffline() {
        mOffline = new MKOfflineMap();
        mOffline.init(this);
        mCities = mOffline.getOfflineCityList();
        mUpdateElements = mOffline.getAllUpdateInfo();
        mCitiesElement_map = new HashMap<Integer, Integer>();
        if (mCities == null) { mCities = new ArrayList<MKOLSearchRecord>();}
        if (mUpdateElements == null) { mUpdateElements = new ArrayList<MKOLUpdateElement>();}
        for (int i=0; i < mUpdateElements.size(); i++ ) {
        	MKOLUpdateElement update = mUpdateElements.get(i);
        	mCitiesElement_map.put(update.cityID, i);
        }
        
        map2download_cities_adtaper = 
        		new Map2DownloadCitiesListAdapter(this, mCities, mUpdateElements, mCitiesElement_map);
        map4downloading_management_adtaper = 
        		new MapDownloadingManagementAdapter(this, mUpdateElements, mCitiesElement_map);
	}

	/**
	 * Asks the SDK to delete the city's offline data. Only on success for a tracked city does it
	 * drop the record and rebuild the whole index map, because later entries shift down by one.
	 * Removing index 1 of 3, for example, moves the old index 2 to 1.
	 */
	public boolean offline_remove(int city_id) {
		boolean ret;
		ret = mOffline.remove(city_id);
		if (ret == true && mCitiesElement_map.containsKey(city_id)) {
			int index = mCitiesElement_map.get(city_id);
			if (index < mUpdateElements.size()) {
				mUpdateElements.remove(index);
			}
			mCitiesElement_map.clear();
			for (int i=0; i < mUpdateElements.size(); i++ ) {
				MKOLUpdateElement update = mUpdateElements.get(i);
				mCitiesElement_map.put(update.cityID, i);
			}
			map4downloading_management_adtaper.notifyDataSetChanged();
			map2download_cities_adtaper.notifyDataSetChanged();
			return ret;
		}
		else {
			// On SDK failure or an untracked city, nothing local changes and the SDK result is
			// passed back.
			return ret;
		}
	}
	/**
	 * Pauses the download, then re-reads the city's state and stores it the same way as the
	 * download callback. The local record is refreshed whatever the SDK returns.
	 */
	public boolean offline_pause(int city_id) {
		boolean ret;
		ret = mOffline.pause(city_id);
		MKOLUpdateElement update = mOffline.getUpdateInfo(city_id);
		if (mCitiesElement_map.containsKey(city_id)) {
			int index = mCitiesElement_map.get(update.cityID);
			mUpdateElements.set(index, update);
		} else {
			mUpdateElements.add(update);
			mCitiesElement_map.put(update.cityID, mUpdateElements.size() - 1);
		}
		map4downloading_management_adtaper.notifyDataSetChanged();
		map2download_cities_adtaper.notifyDataSetChanged();
		return ret;
	}
	/**
	 * Same flow as offline_pause but starts or resumes the download.
	 */
	public boolean offline_start(int city_id) {
		boolean ret;
		ret = mOffline.start(city_id);
		MKOLUpdateElement update = mOffline.getUpdateInfo(city_id);
		if (mCitiesElement_map.containsKey(city_id)) {
			int index = mCitiesElement_map.get(update.cityID);
			mUpdateElements.set(index, update);
		} else {
			mUpdateElements.add(update);
			mCitiesElement_map.put(update.cityID, mUpdateElements.size() - 1);
		}
		map4downloading_management_adtaper.notifyDataSetChanged();
		map2download_cities_adtaper.notifyDataSetChanged();
		return ret;	}
	/**
	 * Same flow as offline_pause but asks the SDK to update the city's map data.
	 */
	public boolean offline_update(int city_id) {
		boolean ret;
		ret = mOffline.update(city_id);
		MKOLUpdateElement update = mOffline.getUpdateInfo(city_id);
		if (mCitiesElement_map.containsKey(city_id)) {
			int index = mCitiesElement_map.get(update.cityID);
			mUpdateElements.set(index, update);
		} else {
			mUpdateElements.add(update);
			mCitiesElement_map.put(update.cityID, mUpdateElements.size() - 1);
		}
		map4downloading_management_adtaper.notifyDataSetChanged();
		map2download_cities_adtaper.notifyDataSetChanged();
		return ret;
	}
    private static final int[] colors = new int[] {
        0xFF87CEEB, // 01 SKY_BLUE
        0xFFD2691E, // 02 CHOCOLATE
        0xFF00FFFF, // 03 CYAN
        0xFFFF00FF, // 04 MAGENTA
        0xFFFFD700, // 05 GOLD
        0xFF0000FF, // 06 BLUE
        0xFF00FF00, // 07 GREEN
        0xFFFF0000, // 08 RED
        0xFFFFFF00, // 09 YELLOW
        0xFF969696, // 10 GRAY
    };
    /** 
	 * 为防止无线下载离线地图，请在离线地图下载之前判断当前网络环境
	 * Opens the Wi-Fi dialog when Wi-Fi is neither connected nor connecting.
	 */          
	private boolean isWifiAvaliable() {
		boolean ret = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null) { // null without a mobile radio, as on a Wi-Fi-only tablet
			mobile.getState();
		}
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		// A connection still being set up counts as Wi-Fi, so no dialog is shown in that case.
		if (wifi.equals(NetworkInfo.State.CONNECTED) || wifi.equals(NetworkInfo.State.CONNECTING)){
			ret = true;
		}
		else {
			// Relies on the application object being a MobilePatrolApp, which owns the dialog.
			MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
			app.open_wifi_dialog(this);
		}
		return ret;
	}

}

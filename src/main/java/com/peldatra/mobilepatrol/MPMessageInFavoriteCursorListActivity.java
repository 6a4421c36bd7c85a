/*
 * Shows the saved "collection" table as a newest-first list under a network-warning header, after
 * deleting entries older than 30 days. Broadcast receivers re-query the list when new MQTT
 * messages arrive, when image fetches finish or when the collection changes, and they show or hide
 * the header as the MQTT online state changes. A finished download runs queryDownloadStatus. On
 * success it deletes the upgrade message row, checks the downloaded APK's package and version
 * against the installed app, and may launch the installer. refresh_adapter is the shared step: it
 * re-queries by app.collected_category and swaps the new cursor into the adapter, closing the old
 * one.
 */
package com.peldatra.mobilepatrol;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.mobilepatrol.adapter.MPCollectedMessageInCursorListAdapter;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.service.MqttService;

public class MPMessageInFavoriteCursorListActivity extends ActionBarActivity {
	private SharedPreferences prefs;
	private MPCollectedMessageInCursorListAdapter adapter;
	private ListView listView;
	private int next_pk_id;
	private boolean to_finish_activity = false;
	private DownloadManager dm;
	private static final String DL_ID = "MPApkDownloadId";
	private static final String APP_UPGRADE_ID = "MPAppUpgradeID";
	private BitmapDrawable host_drawable = null;
	private int group_count = 0;
	static String message_category_name = null;
	private View headerView, headerItemContainer;
	private TextView net_warning_text;
	private boolean click_message_icon_event = false;

	private Spinner message_category_spinner;
	private SpinnerAdapter spinner_adapter;
	
	private int row_count;

	/**
	 * Seconds since the epoch, taken once when the instance is built; onCreate measures the 30-day
	 * purge cutoff from it.
	 */
	long timestamp = System.currentTimeMillis() / 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpmessage_in_list);

		listView =(ListView) findViewById(R.id.MessagelistView);

		dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();
		SQLiteDatabase db =app.getDbHelper().getWritableDatabase();

		// For example, timestamp 3000000 gives before_time 3000000 - 2592000 = 408000, so rows
		// stamped below 408000 are deleted.
		long before_time=timestamp - 2592000 ; // 30 days == 2592000 seconds
		String where="timestamp < ? ";
		String [] args={String.valueOf(before_time)};

		// The purge runs before the list query, so row_count and the first cursor never include
		// the expired rows.
		app.getDbHelper().deleteCollectedMessage(where, args);

		where= null;
		args=null;

		String orderBy="timestamp DESC";
		// The adapter owns this cursor from here on. refresh_adapter closes it when it is
		// replaced, and onDestroy closes the last one.
		Cursor cursor =db.query("collection", null, where, args, null, null, orderBy);
		row_count=cursor.getCount();
		headerView = MakeHeaderView();
		headerItemContainer = headerView.findViewById(R.id.net_warning_container);
		net_warning_text = (TextView) headerView.findViewById(R.id.net_warning_text);
		// On older Android, addHeaderView must come before setAdapter. The header sits at list
		// position 0, so data rows start at position 1.
		listView.addHeaderView(headerView);
		adapter=new MPCollectedMessageInCursorListAdapter(this, cursor);
		listView.setAdapter(adapter);
		// hide_net_warning uses headerItemContainer and net_warning_text, so it can only run after
		// both are found above.
		hide_net_warning(app.mqtt_online);
		listView.setFocusable(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}
		});

		registerForContextMenu(listView);
		
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// download_receiver is the one receiver that onPause leaves registered; onDestroy
		// unregisters it, so a download that finishes while the activity is paused is still
		// handled.
		registerReceiver(download_receiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(mMessageReceiver, new IntentFilter(MqttService.MQTT_NEW_MESSAGE_ACTION));
		registerReceiver(mFetchImageDoneReceiver, new IntentFilter(MobilePatrolApp.FETCH_IMAGE_DONE));
		registerReceiver(mMqttOnlineReceiver, new IntentFilter(MqttService.MQTT_ONLINE_STATE_CHANGE));
		registerReceiver(mClickCollectReceiver, new IntentFilter(MobilePatrolApp.COLLECT_CHANGED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mFetchImageDoneReceiver);
		unregisterReceiver(mMqttOnlineReceiver);
		unregisterReceiver(mClickCollectReceiver);
	}
	
	@Override
	public void onDestroy()
	{
		// Closes the cursor the adapter holds now; each earlier cursor was closed when
		// refresh_adapter swapped it out.
		adapter.getCursor().close();
		unregisterReceiver(download_receiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home id comes from the up arrow enabled in onCreate; finish() simply returns to the
		// previous screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Looks up the framework's action-mode close button by resource name. The null check
		// covers a missing view, including a lookup that returns id 0.
		int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View doneButton = findViewById(doneButtonId);
		if(doneButton!=null) {
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					to_finish_activity = true;
				}
			});
		}
	}

	/**
	 * Reads the stored download id (0 when none is stored) and acts only on the finished and
	 * failed states; any other state, or no matching row, just closes the cursor.
	 */
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById((prefs.getLong(DL_ID, 0)));
		Cursor c = dm.query(query);
		if(c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch(status) {
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成");

				long dl_id = (prefs.getLong(DL_ID, 0));

				Uri uri = dm.getUriForDownloadedFile(dl_id);

				String mimetype = dm.getMimeTypeForDownloadedFile(dl_id);
				Log.v("mime type: ",mimetype);
				Log.v("dl uri: ",uri.toString());
				Log.v("dl uri0->path: ",uri.getPath());
				installFile(uri);
				break;
			case DownloadManager.STATUS_FAILED:
				Log.v("down", "STATUS_FAILED");
				// A failed download is removed from DownloadManager, and its stored id is dropped
				// so later completions do not look it up again.
				dm.remove((prefs.getLong(DL_ID, 0)));
				prefs.edit().remove(DL_ID).commit();
				break;
			}
		}
		c.close();
	}
	private void installFile(Uri uri) {
		MobilePatrolApp app = (MobilePatrolApp)getApplicationContext();

		/* remove the downloaded upgrade message from db and adapter. */
		String where="_id = ? ";
		// adapter.download_pk_id is the row id of the message whose download just finished; that
		// row is deleted before the list is re-queried.
		String [] args={""+adapter.download_pk_id};
		app.getDbHelper().deleteMessage(where, args);

		refresh_adapter();
		adapter.notifyDataSetChanged();

		// The installer starts only when verifyApkVersion passes. The two preference keys below
		// are cleared in either case.
		if(verifyApkVersion(uri)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");

			startActivity(intent);
		}

		prefs.edit().remove(APP_UPGRADE_ID).commit();
		prefs.edit().remove(DL_ID).commit();
	}
	/**
	 * Reads the archive at a fixed path, DOWNLOAD/mpapp.apk under external storage. Returns true
	 * only when its package name matches this app and its versionCode is higher; each rejection
	 * shows its own toast. For example, installed 12 with archive 12 gives the "already newest"
	 * toast and false, while archive 13 gives true.
	 */
	private boolean verifyApkVersion(Uri uri) {
		PackageInfo info = null;
		PackageInfo apk_info = null;
		PackageManager pm = this.getPackageManager();

		try {
			info = pm.getPackageInfo(this.getPackageName(), 0);
			apk_info = pm.getPackageArchiveInfo(
					Environment.getExternalStorageDirectory().getAbsolutePath()+"/DOWNLOAD/"+"mpapp.apk",
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// apk_info is null when the archive is absent or cannot be parsed, and then this branch
		// rejects it as an invalid package.
		if(info == null || apk_info == null || !info.packageName.equals( apk_info.packageName)) {
			String toast_msg = getString(R.string.upgrade_invalid_package);

			Toast toast = Toast.makeText(this, toast_msg, Toast.LENGTH_SHORT);
			toast.show();
			return false;

		} else {
			if(info.versionCode > apk_info.versionCode){
				String toast_msg = getString(R.string.upgrade_version_lower_than);

				Toast toast = Toast.makeText(this, toast_msg, Toast.LENGTH_SHORT);
				toast.show();
				return false;
			} else if(info.versionCode == apk_info.versionCode){
				String toast_msg = getString(R.string.upgrade_version_alread_is_newest);

				Toast toast = Toast.makeText(this, toast_msg, Toast.LENGTH_SHORT);
				toast.show();
				return false;
			}
		}
		return true;
	}
	private BroadcastReceiver download_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("intent", intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)+"");
			// Clearing apk_downloading lets mMessageReceiver refresh the list for new messages
			// again.
			adapter.apk_downloading =false;
			queryDownloadStatus();        
		}
	};

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While apk_downloading is set, incoming MQTT messages leave the list as it is.
			if(!adapter.apk_downloading){
				if(intent.getBooleanExtra("MQTT_MESSAGE_ARRIVED", false)){
					refresh_adapter();
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private final BroadcastReceiver mMqttOnlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "online" extra counts as offline, so the warning header is shown.
			boolean mqtt_online = intent.getBooleanExtra("online", false);
			hide_net_warning(mqtt_online);
		}
	};

	private final BroadcastReceiver mFetchImageDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getBooleanExtra("FETCH_IMAGE_DONE", false)){
				refresh_adapter();
				adapter.notifyDataSetChanged();
			}
		}
	};	

	private final BroadcastReceiver mClickIconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();

			// The flag is set before message_category_changed, which clears it again only when the
			// spinner already sits at position 5.
			click_message_icon_event = true;
			message_category_changed(app.message_category);
		}
	};	

	private final BroadcastReceiver mClickCollectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh_adapter();
			adapter.notifyDataSetChanged();
		}
	};	

	/**
	 * "ALL" means no filter; any other value filters on message_category. group_count takes the
	 * new row count, and swapCursor hands back the previous cursor, which is closed at once.
	 */
	private void refresh_adapter(){
		MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();
		SQLiteDatabase db =app.getDbHelper().getWritableDatabase();
		String where;
		String [] args;

		if(app.collected_category.equals("ALL")){
			where = null;
			args = null;
		}else{
			where = "message_category=?";
			args = new String [] {app.collected_category};
		}

		String orderBy="timestamp DESC";
		Cursor cursor =db.query("collection", null, where, args, null, null, orderBy);
		group_count = cursor.getCount();
		adapter.swapCursor(cursor).close();
	}

	public View MakeHeaderView(){
		return LayoutInflater.from(this).inflate(R.layout.list_header_net_warning, null);
	}

	/**
	 * Passing true (online) hides the header. Passing false shows it, with the server warning if
	 * the network is available or the network warning if not, and scrolls to position 0 so the
	 * header can be seen.
	 */
	public void hide_net_warning(boolean hide){
		MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();
		if(hide){
			headerItemContainer.setVisibility(View.GONE);
		}else{
			if(app.isNetworkAvailable()){
				net_warning_text.setText(R.string.server_warning);
			}else{
				net_warning_text.setText(R.string.net_warning);
			}
			headerItemContainer.setVisibility(View.VISIBLE);
			listView.setSelection(0);
		}
	}

	public String getMessageCategoryTitle (String message_category){
		MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();

		String category_name = getString(R.string.message_all);

		// Every code not matched here, "ALL" included, falls to the else branch and takes
		// app.message_category_title, so the message_all default set above is always replaced.
		if(message_category.equals("MISS")){
			category_name = getString(R.string.message_miss);

		}else if(message_category.equals("EVENT")){
			category_name = getString(R.string.message_event);
		}else if(message_category.equals("MONTHLY")){
			category_name = getString(R.string.message_monthly);
		}else if(message_category.equals("AD")){
			category_name = getString(R.string.message_ad);
		}else if(message_category.equals("PK")){
			category_name = getString(R.string.message_pk);
		}else if(message_category.equals("AKP_UPGRADE")){
			category_name = getString(R.string.message_upgrade);
		}else{
			category_name = app.message_category_title;
		}

		return category_name;
	}

	/**
	 * After re-querying, scrolls to position 1 when online (header hidden) or 0 when offline
	 * (header shown). It then moves the spinner to position 5 and overwrites the spinner's visible
	 * text with app.collected_category_title.
	 */
	private void message_category_changed(String message_category){
		MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();

		Log.i(getClass().getName(), "message category changed: "+message_category);

		refresh_adapter();
		adapter.notifyDataSetChanged();

		if(app.mqtt_online){
			listView.setSelection(1);
		}else{
			listView.setSelection(0);
		}
		if(message_category_spinner.getSelectedItemId() != 5){
			message_category_spinner.setSelection(5);
		}else{
			click_message_icon_event = false;
		}
		TextView tv = (TextView)message_category_spinner.getSelectedView();
		tv.setText(app.collected_category_title);


	}

	/**
	 * Maps "ALL" to 0, "MISS" to 1, "EVENT" to 2, "MONTHLY" to 3, "AD" to 5 and "PK" to 6; every
	 * other code gives -1.
	 */
	private int get_message_category_id (String message_category){
		int id = -1;
		if(message_category.equals("ALL")){
			id = 0;
		}else if(message_category.equals("MISS")){
			id = 1;
		}else if(message_category.equals("EVENT")){
			id = 2;
		}else if(message_category.equals("MONTHLY")){
			id = 3;
		}else if(message_category.equals("AD")){
			id = 5;
		}else if(message_category.equals("PK")){
			id = 6;
		}

		return id;
	}
}

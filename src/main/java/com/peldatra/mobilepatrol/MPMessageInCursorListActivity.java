/*
 * Shows the stored incoming messages as a list, newest first, under a header row that warns when
 * the MQTT connection is offline, and finishes the app-upgrade flow once its APK download
 * completes. onCreate deletes messages older than 30 days, queries the messages table and hands
 * the cursor to the adapter. Later reloads go through refresh_adapter, which requeries using
 * app.message_category and swaps in the new cursor. Receivers registered in onResume and
 * unregistered in onPause trigger those reloads, toggle the warning header, or start the download
 * check. That check reads the download id stored under DL_ID, deletes the upgrade message,
 * compares APK versions and launches the installer.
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
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.mobilepatrol.adapter.MPMessageInCursorListAdapter;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.service.MqttService;

public class MPMessageInCursorListActivity extends ActionBarActivity {
	
	private MPMessageInCursorListAdapter adapter;
	private SpinnerAdapter spinner_adapter;
	private ListView listView;
	private Spinner message_category_spinner;
	private View headerItemContainer;
	private View headerView;
	private TextView net_warning_text;
	/**
	 * Set once in onCreate from the unfiltered query's count and not updated by later refreshes.
	 */
	private int row_count;
	private int next_pk_id;
	/**
	 * Set to true when the action-mode close button found in onStart is clicked.
	 */
	private boolean to_finish_activity = false;
	private BitmapDrawable host_drawable = null;
	private int group_count = 0;
	/**
	 * Set to true by mClickIconReceiver and cleared in message_category_changed when the spinner
	 * already has item id 5.
	 */
	private boolean click_message_icon_event = false;
	/**
	 * Seconds since the epoch, taken when the activity object is created; it is the reference
	 * point for the 30-day purge in onCreate.
	 */
	long timestamp = System.currentTimeMillis() / 1000L;
    static String message_category_name = null;
    
    private DownloadManager dm;
    private SharedPreferences prefs;
    /**
     * Preference key holding the DownloadManager id of the APK download; queryDownloadStatus reads
     * it with a default of 0, and it is removed after either success or failure.
     */
    private static final String DL_ID = "MPApkDownloadId";
    /**
     * Removed together with DL_ID at the end of installFile, whether or not the installer was
     * started.
     */
    private static final String APP_UPGRADE_ID = "MPAppUpgradeID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpmessage_in_list);
		listView = (ListView) findViewById(R.id.MessagelistView);
		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		
		//
		// Delete old messages before 30 days from now.
		//
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		// Define 'where' part of query.
		long before_time = timestamp - 0 * 24 * 60 * 60 - (30 * 24 * 60 * 60);
        String selection = "timestamp < ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(before_time) };
        // Issue SQL statement.
        app.getDbHelper().deleteMessage(selection, selectionArgs);		
		
		//
		// Query data from database
		//

		// Which columns to fetch
		String[] projection = null;
		
		// Define a 'where' part of the query, with placeholders
		String selection_where = null;
		
		// Specify arguments in the placeholder order
		String[] selectionArgs_value = null;
		
		// What to order (and DESC)
		String sortOrder = "timestamp DESC";
		
		// Issue query
		Cursor cursor;
    	// A null projection and null where-clause fetch every column of every row, so this first
    	// list ignores app.message_category, unlike refresh_adapter.
    	cursor = db.query("messages",
    	        projection,
    	        selection_where,
    	        selectionArgs_value,
    	        null,
    	        null,
    	        sortOrder
    	        );
    	
    	row_count = cursor.getCount();
    	
    	//
    	// Add cursor to list adapter
    	//
		headerView = MakeHeaderView();
		// Both header views are looked up inside the inflated header, not the activity layout,
		// because the header is not yet attached.
		headerItemContainer = headerView.findViewById(R.id.net_warning_container);
		net_warning_text = (TextView) headerView.findViewById(R.id.net_warning_text);
		// The header is added before setAdapter; older ListView versions reject addHeaderView once
		// an adapter has been set.
		listView.addHeaderView(headerView);
		adapter = new MPMessageInCursorListAdapter(this, cursor);
		listView.setAdapter(adapter);
		// The argument is the online state, so the warning is hidden when MQTT is online and shown
		// otherwise.
		hide_net_warning(app.mqtt_online);
		listView.setFocusable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		
		registerForContextMenu(listView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    protected void onResume() {
		
    	super.onResume();
    	
        // The five registrations here match the five unregistrations in onPause; adding a receiver
        // to only one side either leaks it or makes unregisterReceiver throw
        // IllegalArgumentException.
        registerReceiver(mMessageReceiver,
                new IntentFilter("com.peldatra.mpapp.MQTT_NEW_MESSAGE"));
        
        // register download broadcast receiver
        registerReceiver(download_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(mFetchImageDoneReceiver, new IntentFilter(MobilePatrolApp.FETCH_IMAGE_DONE));
        registerReceiver(mMqttOnlineReceiver, new IntentFilter(MqttService.MQTT_ONLINE_STATE_CHANGE));
        registerReceiver(mClickCollectReceiver, new IntentFilter(MobilePatrolApp.COLLECT_CHANGED));

    }
    
    @Override
    protected void onPause() {
    	
    	super.onPause();
    	
    	// Unregister while the activity is paused.
        unregisterReceiver(mMessageReceiver);
    
        // unregister download receiver
        unregisterReceiver(download_receiver);
        unregisterReceiver(mFetchImageDoneReceiver);
        unregisterReceiver(mMqttOnlineReceiver);
        unregisterReceiver(mClickCollectReceiver);
    }
    
    /**
     * ACTION_DOWNLOAD_COMPLETE arrives for any finished download; its id extra is only logged, and
     * queryDownloadStatus checks the id saved under DL_ID instead. Clearing apk_downloading lets
     * mMessageReceiver reload the list again.
     */
    private BroadcastReceiver download_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v("intent", intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)+"");
            adapter.apk_downloading = false;
            queryDownloadStatus();
        }
    };
	
	@Override
	public void onDestroy(){
		
		// Closes the cursor the adapter currently holds; cursors replaced earlier were already
		// closed in refresh_adapter.
		adapter.getCursor().close();
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        
        inflater = new MenuInflater(this);
        inflater.inflate(R.menu.message_in, menu);
        return true;
    }

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the home item sets consumed; the favorite item starts its activity and then still
		// falls through to the superclass handler.
		boolean consumed = false;
		
        switch(item.getItemId()) {
        
        	case android.R.id.home:
        		finish();
        		consumed = true;
        		break;
            case R.id.menu_message_favorite: {
            	Intent intent = new Intent(MPMessageInCursorListActivity.this, MPMessageInFavoriteCursorListActivity.class);
				startActivity(intent);
				break;
            }
        }
        if (consumed == false)
        	return super.onOptionsItemSelected(item);
        else
        	return true;
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		// Listen for clicks on the action mode close button
		int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View doneButton = findViewById(doneButtonId);
		if (doneButton != null) {
		    doneButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            to_finish_activity = true;
		        }
		    });
		}
	}
	
    
    private void queryDownloadStatus() {

        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(prefs.getLong(DL_ID, 0));

        Cursor c = dm.query(query);

        // If no download row matches the stored id (for example id 0 when none is saved), nothing
        // happens apart from closing the cursor.
        if(c.moveToFirst()) {

            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

            switch(status) {
                case DownloadManager.STATUS_SUCCESSFUL:

                    Log.v("down", "下载完成");
                    // On success the stored id gives the file's URI and MIME type, and installFile
                    // takes over from there.
                    long dl_id = prefs.getLong(DL_ID, 0);
                    Uri uri = dm.getUriForDownloadedFile(dl_id);
                    String mimetype = dm.getMimeTypeForDownloadedFile(dl_id);
                    Log.v("mime type: ", mimetype);
                    Log.v("dl uri: ", uri.toString());
                    Log.v("dl uri0->path: ", uri.getPath() );

                    installFile(uri);

                    break;
                case DownloadManager.STATUS_FAILED:

                    Log.v("down", "STATUS_FAILED");
                    // On failure both the download entry and its stored id are removed, while
                    // APP_UPGRADE_ID is left in place.
                    dm.remove(prefs.getLong(DL_ID, 0));
                    prefs.edit().remove(DL_ID).commit();
                    break;
            }
        }
        c.close();
    }
    
    private void installFile(Uri uri) {
        
        //
        // Remove the upgrade message from the list
        //
        MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
        // The row removed is the upgrade message whose primary key the adapter saved in
        // download_pk_id, so the list drops it before the installer opens.
        String selection = "_id = ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { ""+adapter.download_pk_id };
        // Issue SQL statement.
        app.getDbHelper().deleteMessage(selection, selectionArgs);       
        refresh_adapter();
        adapter.notifyDataSetChanged();
        
        // The installer intent is started only when verifyApkVersion accepts the package; the
        // stored keys below are cleared either way.
        if (verifyApkVersion(uri) == true) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
        }
        prefs.edit().remove(APP_UPGRADE_ID).commit();
        prefs.edit().remove(DL_ID).commit();
    }

    private boolean verifyApkVersion(Uri uri) {

        boolean result = true;
        PackageInfo info = null;
        PackageInfo apk_info = null;
        PackageManager pm = getPackageManager();
        try {
             info = pm.getPackageInfo(getPackageName(), 0);
             // The archive is read from the fixed path DOWNLOAD/mpapp.apk under external storage,
             // not from the uri argument.
             apk_info = pm.getPackageArchiveInfo (Environment.getExternalStorageDirectory().getAbsolutePath()+"/DOWNLOAD/"+"mpapp.apk", PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup throws, info or apk_info stays null, which leads to the
            // invalid-package branch below.
            e.printStackTrace();
        }
        // With installed versionCode 12, an archive at 11 shows the lower-version toast, 12 shows
        // the already-newest toast, and 13 returns true; a missing or differently named package is
        // rejected first.
        if (info == null || apk_info == null || !info.packageName.equals(apk_info.packageName)) {
			String toast_msg = getString(R.string.upgrade_invalid_package);
			Toast toast = Toast.makeText(this, toast_msg, Toast.LENGTH_SHORT);
			toast.show();	        	
            result = false;
        } else if (info.versionCode > apk_info.versionCode) {
			String toast_msg = getString(R.string.upgrade_version_lower_than);
			Toast toast = Toast.makeText(this, toast_msg, Toast.LENGTH_SHORT);
			toast.show();	        	
            result = false;
        } else if (info.versionCode == apk_info.versionCode) {
			String toast_msg = getString(R.string.upgrade_version_alread_is_newest);
			Toast toast = Toast.makeText(this, toast_msg, Toast.LENGTH_SHORT);
			toast.show();	        	
            result = false;
        }
        return result;
    }
    
    private void refresh_adapter() {
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		// Which columns to fetch
		String[] projection = null;
		
		// What to order (and DESC)
		String sortOrder = "timestamp DESC";
		
		// Define 'where' part of the query, with placeholders
		String selection_where;
		// When app.message_category is "ALL" the query has no filter; any other value filters on
		// message_category. app.message_category must not be null here.
		String[] selectionArgs_value;

		// Filter by the current message category unless all are shown
		if (app.message_category.equals ("ALL")) {
			selection_where = null;
			selectionArgs_value = null;
		} else {
			selection_where = "message_category=?";
			selectionArgs_value = new String[] { app.message_category };
		}
		
		// Issue query 
		Cursor cursor;
    	cursor = db.query("messages",
    	        projection,
    	        selection_where,
    	        selectionArgs_value,
    	        null,
    	        null,
    	        sortOrder
    	        );

		// Swap in the new cursor and close the old one
    	adapter.swapCursor(cursor).close();
    	
	}
    
    public View MakeHeaderView() {
    	
        // Inflating with a null parent yields a standalone header view that the ListView attaches
        // itself.
        return LayoutInflater.from(MPMessageInCursorListActivity.this).inflate(R.layout.list_header_net_warning, null);
    	
    }
    
    public void hide_net_warning(boolean hide){

    	MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
    	
    	if (hide == true) {
	    	headerItemContainer.setVisibility(View.GONE);
    	} else {
        	// When offline, the warning wording depends on whether the device still has a network
        	// connection: with a network it is the server warning, without one the network
        	// warning.
        	if (app.isNetworkAvailable()) {
        		net_warning_text.setText(R.string.server_warning);
        	} else {
        		net_warning_text.setText(R.string.net_warning);
        	}
	    	headerItemContainer.setVisibility(View.VISIBLE);
	    	// scroll to the header
	    	listView.setSelection(0);
    	}
    	
    }
    
    public String getMessageCategoryTitle(String message_category){
    	
    	MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
    	// The initial value is always overwritten, because every path through the chain below
    	// assigns result; "ALL" and unknown codes both get app.message_category_title.
    	String result = getString(R.string.message_all);
		
		if (message_category.equals("MISS")) {
			result =  getString(R.string.message_miss);
		} else if (message_category.equals("EVENT")) {
			result =  getString(R.string.message_event);
		} else if (message_category.equals("MONTHLY")) {
			result =  getString(R.string.message_monthly);
		} else if (message_category.equals("AD")) {
			result =  getString(R.string.message_ad);
		} else if (message_category.equals("PK")) {
			result =  getString(R.string.message_pk);
		} else if (message_category.equals("AKP_UPGRADE")) {
			result =  getString(R.string.message_upgrade);
		} else {
			result = app.message_category_title;
		}
		return result;
    }
    
    private void message_category_changed(String message_category) {
		
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
    	
		Log.i(getClass().getName(), "message category changed: " + message_category);
		
		refresh_adapter();
    	adapter.notifyDataSetChanged();
    	
		if (app.mqtt_online) {
			// Position 1 is the first message just below the header; when offline, position 0
			// keeps the visible warning on screen.
			listView.setSelection(1);
		} else {
			listView.setSelection(0);
		}

		// If the spinner already shows item id 5 the flag is cleared directly; otherwise
		// setSelection(5) selects that item.
		if (message_category_spinner.getSelectedItemId() == 5) {
			click_message_icon_event = false;
		} else {
			message_category_spinner.setSelection(5);
		}
		
		TextView tv = (TextView) message_category_spinner.getSelectedView();
		// Whichever item is selected, its view's text is replaced with app.message_category_title.
		tv.setText(app.message_category_title); 
	}
    
    private int get_message_category_id(String message_category) {
    	
    	// Unmatched codes give -1, and no code maps to 4: "EVENT" gives 2, "AD" gives 5.
    	int id = -1;
    	
		if (message_category.equals("ALL")) {
			id =  0;
		} else if (message_category.equals("MISS")) {
			id =  1;
		} else if (message_category.equals("EVENT")) {
			id =  2;
		} else if (message_category.equals("MONTHLY")) {
			id =  3;
		} else if (message_category.equals("AD")) {
			id =  5;
		} else if (message_category.equals("PK")) {
			id =  6;
		}
		return id;
    }
    
    // Broadcast Receiver 
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        	// While the APK is downloading, new-message broadcasts are dropped; download_receiver
        	// clears the flag but does not reload the list itself.
        	if (adapter.apk_downloading == true)
        		return;
        	
        	// Reload the list when a new message has arrived.
        	if (intent.getBooleanExtra("MQTT_MESSAGE_ARRIVED", false)) {
        		
	        	refresh_adapter();
    	    	adapter.notifyDataSetChanged();
    	    	
        	}
		}
	};
	
	private final BroadcastReceiver mMqttOnlineReceiver = new BroadcastReceiver()  {

		@Override
		public void onReceive(Context context, Intent intent) {

        	// A missing extra counts as offline, so the warning header is shown.
        	boolean mqtt_online = intent.getBooleanExtra("online", false);
	        hide_net_warning(mqtt_online);
        	
		}
		
	};
	
	private final BroadcastReceiver mFetchImageDoneReceiver = new BroadcastReceiver()  {

		@Override
		public void onReceive(Context context, Intent intent) {

        	// The list is reloaded only when the broadcast carries FETCH_IMAGE_DONE set to true.
        	if (intent.getBooleanExtra("FETCH_IMAGE_DONE", false)) {
	        	refresh_adapter();
    	    	adapter.notifyDataSetChanged();
        	}
			
		}
		
	};
	
	private final BroadcastReceiver mClickIconReceiver = new BroadcastReceiver()  {

		@Override
		public void onReceive(Context context, Intent intent) {

			MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();

        	// The flag is set before message_category_changed runs, which clears it again when the
        	// spinner already has item id 5.
        	click_message_icon_event = true;
        	
        	message_category_changed(app.message_category);
        	
		}
		
	};
	
	private final BroadcastReceiver mClickCollectReceiver = new BroadcastReceiver()  {

		@Override
		public void onReceive(Context context, Intent intent) {

        	// Any COLLECT_CHANGED broadcast reloads the list with the current category filter,
        	// without checking its extras.
        	refresh_adapter();
	    	adapter.notifyDataSetChanged();
			
		}
		
	};
}

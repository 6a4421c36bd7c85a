/*
 * Keeps the app-wide session for one signed-in patrol user and moves that user's records between
 * SQLite and an HTTP server. onCreate opens the master database, picks the default host and takes
 * network byte baselines. check_online_state then loads the user's settings from the clients table
 * and opens the per-user database, which every record, message and sync method here needs first.
 * Records are written locally as mp_info rows with mp_info_detail rows beneath them and are later
 * posted with retries. AsyncTasks run login and upload off the main thread, and the shared
 * synchronizing and is_offline_login flags decide whether sync_data may start another upload.
 */
package com.peldatra.mobilepatrol.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.common.AppTool;
import com.peldatra.mobilepatrol.common.MPInfo;
import com.peldatra.mobilepatrol.common.MPInfo4Upload;
import com.peldatra.mobilepatrol.common.MPInfoDetail;
import com.peldatra.mobilepatrol.common.MPInfoDetail4Upload;
import com.peldatra.mobilepatrol.common.MPTrackInfo;
import com.peldatra.mobilepatrol.common.VsdMessage;
import com.peldatra.mobilepatrol.httpclient.Login;
import com.peldatra.mobilepatrol.sqlite.DataDefine;
import com.peldatra.mobilepatrol.sqlite.VsdMasterSqliteHelper;
import com.peldatra.mobilepatrol.sqlite.VsdSqliteHelper;
import com.peldatra.mobilepatrol.utils.DateFormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android keeps one instance of this class for the process, so its public fields act as shared
 * state that activities and the tasks below read and write directly.
 */
public class MobilePatrolApp extends Application {
	protected final static String TAG = "VsdMpApp";
	/**
	 * Loaded from the clients row's online column by check_online_state, returned by isOnline, and
	 * set false by logout.
	 */
	public boolean online = false;
	public boolean subscribed = false;
	public boolean mqtt_online = false;
	public boolean mIsRegistered = false;
	public boolean mTorchOn = false;
	public int use_camera;
	public int use_sound;
	public String sys_version;
	public String timezone;
	public String utc;
	public String download_api;
	public int photo_rate;

	public int photo_valid_time;
	public int qrcode;
	public int is_automatch;
	public int maptype;
	public int role_id;
	public int ispwd;
	public int islogin;
	public int offline_login;
	public int open_gps;
	public int gps_range;
	public int auto_location;
	public int auto_send;
	public int min_updates;	
	public int track;	
	public int interval;
	public int now_step;
	public double last_latitude;
	public double last_longitude;
	
	
	/**
	 * Loaded from the clients row by check_online_state and written there at login from the
	 * server's reply.
	 */
	public String ogp_base_url = null;
	public String ogp_about_url = null;
	
	/**
	 * Sent as the X-Device-UUID header on every upload, and used by getMpInfoUUID, which throws
	 * NullPointerException while this is null.
	 */
	public String client_uuid = null;
	/**
	 * Together with client_uuid and api_user_id, sent as a header on each upload request; only a
	 * login or check_online_state changes it.
	 */
	public String session_uuid = null;
	public String api_user_id = null;
	public String user_name = null;
	public String user_password = null;
	public String user_type = "INDIVIDUAL";
	/**
	 * Also names the per-user database file, so user 42 gets 42.db.
	 */
	public int user_id = 0;
	public String user_icon = null;
	/**
	 * Row id in the master clients table, used by logout to find the row to mark offline.
	 */
	public int pk_id = 0;
	public int org_id = 0;
	public String org_name = null;
	
	public String message_category = "ALL";
	public String message_category_title = "ALL";
	public String collected_category = "ALL";
	public String collected_category_title = "ALL";
	public String appmarker = "MPAppBD";	
	public boolean has_apk_upgrade = false;
	
	/**
	 * Set by get_default_host from the hosts row flagged is_default; while it is null the upload
	 * URLs are formatted with the text null in place of a host.
	 */
	public String HOST = null;
	/**
	 * Stored as the clients name column at login and used with user_id and org_id to find that
	 * user's row.
	 */
	public String HOST_NAME = null;
	public String login_name = null;
	public String login_password = null;
	/**
	 * Rebuilt from the service_groups JSON array each time check_online_state finds a matching
	 * row.
	 */
	public List<Integer> service_group_list = new ArrayList<>();
	public List<String> service_category_list = new ArrayList<>();
	
	/**
	 * Master database with the hosts and clients tables shared by all users; created in onCreate
	 * and never replaced.
	 */
	private VsdMasterSqliteHelper mdb_helper = null;
	/**
	 * Per-user database; it stays null until check_online_state finds a clients row, so the
	 * record, message and sync methods must not run before that.
	 */
	private VsdSqliteHelper db_helper = null;
	private Context mContext;
	
	/**
	 * Fix time in milliseconds, which create_mpinfo formats into gps_time.
	 */
	public long loc_time = 0;
	public int is_downlod_site = 0;
	public String geo_address = "Unknown";
	/**
	 * Current fix; create_mpinfo copies it into new records, and save_trackinfo skips inserts
	 * while either coordinate is 0.
	 */
	public double longitude = 0;	
	public double latitude = 0;
	public int accuracy = 0;
	public float speed = 0;
	/**
	 * Key of the mp_info row that new detail records attach to; getRecordUUID hashes it, so it
	 * must be set before any detail is saved.
	 */
	public String mp_uuid = null;
	public String mp_type = "PATROL";
	public String locate_type = "unknown";
	public String coordinate_type = "unknown";
	/**
	 * Set true in an upload task's onPreExecute and false in its onPostExecute; sync_data and
	 * sync_data2 start nothing while it is true.
	 */
	public boolean synchronizing = false;
	public boolean openGpsPrompt = true;
	public boolean openNfcPrompt = true;
	public boolean openNetPrompt = true;
	/**
	 * Set to 1 when a detail upload fails in sync_mpinfo_detail, which stops sync_data from
	 * starting until a successful login puts it back to 0.
	 */
	public int is_offline_login = 0;
	public static final String ICON_BE_CLICKED = "ICON_BE_CLICKED";
	/**
	 * Preference key under which save_mp_message_in stores the expected message id of an
	 * AKP_UPGRADE message.
	 */
	private static final String APP_UPGRADE_ID = "MPUpgradeID";
	public static final String APP_UPGRADE_VERSION_NAME = "APPUPGRADE_VERSION_NAME";
	public static final String APP_UPGRADE_URL = "APPUPGRADE_URL";
	public static final String FETCH_IMAGE_DONE = "FETCH_IMAGE_DONE";
	public static final String SYNC_DATA_COMPLETED = "MPAPP_SYNC_DATA_COMPLETED";
	public static final String SYNC_DATA_NUM = "MPAPP_SYNC_DATA_NUM";
	
	public static final String COLLECT_CHANGED = "COLLECT_CHANGED";
	
	/**
	 * Preference keys for this month's byte totals per network type, plus the month they belong
	 * to; only updateTrafficStats writes them.
	 */
	public static final String WIFI_RX_BYTES = "WiFiRxBytes";
	public static final String WIFI_TX_BYTES = "WiFiTxBytes";
	public static final String MOBILE_RX_BYTES = "MobileRxBytes";
	public static final String MOBILE_TX_BYTES = "MobileTxBytes";
	public static final String CURRENT_MONTH = "CurrentMonth";
	public boolean EXISTS_QRCODE = false;
	public String last_qrcode = null;
	/**
	 * This app's Linux uid, the key for TrafficStats byte counters.
	 */
	private int uid;
	/**
	 * Byte counters at the last time traffic was booked to a network; updateTrafficStats adds only
	 * the difference since then.
	 */
	public long last_rx;
	public long last_tx;
	/**
	 * Last ConnectivityManager type seen, or -1 when there was no active network.
	 */
	public int current_network_type;
	public boolean isOnline(){
        return online;
    }
	/**
	 * Number of attempts each upload method makes before giving up; it is static and not final, so
	 * a change here affects every upload.
	 */
	public static int TRY_SEND_NUM = 5;
	public boolean nfc_send = true;
	@Override
	public void onCreate() {
		super.onCreate();
		this.mContext = this;
		mdb_helper = new VsdMasterSqliteHelper(mContext);	
		get_default_host();
		init_BD_SDK();
		if (mIsRegistered) {
			deleteExpiredData();
		}
		Log.i(String.format("%s Start",TAG),"======================================");
		
		longitude = 0;
		latitude = 0;
		locate_type = "unknown";
		coordinate_type = "unknown";
		is_offline_login = 0;
		// Baselines are taken at start so the first updateTrafficStats books only bytes used since
		// launch, not since boot.
		uid = getUid();
		current_network_type = avaliableNetworkType();
		last_rx = TrafficStats.getUidRxBytes(uid);
		last_tx = TrafficStats.getUidTxBytes(uid);
		

	}


	
	/**
	 * Returns null until check_online_state has opened the per-user database; synchronized guards
	 * only the read of the field.
	 */
	public synchronized VsdSqliteHelper getDbHelper(){
		return db_helper;
		
	}
	
	public synchronized VsdMasterSqliteHelper getMasterDbHelper(){
		return mdb_helper;
		
	}
	
	/**
	 * Looks up the clients row for this user name and organisation and copies each stored setting
	 * into the fields. If several rows match, the last one wins. If none match, user_name stays
	 * "unknow", mIsRegistered stays false, no per-user database is opened, and the returned online
	 * value is whatever it was before the call.
	 */
	public boolean check_online_state(String name,String companys ){
		mIsRegistered = false;
		SQLiteDatabase db = mdb_helper.getWritableDatabase();
		String where = "user_name = ? and org_name =  ?";
		String args[] = {name,companys};
		Cursor cursor = db.query("clients",null, where,args,null,null,null);		

		// Reset before the loop so a failed lookup leaves a placeholder name rather than the
		// previous user's.
		user_name ="unknow";
    	while (cursor.moveToNext()) {
    		pk_id = cursor.getInt(cursor.getColumnIndex("_id"));
    		client_uuid = cursor.getString(cursor.getColumnIndex("device_uuid"));
    		session_uuid = cursor.getString(cursor.getColumnIndex("session_uuid"));
    		api_user_id = cursor.getString(cursor.getColumnIndex("api_user_id"));
    		user_name = cursor.getString(cursor.getColumnIndex("user_name"));
    		user_password = cursor.getString(cursor.getColumnIndex("user_password"));
    		user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			user_icon = cursor.getString(cursor.getColumnIndex("icon"));
    		online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
    		ogp_base_url = cursor.getString(cursor.getColumnIndex("ogp_base_url"));
    		ogp_about_url = cursor.getString(cursor.getColumnIndex("ogp_about_url"));
			use_camera = cursor.getInt(cursor.getColumnIndex("camera"));
			use_sound = cursor.getInt(cursor.getColumnIndex("sound"));
			qrcode = cursor.getInt(cursor.getColumnIndex("qrcode"));
			maptype = cursor.getInt(cursor.getColumnIndex("maptype"));
			role_id = cursor.getInt(cursor.getColumnIndex("role_id"));
			ispwd = cursor.getInt(cursor.getColumnIndex("ispwd"));
			islogin = cursor.getInt(cursor.getColumnIndex("islogin"));
			offline_login = cursor.getInt(cursor.getColumnIndex("offline_login"));
			gps_range = cursor.getInt(cursor.getColumnIndex("gps_range"));
			open_gps = cursor.getInt(cursor.getColumnIndex("open_gps"));
			sys_version = cursor.getString(cursor.getColumnIndex("sys_version"));
			timezone = cursor.getString(cursor.getColumnIndex("timezone"));
			utc = cursor.getString(cursor.getColumnIndex("utc"));

			download_api = cursor.getString(cursor.getColumnIndex("download_api"));
			photo_rate = cursor.getInt(cursor.getColumnIndex("photo_rate"));
			photo_valid_time = cursor.getInt(cursor.getColumnIndex("photo_valid_time"));
			auto_location = cursor.getInt(cursor.getColumnIndex("auto_location"));
			auto_send = cursor.getInt(cursor.getColumnIndex("auto_send"));
			min_updates = cursor.getInt(cursor.getColumnIndex("min_updates"));
			track = cursor.getInt(cursor.getColumnIndex("track"));
			is_automatch = cursor.getInt(cursor.getColumnIndex("automatch"));
			
			
			String grps = cursor.getString(cursor.getColumnIndex("service_groups"));
			String cgts = cursor.getString(cursor.getColumnIndex("service_categorys"));
			// The lists are cleared only after both strings parse as JSON arrays, so bad JSON in
			// either one leaves the previous group and category lists as they were.
			try {
				JSONArray ja_grp = new JSONArray(grps);
				JSONArray ja_cgt = new JSONArray(cgts);
				service_group_list.clear();
				service_category_list.clear();
				Log.i(getClass().toString(), " grps: " + grps + "  cgt: " + cgts);
				
				int grp_count = ja_grp.length();
				
				for (int idx=0; idx < grp_count; idx++) {
					service_group_list.add(ja_grp.getInt(idx));
					Log.i(getClass().toString(), " service-group: "+ ja_grp.getInt(idx));
				}
				
				int cgt_count = ja_cgt.length();
				
				for (int idx=0; idx < cgt_count; idx++) {
					service_category_list.add(ja_cgt.getString(idx));
					Log.i(getClass().toString(), " service-category: "+ ja_cgt.getString(idx));
				}
			} catch (JSONException e) {
			}
			
			org_id = cursor.getInt(cursor.getColumnIndex("org_id"));
    		org_name = cursor.getString(cursor.getColumnIndex("org_name"));	
			// Marks that at least one row matched, which decides below whether a per-user database
			// is opened.
			mIsRegistered = true;
    	}
    	cursor.close();
    	// Opens or creates the database named after user_id, for example 42.db for user 42; each
    	// user's records stay in a separate file.
    	if (mIsRegistered == true){
    		String db_name = String.valueOf(user_id) + ".db";
    		db_helper = new VsdSqliteHelper(mContext,db_name);
    	}
    	return online;
    } 
	
	
	/**
	 * Scans hosts in query order and stops at the first row with is_default equal to 1. When no
	 * row is flagged, HOST and HOST_NAME keep their earlier values.
	 */
	public void get_default_host() {
		SQLiteDatabase db = mdb_helper.getWritableDatabase();
		Cursor cursor = db.query("hosts", null, 
				null, null, null, null, null);
		while (cursor.moveToNext()) {
    		String addr = cursor.getString(cursor.getColumnIndex("addr"));
    		String host_name = cursor.getString(cursor.getColumnIndex("name"));
    		boolean is_default = (cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
    		
    		if (is_default) {
    			HOST = addr;
    			HOST_NAME = host_name;
    			break;
    		}	
		}
		cursor.close();
    }
	public void save_message(VsdMessage message) {
		
	}

	/**
	 * True only when there is an active network and Android reports it as available.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkINfo = cm.getActiveNetworkInfo();
        if (networkINfo == null) {
            return false;
        }
        return networkINfo.isAvailable();
	}
	
	/**
	 * Same test as isNetworkAvailable, with the extra rule that the active network must be Wi-Fi.
	 */
	public boolean isWiFiAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkINfo = cm.getActiveNetworkInfo();
        if (networkINfo == null) {
            return false;
        }
        return networkINfo.isAvailable() && networkINfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * Unlike isWiFiAvailable, this checks only the type of the active network and skips the
	 * isAvailable test.
	 */
	public boolean isWifiAvaliable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkINfo = cm.getActiveNetworkInfo();
		if (networkINfo != null
                && networkINfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
		return false;
	}
	
	/**
	 * Returns a ConnectivityManager TYPE_ constant such as TYPE_WIFI or TYPE_MOBILE, or -1 when
	 * nothing is active; sync_mpinfo_detail and updateTrafficStats branch on this value.
	 */
	public int avaliableNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkINfo = cm.getActiveNetworkInfo();
		if (networkINfo != null ) {
            return networkINfo.getType();
        } 
		return -1;
	}

	
	 /**
	  * Predicts the _id the next messages insert will get. It reads SQLite's AUTOINCREMENT counter
	  * for that table from sqlite_sequence and adds 1. When the table has never held a row, there
	  * is no counter row and the result is 1.
	  */
	 long get_message_sequence_num() {	
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		long seq = 0;
		String where = "name=?";
		String args[] = {"messages"};
		Cursor cursor = db.query("sqlite_sequence", null, where, args, null, null, null);
		while (cursor.moveToNext()) {
			seq = cursor.getLong(cursor.getColumnIndex("seq"));
		}
		cursor.close();
		return seq + 1;
	}
	 
	 /**
	  * An upgrade counts as pending only when both the download URL and the version name are
	  * stored.
	  */
	 public boolean hasAppUpgrade() {
		 SharedPreferences prefs = 
	        		PreferenceManager.getDefaultSharedPreferences(this);
		 String apk_url = prefs.getString(APP_UPGRADE_URL, null);
		 String version_name = prefs.getString(APP_UPGRADE_VERSION_NAME, null);
		 return (apk_url != null) && (version_name != null);
		 
	 }
	 
	 /**
	  * Builds a UUID from two 32-bit hash codes widened to the 64-bit halves, so a client_uuid
	  * hash of 5 gives a string starting 00000000-0000-0005. Two calls in the same millisecond
	  * return the same value.
	  */
	 public String getMpInfoUUID() {
		long timestamp = System.currentTimeMillis();
		String stimestamp = String.valueOf(timestamp);
		UUID uuid = new UUID(client_uuid.hashCode(), stimestamp.hashCode());
		return uuid.toString();
	}
	 
	/**
	 * Same scheme as getMpInfoUUID, seeded from mp_uuid, so the record ids under one patrol record
	 * differ only by the time of the call.
	 */
	public String getRecordUUID() {
		long timestamp = System.currentTimeMillis();
		String stimestamp = String.valueOf(timestamp);
		UUID uuid = new UUID(mp_uuid.hashCode(), stimestamp.hashCode());
		return uuid.toString();
	}
	 
	/**
	 * Returns null when the package lookup fails; getVersionCode returns 0 in that case.
	 */
	public String getVersion(){
		String versionName = null;
		try {
			PackageManager manager = getApplicationContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public int getVersionCode(){
		int i = 0;
		try {
			PackageManager manager = getApplicationContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			i = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * Inserts the record only when no mp_info row already has its mp_uuid, so saving the same
	 * record twice keeps the first copy. The locate_teyp column name must match the one get_mpinfo
	 * reads.
	 */
	public void save_mpinfo(MPInfo info) {
		SQLiteDatabase db = db_helper.getWritableDatabase();
		String where = "mp_uuid=?";
		String args[] = {info.mp_uuid};
		Cursor cursor = db.query("mp_info", null, where, args, null, null, null);
		
		if (cursor.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("mp_uuid", info.mp_uuid);
			cv.put("mp_type", info.mp_type);
			cv.put("longitude", info.longitude);
			cv.put("latitude", info.latitude);
			cv.put("locate_teyp", info.locate_type); 
			cv.put("coordinate_type", info.coordinate_type);
			cv.put("address", info.address);
			cv.put("timestamp", info.timestamp);
			cv.put("upload_timestamp", info.upload_timestamp);
			cv.put("status", info.status);
			cv.put("gps_time", info.gps_time);

			db.beginTransaction();
			try {
			    db.insert("mp_info", "_id", cv);
			    db.setTransactionSuccessful();
			} finally {
			    db.endTransaction();
			}
		}
		cursor.close();
		
		
	}
	
	
	/**
	 * Builds an mp_info record from the current location fields and saves it under the current
	 * mp_uuid, which is also the return value. The address is kept only for DEFINITION records,
	 * and CHECKIN records get "unknow" as gps_time instead of a formatted time. A loc_time of 0
	 * formats as the epoch in the device's time zone.
	 */
	public String create_mpinfo() {
		MPInfo info = new MPInfo();
		info.mp_uuid = mp_uuid;
		info.coordinate_type = coordinate_type;
		info.locate_type = locate_type;
		info.mp_type = mp_type;
		if (info.mp_type == "DEFINITION") {
			info.address = geo_address;
		} else {
			info.address = null;
		}
		if (info.mp_type == "CHECKIN")
		    info.gps_time = "unknow";
		else {
			SimpleDateFormat simpleDateFormat 
			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			info.gps_time=simpleDateFormat.format(new Date(loc_time));
		    System.out.println("gps时间为：：：："+simpleDateFormat.format(new Date(loc_time)));
             
		}
		info.longitude = longitude;
		info.latitude = latitude;
		info.timestamp = System.currentTimeMillis();
		save_mpinfo(info);
		return mp_uuid;
	}
	
	/**
	 * Inserts a new detail row with a record id made fresh on each call, so calling twice stores
	 * two rows. For PHOTO and VOICE records the content bytes are a file path, which the stream
	 * sync later reads back with new String.
	 */
	public String save_mpinfo_detail(MPInfoDetail info) {	
		String rec_uuid = getRecordUUID();
		SQLiteDatabase db = db_helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("mp_uuid", info.mp_uuid);
		cv.put("record_uuid", rec_uuid);
		cv.put("record_type", info.record_type);
		cv.put("memo", info.memo);
		cv.put("content_blob", info.content);
		cv.put("timestamp", info.timestamp);
		cv.put("upload_timestamp", info.upload_timestamp);
		cv.put("status", info.status);
		cv.put("gps_range", info.gps_range);
		cv.put("offline", info.offline);	
		cv.put("photo_flag", info.photo_flag);
		cv.put("must_photo", info.must_photo);
		cv.put("accuracy_range", info.accuracy_range);
		cv.put("interval_time", info.interval_time);
		cv.put("card_name", info.card_name);
		db.beginTransaction();
		try {
		    db.insert("mp_info_detail", "_id", cv);
		    db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
		return rec_uuid;
	}
	
	
	/**
	 * Same row layout as save_mpinfo_detail but written to mp_event_list and without card_name;
	 * the sync methods here read only mp_info_detail.
	 */
	public String save_event_list(MPInfoDetail info) {	
		String rec_uuid = getRecordUUID();
		SQLiteDatabase db = db_helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("mp_uuid", info.mp_uuid);
		cv.put("record_uuid", rec_uuid);
		cv.put("record_type", info.record_type);
		cv.put("memo", info.memo);
		cv.put("content_blob", info.content);
		cv.put("timestamp", info.timestamp);
		cv.put("upload_timestamp", info.upload_timestamp);
		cv.put("status", info.status);
		cv.put("gps_range", info.gps_range);
		cv.put("offline", info.offline);	
		cv.put("photo_flag", info.photo_flag);
		cv.put("must_photo", info.must_photo);
		cv.put("accuracy_range", info.accuracy_range);
		cv.put("interval_time", info.interval_time);
		db.beginTransaction();
		try {
		    db.insert("mp_event_list", "_id", cv);
		    db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
		return rec_uuid;
	}
	
	/**
	 * Whether to insert is decided by the current location fields, but the values stored come from
	 * info. A row is written only when both current coordinates are nonzero and at least one
	 * differs from the previous call. The previous position is updated even when the insert is
	 * skipped, so a second call at the same spot writes nothing.
	 */
	public void save_trackinfo(MPTrackInfo info) {		
		if ((latitude != 0 & longitude != 0) &&
			  (last_latitude != latitude || last_longitude != longitude)   
			){
		
			SQLiteDatabase db = db_helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("gps_time", info.gps_time);
			cv.put("longitude",info.longitude);
			cv.put("latitude",info.latitude);
			cv.put("location_category",info.location_category);
			cv.put("coordinate_category",info.coordinate_category);
			cv.put("speed",info.speed);
			cv.put("status",info.status);
			cv.put("timestamp",info.timestamp);
			db.beginTransaction();
			try {
				db.insert("upload_track_info", "_id", cv);
			    db.setTransactionSuccessful();
			} finally {
			    db.endTransaction();
			}
		}
		last_latitude = latitude;
		last_longitude = longitude;
	}
		
	
	/**
	 * Posts the record under an "mpinfo" key to port 9908 with 5-second connect and read timeouts,
	 * making up to TRY_SEND_NUM attempts. It returns true as soon as a 200 reply carries a JSON
	 * error_code of 0. A missing error_code counts as -1 and a body that is not JSON is ignored,
	 * so both lead to another attempt.
	 */
	public boolean upload_mpinfo(MPInfo info) {
		JSONObject json_mpinfo = new JSONObject();
		MPInfo4Upload mpi4u = MPInfo2MPInfo4Upload(info);
		Locale locale = Locale.getDefault();
		String system_language = locale.toString();
		
		try {
			json_mpinfo.put("mpinfo", mpi4u.toJSONObject());
		} catch (JSONException ex) {
			ex.printStackTrace();
			return false;
		}
		
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		client.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, 5000);
		HttpPost httpPost = new HttpPost(String.format(
				"http://%s:9908/SEND_MPINFO", HOST));
		
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("X-Device-UUID", client_uuid);
		httpPost.addHeader("X-APIUser-ID", api_user_id);
		httpPost.addHeader("X-Session-UUID",session_uuid);
		boolean sucess  = false;
		// Each attempt reads the whole response body, which lets the same client send again; IO
		// and state errors are logged and the loop goes on.
		for (int i=0; i < TRY_SEND_NUM; i++) {
			try {
				httpPost.setEntity(new StringEntity(json_mpinfo.toString(), HTTP.UTF_8));
				
				HttpResponse response = client.execute(httpPost);
				String rev = EntityUtils.toString(response.getEntity());
				int code = response.getStatusLine().getStatusCode();
				Log.i("HTTP REQUEST", "http response code: " + code);
				if (code == 200) {
					try {
						JSONObject obj = new JSONObject(rev);
						int service_error_code = obj.optInt("error_code", -1);
						String error_string = obj.optString("error_string", "unknow error");
						if (service_error_code == 0) {
							return true;
						} 
					} catch (Exception e) {
					}
				}
			} catch(IllegalStateException  e1) {
				e1.printStackTrace();
			} catch(IOException  e2) {
				e2.printStackTrace();
			}
		}
		return sucess;		
	}
	
	/**
	 * The parent mp_info must be on the server first, so this returns false without posting when
	 * sync_mpinfo2 finds no parent row or cannot upload it. The detail then goes to the DataDefine
	 * port with the same retry and success rules as upload_mpinfo.
	 */
	public boolean upload_mpinfo_detail(MPInfoDetail info_detail) {
		if (sync_mpinfo2(info_detail.mp_uuid)){
			JSONObject json_mpinfo_detail = new JSONObject();
			MPInfoDetail4Upload mpid4u = MPInfoDetail2MPInfoDetail4Upload(info_detail);
			long timestamp = System.currentTimeMillis();
			String sdatetime = DateFormatUtil.getDateTimeString(this, new Date(timestamp));
			Locale locale = Locale.getDefault();
			String system_language = locale.toString();
			
			try {
				json_mpinfo_detail.put("mpinfo_detail", mpid4u.toJSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
			
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			client.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 5000);
			HttpPost httpPost = new HttpPost(String.format( "http://%s:%d/SEND_MPINFO_DETAIL",
					HOST, DataDefine.WEB_SERVICE_PORT));
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("X-Device-UUID", client_uuid);
			httpPost.addHeader("X-APIUser-ID", api_user_id);
			httpPost.addHeader("X-Session-UUID",session_uuid);
			for (int i=0; i < TRY_SEND_NUM; i++) {
			try {
				httpPost.setEntity(new StringEntity(json_mpinfo_detail.toString(), HTTP.UTF_8));
				
				HttpResponse response = client.execute(httpPost);
				String rev = EntityUtils.toString(response.getEntity());
				int code = response.getStatusLine().getStatusCode();
				Log.i("HTTP REQUEST", "http response code: " + code);
				if (code == 200) {
					try {
						JSONObject obj = new JSONObject(rev);
						int service_error_code = obj.optInt("error_code", -1);
						String error_string = obj.optString("error_string", "unknow error");
						if (service_error_code == 0) {
							return true;
						} 
					} catch (Exception e) {
					}
				}
			} catch(IllegalStateException  e1) {
					e1.printStackTrace();
			} catch(IOException  e2) {
					e2.printStackTrace();
					Log.i("是不是超时", e2.toString());
			}
			}
			return false;
		}
		return false;
	}
	

	/**
	 * Returns null when the row is missing or the column is empty. Otherwise it reads the length
	 * first and fills the array with substr chunks. Table and column names are put straight into
	 * the SQL text, so they must be plain identifiers.
	 */
	public byte[] get_blob_column(String table_name, long pk_id, String column_name) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String args[] = {"" + pk_id};
		String sql_stmt = String.format("SELECT length(%s) as len " +
				"FROM %s WHERE _id=? ", column_name, table_name);
		Cursor len_cursor = db.rawQuery(sql_stmt, args);
		int size = 0;
		while (len_cursor.moveToNext()) {
			size = len_cursor.getInt(len_cursor.getColumnIndex("len"));
		}
		len_cursor.close();
		if (size == 0) {
			return null;
		}
		byte[] buff = new byte[size];
		// Read the blob in chunks of 640 KB
		for (int offset=1; offset <= size; offset += 65536*10) {
		sql_stmt = String.format("SELECT substr(%s , ?, ?) as mybuff " +
				"FROM %s WHERE _id=? ", column_name, table_name);
		String args2[] = {String.valueOf(offset),
				String.valueOf(65536*10), String.valueOf(pk_id)};
		Cursor cursor = db.rawQuery(sql_stmt, args2);
		while (cursor.moveToNext()) {
			byte[] tmp_buff = cursor.getBlob(cursor.getColumnIndex("mybuff"));
			System.arraycopy(tmp_buff, 0, buff, offset-1, tmp_buff.length);
		}
		cursor.close();
		}
		return buff;	
	}
	
	/**
	 * Reads the row the cursor is on and leaves the cursor where it is; the caller moves and
	 * closes it.
	 */
	public MPInfo get_mpinfo(Cursor cursor) {
		MPInfo info = new MPInfo();
		info.pk_id = cursor.getLong(cursor.getColumnIndex("_id"));
		info.mp_uuid = cursor.getString(cursor.getColumnIndex("mp_uuid"));
		info.mp_type = cursor.getString(cursor.getColumnIndex("mp_type"));
		info.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		info.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		info.locate_type = cursor.getString(cursor.getColumnIndex("locate_teyp"));
		info.coordinate_type = cursor.getString(cursor.getColumnIndex("coordinate_type"));
		info.address = cursor.getString(cursor.getColumnIndex("address"));
		info.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		info.status = cursor.getInt(cursor.getColumnIndex("status"));
		info.gps_time = cursor.getString(cursor.getColumnIndex("gps_time"));
		return info;
	}
	
	/**
	 * Mirrors get_mpinfo for mp_info_detail rows; card_name is not read back, so it stays unset on
	 * the returned object.
	 */
	public MPInfoDetail get_mpinfo_detail(Cursor cursor) {
		MPInfoDetail info =new  MPInfoDetail();
		info.pk_id = cursor.getLong(cursor.getColumnIndex("_id"));
		info.mp_uuid = cursor.getString(cursor.getColumnIndex("mp_uuid"));
		info.record_uuid = cursor.getString(cursor.getColumnIndex("record_uuid"));
		info.record_type = cursor.getString(cursor.getColumnIndex("record_type"));
		info.memo = cursor.getString(cursor.getColumnIndex("memo"));
		info.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		info.upload_timestamp = cursor.getLong(cursor.getColumnIndex("upload_timestamp"));
		info.status = cursor.getInt(cursor.getColumnIndex("status"));
		info.content = cursor.getBlob(cursor.getColumnIndex("content_blob"));
		info.gps_range = cursor.getInt(cursor.getColumnIndex("gps_range"));
		info.offline = cursor.getInt(cursor.getColumnIndex("offline"));
		info.photo_flag = cursor.getInt(cursor.getColumnIndex("photo_flag"));
		info.must_photo = cursor.getInt(cursor.getColumnIndex("must_photo"));
		info.accuracy_range = cursor.getInt(cursor.getColumnIndex("accuracy_range"));
		info.interval_time =  cursor.getInt(cursor.getColumnIndex("interval_time"));
		
		return info;
	}
	
	/**
	 * Adds the user name, client id and device locale to the record for upload, and turns the
	 * millisecond timestamp into seconds by integer division, so 12,345 ms becomes 12. sdatetime
	 * is still formatted from the full millisecond value.
	 */
	public MPInfo4Upload MPInfo2MPInfo4Upload(MPInfo mpinfo) {
		MPInfo4Upload info4upload = new MPInfo4Upload();
		info4upload.mp_uuid = mpinfo.mp_uuid;
		info4upload.coordinate_type = mpinfo.coordinate_type;
		info4upload.latitude = mpinfo.latitude;
		info4upload.longitude = mpinfo.longitude;
		info4upload.locate_type = mpinfo.locate_type;
		info4upload.address = mpinfo.address;
		info4upload.mp_type = mpinfo.mp_type;
		info4upload.client_name = user_name;
		info4upload.client_uuid = client_uuid;
		info4upload.locale = Locale.getDefault().toString();
		info4upload.gps_time = mpinfo.gps_time;
		info4upload.timestamp = mpinfo.timestamp/1000;
		info4upload.sdatetime = DateFormatUtil.getDateTimeStringWithSec(this, new Date(mpinfo.timestamp));
		
		return info4upload;
	}

	/**
	 * For PHOTO, VIDEO and VOICE the content is a local file path, so the record's own uuid is
	 * encoded in its place. The file itself goes up separately through upload_stream_mpinfo with
	 * the same X-Record-UUID. PANIC records also carry the device's phone number. A null
	 * record_type throws NullPointerException.
	 */
	public MPInfoDetail4Upload MPInfoDetail2MPInfoDetail4Upload(MPInfoDetail mpinfo_detail) {
		MPInfoDetail4Upload i4u = new MPInfoDetail4Upload();
		i4u.mp_uuid = mpinfo_detail.mp_uuid;
		i4u.record_uuid = mpinfo_detail.record_uuid;
		i4u.record_type = mpinfo_detail.record_type;
		i4u.memo = mpinfo_detail.memo;
		i4u.sdatetime = DateFormatUtil.getDateTimeStringWithSec(this, new Date(mpinfo_detail.timestamp));
		if (i4u.record_type.equals("PHOTO") || 
			i4u.record_type.equals("VIDEO") || i4u.record_type.equals("VOICE")) {
			i4u.contentBase64 = AppTool.ByteArrayToBase64(i4u.record_uuid.getBytes());
		} else {
			i4u.contentBase64 = AppTool.ByteArrayToBase64(mpinfo_detail.content);
		}
		if (i4u.record_type.equals("PANIC")) {
			i4u.phone = getPhoneNumber();
		}
		
		i4u.timestamp = mpinfo_detail.timestamp/1000;
		i4u.gps_range = mpinfo_detail.gps_range;
		i4u.offline = mpinfo_detail.offline;
		i4u.photo_flag = mpinfo_detail.photo_flag;
		i4u.must_photo = mpinfo_detail.must_photo;
		i4u.accuracy_range = mpinfo_detail.accuracy_range;
		i4u.interval_time = mpinfo_detail.interval_time;
		
		return i4u;
	}
	
	/**
	 * The true return is reached from inside try, and finally still ends the transaction; the
	 * result is true even when no row has this id, and a database error propagates instead.
	 */
	public boolean update_mpinfo_status(long pk_id, int status) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "_id = ?";
		String args[] = {String.valueOf(pk_id)};
		ContentValues cv = new ContentValues();
		cv.put("status", status);

		db.beginTransaction();
		try {
		    db.update("mp_info", cv, where, args);
		    db.setTransactionSuccessful();
		    return true;
		} finally {
		    db.endTransaction();
		}
		
	}
	
	/**
	 * Sends the SYNC_DATA_COMPLETED broadcast after each single-row update, so a batch sync sends
	 * one broadcast per row.
	 */
	public boolean update_mpinfo_detail_status(long pk_id, int status) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "_id = ?";
		String args[] = {String.valueOf(pk_id)};
		ContentValues cv = new ContentValues();
		cv.put("status", status);

		boolean result;
		db.beginTransaction();
		try {
		    db.update("mp_info_detail", cv, where, args);
		    db.setTransactionSuccessful();
		    result = true;
		} finally {
		    db.endTransaction();
		}
		send_broadcast_for_sync();
		return result;
	}
	
	
	
	/**
	 * Streams the file as a chunked octet-stream body to port 9908, tagged with the record's ids,
	 * organisation and type in headers. It returns true on the first HTTP 200, without reading the
	 * reply body as JSON. A missing file throws FileNotFoundException, which is an IOException, so
	 * every attempt fails and false is returned.
	 */
	public boolean upload_stream_mpinfo(String mp_uuid, String record_uuid, String filePath, String stream_type) {
		Log.i("HTTP REQUEST", "filePath: " + filePath);
		File file = new File(filePath);

		HttpClient client = new DefaultHttpClient();	
		HttpPost httpPost = new HttpPost( String.format("http://%s:9908/SEND_STREAM_MPINFO",
				HOST));

		httpPost.addHeader("Content-Type", "application/octet-stream");
		httpPost.addHeader("X-Device-UUID", client_uuid);
		httpPost.addHeader("X-APIUser-ID", api_user_id);
		httpPost.addHeader("X-Session-UUID",session_uuid);
		httpPost.addHeader("X-MP-UUID", mp_uuid);
		httpPost.addHeader("X-Record-UUID", record_uuid);
		httpPost.addHeader("X-ORG-ID", String.valueOf(org_id));
		httpPost.addHeader("X-Record-Type", stream_type);
		boolean sucess  = false;
		for (int i=0; i < TRY_SEND_NUM; i++) {
		// The file is reopened on each attempt because an InputStreamEntity can be read only once;
		// try-with-resources closes it whatever the outcome.
		try (FileInputStream fileStream = new FileInputStream(file)) {
			
			InputStreamEntity reqEntity = new InputStreamEntity(
				fileStream, file.length());
			reqEntity.setChunked(true);

			reqEntity.setContentType("binary/octet-stream");
			httpPost.setEntity(reqEntity);
			
			HttpResponse response = client.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			String rev = EntityUtils.toString(response.getEntity());
			
			Log.i("HTTP REQUEST", "http response code: " + code);
			if (code == 200) {
				return true;
			}
			if (code == 200)
				sucess = true;
			else
				sucess = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {		
			e.printStackTrace();
		}
		}
		return sucess;
	}
	
	/**
	 * Uploads every mp_info row still marked not uploaded and marks each one uploaded after it
	 * succeeds; the first failure stops the loop, and rows already sent stay marked.
	 */
	public boolean sync_mpinfo() {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "status=?";
		String args[] = {String.valueOf(DataDefine.STATE_NOT_UPLOADED)};
		Cursor cursor = db.query("mp_info", null, where, args, null, null, null);
		boolean result = true;
		while (cursor.moveToNext()) {
			MPInfo info = get_mpinfo(cursor);
			if (upload_mpinfo(info) == false) {
				result = false;
				break;
			}
			update_mpinfo_status(info.pk_id, DataDefine.STATE_UPLOADED);
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns true when the row for this uuid is already marked uploaded, without using the
	 * network, or when it uploads now; it returns false when no row exists or the upload fails.
	 */
	public boolean sync_mpinfo2(String mpuuid) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "mp_uuid=?";
		String args[] = {mpuuid};
		Cursor cursor = db.query("mp_info", null, where, args, null, null, null);
		boolean result = false;
		while (cursor.moveToNext()) {
			MPInfo info = get_mpinfo(cursor);
			if (info.status == DataDefine.STATE_UPLOADED) {
				result = true;
				continue;
			}
			if (upload_mpinfo(info) == false) {
				result = false;
				break;
			}
			update_mpinfo_status(info.pk_id, DataDefine.STATE_UPLOADED);
			result = true;
		}
		cursor.close();
		return result;
	}
	
	

	
	
	/**
	 * PANIC, PHOTO and VOICE records are synced on any network. The other types go only when the
	 * stored policy ANDed with the mask for the active network is nonzero. With no Wi-Fi or mobile
	 * network the mask stays 0, so those types are skipped, while the default policy value sets
	 * both mask bits. Streams left over from earlier runs are retried at the end.
	 */
	public void sync_mpinfo_detail() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int upload_policy = prefs.getInt("UpLoadPolicy", 196865);
        int wifi_mobile_mask = 0;
        if (avaliableNetworkType() == ConnectivityManager.TYPE_WIFI) {
        	wifi_mobile_mask = 65536;
        } else if (avaliableNetworkType() == ConnectivityManager.TYPE_MOBILE) {
        	wifi_mobile_mask = 131072;
        }
		sync_mpinfo_detail("PANIC");
		sync_mpinfo_detail("PHOTO");
		sync_mpinfo_detail("VOICE");
        if ((upload_policy & wifi_mobile_mask) != 0) {
			sync_mpinfo_detail("QRCODE");
			sync_mpinfo_detail("LOCATION");
			sync_mpinfo_detail("CHECKIN");
			sync_mpinfo_detail("CHECKOUT");
			sync_mpinfo_detail("TEXT");
			sync_mpinfo_detail("NFC");
			sync_mpinfo_detail("CHKP_LOCATION");
			sync_mpinfo_detail("DEFINITION");
			sync_mpinfo_detail("CHANGE");
			sync_mpinfo_detail("EVENT");
			sync_mpinfo_detail("GPSPOINT");
        }
		retry_sync_stream_mpinfo();
	}
	
	/**
	 * Queries every row of this type that is not marked uploaded, which also includes rows in
	 * STATE_UPLOADDING, so their metadata is posted again. PHOTO and VOICE rows go to
	 * STATE_UPLOADDING after their metadata is accepted, and their files are streamed after the
	 * loop. Other types go straight to uploaded.
	 */
	public boolean sync_mpinfo_detail(String record_type) {
		boolean result = true;
		int upload_count = 0;
		boolean has_attachment = false;
		int state = DataDefine.STATE_UPLOADED;
		if (record_type.equals("PHOTO")) {
				state = DataDefine.STATE_UPLOADDING;
				has_attachment = true;
		} else if (record_type.equals("VOICE")) {
			state = DataDefine.STATE_UPLOADDING;
			has_attachment = true;	
		}
		
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "status!=? and record_type=?";
		String args[] = {String.valueOf(DataDefine.STATE_UPLOADED), record_type};
		Cursor cursor = db.query("mp_info_detail", null, where, args, null, null, null);
		while (cursor.moveToNext()) {
			MPInfoDetail info_detail = get_mpinfo_detail(cursor);
			// A failed metadata upload ends this type's pass and sets is_offline_login, which
			// blocks sync_data until the next successful login.
			if (upload_mpinfo_detail(info_detail) == false) {
				result = false;
				is_offline_login = 1;
				break;
			}
			if (has_attachment) {
				upload_count++;
			}
			update_mpinfo_detail_status(info_detail.pk_id, state);
		}
		cursor.close();
		if (has_attachment && upload_count > 0) {
			sync_stream_mpinfo(record_type);
		}
		
		return result;
	}
	
	/**
	 * Sends files for any PHOTO or VOICE rows still in STATE_UPLOADDING, such as rows whose stream
	 * upload failed in an earlier pass. It always returns true, whatever the stream results.
	 */
	public boolean retry_sync_stream_mpinfo() {
		sync_stream_mpinfo("PHOTO");
		sync_stream_mpinfo("VOICE");
		return true;
	}
	
	/**
	 * Syncs one detail record by its uuid, whatever its status or type. It always treats the
	 * record as having a file, so the record goes to STATE_UPLOADDING and then through
	 * sync_stream_mpinfo2. Unlike the per-type sync, a failure here leaves is_offline_login
	 * unchanged.
	 */
	public boolean sync_mpinfo_detail2(String recuuid) {
		boolean result = true;
		int upload_count = 0;
		boolean has_attachment = true;
		int state = DataDefine.STATE_UPLOADDING;
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "record_uuid=?";
		String args[] = {recuuid};
		Cursor cursor = db.query("mp_info_detail", null, where, args, null, null, null);
		while (cursor.moveToNext()) {
			MPInfoDetail info_detail = get_mpinfo_detail(cursor);
			if (upload_mpinfo_detail(info_detail) == false) {
				result = false;
				break;
			}
			if (has_attachment) {
				upload_count++;
			}
			update_mpinfo_detail_status(info_detail.pk_id, state);
		}
		cursor.close();
		if (has_attachment && upload_count > 0) {
			sync_stream_mpinfo2(recuuid);
		}
		
		return result;
	}
	
	/**
	 * Status updates are collected and applied after the cursor is closed. Files sent before a
	 * failure are still marked uploaded, and the rest stay in STATE_UPLOADDING for
	 * retry_sync_stream_mpinfo.
	 */
	public boolean sync_stream_mpinfo(String record_type) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "status=? and record_type=?";
		String args[] = {String.valueOf(DataDefine.STATE_UPLOADDING), record_type};
		Cursor cursor = db.query("mp_info_detail", null, where, args, null, null, null);
		boolean result = true;
		List<Long> pk_list = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			MPInfoDetail info_detail = get_mpinfo_detail(cursor);			
			// The stored content is the file path as bytes, turned back into text with the
			// platform charset.
			String file_path = new String(info_detail.content);
			Log.i(TAG, "sync_stream pk_id: " + info_detail.pk_id);
			if (upload_stream_mpinfo(info_detail.mp_uuid, info_detail.record_uuid, 
					file_path,info_detail.record_type) == false) {
				result = false;
				break;
			}
			pk_list.add(info_detail.pk_id);
		}
		cursor.close();
		if (pk_list.size() > 0) {
			for (int i=0; i < pk_list.size(); i++) {
				long pk_id = pk_list.get(i);
				update_mpinfo_detail_status(pk_id, DataDefine.STATE_UPLOADED);
			}
		}
		Log.i(TAG, "sync_stream result: " + result);
		return result;
	}
	
	/**
	 * Same as sync_stream_mpinfo for the rows of one record uuid, except that each row is marked
	 * uploaded right after its file is accepted.
	 */
	public boolean sync_stream_mpinfo2(String recuuid) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String where = "status=? and record_uuid=?";
		String args[] = {String.valueOf(DataDefine.STATE_UPLOADDING), recuuid};
		Cursor cursor = db.query("mp_info_detail", null, where, args, null, null, null);
		boolean result = true;
		while (cursor.moveToNext()) {
			MPInfoDetail info_detail = get_mpinfo_detail(cursor);			
			String file_path = new String(info_detail.content);
			Log.i(TAG, "sync_stream pk_id: " + info_detail.pk_id);
			if (upload_stream_mpinfo(info_detail.mp_uuid, info_detail.record_uuid, 
					file_path,info_detail.record_type) == false) {
				result = false;
				break;
			}
			update_mpinfo_detail_status(info_detail.pk_id, DataDefine.STATE_UPLOADED);
		}
		cursor.close();
		Log.i(TAG, "sync_stream result: " + result);
		return result;
	}
	
	/**
	 * Clears the online flag in three places: the clients row found by pk_id, the is_online
	 * preference, and the field. The per-user database helper stays open.
	 */
	public void logout() {
		SQLiteDatabase db = getMasterDbHelper().getWritableDatabase();
		String where = "_id = ?";
		String args[] = {String.valueOf(pk_id)};
		ContentValues values = new ContentValues();
		values.put("online", false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	prefs.edit().putBoolean("is_online", false).commit();
		online = false;
    	db.beginTransaction();
		try {
			db.update("clients", values, where, args);
			db.setTransactionSuccessful();  
		} finally {
		    db.endTransaction();
		}		
	}
	
	/**
	 * Stores an incoming message in the per-user database, adds one to the unread count, and, when
	 * the message has an image URL not yet cached in message_pictures, starts a background
	 * download of that picture.
	 */
	public void save_mp_message_in(VsdMessage message) {
		SQLiteDatabase db = db_helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("media_type", message.media_type);
		values.put("message_category", message.message_category);
		values.put("message_category_name", message.message_category_name);
		values.put("title", message.title);
		values.put("message_content", message.content);
		values.put("timestamp", message.timestamp);
		values.put("image_url", message.image_url);
		values.put("target_url", message.target_url);
		values.put("secured", message.secured);
		// The id is read before the insert so it matches the _id the upcoming insert will get, as
		// worked out by get_message_sequence_num.
		if (message.message_category.equals("AKP_UPGRADE")) {
			long pk_id = get_message_sequence_num();
			SharedPreferences prefs = 
		        		PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putLong(APP_UPGRADE_ID, pk_id).commit();
		}

		db.beginTransaction();
		try {
		    db.insert("messages", "_id", values);
			db.setTransactionSuccessful();
			// The preference commit is not part of the database transaction, so the unread count
			// has already gone up if endTransaction later fails.
			incUnreadMessagecount(); 
			Log.e(TAG, "Saved mp message - in");
		} finally {
			db.endTransaction();
		}
		if (message.image_url != null && message.image_url.length() > 0) {
			String where = "image_url = ?";
			String args[] = {message.image_url};
			Cursor cursor = db.query("message_pictures", null, where, args, null, null, null);
			if (cursor.getCount() == 0) {
				FetchPicWithImageUrlAsyncTask asyncTask = new FetchPicWithImageUrlAsyncTask();
				asyncTask.execute(message.image_url);
			}
			cursor.close();
		}
	}
	
	/**
	 * Downloads one picture by URL and caches it in message_pictures, then broadcasts
	 * FETCH_IMAGE_DONE. doInBackground returns an empty array when the request throws or the
	 * status is not 200.
	 */
	public class FetchPicWithImageUrlAsyncTask extends AsyncTask<String, Integer, byte[]> {
		private String image_url = null; 
		@Override
        protected byte[] doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			// Kept in a field because onPostExecute stores the picture under this URL; AsyncTask
			// makes fields set in doInBackground visible in onPostExecute.
			image_url = params[0];
			HttpGet httpGet = new HttpGet(image_url);
			byte[] image = new byte[0];
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);

			
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null && httpResponse.getStatusLine().getStatusCode() == 200) {

					image = EntityUtils.toByteArray(httpEntity);
				}
			} catch (Exception e) {
				e.printStackTrace();  
			} finally {
				// Each task makes its own client, so its connection manager is shut down here
				// whether or not the download worked.
				httpClient.getConnectionManager().shutdown();
			}
				return image;
		}
        @Override   
        protected void onPostExecute(byte[] result) {    
            super.onPostExecute(result);
            if (result.length == 0) {
                return; // not fetched: the next message with this picture asks for it again
            }
    		// onPostExecute runs on the main thread, so this insert and the broadcast below happen
    		// there.
    		SQLiteDatabase db = db_helper.getWritableDatabase();
    		ContentValues values = new ContentValues();
    		values.put("image_url", image_url);
    		values.put("picture", result);
			db.beginTransaction();
			try {
			    db.insert("message_pictures", "_id", values);
			    db.setTransactionSuccessful();
			    send_broadcast_for_get_image();
			    	    
			} finally {
			    db.endTransaction();
			}
	    }
        
        private void send_broadcast_for_get_image() {
			Intent intent = new Intent(FETCH_IMAGE_DONE);
			intent.putExtra(FETCH_IMAGE_DONE, true);
			sendBroadcast(intent);	
        }
        
	}	
		
	
	/**
	 * Runs a sync off the main thread and holds the synchronizing flag for its whole run. "ALL"
	 * runs every record type and always reports 0. A single type reports 0 for success and 1 for
	 * failure, though onPostExecute ignores the value. Traffic is booked after each upload.
	 */
	public class UploadMpInfoAsyncTask extends AsyncTask<String, Integer, Integer> {
		@Override  
		protected void onPreExecute() {   
			super.onPreExecute(); 
			synchronizing = true;
		}  
		
		@Override 
        protected Integer doInBackground(String... params) {
			String record_type = params[0];
			int state = 0;
			if (record_type.equals("ALL")) {
				sync_mpinfo_detail();
			} else {
				if (sync_mpinfo_detail(record_type)) {
					state = 0;
				} else {
					state = 1;
				}
			
				}
			updateTrafficStats();
	        return state; 
		}   
		 
        @Override  
        protected void onPostExecute(Integer state) {   
            super.onPostExecute(state);
            synchronizing = false;
           
        }
	}
	
	/**
	 * Syncs one record by its uuid, read from the second parameter, and then books traffic; it
	 * holds the synchronizing flag like UploadMpInfoAsyncTask.
	 */
	public class UploadMpInfoAsyncTask2 extends AsyncTask<String, Integer, Integer> {
		@Override  
		protected void onPreExecute() {   
			super.onPreExecute(); 
			synchronizing = true;
		}  
		
		@Override 
        protected Integer doInBackground(String... params) {
			String s = params[0];
			String recuuid = params[1];
			int state = 1;
			
			if (sync_mpinfo_detail2(recuuid)) {
				state = 0;
			} else {
				state = 1;
			}
			updateTrafficStats();	
			return state; 
		}   
		 
        @Override  
        protected void onPostExecute(Integer state) {   
            super.onPostExecute(state); 
            synchronizing = false;
           
        }
	}
	
	/**
	 * Expects parameters in the order user name, password, company, MAC address. On success it
	 * stores the server's reply as the only default, online clients row for this user,
	 * organisation and host. It then reloads the fields and opens the per-user database. It
	 * returns 0 on success, otherwise the server's error code.
	 */
	public class LoginAsyncTask2 extends AsyncTask<String, Integer, Integer> {
		private String username;
		private String password;
		private String company;
		private String mac_address;
		@Override  
		protected void onPreExecute() {   
			super.onPreExecute();   
		}  
		
		@Override 
        protected Integer doInBackground(String... params) {
			Integer code = 0;
			username = params[0];
			password = params[1];
			company = params[2];
			mac_address = params[3];
			mLogin = new Login(getApplicationContext());
			mLogin.setUserName(username);
			mLogin.setUserPassword(password);
			mLogin.setCompany_Name(company);
			mLogin.setDeviceUuid(mLogin.getDeviceUUID(mac_address));
			mLogin.setDevice_mark(mac_address);
			// Refreshes HOST_NAME before it is used to find and label this user's clients row.
			get_default_host();
			if (mLogin.execute() == true ) {
				SQLiteDatabase db = mdb_helper.getWritableDatabase();
				String where = "user_id = ? and org_id =  ? and name =  ?";
				String[] args =  {"" + mLogin.user_id,String.valueOf(mLogin.org_id), HOST_NAME};
	    		Cursor cursor = db.query("clients", null, where, args, null, null, null);
	    		// Every clients row is first marked neither default nor online, so the row written
	    		// below ends up the only one flagged.
	    		ContentValues upv = new ContentValues();
	    		upv.put("is_default", false);
	    		upv.put("online", false);	
	    		
	    		db.beginTransaction();
	    		db.update("clients", upv, null, null);
	    		db.setTransactionSuccessful();
	    		db.endTransaction();
	    		
				ContentValues values = new ContentValues();
				values.put("session_uuid", mLogin.session_uuid);
				values.put("user_password", mLogin.user_password);
				values.put("login_id", mLogin.user_name);
				values.put("api_user_id", mLogin.api_user_id);
				values.put("user_name", mLogin.ogp_user_name);
				values.put("user_id", mLogin.user_id);
			    values.put("is_default", true);
				values.put("online", true);
				values.put("device_uuid", mLogin.device_uuid);
				values.put("icon",mLogin.user_icon64);
				values.put("ogp_base_url", mLogin.ogp_base_url);
				values.put("ogp_about_url", mLogin.ogp_about_url);
				values.put("org_name", mLogin.org_name);
				values.put("org_id", mLogin.org_id);
				values.put("service_groups", mLogin.service_groups);
				values.put("service_categorys", mLogin.service_categorys);
		    	values.put("camera", mLogin.use_camera);
		    	values.put("qrcode", mLogin.qrcode);		
		    	values.put("maptype", mLogin.maptype);
		    	values.put("sound", mLogin.use_sound);
		    	values.put("role_id", mLogin.role_id);
		    	// ispwd and islogin come from this object's current fields, not from the login
		    	// reply.
		    	values.put("ispwd", ispwd);
		    	values.put("islogin", islogin);
		    	values.put("offline_login", mLogin.offline_login);
		    	values.put("open_gps", mLogin.open_gps);
		    	values.put("gps_range", mLogin.gps_range);
		    	values.put("sys_version", mLogin.sys_version);
		    	values.put("timezone", mLogin.timezone);
		    	values.put("utc", mLogin.utc);
		    	values.put("photo_rate", mLogin.photo_rate);
		    	values.put("photo_valid_time", mLogin.photo_valid_time);
		    	values.put("download_api", mLogin.download_api);
				values.put("auto_location", mLogin.auto_location);
				values.put("auto_send", mLogin.auto_send);
		    	values.put("min_updates", mLogin.min_updates);
		    	values.put("track", mLogin.track);
		    	values.put("automatch", mLogin.automatch);
		    	values.put("name", HOST_NAME);
		    	db.beginTransaction();
		    	try {
					// The cursor opened before the reset still tells whether a row for this user,
					// organisation and host already exists, which decides between insert and
					// update.
					if (cursor.getCount()  == 0) {
					    db.insert("clients", "_id", values);
					    db.setTransactionSuccessful();
					}
					else {
						db.update("clients", values, where, args);
						db.setTransactionSuccessful();
					}
				} finally {
		    		db.endTransaction();
				}
				
		    	cursor.close();
		    	// Closes the master database handle; the next getWritableDatabase call on the
		    	// helper, starting with check_online_state below, reopens it.
		    	db.close();
		    	// Cleared so the subscription is set up again for the newly signed-in user.
		    	subscribed = false;
				check_online_state(mLogin.ogp_user_name, mLogin.org_name);
				
			} else {
				code = mLogin.service_error_code;
			}
	        return code; 
		}   
		 
        @Override  
        protected void onPostExecute(Integer code) {   
            super.onPostExecute(code);
            // A zero code starts a full upload of everything recorded while offline, now that
            // uploads are allowed again.
            if (code == 0) {
            	is_offline_login = 0;
            	sync_data("ALL");
            }
            
        }
	}
	
	/**
	 * Starts a background sync only when a network is available, no failed upload is waiting for a
	 * re-login, and no upload task is running. Because onPreExecute sets synchronizing inside
	 * execute, a second call from the main thread sees the flag and starts nothing.
	 */
	public void sync_data(String record_type) {
		if (isNetworkAvailable() && is_offline_login == 0 && ! synchronizing) {			
			UploadMpInfoAsyncTask asyncTask = new UploadMpInfoAsyncTask();
			asyncTask.execute(record_type);
		}
	}

	/**
	 * Unlike sync_data, this ignores is_offline_login, so a single record can still be sent after
	 * a failed batch.
	 */
	public void sync_data2(String mp_uuid, String rec_uuid) {
		if (isNetworkAvailable() && ! synchronizing) {			
			UploadMpInfoAsyncTask2 asyncTask = new UploadMpInfoAsyncTask2();
			asyncTask.execute(mp_uuid, rec_uuid);
		}
	}
	
	/**
	 * Comes from TelephonyManager.getLine1Number, which can be null or empty when the SIM does not
	 * report a number.
	 */
	public String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
    

	/**
	 * Removes records and messages older than 30 days, or 2,592,000 seconds. The cutoff is
	 * computed in seconds and multiplied by 1000 where rows keep milliseconds. Photo files are
	 * deleted first, while their rows still hold the paths, and then the database rows are
	 * removed.
	 */
	public void deleteExpiredData() {
		int period_in_seconds = 30 * 24 * 3600; 
		long before_time = System.currentTimeMillis()/1000 - period_in_seconds;
		// Messages keep the server's seconds; the app's own records keep milliseconds.
		String where1 = "status=? and record_type=? and timestamp < ?";
		// Only uploaded PHOTO rows have files removed here; the files of VOICE rows are not
		// deleted.
		String args[] = {String.valueOf(DataDefine.STATE_UPLOADED),
				"PHOTO", String.valueOf(before_time * 1000)};
		deleteExpiredStreamFile(where1, args);
		
		String where = new String("timestamp < ?");
		String args0[] = {String.valueOf(before_time)};
		getDbHelper().deleteMessage(where, args0);
		getDbHelper().deleteCollectedMessage(where, args0);
		String where2 = new String("status=? and " +
				"timestamp < ?");
		String args2[] = {String.valueOf(DataDefine.STATE_UPLOADED),
				String.valueOf(before_time * 1000)};
		
		getDbHelper().deleteMPInfoDetail(where2, args2);
		getDbHelper().deleteMPInfo(where2, args2); 
	}
	
	/**
	 * Deletes the file named by each matching row's content, read as a path; the result of
	 * File.delete is ignored, so a file that is already gone does not stop the loop.
	 */
	public void deleteExpiredStreamFile(String where, String[] args) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		Cursor cursor = db.query("mp_info_detail", 
				null, where, args, null, null, null);
		while (cursor.moveToNext()) {
			MPInfoDetail info_detail = get_mpinfo_detail(cursor);			
			String file_path = new String(info_detail.content);
			File file = new File(file_path);
			file.delete();
		}
		cursor.close();
	}
	
	/**
	 * If the package lookup throws, app_info stays null and reading uid throws
	 * NullPointerException.
	 */
	private int getUid() {
		ApplicationInfo app_info = null;
		PackageManager pm = getPackageManager();
		try {
			app_info = pm.getApplicationInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return app_info.uid;
	}
	
	/**
	 * Adds the bytes used since the last booking to this month's Wi-Fi or mobile totals in
	 * preferences. The totals are reset when the calendar month changes. Calendar.MONTH counts
	 * from 0, so a device with no stored month starts in January without a reset.
	 */
	public void updateTrafficStats() {

        Calendar calendar = Calendar.getInstance();
        int now_month = calendar.get(Calendar.MONTH);
        current_network_type = avaliableNetworkType();
        long cur_rx = TrafficStats.getUidRxBytes(uid);
        long cur_tx = TrafficStats.getUidTxBytes(uid);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int curr_month = pref.getInt(CURRENT_MONTH, 0);
        // On a month change the bytes used since the last booking are dropped rather than added to
        // the new month, since the baselines jump straight to the current counters.
        if (now_month != curr_month) {
        	pref.edit().putInt(CURRENT_MONTH, now_month).commit();
            pref.edit().putLong(WIFI_RX_BYTES, 0).commit();
            pref.edit().putLong(WIFI_TX_BYTES, 0).commit();
            pref.edit().putLong(MOBILE_RX_BYTES, 0).commit();
            pref.edit().putLong(MOBILE_TX_BYTES, 0).commit();
            last_rx = cur_rx;
            last_tx = cur_tx;
        } else {
            // The whole difference goes to whichever network is active now; for example, a last_rx
            // of 1,000, a cur_rx of 1,500 and a stored Wi-Fi total of 2,000 gives 2,500.
            long rx = cur_rx - last_rx;
            long tx = cur_tx - last_tx;
            if (current_network_type == ConnectivityManager.TYPE_WIFI) {
            	rx += pref.getLong(WIFI_RX_BYTES, 0);
            	tx += pref.getLong(WIFI_TX_BYTES, 0);
            	pref.edit().putLong(WIFI_RX_BYTES, rx).commit();
            	pref.edit().putLong(WIFI_TX_BYTES, tx).commit();
            	last_rx = cur_rx;
                last_tx = cur_tx;
            }
            // When neither Wi-Fi nor mobile is active, the baselines are not moved, so those bytes
            // are booked on the next call made while one of the two is active.
            if (current_network_type == ConnectivityManager.TYPE_MOBILE) {
            	rx += pref.getLong(MOBILE_RX_BYTES, 0);
            	tx += pref.getLong(MOBILE_TX_BYTES, 0);
            	pref.edit().putLong(MOBILE_RX_BYTES, rx).commit();
            	pref.edit().putLong(MOBILE_TX_BYTES, tx).commit();
            	last_rx = cur_rx;
                last_tx = cur_tx;
            }
        }
    }
	
	/**
	 * Opens the system settings screen only when neither mobile nor Wi-Fi is connected or
	 * connecting; the given context starts that activity.
	 */
	private void checkNetworkInfo(Context context) {
		  ConnectivityManager conMan = (ConnectivityManager)
		  getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		  NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		  if(mobile.equals(NetworkInfo.State.CONNECTED)||
				  mobile.equals(NetworkInfo.State.CONNECTING))
		    {

		    }else if(wifi.equals(NetworkInfo.State.CONNECTED)||
		    		wifi.equals(NetworkInfo.State.CONNECTING))
		    {

		    }else{
		    Intent mIntent = new Intent("android.settings.SETTINGS");
		    context.startActivity(mIntent);
		    }
		 }
		
	/**
	 * Opens the system settings screen when Wi-Fi is neither connected nor connecting, even if
	 * mobile data is up.
	 */
	private void checkWiFiNetworkInfo(Context context) {
		  ConnectivityManager conMan = (ConnectivityManager) 
				  getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		  if(wifi.equals(NetworkInfo.State.CONNECTED)||
				  wifi.equals(NetworkInfo.State.CONNECTING))
		    {

		    }else{
		    Intent mIntent = new Intent("android.settings.SETTINGS");
		    context.startActivity(mIntent);
		    }
	}
	/**
	 * Asks the user to turn on Wi-Fi or mobile data; the context must be able to show a dialog,
	 * such as an Activity, and confirming leads to checkNetworkInfo.
	 */
	public void open_wifi_or_mobile_dialog(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String prompt = getString(R.string.open_wifi_mobile);
		String confirm = getString(R.string.confirm);

		String cancel = getString(R.string.cancel);

		builder.setMessage(prompt);
		builder.setTitle(getString(R.string.app_name));
		builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(confirm, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				checkNetworkInfo(context);
			}
		});
		
		builder.create();
		builder.show();	
	}
	
	/**
	 * Same dialog flow as open_wifi_or_mobile_dialog, with a Wi-Fi prompt, and confirming leads to
	 * checkWiFiNetworkInfo.
	 */
	public void open_wifi_dialog(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String prompt = getString(R.string.open_wifi);
		String confirm = getString(R.string.confirm);
		String cancel = getString(R.string.cancel);

		builder.setMessage(prompt);
		builder.setTitle(getString(R.string.app_name));
		builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(confirm, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				checkWiFiNetworkInfo(context);
			}
		});
		builder.create().show();

	}
	
	/**
	 * Does nothing while Wi-Fi is connected or connecting. When immediately is true, any mobile
	 * connection is enough. Otherwise one policy bit is checked per type: 2 for PHOTO, 0x200 for
	 * VOICE, and 0x20000, the same bit as the mobile mask in sync_mpinfo_detail, for all other
	 * types. When the bit is set, a mobile connection is enough; when it is clear, only the Wi-Fi
	 * prompt is offered. With the default policy, PHOTO and VOICE get the Wi-Fi prompt and other
	 * types accept mobile.
	 */
	public void open_network_dialog(Context context,String record_type, boolean immediately) {
		int upload_policy = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("UpLoadPolicy",	196865);
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        
        if (wifi.equals(NetworkInfo.State.CONNECTED) || wifi.equals(NetworkInfo.State.CONNECTING)) {
            return;
        }
        if (immediately) {
        	if (mobile.equals(NetworkInfo.State.CONNECTED) || mobile.equals(NetworkInfo.State.CONNECTING)) {
            	return;
            } else {
            	open_wifi_or_mobile_dialog(context);
            }
        	return;
        }
        
		if (record_type.equals("PHOTO")) {
				if ((upload_policy & 2) > 0) {
					 if (mobile.equals(NetworkInfo.State.CONNECTED) || mobile.equals(NetworkInfo.State.CONNECTING)) {
			            	return;
			            } else {
			            	open_wifi_or_mobile_dialog(context);
			            }
				} else {
					open_wifi_dialog(context);
				}
				
		} else if (record_type.equals("VOICE")) {
				if ((upload_policy & 0x200) > 0) {
					 if (mobile.equals(NetworkInfo.State.CONNECTED) || mobile.equals(NetworkInfo.State.CONNECTING)) {
			            	return;
			            } else {
			            	open_wifi_or_mobile_dialog(context);
			            }
				} else {
					open_wifi_dialog(context);
				}
		} else {
			if ((upload_policy & 0x20000) > 0) {
				 if (mobile.equals(NetworkInfo.State.CONNECTED) || mobile.equals(NetworkInfo.State.CONNECTING)) {
		            	return;
		            } else {
		            	open_wifi_or_mobile_dialog(context);
		            }
			} else {
				open_wifi_dialog(context);
			}
		}	
	}
	
	/**
	 * Shows the Wi-Fi prompt unless Wi-Fi is connected or connecting, whatever the mobile state.
	 */
	public void open_wifi_network_dialog(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        
        if (wifi.equals(NetworkInfo.State.CONNECTED) || wifi.equals(NetworkInfo.State.CONNECTING)) {
            return;
        } else {
        	open_wifi_dialog(context);
        }
	
	}
	
	/**
	 * Reads, increments and commits the count synchronously, so the new value is on disk when this
	 * returns.
	 */
	public void incUnreadMessagecount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int unread_count = prefs.getInt(DataDefine.UNREAD_MESSAGE_COUNT, 0);
		unread_count++;
		prefs.edit().putInt(DataDefine.UNREAD_MESSAGE_COUNT, unread_count).commit();
	}
	
	/**
	 * The SYNC_DATA_NUM extra is always 1; each status update sends its own broadcast instead of
	 * one total.
	 */
	public void send_broadcast_for_sync() {
		Intent intent = new Intent(SYNC_DATA_COMPLETED);
		intent.putExtra(SYNC_DATA_NUM, 1);
		sendBroadcast(intent);
		Log.i(MobilePatrolApp.TAG, "sent broadcast: " + SYNC_DATA_COMPLETED);
	}
	
	/**
	 * Guards init_BD_SDK so the map SDK is initialised at most once in the process, however many
	 * times the method is called.
	 */
	public boolean bd_sdk_inited = false;
	public void init_BD_SDK() {
		if (bd_sdk_inited == false) {
			SDKInitializer.initialize(this);
			bd_sdk_inited = true;
		}
	}
	/**
	 * Holds the reply of the most recent login; each LoginAsyncTask2 replaces it.
	 */
	public Login mLogin;
	/**
	 * Runs a login in the background; the four values reach LoginAsyncTask2 in the order it reads
	 * them.
	 */
	public void Login(String name, String pwd,String company ,String mac){
		LoginAsyncTask2 loginA = new LoginAsyncTask2();
		loginA.execute(new String[] { name, pwd,company,mac});

	}
	
	/**
	 * Reads the wlan0 address through a cat process and keeps its first line trimmed. When that
	 * yields nothing, it falls back to the eth0 address file, uppercased. It returns an empty
	 * string when both sources fail. The two sources differ in letter case, since only the eth0
	 * value is uppercased.
	 */
	public String getMacAddr() {
		String str = "";
        String macSerial = "";
        InputStreamReader ir = null;
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            ir = new InputStreamReader(pp.getInputStream());
    		LineNumberReader input = new LineNumberReader(ir);

            for (; null != str;) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (macSerial == null || "".equals(macSerial)) {
            try {
            	// Keeps the first 17 characters, so trailing text such as a newline is dropped; a
            	// shorter file makes substring throw, and macSerial stays empty.
            	macSerial = loadFileAsString("/sys/class/net/eth0/address")
            			.toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
        return macSerial;
	}
    
    /**
     * Reads the whole file as text through loadReaderAsString; an exception from the read
     * propagates to the caller.
     */
    public static String loadFileAsString(String fileName) throws Exception {
    	FileReader reader = new FileReader(fileName);
    	String text = loadReaderAsString(reader);
    	reader.close();
    	return text;
    }
    
    /**
     * Appends 4096-character chunks until read returns -1, so an empty reader gives an empty
     * string.
     */
    public static String loadReaderAsString(Reader reader) throws Exception {
    	StringBuilder builder = new StringBuilder();
    	char[] buffer = new char[4096];
    	int readLength = reader.read(buffer);
    	while (readLength >= 0) {
    	builder.append(buffer, 0, readLength);
    	readLength = reader.read(buffer);
    	}
    	return builder.toString();
    }
}

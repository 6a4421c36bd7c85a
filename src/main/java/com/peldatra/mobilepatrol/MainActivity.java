/*
 * Drives the main patrol screen: a map that follows the device's position, plus buttons that turn
 * the user's actions into records saved through the application object and then synced. Location
 * fixes from the GPS and network providers arrive in MyLocationListener, which passes them to
 * handleNewLocation. That method writes latitude, longitude, provider and a text address onto the
 * shared MobilePatrolApp and calls makeMyMarker to recenter the map. The SOS, location, QR-code
 * and check-out actions each build an MPInfoDetail from that shared state, save it, and ask the
 * app to sync by record type. onResume and onPause pair up the three broadcast receivers and the
 * location updates, and the last position is kept in default shared preferences from onDestroy to
 * the next onCreate.
 */
package com.peldatra.mobilepatrol;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mining.app.zxing.camera.CameraManager;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.common.MPInfoDetail;
import com.peldatra.mobilepatrol.sqlite.DataDefine;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity built on NfcBaseActivity that gets its map through onMapReady once the getMapAsync call
 * made in onResume completes.
 */
public class MainActivity extends NfcBaseActivity implements OnMapReadyCallback {
    
	static final String TAG = "MainActivity";
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private static final int REQUEST_CODE_TAKE_VIDEO = 2;
	private static final int RESULT_CAPTURE_RECORDER_SOUND = 3;
	private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * RESULT_CAPTURE_IMAGE and SCANNIN_GREQUEST_CODE share the value 1, and onActivityResult tests
     * only SCANNIN_GREQUEST_CODE, so any request code 1 returning RESULT_OK is read as a scanned
     * code.
     */
    private static final int RESULT_CAPTURE_IMAGE = 1;
    private static final int SCANNIN_GREQUEST_CODE = 1;
    
    private AmbientLightManager ambientLightManager;
    private ImageButton loc_button;
    /**
     * When true, each new fix recenters the map and redraws the marker; onSetMyLocation flips it
     * together with the button icon.
     */
    private boolean track_mylocation=true;
    
    //gps
    protected LocationManager m_lm;
    protected LocationListener m_ll;
    private Location mCurrentLocation;
    private GoogleMap mMap;
    private MapFragment mapFragment;
    private ProgressDialog progressDialog;
    
    boolean mAddressResolved=false;
    private SharedPreferences prefs;
    
    boolean check_in=true;
    private File pictureFile=null;
    
    /**
     * Restores the last saved position onto the app before any fix arrives; with nothing saved,
     * both values read as 0.0. The listener is built here but only registered in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        
        final MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
        app.openGpsPrompt=true; //allow to prompt the enabling of GPS in main view
        
		loc_button = (ImageButton) findViewById(R.id.location_id);
		loc_button.setImageResource(R.drawable.navi_idle_gps_locked);
		mUnreadMessageCount = (TextView) findViewById(R.id.message_unread_count);
		
		// Initialised before any torch use, since SetTorch and onDestroy both go through
		// CameraManager.get().
		CameraManager.init(getApplication());
		
		mService = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read back as floats under the same keys that onDestroy writes.
		app.longitude = prefs.getFloat(LONGITUDE, (float) 0.0);
		app.latitude = prefs.getFloat(LATITUDE, (float) 0.0);
		requestAddrName();
		m_lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		m_ll = new MyLocationListener();
		
	}

 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * ret is never set to true, so after starting the chosen activity the item is still passed to
	 * super and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.menu_item_message_list:
				Intent intent = new Intent(this, MPMessageOutCursorListActivity.class);
				this.startActivity(intent);
				break;
			case R.id.menu_item_settings:
				Intent setting_intent = new Intent(this, SettingsActivity.class);
				this.startActivity(setting_intent);
				break;
			
		}
		return ret ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Set by mOnHomeKeyReceiver when the Home key closes system dialogs, and consumed by
	 * onRestart.
	 */
	private boolean show_flashscreen=false;
	@Override
	protected void onRestart() 
	{
	    super.onRestart();
	   
	    if (this.show_flashscreen==true)
	    {
	    	// Cleared before launching, so one Home press gives one flash screen on the next
	    	// restart.
	    	this.show_flashscreen=false;
	    	Intent flash_intent = new Intent(this, FlashScreenActivity.class);
	    	flash_intent.putExtra("FromMainActivity", true);
	    	this.startActivity(flash_intent);
	    }
	}
   
	@Override
	protected void onStop(){
	    super.onStop();
	}
 
    @Override
    protected void onUserLeaveHint() 
    {
    	super.onUserLeaveHint();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// These must match the registerReceiver calls in onResume, because unregistering a
    	// receiver that is not registered throws IllegalArgumentException.
    	unregisterReceiver(mOnHomeKeyReceiver);
    	unregisterReceiver(mSyncDataReceiver);
    	unregisterReceiver(mMessageReceiver);
    	
    	
		// Updates stop while paused; onResume requests them again from both providers.
		if (m_lm != null) {
			m_lm.removeUpdates(m_ll);
		}
    }
    
    private int sync_count=0;
    /**
     * Time of the last confirmed SOS in milliseconds. Starting at 0 lets the first press through,
     * because currentTimeMillis is far above 5000.
     */
    private long last_sos_timestamp =0;
    /**
     * Makes the network prompt in onResume appear once per activity instance rather than on every
     * resume.
     */
    private boolean alerted_to_open_net =false;
    
    @Override
    protected void onResume() {
    	super.onResume();
        // The map arrives asynchronously in onMapReady, and no marker is drawn until mMap is set
        // there.
        mapFragment.getMapAsync(this);
        
        MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
        
        if (!app.online)
        {
        	// finish() does not leave this method, so the rest still runs, and the receivers
        	// registered below are removed again by onPause.
        	finish();
        }
       
        
		
		ActionBar actionbar = this.getSupportActionBar();
		String title = this.getString(R.string.app_name)+": "+ app.user_name;
		actionbar.setTitle(title);
		
		
		if (this.alerted_to_open_net ==false)
        {
        	app.open_network_dialog(this, "ALL", false);
        	this.alerted_to_open_net =true;
        }
		
		
        // The badge is refreshed from preferences here because the message receiver is off while
        // paused, so messages that arrive then are not shown until resume.
        this.updateUnreadMessageBadget();
	    registerReceiver(mMessageReceiver, new IntentFilter("com.peldatra.mpapp.MQTT_NEW_MESSAGE"));
	    registerReceiver(mSyncDataReceiver, new IntentFilter("MPAPP_SYNC_DATA_COMPLETED"));
        registerReceiver(mOnHomeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	    
        
        
      	// The prompt appears at most once after onCreate sets openGpsPrompt to true, and only
      	// while the GPS provider is off.
      	if (mService.isProviderEnabled(LocationManager.GPS_PROVIDER)==false && app.openGpsPrompt==true)
      	{
      		this.promptEnableGps();
      		app.openGpsPrompt=false;
      	}
      	
      	// A full sync is requested on every resume.
      	app.sync_data("ALL");
      	
      	// Both providers feed the same listener, so the latest fix from either one wins. The
      	// minimum intervals are 2000 ms for GPS and 3000 ms for network, and both use a minimum
      	// move of 5 m.
      	m_lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, m_ll);
        m_lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 5, m_ll);
       
	}
    
    @Override
    protected void onDestroy() {
    	// Turns the torch off and releases the camera, then saves the last position under the keys
    	// that onCreate reads.
    	MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
        app.mTorchOn=false;
        CameraManager.EnableFlashLight(app.mTorchOn);
        CameraManager.get().closeDriver();
        
        // The doubles are narrowed to float, which near 37 degrees keeps steps of about 0.000004
        // degrees.
        prefs.edit().putFloat(LONGITUDE, (float) app.longitude).commit();
        prefs.edit().putFloat(LATITUDE, (float) app.latitude).commit();
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.i(TAG, "onActivityResult: "+requestCode);
    	// A successful scan returns its text in the "result" extra, which becomes a QRCODE record.
    	if (requestCode == SCANNIN_GREQUEST_CODE && resultCode == RESULT_OK)
    		save_qrcode_mpinfo(data.getStringExtra("result"));
	}
    
    
	
    
	private final int  INTENT_TAKE_PHOTO_FROM_CAMERA=100;
	private final int  INTENT_TAKE_PHOTO_FROM_GALLERY=200;
	
	/**
	 * Leads to the check-out confirmation; a record is saved only if the user confirms.
	 */
	public void SignInOut(View v) 
	{   
        this.requestAddrName();
        confirm_checkout();
	}
	
	public void SetTorch(View v)
	{
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		// The shared flag is flipped first, so the flash and the camera open or close to match the
		// new value.
		app.mTorchOn=!app.mTorchOn;
		CameraManager.EnableFlashLight(app.mTorchOn);
	    if (app.mTorchOn)
		{
	    	try
	    	{
	    		// If the camera cannot be opened or previewed, app.mTorchOn goes back off.
	    		CameraManager.get().openDriver(null);
	    		CameraManager.get().startPreview();
	    	}
	    	catch (IOException ex){ app.mTorchOn=false; }
	    	catch (RuntimeException ex){ app.mTorchOn=false; }
		}
		else
		{
			CameraManager.get().stopPreview();
			CameraManager.get().closeDriver();
		}
	}
	
	
	
	/**
	 * Clears all notifications and resets the stored unread count to 0, then opens the inbox list.
	 * The badge is redrawn by updateUnreadMessageBadget on the next resume or message broadcast.
	 */
	public void InMessage(View v)
	{
		NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		this.clearUnreadMessageCount();
		
		Intent intent = new Intent(this, MPMessageInCursorListActivity.class);
		this.startActivity(intent);
	}
	
	public void onSetMyLocation(View v)
	{
		track_mylocation=!track_mylocation;
		// Turning tracking back on recenters at once from the last stored position instead of
		// waiting for the next fix.
		if (track_mylocation==true)
		{
			loc_button.setImageResource(R.drawable.navi_idle_gps_locked);
			makeMyMarker();
		}
		else
		{
			loc_button.setImageResource(R.drawable.navi_idle_gps_unlocked);
		}
	}
	
	
	public void Multimedia(View v){
		this.requestAddrName();
		Intent intent = new Intent(this, MultimediaActivity.class);
		intent.putExtra("name", "custom");
		this.startActivity(intent);
		
	}
	
	public void SignWithQRcode(View v)
	{
		this.requestAddrName();
		
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		// The pending record is marked PATROL here. The current torch state goes to the scanner in
		// the "flashlight" extra, and the result comes back through onActivityResult.
		app.mp_uuid=app.getMpInfoUUID();
    	app.mp_type="PATROL";
    	
		Intent intent = new Intent(this, MipcaActivityCapture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("flashlight", app.mTorchOn);
		intent.putExtra("qrcode_scan", true);
		
		this.startActivityForResult(intent,SCANNIN_GREQUEST_CODE);
	}
	
	public void SendSOS(View v)
	{
		long timestamp=System.currentTimeMillis();
		
		// Presses within 5000 ms of the last confirmed SOS are ignored. For example, after a
		// confirm at t=10000, a press at 13000 (gap 3000) does nothing, while one at 15000 (gap
		// 5000) shows the dialog. Only confirming updates the timestamp, so cancelling adds no
		// wait.
		if ((timestamp- this.last_sos_timestamp) >= 5*1000)
		{
			this.requestAddrName();
			confirm_sos_dialog();
		}
	}
	
	
	/**
	 * Saves a LOCATION record, opens the network dialog and starts a full sync, then shows a toast
	 * raised 200 px above the centre.
	 */
	public void sendLocation()
	{
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		
		this.requestAddrName();
		
		// handleNewLocation replaces app.locate_type with the provider name of each fix, so
		// nothing is saved while it still reads "unknown".
		if (app.locate_type.equals("unknown")==true) return;
		
		app.mp_uuid=app.getMpInfoUUID();
    	app.mp_type="LOCATION";
		this.save_location_mpinfo();
		
		app.open_network_dialog(this,"LOCATION",false);
		app.sync_data("ALL");
			
		String title=this.getString(R.string.send_loc_message);
		Toast toast=Toast.makeText(this, title,Toast.LENGTH_SHORT);
		
		//setGravity方法用于设置布局管理器的位置,此处为居中
		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,-200);
		toast.show();
		
	}
	
	/**
	 * The caller sets app.mp_uuid and sets app.mp_type to PANIC before this runs. The memo is the
	 * current text address, and the network dialog is opened with true here, while the other
	 * record types pass false.
	 */
	private boolean save_sos_mpinfo()
	{
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		
		
		String mp_uuid=app.create_mpinfo();
	
		MPInfoDetail info_detail=new MPInfoDetail();
		
		info_detail.mp_uuid=mp_uuid;
		info_detail.record_type="PANIC";
		
		info_detail.content="PANIC".getBytes();
		info_detail.timestamp=System.currentTimeMillis();
		info_detail.memo=app.geo_address;
		
		app.save_mpinfo_detail(info_detail);
		
		app.open_network_dialog(this,"PANIC",true);
		
		app.sync_data("PANIC");
		return true;
	}
	
	/**
	 * Same shape as the PANIC record, with LOCATION as both type and content. sendLocation
	 * prepares app.mp_uuid and mp_type and does the dialog and sync itself.
	 */
	private boolean save_location_mpinfo()
	{
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		
		
		String mp_uuid=app.create_mpinfo();
	
		MPInfoDetail info_detail=new MPInfoDetail();
		
		info_detail.mp_uuid=mp_uuid;
		info_detail.record_type="LOCATION";
		
		info_detail.content="LOCATION".getBytes();
		info_detail.timestamp=System.currentTimeMillis();
		info_detail.memo=app.geo_address;
		
		app.save_mpinfo_detail(info_detail);
		return true;
	}
	
	
	/**
	 * Stores the raw scanned text as content, encoded by getBytes() with the platform default
	 * charset. mp_type keeps the PATROL value set in SignWithQRcode.
	 */
	private boolean save_qrcode_mpinfo(String qrcode)
	{
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		app.mp_uuid=app.getMpInfoUUID();
		String mp_uuid=app.create_mpinfo();
	
		MPInfoDetail info_detail=new MPInfoDetail();
		
		info_detail.mp_uuid=mp_uuid;
		info_detail.record_type="QRCODE";
		
		info_detail.content=qrcode.getBytes();
		info_detail.timestamp=System.currentTimeMillis();
		info_detail.memo=app.geo_address;
		
		app.save_mpinfo_detail(info_detail);
	
		app.open_network_dialog(this,"QRCODE", false);
		
		app.sync_data("QRCODE");
		return true;
	}
    
    /**
     * Saving happens only on the positive button, which also stamps last_sos_timestamp for the
     * SendSOS wait.
     */
    protected void confirm_sos_dialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        String message=this.getString(R.string.sos_confirm);
        String confirm=this.getString(R.string.confirm);
        String cancel=this.getString(R.string.cancel);
        
        builder.setMessage(message);
        
        builder.setTitle(this.getString(R.string.app_name));
        
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        
       	builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() 
        {

            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            	
            	// Stamped before saving, so the 5 s window starts when the user confirms.
            	last_sos_timestamp =System.currentTimeMillis();
            	MobilePatrolApp app=(MobilePatrolApp)getApplicationContext();
            	app.mp_uuid=app.getMpInfoUUID();
            	app.mp_type="PANIC";
                
            	save_sos_mpinfo();
            	app.sync_data("PANIC");
            	
            	String title=getString(R.string.send_sos_message);
        		Toast toast=Toast.makeText(MainActivity.this, title,Toast.LENGTH_SHORT);
        		
        		//setGravity方法用于设置布局管理器的位置,此处为居中
        		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,-200);
        		toast.show();
            }

        }); 
       	
       	AlertDialog alert = builder.create();
        alert.show();
    }
    
    private TextView mUnreadMessageCount;
    /**
     * Refreshes the badge only when the broadcast carries MQTT_MESSAGE_ARRIVED set to true.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getBooleanExtra("MQTT_MESSAGE_ARRIVED", false)==true)
        	{
        		updateUnreadMessageBadget();
        	}
        }
    };
    
    /**
     * Each completion broadcast starts another ALL sync, so sync passes repeat for as long as the
     * activity stays resumed.
     */
    private final BroadcastReceiver mSyncDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i("MPMessage", "received broadcast: MPAPP_SYNC_DATA_COMPLETED");
        	MobilePatrolApp app=(MobilePatrolApp)getApplicationContext();
        	app.sync_data("ALL");
        }
    };
    
    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is sent for several reasons. Only the "homekey" reason sets
     * show_flashscreen, so other dismissals such as the recent-apps key leave it unchanged.
     */
    private final BroadcastReceiver mOnHomeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String SYSTEM_REASON = "reason";
            String SYSTEM_HOME_KEY = "homekey"; 
            String reason = intent.getStringExtra(SYSTEM_REASON);  
            if (SYSTEM_HOME_KEY.equals(reason)) {
                    // Home键被按下了    
            	show_flashscreen=true;
            }
        }
    };
    
    /**
     * Reads the count kept under DataDefine.UNREAD_MESSAGE_COUNT. A count of 3 shows "3", while 0
     * or a missing key hides the view.
     */
    void updateUnreadMessageBadget()
    {
    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
    	int unread_count = prefs.getInt(DataDefine.UNREAD_MESSAGE_COUNT,  0);
    	
    	if (unread_count > 0) 
    	{
    		mUnreadMessageCount.setText(String.valueOf(unread_count));
    		mUnreadMessageCount.setVisibility(View.VISIBLE);
        } 
    	else 
        {
    		mUnreadMessageCount.setVisibility(View.GONE);
        }
    }
    
    void clearUnreadMessageCount()
    {
    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
    	prefs.edit().putInt(DataDefine.UNREAD_MESSAGE_COUNT,0).commit();
    }
    
    
    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";
    private LocationManager mService;
    
    protected void requestAddrName() {
        MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
        if (app.isNetworkAvailable())
        {
        	LatLng latLng=new LatLng(app.latitude, app.longitude);
        }
        
    }
    
    
    /**
     * The positive button opens the system location settings, and the negative one only closes the
     * dialog. Coming back from settings runs onResume, which requests updates again.
     */
    private void promptEnableGps()
    {
    	new AlertDialog.Builder(this)  
        .setMessage(getString(R.string.enable_gps_message))  
        .setPositiveButton(getString(R.string.enable_gps_positive_button),  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
                        startActivity(intent);  
                    }  
                }  
        )  
        .setNegativeButton(getString(R.string.enable_gps_negative_button),  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    }  
                }  
        )  
        .show();
    }
    
    /**
     * Serialises the user name and password into a JSON object as the content, uses the user name
     * as the memo, and requests a sync for the given record type. putOpt leaves out a key whose
     * value is null. The method returns false only when the JSON step throws, before anything is
     * saved.
     */
    private boolean save_sign_mpinfo(String user_name, String user_pwd, String record_type)
	{
		JSONObject jsob = new JSONObject();//Key-value pairs
		try {
			jsob.putOpt("user_name", user_name);
			jsob.putOpt("user_pwd", user_pwd);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			return false;
		}
		
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		app.mp_uuid=app.getMpInfoUUID();
		String mp_uuid=app.create_mpinfo();
	
		MPInfoDetail info_detail=new MPInfoDetail();
		
		info_detail.mp_uuid=mp_uuid;
		info_detail.record_type=record_type;
		
		info_detail.content=jsob.toString().getBytes();

		info_detail.memo=user_name;
		info_detail.timestamp=System.currentTimeMillis();
		
		app.save_mpinfo_detail(info_detail);
		
		app.sync_data(record_type);
		return true;
	}
	
    //asks the user to confirm the check-out; on confirm saves the record and logs out.
	private void confirm_checkout()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        String message=this.getString(R.string.checkout_confirm);
        String confirm=this.getString(R.string.confirm);
        String cancel=this.getString(R.string.cancel);
        
        builder.setMessage(message);
        
        builder.setTitle(this.getString(R.string.app_name));
        
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        
       	builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() 
        {

            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            	
            	//save the data and log out
            	MobilePatrolApp app=(MobilePatrolApp)getApplicationContext();
            	// The CHECKOUT record is built from the current credentials before app.logout()
            	// runs and the activity finishes.
            	save_sign_mpinfo(app.user_name, app.login_password, "CHECKOUT");
            	app.logout();
            	finish();
            }

        }); 
       	
       	AlertDialog alert = builder.create();
        alert.show();
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
	}
	
	
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		makeMyMarker();
	}
	
	/**
	 * Asks for a fine-accuracy, low-power provider that may incur cost. With enabledOnly set to
	 * true, getBestProvider returns null when no matching provider is on, and the toast warns
	 * before that null is returned.
	 */
	private String getLocationProvider(LocationManager lm)
	{
		// Requirement
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Check Enabled Provider
		String providerName = lm.getBestProvider(criteria, true);
		if (providerName == null) {
			Toast.makeText(getApplicationContext(),
					"No Available Location Provider!", Toast.LENGTH_LONG)
					.show();
		}
		return providerName;
	}
	
	private void checkLocationService(LocationManager lm, String providerName)
	{
		// Check provider On/Off
		if (!lm.isProviderEnabled(providerName)) {
			// Opens the security settings with request code 0 when the given provider is off, and
			// onActivityResult takes no action for code 0.
			Toast.makeText(getApplicationContext(), "Please enable "+providerName, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
			startActivityForResult(intent,0);
		}
	}
	
	
	
	/**
	 * Copies the fix onto the shared app state that the record builders read: the position, the
	 * provider name as locate_type, and a text address such as "Lat:1.5 Lng: 2.25", which
	 * overwrites any address a geocoder stored.
	 */
	private void handleNewLocation(Location location) {
        
        Log.d(TAG, location.toString());

        MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
        
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();
        
        app.latitude=currentLatitude;
        app.longitude=currentLongitude;
        app.locate_type=location.getProvider();
        LatLng latLng=new LatLng(currentLatitude, currentLongitude);
        
        app.geo_address="Lat:"+app.latitude+" Lng: "+app.longitude;
        makeMyMarker();
    }
	
	/**
	 * Uses the stored app position rather than a fix argument, so the same method serves
	 * onMapReady, onSetMyLocation and handleNewLocation. Zoom level 15.5 is applied on each
	 * redraw.
	 */
	private void makeMyMarker()
	{
		if (track_mylocation==false) return;
		// the map may not be ready yet
		if (mMap==null) return;
		
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		LatLng latLng=new LatLng(app.latitude, app.longitude);
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f));
		mMap.clear(); // the marker moves: the one of the last update goes
		mMap.addMarker(new MarkerOptions()
         .position(latLng)
         .title(getString(R.string.mylocation))
         .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location)));
	}
	
	/**
	 * Registered with both providers in onResume and removed in onPause; status changes are
	 * ignored.
	 */
	public class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location location) {
			if (location == null) {
				Toast.makeText(MainActivity.this,
						"Current location is temporarily unavailable", Toast.LENGTH_SHORT).show();
			} else {
				// save Location
				mCurrentLocation = location;
				Log.w(TAG, "Lat: "+location.getLatitude()+" lon: "+location.getLongitude() );

				// report to the UI that a new location was available
				handleNewLocation(location);
			}

		}
		
		public void onProviderDisabled(String provider) {
			Toast.makeText(getApplicationContext(), "Location Service Disabled", Toast.LENGTH_SHORT).show();
		}

		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), "Location Service Enabled", Toast.LENGTH_SHORT).show();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	
	/**
	 * Turns a Location into a one-line address on a background thread, then stores it as
	 * app.geo_address on the main thread.
	 */
	private class ReverseGeocoding extends AsyncTask<Location, Void, String> {
		Context mContext;

		public ReverseGeocoding(Context context) {
			super();
			mContext = context;
		}

		// Reverse Geocoding
		@Override
		protected String doInBackground(Location... params) {
			Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault());

			Location location=params[0];
			
			List<Address> addresses = null;
			try {
				// Asks for at most one address. An IOException makes the task return null, and
				// onPostExecute then stores that null.
				addresses = gc.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			Address address = addresses.get(0);

			// Builds a string of the form "locality,subadmin,admin,country" followed by a newline.
			StringBuffer str = new StringBuffer();
			str.append(address.getLocality() + ",");
			str.append(address.getSubAdminArea() + ",");
			str.append(address.getAdminArea() + ",");
			str.append(address.getCountryName() + "\n");
			String formatedAddress = str.toString();

			Log.w(TAG, "address: " + formatedAddress);
			return formatedAddress;
		}

		// store the result as the current address
		@Override
		protected void onPostExecute(String result) {
			MobilePatrolApp app=(MobilePatrolApp)getApplicationContext();
			app.geo_address=result;
		}
	}

}

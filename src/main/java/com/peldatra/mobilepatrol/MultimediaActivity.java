/*
 * Lets the user assemble one patrol event from staged text memos and voice recordings, shown
 * newest first from the mp_event_list table, plus photos taken through a camera intent and passed
 * to an image viewer. The event name is either fixed by the launching intent or typed by the user
 * when that name is "custom". Confirming copies every staged row into mp_info_detail, empties
 * mp_event_list, and stores one EVENT record through the app. The confirm button also re-logs in
 * after an offline login and syncs, while the up-button save does neither. Photo paths pass from
 * TakePicture to onActivityResult through shared preferences, and memo text lives in memo_text
 * between memo edits.
 */
package com.peldatra.mobilepatrol;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.mining.app.zxing.camera.CameraManager;
import com.peldatra.mobilepatrol.adapter.MPMessageCursorListAdapter;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.audiorecording.AudioRecordActivity;
import com.peldatra.mobilepatrol.common.MPInfoDetail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MultimediaActivity extends NfcBaseActivity{

	/**
	 * Wraps a cursor over mp_event_list; onResume closes this cursor before building a replacement
	 * adapter.
	 */
	private MPMessageCursorListAdapter adapter;	
	private EditText event_type;
	private ListView mulit_list;	
	/**
	 * Copied from the app in onCreate; a value of 1 makes TakePicture or RecordSound show the
	 * disabled-feature dialog instead.
	 */
	private int camera;
	private int sound;
	
    private SharedPreferences prefs;
    static final String TAG = "MultimediaActivity";
    /**
     * Preference key for the absolute path of the photo being captured, read back when the camera
     * result arrives.
     */
    private static final String IMAGE_PATH = "ImagePath";
	private static final int REQUEST_CODE_TAKE_VIDEO = 2;
    /**
     * Copies all rows of mp_event_list into mp_info_detail, column for column (14 columns in the
     * same order). Callers run "DELETE FROM mp_event_list" right after it so the same rows are not
     * copied again on the next save.
     */
    public static String copy_event_list_sql =   " insert  into   mp_info_detail ( mp_uuid , record_uuid , record_type , content_blob , memo , timestamp " +
            ", upload_timestamp , status , gps_range , offline , photo_flag , must_photo , accuracy_range , " +
            "interval_time )   select  mp_uuid , record_uuid , record_type , content_blob , memo , timestamp " +
            ", upload_timestamp , status , gps_range , offline , photo_flag , must_photo , accuracy_range , " +
            "interval_time  from  mp_event_list";
	
	/**
	 * onActivityResult acts on the camera, memo and sound request codes.
	 */
	private final int INTENT_TAKE_PHOTO_FROM_CAMERA = 100;
	private final int INTENT_TAKE_PHOTO_FROM_GALLERY = 200;
	private final int INTENT_RECORD_SOUND = 400;
	private final static int SCANNIN_GREQUEST_CODE = 1;
	
	/**
	 * Null until the first InputText call, which seeds it with the app's geo address; afterwards
	 * it holds the memo text last sent to or returned from MemoActivity.
	 */
	private String memo_text;
    private static final int RESULT_CAPTURE_IMAGE = 1;
    private static final int RESULT_CAPTURE_RECORDER_SOUND = 3;
    private static final int MEMO_EDIT_CODE = 300;
    
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    private File pictureFile = null;
	/**
	 * "custom" lets the user type the event name; any other value locks the field and is saved as
	 * the memo in save_event.
	 */
	private String event_name = null;
	private String event_mark = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multimedia);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		event_type = (EditText)findViewById(R.id.event_type);
		mulit_list = (ListView)this.findViewById(R.id.mulit_list);
	
		event_type.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// When the text contains an emoji, deletes the range just inserted, from start to
				// start + count; pasting two characters at position 3 removes positions 3 to 5.
				if (isEmoji(event_type.getText().toString())) {
					String info = getString(R.string.input_no_emoji);
					Toast toast = Toast.makeText(MultimediaActivity.this, info,Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -200);
					toast.show();
					event_type.getText().delete(start, count + start);
			}
				// Removes single quotes; setText runs this watcher again, but the second pass
				// finds no quote, so it stops there.
				String edi_text=event_type.getText().toString();       
		        String replace=stringFilter2(edi_text);
		        if(!edi_text.equals(replace)){
		        	event_type.setText(replace);
		        }
	   }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
				// Warns at 48 characters or more but does not cut the text.
				if (event_type.getText().length() >= 48) {
					String info = getString(R.string.input_pass_length);
					Toast toast = Toast.makeText(MultimediaActivity.this, info,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -200);
					toast.show();
				}
		}
		});
		
		//read name
		event_name = getIntent().getExtras().getString("name");
		event_mark = getIntent().getExtras().getString("mark");
		// Predefined names fill the field and disable it so they cannot be edited.
		if (!(event_name.equals("custom"))){
			event_type.setText(event_name);
			event_type.setFocusable(false);
		    event_type.setEnabled(false);
		}
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();	
		app.nfc_send = true;
		app.mp_uuid = app.getMpInfoUUID();
		camera = app.use_camera;
		sound = app.use_sound;
		
		SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
		// The newest rows come first; the cursor stays open for the adapter's lifetime.
		Cursor cursor = db.query("mp_event_list", null, null, null, null, null, "timestamp DESC");
		adapter = new MPMessageCursorListAdapter(this, cursor);
		mulit_list.setAdapter(adapter);			
		registerForContextMenu(mulit_list);	
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	/**
	 * True when any character of the source falls in one of the listed ranges; the pattern is
	 * compiled on every call.
	 */
	public boolean isEmoji(String source) {  
	    Pattern pattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",   
	    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);  
	    Matcher matcher = pattern.matcher(source);  
	    return  matcher.find();    
	}
	/**
	 * Deletes every single quote, so "it's" becomes "its".
	 */
	public static String stringFilter2(String str)throws PatternSyntaxException{    
        String   regEx="\'";    
        Pattern   p   =   Pattern.compile(regEx);    
        Matcher   m   =   p.matcher(str);   
        return   m.replaceAll("");    
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated, so the up button is the only action-bar control.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			// isEventListEmpty() returns true when nothing is staged, so this finishes only with no event
			// name and an empty list.
			if (event_type.getText().toString().equals("") && isEventListEmpty()){
			finish();
			}else if (event_type.getText().toString().equals("") && !(isEventListEmpty())){	
				String info = getString(R.string.mul_input_event);
				Toast toast = Toast.makeText(MultimediaActivity.this, info,Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, -200);
				toast.show();	
			}else {
				sentevent();
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();	
		SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
		// A new cursor picks up rows saved while the memo or recorder screen was on top; the old
		// one is closed first, including the one made in onCreate.
		Cursor cursor = db.query("mp_event_list", null, null, null, null, null, "timestamp DESC");
		adapter.getCursor().close(); // the one that the last adapter showed
		adapter = new MPMessageCursorListAdapter(this, cursor);
		mulit_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so any saved image path stays in prefs.
		if (resultCode != RESULT_OK)
			return;
		
		switch(requestCode) {
			case INTENT_TAKE_PHOTO_FROM_CAMERA:{	
									
				 // The path is taken from prefs rather than pictureFile, which only logs here;
				 // prefs outlive the activity if it is recreated while the camera app is in front.
				 if (pictureFile == null){
					 Log.w(TAG, "pictureFile is Null  11111111 ");
				 }		
				 String file_path = prefs.getString(IMAGE_PATH, null);
				 Intent intent = new Intent(this, ImageViewActivity.class);
				 intent.putExtra("image_path", file_path);
				 intent.putExtra("qr_time", 0);
				 startActivity(intent);			 
			     break;				 
			}	
			case MEMO_EDIT_CODE: {
				// The returned "Memo" replaces memo_text and is staged as a TEXT entry.
				Bundle extras = data.getExtras();
				memo_text = extras.getString("Memo");
				save_text_mpinfo(memo_text);			
				break;
			}
			
			case INTENT_RECORD_SOUND: {		
					
				try {			
					Uri uri = data.getData();
					uri.toString();
					String path = null;
					// File URIs give their path directly, content URIs are resolved through
					// MediaStore, and any other scheme leaves path null so nothing is saved.
					if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) { // file
						path = uri.getPath();
					} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) { // content
						path = getAudioFilePathFromUri(uri);
					}
					if (path != null) {
						save_sound_mpinfo(path);
					}
				} catch (Exception e) {
					Log.d(TAG, "SOUND FILE: Exception: " + e);
					// Any failure while reading the result is rethrown and ends the activity.
					throw new RuntimeException(e);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Reads the DATA column of the first row returned for the URI.
	 */
	private String getAudioFilePathFromUri(Uri uri) {	
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
	    cursor.moveToFirst();
	    int idx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
	    String path = cursor.getString(idx);
	    cursor.close();
	    return path;
	}

	//Take photo
	public void TakePicture(View v){
		// A camera value of 1 shows the disabled-feature dialog and returns.
		if ( camera == 1 ) {
			enabledfunction();
            return;
        }
			// When the torch is on, turns it off and closes the CameraManager driver before the
			// capture intent starts.
			SetTorchOff();
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			// The file name is the local time to the second, 14 digits, plus ".jpg".
			String imageFileName = String.format("%s.jpg", timestamp);
			pictureFile = new File(getPictureStorageDir("ben_picture"), imageFileName);
	
			if (pictureFile == null){
				Log.w(TAG, "pictureFile is Null  ");
				return;
			}		
			// commit writes synchronously, so the path is stored before the camera app returns.
			prefs.edit().putString(IMAGE_PATH, pictureFile.getAbsolutePath()).commit();			
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
			
			// Starts capture only if some app handles the intent; otherwise nothing happens,
			// though the path is already saved.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		        startActivityForResult(takePictureIntent, INTENT_TAKE_PHOTO_FROM_CAMERA);
			}
		
	}
	
	/**
	 * Shows an informational dialog with a single button that only dismisses it.
	 */
	private void enabledfunction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.enabledfunction);
		String positive = getString(R.string.confirm);
		builder.setMessage(message);
		builder.setTitle(getString(R.string.app_name));
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
			}
		});
		builder.create().show();
		
	}
	// recorder
		public void RecordSound(View v){
			if ( sound == 1 ) {
				enabledfunction();
                return;
            }
			Intent intent = new Intent(this, AudioRecordActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing recorder instance
			// in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, INTENT_RECORD_SOUND);
		}
		
		
		//Input Memo
		public void InputText(View v){			
	    	Intent intent = new Intent(this, MemoActivity.class);	
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();	
	    	intent.putExtra("Title", getString(R.string.label_text_message));
			// On later calls the last memo is sent back for editing; memo_text is set before the
			// result, so a cancelled first edit keeps the seeded address.
			if ( memo_text != null ){
		    	intent.putExtra("Memo", memo_text);				
			}else {
				memo_text = (new StringBuilder(String.valueOf(app.geo_address)))+"\n";					
				intent.putExtra("Memo", memo_text);					
			}
			startActivityForResult(intent, MEMO_EDIT_CODE);				
		}
	
	/**
	 * Sets app.mp_type before create_mpinfo and stages the memo as a TEXT entry with the
	 * default-charset bytes of the text; always returns true.
	 */
	private boolean save_text_mpinfo(String mpContent){
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();	
       
		app.mp_type = "TEXT";
		String mp_uuid = app.create_mpinfo();		
		MPInfoDetail mpinfodetail = new MPInfoDetail();
		mpinfodetail.mp_uuid = mp_uuid;
		mpinfodetail.record_type = "TEXT";
		mpinfodetail.content = mpContent.getBytes();
		mpinfodetail.timestamp = System.currentTimeMillis();
		mpinfodetail.offline = 0;		
		app.save_event_list(mpinfodetail);

		return true;		
	}

	//record sound	
	private boolean save_sound_mpinfo(String soundFilePath){
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();	
       
		app.mp_type = "VOICE";
		String mp_uuid = app.create_mpinfo();		
		MPInfoDetail mpinfodetail = new MPInfoDetail();
		mpinfodetail.mp_uuid = mp_uuid;
		mpinfodetail.record_type = "VOICE";
		mpinfodetail.content = soundFilePath.getBytes();
		mpinfodetail.timestamp = System.currentTimeMillis();
		mpinfodetail.memo = null;
		mpinfodetail.offline = 0;
		app.save_event_list(mpinfodetail);	
		
		Log.d(TAG, "save audio mpinfo:  "+soundFilePath);

		return true;		
	}
	
	
	
	/**
	 * Builds a folder under the public Pictures directory; a failed mkdirs is only logged and the
	 * File is still returned.
	 */
	public File getPictureStorageDir(String dirName) {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e(TAG, "Directory not created");
			}
		}else {
			Log.i(TAG, "Directory already exists");
		}
		return file;
	}
	
	/**
	 * Acts only when the torch is on: clears the app flag, switches the flash off and closes the
	 * camera driver.
	 */
	public void SetTorchOff(){
        MobilePatrolApp app = (MobilePatrolApp)getApplicationContext();
	 	if ( app.mTorchOn == true) {
	 		app.mTorchOn = !app.mTorchOn;
	 		CameraManager.EnableFlashLight(app.mTorchOn);	
	 		CameraManager.get().closeDriver();
	 	}
	}
	/**
	 * An empty name shows a toast; any other text, including spaces alone, opens the confirm
	 * dialog.
	 */
	public void mul_confirm(View v) {		
		if (event_type.getText().toString().equals("")){	
			String info = getString(R.string.mul_input_event);
			Toast toast = Toast.makeText(MultimediaActivity.this, info,Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, -200);
			toast.show();	
		}else {

		confim();
		}
	}
	/**
	 * On confirm: copy staged rows, clear them, close the database, save the EVENT record, log in
	 * again if the login was offline, sync "ALL", then finish. The copy must come before the
	 * delete or staged rows are lost.
	 */
	private void confim() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.mul_event_confirm);
		String positive = getString(R.string.confirm);
		String negative = getString(R.string.cancel);
		builder.setMessage(message);
		builder.setTitle(getString(R.string.app_name));
		builder.setNegativeButton(negative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();		
					}
				});
		builder.setPositiveButton(positive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss(); 
						MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		    			SQLiteDatabase db = app.getDbHelper().getWritableDatabase();						
		    			db.execSQL(copy_event_list_sql);
		    			db.execSQL("DELETE FROM mp_event_list");	
		    			db.close();	
						save_event();
						if (app.is_offline_login == 1) {
							app.Login(app.user_name, app.user_password, app.org_name,prefs.getString("mac_address", null));
						}
						app.sync_data("ALL");
						MultimediaActivity.this.finish();
					}
				});
		builder.create().show();
	}
	
	/**
	 * A custom event stores the trimmed typed text as both content and memo; a predefined one
	 * stores event_name as memo and event_mark as content. It is written through
	 * save_mpinfo_detail, not the staging list.
	 */
	private boolean save_event() {	 
	MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
        
		app.mp_type = "EVENT";
		String mp_uuid = app.create_mpinfo();		
		MPInfoDetail mpinfodetail = new MPInfoDetail();
		mpinfodetail.mp_uuid = mp_uuid;
		mpinfodetail.record_type = "EVENT";
		if (event_name.equals("custom")){
		mpinfodetail.content = event_type.getText().toString().trim().getBytes();		
		mpinfodetail.memo = event_type.getText().toString().trim();
		}else{
		mpinfodetail.memo = event_name;	
		mpinfodetail.content = event_mark.getBytes();
		}
		mpinfodetail.timestamp = System.currentTimeMillis();
		mpinfodetail.offline = 0;		
		app.save_mpinfo_detail(mpinfodetail);
		return true;	
	}
	/**
	 * The negative button discards every staged row and leaves; the positive one saves the same
	 * way confim does, but skips the re-login and sync.
	 */
	private void sentevent() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.mul_sent_event);
		String positive = getString(R.string.Preservation);
		String negative = getString(R.string.history_clear_one_history_text);
		builder.setMessage(message);
		builder.setTitle(getString(R.string.app_name));
		
		builder.setNegativeButton(negative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
						SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		    			db.execSQL("DELETE FROM mp_event_list");	
						db.close();	
						dialog.dismiss();
						MultimediaActivity.this.finish();
					}
				});
		builder.setPositiveButton(positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();		
						MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		    			SQLiteDatabase db = app.getDbHelper().getWritableDatabase();						
		    			db.execSQL(MultimediaActivity.copy_event_list_sql);
		    			db.execSQL("DELETE FROM mp_event_list");	
		    			db.close();	
						save_event();
						MultimediaActivity.this.finish();
					}
				});
		builder.create().show();
	} 
	
	/**
	 * Runs a full query only to count rows; true means nothing is staged.
	 */
	private boolean isEventListEmpty() {	
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
		Cursor cursor = db.query("mp_event_list", null, null, null, null, null, "timestamp DESC");
		int cursor_count = cursor.getCount();
		cursor.close();
		if (cursor_count > 0){
			return false;			
		}				
		return true;		
	}
	/**
	 * Skipping super for the back key means the default back handling never starts, so leaving
	 * goes through the up button's checks.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((KeyEvent.KEYCODE_BACK == keyCode)) {
	      return false;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
}

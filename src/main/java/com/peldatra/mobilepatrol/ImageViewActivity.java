/*
 * Previews a just-taken photo and records it as a patrol entry. onCreate writes a downscaled JPEG
 * copy next to the original with normalize_photo and shows that copy turned to portrait. It then
 * reads qr_time to pick a mode: with no scan time the cancel and confirm buttons apply, otherwise
 * only the memo button is shown. onConfirm files the photo path through save_picture_mpinfo.
 * onWriteMemo first records the last scanned QR code with send_last_qrcode, and only when that
 * reports the photo in time does it save the photo and force a sync with the ids
 * save_picture_mpinfo leaves in mpuuid and recuuid. onCancel deletes both image files.
 */
package com.peldatra.mobilepatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.common.MPInfoDetail;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageViewActivity extends ActionBarActivity {
	private static final String LOG_TAG = "ImageViewActivity";

	/**
	 * Bounds for the sample size in normalize_photo: landscape photos divide their width by WIDTH,
	 * portrait ones divide their height by HEIGHT.
	 */
	private static final int WIDTH     = 1366;
	private static final int HEIGHT    = 768;
	/**
	 * Request code checked in onActivityResult; a RESULT_OK reply carrying a "Memo" extra fills
	 * memo_text.
	 */
	private static final int MEMO_EDIT_CODE = 3;
	
	private ImageViewTouch mImage;
	private Button mCancelButton;
	private Button mConfirmButton;
	private Button mMemoButton;
	private CheckBox mCheckBoxOrg;
	private TextView mPictureSize;
	private TextView mOrgPictureSize;
	/**
	 * Path of the downscaled ".thumb" copy, or the original path itself when normalize_photo could
	 * not produce one.
	 */
	private String image_path;
	private String origin_image_path;
	static int displayTypeCount = 0;
	
	/**
	 * Set once in onCreate, so interval checks measure from the QR scan to the moment this screen
	 * opened, not to the later button press.
	 */
	private long img_time;
	/**
	 * Epoch millis of the QR scan passed in the intent; 0 means the photo is not tied to a scan
	 * and selects the plain confirm/cancel mode.
	 */
	private long qr_time;
	private String memo_text = null;
	/**
	 * Filled by save_picture_mpinfo in QR mode and then handed to sync_data2 by onWriteMemo, so
	 * that call order matters.
	 */
	private String mpuuid = null;
	private String recuuid = null;
	
	// 显示操作提示信息
	private boolean showed_tips = false;
	private SharedPreferences prefs;
	/**
	 * Prefix of the per-user preference key; display_tips appends user_id to it.
	 */
	public static final String ENABLE_TIPS = "EnableTips";
	
	
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_image_viewer );

        mImage = ( ImageViewTouch ) findViewById( R.id.image );
        mImage.setDisplayType( ImageViewTouchBase.DisplayType.FIT_TO_SCREEN );
        mCancelButton = (Button)findViewById(R.id.cancel);
        mConfirmButton = (Button)findViewById(R.id.confirm);
        mMemoButton = (Button)findViewById(R.id.write_memo);
        mCheckBoxOrg = (CheckBox)findViewById(R.id.checkbox_original);
        mPictureSize = (TextView)findViewById(R.id.picture_size_id);
        mOrgPictureSize = (TextView)findViewById(R.id.org_picture_size_id);
        mPictureSize.setVisibility(View.GONE);
        mOrgPictureSize.setVisibility(View.GONE);
        mCheckBoxOrg.setVisibility(View.GONE);
        
        origin_image_path = getIntent().getStringExtra( "image_path" );
        // The thumbnail path is what gets previewed and, unless the original checkbox is ticked,
        // what gets stored.
        image_path = normalize_photo( origin_image_path );
        
        qr_time = getIntent().getLongExtra("qr_time", 0);
        if( qr_time == 0){
        	mMemoButton.setVisibility(View.GONE);
        }else{
        	mCancelButton.setVisibility(View.GONE); // 在拍照提示时，不存在取消和确认的动作
        	mConfirmButton.setVisibility(View.GONE);
        }
        
        // 记录照片拍摄的时间
        img_time = System.currentTimeMillis();
        
        
        // 预览照片
        PreviewPhoto(image_path, origin_image_path);
        
        mImage.setSingleTapListener( 
            new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                
                @Override
                public void onSingleTapConfirmed() {
                    Log.d( LOG_TAG, "onSingleTapConfirmed" );
                }
            } 
        );

        mImage.setDoubleTapListener( new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            
            @Override
            public void onDoubleTap() {
                Log.d( LOG_TAG, "onDoubleTap" );
            }
        } );

        mImage.setOnDrawableChangedListener( 
            new ImageViewTouchBase.OnDrawableChangeListener() {
                public void onDrawableChanged( Drawable drawable ) {
                    Log.i( LOG_TAG, "onBitmapChanged: " + drawable );
                }
            } 
        );
        
        // 显示操作提示信息
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        MobilePatrolApp application = ((MobilePatrolApp)getApplicationContext());
        // Makes onResume show the network dialog once for this screen; onResume clears the flag
        // right after showing it.
        application.openNetPrompt = true;  // 进入照片查看时，网络不好只弹出一次
    }
    

    
	@Override
	protected void onResume() {
		super.onResume();
		MobilePatrolApp application = ((MobilePatrolApp)getApplicationContext());
		
		// 看看网络是否可用,并且是否是好的
		if( application.openNetPrompt ){
			application.open_network_dialog(this, "PHOTO", true); // 如果没有就显示网络设置对话框
		    application.openNetPrompt = false;  // 网络不通就提示一次
		}
	}
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        
		boolean isReturn = true;
        
        switch ( item.getItemId() ){
            // The home item closes the screen without saving or deleting either image file.
            case android.R.id.home:
             finish();
           break;
        default:
            isReturn = super.onOptionsItemSelected( item );
            break;
        }
        return isReturn;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch( requestCode ){
		case MEMO_EDIT_CODE:
			// data is read only on RESULT_OK; a cancelled memo editor leaves memo_text as it was,
			// null by default.
			if( resultCode == Activity.RESULT_OK ){
				Bundle extras = data.getExtras();
				memo_text = extras.getString("Memo");
			}
			break;
		}
	}

	/**
	 * Removes both the thumbnail and the original; when normalize_photo fell back to the original
	 * path, both File objects name the same file and the second delete finds nothing.
	 */
	public void onCancel(View view) {
    	// cancel the image
    	File img_file = new File( image_path );
    	img_file.delete();
    	
    	File org_img_file = new File( origin_image_path );
    	org_img_file.delete();
		
    	finish();

	}

	
	/**
	 * QR-mode button. The photo is saved and synced only when send_last_qrcode reports it within
	 * the valid interval; otherwise only the QR record is kept and the screen still closes.
	 */
	public void onWriteMemo( View v ) {
		
    	String final_path = image_path;
    	boolean org_checked = mCheckBoxOrg.isChecked();
    	if( org_checked ){
    		final_path = origin_image_path;  // 保存高清原图，而不是小图
    	}
    	
		// 先把拍照动作保存
		boolean taken = send_last_qrcode(  );
		if( taken ){
			MobilePatrolApp application = ((MobilePatrolApp)getApplicationContext());
			
			this.save_picture_mpinfo(final_path);
			
			application.synchronizing = false;  // 强制同步
			// Must follow save_picture_mpinfo, which sets the mpuuid and recuuid passed here.
			application.sync_data2(mpuuid, recuuid );
		}
		
		// 关闭窗口
		finish();
	}
	
	
	// 保存最后的qrcode
	private boolean send_last_qrcode(){
		// Builds and saves a QRCODE record for application.last_qrcode, named after the matching
		// download_site_point row, and reports whether the photo counts as taken in time.
		boolean taken = false;
		MobilePatrolApp application = ((MobilePatrolApp)getApplicationContext());
   		String mp_uuid = application.create_mpinfo();
   		MPInfoDetail mp_detail = new MPInfoDetail();
		SQLiteDatabase db = application.getDbHelper().getWritableDatabase();
		String where = "card_mark = ?";
		String where_args[] = {application.last_qrcode};
		Cursor cur = 
				db.query( "download_site_point", null, where, where_args, null, null, null);
		// Only the first row with a matching card_mark supplies card_name; no match stores null.
		if( cur.getCount() > 0){
			cur.moveToNext( );
			mp_detail.card_name = cur.getString(cur.getColumnIndex("card_name"));
		}else{
			mp_detail.card_name = null;
		}
		cur.close();
   		
   		mp_detail.mp_uuid = mp_uuid;
   		mp_detail.record_type = "QRCODE";
   		mp_detail.content = application.last_qrcode.getBytes();
   		mp_detail.timestamp = System.currentTimeMillis();
   		mp_detail.memo = null;
   		mp_detail.offline = 0;
   		mp_detail.accuracy_range = application.accuracy;
   		mp_detail.must_photo = 1;
   		application.EXISTS_QRCODE = false;  // 避免重复保存qrcode
   		
   		// Together the two tests mean the elapsed whole seconds must strictly exceed
   		// photo_valid_time to count as late, and the division truncates. With photo_valid_time 60
   		// and qr_time 10,000 ms, img_time 70,900 gives 60 s, so flag 1 and taken; img_time 71,000
   		// gives 61 s, so flag 0 and not taken.
   		if(   ((int)( (img_time- qr_time)/1000)) >=  application.photo_valid_time 
   		   && ((int)( (img_time- qr_time)/1000)) !=  application.photo_valid_time ){
   			// Both branches save and sync the QR record; they differ only in photo_flag and the
   			// returned value.
   			mp_detail.photo_flag = 0;
   			application.save_mpinfo_detail(mp_detail);
   			application.sync_data( "QRCODE" );
   			taken = false;
   		}else{
   			mp_detail.photo_flag = 1;
   			application.save_mpinfo_detail(mp_detail);
   			application.sync_data( "QRCODE" );
   			taken = true;
   		}
		
		return taken;
	}

	/**
	 * Plain-mode button: stores the thumbnail path, or the original when the checkbox is ticked,
	 * and closes; with qr_time 0 the record goes to the event list.
	 */
	public void onConfirm(View view) {
		// if checked, save the original resolution
    	String final_path = image_path;
    	boolean org_checked = mCheckBoxOrg.isChecked();
    	if( org_checked ){
    		final_path = origin_image_path;  // 保存高清原图，而不是小图
    	}
    	
   		save_picture_mpinfo(final_path);
   		
   		// 关闭窗口
   		finish();
	}

    /**
     * Fills both size labels from file lengths, then decodes the image at image_path (the
     * thumbnail when one was made) for display.
     */
    public void PreviewPhoto(String image_path, String org_image_path){

    	DisplayMetrics dm = getResources().getDisplayMetrics(); 
    	int width = dm.widthPixels; 
    	int height = dm.heightPixels; 
    	int size = (int)(Math.min(width, height) / 0.55);
    	
    	String file_size_str = "";
    	File img_file = new File( image_path );
		long file_size = img_file.length();
		
    	String org_file_size_str = "";
    	File org_img_file = new File( org_image_path );
		long org_file_size = org_img_file.length();
		
		
		// Units are bytes below 1 KiB, KiB below 1 MiB, and MiB above that; for example 2,048
		// bytes gives "  2.0KB" and 1,572,864 bytes gives "   1.5MB".
		if( file_size < 1024 ){
			file_size_str = String.format("%s: %dB", this.getString(R.string.picture_file_size), file_size);
		}else if( file_size >= 1024 && file_size < 1024*1024 ){
			file_size_str = String.format("%s: %5.1fKB", this.getString(R.string.picture_file_size), ((double)file_size/1024));
		}else{
			file_size_str = String.format("%s: %6.1fMB", this.getString(R.string.picture_file_size), ((double)file_size/1024/1024));
		}

		if( org_file_size < 1024 ){
			org_file_size_str = String.format("%s: %dB", this.getString(R.string.org_picture_file_size), org_file_size);
		}else if( org_file_size >= 1024 && org_file_size < 1024*1024 ){
			org_file_size_str = String.format("%s: %5.1fKB", this.getString(R.string.org_picture_file_size), ((double)org_file_size/1024));
		}else{
			org_file_size_str = String.format("%s: %6.1fMB", this.getString(R.string.org_picture_file_size), ((double)org_file_size/1024/1024));
		}
		
		mPictureSize.setText(file_size_str);
		mOrgPictureSize.setText(org_file_size_str);


    	
        Bitmap bitmap = BitmapFactory.decodeFile( image_path );

        mImage.setDisplayType( ImageViewTouchBase.DisplayType.FIT_TO_SCREEN );
        
        // 横向照片旋转为竖向显示
        if( bitmap != null && bitmap.getHeight() < bitmap.getWidth() ){
        	Matrix rotateMatrix = new Matrix();
        	rotateMatrix.setRotate(90);
        	bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),rotateMatrix,true);
        }
        
        if ( null != bitmap ) {
            mImage.setImageBitmap( bitmap, null, -1, -1);
            mImage.setOnDrawableChangedListener( 
                    new ImageViewTouchBase.OnDrawableChangeListener() {
                        public void onDrawableChanged( Drawable drawable ) {
                            Log.v( LOG_TAG, "image scale: " + mImage.getScale() + "/" + mImage.getMinScale() );
                            Log.v( LOG_TAG, "scale type: " + mImage.getDisplayType() + "/" + mImage.getScaleType() );
                        }
                    } 
                );
        } else {
            // Reached when decoding yields null, for example when the file is missing or
            // unreadable.
            Toast.makeText( this, "Failed to load the image", Toast.LENGTH_LONG ).show();
        }
		
		

    }
    
    /**
     * Records a PHOTO entry whose content is the file path bytes, not the image data. Without a QR
     * time the entry goes to save_event_list; with one it is saved as an mpinfo detail and its ids
     * are kept for the sync in onWriteMemo.
     */
    private boolean save_picture_mpinfo(String pictureFilePath){
   		MobilePatrolApp application = ((MobilePatrolApp)getApplicationContext());
   		application.mp_type = "PHOTO";
   		String mp_uuid = application.create_mpinfo();
   		MPInfoDetail mp_detail = new MPInfoDetail();
   		mp_detail.mp_uuid = mp_uuid;
   		mp_detail.record_type = "PHOTO";
   		mp_detail.content = pictureFilePath.getBytes();  // 把文件名保存到mp detail中
   		mp_detail.timestamp = System.currentTimeMillis();
   		mp_detail.offline = 0;
   		if( memo_text != null ){
   			mp_detail.memo = memo_text;
   		}else{
   			mp_detail.memo = null;
   		}

   		if( qr_time == 0 ){  // 不是在给二维码拍照
   			mp_detail.interval_time = 0;
   		}else{  // 在给二维码拍照
   			// Whole seconds from the scan to the screen opening; for example, 45,800 ms gives 45.
   			mp_detail.interval_time = ((int)( (img_time- qr_time)/1000));
   		}
   		
   		if( qr_time == 0 ){
   			application.save_event_list(mp_detail);
		}else{
			// 这里是给二维码拍照
   			mpuuid = mp_uuid;
   			recuuid = application.save_mpinfo_detail(mp_detail);
		}
   		
		Log.d(LOG_TAG, "save photo mpinfo:  " + pictureFilePath);
   		
   		
   		return true;
    }
    
    /**
     * Two passes: read only the bounds, then decode with a sample size, and write a JPEG at
     * quality 50 to fileName + ".thumb". When the photo cannot be decoded or the thumbnail cannot
     * be written, fileName itself is returned.
     */
    public String normalize_photo( String fileName ){
        // A file already at this path is overwritten by the write below.
        String save_path = fileName + ".thumb";
        
        BitmapFactory.Options w_h_options = new BitmapFactory.Options();
        w_h_options.inJustDecodeBounds = true;  // 1st, get the width and height while just decoding the bounds
        // With inJustDecodeBounds the call only fills outWidth and outHeight; an undecodable file
        // leaves them at -1, which falls through to a sample size of 1.
        Bitmap temp_bitmap = BitmapFactory.decodeFile( fileName, w_h_options);
        int temp_h = w_h_options.outHeight;
        int temp_w = w_h_options.outWidth;
        
        int scale_factor = 1;
        // The sample size is the larger side over its bound, truncated, with a minimum of 1. For
        // 4000x3000, 4000/1366 = 2.93 gives 2, decoding about 2000x1500. For 3000x4000, 4000/768 =
        // 5.2 gives 5, which the decoder rounds down to the power of two 4.
        if( temp_h < temp_w ){
        	scale_factor = (int)(temp_w / (WIDTH*1.0f));
        	scale_factor = (scale_factor >1) ? scale_factor:1;
        }else{
        	scale_factor = (int)(temp_h / (HEIGHT*1.0f));
        	scale_factor = (scale_factor >1) ? scale_factor:1;
        }

        BitmapFactory.Options options = new BitmapFactory.Options(); // 2nd, decode the scaled-down image
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale_factor;

        Bitmap thumbnail_bitmap = BitmapFactory.decodeFile( fileName, options);
        // A failed decode returns the original path, so callers fall back to the unscaled file.
        if (thumbnail_bitmap == null) {
            return fileName;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 50; the whole JPEG is buffered in memory before it is written to disk.
            thumbnail_bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            baos.flush();
            baos.close();
            byte[] bitmapBytes = baos.toByteArray();
            
            File file = new File( save_path );

            try (FileOutputStream fos = new FileOutputStream( file )) {
                fos.write(bitmapBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure also falls back to the original path.
            return fileName;
        }

        
        return save_path;
    }
    
    /**
     * 显示提示
     */
    public void display_tips(){
   		MobilePatrolApp application = ((MobilePatrolApp)getApplicationContext());
        // The key is per user; the preference defaults to true and is only ever set to false, by
        // the dialog below.
        final String TIPS_KEY = ENABLE_TIPS + application.user_id;
        boolean enable_tips = prefs.getBoolean(TIPS_KEY, true);
        if( enable_tips   ){
        	// Records that a tips dialog was raised by this activity instance.
        	showed_tips = true;
        	
        	LayoutInflater inflater = this.getLayoutInflater();
        	final View layout = inflater.inflate( R.layout.alert_for_image_view ,  
        			(ViewGroup) this.findViewById(R.id.alert_dialog)); 
        	
           	new AlertDialog.Builder(this).setTitle(getString(R.string.tips_title)).setView( layout ).setPositiveButton(
           			getString(R.string.confirm), 
           			new DialogInterface.OnClickListener() {  
           				             public void onClick(DialogInterface dialog, int which) { 
                		
                    					CheckBox ckb = (CheckBox)layout.findViewById(R.id.no_longer_alert);
                    					// Leaving the box unticked keeps the preference true, so
                    					// the tips appear again on the next call.
                    					if( ckb.isChecked() ){
                    						prefs.edit().putBoolean(TIPS_KEY, false).commit();  // 保存不再提示设置
                    					}
           				            }  
           					}).show();			
        	
        }
    }


    // 监听Back键按下事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning false without calling super skips the default back handling, so the back key
		// does not close this screen and leaving is left to the on-screen buttons.
		if( KeyEvent.KEYCODE_BACK == keyCode ) {
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}

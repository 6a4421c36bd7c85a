/*
 * Read-only viewer for a saved photo. onCreate takes "image_path" from the intent, and
 * PreviewPhoto shows that file's size, then decodes and displays its ".thumb" companion, turning
 * landscape images to portrait. Nothing is saved or deleted; the up arrow simply finishes the
 * activity.
 */
package com.peldatra.mobilepatrol;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class ImageViewActivity2 extends ActionBarActivity {
	private static final String LOG_TAG = "ImageViewActivity";

	private static final int MEMO_EDIT_CODE = 3;
	
	private ImageViewTouch mImage;
	private TextView mPictureSize;
	private String image_path;
	static int displayTypeCount = 0;
	
	
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_image_viewer2 );

        // Enables the up arrow, which onOptionsItemSelected answers with finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        mImage = ( ImageViewTouch ) findViewById( R.id.image );
        mImage.setDisplayType( ImageViewTouchBase.DisplayType.FIT_TO_SCREEN );
        mPictureSize = (TextView)findViewById(R.id.picture_size_id);
        
        
        // Must be present, since PreviewPhoto builds a File and calls endsWith on it.
        image_path = getIntent().getStringExtra( "image_path" );
        
        
        // 预览照片
        PreviewPhoto(image_path);
        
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

    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        
		boolean isReturn = true;
        
        switch ( item.getItemId() ){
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
	}


    public void PreviewPhoto(String image_path){

    	DisplayMetrics dm = getResources().getDisplayMetrics(); 
    	int width = dm.widthPixels; 
    	int height = dm.heightPixels; 
    	int size = (int)(Math.min(width, height) / 0.55);
    	
    	String file_size_str = "";
    	File img_file = new File( image_path );
		// The label reflects the file at image_path, which may be the original rather than the
		// thumbnail actually shown.
		long file_size = img_file.length();
		
		// The thresholds are the same as in the capture screen; for example 1,500,000 bytes
		// exceeds 1,048,576, so it shows as 1,500,000/1024/1024 = 1.43, printed "   1.4MB".
		if( file_size < 1024 ){
			file_size_str = String.format("%s: %dB", this.getString(R.string.picture_file_size2), file_size);
		}else if( file_size >= 1024 && file_size < 1024*1024 ){
			file_size_str = String.format("%s: %5.1fKB", this.getString(R.string.picture_file_size2), ((double)file_size/1024));
		}else{
			file_size_str = String.format("%s: %6.1fMB", this.getString(R.string.picture_file_size2), ((double)file_size/1024/1024));
		}
		
		mPictureSize.setText(file_size_str);


    	
    	// 查看照片的时候，使用缩略图
    	String disp_image_path = image_path;
    	// A path already ending in ".thumb" is used as is, while "a.jpg" becomes "a.jpg.thumb"; a
    	// missing thumbnail decodes to null and leads to the toast below.
    	if( !image_path.endsWith(".thumb" )){
    		disp_image_path = image_path + ".thumb";
    	}
        Bitmap bitmap = BitmapFactory.decodeFile( disp_image_path );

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
            // Shown when neither rotation nor display can happen because the thumbnail failed to
            // decode.
            Toast.makeText( this, "Failed to load the image", Toast.LENGTH_LONG ).show();
        }
		
		

    }
 

}

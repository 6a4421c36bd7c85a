/*
 * Runs a one-shot scan loop over the camera preview. Both surfaceCreated and onResume open the
 * camera through initCamera, and has_surface makes sure this happens only once a surface exists.
 * Each requested frame reaches onPreviewFrame, which either asks CameraManager for the next frame
 * or ends the activity with the decoded text. onPause stops the preview and closes the driver, so
 * the next onResume must open it again. The torch follows the flashlight extra, or the ambient
 * light reading when that extra is off, and is checked once per frame.
 */
package com.peldatra.mobilepatrol;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mining.app.zxing.camera.CameraManager;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;

import java.io.IOException;

/**
 * QR scanner: decodes camera preview frames until one holds a QR code, keeps it in
 * app.last_qrcode and returns its text as extra "result" with RESULT_OK.
 */
public class MipcaActivityCapture extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	private static final String TAG = "MipcaActivityCapture";
	private SurfaceView surface_view;
	/**
	 * Set between surfaceCreated and surfaceDestroyed; onResume opens the camera only while this
	 * is true, because openDriver needs a ready surface holder.
	 */
	private boolean has_surface = false;
	/**
	 * Fixed at creation from the flashlight extra; when true, the torch stays on whatever the
	 * light sensor reports.
	 */
	private boolean flashlight;
	/**
	 * The torch state last sent to CameraManager, so EnableFlashLight is called again only when
	 * the wanted state changes.
	 */
	private boolean torch_on;
	private AmbientLightManager ambientLightManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		CameraManager.init(getApplication());
		flashlight = getIntent().getBooleanExtra("flashlight", false);
		torch_on = flashlight;
		CameraManager.EnableFlashLight(torch_on);
		ambientLightManager = new AmbientLightManager(this);
		surface_view = (SurfaceView)findViewById(R.id.preview_view);
		surface_view.getHolder().addCallback(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ambientLightManager.start();
		if (has_surface) {
			initCamera(surface_view.getHolder());
		}
	}
	
	@Override
	protected void onPause() {
		ambientLightManager.stop();
		// The preview is stopped before the driver is closed; no more frames arrive until
		// initCamera runs again.
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * If openDriver throws, the preview is not started and no frame is requested, so nothing is
	 * scanned until the next resume or a new surface.
	 */
	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (IOException e) {
			Log.e(TAG, "openDriver: " + e.getMessage());
			return;
		}
		CameraManager.get().startPreview();
		// Only one frame is requested here; onPreviewFrame asks for each following one, so at most
		// one frame is being decoded at a time.
		CameraManager.get().requestPreviewFrame(this);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!has_surface) {
			has_surface = true;
			initCamera(holder);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		has_surface = false;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The torch is on when the caller asked for it or the room is dark.
		boolean torch = flashlight || ambientLightManager.isTorchOn();
		if (torch != torch_on) {
			torch_on = torch;
			CameraManager.EnableFlashLight(torch_on);
		}
		
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is used as the luminance source, cropped from 0,0 to width,height with
		// no mirroring; it reads the leading luminance bytes of the preview data.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			// HybridBinarizer reduces the luminance to black and white, and QRCodeReader throws
			// ReaderException for any frame with no readable code.
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No QR code in this frame: wait for the next one.
			CameraManager.get().requestPreviewFrame(this);
			return;
		}
		
		// The text is stored on the application object and EXISTS_QRCODE is raised, so other code
		// can see the last scan without the result intent.
		MobilePatrolApp app=(MobilePatrolApp)this.getApplicationContext();
		app.last_qrcode = result.getText();
		app.EXISTS_QRCODE = true;
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}

package com.peldatra.mobilepatrol.audiorecording;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldatra.mobilepatrol.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Voice recorder: the button starts recording into a new 3GP file and, pressed again, returns that
 * file's Uri as the result's data with RESULT_OK. Leaving while recording deletes the file and
 * returns no result.
 */
public class AudioRecordActivity extends ActionBarActivity {

	static final String TAG = "AudioRecordActivity";
	private MediaRecorder recorder = null;
	private File soundFile = null;
	private TextView status;
	private Button record_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_record);
		status = (TextView)findViewById(R.id.record_status);
		record_button = (Button)findViewById(R.id.record_button);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void onRecord(View v) {
		if (recorder == null) {
			// Second-resolution name, as MultimediaActivity names its photos.
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			soundFile = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), timestamp + ".3gp");
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(soundFile.getAbsolutePath());
			try {
				recorder.prepare();
			} catch (IOException e) {
				Log.e(TAG, "prepare failed: " + e);
				recorder.release();
				recorder = null;
				return;
			}
			recorder.start();
			status.setText(R.string.record_recording);
			record_button.setText(R.string.record_stop);
		}else {
			recorder.stop();
			recorder.release();
			recorder = null;
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(soundFile)));
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Up, back or anything else that hides the screen while recording drops the recording.
	@Override
	protected void onPause() {
		super.onPause();
		if (recorder != null) {
			recorder.release();
			recorder = null;
			soundFile.delete();
			status.setText(R.string.record_ready);
			record_button.setText(R.string.record_start);
		}
	}
}

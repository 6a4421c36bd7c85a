/*
 * Binds checkboxes to bit masks inside two integer preferences and reports data traffic. onCreate
 * wires each box through bindBits, which shows the box from the stored int and writes back only
 * that box's bit when it changes. onResume asks MobilePatrolApp to refresh its traffic counters,
 * then formats the four stored byte totals with size. The two button handlers open the offline map
 * and checkpoint input screens.
 */
package com.peldatra.mobilepatrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.pageslidingtabtrip.MkOfflineMapSlidingTabActivity;

/**
 * Edits the bits of "UpLoadPolicy" and "NFC_GPS_REMIND", shows this month's traffic and opens
 * offline maps and checkpoint input.
 */
public class SettingsActivity extends ActionBarActivity {

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.menu_settings);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// photo 0x1/0x2, voice 0x100/0x200, other records 0x10000/0x20000 for Wi-Fi/mobile
		bindBits("UpLoadPolicy", 196865,
				new int[] {R.id.policy_photo_wifi, R.id.policy_photo_mobile, R.id.policy_voice_wifi,
						R.id.policy_voice_mobile, R.id.policy_other_wifi, R.id.policy_other_mobile},
				new int[] {0x1, 0x2, 0x100, 0x200, 0x10000, 0x20000});
		// bit 1 NFC prompt, bit 2 GPS prompt
		bindBits("NFC_GPS_REMIND", 3, new int[] {R.id.remind_nfc, R.id.remind_gps}, new int[] {1, 2});
	}

	// Each box shows one bit of the pref and stores its change at once.
	private void bindBits(final String key, final int def, int[] boxes, int[] bits) {
		// boxes and bits are paired by index, so bits must be at least as long as boxes.
		int value = prefs.getInt(key, def);
		for (int i = 0; i < boxes.length; i++) {
			final int bit = bits[i];
			CheckBox box = (CheckBox) findViewById(boxes[i]);
			// The box is checked before its listener is attached, so loading the initial state
			// writes nothing back.
			box.setChecked((value & bit) != 0);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// The pref is read again on each change rather than reusing the value above,
					// so boxes sharing a key keep each other's bits; for example, 0x30101 with
					// photo_mobile checked becomes 0x30103.
					int value = prefs.getInt(key, def);
					value = checked ? (value | bit) : (value & ~bit);
					// commit writes synchronously, so the new value is stored before the listener
					// returns.
					prefs.edit().putInt(key, value).commit();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		// The counters are refreshed before the stored byte totals are read.
		app.updateTrafficStats();

		TextView wifi = (TextView) findViewById(R.id.traffic_wifi);
		wifi.setText(getString(R.string.settings_traffic_wifi,
				size(prefs.getLong(MobilePatrolApp.WIFI_RX_BYTES, 0)),
				size(prefs.getLong(MobilePatrolApp.WIFI_TX_BYTES, 0))));
		TextView mobile = (TextView) findViewById(R.id.traffic_mobile);
		mobile.setText(getString(R.string.settings_traffic_mobile,
				size(prefs.getLong(MobilePatrolApp.MOBILE_RX_BYTES, 0)),
				size(prefs.getLong(MobilePatrolApp.MOBILE_TX_BYTES, 0))));
	}

	private static String size(long bytes) {
		// Below one MiB the size is shown in KB with one decimal, and from there in MB with two:
		// 512000 gives 500.0 KB, and 3145728 gives 3.00 MB. The default locale sets the decimal
		// separator.
		if (bytes < 1024 * 1024) {
			return String.format("%.1f KB", bytes / 1024.0);
		}
		return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
	}

	public void OfflineMaps(View v) {
		startActivity(new Intent(this, MkOfflineMapSlidingTabActivity.class));
	}

	public void CheckpointInput(View v) {
		startActivity(new Intent(this, InputActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

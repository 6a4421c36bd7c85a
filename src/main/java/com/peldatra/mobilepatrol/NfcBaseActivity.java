/*
 * Lets subclass screens capture NFC tags while they are in front. onResume claims foreground
 * dispatch with a pending intent back to the same class, onPause releases it, and each delivered
 * tag arrives in onNewIntent. There the tag id becomes an uppercase hex card id. save_nfc_mpinfo
 * then creates a PATROL record on MobilePatrolApp, adds an NFC detail named from
 * download_site_point and starts a sync. onResume may also offer to open the NFC settings.
 */
package com.peldatra.mobilepatrol;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.common.MPInfoDetail;

/**
 * Base of the screens that read NFC cards while shown: tags reach this activity through
 * foreground dispatch and, with app.nfc_send, become "NFC" records.
 */
public class NfcBaseActivity extends ActionBarActivity {

	private NfcAdapter nfcAdapter;

	@Override
	protected void onResume() {
		super.onResume();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// A device without NFC has no adapter: nothing to read, nothing to prompt.
		if (nfcAdapter == null) return;

		// SINGLE_TOP brings each dispatched tag back to this running instance through onNewIntent
		// instead of starting a new activity.
		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		// Null filters and tech lists mean every tag found while this screen is in front is sent
		// here.
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);

		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		// NFC_GPS_REMIND is a bit field also edited by SettingsActivity; bit 1 enables this
		// prompt, and the default 3 has it on.
		int nfc_gps = PreferenceManager.getDefaultSharedPreferences(this).getInt("NFC_GPS_REMIND", 3);
		// The prompt is offered once per run of the app: openNfcPrompt is cleared when shown.
		if (!nfcAdapter.isEnabled() && app.openNfcPrompt && (nfc_gps & 1) != 0) {
			promptEnableNfc();
			app.openNfcPrompt = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			// Foreground dispatch is released when the activity leaves the front; the null check
			// covers devices with no adapter.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		// Tags are dropped unless app.nfc_send is set.
		if (tag == null || !app.nfc_send) return;

		StringBuilder card_id = new StringBuilder();
		for (byte b : tag.getId()) {
			// Each id byte gives two uppercase hex digits, and the 0xff mask stops sign extension;
			// for example, bytes 04, A1 and -1 give 04A1FF.
			card_id.append(String.format("%02X", b & 0xff));
		}
		save_nfc_mpinfo(card_id.toString());
	}

	// Saves and syncs an NFC record for the card, named as download_site_point names it.
	private void save_nfc_mpinfo(String card_id) {
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		// mp_uuid and mp_type are set on the shared app object before create_mpinfo runs; the
		// detail is tied to the uuid that call returns.
		app.mp_uuid = app.getMpInfoUUID();
		app.mp_type = "PATROL";
		String mp_uuid = app.create_mpinfo();

		MPInfoDetail info_detail = new MPInfoDetail();
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		String where_args[] = {card_id};
		Cursor cur = db.query("download_site_point", null, "card_mark = ?", where_args, null, null, null);
		// An unknown card leaves card_name unset; if several points share the mark, only the first
		// row is used.
		if (cur.moveToFirst()) {
			info_detail.card_name = cur.getString(cur.getColumnIndex("card_name"));
		}
		cur.close();

		info_detail.mp_uuid = mp_uuid;
		info_detail.record_type = "NFC";
		// content holds the bytes of the card id string in the platform default charset, and memo
		// takes the current geo_address.
		info_detail.content = card_id.getBytes();
		info_detail.timestamp = System.currentTimeMillis();
		info_detail.memo = app.geo_address;

		app.save_mpinfo_detail(info_detail);

		app.open_network_dialog(this, "NFC", false);

		app.sync_data("NFC");
	}

	private void promptEnableNfc() {
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.app_name))
			.setMessage(getString(R.string.enable_nfc_message))
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
}

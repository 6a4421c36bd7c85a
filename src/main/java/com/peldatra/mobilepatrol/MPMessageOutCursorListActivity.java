/*
 * Lists rows of the mp_info_detail table newest first, filtered by an upload-status spinner. The
 * spinner's onItemSelected stores the position in spinner_pos, and refresh_adapter turns that
 * position into a where clause and swaps in the new cursor. While the activity is resumed, a
 * "MPAPP_SYNC_DATA_COMPLETED" broadcast refreshes the list and starts another
 * app.sync_data("ALL"). onCreate also sets app.nfc_send.
 */
package com.peldatra.mobilepatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.peldatra.mobilepatrol.adapter.MPMessageCursorListAdapter;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.sqlite.DataDefine;

public class MPMessageOutCursorListActivity extends NfcBaseActivity {
	private MPMessageCursorListAdapter adapter;
	private ListView listView;
	private int next_pk_id;
	private boolean to_finish_activity = false;
	private BitmapDrawable host_drawable = null;
	private boolean click_message_icon_event = false;

	private Spinner message_category_spinner;
	private SpinnerAdapter spinner_adapter;

	/**
	 * Position of the selected spinner entry, starting at 0. refresh_adapter reads it to choose
	 * the filter.
	 */
	private int spinner_pos;

	@Override
	protected void onPause() {
		super.onPause();
		// The sync receiver is registered only between onResume and onPause, so sync completions
		// during that window are the only ones that refresh this list.
		unregisterReceiver(mSyncDataReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mSyncDataReceiver,
				new IntentFilter("MPAPP_SYNC_DATA_COMPLETED"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpmessage_out_list);

		listView =(ListView) findViewById(R.id.MessagelistView);

		MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();

		// enable nfc data sending
		app.nfc_send = true;

		SQLiteDatabase db =app.getDbHelper().getReadableDatabase();

		String orderBy="timestamp DESC";
		// This first query has no filter and so includes DEFINITION and CHANGE records, which
		// spinner position 0 excludes once refresh_adapter runs.
		Cursor cursor =db.query("mp_info_detail", null, null, null, null, null, orderBy);

		adapter=new MPMessageCursorListAdapter(this, cursor);
		listView.setAdapter(adapter);

		spinner_adapter = ArrayAdapter.createFromResource(MPMessageOutCursorListActivity.this,
				R.array.message_category, R.layout.vsd_drop_down_item);
		message_category_spinner = (Spinner)findViewById(R.id.message_category_spinner);
		message_category_spinner.setAdapter(spinner_adapter);
		// select "ALL" at first
		spinner_pos = 0;
		message_category_spinner.setSelection(spinner_pos);

		message_category_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the spinner position; refresh_adapter re-queries with it at once.
				spinner_pos = arg2;
				refresh_adapter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		registerForContextMenu(listView);		
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);


	}

	@Override
	public void onDestroy()
	{
		// Closes the cursor the adapter holds now; refresh_adapter already closed each earlier
		// one.
		adapter.getCursor().close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Looks up the framework's action-mode close button by resource name; the null check
		// covers a screen without it.
		int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View doneButton = findViewById(doneButtonId);
		if(doneButton!=null) {
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					to_finish_activity = true;
				}
			});
		}


	}

	private final BroadcastReceiver mSyncDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("MPMessage", "received broadcast: MPAPP_SYNC_DATA_COMPLETED");
			refresh_adapter();
			adapter.notifyDataSetChanged();

			MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();
			// The list is refreshed before the next sync starts, so each completed sync while the
			// activity is resumed is shown and is followed by a new sync of "ALL".
			app.sync_data("ALL");
		}
	};	

	/**
	 * Position 0 lists all records except DEFINITION and CHANGE. Positions 1, 2 and 3 also filter
	 * status to STATE_UPLOADED, STATE_NOT_UPLOADED or STATE_UPLOADDING. Any other position drops
	 * every filter. For example, spinner_pos 2 binds String.valueOf(DataDefine.STATE_NOT_UPLOADED)
	 * to the status placeholder.
	 */
	private void refresh_adapter(){
		MobilePatrolApp app =(MobilePatrolApp)getApplicationContext();
		SQLiteDatabase db =app.getDbHelper().getReadableDatabase();
		String where;
		String [] args;

		switch (spinner_pos){
		case 0:
			where= " record_type!='DEFINITION' and record_type!='CHANGE'";
			args=null;
			break;
		case 1:
			where="status=? and record_type!='DEFINITION' and record_type!='CHANGE' ";
			args=new String [] {String.valueOf(DataDefine.STATE_UPLOADED)};
			break;
		case 2:
			where="status=? and record_type!='DEFINITION' and record_type!='CHANGE' ";
			args=new String [] {String.valueOf(DataDefine.STATE_NOT_UPLOADED)};
			break;
		case 3:
			where="status=?  and record_type!='DEFINITION' and record_type!='CHANGE' ";
			args=new String [] {String.valueOf(DataDefine.STATE_UPLOADDING)};
			break;
		default:
			where= null;
			args=null;
			break;
		}

		String orderBy="timestamp DESC";
		Cursor cursor =db.query("mp_info_detail", null, where, args, null, null, orderBy);
		// swapCursor returns the cursor it replaces, and that cursor is closed here so only the
		// adapter's current cursor stays open.
		adapter.swapCursor(cursor).close();

	}	
}

package com.peldatra.mobilepatrol;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.peldatra.mobilepatrol.adapter.MPIputMessageListAdapter;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.common.MPInfoDetail;

/**
 * INPUT模块: 列出已定义的CHECKPOINT, 输入名称后到ChkpLocateActivity定位, 保存为DEFINITION记录
 */
public class InputActivity extends ActionBarActivity {
	private static final int INPUT_CODE = 0x0005;
	private static final String QUERY = "SELECT mp_info_detail.*, mp_info.address FROM mp_info_detail"
			+ " LEFT JOIN mp_info ON mp_info.mp_uuid = mp_info_detail.mp_uuid"
			+ " WHERE mp_info_detail.record_type = ? ORDER BY mp_info_detail.timestamp DESC";

	private EditText chkp_name;
	private MPIputMessageListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		chkp_name = (EditText) findViewById(R.id.input_chkp_name);
		adapter = new MPIputMessageListAdapter(this, query());
		ListView listView = (ListView) findViewById(R.id.input_chkp_list);
		listView.setAdapter(adapter);
	}

	private Cursor query() {
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		return app.getDbHelper().getReadableDatabase()
				.rawQuery(QUERY, new String[] {"DEFINITION"});
	}

	/**
	 * 定位按钮: 名称不能为空
	 */
	public void input_locate(View v) {
		if (chkp_name.getText().toString().trim().equals("")) {
			Toast.makeText(this, R.string.input_chkp_name_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		startActivityForResult(new Intent(this, ChkpLocateActivity.class), INPUT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != INPUT_CODE || resultCode != RESULT_OK) {
			return;
		}
		// ChkpLocateActivity leaves the located position in app.longitude/latitude
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		app.mp_uuid = app.getMpInfoUUID();
		app.mp_type = "DEFINITION";
		String mp_uuid = app.create_mpinfo();

		MPInfoDetail info_detail = new MPInfoDetail();
		info_detail.mp_uuid = mp_uuid;
		info_detail.record_type = "DEFINITION";
		info_detail.content = chkp_name.getText().toString().trim().getBytes();
		info_detail.gps_range = data.getIntExtra("gps_ranges", 0);
		info_detail.timestamp = System.currentTimeMillis();
		app.save_mpinfo_detail(info_detail);

		app.open_network_dialog(this, "DEFINITION", false);
		app.sync_data("DEFINITION");

		adapter.swapCursor(query()).close();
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

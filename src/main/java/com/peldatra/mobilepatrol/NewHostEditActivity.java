/*
 * Collects a host name, an address and a default flag, then returns them to the caller from the
 * done menu item. Both text fields must be non-empty; otherwise a toast asks for them and the
 * screen stays. The up button and the framework's action-mode close button finish without setting
 * a result.
 */
package com.peldatra.mobilepatrol;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class NewHostEditActivity extends ActionBarActivity {
	
	private EditText name_edit;
	private EditText addr_edit;
	private CheckBox checkbox;
	private boolean to_finish_activity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_host_edit);
		name_edit = (EditText)findViewById(R.id.host_name);
		addr_edit = (EditText)findViewById(R.id.host_addr);
		checkbox = (CheckBox)findViewById(R.id.checkBox1);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.memo_edit, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			ret = true;
		}else if (id == R.id.memo_done) {	
			String host_name = this.name_edit.getText().toString();
			String host_addr = this.addr_edit.getText().toString();
			// Only emptiness is checked, so an entry of spaces alone is accepted.
			if (host_name.length() > 0 && host_addr.length()> 0) {
				Intent newIntent = new Intent();
				newIntent.putExtra("hostname", host_name);
				newIntent.putExtra("hostaddr", host_addr);
				newIntent.putExtra("is_default", this.checkbox.isChecked());
				// Result code 100 is used instead of RESULT_OK, so the caller must test for 100
				// and read the "hostname", "hostaddr" and "is_default" extras.
				setResult(100, newIntent);
				finish();
			}else {
				String info = getString(R.string.new_host_prompt);
				Toast toast = Toast.makeText(NewHostEditActivity.this, info, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, -200);
				toast.show();
			}
			// The done item's return value comes from the superclass, whether or not the form was
			// valid.
			ret = super.onOptionsItemSelected(item);
		}else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	protected void onStart() {
		super.onStart();
		
		// Looks up the framework close-button id by name; if the button is absent the view is null
		// and no listener is set.
		int doneBtnId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View view = findViewById(doneBtnId);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("MqttService", "message list setOnclckListenre===========================");
					// A click on that button finishes without a result, as the up button does.
					to_finish_activity = true;
					NewHostEditActivity.this.finish();
				}
				
			});
		}
	}
	
}

package com.peldatra.mobilepatrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.job.VsdJobSched;
import com.peldatra.mobilepatrol.service.MqttService;

/**
 * The launcher: a splash with the login form (login name, password, company) against the default
 * host. Started by MainActivity with "FromMainActivity" after the Home key, it only shows the
 * splash and returns.
 */
public class FlashScreenActivity extends ActionBarActivity {
	private static final int SPLASH_TIME = 1500;

	private EditText login_name;
	private EditText login_password;
	private EditText login_company;
	private Button login_button;
	private TextView server_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash_screen);
		login_name = (EditText) findViewById(R.id.login_name);
		login_password = (EditText) findViewById(R.id.login_password);
		login_company = (EditText) findViewById(R.id.login_company);
		login_button = (Button) findViewById(R.id.login_button);
		server_text = (TextView) findViewById(R.id.server_text);

		if (getIntent().getBooleanExtra("FromMainActivity", false)) {
			findViewById(R.id.login_form).setVisibility(View.GONE);
			getSupportActionBar().hide();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, SPLASH_TIME);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The server may have been changed in HostsCursorListActivity.
		MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		app.get_default_host();
		server_text.setText(getString(R.string.server_label, app.HOST_NAME, app.HOST));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.flash_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_hosts) {
			startActivity(new Intent(this, HostsCursorListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onLogin(View v) {
		final String name = login_name.getText().toString().trim();
		String password = login_password.getText().toString();
		String company = login_company.getText().toString().trim();
		if (name.length() == 0 || password.length() == 0 || company.length() == 0) {
			show_toast(getString(R.string.login_empty_field));
			return;
		}
		final MobilePatrolApp app = (MobilePatrolApp) getApplicationContext();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String mac = app.getMacAddr();
		prefs.edit().putString("mac_address", mac).commit();
		login_button.setEnabled(false);

		app.new LoginAsyncTask2() {
			@Override
			protected void onPostExecute(Integer code) {
				super.onPostExecute(code);
				login_button.setEnabled(true);
				if (code != 0 || !app.online) {
					show_toast(getString(code == 99 ? R.string.login_unreachable : R.string.login_failed));
					return;
				}
				prefs.edit().putBoolean("is_online", true).commit();
				MqttService.actionStart(FlashScreenActivity.this);
				new VsdJobSched(app).scheduleJob();
				startActivity(new Intent(FlashScreenActivity.this, MainActivity.class));
				finish();
			}
		}.execute(name, password, company, mac);
	}

	private void show_toast(String info) {
		Toast toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, -200);
		toast.show();
	}
}

/*
 * Round-trips one memo string through an editor screen. onCreate fills the field and the action
 * bar title from the launching intent, and the options menu adds the done item.
 * onOptionsItemSelected then ends the screen in one of two ways: with the edited text, or with no
 * result set, which the caller receives as RESULT_CANCELED.
 */
package com.peldatra.mobilepatrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Editor for a text memo: opens with extras Title and Memo and hands the edited text back as extra
 * "Memo" with RESULT_OK; up leaves without a result.
 */
public class MemoActivity extends ActionBarActivity {
	
	private EditText memo_edit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo);
		memo_edit = (EditText)findViewById(R.id.memo_edit_text);
		// A missing Memo extra gives null, which the EditText shows as an empty field.
		memo_edit.setText(getIntent().getStringExtra("Memo"));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getIntent().getStringExtra("Title"));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.memo_edit, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}else if (id == R.id.memo_done) {
			Intent newIntent = new Intent();
			// The field is read only when done is chosen; a cleared field is returned as an empty
			// string, not null.
			newIntent.putExtra("Memo", this.memo_edit.getText().toString());
			setResult(RESULT_OK, newIntent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

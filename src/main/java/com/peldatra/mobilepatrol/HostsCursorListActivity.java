/*
 * Lists the rows of the local SQLite "hosts" table and lets the user add a host through
 * NewHostEditActivity, mark one host as the default by tap or context menu, or delete one. A
 * background task posts to the server, merges the returned host list into the same table by
 * address, and then refreshes the list. The adapter's cursor is the shared state: each change
 * writes to the table, re-queries it, and swaps the new cursor into the adapter, closing the old
 * one.
 */
package com.peldatra.mobilepatrol;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldatra.mobilepatrol.adapter.HostsCursorListAdapter;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.sqlite.VsdMasterSqliteHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HostsCursorListActivity extends ActionBarActivity {
	private ListView listView;
	private HostsCursorListAdapter adapter;
	/**
	 * Number of rows in the cursor the adapter currently shows; it is set again on every query.
	 */
	private int row_count;
	private int next_pk_id;
	/**
	 * Set to true when the system action-mode close button is clicked (see onStart).
	 */
	private boolean to_finish_activity = false;
	private BitmapDrawable host_drawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host_list);
		
		listView = (ListView) findViewById(R.id.ApplistView);
	
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		
		// Selects every column and row, in no set order; the adapter owns this cursor until
		// refresh_adapter swaps it out or onDestroy closes it.
		Cursor cursor= db.query("hosts", null, null, null, null, null, null);
		row_count = cursor.getCount();
		adapter=new HostsCursorListAdapter(this, cursor);
		listView.setAdapter(adapter);
		listView.setFocusable(true);
		registerForContextMenu(listView);
		// Started only after the adapter is set, because onPostExecute calls refresh_adapter,
		// which swaps a cursor into the adapter.
		new FetchHostListAsyncTask().execute();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
    public void onDestroy() {
  	  // Closes whichever cursor is current, since refresh_adapter may have swapped the first one
  	  // out.
  	  adapter.getCursor().close();
  	  super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      new MenuInflater(this).inflate(R.menu.hosts_contextual_acb, menu);
      return (true);
    }
    
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean return_value;
    	if(item.getItemId() == android.R.id.home){
    		finish();
    		return_value = true;
    	} else {
    		if(item.getItemId() == R.id.menu_item_add_host){
    			Intent intent = new Intent(this, NewHostEditActivity.class);
    			// onActivityResult reacts to result code 100 only, not to this request code.
    			startActivityForResult(intent, 100);
    		}
    		// The add-host item also falls through here, so its return value is whatever the
    		// superclass returns.
    		return_value = super.onOptionsItemSelected(item);
    	}
   		return return_value;
   	}
    
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("MqttService", "InformMessageListActivity on start.... ");
		MobilePatrolApp appContext = (MobilePatrolApp)getApplicationContext();
		appContext.get_default_host();

		// Re-queries on every start so rows written while this screen was hidden show up.
		refresh_adapter();
		
		// Close button of the system action mode, looked up by its framework id
		int id= Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");  
		// findViewById returns null when that button is not in this activity's view tree, hence
		// the check.
		View close_actmod_button = findViewById(id);
		if (close_actmod_button != null) {
			close_actmod_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("MqttService",
							"message list setOnclckListenre===========================");
					to_finish_activity = true;
				}

			});
		}
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				Log.i("setOnItemLongClickListener","setOnItemLongClickListener");
				Log.i("MqttService", "message list---> position 111: " + position);
				// Returning false leaves the long press unconsumed, so the context menu registered
				// in onCreate still opens.
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter sets this tag on each row; pk_id is matched against the row's _id.
				HostsCursorListAdapter.ViewHolder holder = (HostsCursorListAdapter.ViewHolder) view.getTag();

				VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(HostsCursorListActivity.this);
				SQLiteDatabase db = db_helper.getWritableDatabase();
				
				// Make the clicked host the only default one
				String where = "_id = ? ";
				String where_conditions[] = { "" + holder.pk_id };
				ContentValues upv = new ContentValues();
				upv.put("is_default", false);
				// All rows are cleared first, then one is set, so at most one row stays default:
				// with rows 1 (default), 2 and 3, tapping row 3 leaves only row 3 with is_default
				// true.
				db.update("hosts", upv, null, null);
				upv.put("is_default", true);
				db.update("hosts", upv, where, where_conditions);
				db_helper.close();
				
				refresh_adapter();
				// Redraws the rows from the cursor that refresh_adapter just swapped in.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("InformMessageListActivity", "requestCode:" + requestCode + "resultCode:" + resultCode);
		if (resultCode == 100) {
			if (resultCode == 100) {
				String hostname = data.getStringExtra("hostname");
				String hostaddr = data.getStringExtra("hostaddr");
				// is_default falls back to false when the extra is absent.
				boolean is_default = data.getBooleanExtra("is_default", false);
				save_host_to_sqlite(hostname, hostaddr, is_default);
				refresh_adapter();
				adapter.notifyDataSetChanged();
			}
		}
	}
	

	@Override     
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo mi) {     
		menu.setHeaderTitle(getString(R.string.menu_host_title));

		// Item ids 2 and 3 are the cases onContextItemSelected switches on; the third argument
		// sets their order.
		menu.add(Menu.NONE, 2, 1, getString(R.string.menu_host_default));
		menu.add(Menu.NONE, 3, 2, getString(R.string.menu_host_delete));
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The info is an AdapterContextMenuInfo because the menu was registered on the ListView.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		HostsCursorListAdapter.ViewHolder holder = null;
		if (info != null) {
			int position = info.position;
			holder = (HostsCursorListAdapter.ViewHolder) info.targetView.getTag();
			Log.i("MqttService", "host name: " + holder.name);
		}

		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(HostsCursorListActivity.this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		
		String where = "_id = ? ";
		// Built before the switch so both cases share the same _id condition.
		String where_conditions[] = { "" + holder.pk_id};

		switch (item.getItemId()) {

		case 2:
			ContentValues upv = new ContentValues();
			upv.put("is_default", false);
			db.update("hosts", upv, null, null);
			upv.put("is_default", true);
			db.update("hosts", upv, where, where_conditions);
			
			refresh_adapter();
			adapter.notifyDataSetChanged();

			break;
		case 3:

			Log.i("MqttService", "message list longclick:  FIRST+1");
			// Deletes by _id. If the deleted row was the default, no other row is made default.
			db.delete("hosts", where, where_conditions);
			
			refresh_adapter();
			adapter.notifyDataSetChanged();
			
			break;
		}

		db_helper.close();
		return super.onContextItemSelected(item);
	}
	
	private void save_host_to_sqlite(String hostname, String hostaddr, boolean is_default_host) {
		MobilePatrolApp appContext = (MobilePatrolApp) this.getApplication();
		
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();	
		
		// A new default host first clears the flag on every row, so it becomes the sole default.
		if(is_default_host){
			ContentValues upv = new ContentValues();
			upv.put("is_default", false);
			db.update("hosts", upv, null, null);
		}

		ContentValues values = new ContentValues();
		values.put("name", hostname);
		values.put("addr", hostaddr);
		values.put("is_default", is_default_host);
		db.insert("hosts", "_id", values);
		db_helper.close();
	}
	
	private void refresh_adapter(){
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(HostsCursorListActivity.this);
		SQLiteDatabase db = db_helper.getWritableDatabase();

		Cursor cursor = db.query("hosts", null, null, null, null, null, null);
		row_count = cursor.getCount();
		// swapCursor hands back the previous cursor, which is closed here; the adapter keeps the
		// new one.
		adapter.swapCursor(cursor).close();
	}
	
	/**
	 * The generic parameters carry no data: doInBackground returns null, and onPostExecute runs on
	 * the UI thread, where swapping the adapter's cursor is allowed.
	 */
	public class FetchHostListAsyncTask extends AsyncTask<Integer, Integer, Long> {

		@Override
		protected Long doInBackground(Integer... params) {
			fetch_host_list();
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			refresh_adapter();
		}

		public boolean fetch_host_list() {

			// The request body is an empty JSON object.
			JSONObject parmas = new JSONObject();
			
			HttpClient httpClient = new DefaultHttpClient();
			MobilePatrolApp application = (MobilePatrolApp) getApplicationContext();
			// The server host comes from the application's HOST field, on port 9908.
			HttpPost httpPost = new HttpPost("http://"+application.HOST+":9908/FETCH_HOST_LIST");
			httpPost.addHeader("Content-Type", "application/json");

			VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(HostsCursorListActivity.this);
			SQLiteDatabase db = db_helper.getWritableDatabase();
			
			try {
				httpPost.setEntity(new StringEntity(parmas.toString(), "utf-8"));
				HttpResponse response = httpClient.execute(httpPost);
				int status_code = response.getStatusLine().getStatusCode();

				// Only a 2xx status is parsed; any other status falls through to return false.
				if (status_code >= 200 && status_code < 300) {
					String rev = EntityUtils.toString(response.getEntity());
					try {
						JSONObject obj = new JSONObject(rev);
						// host_list is read before error_code is checked, so a reply without it
						// throws and is caught below.
						JSONArray jarr = obj.getJSONArray("host_list");
						ContentValues upv, values;
						
						// A nonzero error_code skips the merge and returns false.
						if (obj.getInt("error_code") == 0) {
							
							int n = jarr.length();
							for (int i = 0; i < n; i++) {
								String name, addr;
								boolean is_default = false;
								
								JSONObject job = jarr.getJSONObject(i);
								name = job.getString("name");
								addr = job.getString("addr");
								
								// Update the name of a known address, otherwise add it as a new host
								String where = "addr=? ";
								String where_param[] = {addr};
								// The address is the merge key. A known address only gets its name
								// updated and keeps its is_default flag, while a new address is
								// inserted with is_default false.
								Cursor cursor = db.query("hosts", null, where, where_param, null, null, null);
								
								if(cursor.getCount()>0){
									upv= new ContentValues();
									upv.put("name", name);
									db.update("hosts", upv, where, where_param);
								}
								else{
									values = new ContentValues();
									values.put("name", name);
									values.put("addr", addr);
									values.put("is_default", is_default);
									db.insert("hosts", "_id", values);
								}
					
								cursor.close();
							}
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return false;
		}

	}

	

}

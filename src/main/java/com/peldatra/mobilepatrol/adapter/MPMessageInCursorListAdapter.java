package com.peldatra.mobilepatrol.adapter;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.utils.DateFormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Lists the received messages (table messages). A row shows title, content, time and the picture
 * that message_pictures holds for its image_url. Its collect button copies the message into
 * collection, and an AKP_UPGRADE row downloads the new APK for the activity's download_receiver.
 */
public class MPMessageInCursorListAdapter extends CursorAdapter {

	/** Set when an APK download is enqueued; the activity's download_receiver clears it. */
	public boolean apk_downloading = false;
	/** The messages _id of the upgrade message being downloaded, deleted once it is installed. */
	public long download_pk_id = 0;

	protected Context context;
	private int collect_text;

	public MPMessageInCursorListAdapter(Context context, Cursor cursor) {
		this(context, cursor, R.string.message_collect);
	}

	protected MPMessageInCursorListAdapter(Context context, Cursor cursor, int collect_text) {
		// With autoRequery false the caller supplies a new cursor to refresh.
		super(context, cursor, false);
		this.context = context;
		this.collect_text = collect_text;
	}

	/** The messages _id of the row the cursor is on. */
	protected long getMessageId(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex("_id"));
	}

	/** Copies the message into collection; a message already collected stays as it is. */
	protected void collectClicked(long message_id) {
		SQLiteDatabase db = ((MobilePatrolApp) context.getApplicationContext()).getDbHelper().getWritableDatabase();
		Cursor cursor = db.query("messages", null, "_id = ?", new String[] { String.valueOf(message_id) }, null, null, null);
		if (cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			values.remove("_id");
			values.put("message_id", message_id);
			db.insertWithOnConflict("collection", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		cursor.close();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		MobilePatrolApp app = (MobilePatrolApp) context.getApplicationContext();

		String content = cursor.getString(cursor.getColumnIndex("message_content"));
		String image_url = cursor.getString(cursor.getColumnIndex("image_url"));
		// The server's timestamp, in seconds.
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		holder.message_id = getMessageId(cursor);
		holder.target_url = cursor.getString(cursor.getColumnIndex("target_url"));

		// An upgrade's content is JSON (version_code, version_name ...): the row names the version.
		if ("AKP_UPGRADE".equals(cursor.getString(cursor.getColumnIndex("message_category")))) {
			try {
				content = context.getString(R.string.found_new_version) + new JSONObject(content).getString("version_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.download.setVisibility(View.VISIBLE);
		} else {
			holder.download.setVisibility(View.GONE);
		}
		holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
		holder.content.setText(content);
		holder.date_text.setText(DateFormatUtil.getDateTimeStringWithTodayYesterday(context, new Date(timestamp * 1000)));

		Bitmap picture = null;
		if (image_url != null) {
			Cursor c = app.getDbHelper().getReadableDatabase().query("message_pictures", new String[] { "picture" },
					"image_url = ?", new String[] { image_url }, null, null, null);
			if (c.moveToFirst()) {
				byte[] blob = c.getBlob(0);
				picture = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			}
			c.close();
		}
		holder.picture.setImageBitmap(picture);
		holder.picture.setVisibility(picture == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_item_mp_message_in, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.content = (TextView) view.findViewById(R.id.content);
		holder.date_text = (TextView) view.findViewById(R.id.date_text);
		holder.picture = (ImageView) view.findViewById(R.id.message_picture);
		holder.collect = (Button) view.findViewById(R.id.message_collect_button);
		holder.download = (Button) view.findViewById(R.id.message_download_button);
		holder.collect.setText(collect_text);
		view.setTag(holder);

		holder.collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectClicked(holder.message_id);
				context.sendBroadcast(new Intent(MobilePatrolApp.COLLECT_CHANGED));
			}
		});
		holder.download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(holder.target_url));
				request.setMimeType("application/vnd.android.package-archive");
				request.setDestinationInExternalPublicDir("/DOWNLOAD/", "mpapp.apk");
				long id = dm.enqueue(request);
				PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("MPApkDownloadId", id).commit();
				apk_downloading = true;
				download_pk_id = holder.message_id;
			}
		});

		return view;
	}

	public class ViewHolder {
		public long message_id;
		public String target_url;
		public TextView title;
		public TextView content;
		public TextView date_text;
		public ImageView picture;
		public Button collect;
		public Button download;
	}
}

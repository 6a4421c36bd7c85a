/*
 * Shows definition records from a cursor as list rows, in the same row layout as the other message
 * adapters. newView inflates the row and caches its four views in a ViewHolder tag. bindView reads
 * the record, fills title, content, icon and date only for DEFINITION rows, and colors the row
 * background by upload status.
 */
package com.peldatra.mobilepatrol.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.utils.DateFormatUtil;

import java.util.Date;

public class MPIputMessageListAdapter extends CursorAdapter {

	private Context context;
	private Resources res;

	public MPIputMessageListAdapter(Context context, Cursor cursor) {
		
		// This two-argument constructor turns on auto-requery, unlike HostsCursorListAdapter and
		// MPMessageCursorListAdapter, which pass false.
		super(context, cursor);
		this.context = context;
		this.res = context.getResources();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = null;

		if (view != null) {
			holder = (ViewHolder) view.getTag();

		} else {
			Log.i("MqttService", "view is null");
		}

		long pk_id = cursor.getLong(cursor.getColumnIndex("_id"));

		final String mp_uuid = cursor.getString(cursor.getColumnIndex("mp_uuid"));
		String record_type = cursor.getString(cursor
				.getColumnIndex("record_type"));
		String memo = cursor.getString(cursor.getColumnIndex("memo"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		byte[] content = cursor.getBlob(cursor.getColumnIndex("content_blob"));
		// The blob is turned into text with the platform default charset; for DEFINITION rows this
		// text becomes the title.
		String strContent = new String(content);
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		int state = cursor.getInt(cursor.getColumnIndex("status"));

		// 定义信息, 保存类型为"DEFINITION"
		if (record_type.equals("DEFINITION")) {
			// For a definition the address goes in the lower content line and the stored content
			// in the title. Rows of any other type leave the four views as the recycled view last
			// had them.
			holder.content.setText(address);
			holder.title.setText(strContent);
			holder.icon.setImageResource(R.drawable.vsdinput_message);
			Date dt = new Date(timestamp);
			// The millisecond timestamp is formatted by DateFormatUtil, which is also given the
			// context.
			String date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);
			holder.date_text.setText(date_str);
		}
		
		holder.pk_id = pk_id;

		// 0: 未上传, 1: 已上传, 2: 上传中
		switch (state) {
		// A status outside 0 to 2 sets no background, so the row keeps the color it had before.
		case 0:
			view.setBackgroundResource(R.color.not_upload_bg);
			break;
		case 1:
			view.setBackgroundResource(R.color.uploaded_bg);
			break;
		case 2:
			view.setBackgroundResource(R.color.uploading_bg);
			break;
		}
	}

	/*
	 * 必须重写的抽象方法
	 * 
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context,
	 * android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(R.layout.list_item_mp_message, null);

		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) view.findViewById(R.id.message_group_icon);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.content = (TextView) view.findViewById(R.id.content);
		holder.date_text = (TextView) view.findViewById(R.id.date_text);
		view.setTag(holder);

		return view;
	}

	public class ViewHolder {
		public long pk_id;
		public ImageView icon;
		public TextView title;
		public TextView content;
		public TextView date_text;
	}

}

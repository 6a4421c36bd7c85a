/*
 * Shows replacement records from a cursor as list rows in the shared message row layout. newView
 * inflates the row and caches four views in a ViewHolder tag. bindView fills them only for CHANGE
 * records, taking the title from a slice of the stored content, and colors the row by upload
 * status.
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

public class MPRelapaceMessageListAdapter extends CursorAdapter {

	private Context context;
	private Resources res;

	public MPRelapaceMessageListAdapter(Context context, Cursor c) {
		// The two-argument super constructor turns on auto-requery.
		super(context, c);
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
		String record_type = cursor.getString(cursor.getColumnIndex("record_type"));
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		int state = cursor.getInt(cursor.getColumnIndex("status"));
		byte[] content = cursor.getBlob(cursor.getColumnIndex("content_blob"));
		// The blob is decoded with the platform default charset before slicing.
		String strContent = new String(content);

		// 保存类型为"CHANGE", 标题取内容的第4到15个字符
		if (record_type.equals("CHANGE")) {
			// The content line shows the fixed replace_point string; any other record_type leaves
			// the views as the recycled row had them.
			holder.content.setText(R.string.replace_point);
			// substring(4, 15) takes indices 4 through 14, eleven characters: for content
			// "ABCD0123456789XYZ" the title is "0123456789X". Content shorter than 15 characters
			// throws StringIndexOutOfBoundsException.
			holder.title.setText(strContent.substring(4, 15));
			holder.icon.setImageResource(R.drawable.vsdinput_message);
			Date dt = new Date(timestamp);
			String date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);
			holder.date_text.setText(date_str);
		}

		holder.pk_id = pk_id;

		// 0: 未上传, 1: 已上传, 2: 上传中
		switch (state) {
		// A status outside 0 to 2 sets no background, so the row keeps its earlier color.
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

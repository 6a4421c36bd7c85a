/*
 * Fills list rows of hosts from a cursor with columns _id, name, addr and is_default. newView
 * inflates a row once and caches its views in a ViewHolder stored as the view's tag. bindView then
 * reads the current cursor row, writes it into that holder and shows a mark only on the default
 * host.
 */
package com.peldatra.mobilepatrol.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.mobilepatrol.R;

public class HostsCursorListAdapter extends CursorAdapter {

	private Context context;

	public HostsCursorListAdapter(Context context, Cursor cursor) {
		
		// Passing false turns off auto-requery, so the adapter does not reload the cursor by
		// itself when the underlying data changes.
		super(context, cursor, false);
		this.context = context;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = null;

		int position = cursor.getPosition();

		if (view != null) {
			holder = (ViewHolder) view.getTag();

		} else {
			Log.i("MqttService", "view is null");
		}

		int pk_id = cursor.getInt(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String addr = cursor.getString(cursor.getColumnIndex("addr"));
		boolean is_default = false;
		// Only the stored value 1 marks the default host; 0 or any other number reads as not
		// default.
		int int_default = cursor.getInt(cursor.getColumnIndex("is_default"));
		if (int_default == 1) {
			is_default = true;
		}

		holder.pk_id = pk_id;
		holder.is_default = is_default;
		holder.name.setText(name);
		holder.addr.setText(addr);
		if (is_default == true) {
			holder.default_marked.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the mark's space. Resetting it here matters because
			// a recycled row may have shown the mark for another host.
			holder.default_marked.setVisibility(View.INVISIBLE);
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

		// With no parent passed, the layout_ attributes on the item's root element are not
		// applied.
		View view = LayoutInflater.from(context).inflate(R.layout.yvda_host_list_item, null);

		ViewHolder holder = new ViewHolder();
		
		holder.icon = (ImageView) view.findViewById(R.id.host_icon);
		holder.name = (TextView) view.findViewById(R.id.host_name);
		holder.addr = (TextView) view.findViewById(R.id.host_addr);
		holder.default_marked = (ImageView) view.findViewById(R.id.host_default_marked);

		view.setTag(holder);

		return view;
	}

	public static class ViewHolder {
		public int pk_id;
		public boolean is_default;
		public ImageView icon;
		public TextView name;
		public TextView addr;
		public ImageView default_marked;
	}

}

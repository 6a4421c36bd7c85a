package com.peldatra.mobilepatrol.adapter;

import android.content.Context;
import android.database.Cursor;

import com.peldatra.mobilepatrol.R;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;

/**
 * Lists the collected messages (table collection) with the rows of the inbox. A row's message is
 * its message_id, and its button removes it from collection.
 */
public class MPCollectedMessageInCursorListAdapter extends MPMessageInCursorListAdapter {

	public MPCollectedMessageInCursorListAdapter(Context context, Cursor cursor) {
		super(context, cursor, R.string.message_remove_collected);
	}

	@Override
	protected long getMessageId(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex("message_id"));
	}

	@Override
	protected void collectClicked(long message_id) {
		MobilePatrolApp app = (MobilePatrolApp) context.getApplicationContext();
		app.getDbHelper().deleteCollectedMessage("message_id = ?", new String[] { String.valueOf(message_id) });
	}
}

/*
 * Mutable record of a message group with an int id and pk_id, a name, description, Drawable,
 * unread count and timestamp. It also has a getter and setter for the drawable.
 */
package com.peldatra.mobilepatrol.common;

import android.graphics.drawable.Drawable;

public class YvdaMessageGroup
{
	public int     pk_id;
	public int     id;
	public String  name;
	public String  desc;
	public Drawable drawable;
	public int     unread_count;
	public long    timestamp;

	/**
	 * Neither constructor sets pk_id, so it keeps Java's default of zero.
	 */
	public YvdaMessageGroup()
	{
		id             = 0;
		name           = null;
		desc           = null;
		unread_count   = 0;
		timestamp      = 0;
		drawable       = null;
	}

	public YvdaMessageGroup(int id, String name, String desc, Drawable drawable, long timestamp, int unread_count)
	{
		this.id           = id;
		this.name         = name;
		this.desc         = desc;
		this.unread_count = unread_count;
		this.timestamp    = timestamp;
		this.drawable     = drawable;
	}

	public Drawable getDrawable()
	{
		return drawable;
	}

	public void setDrawable(Drawable drawable)
	{
		this.drawable = drawable;
	}
}

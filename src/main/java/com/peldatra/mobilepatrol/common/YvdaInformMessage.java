/*
 * Mutable notice record holding an icon Drawable, title, text, sender and receiver names and
 * types, a type, timestamp, ids and a pk_id. It has getters and setters for the icon, title and
 * text, and a getter for the timestamp.
 */
package com.peldatra.mobilepatrol.common;

import android.graphics.drawable.Drawable;

public class YvdaInformMessage
{
	public Drawable icon       ;
	public String title      ;
	public String text       ;
	public String from       ;
	public String to         ;
	public String type       ;
	public String from_type  ;
	public String to_type    ;
	public long   timestamp  ;
	public long   id         ;
	public long   from_id    ;
	public long   to_id      ;
	
	public long   pk_id      ;


	/**
	 * Empty form: every reference is null and every number is zero.
	 */
	public YvdaInformMessage()
	{
		icon           = null;
		title          = null;
		text           = null;
		from           = null;
		to             = null;
		type           = null;
		timestamp      = 0;
		id             = 0;
		from_id        = 0;
		to_id = 0;
		from_type      = null;
		to_type        = null;
		
		pk_id = 0;
	}

	/**
	 * Full constructor that copies each argument to its field. pk_id is not a parameter and is set
	 * from id.
	 */
	public YvdaInformMessage(Drawable icon, String title, String text, String from, String to, String type, String from_type, String to_type, long timestamp,long id, long from_id, long to_id)
	{
		this.icon      = icon;
		this.title     = title;
		this.text      = text;
		this.from      = from;
		this.to        = to;
		this.timestamp = timestamp;
		this.id        = id;
		this.type      = type;
		this.from_type = from_type;
		this.to_type   = to_type;
		this.from_id   = from_id;
		this.to_id     = to_id;

		this.pk_id     = id;
	}

	/**
	 * These accessors only read or write the public fields, so direct field access has the same
	 * effect.
	 */
	public Drawable getDrawable()
	{
		return icon;
	}

	public void setDrawable(Drawable drawable)
	{
		this.icon = drawable;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String name)
	{
		this.title = name;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

}

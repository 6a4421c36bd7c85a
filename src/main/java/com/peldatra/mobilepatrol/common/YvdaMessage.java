/*
 * Mutable chat message record like YvdaInformMessage, but with message_type and message_subtype in
 * place of type. It holds an icon Drawable, title, text, sender and receiver names, types and ids,
 * an id, timestamp and pk_id, with accessors for the icon, title, text and timestamp.
 */
package com.peldatra.mobilepatrol.common;

import android.graphics.drawable.Drawable;

public class YvdaMessage
{
	public Drawable icon            ;
	public String title             ;
	public String text              ;
	public String from              ;
	public String to                ;
	public String message_type      ;
	public String message_subtype   ;
	public long   timestamp         ;
	public long   id                ;
	public long   from_id           ;
	public long   to_id             ;
	public String from_type         ;
	public String to_type           ;
	
	public long   pk_id             ;

	/**
	 * Empty form in which every reference is null and every number is zero.
	 */
	public YvdaMessage()
	{
		icon           = null;
		title          = null;
		text           = null;
		from           = null;
		to             = null;
		message_type   = null;
		message_subtype= null;
		timestamp      = 0;
		id             = 0;
		from_id        = 0;
		to_id = 0;
		from_type      = null;
		to_type        = null;
		
		pk_id = 0;
	
	}

	/**
	 * Full constructor that copies each argument to its field; pk_id is not one of the parameters.
	 */
	public YvdaMessage(Drawable icon, String title, String text, String from,String to, String message_type, String message_subtype, String from_type, String to_type, long timestamp,long id, long from_id, long to_id)
	{
		this.icon      = icon;
		this.title     = title;
		this.text      = text;
		this.from      = from;
		this.to        = to;
		this.timestamp = timestamp;
		this.id        = id;
		this.message_type = message_type;
		this.message_subtype = message_subtype;
		this.from_type = from_type;
		this.to_type   = to_type;
		this.from_id   = from_id;
		this.to_id     = to_id;

		// pk_id starts at zero here, unlike YvdaInformMessage, whose full constructor copies id
		// into pk_id.
		this.pk_id     = 0;
	}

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

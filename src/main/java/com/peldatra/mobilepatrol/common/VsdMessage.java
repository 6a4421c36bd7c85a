/*
 * Mutable message record holding the title, content, media type, category code and name,
 * timestamp, sender id, type and name, receiver id, image and target URLs, and a secured flag. It
 * is filled only through its all-arguments constructor.
 */
package com.peldatra.mobilepatrol.common;

public class VsdMessage
{
	public String  title;
	public String  content;
	public String  media_type;
	public String  message_category;
	public String  message_category_name;
	public long    timestamp;
	public long    from_id;
	public String  from_type;
	public long    to_id;
	public String  from_name;
	public String  image_url;
	public String  target_url;
	
	public boolean secured;

	/**
	 * Copies each argument into the field of the same name without defaults or checks, so a null
	 * string argument stays null.
	 */
	public VsdMessage(String title, String content, String media_type, String message_category, String message_category_name, long timestamp, long from_id, String from_type, long to_id, String from_name, String image_url, String target_url, boolean secured)
	{
		this.title = title;
		this.content = content;
		this.media_type = media_type;
		this.message_category = message_category;
		this.message_category_name = message_category_name;
		this.timestamp = timestamp;
		this.from_id = from_id;
		this.from_type = from_type;
		this.to_id     = to_id;
		this.from_name = from_name;
		this.image_url = image_url;
		this.target_url = target_url;
		
		this.secured = secured;
	}
}

/*
 * Plain mutable record of one entry tied to an mp_uuid: its own record_uuid and type, raw content
 * bytes, memo, timestamps, status, card_name, and integer settings such as gps_range, offline,
 * photo_flag, must_photo, accuracy_range and interval_time. The constructor zeroes or nulls every
 * field.
 */
package com.peldatra.mobilepatrol.common;

public class MPInfoDetail
{
	public long   pk_id;
	public String mp_uuid;
	public String record_uuid;
	public String record_type;
	public byte[] content;
	public long   timestamp;
	public long   upload_timestamp;
	public String memo;
	public int    status;
	
	public int    gps_range;
	public int    offline;
	
	public int    photo_flag;
	public int    must_photo;
	
	public int    accuracy_range;
	public int    interval_time;
	public String card_name;

	public MPInfoDetail()
	{
		pk_id          = 0;
		mp_uuid        = null;
		record_uuid    = null;
		record_type    = null;
		content        = null;
		timestamp      = 0;
		upload_timestamp = 0;
		memo           = null;
		status         = 0;
		gps_range      = 0;
		offline        = 0;
		photo_flag     = 0;
		must_photo     = 0;
		accuracy_range = 0;
		interval_time  = 0;
		card_name      = null;

	}
}

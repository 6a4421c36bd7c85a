/*
 * Upload form of an MPInfoDetail-style entry. The raw content is carried as Base64 text in
 * contentBase64, pk_id, status and card_name are absent, and phone and sdatetime are added.
 * toJSONObject produces a JSON object keyed by these field names.
 */
package com.peldatra.mobilepatrol.common;

import org.json.JSONException;
import org.json.JSONObject;

public class MPInfoDetail4Upload
{
	public String mp_uuid;
	public String record_uuid;
	public String record_type;
	/**
	 * Holds the content as Base64 text, such as the output of AppTool.ByteArrayToBase64, so it can
	 * travel as a JSON string.
	 */
	public String contentBase64;
	
	public String memo;

	public long   timestamp;
	public long   upload_timestamp;

	public String phone;
	
	public String sdatetime;
	
	public int gps_range;
	public int offline;
	
	public int    photo_flag;
	public int    must_photo;
	
	public int    accuracy_range;
	public int    interval_time;

	public MPInfoDetail4Upload()
	{
		mp_uuid        = null;
		record_uuid    = null;
		record_type    = null;
		contentBase64  = null;
		
		memo           = null;
		timestamp      = 0;
		upload_timestamp = 0;
		sdatetime      = null;
		
		phone          = null;
		
		gps_range      = 0;
		offline        = 0;
		
		photo_flag     = 0;
		must_photo     = 0;
		
		accuracy_range = 0;
		interval_time  = 0;

	}
	
	/**
	 * putOpt drops null strings, such as an unset contentBase64 or phone, while the int and long
	 * fields are always present. A JSONException makes the method return null instead of a partial
	 * object.
	 */
	public JSONObject toJSONObject()
	{
		JSONObject jsob = new JSONObject();
		
		try
		{
			jsob.putOpt("mp_uuid",           mp_uuid);
			jsob.putOpt("record_uuid",       record_uuid);
			jsob.putOpt("record_type",       record_type);			
			jsob.putOpt("contentBase64",     contentBase64);
			jsob.putOpt("memo",              memo);			
			jsob.putOpt("timestamp",         timestamp);			
			jsob.putOpt("upload_timestamp",  upload_timestamp);			
			jsob.putOpt("sdatetime",         sdatetime);
			jsob.putOpt("phone",             phone);

			jsob.putOpt("gps_range",         gps_range);
			jsob.putOpt("offline",           offline);
			
			jsob.putOpt("photo_flag",        photo_flag);
			jsob.putOpt("must_photo",        must_photo);
			
			jsob.putOpt("accuracy_range",    accuracy_range);
			jsob.putOpt("interval_time",     interval_time);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			jsob = null;
		}
		
		return jsob;
		
	}

}

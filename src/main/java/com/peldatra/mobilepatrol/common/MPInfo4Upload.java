/*
 * Upload form of a location point. It has the location fields of MPInfo except pk_id and status,
 * and adds sdatetime, client_uuid, client_name and locale. toJSONObject turns it into a JSON
 * object keyed by the field names.
 */
package com.peldatra.mobilepatrol.common;

import org.json.JSONException;
import org.json.JSONObject;

public class MPInfo4Upload
{
	public String mp_uuid;
	public String mp_type;
	
	public String locate_type;
	                               
	public String coordinate_type;

	public double longitude;      // 经度
	public double latitude;       // 纬度

	public long   timestamp;
	public long   upload_timestamp;

	public String sdatetime;
	public String client_uuid;
	public String client_name;
	public String locale;
	
	public String address;
	
	public String gps_time;


	public MPInfo4Upload()
	{
		mp_uuid        = null;
		mp_type        = null;
		locate_type    = null;
		coordinate_type= null;
		longitude      = 0;
		latitude       = 0;
		timestamp      = 0;
		upload_timestamp = 0;
		sdatetime      = null;
		client_uuid    = null;
		client_name    = null;
		locale         = null;
		
		address        = null;
		gps_time       = null;

	}

	
	/**
	 * putOpt skips a key whose value is null, so null strings are left out rather than written as
	 * JSON null, while the number fields are always written. Any JSONException, such as one from a
	 * NaN or infinite longitude or latitude, makes the method return null instead of a partly
	 * filled object.
	 */
	public JSONObject toJSONObject()
	{
		JSONObject jsob = new JSONObject();
		
		try
		{
			jsob.putOpt("mp_uuid",         mp_uuid);
			jsob.putOpt("mp_type",         mp_type);
			jsob.putOpt("locate_type",     locate_type);
			jsob.putOpt("coordinate_type", coordinate_type);
			jsob.putOpt("longitude",       longitude);
			jsob.putOpt("latitude",        latitude);
			jsob.putOpt("timestamp",       timestamp);			
			jsob.putOpt("upload_timestamp",upload_timestamp);			
			jsob.putOpt("sdatetime",       sdatetime);
			jsob.putOpt("client_uuid",     client_uuid);
			jsob.putOpt("client_name",     client_name);
			jsob.putOpt("locale",          locale);
			jsob.putOpt("address",         address);
			jsob.putOpt("gps_time",        gps_time);

		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			jsob = null;
		}
		
		return jsob;
		
	}
}

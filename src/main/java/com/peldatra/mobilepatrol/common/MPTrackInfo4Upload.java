/*
 * Upload form of one track point: an id, GPS time, coordinates, location and coordinate
 * categories, speed and timestamp. toJSONObject serialises only part of these fields.
 */
package com.peldatra.mobilepatrol.common;

import org.json.JSONException;
import org.json.JSONObject;

public class MPTrackInfo4Upload
{
	public int    id;
	public String gps_time;
	public double longitude;
	public double latitude;
	
	public String location_category;
	public String coordinate_category;
	
	public double speed;
	public long   timestamp;
	
	public MPTrackInfo4Upload()
	{
		id = 0;
		gps_time= null;
		longitude = 0;
		latitude = 0;
		location_category = null;
		coordinate_category = null;
		
		speed = 0;
		timestamp = 0;
		
	}

	/**
	 * Writes the two categories, longitude, latitude, gps_time and speed; id and timestamp are
	 * never put. Null strings are skipped, and a NaN or infinite number makes the method return
	 * null.
	 */
	public JSONObject toJSONObject()
	{
		JSONObject jsob = new JSONObject();
		
		try
		{
			jsob.putOpt("coordinate_category", coordinate_category);
			jsob.putOpt("location_category",   location_category);
			jsob.putOpt("longitude",           longitude);
			jsob.putOpt("latitude",            latitude);
			jsob.putOpt("gps_time",            gps_time);
			
			jsob.putOpt("speed",               speed);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			jsob = null;
		}
		
		return jsob;
	}
}

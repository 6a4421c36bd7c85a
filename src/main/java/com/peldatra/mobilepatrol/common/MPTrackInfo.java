package com.peldatra.mobilepatrol.common;

/**
 * status has no matching field in MPTrackInfo4Upload; timestamp has a same-named one.
 */
public class MPTrackInfo
{
	public String gps_time;
	public double longitude;
	public double latitude;
	public String location_category;
	public String coordinate_category;
	
	public double speed;
	
	public int    status;
	public long   timestamp;
	
	public MPTrackInfo()
	{
		gps_time= null;
		longitude = 0;
		latitude = 0;
		location_category = null;
		coordinate_category = null;
		
		speed = 0;
		status = 0;
		timestamp = 0;
	}

}

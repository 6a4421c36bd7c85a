/*
 * Plain mutable record of a location point: ids, locate and coordinate types, longitude and
 * latitude, address, capture and upload timestamps, status and GPS time. The constructor sets
 * every field to zero or null.
 */
package com.peldatra.mobilepatrol.common;

public class MPInfo
{
	public  long   pk_id;
	public  String mp_uuid;
	public  String mp_type;
	
	public  String locate_type;

	public  String coordinate_type;

	public  double longitude;      // 经度
	public  double latitude;       // 纬度
	public  String address;
	public  long   timestamp;
	public  long   upload_timestamp;
	public  int status;
	
	public  String gps_time;


	public MPInfo()
	{
		pk_id          = 0;
		mp_uuid        = null;
		mp_type        = null;
		locate_type    = null;
		coordinate_type= null;
		longitude      = 0;
		latitude       = 0;
		address        = null;
		timestamp      = 0;
		upload_timestamp = 0;
		status         = 0;
		gps_time       = null;

	}
}

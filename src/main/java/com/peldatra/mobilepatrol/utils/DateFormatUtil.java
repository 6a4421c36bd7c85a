/*
 * Turns a Date into display text, either with the device's locale date and time formats
 * (optionally labelling today and yesterday) or with a fixed pattern that includes seconds.
 */
package com.peldatra.mobilepatrol.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.peldatra.mobilepatrol.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtil {
	public static String getDateTimeStringWithTodayYesterday(Context context, Date dt) {
		String date_str;
		Calendar cal = Calendar.getInstance();
		
		// The zone and DST offsets of the current moment are added to both times, so day
		// boundaries fall at local midnight.
		long local_offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		// Integer division by 86,400,000 ms turns each shifted time into a day number; a current
		// day number of 19,000 and a dt day number of 18,999 give a count of 1.
		long dayCount = (System.currentTimeMillis() + local_offset) / (1000*60*60*24) - (dt.getTime() + local_offset) / (1000*60*60*24);

		// A future dt gives a negative count and falls through to the full-date branch.
		if(dayCount == 0) {
			date_str = context.getString(R.string.today) + " " + 
					DateFormat.getTimeFormat(context).format(dt);
		} else if( dayCount == 1) {
			date_str = context.getString(R.string.yesterday) + " " + 
					DateFormat.getTimeFormat(context).format(dt);
		} else {
			date_str = DateFormat.getDateFormat(context).format(dt)
					+ " " + DateFormat.getTimeFormat(context).format(dt);
		}
		return date_str;
	}
	
	public static String getDateTimeString(Context context, Date dt) {
		return DateFormat.getDateFormat(context).format(dt)
				+ " " + DateFormat.getTimeFormat(context).format(dt);
	}
	
	public static String getDateTimeStringWithSec(Context context, Date dt){
		// Fixed 24-hour pattern, independent of the device's locale format settings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(dt);
	}

}

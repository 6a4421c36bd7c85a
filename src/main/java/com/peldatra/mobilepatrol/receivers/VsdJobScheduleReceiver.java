/*
 * A wakeful broadcast receiver. On a connectivity-change broadcast, while the app's online flag is
 * set, it refreshes traffic statistics and syncs all data through the application object. Every
 * action it receives is logged.
 */
package com.peldatra.mobilepatrol.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;

public class VsdJobScheduleReceiver extends WakefulBroadcastReceiver {

	static final String TAG = "VsdJobScheduleReceiver";
	public static final String JOB_ACTION = "com.peldatra.vsmp.JOB_SCHEDULE";
	public static final String JOB_STOP_ACTION = "com.peldatra.vsmp.JOB_SCHEDULE_STOP";
	public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
	public static final String NET_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive(Context context, Intent intent) {

		String act = intent.getAction();
		MobilePatrolApp app = (MobilePatrolApp) context
				.getApplicationContext();

		// Other actions such as boot or job broadcasts only reach the log line below.
		if (act.equals(NET_ACTION) && app.online) {
			app.updateTrafficStats();
			app.sync_data("ALL");
		}

		Log.i(TAG, "recevicer action: " + intent.getAction());
	}

}

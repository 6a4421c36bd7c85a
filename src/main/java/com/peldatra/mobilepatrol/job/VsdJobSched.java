/*
 * Starts the app's periodic background work by launching ImsRtcAlarmSchedService with a start
 * action, which is the path the public scheduleJob takes using the context given to the
 * constructor. A second private path instead registers a persisted periodic JobScheduler job bound
 * to ImsJobSchedService, repeating every MQTT_KEEP_ALIVE milliseconds.
 */
package com.peldatra.mobilepatrol.job;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatra.mobilepatrol.service.ImsJobSchedService;
import com.peldatra.mobilepatrol.service.ImsRtcAlarmSchedService;

public class VsdJobSched {
    static final String TAG = "VsdJobSched";
    private Context mContext;
    private AlarmManager mAlarmManager;
    /**
     * Period for the JobScheduler path in milliseconds: 1000 * 120 = 120000 ms, two minutes.
     */
    private static final int MQTT_KEEP_ALIVE = 1000 * 120;
    public static final String ACTION_JOB_SCHEDULE = "com.peldatra.vsmp.JOB_SCHEDULE";
    
    public VsdJobSched(Context context) {
        Log.i(TAG, "=> VsdJobSched");
        mContext = context;
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }
    
    /**
     * Builds job id 0 for ImsJobSchedService that may run on any network, idle or not, charging or
     * not, and is kept across reboots through setPersisted.
     */
    private void scheduleJob_via_jobscheduler( Context context ) {
        Log.i(TAG, "enter into schedulerJob()");
        ComponentName mServiceComponent = new ComponentName(context, ImsJobSchedService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, mServiceComponent);
        builder.setPeriodic(MQTT_KEEP_ALIVE);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        builder.setPersisted(true);
        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // cancelAll drops every job this app has scheduled, not just id 0, before the new one is
        // added.
        tm.cancelAll();
        tm.schedule(builder.build());
    }

    private void scheduleJob_via_alarm( Context context) {
        // Start the Ims RTC alarm service
        Intent intent = new Intent(context, ImsRtcAlarmSchedService.class);
        intent.setAction("IMS_RTC_ALARM_SERVICE_START");
        // startService hands this intent to the service; if the service is already running it
        // receives the intent again instead of a second instance being created.
        context.startService(intent);
    }

    public void scheduleJob() {
        scheduleJob_via_alarm(mContext);
    }
}

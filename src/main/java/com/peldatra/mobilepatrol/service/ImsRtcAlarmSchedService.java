/*
 * A short-lived started service. Each start with ACTION_START registers the alarm again, and every
 * start ends with the service stopping itself, so it holds no state between starts.
 */
package com.peldatra.mobilepatrol.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Sets the repeating RTC wake-up alarm that keeps MQTT alive: every two minutes the alarm starts
 * ImsIntentService with MqttService.ACTION_START, which reaches MqttService through DummyActivity.
 */
public class ImsRtcAlarmSchedService extends Service {
    private static final String TAG = "ImsRtcAlarmSchedService";
    public static final String ACTION_START = "IMS_RTC_ALARM_SERVICE_START";
    /**
     * 120000 ms, used as both the first delay and the repeat interval.
     */
    private static final int MQTT_KEEP_ALIVE = 1000 * 120;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            Intent alarm_intent = new Intent(this, ImsIntentService.class);
            alarm_intent.setAction(MqttService.ACTION_START);
            // FLAG_UPDATE_CURRENT with the same request code reuses one PendingIntent, so a new
            // start replaces the alarm instead of adding a second one.
            PendingIntent pi = PendingIntent.getService(this, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at wall-clock times; the first alarm fires two minutes
            // from now.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MQTT_KEEP_ALIVE,
                    MQTT_KEEP_ALIVE, pi);
            Log.i(TAG, "MQTT keep-alive alarm set");
        }
        // stopSelf(startId) stops the service only if no later start has arrived, and
        // START_NOT_STICKY keeps a killed service from restarting without a new intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * An IntentService that runs each queued intent on its worker thread. For each one it opens
 * DummyActivity in a new task with the same action, then releases the wake lock tied to the
 * intent.
 */
package com.peldatra.mobilepatrol.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.peldatra.mobilepatrol.DummyActivity;
import com.peldatra.mobilepatrol.receivers.VsdJobScheduleReceiver;

public class ImsIntentService extends IntentService {
    private static final String TAG = "ImsIntentService";
    
    public ImsIntentService() {
        super("ImsIntentService");
        Log.i(TAG, "=>ImsIntentService" );
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created" );
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed" );
    }
    @Override
    protected void onHandleIntent(Intent arg0) {
        Log.i(TAG, "IntentService Thread\ufffd?" + Thread.currentThread().getId());
        Intent myIntent = new Intent(this, DummyActivity.class);
        // Required to start an activity from a service context, which has no task of its own.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.setAction(arg0.getAction());
        startActivity(myIntent);
        
        // Must come after the work so the device stays awake until the activity has been started.
        // It is a no-op if the intent carried no wake lock.
        VsdJobScheduleReceiver.completeWakefulIntent(arg0);
    }
}

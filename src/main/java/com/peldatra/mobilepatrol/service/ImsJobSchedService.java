/*
 * A JobService that queues each started job's parameters and opens DummyActivity. The job is
 * reported as still running until callJobFinished takes the oldest queued job and tells the
 * scheduler it is done. onStopJob drops the job from the queue and asks for it to be rescheduled.
 * scheduleJob hands a JobInfo to the system JobScheduler.
 */
package com.peldatra.mobilepatrol.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatra.mobilepatrol.DummyActivity;

import java.util.LinkedList;

public class ImsJobSchedService extends JobService {
    private static final String TAG = "ImsSchedService";
    public static final String ACTION_JOB_SCHEDULE  =
            "com.peldatra.vsmp.JOB_SCHEDULE";
    /**
     * Jobs that have started but are not yet finished, oldest first.
     */
    private final LinkedList<JobParameters> jobParamsQueue = new
            LinkedList<JobParameters>();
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills a service started this way, it is not recreated.
        return START_NOT_STICKY;
    }
    @Override
    public boolean onStartJob(JobParameters params) {
        jobParamsQueue.add(params);
        Log.i(TAG, "onStartJob: " + params.getJobId());
        Intent myIntent = new Intent(this, DummyActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
        // True tells the scheduler the work continues elsewhere, so the job holds until
        // jobFinished is called.
        return true;
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        jobParamsQueue.remove(params);
        Log.i(TAG, "on stop job: " + params.getJobId());
        // True asks the system to reschedule the job it stopped.
        return true;
    }
    public void scheduleJob(JobInfo t) {
        Log.d(TAG, "Scheduling job");
        JobScheduler tm =
                (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.schedule(t);
        
    }
    /**
     * When work has finished, client calls the service's callback to tell the scheduler it
     * has finished so the wake lock can be released.
     */
    public boolean callJobFinished() {
        // Takes the oldest started job, or null when none is pending. After two starts, the first
        // call finishes the first job.
        JobParameters params = jobParamsQueue.poll();
        boolean jobRunning = (params != null);
        if (jobRunning) {
            // we don't want to reschedule the job.
            jobFinished(params, false);
        }
        return jobRunning;
    }
}

/*
 * Tests the app's MQTT side against the test server. It covers delivery of a message to the
 * logged-in user, the repeating keep-alive alarm and its chain of components, publishing, and
 * start commands arriving while another thread holds the service's monitor. Connection changes are
 * counted from the MQTT_ONLINE_STATE_CHANGE broadcasts the app has sent. The mqtt controller
 * receives each start intent that the tests build or capture.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatra.mobilepatrol.service.ImsIntentService;
import com.peldatra.mobilepatrol.service.ImsRtcAlarmSchedService;
import com.peldatra.mobilepatrol.service.MqttService;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class MqttTest extends AppTestBase {
    @Test
    public void aMessageToTheUserIsSavedNotifiedAndCounted() throws Exception {
        // The main screen is built with the intent loginWithMqtt returns, so the badge starts
        // hidden before any message.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loginWithMqtt()).setup().get();
        TextView badge = (TextView) main.findViewById(R.id.message_unread_count);
        assertEquals(View.GONE, badge.getVisibility());

        // A message addressed to guard1. The test waits for the badge because delivery happens off
        // the test thread.
        server.send(new JSONObject().put("user", "guard1").put("title", "Gate 3 open").put("content", "Close it"), "127.0.0.1");
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // The Inbox button is the first child of the badge's parent; a higher z keeps the count
        // drawn on top of it.
        View inbox = ((ViewGroup) badge.getParent()).getChildAt(0);
        assertTrue("the count draws above the Inbox button", badge.getZ() > inbox.getZ());
        Cursor c = app.getDbHelper().getReadableDatabase().query("messages", null, "title = ? and message_content = ?",
                new String[] {"Gate 3 open", "Close it"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // The first notification posted must open MainActivity when tapped.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theKeepAliveAlarmPingsAConnectedClientAndReconnectsALostOne() {
        loginWithMqtt();
        Intent sched = shadowOf(app).getNextStartedService();
        assertEquals(ImsRtcAlarmSchedService.ACTION_START, sched.getAction());
        Robolectric.buildService(ImsRtcAlarmSchedService.class, sched).create().startCommand(0, 1);
        // The scheduler must set a repeating RTC_WAKEUP alarm every 120000 ms, which is two
        // minutes. Its saved intent is what the test fires by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(120000, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        // Firing while connected must produce at least one more state broadcast and leave the
        // client online.
        int states = onlineStates();
        fire(fired);
        waitFor(() -> onlineStates() > states);
        assertTrue("the pinged client stays connected", app.mqtt_online);

        // Without a network, a fire must mark the client offline at once. drainTasks lets queued
        // work finish before the network returns and the next fire reconnects.
        setNetwork(-1);
        fire(fired);
        assertTrue(!app.mqtt_online);
        drainTasks();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        fire(fired);
        waitFor(() -> app.mqtt_online);
    }

    @Test
    public void aPublishedMessageKeepsTheConnection() throws Exception {
        loginWithMqtt();
        int states = onlineStates();
        mqtt.withIntent(new Intent(app, MqttService.class).setAction(MqttService.ACTION_PUBLISH)
                .putExtra("topic", "MP-DEVICE/101").putExtra("message", "on patrol").putExtra("qos", 1)).startCommand(0, 2);
        // After a second of sleep and a drain of queued tasks, an unchanged broadcast count means
        // the publish caused no connection change.
        Thread.sleep(1000);
        drainTasks();
        assertEquals("no connection lost", states, onlineStates());
    }

    @Test
    public void aStartDoesNotWaitWhileAConnectHoldsTheService() throws Exception {
        login("guard1", "secret1", "Demo Security");
        Intent start = nextMqttStart();
        mqtt = Robolectric.buildService(MqttService.class, start).create();
        MqttService service = mqtt.get();
        // The latch ensures the helper thread already holds the service's monitor before the
        // starts are sent. Both starts must return within one second although the hold lasts
        // three, and the client must still come online afterwards.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (service) { // as a slow connect does
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        held.await();
        long begin = System.currentTimeMillis();
        mqtt.startCommand(0, 1);
        mqtt.withIntent(start).startCommand(0, 2); // the start that the connectivity broadcast sends
        assertTrue(System.currentTimeMillis() - begin < 1000);
        waitFor(() -> app.mqtt_online);
    }

    /** What the alarm starts: ImsIntentService opens DummyActivity, which passes the action to MqttService. */
    private void fire(Intent alarm) {
        // IntentService handles the intent on a worker thread, hence the wait for the started
        // activity. Creating DummyActivity is enough for it to start MqttService, and that start
        // intent then goes to the controller.
        Robolectric.buildService(ImsIntentService.class, alarm).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dummy = shadowOf(app).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        Intent start = shadowOf(Robolectric.buildActivity(DummyActivity.class, dummy).create().get()).getNextStartedService();
        assertEquals(MqttService.ACTION_START, start.getAction());
        mqtt.withIntent(start).startCommand(0, 2);
    }

    private int onlineStates() {
        // Counts every state-change broadcast sent so far. Tests compare a count taken before an
        // action with one taken after, so a rise means the connection state changed.
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += MqttService.MQTT_ONLINE_STATE_CHANGE.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** Waits until the service's earlier background tasks (run one at a time) have finished. */
    private static void drainTasks() {
        // AsyncTask.execute runs tasks one at a time in submission order, so this empty task
        // finishes only after those queued before it. onPostExecute runs on the main thread and
        // sets the one-element flag, which the anonymous class can write.
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }

            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }
}

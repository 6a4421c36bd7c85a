/*
 * Shared Robolectric setup that runs the app against a PatrolServer started on this machine. The
 * static server field is filled once by startServer, and its null check keeps it from being
 * started again while the field holds it. Before each test the app is online on Wi-Fi, with a
 * default host row pointing at 127.0.0.1. Helpers log in through the launcher's form, run the
 * queued MqttService start, and wait on conditions by idling the main looper while server and MQTT
 * work run on real threads. The after-hook destroys MqttService only when a test stored its
 * controller in mqtt, as loginWithMqtt does.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.service.MqttService;
import com.peldatra.patrolserver.PatrolServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs the app against the patrol server stand-in on this machine, reached through host 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by every subclass; it is set by startServer and never stopped here.
     */
    protected static PatrolServer server;
    protected MobilePatrolApp app;
    /**
     * Set by loginWithMqtt; stopMqtt destroys the service after each test when this is non-null.
     */
    protected ServiceController<MqttService> mqtt;

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses a running server instead of starting a second one over the same data directory.
        if (server == null) {
            server = PatrolServer.start(new File("target/patrol-server-test"));
        }
    }

    @Before
    public void setUpApp() {
        app = (MobilePatrolApp) RuntimeEnvironment.getApplication();
        // Every test begins online on Wi-Fi; tests that need to be offline call setNetwork(-1)
        // themselves.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        SQLiteDatabase db = app.getMasterDbHelper().getWritableDatabase();
        ContentValues off = new ContentValues();
        off.put("is_default", false);
        // An update with a null where clause touches every row, so after the insert below the new
        // row is the only default host.
        db.update("hosts", off, null, null);
        ContentValues host = new ContentValues();
        host.put("name", "Local patrol server");
        host.put("addr", "127.0.0.1");
        host.put("is_default", true);
        db.insert("hosts", "_id", host);
        app.get_default_host();
    }

    @After
    public void stopMqtt() {
        if (mqtt != null) {
            mqtt.destroy();
        }
    }

    /** Makes Wi-Fi or mobile data the connected network, or none for -1. */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network entries are rebuilt each time and at most one matches type, so for -1 both
        // are disconnected.
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, type);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, type);
        // The active network is the Wi-Fi entry for TYPE_WIFI and null for any negative type;
        // otherwise it is the mobile entry, which is connected only when type is TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi : type < 0 ? null : mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    private static NetworkInfo info(int type, int connected) {
        boolean on = type == connected;
        // The detailed and coarse states always agree, and the network is marked available even
        // when it is disconnected; for example, info(TYPE_MOBILE, TYPE_WIFI) gives a disconnected
        // mobile entry.
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Logs in through the launcher's form and returns the launcher once it has finished. */
    protected FlashScreenActivity login(String name, String password, String company) {
        // setup() runs create, start and resume, so the form's views exist before the fields are
        // filled.
        ActivityController<FlashScreenActivity> c = Robolectric.buildActivity(FlashScreenActivity.class).setup();
        final FlashScreenActivity flash = c.get();
        ((EditText) flash.findViewById(R.id.login_name)).setText(name);
        ((EditText) flash.findViewById(R.id.login_password)).setText(password);
        ((EditText) flash.findViewById(R.id.login_company)).setText(company);
        flash.findViewById(R.id.login_button).performClick();
        // The login counts as finished once the button is enabled again; if the click never
        // disabled it, this wait returns at once.
        waitFor(() -> flash.findViewById(R.id.login_button).isEnabled());
        return flash;
    }

    /** Logs in as guard1 and opens the main screen that the launcher starts. */
    protected ActivityController<MainActivity> loginToMain() {
        FlashScreenActivity flash = login("guard1", "secret1", "Demo Security");
        Intent main = shadowOf(flash).getNextStartedActivity();
        // The first activity the launcher started must be MainActivity, or the test fails here.
        assertTrue("login opens the main screen", main != null && main.getComponent().getClassName().equals(MainActivity.class.getName()));
        // Empties the queue of started services without running any of them, so later reads of the
        // queue see only new starts.
        while (shadowOf(flash).getNextStartedService() != null) {
            // the launcher also starts MqttService and the keep-alive service
        }
        // Building MainActivity from the launcher's own intent passes on whatever the launcher put
        // in it.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Logs in as guard1, runs the MqttService start that the launcher asks for until it is connected; returns the main screen's intent. */
    protected Intent loginWithMqtt() {
        FlashScreenActivity flash = login("guard1", "secret1", "Demo Security");
        // create() then startCommand(flags 0, startId 1) runs the service with the intent the app
        // queued rather than a fresh one.
        mqtt = Robolectric.buildService(MqttService.class, nextMqttStart()).create().startCommand(0, 1);
        // The service connects off the main thread; waitFor keeps idling the looper until it
        // reports being online.
        waitFor(() -> app.mqtt_online);
        return shadowOf(flash).getNextStartedActivity();
    }

    /** The next start of MqttService that the app asked for. */
    protected Intent nextMqttStart() {
        Intent i;
        do {
            // Discards queued starts of other services; if the queue runs out first, i is null and
            // getComponent throws a NullPointerException.
            i = shadowOf(app).getNextStartedService();
        } while (!i.getComponent().getClassName().equals(MqttService.class.getName()));
        return i;
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline uses the wall clock rather than the paused looper clock, because the
        // awaited work runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-thread work that background threads have posted, such as callbacks and
            // view updates.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A 20 ms real sleep between polls gives background threads time to run, allowing
                // about 1000 polls before the deadline.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after success runs work posted together with the change, so the caller
        // asserts on settled views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The records that the server stored for guard1 with the given record type. */
    protected static int serverRecords(String recordType) {
        try {
            JSONArray all = server.records("guard1");
            int n = 0;
            for (int i = 0; i < all.length(); i++) {
                // optJSONObject yields null for a missing or non-object field, so records without
                // a body or mpinfo_detail are skipped rather than failing.
                JSONObject body = all.getJSONObject(i).optJSONObject("body");
                JSONObject detail = body == null ? null : body.optJSONObject("mpinfo_detail");
                if (detail != null && recordType.equals(detail.optString("record_type"))) {
                    n++;
                }
            }
            return n;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

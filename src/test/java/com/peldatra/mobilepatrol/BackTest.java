/*
 * Covers coming back to the app. After a time offline, a connectivity broadcast must upload a
 * record saved while offline and write the WiFiRxBytes preference. After the home key, restarting
 * MainActivity must open the splash screen without its login form; the splash then finishes by
 * itself while MainActivity keeps running.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.peldatra.mobilepatrol.common.MPInfoDetail;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BackTest extends AppTestBase {

    @Test
    public void networkBackSyncsTheRecordsKeptOffline() {
        login("guard1", "secret1", "Demo Security");
        // Waiting for the login's own sync to end keeps its uploads out of the before count.
        waitFor(() -> !app.synchronizing);
        // Offline from here on, so the TEXT detail saved below stays on the device.
        setNetwork(-1);
        app.mp_uuid = app.getMpInfoUUID();
        app.create_mpinfo();
        MPInfoDetail text = new MPInfoDetail();
        // The detail carries the same mp_uuid as the mpinfo created for it just above.
        text.mp_uuid = app.mp_uuid;
        text.record_type = "TEXT";
        text.content = "Window broken at gate 2".getBytes();
        // The timestamp is in whole seconds.
        text.timestamp = System.currentTimeMillis() / 1000;
        app.save_mpinfo_detail(text);
        int before = serverRecords("TEXT");
        // Removing WiFiRxBytes lets the last assertion prove that the reconnect wrote it again.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().remove("WiFiRxBytes").commit();

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Changing the shadow network sends no broadcast, so the app's receiver is told
        // explicitly.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until the server holds one TEXT record more than before the reconnect.
        waitFor(() -> serverRecords("TEXT") == before + 1);
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).contains("WiFiRxBytes"));
    }

    @Test
    public void homeAndBackShowsTheSplashThenTheMainScreen() {
        ActivityController<MainActivity> main = loginToMain();
        // Emptying the queue makes the splash start read below come from the restart, not from
        // MainActivity's first start.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the main screen opened when it started
        }
        // The broadcast the system sends when Home is pressed; MainActivity must react to it
        // before the restart below.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the task and returning to it; this restart is what makes MainActivity start the
        // splash.
        main.pause().stop().restart().start().resume();

        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FlashScreenActivity.class.getName(), splash.getComponent().getClassName());
        FlashScreenActivity flash = Robolectric.buildActivity(FlashScreenActivity.class, splash).setup().get();
        assertEquals(View.GONE, flash.findViewById(R.id.login_form).getVisibility());
        assertFalse(flash.isFinishing());
        // Advances the paused looper clock 1.5 s; within that the splash must finish on its own
        // while MainActivity stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(flash.isFinishing());
        assertFalse(main.get().isFinishing());
    }
}

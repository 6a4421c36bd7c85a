/*
 * Covers the inbox and favourites screens fed by messages the server pushes over MQTT. The tests
 * check newest-first order and a picture fetched after its row appears. They also check that a
 * message is collected only once, that upgrade notices are kept only when newer than the app and
 * their downloaded file is checked, and that the header warns while MQTT is offline. Each test
 * logs in with loginWithMqtt and counts rows in the app's tables. It inspects list rows laid out
 * at 480 by 1600 px, where position 0 is the header.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The inbox and favorites lists, fed by messages that the patrol server sends over MQTT. */
@Config(shadows = {DownloadShadows.Manager.class, DownloadShadows.Request.class})
public class InboxTest extends AppTestBase {
    // Only recorded in download requests; the shadow DownloadManager fetches nothing.
    private static final String APK_URL = "http://127.0.0.1:9908/mpapp.apk";

    private void send(JSONObject message, int messagesAfter) throws Exception {
        server.send(message, "127.0.0.1");
        // Waits until the messages table holds the expected total, which shows the push was
        // stored.
        waitFor(() -> count("messages") == messagesAfter);
    }

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(app.getDbHelper().getReadableDatabase(), table);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.MessagelistView);
    }

    /** Rows below the net-warning header. */
    private static int rows(ListView list) {
        // Minus one for the header, which the adapter counts at position 0.
        return list.getAdapter().getCount() - 1;
    }

    /** Row i as the shown list has it: a list binds its rows again only when its adapter reports a change. */
    private static View row(ListView list, int i) {
        int exactly = View.MeasureSpec.EXACTLY;
        // Forcing measure and layout at 480 × 1600 px gives the list children for its rows; i + 1
        // skips the header.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(1600, exactly));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(i + 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JSONObject message(String title) throws Exception {
        // The content is the title followed by " text", for example "First text".
        return new JSONObject().put("user", "guard1").put("title", title).put("content", title + " text");
    }

    private MPMessageInCursorListActivity openInbox() {
        return Robolectric.buildActivity(MPMessageInCursorListActivity.class).setup().get();
    }

    @Test
    public void inboxListsNewestFirstShowsFetchedPictureAndRefreshes() throws Exception {
        Intent mainIntent = loginWithMqtt();
        send(message("First"), 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // InMessage(null) must start the inbox, which is read from the started activities next.
        main.InMessage(null);
        Activity inbox = Robolectric.buildActivity(MPMessageInCursorListActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView list = list(inbox);
        assertEquals(1, rows(list));

        // Waiting for the next whole second gives Second a later stamp than First, so the order is
        // decided by time.
        long second = System.currentTimeMillis() / 1000;
        waitFor(() -> System.currentTimeMillis() / 1000 > second); // the server stamps whole seconds
        CountDownLatch fetch = new CountDownLatch(1);
        // While the latch holds, the row must appear with its picture gone; hold gives up after 20
        // s, so the executor is not blocked for longer.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> hold(fetch)); // the app's picture fetch waits behind this
        server.send(message("Second").put("image", "checkpoint.png"), "127.0.0.1");
        waitFor(() -> rows(list) == 2);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.message_picture).getVisibility());
        fetch.countDown();
        waitFor(() -> row(list, 0).findViewById(R.id.message_picture).getVisibility() == View.VISIBLE);
        assertEquals("Second", text(row(list, 0), R.id.title));
        assertEquals("First", text(row(list, 1), R.id.title));
        ImageView picture = (ImageView) row(list, 0).findViewById(R.id.message_picture);
        assertEquals(32, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.message_picture).getVisibility());
    }

    private static void hold(CountDownLatch latch) {
        try {
            // An await with a timeout returns after 20 s even if the latch is never counted down.
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void collectedMessageIsInFavoritesOnceUntilRemoved() throws Exception {
        loginWithMqtt();
        send(message("Keep"), 1);
        MPMessageInCursorListActivity inbox = openInbox();
        View collect = row(list(inbox), 0).findViewById(R.id.message_collect_button);
        collect.performClick();
        // A second click on the same message must not add a second favourite.
        collect.performClick();
        assertEquals(1, count("collection"));

        shadowOf(inbox).clickMenuItem(R.id.menu_message_favorite);
        Activity favorites = Robolectric.buildActivity(MPMessageInFavoriteCursorListActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        ListView list = list(favorites);
        assertEquals(1, rows(list));
        assertEquals("Keep", text(row(list, 0), R.id.title));
        // In favourites the same button reads as remove.
        assertEquals(app.getString(R.string.message_remove_collected), text(row(list, 0), R.id.message_collect_button));
        row(list, 0).findViewById(R.id.message_collect_button).performClick();
        // Lets the removal reach the list before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(list));
        assertEquals(0, count("collection"));
        // Removing a favourite keeps the message in the inbox.
        assertEquals(1, rows(list(inbox)));
    }

    @Test
    public void newerUpgradeIsListedDownloadedRemovedAndItsFileVerified() throws Exception {
        loginWithMqtt();
        JSONObject upgrade = new JSONObject().put("apk_upgrade", true).put("target_url", APK_URL);
        // The same JSONObject is reused, and each put replaces content; version 1 is not newer
        // than the app, so nothing is stored and the next send waits for exactly one message.
        server.send(upgrade.put("content", version(1)), "127.0.0.1"); // not newer than the app's 1: dropped
        send(upgrade.put("content", version(2)), 1);
        MPMessageInCursorListActivity inbox = openInbox();
        ListView list = list(inbox);
        assertEquals(1, rows(list));
        assertEquals(app.getString(R.string.found_new_version) + "2.0", text(row(list, 0), R.id.content));
        // Ten text bytes cannot be parsed as a package, so the download ends with the
        // invalid-package toast and removes the message.
        assertEquals(app.getString(R.string.upgrade_invalid_package), download(list, "not an apk".getBytes()));

        // Version 3 arrives after the first notice was removed, so the list has one row again.
        server.send(upgrade.put("content", version(3)), "127.0.0.1");
        waitFor(() -> rows(list) == 1);
        // the app's own resource package: this package at its own version 1
        byte[] sameVersion = Files.readAllBytes(Paths.get("target/resources.ap_"));
        // A valid package that is not newer gives the already-newest toast, and no installer is
        // started.
        assertEquals(app.getString(R.string.upgrade_version_alread_is_newest), download(list, sameVersion));
        assertNull(shadowOf(inbox).getNextStartedActivity());
    }

    private static String version(int code) throws Exception {
        // For example, version(2) gives version_code 2 and version_name "2.0", the name the row
        // shows after found_new_version.
        return new JSONObject().put("version_code", code).put("version_name", code + ".0").toString();
    }

    /** Taps the first row's download, lets DownloadManager finish it with the given file and returns the toast. */
    private String download(ListView list, byte[] file) throws Exception {
        row(list, 0).findViewById(R.id.message_download_button).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
        // The inbox keeps the download id under MPApkDownloadId in the default preferences.
        long id = PreferenceManager.getDefaultSharedPreferences(app).getLong("MPApkDownloadId", 0);
        DownloadManager.Request request = dm.getRequest(id);
        assertEquals(APK_URL, shadowOf(request).getUri().toString());
        // The destination must be DOWNLOAD/mpapp.apk under external storage, the file written
        // next.
        assertEquals(Uri.fromFile(DownloadShadows.apkFile()), shadowOf(request).getDestination());

        Files.write(DownloadShadows.apkFile().toPath(), file);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The shadow sends no completion broadcast, so the test sends ACTION_DOWNLOAD_COMPLETE
        // with the id itself.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever the file held, the upgrade message is deleted from both the table and the list.
        assertEquals(0, rows(list));
        assertEquals(0, count("messages"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void headerWarnsWhileMqttIsOffline() {
        loginWithMqtt();
        ListView list = list(openInbox());
        // Position 0 of the adapter is the header; the test keeps this one view and expects the
        // app to update it in place.
        View header = list.getAdapter().getView(0, null, list);
        View warning = header.findViewById(R.id.net_warning_container);
        assertEquals(View.GONE, warning.getVisibility());

        setNetwork(-1);
        connectivityChanged();
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.net_warning), ((TextView) header.findViewById(R.id.net_warning_text)).getText().toString());
        CountDownLatch disconnected = new CountDownLatch(1); // the service's tasks run one after another
        // The count-down runs only after the service's queued disconnect work, so going back
        // online starts from a settled state.
        AsyncTask.SERIAL_EXECUTOR.execute(disconnected::countDown);
        waitFor(() -> disconnected.getCount() == 0);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        connectivityChanged();
        waitFor(() -> warning.getVisibility() == View.GONE);
    }

    /** Tells the app that the network changed; MqttService's receiver asks the service to start. */
    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records service starts without running them, so the queued intent is
        // delivered by hand to the service already created.
        mqtt.get().onStartCommand(nextMqttStart(), 0, 1);
    }
}

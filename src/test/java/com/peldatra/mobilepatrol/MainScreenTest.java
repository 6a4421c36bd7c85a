/*
 * Logs a guard in, then presses the main screen's buttons and feeds it camera frames, NFC intents,
 * GPS fixes and network changes. Each test checks the local mp_info_detail table and the records
 * held by the test server. The usual check is uploaded(): record() reads the newest local row of a
 * type, onServer() looks for both halves of it on the server, and the test then waits for the
 * row's status to read uploaded. Tests that use the main screen call open() first. menu() and
 * open(from, screen) follow a started intent into the next screen and build it.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.camera.CameraManager;
import com.peldatra.mobilepatrol.app.MobilePatrolApp;
import com.peldatra.mobilepatrol.pageslidingtabtrip.MkOfflineMapSlidingTabActivity;
import com.peldatra.mobilepatrol.sqlite.DataDefine;
import com.peldatra.mobilepatrol.utils.DateFormatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The main screen's jobs and the screens of its menu (records list, settings). */
public class MainScreenTest extends AppTestBase {
    /**
     * Set by open() and kept so a test can drive the main screen's lifecycle and hand it new
     * intents.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only by the records-list test; icon() reads its adapter, so icon() works only after rows
     * is assigned.
     */
    private ListView rows;

    /** Clicks the view that shows this text. */
    private static void press(Activity a, int text) {
        // The search starts at the window's decor view, so it covers every view the activity has
        // laid out, not just its content view.
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull(a.getString(text), v);
        v.performClick();
    }

    /**
     * Depth-first search from v for the first TextView whose text equals the given string.
     * contentEquals compares characters, so a styled label still matches. The loop stops at the
     * first hit. If nothing matches, the method returns null, which press() reports with the text
     * as the failure message.
     */
    private static View find(View v, String text) {
        View found = v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    private static void answer(int button) {
        // The click is followed by an idle of the main looper, so that work the click posts has
        // run before the test checks its effects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest saved record of the type: {mp_uuid, content, status, card_name}, or null. */
    private String[] record(String type) {
        // Sorting by _id descending puts the latest insert first. The blob becomes a String in the
        // platform default charset, and try-with-resources closes the cursor whether or not a row
        // was found.
        try (Cursor c = app.getDbHelper().getReadableDatabase().query("mp_info_detail", new String[] {"mp_uuid",
                "content_blob", "status", "card_name"}, "record_type=?", new String[] {type}, null, null, "_id DESC")) {
            return c.moveToFirst() ? new String[] {c.getString(0), new String(c.getBlob(1)), c.getString(2), c.getString(3)} : null;
        }
    }

    /** "TYPE:content" of the record once the server holds both its parts (SEND_MPINFO and _DETAIL), else null. */
    private static String onServer(String mpUuid) {
        // Walks every record the server holds for guard1 and tracks the two halves separately. If
        // several mpinfo_detail entries carry this uuid, the last one wins. A detail without its
        // mpinfo still yields null. JSON errors are rethrown unchecked, so callers and lambdas
        // need not declare them.
        try {
            JSONArray all = server.records("guard1");
            boolean info = false;
            String detail = null;
            for (int i = 0; i < all.length(); i++) {
                JSONObject body = all.getJSONObject(i).optJSONObject("body");
                JSONObject m = body == null ? null : body.optJSONObject("mpinfo");
                JSONObject d = body == null ? null : body.optJSONObject("mpinfo_detail");
                info |= m != null && mpUuid.equals(m.optString("mp_uuid"));
                if (d != null && mpUuid.equals(d.optString("mp_uuid"))) {
                    detail = d.getString("record_type") + ":" + new String(Base64.decode(d.getString("contentBase64"), 0));
                }
            }
            return info ? detail : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The newest record of the type holds the content, reaches the server and is marked uploaded. */
    private void uploaded(String type, String content) {
        // The uuid is read once and reused. The content is checked locally before any waiting; the
        // test then waits for the server copy first and for the local status second.
        String[] r = record(type);
        assertEquals(content, r[1]);
        waitFor(() -> (type + ":" + content).equals(onServer(r[0])));
        waitFor(() -> String.valueOf(DataDefine.STATE_UPLOADED).equals(record(type)[2]));
    }

    /** Logs in, opens the main screen and lets its first sync end. */
    private void open() {
        controller = loginToMain();
        main = controller.get();
        // Waiting until synchronizing is false keeps the first sync from racing with what the test
        // inserts or sends next.
        waitFor(() -> !app.synchronizing);
    }

    @Test
    public void sosIsSavedAndSentOnConfirmOnlyAndNotTwiceWithinFiveSeconds() {
        open();
        press(main, R.string.btn_sos);
        // The cancelled dialog is kept so the next press can be shown to open a different one.
        // Cancelling must leave no PANIC record.
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(record("PANIC"));

        press(main, R.string.btn_sos);
        AlertDialog confirmed = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(cancelled, confirmed);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A press right after confirming opens no new dialog: the latest dialog is still the
        // confirmed one. This is the five-second guard in the test's name.
        press(main, R.string.btn_sos);
        assertSame(confirmed, ShadowAlertDialog.getLatestAlertDialog());
        uploaded("PANIC", "PANIC");
    }

    @Test
    public void qrCheckInSavesAndSendsTheCodeOfTheFirstFrameThatHoldsOne() throws Exception {
        open();
        press(main, R.string.btn_qrcode);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // A 640 × 480 frame in the YUV 4:2:0 layout the buffer size implies: 307200 luma bytes
        // followed by 153600 chroma bytes. Filled with a single value it holds no code, so the
        // capture screen keeps running and nothing is saved.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        shadowOf(CameraManager.get().getCamera()).invokePreviewCallback(frame);
        assertFalse(capture.isFinishing());
        assertNull(record("QRCODE"));

        String text = "CP-" + System.nanoTime();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Only the luma plane is redrawn. The 300 × 300 code is centred, since (640 − 300) / 2 =
        // 170 and (480 − 300) / 2 = 90. For example, i = 90 × 640 + 170 maps to x = 0, y = 0, the
        // code's top-left module. Set modules become 0 and everything else 255.
        for (int i = 0; i < 640 * 480; i++) {
            int x = i % 640 - 170, y = i / 640 - 90;
            frame[i] = (byte) (x >= 0 && x < 300 && y >= 0 && y < 300 && code.get(x, y) ? 0 : 255);
        }
        shadowOf(CameraManager.get().getCamera()).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals(text, app.last_qrcode);
        // The capture screen was built on its own, so its result code and intent are handed back
        // to the main screen by hand.
        shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        uploaded("QRCODE", text);
    }

    @Test
    public void nfcTagIsSavedWithItsIdAndCardNameAndSent() {
        // NFC is enabled and switched on before open(), so it is in place when the main screen
        // starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        open();
        // A checkpoint row for guard1 whose card_mark matches the tag id; the saved NFC record
        // must take its card_name from this row.
        ContentValues point = new ContentValues();
        point.put("user_name", "guard1");
        point.put("card_mark", "04A12B");
        point.put("card_name", "North gate");
        app.getDbHelper().getWritableDatabase().insert("download_site_point", null, point);

        // The id bytes 04 A1 2B, written as upper-case hex, give 04A12B. That is the card_mark
        // planted above and the content expected on the server.
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, 0x2B}, new int[0], new Bundle[0], 0L);
        // newIntent delivers the discovered tag to the already running main screen.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("North gate", record("NFC")[3]);
        uploaded("NFC", "04A12B");
    }

    @Test
    public void checkOutSavesTheRecordLogsOutAndLeaves() {
        open();
        press(main, R.string.btn_checkout);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(record("CHECKOUT"));
        assertFalse(app.online);
        assertTrue(main.isFinishing());
    }

    @Test
    public void torchTurnsOnAndOffAndTheMapFollowsFixesUnlessTheLocateButtonStopsIt() {
        open();
        press(main, R.string.btn_torch);
        Camera camera = CameraManager.get().getCamera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        press(main, R.string.btn_torch);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // Turning the torch off must also release the camera that turning it on used.
        assertTrue(shadowOf(camera).isReleased());

        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The first fix must move both the camera target and the map's single marker to it.
        fix(22.5, 114.1);
        assertEquals("22.5,114.1", at(map[0].getCameraPosition().target));
        assertEquals(1, map[0].getMarkers().size()); // the marker moves, not one more each fix
        assertEquals("22.5,114.1", at(map[0].getMarkers().get(0).getPosition()));

        // The first click on the locate button stops following: a later fix neither moves the
        // camera nor adds markers. The second click resumes following and recentres on the newest
        // fix.
        main.findViewById(R.id.location_id).performClick();
        int markers = map[0].getMarkers().size();
        fix(22.6, 114.2);
        assertEquals("22.5,114.1", at(map[0].getCameraPosition().target));
        assertEquals(markers, map[0].getMarkers().size());
        main.findViewById(R.id.location_id).performClick();
        assertEquals("22.6,114.2", at(map[0].getCameraPosition().target));
    }

    /** A GPS fix, past the 2 s that the screen asks between updates. */
    private void fix(double lat, double lng) {
        // Three seconds of idle clock keep successive fixes further apart than the screen's
        // minimum interval. The fix is stamped with the current elapsed realtime, and the final
        // idle runs the callbacks it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String at(LatLng p) {
        // Joins the coordinates with a comma so a position compares as one string, for example
        // 22.5,114.1.
        return p.latitude + "," + p.longitude;
    }

    @Test
    public void inboxButtonClearsTheBadgeAndOpensTheInbox() {
        // The unread count is stored before login, so the badge shows 3 the first time the main
        // screen draws it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(DataDefine.UNREAD_MESSAGE_COUNT, 3).commit();
        open();
        TextView badge = (TextView) main.findViewById(R.id.message_unread_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        press(main, R.string.btn_inbox);
        assertEquals(MPMessageInCursorListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The badge is only seen cleared after a pause and resume, so the cleared count takes
        // effect when the screen returns to the front.
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    // The screens of the menu

    private <T extends Activity> T menu(int item, Class<T> screen) {
        // Clicks the options item, then follows and builds the screen it started.
        shadowOf(main).clickMenuItem(item);
        return open(main, screen);
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent, so each started screen can be followed once.
        // setup() then takes the new screen through its lifecycle up to visible before it is
        // checked not to be finishing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        assertFalse(a.isFinishing());
        return a;
    }

    @Test
    public void recordsListShowsAllNewestFirstFiltersByStatusOpensPhotosAndPlaysVoice() throws Exception {
        open();
        setNetwork(-1); // no sync: the records keep the status given here
        long now = System.currentTimeMillis();
        File photo = new File(app.getFilesDir(), "photo.png");
        // A real 160 × 120 PNG in the app's files, so the list has an image to load for the photo
        // row.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String voice = new File(app.getFilesDir(), "voice.amr").getPath();
        // The voice file exists only as registered media info with a 2500 ms duration, which the
        // list shows as the whole-second title Voice  2".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2500, 0));
        // Saved 3, 2 and 1 seconds back, so VOICE is newest and QRCODE oldest. Statuses 1, 2 and 0
        // must show as uploaded, uploading and not uploaded, matching the colours below.
        save("QRCODE", "CP-7", 1, now - 3000);
        save("PHOTO", photo.getPath(), 2, now - 2000);
        save("VOICE", voice, 0, now - 1000);

        MPMessageOutCursorListActivity list = menu(R.id.menu_item_message_list, MPMessageOutCursorListActivity.class);
        rows = (ListView) list.findViewById(R.id.MessagelistView);
        assertEquals(3, rows.getAdapter().getCount());
        // Row i is the record saved (i + 1) seconds ago. The photo row has no resource icon to
        // compare, because it shows a thumbnail instead.
        String[] titles = {"Voice  2\"", "Photo", "CP-7"};
        int[] icons = {R.drawable.voice, 0, R.drawable.qr_code};
        int[] colours = {R.color.not_upload_bg, R.color.uploading_bg, R.color.uploaded_bg};
        for (int i = 0; i < 3; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(titles[i], text(row, R.id.title));
            assertEquals(DateFormatUtil.getDateTimeStringWithTodayYesterday(list, new Date(now - 1000 * (i + 1))), text(row, R.id.date_text));
            assertEquals(list.getResources().getColor(colours[i]), ((ColorDrawable) row.getBackground()).getColor());
            if (icons[i] != 0) {
                assertEquals(icons[i], shadowOf(icon(i).getDrawable()).getCreatedFromResId());
            }
        }
        // The photo icon is a bitmap scaled down from the 160-pixel source to 72 pixels wide.
        assertEquals(72, ((BitmapDrawable) icon(1).getDrawable()).getBitmap().getWidth());

        Spinner filter = (Spinner) list.findViewById(R.id.message_category_spinner);
        // first[i] indexes titles for the top row under spinner item i: uploaded shows only CP-7,
        // not uploaded only the voice, uploading only the photo.
        int[] first = {0, 2, 0, 1}; // the first row for all, uploaded, not uploaded, uploading
        // Counting down from 3 makes every setSelection a change, because the spinner starts on
        // item 0. The idle runs whatever the selection posts before the count is read.
        for (int i = 3; i >= 0; i--) {
            filter.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i == 0 ? 3 : 1, rows.getAdapter().getCount());
            assertEquals(titles[first[i]], text(rows.getAdapter().getView(0, null, rows), R.id.title));
        }

        // Tapping the photo icon must start a viewer that is given the file path as image_path.
        icon(1).performClick();
        assertEquals(photo.getPath(), shadowOf(list).getNextStartedActivity().getStringExtra("image_path"));
        ImageView play = icon(0);
        // Tapping the voice icon starts playback, and its icon must change to pause100.
        play.performClick();
        assertEquals(R.drawable.pause100, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /**
     * Inserts a record straight into the table. The type doubles as the uuid, which suffices
     * because each type is saved once in this test.
     */
    private void save(String type, String content, int status, long time) {
        ContentValues r = new ContentValues();
        r.put("mp_uuid", type);
        r.put("record_type", type);
        r.put("content_blob", content.getBytes());
        r.put("status", status);
        r.put("timestamp", time);
        app.getDbHelper().getWritableDatabase().insert("mp_info_detail", null, r);
    }

    private ImageView icon(int i) {
        // Builds a fresh row view for position i on every call and returns its icon.
        return (ImageView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.message_group_icon);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void otherRecordsOffForMobileWaitForWiFi() {
        open();
        // Clicking the checkbox must clear only bit 0x20000 of the stored upload policy. 196865 is
        // 0x30101, so the expected value is 0x10101, which is 65793.
        CheckBox otherMobile = (CheckBox) menu(R.id.menu_item_settings, SettingsActivity.class).findViewById(R.id.policy_other_mobile);
        otherMobile.performClick();
        assertEquals(196865 & ~0x20000, PreferenceManager.getDefaultSharedPreferences(app).getInt("UpLoadPolicy", 0));

        // The result intent is built here instead of running the capture screen. Because the
        // device is offline when it arrives, the QR record is saved but not sent.
        setNetwork(-1);
        String text = "CP-" + System.nanoTime();
        press(main, R.string.btn_qrcode);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", text));
        // Even on mobile data, after the broadcast and any sync it starts have ended, the server
        // must still lack the record. On Wi-Fi, the same broadcast must get it uploaded.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !app.synchronizing);
        assertNull(onServer(record("QRCODE")[0]));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        uploaded("QRCODE", text);
    }

    @Test
    public void settingsShowThisMonthsTrafficAndOpenOfflineMapsAndCheckpointInput() {
        open();
        // Byte counters: 3 × 1024 × 1024 must read 3.00 MB, 512 × 1024 512.0 KB, 2048 2.0 KB and 0
        // 0.0 KB. The stored month is the calendar's current one, so the figures count as this
        // month's.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(MobilePatrolApp.CURRENT_MONTH, Calendar.getInstance().get(Calendar.MONTH))
                .putLong(MobilePatrolApp.WIFI_RX_BYTES, 3 * 1024 * 1024).putLong(MobilePatrolApp.WIFI_TX_BYTES, 512 * 1024)
                .putLong(MobilePatrolApp.MOBILE_RX_BYTES, 2048).putLong(MobilePatrolApp.MOBILE_TX_BYTES, 0).commit();
        SettingsActivity settings = menu(R.id.menu_item_settings, SettingsActivity.class);
        assertEquals("Wi-Fi: received 3.00 MB, sent 512.0 KB", text(settings.getWindow().getDecorView(), R.id.traffic_wifi));
        assertEquals("Mobile: received 2.0 KB, sent 0.0 KB", text(settings.getWindow().getDecorView(), R.id.traffic_mobile));

        // Each settings entry must start its screen, which open(from, screen) follows and builds.
        settings.findViewById(R.id.offline_maps).performClick();
        open(settings, MkOfflineMapSlidingTabActivity.class);
        settings.findViewById(R.id.checkpoint_input).performClick();
        open(settings, InputActivity.class);
    }
}

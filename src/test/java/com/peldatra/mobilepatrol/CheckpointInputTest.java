/*
 * Exercises choosing a checkpoint position on the map screen and saving it from InputActivity.
 * Each location is delivered through the shadow LocationManager after the looper clock is
 * advanced. Helpers then check that the map's my-location data and its single range Circle follow
 * each location. A long press places a Marker that stops the following until it is deleted from
 * its info window. A confirmed checkpoint returns its range, is listed, and reaches the server as
 * mpinfo and mpinfo_detail records of type DEFINITION. Dialogs are checked by message before a
 * button is pressed, so an unexpected dialog fails the test.
 */
package com.peldatra.mobilepatrol;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;

import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckpointInputTest extends AppTestBase {

    @Test
    public void fixesMoveMyLocationAndCircleAndTooLargeRangeIsRefused() {
        ChkpLocateActivity a = locate();
        BaiduMap map = ((MapView) a.findViewById(R.id.input_bmapView)).getMap();
        fix("gps", 31.2, 121.4);
        assertAt(map, 31.2, 121.4, 100); // guard1's range from the login
        EditText range = (EditText) a.findViewById(R.id.gps_range);
        // A range of 10001 is refused: the screen toasts and resets the field to 0.
        range.setText("10001");
        assertEquals(a.getString(R.string.input_pass_maxrange), ShadowToast.getTextOfLatestToast());
        assertEquals("0", range.getText().toString());
        // The new range is checked only after the next location, which redraws the circle at 30 m.
        range.setText("30");
        // A network-provider location moves the map just as a GPS one does.
        fix("network", 31.3, 121.5);
        assertAt(map, 31.3, 121.5, 30);

        a.findViewById(R.id.input_helper).performClick();
        assertEquals(a.getString(R.string.inputpoint_helper), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pickedPointStopsFollowingUntilItIsDeleted() {
        ChkpLocateActivity a = locate();
        MapView view = (MapView) a.findViewById(R.id.input_bmapView);
        BaiduMap map = view.getMap();
        // 100 px right of the map's centre, where the first location puts the point.
        float x = view.getWidth() / 2f + 100, y = view.getHeight() / 2f;
        fix("gps", 31.3, 121.5);
        assertAt(map, 31.3, 121.5, 100);

        // 700 ms is past the 500 ms long press, so this asks to mark the point.
        touch(view, x, y, 700);
        answer(R.string.inputsignlocition_confirm, BUTTON_POSITIVE);
        Marker marker = overlay(map, Marker.class);
        assertEquals(31.3, marker.getPosition().latitude, 1e-9); // 100 px east at zoom 17
        // At zoom 17 the world is 256 × 2^17 = 33,554,432 px wide, so 100 px is 100 × 360 /
        // 33,554,432 ≈ 0.00107 degrees of longitude; the latitude is unchanged because the tap is
        // level with the centre.
        assertEquals(121.5 + 100 * 360 / (256 * Math.pow(2, 17)), marker.getPosition().longitude, 1e-9);
        // A later location must leave both the marker and the my-location data at the picked
        // point.
        fix("gps", 31.4, 121.6);
        assertSame(marker, overlay(map, Marker.class));
        assertEquals(31.3, map.getLocationData().latitude, 1e-9);

        // A short tap on the marker opens its info window.
        touch(view, x, y, 0);
        assertNotNull(map.getInfoWindow());
        touch(view, x, y - 48, 0); // just above the marker: inside the info window
        // Confirming the delete removes the marker and its window, and the map follows locations
        // again.
        answer(R.string.inputpoint_delete, BUTTON_POSITIVE);
        assertNull(map.getInfoWindow());
        assertNull(overlay(map, Marker.class));
        fix("network", 31.5, 121.7);
        assertAt(map, 31.5, 121.7, 100);
    }

    @Test
    public void cancelledPickBeforeTheFirstFixKeepsFollowing() {
        ChkpLocateActivity a = locate();
        MapView view = (MapView) a.findViewById(R.id.input_bmapView);
        // A long press at the centre before any location has arrived.
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 700);
        // Cancelling the mark dialog leaves no picked point, so the next location still moves the
        // map.
        answer(R.string.inputsignlocition_confirm, BUTTON_NEGATIVE);
        ((EditText) a.findViewById(R.id.gps_range)).setText("40");
        fix("gps", 31.3, 121.5);
        assertAt(view.getMap(), 31.3, 121.5, 40);
    }

    @Test
    public void gpsPromptShowsOnceWhenGpsIsOff() {
        login("guard1", "secret1", "Demo Security");
        // GPS is switched off before the screen is built so its start-up check sees it.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<ChkpLocateActivity> c = Robolectric.buildActivity(ChkpLocateActivity.class).setup();
        // Declining the first prompt brings up a second one that asks again.
        answer(R.string.enable_gps_message, BUTTON_NEGATIVE);
        AlertDialog mustOpen = ShadowAlertDialog.getLatestAlertDialog(); // open_gps is 1 for guard1
        // Pausing and resuming must not raise the prompt again: the same dialog is still the
        // latest.
        c.pause().resume();
        assertSame(mustOpen, ShadowAlertDialog.getLatestAlertDialog());
        // Declining the second prompt closes the screen.
        answer(R.string.please_open_gps, BUTTON_NEGATIVE);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void confirmedCheckpointIsSavedListedAndUploaded() {
        shadowOf(login("guard1", "secret1", "Demo Security")).getNextStartedActivityForResult(); // the main screen
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        input.findViewById(R.id.input_chkp_locate).performClick();
        // With an empty name the locate button only toasts; no map screen is started.
        assertEquals(input.getString(R.string.input_chkp_name_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(input).getNextStartedActivityForResult());

        // A unique name per run, because the server keeps records across tests and sent() returns
        // the first match.
        String name = "Gate " + System.nanoTime();
        ((EditText) input.findViewById(R.id.input_chkp_name)).setText(name);
        input.findViewById(R.id.input_chkp_locate).performClick();
        IntentForResult request = shadowOf(input).getNextStartedActivityForResult();
        assertEquals(ChkpLocateActivity.class.getName(), request.intent.getComponent().getClassName());
        // The map result comes back to InputActivity under request code 5.
        assertEquals(5, request.requestCode);
        ChkpLocateActivity a = Robolectric.buildActivity(ChkpLocateActivity.class, request.intent).setup().get();
        fix("network", 22.5, 114.1);
        ((EditText) a.findViewById(R.id.gps_range)).setText("25");
        a.findViewById(R.id.input_map_confirm).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The range typed after the location, 25, comes back in the gps_ranges extra.
        assertEquals(25, shadowOf(a).getResultIntent().getIntExtra("gps_ranges", 0));

        // Delivers the map result to InputActivity by hand; the idle lets it save the checkpoint
        // and list it.
        shadowOf(input).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) input.findViewById(R.id.input_chkp_list);
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The upload runs in the background, so the server is polled until a detail with this name
        // arrives.
        waitFor(() -> sent("mpinfo_detail", name) != null);
        JSONObject detail = sent("mpinfo_detail", name);
        assertEquals("DEFINITION", detail.optString("record_type"));
        assertEquals(25, detail.optInt("gps_range"));
        // The mpinfo is found through the detail's mp_uuid, which links the two records.
        JSONObject info = sent("mpinfo", detail.optString("mp_uuid"));
        assertEquals("DEFINITION", info.optString("mp_type"));
        assertEquals(22.5, info.optDouble("latitude"), 1e-9);
        assertEquals(114.1, info.optDouble("longitude"), 1e-9);
    }

    private ChkpLocateActivity locate() {
        login("guard1", "secret1", "Demo Security");
        return Robolectric.buildActivity(ChkpLocateActivity.class).setup().get();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix 6 s after the last: the location client asks for one each 5 s. */
    private void fix(String provider, double latitude, double longitude) {
        // Advancing 6 s first puts each location past the client's next 5 s request.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = new Location(provider);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        // The time and elapsed-realtime stamps make the Location complete before it is delivered.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        // Runs the listener callbacks that the location posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    /** Presses the map at (x, y) for millis (a long press from 500 ms), then lifts. */
    private static void touch(MapView view, float x, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        // Down and up share one downTime, so the map sees them as a single gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // How long the looper clock runs while pressed decides between a tap and a long press.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double-tap timeout
    }

    private static void answer(int message, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked first, so a test fails instead of clicking the wrong dialog.
        assertEquals(d.getContext().getString(message), shadowOf(d).getMessage());
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** My-location data and the range circle are at the point, with the radius. */
    private static void assertAt(BaiduMap map, double latitude, double longitude, int radius) {
        assertEquals(latitude, map.getLocationData().latitude, 1e-9);
        assertEquals(longitude, map.getLocationData().longitude, 1e-9);
        Circle circle = overlay(map, Circle.class);
        assertEquals(latitude, circle.getCenter().latitude, 1e-9);
        assertEquals(longitude, circle.getCenter().longitude, 1e-9);
        assertEquals(radius, circle.getRadius());
    }

    private static <T extends Overlay> T overlay(BaiduMap map, Class<T> type) {
        T found = null;
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) {
                // Returns the only overlay of the type, or null when there is none; a second one
                // fails with "one Marker" or "one Circle".
                assertNull("one " + type.getSimpleName(), found);
                found = type.cast(o);
            }
        }
        return found;
    }

    /** What the server got: "mpinfo" with the mp_uuid, "mpinfo_detail" with the content. */
    private static JSONObject sent(String key, String match) {
        try {
            JSONArray all = server.records("guard1");
            for (int i = 0; i < all.length(); i++) {
                JSONObject body = all.getJSONObject(i).optJSONObject("body");
                JSONObject o = body == null ? null : body.optJSONObject(key);
                // mpinfo records match on mp_uuid and mpinfo_detail records on their content; the
                // content arrives base64-encoded and the MIME decoder ignores line breaks in it.
                if (o != null && match.equals(key.equals("mpinfo") ? o.optString("mp_uuid")
                        : new String(Base64.getMimeDecoder().decode(o.optString("contentBase64"))))) {
                    return o;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

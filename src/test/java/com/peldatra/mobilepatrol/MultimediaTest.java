/*
 * Drives the multimedia event screen under Robolectric. Each test logs in to the main screen,
 * opens the event screen from its button, and registers a camera activity and a media-store
 * provider so that photo capture requests resolve. Helpers walk each child screen (memo editor,
 * recorder, camera, image viewer) the same way: build it from the intent the event screen started,
 * act on it, then feed its result back to the event screen and resume it. Assertions read staged
 * rows in mp_event_list, filed rows in mp_info_detail and the records the test server received,
 * always comparing comma-joined column values in _id order.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.mobilepatrol.audiorecording.AudioRecordActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The multimedia event screen opened from the main screen: text, voice and photo items, filed with one EVENT. */
public class MultimediaTest extends AppTestBase {
    /**
     * Controller and activity of the event screen under test; the up-button test rebuilds the
     * screen and reassigns both, so helpers must read these fields rather than keep their own
     * copies.
     */
    private ActivityController<MultimediaActivity> c;
    private MultimediaActivity m;

    @Before
    public void openMultimedia() throws Exception {
        ActivityController<MainActivity> mc = loginToMain();
        MainActivity main = mc.get();
        click(main, R.string.btn_event);
        // The main screen is paused and stopped as it would be behind the event screen, which is
        // built from the exact intent the button click recorded.
        mc.pause().stop();
        c = Robolectric.buildActivity(MultimediaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        m = c.get();
        // Drops the recorded start so it is not returned again as a next started activity.
        shadowOf(main).clearNextStartedActivities();
        waitFor(() -> !app.synchronizing); // the login's sync
        // the host's camera app
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** The host's media store: the platform scans the file Uri of a capture request into a content Uri of it. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * A file's index in this list is the id at the end of its content Uri, which is how query
         * finds the file again.
         */
        private final ArrayList<File> files = new ArrayList<>();
        @Override public Bundle call(String method, String arg, Bundle extras) {
            files.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
            return out;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cur = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // One row with a single DATA column holding the file's path; query for .../0 parses
            // "0" and returns the first file passed to call.
            cur.addRow(new Object[] {files.get(Integer.parseInt(u.getLastPathSegment())).getPath()});
            return cur;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void textMemoIsStaged() {
        memo("Gate 3 open");
        assertEquals("TEXT", col("mp_event_list", "record_type"));
        // The memo screen opens already holding the address followed by a newline, and memo()
        // appends the text, so the content is the address, a newline, then the memo.
        assertEquals("Text|" + app.geo_address + "\nGate 3 open", row(0));
    }

    @Test
    public void recordingIsStaged() throws Exception {
        // The recorder finishes itself once its second button press stops the recording.
        assertTrue(voice().isFinishing());
        assertEquals("VOICE", col("mp_event_list", "record_type"));
        assertTrue(row(0), row(0).startsWith("Voice "));
    }

    @Test
    public void photoIsShownNormalizedThenCancelledOrStaged() throws Exception {
        ImageViewActivity v = shoot();
        String path = v.getIntent().getStringExtra("image_path");
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        // With inJustDecodeBounds only the outWidth and outHeight of the thumbnail are read; no
        // pixels are decoded.
        thumb.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path + ".thumb", thumb);
        // The source image is 2800x1400, so this thumbnail is half of each side.
        assertEquals("1400x700", thumb.outWidth + "x" + thumb.outHeight);
        // The viewer's drawable has the thumbnail's width and height swapped.
        assertEquals("700x1400", shown(v));

        // Cancel must delete both the image and its .thumb file and stage nothing; c.resume()
        // brings the event screen back in front before its table is read.
        v.findViewById(R.id.cancel).performClick();
        c.resume();
        assertTrue(v.isFinishing());
        assertFalse(new File(path).exists() || new File(path + ".thumb").exists());
        assertEquals("", col("mp_event_list", "record_type"));

        // A second, confirmed capture is staged; its row stores the thumbnail path, which ends in
        // .jpg.thumb.
        String stored = photo();
        assertEquals("PHOTO", col("mp_event_list", "record_type"));
        assertTrue(stored, stored.endsWith(".jpg.thumb") && new File(stored).exists());
        assertEquals("Photo|", row(0));
    }

    @Test
    public void qrPhotoInTimeIsSavedWithItsCodeALateOneIsDropped() throws Exception {
        // Sets the current info uuid before the photos, which the screen files into mp_info_detail
        // rather than staging.
        app.mp_uuid = app.getMpInfoUUID();
        app.last_qrcode = "CP-0042";
        // A QR scan 5 s ago counts as in time.
        qrPhoto(System.currentTimeMillis() - 5000);
        // Waits until the sync has sent both rows of the in-time photo before the late one is
        // added.
        waitFor(() -> !app.synchronizing && col("mp_info_detail", "status").equals("1,1"));
        // photo_valid_time is in seconds; 5 s past it, converted to milliseconds, makes the scan
        // too old.
        qrPhoto(System.currentTimeMillis() - (app.photo_valid_time + 5) * 1000L);
        // The in-time photo leaves a QRCODE and a PHOTO row; the late one leaves only a QRCODE
        // row, so its image is not kept.
        assertEquals("QRCODE,PHOTO,QRCODE", col("mp_info_detail", "record_type"));
        // Only the QRCODE row whose photo was saved has photo_flag 1.
        assertEquals("1,0,0", col("mp_info_detail", "photo_flag"));
        assertUploaded();
    }

    @Test
    public void confirmFilesTheStagedRowsWithAnEventAndUploadsThem() throws Exception {
        // Confirm with an empty event type shows a toast and opens no dialog.
        click(m, R.string.confirm);
        assertEquals(m.getString(R.string.mul_input_event), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        voice();
        photo();
        ((EditText) m.findViewById(R.id.event_type)).setText("Broken fence");
        click(m, R.string.confirm);
        // The positive answer of the confirm dialog files the staged rows.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        assertEquals("", col("mp_event_list", "record_type"));
        // Staged rows keep their order and are followed by one EVENT row, and the staging table is
        // emptied.
        assertEquals("VOICE,PHOTO,EVENT", col("mp_info_detail", "record_type"));
        // The table string carries a where clause whose ? is bound to "EVENT".
        assertEquals("Broken fence", col("mp_info_detail where record_type = ?", "memo", "EVENT"));
        assertUploaded();
    }

    @Test
    public void upWithStagedRowsAsksToKeepOrDiscard() {
        memo("Door ajar");
        // Up with a staged row but no event type shows the same toast and keeps the screen open.
        shadowOf(m).clickMenuItem(android.R.id.home);
        assertEquals(m.getString(R.string.mul_input_event), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        ((EditText) m.findViewById(R.id.event_type)).setText("Door");
        shadowOf(m).clickMenuItem(android.R.id.home);
        // Positive keeps the staged text: it is filed with an EVENT row.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        assertEquals("", col("mp_event_list", "record_type"));
        assertEquals("TEXT,EVENT", col("mp_info_detail", "record_type"));

        // A fresh event screen from the same intent, so the second round starts with an empty
        // staging list.
        c = Robolectric.buildActivity(MultimediaActivity.class, m.getIntent()).setup();
        m = c.get();
        memo("Door shut");
        ((EditText) m.findViewById(R.id.event_type)).setText("Door");
        shadowOf(m).clickMenuItem(android.R.id.home);
        // Negative discards the staged memo: staging is emptied and mp_info_detail still holds
        // only the first round's two rows.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(m.isFinishing());
        assertEquals("", col("mp_event_list", "record_type"));
        assertEquals("TEXT,EVENT", col("mp_info_detail", "record_type"));
    }

    @Test
    public void storedPhotoOpensWithItsThumbnailAndSize() throws Exception {
        String stored = photo();
        rowView(0).findViewById(R.id.message_group_icon).performClick();
        ImageViewActivity2 v = Robolectric.buildActivity(ImageViewActivity2.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // The size line is the stored file's length in KB formatted %5.1f; 2048 bytes gives "
        // 2.0KB", padded to five characters.
        assertEquals(String.format("File size: %5.1fKB", new File(stored).length() / 1024.0),
                ((TextView) v.findViewById(R.id.picture_size_id)).getText().toString());
        assertEquals("700x1400", shown(v));
    }

    /** Writes a memo through the memo screen; it opens with the address and this text is added. */
    private void memo(String text) {
        // The text button starts the memo screen for a result; its intent is both what the memo
        // screen is built from and the request receiveResult answers.
        click(m, R.string.btn_text);
        Intent edit = shadowOf(m).getNextStartedActivityForResult().intent;
        c.pause().stop();
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, edit).setup().get();
        assertEquals(m.getString(R.string.label_text_message), memo.getSupportActionBar().getTitle());
        ((EditText) memo.findViewById(R.id.memo_edit_text)).append(text);
        shadowOf(memo).clickMenuItem(R.id.memo_done);
        // Passes the memo screen's result code and intent back to the event screen as the answer
        // to its request, which is how the memo reaches the staging table.
        shadowOf(m).receiveResult(edit, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
        c.resume();
    }

    /** Records through the recorder screen; the microphone's part, the file's bytes, is written here. */
    private AudioRecordActivity voice() throws Exception {
        click(m, R.string.btn_voice);
        Intent record = shadowOf(m).getNextStartedActivityForResult().intent;
        c.pause().stop();
        AudioRecordActivity a = Robolectric.buildActivity(AudioRecordActivity.class, record).setup().get();
        // The first press starts recording, the second stops it and sets the result, whose data
        // Uri names the recording file.
        a.findViewById(R.id.record_button).performClick();
        a.findViewById(R.id.record_button).performClick();
        Intent data = shadowOf(a).getResultIntent();
        // 3000 zero bytes are written before the result is delivered, so the file exists with a
        // known size when the event screen stages it and when the upload size is checked.
        Files.write(new File(data.getData().getPath()).toPath(), new byte[3000]);
        shadowOf(m).receiveResult(record, shadowOf(a).getResultCode(), data);
        c.resume();
        return a;
    }

    /** Takes a 2800x1400 photo with the host's camera app and returns the viewer that the screen opens. */
    private ImageViewActivity shoot() throws Exception {
        click(m, R.string.btn_photo);
        Intent take = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        c.pause().stop();
        // The capture intent's EXTRA_OUTPUT is a content Uri from MediaStoreHost; querying it
        // gives the file path the camera is expected to fill.
        Cursor media = app.getContentResolver().query((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
        media.moveToFirst();
        jpeg(new File(media.getString(0)));
        // RESULT_OK with no data, since the image is already at the output path; the event screen
        // then starts the image viewer, built from that start.
        shadowOf(m).receiveResult(take, Activity.RESULT_OK, null);
        return Robolectric.buildActivity(ImageViewActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
    }

    /** Stages a photo and returns the path that its row stores. */
    private String photo() throws Exception {
        // Confirm in the viewer stages the photo; c.resume() brings the event screen back.
        shoot().findViewById(R.id.confirm).performClick();
        c.resume();
        // content_blob is cast to text to read the path stored in it.
        return col("mp_event_list where record_type = ?", "cast(content_blob as text)", "PHOTO");
    }

    /** A photo for the QR code last scanned, the code scanned at qrTime, left through write-memo. */
    private void qrPhoto(long qrTime) throws Exception {
        // The image is a temp file in the app's files directory; its path and the scan time go to
        // the viewer as extras.
        File f = File.createTempFile("qrphoto", ".jpg", app.getFilesDir());
        jpeg(f);
        Intent intent = new Intent(app, ImageViewActivity.class).putExtra("image_path", f.getPath()).putExtra("qr_time", qrTime);
        ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // Write-memo files the photo and closes the viewer.
        v.findViewById(R.id.write_memo).performClick();
        assertTrue(v.isFinishing());
    }

    private static void jpeg(File f) throws Exception {
        // Only every fourth row gets random colours, the rest stay black, which keeps the JPEG
        // fairly small while still having detail.
        BufferedImage img = new BufferedImage(2800, 1400, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels, and so the same file, on every run.
        Random r = new Random(6);
        for (int y = 0; y < 1400; y += 4) {
            for (int x = 0; x < 2800; x++) {
                img.setRGB(x, y, r.nextInt());
            }
        }
        // ImageIO.write returns false when no writer handles the format, so this fails rather than
        // leaving an empty file.
        assertTrue(ImageIO.write(img, "jpg", f));
    }

    /** Every row of mp_info_detail reached the server; PHOTO and VOICE files whole through SEND_STREAM_MPINFO. */
    private void assertUploaded() throws Exception {
        // "1(,1)*" matches one or more 1s joined by commas, so an empty table or any row not yet
        // sent keeps the wait going.
        waitFor(() -> !app.synchronizing && col("mp_info_detail", "status").matches("1(,1)*"));
        Cursor cur = app.getDbHelper().getReadableDatabase().rawQuery(
                "select record_uuid, record_type, cast(content_blob as text) from mp_info_detail", null);
        while (cur.moveToNext()) {
            String type = cur.getString(1);
            // Every row, whatever its type, must have a SEND_MPINFO_DETAIL record with its uuid.
            assertNotNull(type, received("/SEND_MPINFO_DETAIL", cur.getString(0)));
            if (type.equals("PHOTO") || type.equals("VOICE")) {
                JSONObject stream = received("/SEND_STREAM_MPINFO", cur.getString(0));
                assertEquals(type, stream.getJSONObject("headers").getString("X-Record-Type"));
                // The streamed size must equal the length of the file at the row's content_blob
                // path, so a truncated upload fails.
                assertEquals(new File(cur.getString(2)).length(), stream.getLong("size"));
            }
        }
        cur.close();
    }

    private static JSONObject received(String path, String recordUuid) throws Exception {
        // Searches all records the server holds for guard1 and returns the first with the given
        // path and uuid, or null.
        JSONArray all = server.records("guard1");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            // Detail records carry the uuid in body.mpinfo_detail.record_uuid; records without
            // that, such as streams, are read from the X-Record-UUID header.
            JSONObject detail = r.has("body") ? r.getJSONObject("body").optJSONObject("mpinfo_detail") : null;
            String uuid = detail != null ? detail.optString("record_uuid")
                    : r.getJSONObject("headers").optString("X-Record-UUID");
            if (r.getString("path").equals(path) && recordUuid.equals(uuid)) {
                return r;
            }
        }
        return null;
    }

    /** One column of a table (or a table with a where clause and its arguments), its rows joined by commas in insertion order. */
    private String col(String table, String column, String... args) {
        // The table string is pasted into the SQL, so it may carry a where clause whose ?
        // placeholders are bound from args; no rows gives "", and a null value is appended as
        // "null".
        Cursor cur = app.getDbHelper().getReadableDatabase().rawQuery("select " + column + " from " + table + " order by _id", args);
        StringBuilder s = new StringBuilder();
        while (cur.moveToNext()) {
            s.append(s.length() > 0 ? "," : "").append(cur.getString(0));
        }
        cur.close();
        return s.toString();
    }

    private View rowView(int i) {
        ListView list = (ListView) m.findViewById(R.id.mulit_list);
        // A null convertView makes the adapter build a new row view from its current data.
        return list.getAdapter().getView(i, null, list);
    }

    /** The title and content that the screen's list shows in a row. */
    private String row(int i) {
        View v = rowView(i);
        return ((TextView) v.findViewById(R.id.title)).getText() + "|" + ((TextView) v.findViewById(R.id.content)).getText();
    }

    private static String shown(Activity a) {
        // Intrinsic size of the drawable the activity shows in R.id.image, as "WIDTHxHEIGHT".
        Drawable d = ((ImageView) a.findViewById(R.id.image)).getDrawable();
        return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }

    private static void answer(int button) {
        // Clicks a button of the most recent dialog, then calls waitFor with a condition that is
        // already true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        waitFor(() -> true);
    }

    private static void click(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the loop keeps only a Button
        // whose text is exactly the string; the first one is clicked, and the test fails with that
        // text when none matches.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(a.getString(text))) {
                v.performClick();
                return;
            }
        }
        fail(a.getString(text));
    }
}

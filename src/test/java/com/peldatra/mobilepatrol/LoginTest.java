/*
 * Drives the login form with right, wrong and incomplete credentials and checks where each attempt
 * lands: the main screen titled with the user and the app marked online, or the same form with a
 * toast. One further case plants an old and a recent uploaded record, runs the expiry cleanup, and
 * checks that only the recent one is left.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.ActionBarActivity;

import com.peldatra.mobilepatrol.sqlite.DataDefine;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void rightCredentialsOpenTheMainScreenTitledWithTheUser() {
        MainActivity main = loginToMain().get();
        assertEquals("Mobile Patrol: Guard One", ((ActionBarActivity) main).getSupportActionBar().getTitle());
        assertTrue(app.online);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aServerThatOmitsTheOptionalServiceGroupsLetsTheUserIn() {
        // Only the next started screen is checked here; reaching MainActivity is what counts as
        // letting the user in.
        FlashScreenActivity flash = login("guard2", "secret2", "Harbour Watch");
        assertEquals(MainActivity.class.getName(), shadowOf(flash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadedRecordsOlderThanThirtyDaysAreDeleted() {
        loginToMain();
        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        long day = 24 * 3600 * 1000L;
        // The two ages, 31 days and 1 day, sit on either side of the thirty-day limit; each uuid
        // is "age" plus the age in days, so "age31" and "age1" name the two rows.
        for (long age : new long[] {31 * day, day}) {
            ContentValues r = new ContentValues();
            r.put("mp_uuid", "age" + age / day);
            r.put("record_type", "TEXT");
            r.put("status", DataDefine.STATE_UPLOADED);
            r.put("timestamp", System.currentTimeMillis() - age);
            db.insert("mp_info_detail", null, r);
        }
        app.deleteExpiredData(); // what the app runs when it starts for a registered user
        // The like filter counts only the two rows planted here and ignores any record the login
        // itself may have stored.
        Cursor c = db.query("mp_info_detail", new String[] {"mp_uuid"}, "mp_uuid like 'age%'", null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("age1", c.getString(0));
        c.close();
    }

    @Test
    public void wrongPasswordKeepsTheForm() {
        FlashScreenActivity flash = login("guard1", "wrong", "Demo Security");
        // No started activity and a form that is not finishing together mean the user is still on
        // the login screen.
        assertNull(shadowOf(flash).getNextStartedActivity());
        assertFalse(flash.isFinishing());
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFieldKeepsTheForm() {
        FlashScreenActivity flash = login("guard1", "secret1", "");
        assertNull(shadowOf(flash).getNextStartedActivity());
        assertEquals(app.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
    }
}

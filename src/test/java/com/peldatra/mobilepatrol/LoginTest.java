package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBarActivity;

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
    public void wrongPasswordKeepsTheForm() {
        FlashScreenActivity flash = login("guard1", "wrong", "Demo Security");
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

package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peldatra.mobilepatrol.adapter.HostsCursorListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HostsTest extends AppTestBase {

    @Test
    public void addMakeDefaultAndDeleteHostsBesideTheServersOwn() {
        FlashScreenActivity flash = Robolectric.buildActivity(FlashScreenActivity.class).setup().get();
        shadowOf(flash).clickMenuItem(R.id.menu_item_hosts);
        HostsCursorListActivity hosts = Robolectric.buildActivity(HostsCursorListActivity.class,
                shadowOf(flash).getNextStartedActivity()).setup().visible().get();
        ListView list = (ListView) hosts.findViewById(R.id.ApplistView);
        waitFor(() -> row(list, "127.0.0.2") != null);
        assertEquals("Backup patrol server", row(list, "127.0.0.2").name.getText().toString());

        shadowOf(hosts).clickMenuItem(R.id.menu_item_add_host);
        Intent add = shadowOf(hosts).getNextStartedActivityForResult().intent;
        NewHostEditActivity edit = Robolectric.buildActivity(NewHostEditActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.host_name)).setText("Night server");
        // Done with a name but no address is refused with a toast, and the screen stays open.
        shadowOf(edit).clickMenuItem(R.id.memo_done);
        assertEquals(app.getString(R.string.new_host_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.host_addr)).setText("10.0.0.9");
        shadowOf(edit).clickMenuItem(R.id.memo_done);
        assertTrue(edit.isFinishing());
        // Hands the edit screen's result back by hand so the list adds the new host.
        shadowOf(hosts).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> row(list, "10.0.0.9") != null);

        View night = view(list, "10.0.0.9");
        // A plain tap on a row makes that host the default.
        list.performItemClick(night, list.getPositionForView(night), 0);
        // Only one default at a time: the local host from setUpApp loses the flag.
        waitFor(() -> row(list, "10.0.0.9").is_default && !row(list, "127.0.0.1").is_default);
        app.get_default_host();
        assertEquals("10.0.0.9", app.HOST);

        view(list, "127.0.0.2").performLongClick();
        // Item 1 of the long-press dialog deletes the host.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> row(list, "127.0.0.2") == null);
        assertTrue(row(list, "127.0.0.1") != null);
    }

    private static View view(ListView list, String addr) {
        // Idling first lets pending reloads rebind the children; only laid-out children are
        // searched, so a row that is not shown reads as null.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((HostsCursorListAdapter.ViewHolder) v.getTag()).addr.getText().toString().equals(addr)) {
                return v;
            }
        }
        return null;
    }

    private static HostsCursorListAdapter.ViewHolder row(ListView list, String addr) {
        View v = view(list, addr);
        return v == null ? null : (HostsCursorListAdapter.ViewHolder) v.getTag();
    }
}

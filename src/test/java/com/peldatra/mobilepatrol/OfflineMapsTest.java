/*
 * Tests the offline map screen reached from settings: a tab strip over a pager whose first page
 * lists cities and whose second lists downloads, both expandable lists. Helpers select a page by
 * clicking its tab, render group rows fresh from the adapter, and advance the main looper in 500
 * ms steps that the tests count as 10% of download progress each. The tests check sizes, statuses
 * and button icons; pausing, resuming, deleting and viewing downloads; that download state shows
 * in a newly built screen; and when the Wi-Fi dialog appears on resume.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.peldatra.mobilepatrol.pageslidingtabtrip.MkOfflineMapSlidingTabActivity;
import com.peldatra.mobilepatrol.pageslidingtabtrip.OfflineMapPreview;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OfflineMapsTest extends AppTestBase {
    /**
     * Kept so the Wi-Fi test can pause and resume the same screen.
     */
    private ActivityController<MkOfflineMapSlidingTabActivity> screen;

    /** Logs in, opens the settings on the given network and taps offline maps. */
    private MkOfflineMapSlidingTabActivity open(int network) {
        login("guard1", "secret1", "Demo Security");
        // The network is set before the settings screen is built, so the map screen's first resume
        // already sees it.
        setNetwork(network);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.offline_maps).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        screen = Robolectric.buildActivity(MkOfflineMapSlidingTabActivity.class, intent).setup();
        return screen.get();
    }

    private static ExpandableListView page(MkOfflineMapSlidingTabActivity a, int i) {
        ViewGroup strip = (ViewGroup) a.findViewById(R.id.slidingTabStrip);
        // Clicking tab i must select pager page i and mark that tab selected; page i's list is
        // then taken as the pager's child i.
        strip.getChildAt(i).performClick();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        assertEquals(i, pager.getCurrentItem());
        assertTrue(strip.getChildAt(i).isSelected());
        return (ExpandableListView) pager.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // The drawable resource id the button image was created from, compared with R.drawable
        // ids.
        return shadowOf(((ImageView) row.findViewById(R.id.opt_button)).getDrawable()).getCreatedFromResId();
    }

    private static View group(ExpandableListView list, int g) {
        // A null convertView and the current expanded state give a new row showing the group's
        // present status.
        return list.getExpandableListAdapter().getGroupView(g, list.isGroupExpanded(g), null, list);
    }

    /** Lets the download advance by n steps of 10%. */
    private static void steps(int n) {
        for (int i = 0; i < n; i++) {
            // Two steps are 1000 ms and take a running download from 0% to 20%.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void cityListShowsSizesAndStartsDownloads() {
        MkOfflineMapSlidingTabActivity a = open(ConnectivityManager.TYPE_WIFI);
        ExpandableListView cities = page(a, 0);
        ExpandableListAdapter adapter = cities.getExpandableListAdapter();
        // Six groups; the row tests read the third and fourth.
        assertEquals(6, adapter.getGroupCount());
        View macau = group(cities, 2);
        assertEquals("澳门特别行政区", text(macau, R.id.city_name));
        assertEquals("850K", text(macau, R.id.progress_or_size));
        assertEquals("", text(macau, R.id.status));
        assertEquals(R.drawable.localmap_citylist_download_btn_enabled_new, icon(macau));
        assertEquals("43.0M", text(group(cities, 3), R.id.progress_or_size));

        // Expanding a single-city group starts its download: status "(Downloading)" and the
        // disabled button icon.
        cities.expandGroup(2);
        macau = group(cities, 2);
        assertEquals("(Downloading)", text(macau, R.id.status));
        assertEquals(R.drawable.localmap_citylist_download_disabled_new, icon(macau));

        cities.expandGroup(3);
        assertEquals(3, adapter.getChildrenCount(3));
        View canton = adapter.getChildView(3, 0, false, null, cities);
        assertEquals("广州市", text(canton, R.id.city_name));
        assertEquals("19.6M", text(canton, R.id.progress_or_size));
        // Clicking a city while another downloads queues it as "(Waiting)"; the downloads page
        // then has both.
        canton.performClick();
        canton = adapter.getChildView(3, 0, false, null, cities);
        assertEquals("(Waiting)", text(canton, R.id.status));
        assertEquals(R.drawable.localmap_citylist_download_disabled_new, icon(canton));
        assertEquals(2, page(a, 1).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void downloadsPauseResumeDeleteAndView() {
        MkOfflineMapSlidingTabActivity a = open(ConnectivityManager.TYPE_WIFI);
        ExpandableListView cities = page(a, 0);
        // Expanding the first two groups starts the first and queues the second.
        cities.expandGroup(0);
        cities.expandGroup(1);
        steps(2);
        ExpandableListView downloads = page(a, 1);
        ExpandableListAdapter adapter = downloads.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("北京市", text(group(downloads, 0), R.id.city_name));
        assertEquals("Downloading 20%", text(group(downloads, 0), R.id.percent));
        assertEquals("Waiting", text(group(downloads, 1), R.id.percent));

        downloads.expandGroup(1);
        View buttons = adapter.getChildView(1, 0, true, null, downloads);
        assertTrue(buttons.findViewById(R.id.delete_map).isClickable());
        // Deleting the waiting download removes it from the downloads page and returns its city
        // row to no status and the enabled icon.
        buttons.findViewById(R.id.delete_map).performClick();
        assertEquals(1, adapter.getGroupCount());
        assertEquals("", text(group(cities, 1), R.id.status));
        assertEquals(R.drawable.localmap_citylist_download_btn_enabled_new, icon(group(cities, 1)));

        downloads.expandGroup(0);
        buttons = adapter.getChildView(0, 0, true, null, downloads);
        assertEquals("Pause", text(buttons, R.id.download_op));
        // A running download's delete button cannot be clicked.
        assertTrue(!buttons.findViewById(R.id.delete_map).isClickable());
        buttons.findViewById(R.id.download_op).performClick();
        // While paused, a step leaves the progress at 20%.
        steps(1);
        assertEquals("Paused 20%", text(group(downloads, 0), R.id.percent));
        buttons = adapter.getChildView(0, 0, true, null, downloads);
        assertEquals("Resume", text(buttons, R.id.download_op));
        buttons.findViewById(R.id.download_op).performClick();
        // After resuming, one step adds 10%: 20% becomes 30%.
        steps(1);
        assertEquals("Downloading 30%", text(group(downloads, 0), R.id.percent));

        buttons.findViewById(R.id.view_map).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(OfflineMapPreview.class.getName(), view.getComponent().getClassName());
        OfflineMapPreview preview = Robolectric.buildActivity(OfflineMapPreview.class, view).setup().get();
        assertEquals("北京市", preview.getTitle().toString());
        MapStatus status = ((MapView) preview.findViewById(R.id.offline_bmapView)).getMap().getMapStatus();
        // The preview opens centred on the downloaded city's coordinates.
        assertEquals(39.9042, status.target.latitude, 1e-9);
        assertEquals(116.4074, status.target.longitude, 1e-9);

        // A new screen instance shows the same 30% progress and status, so download state outlives
        // the activity.
        a = Robolectric.buildActivity(MkOfflineMapSlidingTabActivity.class).setup().get();
        assertEquals("Downloading 30%", text(group(page(a, 1), 0), R.id.percent));
        assertEquals("(Downloading)", text(group(page(a, 0), 0), R.id.status));

        downloads = page(a, 1);
        downloads.expandGroup(0);
        adapter = downloads.getExpandableListAdapter();
        buttons = adapter.getChildView(0, 0, true, null, downloads);
        // The delete button is dimmed to alpha 0.5 while downloading; seven more steps take 30% to
        // 100%, after which it is fully opaque.
        assertEquals(0.5f, buttons.findViewById(R.id.delete_map).getAlpha(), 0);
        steps(7);
        buttons = adapter.getChildView(0, 0, true, buttons, downloads); // the row reused once the city is done
        assertEquals(1f, buttons.findViewById(R.id.delete_map).getAlpha(), 0);
    }

    @Test
    public void withoutWifiEachReturnOffersTheWifiDialog() {
        // On a mobile network the screen opens a dialog with the open_wifi message; its positive
        // button starts the system settings.
        open(ConnectivityManager.TYPE_MOBILE);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertEquals(app.getString(R.string.open_wifi), shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.SETTINGS", shadowOf(screen.get()).getNextStartedActivity().getAction());

        setNetwork(-1);
        // Each resume without Wi-Fi shows a new dialog instance; its negative button dismisses it.
        screen.pause().resume();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!second.isShowing());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Reset clears the recorded dialogs, so getLatestAlertDialog returns null unless a new one
        // is shown.
        ShadowAlertDialog.reset();
        screen.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
        // With Wi-Fi on and no mobile network info, resume shows no dialog either.
        screen.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Drives AppUpgradeActivity through a failed upgrade. The screen shows the offered version and its
 * HTML notes, queues the APK with DownloadManager, and mirrors the download's progress in its bar.
 * When the finished file is not a valid package, it finishes with a toast and clears
 * app.has_apk_upgrade. A new download stays pending with unknown size under the download shadows,
 * so the test sets size, progress and status itself and writes the file DownloadManager would have
 * written.
 */
package com.peldatra.mobilepatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = {DownloadShadows.Manager.class, DownloadShadows.Request.class})
public class AppUpgradeTest extends AppTestBase {

    @Test
    public void showsTheVersionDownloadsWithProgressAndRefusesAnInvalidFile() throws Exception {
        shadowOf(login("guard1", "secret1", "Demo Security")).getNextStartedActivity(); // the main screen
        // Set beforehand so the final assertFalse shows that the failed install clears the flag.
        app.has_apk_upgrade = true;
        // Port 9908 is only recorded in the request; the shadow DownloadManager fetches nothing
        // from it.
        String url = "http://127.0.0.1:9908/mpapp.apk";
        Intent intent = new Intent(app, AppUpgradeActivity.class).putExtra("version_name", "2.0").putExtra("version_code", 2)
                .putExtra("version_url", url).putExtra("version_desc", "<p>Faster <b>sync</b></p>");
        Activity upgrade = Robolectric.buildActivity(AppUpgradeActivity.class, intent).setup().get();
        TextView tips = (TextView) upgrade.findViewById(R.id.download_tips);
        assertEquals(app.getString(R.string.found_new_version) + "2.0", ((TextView) upgrade.findViewById(R.id.app_new_version)).getText().toString());
        assertEquals(app.getString(R.string.download_tips), tips.getText().toString());
        assertEquals("<p>Faster <b>sync</b></p>", shadowOf((WebView) upgrade.findViewById(R.id.web_view)).getLastLoadData().data);

        upgrade.findViewById(R.id.download_button).performClick();
        assertEquals(View.GONE, upgrade.findViewById(R.id.download_button).getVisibility());
        assertEquals(app.getString(R.string.download_apk_tips), tips.getText().toString());
        ProgressBar progress = (ProgressBar) upgrade.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The saved id shows the enqueue has happened, so the shadow request can be looked up by
        // it.
        waitFor(() -> prefs.contains("MpApkDownloadId"));
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class))
                .getRequest(prefs.getLong("MpApkDownloadId", 0));
        assertEquals(url, shadowOf(request).getUri().toString());

        // half of a 50 MB APK
        shadowOf(request).setTotalSize(50_000_000);
        // 25,000,000 of 50,000,000 bytes is 50 percent, the value the bar must reach once the
        // screen reads the running download's status.
        shadowOf(request).setBytesSoFar(25_000_000);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        waitFor(() -> progress.getProgress() == 50);

        // The shadow writes no file, so ten text bytes are placed at the destination before
        // success is reported; they cannot be parsed as a package.
        Files.write(DownloadShadows.apkFile().toPath(), "not an apk".getBytes());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The screen finishing is the sign that it has examined the downloaded file.
        waitFor(upgrade::isFinishing);
        assertEquals(app.getString(R.string.upgrade_invalid_package), ShadowToast.getTextOfLatestToast());
        // No installer or other activity was started for the invalid file.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.has_apk_upgrade);
    }
}

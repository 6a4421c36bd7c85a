/*
 * Shows an available new version described by the launching intent and, on a button press,
 * downloads its APK through the system DownloadManager into a fixed file in the public download
 * folder. A background task polls the download's status and percentage every 200 ms and pushes
 * progress to the bar. When the download succeeds, the archive is accepted only if it has the
 * installed package's name, the same signing certificates and a strictly higher version code; then
 * the package installer is opened. The download id is kept in default shared preferences so an
 * earlier download can be removed before a new one is queued, and a failed one is cleared. However
 * the task ends, the app-wide upgrade flag is cleared and the activity finishes.
 */
package com.peldatra.mobilepatrol;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppUpgradeActivity extends Activity {
    private static final String TAG = "AppUpgradeActivity";
    private Button upgrade_button;
    private TextView app_version;
    private TextView download_tips;
    private String new_version_name;
    private String new_version_url;
    private int new_version_code;
    private String new_version_desc;
    private ProgressBar progress_bar;
    private WebView web_view;
    private String curr_version_tips;

    private DownloadManager dm;
    private SharedPreferences prefs;
    /**
     * Preference key under which the current download id is stored, shared by the download task
     * and the status queries.
     */
    private static final String DL_ID = "MpApkDownloadId";

    private static final String APP_UPGRADE_ID = "MpAppUpgradeID";

    private String apk_url = null;
    /**
     * Used both as the public-directory subfolder for the download destination and to rebuild the
     * absolute path of mpapp.apk, so both uses must agree.
     */
    private String DOWNLOADPATH = "/DOWNLOAD/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_upgrade);
        this.upgrade_button = (Button) this.findViewById(R.id.download_button);
        this.app_version = (TextView) this.findViewById(R.id.app_new_version);
        this.download_tips = (TextView) this.findViewById(R.id.download_tips);
        this.progress_bar = (ProgressBar) this.findViewById(R.id.progress_bar);
        this.web_view = (WebView) this.findViewById(R.id.web_view);
        Intent intent = this.getIntent();
        this.new_version_name = intent.getStringExtra("version_name");
        // Falls back to 0 when the intent carries no version code.
        this.new_version_code = intent.getIntExtra("version_code", 0);
        this.new_version_url = intent.getStringExtra("version_url");
        this.new_version_desc = intent.getStringExtra("version_desc");
        this.app_version.setText(getString(R.string.found_new_version) + this.new_version_name);
        this.download_tips.setText(R.string.download_tips);
        load_web_content(this.new_version_desc);
        this.progress_bar = (ProgressBar) this.findViewById(R.id.progress_bar);
        // Hides the button, shows the progress bar and starts the download task with the URL taken
        // from the intent.
        this.upgrade_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUpgradeActivity.this.upgrade_button.setVisibility(View.GONE);
                AppUpgradeActivity.this.download_tips.setText(AppUpgradeActivity.this.getString(R.string.download_apk_tips));
                AppUpgradeActivity.this.download_tips.setVisibility(View.VISIBLE);
                AppUpgradeActivity.this.progress_bar.setVisibility(View.VISIBLE);
                DownloadApkAsyncTask asyncTask = new DownloadApkAsyncTask();
                asyncTask.execute(AppUpgradeActivity.this.new_version_url);
            }
        });
        // The manager and preferences are only read once the task runs, which happens after
        // onCreate has returned.
        this.dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Verifies the archive first. Below API 23 it views the DownloadManager content URI; from API
     * 23 on it rebuilds the file path and hands the file to openFile, doing nothing if the file is
     * missing.
     */
    private void installFile(Uri uri) {
        boolean valid = this.verifyApkVersion(uri);
        if (valid) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23: install from the download URI
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction("android.intent.action.VIEW");
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                startActivity(i);
            } else {
                // API 23 and above: open the downloaded file directly
                String apkFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + this.DOWNLOADPATH + "mpapp.apk";
                File destFile = new File(apkFile);
                if (destFile.exists()) {
                    this.openFile(destFile, this.getApplication());
                }
            }
        }
    }

    /**
     * Reads the archive from the fixed path built from DOWNLOADPATH and compares it with the
     * installed package. Each rejection shows its own toast.
     */
    private boolean verifyApkVersion(Uri uri) {
        PackageManager pm = this.getPackageManager();
        PackageInfo curr_pkg_info;
        PackageInfo new_pkg_info;
        boolean valid = true;
        try {
            curr_pkg_info = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            String apkFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + this.DOWNLOADPATH + "mpapp.apk";
            // Returns null when the file cannot be parsed as a package, which the check below
            // treats as an invalid package.
            new_pkg_info = pm.getPackageArchiveInfo(apkFile,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // With an installed versionCode of 12, an archive at 11 is rejected as lower, one at 12 as
        // already newest, and only one at 13 or above passes.
        if (new_pkg_info == null || !curr_pkg_info.packageName.equals(new_pkg_info.packageName)
                || !sameSignatures(curr_pkg_info.signatures, new_pkg_info.signatures)) {
            String toast_msg = getString(R.string.upgrade_invalid_package);
            Toast toast = Toast.makeText(AppUpgradeActivity.this, toast_msg, Toast.LENGTH_SHORT);
            toast.show();
            valid = false;
        } else {
            if (curr_pkg_info.versionCode > new_pkg_info.versionCode) {
                String toast_msg = getString(R.string.upgrade_version_lower_than);
                Toast toast = Toast.makeText(AppUpgradeActivity.this, toast_msg, Toast.LENGTH_SHORT);
                toast.show();
                valid = false;
            } else {
                if (curr_pkg_info.versionCode == new_pkg_info.versionCode) {
                    String toast_msg = getString(R.string.upgrade_version_alread_is_newest);
                    Toast toast = Toast.makeText(AppUpgradeActivity.this, toast_msg, Toast.LENGTH_SHORT);
                    toast.show();
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Compares the two certificate arrays as sets, so order and duplicates are ignored. A null or
     * empty array on either side gives false, so an archive with no signatures never matches.
     */
    private static boolean sameSignatures(Signature[] current, Signature[] candidate) {
        if (current == null || candidate == null || current.length == 0 || candidate.length == 0) {
            return false;
        }
        Set<Signature> currentSet = new HashSet<Signature>(Arrays.asList(current));
        Set<Signature> candidateSet = new HashSet<Signature>(Arrays.asList(candidate));
        return currentSet.equals(candidateSet);
    }

    // Check download status
    private int queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        long dl_id = this.prefs.getLong(DL_ID, 0);
        query.setFilterById(dl_id);
        int status = 0;
        Cursor c = dm.query(query);
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    Log.v("down", "STATUS_FAILED");
                    this.dm.remove(this.prefs.getLong(DL_ID, 0));
                    this.prefs.edit().remove(DL_ID).commit();
                    break;
            }
        }
        c.close();
        return status;
    }

    // Check download status
    private int queryDownloadStatus(long download_id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(download_id);
        int status = 0;
        Cursor c = dm.query(query);
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    Log.v("down", "STATUS_FAILED");
                    this.dm.remove(this.prefs.getLong(DL_ID, 0));
                    this.prefs.edit().remove(DL_ID).commit();
                    break;
            }
        }
        c.close();
        return status;
    }

    // Check download percent
    private int queryDownloadPercent(long download_id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(download_id);
        Cursor c = dm.query(query);
        int percent = 0;
        if (c.moveToFirst()) {
            long total_size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long downloaded_size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            percent = (int) (downloaded_size * 100 / total_size);
        }
        c.close();
        return percent;
    }

    /**
     * Renders the version description as an HTML string with JavaScript and zoom turned off.
     */
    private void load_web_content(String html_str) {
        this.web_view.getSettings().setJavaScriptEnabled(false);
        this.web_view.getSettings().setSupportZoom(false);
        this.web_view.getSettings().setBuiltInZoomControls(false);
        this.web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.web_view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.web_view.loadData(html_str,"text/html; charset=UTF-8", null);
    }

    /**
     * Creates the named folder under the public downloads directory when it is missing. It returns
     * the File even when creation fails and only logs that failure.
     */
    public File getDownloadStorageDir(String name) {
        // Get the named directory under the downloads directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e(TAG, "Directory not created");
            }
        } else {
            Log.i(TAG, "Directory already exists");
        }
        return file;
    }

    /**
     * Takes the download URL, reports integer percentages and yields the content URI of the
     * finished file, or null.
     */
    public class DownloadApkAsyncTask extends AsyncTask<String, Integer, Uri> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Uri doInBackground(String... params) {
            String url = params[0];
            // Only one stored download is tracked, so any previous one is cancelled and forgotten
            // before a new one is queued.
            if (AppUpgradeActivity.this.prefs.contains(DL_ID)) {
                // Remove the previous download first
                AppUpgradeActivity.this.dm.remove(AppUpgradeActivity.this.prefs.getLong(DL_ID, 0));
                AppUpgradeActivity.this.prefs.edit().remove(DL_ID).commit();
            }
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Downloads only over Wi-Fi and never while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            // Display in notification bar
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The MIME type is guessed from the URL's extension; an unknown extension yields null.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            String type = mimeTypeMap.getMimeTypeFromExtension(ext);
            request.setMimeType(type);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // show download item in System Downloads UI
            request.setVisibleInDownloadsUi(true);
            // Destination matches the path that verifyApkVersion and installFile rebuild:
            // DOWNLOADPATH plus mpapp.apk.
            request.setDestinationInExternalPublicDir(AppUpgradeActivity.this.DOWNLOADPATH, "mpapp.apk");
            request.setTitle(AppUpgradeActivity.this.getString(R.string.app_name));
            // Enqueue a new download and save the referenceId
            long id = AppUpgradeActivity.this.dm.enqueue(request);
            // Save download id
            AppUpgradeActivity.this.prefs.edit().putLong(DL_ID, id).commit();
            // Poll until the download succeeds or ends in another state
            try {
                int status;
                // Each pass sleeps 200 ms and then reads the status. Any state other than paused,
                // pending, running or successful ends the task with null. The percentage is still
                // published on the final successful pass before the loop exits.
                do {
                    Thread.sleep(200);
                    status = AppUpgradeActivity.this.queryDownloadStatus(id);
                    if (status != DownloadManager.STATUS_PAUSED &&
                            status != DownloadManager.STATUS_PENDING &&
                            status != DownloadManager.STATUS_RUNNING &&
                            status != DownloadManager.STATUS_SUCCESSFUL) {
                        return null;
                    }
                    int percent = AppUpgradeActivity.this.queryDownloadPercent(id);
                    if (percent > 0) {
                        this.publishProgress(percent);
                    }
                } while (status != DownloadManager.STATUS_SUCCESSFUL);
                // Content URI of the completed download, passed to onPostExecute.
                return AppUpgradeActivity.this.dm.getUriForDownloadedFile(id);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // A null result makes onPostExecute skip installation.
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, so the progress bar can be updated directly.
            int percent = values[0];
            AppUpgradeActivity.this.progress_bar.setProgress(percent);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            AppUpgradeActivity.this.download_tips.setVisibility(View.VISIBLE);
            AppUpgradeActivity.this.progress_bar.setVisibility(View.GONE);
            // A null URI means the download failed or was interrupted; no install is tried, but
            // the flag is still cleared and the activity still finishes.
            if (uri != null) {
                boolean valid = AppUpgradeActivity.this.verifyApkVersion(uri);
                if (valid) {
                    AppUpgradeActivity.this.installFile(uri);
                }
            }
            MobilePatrolApp app = (MobilePatrolApp)AppUpgradeActivity.this.getApplicationContext();
            // Cleared on every outcome, success or not.
            app.has_apk_upgrade = false;
            AppUpgradeActivity.this.download_tips.setText(AppUpgradeActivity.this.curr_version_tips);
            AppUpgradeActivity.this.finish();
        }
    }

    /**
     * Used to open the downloaded file.
     */
    public void openFile(File file, Context context) {
        // Create the view intent
        Intent intent = new Intent();
        // The flag is needed because the caller passes the application context rather than this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // Determine the MIME type from the file extension.
        String type = getMIMEType(file);
        // Set the intent data and data type.
        intent.setDataAndType(Uri.fromFile(file), type);
        // This message is shown only when no activity can open the file or the start throws.
        String message = getString(R.string.update_file);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get mime file type
     */
    public String getMIMEType(File file) {
        String fileName = file.getName();
        // Worked example: "mpapp.apk" gives the extension "apk". A name with no dot gives -1 here,
        // so the whole lower-cased name is looked up.
        int extStartIdx = fileName.lastIndexOf(".");
        int extEndIdx = fileName.length();
        String ext = fileName.substring((extStartIdx + 1), extEndIdx).toLowerCase();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getMimeTypeFromExtension(ext);
    }
}

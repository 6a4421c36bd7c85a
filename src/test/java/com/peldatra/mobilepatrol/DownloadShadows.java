package com.peldatra.mobilepatrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager made to act as on the app's SDK 22 device: "/DOWNLOAD/" is accepted as a
 * public directory, a new download is pending with size unknown (-1), a finished one has a MIME type.
 */
public class DownloadShadows {

    @Implements(DownloadManager.class)
    public static class Manager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            shadowOf(request).setTotalSize(-1);
            return id;
        }

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            CharSequence type = shadowOf(getRequest(id)).getMimeType();
            return type == null ? null : type.toString();
        }
    }

    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // as getExternalStoragePublicDirectory on the device
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /** The file that a download to "/DOWNLOAD/mpapp.apk" writes. */
    static File apkFile() {
        return new File(Environment.getExternalStorageDirectory(), "DOWNLOAD/mpapp.apk");
    }
}

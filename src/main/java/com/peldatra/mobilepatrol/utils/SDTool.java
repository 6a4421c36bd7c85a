/*
 * Two static external-media helpers that keep no state between calls. One decodes an image file,
 * re-encodes it as a quality-100 JPEG and writes it under a folder at the root of external
 * storage. The other queries a content URI and returns a micro thumbnail for the video rows it
 * yields.
 */
package com.peldatra.mobilepatrol.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class SDTool {
    private static String TAG = "SDTool";
    /***
     * 判断SD卡是否可用
     */
    private static boolean isSDCardEnable() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    /***
     * 将压缩后的图片保存到本地
     *
     * @param filePath
     * @return
     */
    public static boolean savePicInLocal(String filePath) {
        // Stays false when filePath is null, storage is not mounted, or any step in the try block
        // throws.
        boolean result = false;
        if (filePath != null) {
            // decodeFile returns null for an unreadable file; compress on null then throws
            // NullPointerException, which the catch below absorbs, so the method returns false.
            Bitmap bm = BitmapFactory.decodeFile(filePath);
            if (SDTool.isSDCardEnable()) {
                BufferedOutputStream bos = null;
                ByteArrayOutputStream baos = null;
                FileOutputStream fos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    // The whole JPEG is encoded in memory before any file is touched.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] buff = baos.toByteArray();
                    String filePath_root = Environment.getExternalStorageDirectory().getPath()
                            + File.separator + "yvda_pic";
                    File filePath_root_file = new File(filePath_root);
                    if (!filePath_root_file.exists()) {
                        // mkdir creates only the last folder level and its result is not checked;
                        // a failure surfaces later as an exception when the stream is opened.
                        filePath_root_file.mkdir();
                    }
                    // The name is built from the current millisecond, so two calls in the same
                    // millisecond target the same file.
                    String filePath_str = filePath_root + File.separator
                            + "yvda_chat_" + System.currentTimeMillis() + ".jpg";
                    File picPath = new File(filePath_str);
                    // Removes any file already at this path so createNewFile starts from an empty
                    // file.
                    picPath.delete();
                    if (!picPath.exists()) {
                        picPath.createNewFile();
                        Log.e("PicDir", picPath.getPath());
                    }

                    fos = new FileOutputStream(picPath);
                    bos = new BufferedOutputStream(fos);
                    bos.write(buff);// 保存到本地
                    bos.flush();
                    // Set only after flush, so a failed write leaves result false.
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    // Each stream is closed in its own try so that one failing close does not skip
                    // the others.
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
        return result;
    }
    /***
     * 获取本地视频的缩略图
     *
     * @param uri
     * @return
     */
    public static Bitmap getVideoData(Context context, Uri uri) {
        // Stays null when the cursor is null or returns no rows.
        Bitmap bitmap = null;
        Cursor cursor = context.getContentResolver().query(uri, null,
                null, null, null);
        try {
            // Every row is visited, but each pass overwrites bitmap, so the result is the
            // thumbnail of the last row.
            while(cursor != null && cursor.moveToNext()) {
                int video_id = cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = android.provider.MediaStore.Video.Thumbnails
                        .getThumbnail(context.getContentResolver(), video_id,
                                android.provider.MediaStore.Images.Thumbnails.MICRO_KIND,
                                options);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bitmap;
    }
}

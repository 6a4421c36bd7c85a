/*
 * Copies an image into a folder on external storage and registers the copy in the MediaStore image
 * table so it appears in the gallery. One overload decodes an image file and re-encodes it; the
 * other rebuilds bytes read in chunks from the service_chat table through the application's
 * database helper. Both name the copy with a millisecond timestamp, return the content URI the
 * insert produces, and return null when writing the file throws.
 */
package com.peldatra.mobilepatrol.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.peldatra.mobilepatrol.app.MobilePatrolApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 *保存图片
 */
public class SaveImageUtil {
	
	private static String TAG = "SaveImageUtil";
	
	/**
	 * 从文件中保存到相册的方法
	 * @param path 传入出入图片的文件路径
	 * @param context 
	 * @return
	 */
	public static Uri saveToPhotos(String path, Context context) {
		String folderPath = null;
		Uri dataPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		folderPath = Environment.getExternalStorageDirectory().toString()
				+ "/Yvda";
		String imageName = "yvda_"+System.currentTimeMillis()+".jpg";
		String filePath =  folderPath + "/" + imageName;
		File mFile = new File(folderPath);
		// mkdirs also creates any missing parent folders.
		if (!mFile.exists()) {
			mFile.mkdirs();
			Log.i(TAG, "create ===");
		}
		File avatarFile = new File(folderPath, imageName);
		try {
			// createNewFile returns false when the name is already taken; then nothing is written,
			// yet the MediaStore row below is still inserted.
			if (avatarFile.createNewFile()) { 
				try (OutputStream stream = new FileOutputStream(avatarFile)) {
					// The image is always re-encoded as a quality-100 JPEG, so a PNG source also
					// ends up as JPEG bytes.
					Bitmap newBitmap = BitmapFactory.decodeFile(path);
					if (newBitmap != null) {
						newBitmap.compress(Bitmap.CompressFormat.JPEG, 100,stream);
					} else {
						// Try-with-resources closes the stream, leaving an empty file behind, and
						// the catch returns null.
						throw new IOException("Cannot decode " + path);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null; // no gallery entry for a file that was not written
		}
		
		/**
		 * 保存到相册中的代码块
		 */
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, imageName);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
				System.currentTimeMillis());
		// DATA holds the absolute path, so the gallery entry points at the file just written.
		values.put(MediaStore.MediaColumns.DATA, filePath);
		// Returns the new row's content URI, or null if the provider does not insert it.
		return contentResolver.insert(dataPath, values);
	}
	
	/**
	 * 将从数据库中读取到的图片保存到相册
	 * @param rowID 数据库中保存图片的对应id
	 * @param context context
	 * @return
	 */
	public static Uri saveToPhotos(long rowID, Context context) {
		String folderPath = null;
		Uri dataPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		folderPath = Environment.getExternalStorageDirectory().toString()
				+ "/ogp";
		String imageName = "ogp_"+System.currentTimeMillis()+".jpg";
		String filePath =  folderPath + "/" + imageName;
		File mFile = new File(folderPath);
		if (!mFile.exists()) {
			mFile.mkdirs();
			Log.i(TAG, "create ===");
		}
		// The application context must be a MobilePatrolApp, or the cast throws
		// ClassCastException.
		MobilePatrolApp appState = ((MobilePatrolApp)context.getApplicationContext());
		SQLiteDatabase db = appState.getDbHelper().getWritableDatabase();
		String[] args = new String[1];
		args[0] = rowID + "";
		// This first query only measures message_content; len stays 0 when no row matches rowID,
		// which leads to an empty file.
		String sql_stmt = "SELECT length(message_content) as len " +
				"FROM service_chat WHERE _id=? ";
		Cursor cursor = db.rawQuery(sql_stmt, args);
		int len = 0;
		byte[] imageBuff;
		// Reading in 655,360-byte pieces keeps any single cursor row from holding the whole image.
		long BLOB_BUFF_SIZE = 655360;        //文件块大小
		while (cursor.moveToNext()) {
			len = cursor.getInt(cursor.getColumnIndex("len"));
		}   
		cursor.close();
		imageBuff = new byte[len];
		// SQLite substr counts from 1, so start begins at 1 and each piece is copied to offset
		// start - 1.
		int start = 1;
		int size = 0;
		// With len 1,000,000: start 1 copies 655,360 bytes to offset 0, start 655,361 copies the
		// remaining 344,640 bytes to offset 655,360, and start 1,310,721 ends the loop.
		while (start <= len) {
			sql_stmt = "SELECT substr(message_content, ?, ?) as picture " +
					"FROM service_chat WHERE _id=? ";
			String[] argv = {
					start + "",
					BLOB_BUFF_SIZE + "",
					rowID + ""
			};
			cursor = db.rawQuery(sql_stmt, argv);
			while (cursor.moveToNext()) {
				byte[] tempBuff;
				tempBuff = cursor.getBlob(cursor.getColumnIndex("picture"));
				size = tempBuff.length;
				System.arraycopy(tempBuff, 0, imageBuff, start - 1, size);
			}
			start += BLOB_BUFF_SIZE;
			cursor.close();
		}
		File avatarFile = new File(folderPath, imageName);
		try {
			// As in the file overload, a name that already exists means nothing is written here,
			// but the gallery row is still inserted.
			if (avatarFile.createNewFile()) {
				try (OutputStream stream = new FileOutputStream(avatarFile)) {
					stream.write(imageBuff);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null; // no gallery entry for a file that was not written
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, imageName);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
				System.currentTimeMillis());
		values.put(MediaStore.MediaColumns.DATA, filePath);
		return contentResolver.insert(dataPath, values);
	}

    
}

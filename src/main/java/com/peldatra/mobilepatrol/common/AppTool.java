/*
 * Static helpers that turn a Bitmap or a byte array into Base64 text, and turn Base64 text back
 * into bytes, with or without a ";base64," data-URI style prefix. All three go through
 * android.util.Base64 with the DEFAULT flags.
 */
package com.peldatra.mobilepatrol.common;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTool
{
    /**
     * Compresses the bitmap as PNG into an in-memory stream and Base64-encodes the resulting
     * bytes. It returns null for a null bitmap, or when an IOException is caught.
     */
    public static String bitmapToBase64(Bitmap bitmap)
    {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the bytes
                // produced.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // With the DEFAULT flags the encoded text is wrapped with line breaks.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null for null input; otherwise it returns the Base64 text of the whole array.
     */
    public static String ByteArrayToBase64(byte[] barray)
    {
        String result = null;

        if (barray != null)
        {
            result = Base64.encodeToString(barray, Base64.DEFAULT);

        }

        return result;
    }
    
    public static byte[] Base64ToByteArray(String content64)
    {
    	//
    	// example:
    	//       content64 = "data:audio/amr;base64,#!AMR."
    	//
    	// The payload after ";base64," is decoded.
    	//
    	
    	int indexOf = content64.indexOf(";base64,");
    	
    	// content64 must not be null. For "data:audio/amr;base64,..." the marker is at index 14,
    	// so off = 14 + 8 = 22. Without the marker the whole text is decoded.
    	int off = indexOf < 0 ? 0 : indexOf + ";base64,".length();
    	
    	byte[] bytearray_base64 = content64.getBytes();
    	
    	return android.util.Base64.decode(bytearray_base64, off, content64.length() - off, Base64.DEFAULT);
    }
}

// Stand-in for the Baidu map SDK's BitmapDescriptor in this project: an icon given either as a
// drawable resource id or as a bitmap drawn from a view.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final int resourceId; // 0 when made from a view
    final Bitmap bitmap; // null when made from a resource

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

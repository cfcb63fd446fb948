// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Makes marker images. The default marker is a small filled circle in the given hue. */
public final class BitmapDescriptorFactory {

    private static final int DEFAULT_MARKER_SIZE_PX = 32;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    /** Red, like the real default marker. */
    public static BitmapDescriptor defaultMarker() {
        return defaultMarker(0f);
    }

    /** hue in degrees [0, 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        int size = DEFAULT_MARKER_SIZE_PX;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(new float[] {hue, 0.85f, 0.9f}));
        float r = size / 2f;
        canvas.drawCircle(r, r, r - 2f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.HSVToColor(new float[] {hue, 0.9f, 0.5f}));
        canvas.drawCircle(r, r, r - 2f, paint);
        return new BitmapDescriptor(bitmap, 0);
    }
}

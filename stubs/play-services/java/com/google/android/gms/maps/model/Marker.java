// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.List;

/**
 * A marker on the map, made by GoogleMap.addMarker. The constructor, draw and getIconBounds are
 * the stand-in's own plumbing for the map view; the app does not call them.
 */
public final class Marker {

    private final String mId;
    private final List<Marker> mMarkers;
    private final Runnable mOnChange;
    private final String mTitle;
    private final String mSnippet;
    private final float mAnchorU;
    private final float mAnchorV;
    private final float mAlpha;
    private volatile LatLng mPosition;
    private volatile BitmapDescriptor mIcon;
    private volatile boolean mInfoWindowShown = false;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** markers is the map's list, which this marker is added to; onChange redraws the map. */
    public Marker(String id, MarkerOptions options, List<Marker> markers, Runnable onChange) {
        mId = id;
        mMarkers = markers;
        mOnChange = onChange;
        mPosition = options.position;
        mIcon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
        mTitle = options.title;
        mSnippet = options.snippet;
        mAnchorU = options.anchorU;
        mAnchorV = options.anchorV;
        mAlpha = options.alpha;
        mMarkers.add(this);
        mOnChange.run();
    }

    /** "m0", "m1", ... unique within the process. */
    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
        mOnChange.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
        mOnChange.run();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void remove() {
        mMarkers.remove(this);
        mOnChange.run();
    }

    /** Only one info window is open at a time: opening this one closes the others. */
    public void showInfoWindow() {
        for (Marker m : mMarkers) {
            m.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
        mOnChange.run();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mOnChange.run();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /** The icon's rectangle on screen when the marker's position is at screen point p. */
    public RectF getIconBounds(Point p, Context context) {
        Bitmap b = mIcon.getBitmap(context);
        int w = b != null ? b.getWidth() : 0;
        int h = b != null ? b.getHeight() : 0;
        float left = p.x - mAnchorU * w;
        float top = p.y - mAnchorV * h;
        return new RectF(left, top, left + w, top + h);
    }

    /** Draws the icon, anchored at screen point p, with the marker's alpha. */
    public void draw(Canvas canvas, Point p, Context context) {
        Bitmap b = mIcon.getBitmap(context);
        if (b != null) {
            RectF r = getIconBounds(p, context);
            mPaint.setAlpha(Math.round(Math.max(0f, Math.min(1f, mAlpha)) * 255));
            canvas.drawBitmap(b, r.left, r.top, mPaint);
        }
    }
}

// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/**
 * A circle on the map, made by GoogleMap.addCircle. The constructor and draw are the stand-in's
 * own plumbing for the map view; the app does not call them.
 */
public final class Circle {

    private final List<Circle> mCircles;
    private final Runnable mOnChange;
    private final int mFillColor;
    private final int mStrokeColor;
    private final float mStrokeWidth;
    private volatile LatLng mCenter;
    private volatile double mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** circles is the map's list, which this circle is added to; onChange redraws the map. */
    public Circle(CircleOptions options, List<Circle> circles, Runnable onChange) {
        mCircles = circles;
        mOnChange = onChange;
        mCenter = options.center;
        mRadius = options.radius;
        mFillColor = options.fillColor;
        mStrokeColor = options.strokeColor;
        mStrokeWidth = options.strokeWidth;
        mCircles.add(this);
        mOnChange.run();
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
        mOnChange.run();
    }

    /** Metres. */
    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
        mOnChange.run();
    }

    public void remove() {
        mCircles.remove(this);
        mOnChange.run();
    }

    /** Draws fill then outline around screen point (cx, cy) with the radius in pixels. */
    public void draw(Canvas canvas, float cx, float cy, float radiusPx) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mFillColor);
        canvas.drawCircle(cx, cy, radiusPx, mPaint);
        if (mStrokeWidth > 0f) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setColor(mStrokeColor);
            canvas.drawCircle(cx, cy, radiusPx, mPaint);
        }
    }
}

// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

/**
 * The map as a plain view, made by SupportMapFragment: a light background with the circles,
 * marker icons and the open info window of its GoogleMap. A tap (ACTION_UP within the touch slop
 * of ACTION_DOWN) goes to GoogleMap's marker-click or map-click handling. There are no tiles and
 * no drag or pinch gestures.
 */
public class MapView extends View {

    private static final int BACKGROUND_COLOR = 0xFFF1EEE8;

    private final GoogleMap mMap;
    private final int mTouchSlop;
    private final float mPad;
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSnippetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDownX;
    private float mDownY;
    private boolean mTapping = false;

    /**
     * Package-private and bound to a given GoogleMap in this stub. The real MapView has public
     * constructors taking a Context and needs its host to forward onCreate, onResume, onPause and
     * onDestroy, while this stub has no such lifecycle methods.
     */
    MapView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mTitlePaint.setTextSize(textSize);
        mTitlePaint.setColor(Color.BLACK);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mSnippetPaint.setTextSize(textSize);
        mSnippetPaint.setColor(Color.DKGRAY);
    }

    GoogleMap getMap() {
        return mMap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMap.onViewSizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = mMap.getProjection();
        for (Circle c : mMap.mCircles) {
            if (c.getCenter() != null) {
                Point p = projection.toScreenLocation(c.getCenter());
                float radiusPx = (float) (c.getRadius() / projection.metersPerPixel(c.getCenter().latitude));
                c.draw(canvas, p.x, p.y, radiusPx);
            }
        }
        for (Marker m : mMap.mMarkers) {
            m.draw(canvas, projection.toScreenLocation(m.getPosition()), getContext());
        }
        for (Marker m : mMap.mMarkers) {
            if (m.isInfoWindowShown()) {
                drawInfoWindow(canvas, m, projection.toScreenLocation(m.getPosition()));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTapping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mTapping = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTapping && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= mTouchSlop) {
                    mMap.onTap(event.getX(), event.getY());
                }
                mTapping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTapping = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Above the icon's top centre: the adapter's window, or its contents in a white frame, or a
     * white frame with the marker's title and snippet.
     */
    private void drawInfoWindow(Canvas canvas, Marker marker, Point p) {
        RectF icon = marker.getIconBounds(p, getContext());
        float anchorX = icon.centerX();
        float anchorY = icon.top;
        float pointer = mPad;
        GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window != null) {
            layoutChild(window);
            canvas.save();
            canvas.translate(anchorX - window.getWidth() / 2f, anchorY - window.getHeight());
            window.draw(canvas);
            canvas.restore();
            return;
        }
        View contents = adapter != null ? adapter.getInfoContents(marker) : null;
        if (contents != null) {
            layoutChild(contents);
            RectF box = boxAbove(anchorX, anchorY - pointer, contents.getWidth(), contents.getHeight());
            drawFrame(canvas, box, anchorX, anchorY);
            canvas.save();
            canvas.translate(box.left + mPad, box.top + mPad);
            contents.draw(canvas);
            canvas.restore();
            return;
        }
        String title = marker.getTitle();
        if (title == null) {
            return;
        }
        String snippet = marker.getSnippet();
        float lineHeight = mTitlePaint.getFontSpacing();
        float w = mTitlePaint.measureText(title);
        float h = lineHeight;
        if (snippet != null) {
            w = Math.max(w, mSnippetPaint.measureText(snippet));
            h += lineHeight;
        }
        RectF box = boxAbove(anchorX, anchorY - pointer, w, h);
        drawFrame(canvas, box, anchorX, anchorY);
        float baseline = box.top + mPad - mTitlePaint.ascent();
        canvas.drawText(title, box.left + mPad, baseline, mTitlePaint);
        if (snippet != null) {
            canvas.drawText(snippet, box.left + mPad, baseline + lineHeight, mSnippetPaint);
        }
    }

    private void layoutChild(View v) {
        v.measure(MeasureSpec.makeMeasureSpec(mMap.width(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(mMap.height(), MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /** A box with padding around content of size w x h, centred on x, with its bottom at bottom. */
    private RectF boxAbove(float x, float bottom, float w, float h) {
        float boxW = w + 2 * mPad;
        float boxH = h + 2 * mPad;
        return new RectF(x - boxW / 2, bottom - boxH, x + boxW / 2, bottom);
    }

    /** White box with a grey outline and a pointer down to (x, y). */
    private void drawFrame(Canvas canvas, RectF box, float x, float y) {
        Path path = new Path();
        path.moveTo(box.left, box.top);
        path.lineTo(box.right, box.top);
        path.lineTo(box.right, box.bottom);
        path.lineTo(x + mPad, box.bottom);
        path.lineTo(x, y);
        path.lineTo(x - mPad, box.bottom);
        path.lineTo(box.left, box.bottom);
        path.close();
        mBoxPaint.setStyle(Paint.Style.FILL);
        mBoxPaint.setColor(Color.WHITE);
        canvas.drawPath(path, mBoxPaint);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(1f);
        mBoxPaint.setColor(Color.GRAY);
        canvas.drawPath(path, mBoxPaint);
    }
}

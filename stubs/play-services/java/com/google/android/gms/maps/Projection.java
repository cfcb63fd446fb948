// Stand-in for Google Play services: a plain replacement so the app runs on Robolectric; not the real SDK.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between screen pixels and LatLng for one camera and view size, with Web Mercator: the
 * world is 256 * 2^zoom pixels wide and high, and the camera target is at the view's centre.
 */
public final class Projection {

    /** Web Mercator's latitude limit. */
    static final double MAX_LATITUDE = 85.05112877980659;
    private static final double EARTH_RADIUS_M = 6378137.0;

    private final double mWorld;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mWorld = 256.0 * Math.pow(2.0, camera.zoom);
        mCenterX = worldX(camera.target.longitude);
        mCenterY = worldY(camera.target.latitude);
        mWidth = width;
        mHeight = height;
    }

    public VisibleRegion getVisibleRegion() {
        double west;
        double east;
        if (mWidth >= mWorld) {
            west = -180.0;
            east = 179.99999999;
        } else {
            west = fromScreen(0, 0).longitude;
            east = fromScreen(mWidth, 0).longitude;
        }
        double north = fromScreen(0, 0).latitude;
        double south = fromScreen(0, mHeight).latitude;
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - mCenterX;
        // Use the copy of the world nearest the camera.
        if (dx > mWorld / 2) {
            dx -= mWorld;
        } else if (dx < -mWorld / 2) {
            dx += mWorld;
        }
        double dy = worldY(location.latitude) - mCenterY;
        return new Point((int) Math.round(dx + mWidth / 2.0), (int) Math.round(dy + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        double wx = mCenterX + x - mWidth / 2.0;
        double wy = Math.max(0.0, Math.min(mWorld, mCenterY + y - mHeight / 2.0));
        double lng = wx / mWorld * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / mWorld))));
        return new LatLng(lat, lng);
    }

    /** Ground metres per screen pixel at the given latitude. */
    double metersPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2.0 * Math.PI * EARTH_RADIUS_M / mWorld;
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * mWorld;
    }

    private double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * mWorld;
    }
}

// STAND-IN for com.google.android.gms:play-services-maps (Google Play services is not on this
// machine). Nothing is rendered: the map keeps what the app draws so that tests can read it back.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in projection between the map's view pixels and coordinates: Web Mercator with 256-pixel
 * tiles, the camera target at the centre of the view.
 */
public class Projection {

    private final CameraPosition camera;
    final int width;
    final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = worldSize(camera.zoom);
        double dx = x(location.longitude) - x(camera.target.longitude);
        // The shorter way round the world.
        dx -= Math.rint(dx);
        return new Point((int) Math.round(width / 2.0 + dx * scale),
                (int) Math.round(height / 2.0 + (y(location.latitude) - y(camera.target.latitude)) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = worldSize(camera.zoom);
        return latLng(x(camera.target.longitude) + (point.x - width / 2.0) / scale,
                y(camera.target.latitude) + (point.y - height / 2.0) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomRight.latitude, topLeft.longitude),
                new LatLng(topLeft.latitude, bottomRight.longitude)));
    }

    /** Pixels across the whole world at a zoom level. */
    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude to a world x in 0..1. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a world y in 0..1, 0 at the north. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}

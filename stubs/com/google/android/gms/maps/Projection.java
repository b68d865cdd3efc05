// Stand-in for Google Maps' projection: converts between map points and screen pixels with the Web Mercator
// projection of the camera at the time it was taken (256 pixels for the world at zoom 0, the camera target at
// the centre of the padded map view).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final double centreX;
    private final double centreY;

    Projection(CameraPosition camera, double centreX, double centreY) {
        this.camera = camera;
        this.centreX = centreX;
        this.centreY = centreY;
    }

    public Point toScreenLocation(LatLng location) {
        final double scale = worldPixels(camera.zoom);
        final double x = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale + centreX;
        final double y = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale + centreY;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        final double scale = worldPixels(camera.zoom);
        final double x = worldX(camera.target.longitude) + (point.x - centreX) / scale;
        final double y = worldY(camera.target.latitude) + (point.y - centreY) / scale;
        final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    static double worldPixels(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        final double sin = Math.min(Math.max(Math.sin(Math.toRadians(latitude)), -0.9999), 0.9999);
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}

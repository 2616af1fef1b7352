// Stand-in for the Baidu Map SDK (not served by any registry): a change of the map camera, applied
// for real to the map's status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    static final float MIN_ZOOM = 4;
    static final float MAX_ZOOM = 21;

    /** Side of one map tile in pixels at zoom 0 (the whole world). */
    private static final double TILE_SIZE = 256;

    enum Kind { CENTER, CENTER_ZOOM, BOUNDS, ZOOM_BY, ZOOM_TO }

    private final Kind kind;
    private final LatLng target;
    private final LatLngBounds bounds;
    private final float zoom;

    MapStatusUpdate(Kind kind, LatLng target, LatLngBounds bounds, float zoom) {
        this.kind = kind;
        this.target = target;
        this.bounds = bounds;
        this.zoom = zoom;
    }

    /** The status after this update, for a view of the given size in pixels. */
    MapStatus applyTo(MapStatus from, int width, int height) {
        switch (kind) {
            case CENTER:
                return new MapStatus(from.rotate, target, from.zoom);
            case CENTER_ZOOM:
                return new MapStatus(from.rotate, target, clampZoom(zoom));
            case ZOOM_BY:
                return new MapStatus(from.rotate, from.target, clampZoom(from.zoom + zoom));
            case ZOOM_TO:
                return new MapStatus(from.rotate, from.target, clampZoom(zoom));
            case BOUNDS:
            default:
                return fitBounds(from, width, height);
        }
    }

    /** Centres the bounds and picks the largest zoom at which they fit in the view (Mercator). */
    private MapStatus fitBounds(MapStatus from, int width, int height) {
        double yNorth = mercatorY(bounds.northeast.latitude);
        double ySouth = mercatorY(bounds.southwest.latitude);
        double lngEast = bounds.northeast.longitude;
        double lngWest = bounds.southwest.longitude;
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((yNorth + ySouth) / 2))),
                (lngEast + lngWest) / 2);
        if (width <= 0 || height <= 0) {
            // The view has no size yet: only the centre can be applied.
            return new MapStatus(from.rotate, center, from.zoom);
        }
        // Fraction of the world's width and height that the bounds take up.
        double xFraction = (lngEast - lngWest) / 360.0;
        double yFraction = (yNorth - ySouth) / (2 * Math.PI);
        double zoomX = xFraction > 0 ? log2(width / (TILE_SIZE * xFraction)) : MAX_ZOOM;
        double zoomY = yFraction > 0 ? log2(height / (TILE_SIZE * yFraction)) : MAX_ZOOM;
        return new MapStatus(from.rotate, center, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    @Override
    public String toString() {
        return "MapStatusUpdate{" + kind + (target != null ? ", target=" + target : "")
                + (bounds != null ? ", bounds=" + bounds : "") + ", zoom=" + zoom + '}';
    }
}

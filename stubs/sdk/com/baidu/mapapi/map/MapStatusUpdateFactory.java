// Stand-in for the Baidu Map SDK (not served by any registry): makes map camera changes.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    /** Centre on the point, keeping the zoom. */
    public static MapStatusUpdate newLatLng(LatLng target) {
        if (target == null) {
            return null;
        }
        return new MapStatusUpdate(MapStatusUpdate.Kind.CENTER, target, null, 0);
    }

    public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
        if (target == null) {
            return null;
        }
        return new MapStatusUpdate(MapStatusUpdate.Kind.CENTER_ZOOM, target, null, zoom);
    }

    /** Centre the bounds and zoom so that they fit in the view. */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        if (bounds == null) {
            return null;
        }
        return new MapStatusUpdate(MapStatusUpdate.Kind.BOUNDS, null, bounds, 0);
    }

    public static MapStatusUpdate zoomIn() {
        return new MapStatusUpdate(MapStatusUpdate.Kind.ZOOM_BY, null, null, 1);
    }

    public static MapStatusUpdate zoomOut() {
        return new MapStatusUpdate(MapStatusUpdate.Kind.ZOOM_BY, null, null, -1);
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(MapStatusUpdate.Kind.ZOOM_TO, null, null, zoom);
    }
}

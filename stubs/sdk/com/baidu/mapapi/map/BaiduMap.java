// Stand-in for the Baidu Map SDK (not served by any registry): the map controller of a map view.
// Nothing is drawn, but overlays, the map status, the my-location data and the listeners are kept,
// and camera changes are applied to the status at once.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    /** The SDK opens on Beijing at zoom 12. */
    private static final LatLng DEFAULT_TARGET = new LatLng(39.914935, 116.403119);
    private static final float DEFAULT_ZOOM = 12;

    private final TextureMapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus mapStatus = new MapStatus(0, DEFAULT_TARGET, DEFAULT_ZOOM);
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private boolean loaded;
    private boolean destroyed;

    private OnMapTouchListener touchListener;
    private OnMapLoadedCallback loadedCallback;
    private OnMapLongClickListener longClickListener;
    private OnMapStatusChangeListener statusChangeListener;

    BaiduMap(TextureMapView view) {
        this.view = view;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    /**
     * Kept but never called here, while the real map calls it with the pressed point on a long
     * press.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    /** Adds an overlay made from the options: a Marker for MarkerOptions. */
    public Overlay addOverlay(OverlayOptions options) {
        if (options == null || destroyed) {
            return null;
        }
        Overlay overlay = options.newOverlay();
        overlays.add(overlay);
        return overlay;
    }

    /** Removes every overlay. */
    public void clear() {
        overlays.clear();
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    /** Moves the camera; the new status holds as soon as this returns. */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update == null || destroyed) {
            return;
        }
        MapStatus from = mapStatus;
        mapStatus = update.applyTo(from, view.getWidth(), view.getHeight());
        // All three callbacks run once, at once, on the caller's thread, while the real map
        // animates over time, calling onMapStatusChange repeatedly and onMapStatusChangeFinish at
        // the end.
        OnMapStatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            listener.onMapStatusChangeStart(from);
            listener.onMapStatusChange(mapStatus);
            listener.onMapStatusChangeFinish(mapStatus);
        }
    }

    /** Hands a blank picture of the view's size to the callback, later on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        if (callback == null) {
            return;
        }
        final int width = Math.max(1, view.getWidth());
        final int height = Math.max(1, view.getHeight());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** The view is on screen: the map counts as loaded from the next main-loop turn. */
    void onViewAttached() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded || destroyed) {
                    return;
                }
                loaded = true;
                if (loadedCallback != null) {
                    loadedCallback.onMapLoaded();
                }
            }
        });
    }

    void dispatchTouch(MotionEvent event) {
        if (touchListener != null && !destroyed) {
            touchListener.onTouch(event);
        }
    }

    void destroy() {
        destroyed = true;
        overlays.clear();
        touchListener = null;
        loadedCallback = null;
        longClickListener = null;
        statusChangeListener = null;
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}

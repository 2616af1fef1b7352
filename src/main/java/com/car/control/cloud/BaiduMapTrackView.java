/*
 * Shows a car's recorded track, a moving car marker and the phone's own position on a Baidu map,
 * converting every track point into Baidu coordinates before it is drawn. drawTrack clears the
 * map, draws each segment as its own polyline and fits the camera to all points, while
 * drawCarMarker moves one shared marker and extends the trail by one segment. Location fixes flow
 * from the location client through a weakly held receiver into handleLocation, which moves the
 * my-location dot and may start a reverse geocode whose city is stored in default shared
 * preferences. After onDestroy both map fields are null, so the drawing, camera and location
 * methods return early.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.R;
import com.media.tool.TrackPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaiduMapTrackView extends MapTrackView
        implements BaiduMap.OnMapTouchListener, OnGetGeoCoderResultListener {
    /**
     * Static and shared by all instances, so each new view takes the next number; it is only ever
     * incremented.
     */
    private static int instanceCount = 1;

    private TextureMapView mapView;
    private BaiduMap map;

    private LocationClient locationClient;
    /**
     * The receiver holds the view through a WeakReference, so registering it with the location
     * client does not by itself keep this view reachable.
     */
    private LocationReceiver locationListener = new LocationReceiver(this);
    private GeoCoder geoCoder;
    /**
     * Null until the first drawCarMarker call, and reset to null whenever the map is cleared,
     * because clearing also removes the marker overlay.
     */
    private Marker carMarker;
    private BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);

    /**
     * Rebuilt on every drawTrack call; its current size is the segment index used to pick each
     * polyline's colour.
     */
    private ArrayList<PolylineOptions> routeOptions = new ArrayList<>();

    public BaiduMapTrackView(Context context) {
        super(context);
        initView();
    }

    public BaiduMapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaiduMapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Appends a per-instance suffix to the inherited tag, e.g. the first view logs as
        // "...Baidu_1" and the second as "...Baidu_2".
        tag += "Baidu_" + instanceCount++;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.baidumap_track_view, this);

        mapView = findViewById(R.id.baidumap_tarck_bmapView);
        map = mapView.getMap();
        map.setOnMapTouchListener(this);
        map.setMyLocationEnabled(true);
        mapView.showZoomControls(false);
        // The map-loaded event is forwarded to onMapLoaded2 so work that needs a loaded map waits
        // for it.
        map.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                onMapLoaded2();
            }
        });

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        locationClient = new LocationClient(this.getContext());
        locationClient.registerLocationListener(locationListener);
        // Fixes are requested in bd09ll, the map's own coordinate type, every 1000 ms with GPS on;
        // the client is only started later by setLocationEnabled(true).
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        locationClient.setLocOption(option);

        ViewHolder vh = new ViewHolder();
        vh.myLocationView = findViewById(R.id.baidumap_tarck_follow_button);
        vh.carLocationView = findViewById(R.id.baidumap_tarck_car_button);
        vh.zoomInView = findViewById(R.id.baidumap_tarck_zoom_in);
        vh.zoomOutView = findViewById(R.id.baidumap_tarck_zoom_out);
        vh.timeView = findViewById(R.id.baidumap_track_time);
        bindViews(vh);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
        // Tears down the map view, geocoder and location updates, then nulls map and mapView so
        // later calls hit the null guards instead of a destroyed map.
        if (mapView != null) {
            mapView.onDestroy();
        }
        geoCoder.destroy();
        map.setMyLocationEnabled(false);
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
        mapView = null;
        map = null;
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void clearMap() {
        if (mapView != null) {
            mapView.getMap().clear();
        }
        // clear() drops every overlay, so the stale reference is discarded and the next
        // drawCarMarker creates a fresh marker.
        carMarker = null;
    }

    @Override
    protected void drawCarMarker(TrackPoint pos, TrackPoint lastPos) {
        if (map == null) {
            Log.w(tag, "mMap is not ready.");
            return;
        }
        Log.v(tag, "draw car marker :" + pos.time + ",corrdtype:" + pos.coordType);
        LatLng latLng = toLatLng(pos);
        // The marker is created once, on first use, with zIndex 9 so it sits above the track
        // polylines.
        if (carMarker == null) {
            MarkerOptions options = new MarkerOptions()
                    .position(latLng)
                    .icon(carIcon)
                    .zIndex(9)
                    .draggable(true);
            carMarker = (Marker) (map.addOverlay(options));
        }
        // With a previous point, only a two-point line in the first palette colour is added, so
        // the trail grows one step per call without redrawing the whole track.
        if (lastPos != null) {
            ArrayList<LatLng> ll = new ArrayList<>();
            ll.add(toLatLng(lastPos));
            ll.add(latLng);
            PolylineOptions options = new PolylineOptions().width(10)
                    .color(polylineColors[0]).points(ll);
            map.addOverlay(options);
        }

        carMarker.setPosition(latLng);
        // Combines the point's direction with the map's own rotation, e.g. direction 90 on an
        // unrotated map gives (360 - 90 + 0) % 360 = 270, and direction 0 with map rotation 30
        // gives 30.
        carMarker.setRotate((360 - pos.direction + map.getMapStatus().rotate) % 360);
    }

    @Override
    public void setLocationEnabled(boolean enable) {
        if (map == null) {
            return;
        }
        // The my-location layer and the location client are switched together, so fixes only
        // arrive while the dot is shown.
        if (enable) {
            map.setMyLocationEnabled(true);
            locationClient.start();
        } else {
            map.setMyLocationEnabled(false);
            locationClient.stop();
        }
    }

    @Override
    protected float animateMapStatus(PointPair bounds, CoordPoint mapCenter, float zoom) {
        if (map == null) return 0;
        MapStatusUpdate update;
        // Bounds win over a centre, and a centre wins over a bare zoom; each branch returns the
        // zoom reported by the map right after starting the animation.
        if (bounds != null) {
            Log.v(tag, "doAnimateMapStatus," + bounds);
            update = MapStatusUpdateFactory.newLatLngBounds(toLatLngBounds(bounds));
            map.animateMapStatus(update);
            return map.getMapStatus().zoom;
        }
        if (mapCenter != null) {
            Log.v(tag, "doAnimateMapStatus," + mapCenter + ",zoom:" + zoom);
            // A zoom of 0 means pan only and keep the current zoom level.
            update = zoom == 0 ? MapStatusUpdateFactory.newLatLng(saveLastLocation(mapCenter))
                    : MapStatusUpdateFactory.newLatLngZoom(saveLastLocation(mapCenter), zoom);
            map.animateMapStatus(update);
            return map.getMapStatus().zoom;
        }
        if (zoom != 0) {
            Log.v(tag, "doAnimateMapStatus, zoom:" + zoom);
            // 1000 and 2000 request a single zoom step in or out
            if (zoom == 1000.0F) {
                update = MapStatusUpdateFactory.zoomIn();
            } else if (zoom == 2000.0F) {
                update = MapStatusUpdateFactory.zoomOut();
            } else {
                // Any other non-zero value is taken as an absolute zoom level.
                update = MapStatusUpdateFactory.zoomTo(zoom);
            }
            map.animateMapStatus(update);
        }
        // With no bounds, no centre and zoom 0 nothing is animated and only the current zoom is
        // returned.
        return map.getMapStatus().zoom;
    }

    @Override
    protected void drawTrack(PathSegments segs) {
        if (mapView != null) {
            mapView.getMap().clear();
        }
        carMarker = null;
        routeOptions.clear();
        // One bounds builder collects the points of all segments, so the camera later fits the
        // whole track rather than a single segment.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ArrayList<TrackPoint> pd : segs.segments) {
            ArrayList<LatLng> ll = new ArrayList<>();
            for (TrackPoint path : pd) {
                LatLng latLng = toLatLng(path);
                ll.add(latLng);
                builder.include(latLng);
            }
            PolylineOptions options = new PolylineOptions().width(10)
                    .color(polylineColors[routeOptions.size() % polylineColors.length])
                    .points(ll);
            routeOptions.add(options);
        }
        // Any exception while adding overlays or moving the camera is logged and not passed to the
        // caller.
        try {
            if (!routeOptions.isEmpty() && map != null) {
                for (PolylineOptions options : routeOptions) {
                    map.addOverlay(options);
                }
                // The built bounds are converted back to a PointPair and handed to applyMapStatus,
                // which decides how the camera moves.
                applyMapStatus(null, fromLatLngBounds(builder.build()));
            }
        } catch (Exception e) {
            Log.w(tag, "onDrawInfoReady err:" + e);
        }
    }

    /**
     * Points of the GPS and COMMON types are passed through Baidu's converter; every other type,
     * including bd09ll, is used as given.
     */
    private static final LatLng convertCoord(int coordType, double lat, double lng) {
        LatLng pos = new LatLng(lat, lng);
        if (coordType == TrackPoint.COORD_TYPE_GPS) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(pos);
            pos = converter.convert();
        } else if (coordType == TrackPoint.COORD_TYPE_COMMON) { // 国测局加密
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(pos);
            pos = converter.convert();
        }
        return pos;
    }

    private LatLng toLatLng(TrackPoint pos) {
        return convertCoord(pos.coordType, pos.latitude, pos.longitude);
    }

    /**
     * x is read as latitude and y as longitude; no coordinate conversion is done here, so the pair
     * must already be in map coordinates.
     */
    private static LatLngBounds toLatLngBounds(PointPair bounds) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(bounds.x1, bounds.y1));
        builder.include(new LatLng(bounds.x2, bounds.y2));
        return builder.build();
    }

    /**
     * Northeast goes into (x1, y1) and southwest into (x2, y2), matching the layout toLatLngBounds
     * reads.
     */
    private static PointPair fromLatLngBounds(LatLngBounds bounds) {
        PointPair p = new PointPair();
        p.x1 = bounds.northeast.latitude;
        p.y1 = bounds.northeast.longitude;
        p.x2 = bounds.southwest.latitude;
        p.y2 = bounds.southwest.longitude;
        return p;
    }

    /**
     * Converts the requested centre to a map LatLng using the point's own coordinate type.
     */
    private static LatLng saveLastLocation(CoordPoint mapCenter) {
        return convertCoord(mapCenter.coordType, mapCenter.latitude, mapCenter.longitude);
    }

    @Override
    public void takeSnapshot(final SnapshotCallback callback) {
        // The snapshot is delivered asynchronously by the map; with no map the callback is never
        // invoked.
        if (map == null) return;
        map.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                callback.onSnapshot(bitmap);
            }
        });
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // On touch-down the parent is asked not to intercept, so panning the map is not taken over
        // by an enclosing scrolling container; the request is released on up or cancel.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.requestDisallowInterceptTouchEvent(false);
            default:
                break;
        }
    }

    /**
     * Static nested class, so it carries no implicit reference to the view besides its weak
     * reference.
     */
    static class LocationReceiver extends BDAbstractLocationListener {
        private final WeakReference<BaiduMapTrackView> viewRef;

        LocationReceiver(BaiduMapTrackView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            BaiduMapTrackView view = viewRef.get();
            // If the view has already been collected, the fix is silently dropped.
            if (view != null) {
                view.handleLocation(location);
            }
        }
    }

    void handleLocation(BDLocation location) {
        if (location == null || mapView == null || map == null) {
            return;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Fixes within 0.1 degrees of 0,0 are treated as no fix, e.g. (0.05, 0.02) is ignored
        // while (0.05, 31.2) is used.
        if (Math.abs(lat) <= 0.1 && Math.abs(lng) <= 0.1) {
            return;
        }
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(100)
                .latitude(lat)
                .longitude(lng).build();
        map.setMyLocationData(locData);
        // Only when updateMyLocation reports true is a reverse geocode sent; its answer arrives
        // later in onGetReverseGeoCodeResult.
        if (super.updateMyLocation(new CoordPoint(TrackPoint.COORD_TYPE_BD09LL, lat, lng))) {
            // Look up the address of the current position
            ReverseGeoCodeOption option = new ReverseGeoCodeOption();
            LatLng location2 = new LatLng(lat, lng);
            geoCoder.reverseGeoCode(option.location(location2));
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On a null or failed result the previously stored city is left unchanged.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Log.d(tag, "Can not get the detail of this address from video");
            return;
        }
        ReverseGeoCodeResult.AddressComponent addrDetail = result.getAddressDetail();
        if (addrDetail != null && addrDetail.city != null) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(getContext()).edit();
            // The city is written under "last_location_city"; apply() saves it asynchronously.
            editor.putString("last_location_city", addrDetail.city);
            editor.apply();
        }
    }
}

/*
 * Renders vehicle tracks on a Google MapView and feeds the device's own position to MapTrackView.
 * The constructor inflates the layout, starts a GoogleApiClient for fused location updates and
 * hands the control views to bindViews. The host then calls onCreate, which requests the map
 * asynchronously; onMapReady stores the GoogleMap and calls onMapLoaded2 so the base class can
 * send the camera request it held back. Until then every drawing and camera method returns early
 * because googleMap is null. Camera changes go through updateCamera, which lets one animation run
 * at a time and jumps to the target of any animation it interrupts.
 */
package com.car.control.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.car.control.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.media.tool.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapTrackView extends MapTrackView implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    /**
     * Shared by all instances and incremented in initView, so each view gets a distinct log tag:
     * the first gets the suffix Google_1, the second Google_2.
     */
    private static int instanceCount = 1;

    /**
     * Polyline width in screen pixels, used for both full tracks and live segments.
     */
    private static final int TRACK_WIDTH = 10;

    /**
     * Last value passed to setLocationEnabled, kept so onMapReady can apply it when it was set
     * before the map existed.
     */
    private boolean locationEnabled;
    /**
     * Null until onMapReady and again after onDestroy; each drawing and camera method checks it
     * first.
     */
    private GoogleMap googleMap;
    private MapView mapView;

    /**
     * The single car marker; reset to null whenever the map is cleared so drawCarMarker creates a
     * fresh one.
     */
    private Marker carMarker;

    /**
     * Target of the camera animation still running, or null; updateCamera jumps to it when a newer
     * update arrives.
     */
    private CameraUpdate pendingCamera;
    private BitmapDescriptor carIcon;

    private GoogleApiClient apiClient;

    /**
     * Options for the segments of the last drawn track, rebuilt on every drawTrack call.
     */
    private List<PolylineOptions> polylines = new ArrayList<>();

    private Handler handler = new Handler();
    public GoogleMapTrackView(Context context) {
        super(context);
        initView(context);
    }

    public GoogleMapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GoogleMapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Order matters here: the layout must be inflated before findViewById, and bindViews runs last
     * because it wires listeners on these views and may record a camera move before the map
     * exists.
     */
    private void initView(Context context) {
        tag += "Google_" + instanceCount++;
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        layoutInflater.inflate(R.layout.googlemap_track_view, this);

        mapView = (MapView)findViewById(R.id.map);

        Log.d(tag, "google api client connect...");
        // Connects asynchronously; onConnected or onConnectionFailed reports the outcome.
        apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        apiClient.connect();
        ViewHolder holder = new ViewHolder();
        holder.myLocationView = findViewById(R.id.my_location);
        holder.carLocationView = findViewById(R.id.car_location);
        holder.zoomInView = findViewById(R.id.tarck_zoom_in);
        holder.zoomOutView = findViewById(R.id.tarck_zoom_out);
        holder.timeView = (TextView)findViewById(R.id.googlemap_track_time);
        super.bindViews(holder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        mapView.onCreate((Bundle)null);
        Log.d(tag, "getMapAsync");
        mapView.getMapAsync(this);

    }

    @Override
    public void onPause() {
        // The MapView needs these lifecycle calls; mapView is null after onDestroy, hence the
        // check.
        if (mapView!= null) {
            Log.d(tag, "onPause");
            mapView.onPause();
        } else {
            Log.w(tag, "onPause but mMapView not ready");
        }
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            Log.d(tag, "onResume");
            mapView.onResume();
        } else {
            Log.w(tag, "onResume but mMapView not ready");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy");
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        // setMyLocationEnabled can throw, for example SecurityException when location permission
        // is missing, so a failure is only logged.
        try {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
            }
        } catch (Exception e) {
           Log.w(tag, "setMyLocationEnable false error:" + e);
        }
        if (mapView!= null) {
            mapView.onDestroy();
        }
        mapView = null;
        googleMap = null;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(tag, "onMapReady");
        carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
        googleMap = map;

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        setLocationEnabled(locationEnabled);

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                GoogleMapTrackView.this.onLocationChanged(location);
            }
        });

        super.onMapLoaded2();
    }

    @Override
    protected void clearMap() {
        Log.d(tag, "map clear");
        if (googleMap != null) {
            googleMap.clear();
        }
        carMarker = null;
    }

    @Override
    protected void drawCarMarker(TrackPoint crr, TrackPoint last) {
        if (googleMap == null) {
            Log.w(tag, "mMap is not ready.");
            return;
        }
        Log.v(tag, "draw car marker :" + crr.time + ",corrdtype:" + crr.coordType);
        LatLng latLng = new LatLng(crr.latitude, crr.longitude);

        if (carMarker == null) {
            MarkerOptions options = new MarkerOptions().position(latLng).icon(carIcon).flat(true);
            carMarker = googleMap.addMarker(options);
        }

        if (last != null) {
            LatLng lastLatLng = new LatLng(last.latitude, last.longitude);
            ArrayList<LatLng> line = new ArrayList<>();
            line.add(lastLatLng);
            line.add(latLng);
            PolylineOptions options = new PolylineOptions().width(TRACK_WIDTH).color(polylineColors[0]).addAll(line);

            googleMap.addPolyline(options);
        }
        carMarker.setPosition(latLng);
        // The flat marker turns with the heading taken modulo 360, so 370 becomes 10 degrees.
        carMarker.setRotation(crr.direction % 360);
    }

    @Override
    public void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        if (googleMap != null) {
            Log.i(tag, "setLocationEnabled(" + enabled + ')');
            if (enabled) {
                googleMap.setMyLocationEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    protected void drawTrack(PathSegments drawInfo) {
        if (googleMap != null) {
            googleMap.clear();
        }
        carMarker = null;

        polylines.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ArrayList<TrackPoint> segment : drawInfo.segments) {
            ArrayList<LatLng> line = new ArrayList<>();
            for (TrackPoint curr : segment) {
                LatLng latlng = new LatLng(curr.latitude, curr.longitude);
                line.add(latlng);
                builder.include(latlng);
            }

            PolylineOptions options = new PolylineOptions().width(TRACK_WIDTH)
                    .color(polylineColors[polylines.size() % polylineColors.length]).addAll(line);
            polylines.add(options);
        }
        try {
            // LatLngBounds.Builder.build throws when nothing was included, so bounds are built
            // only when a polyline exists, and each segment holds at least two points.
            if (!polylines.isEmpty() && googleMap != null) {
                for (PolylineOptions pointline : polylines) {
                    googleMap.addPolyline(pointline);
                }
                // Goes through applyMapStatus so the base class records the fit and clears its
                // recenter flags; bounds of a single repeated location are dropped there.
                applyMapStatus(null, toMapBounds(builder.build()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True until the first camera update, which is applied instantly without animation.
     */
    private boolean firstCameraMove = true;

    /**
     * Requires googleMap to be non-null; animateMapStatus checks before calling. When an earlier
     * animation is still pending, the camera first jumps to its target so that request is not
     * lost, then animates to the new one.
     */
    private final void updateCamera(final CameraUpdate update) {
        if (firstCameraMove) {
            Log.v(tag, "updateCamera: first move camera");
            googleMap.moveCamera(update);
            firstCameraMove = false;
            return;
        }

        if (pendingCamera != null) {
            googleMap.moveCamera(pendingCamera);
            Log.v(tag, "updateCamera: move pending camera:" + pendingCamera);
        }

        pendingCamera = update;
        Log.v(tag, "updateCamera: animate camera:" + pendingCamera);
        googleMap.animateCamera(update, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                Log.v(tag, "updateCamera: onfinish:" + update + '/' + pendingCamera);
                // The identity check keeps a newer pending target from being cleared by the
                // callback of the animation it replaced.
                if (pendingCamera == update) {
                    pendingCamera = null;
                }
            }
            @Override
            public void onCancel() {
                Log.v(tag, "updateCamera: oncancel:" + update + '/' + pendingCamera);
                if (pendingCamera == update) {
                    pendingCamera = null;
                }
            }
        });
    }

    @Override
    protected float animateMapStatus(PointPair bounds, CoordPoint latlng, float zoom) {
        if (googleMap == null) {
            return 0;
        }
        if (bounds != null) {
            Log.v(tag, "doAnimateMapStatus bound:" + bounds);
            updateCamera(CameraUpdateFactory.newLatLngBounds(toLatLngBounds(bounds), 100));
            return googleMap.getCameraPosition().zoom;
        } else if (latlng != null) {
            Log.v(tag, "doAnimateMapStatus latlng:" + latlng + ",zoom:" + zoom);
            updateCamera(
                    zoom == 0 ? CameraUpdateFactory.newLatLng(toLatLng(latlng)) :
                            CameraUpdateFactory.newLatLngZoom(toLatLng(latlng), zoom));
            return googleMap.getCameraPosition().zoom;
        }
        if (zoom != 0) {
            Log.v(tag, "doAnimateMapStatus, zoom:" + zoom);
            updateCamera(
                    zoom == 1000 ? CameraUpdateFactory.zoomIn() :
                            (zoom == 2000 ? CameraUpdateFactory.zoomOut() :
                                    CameraUpdateFactory.zoomTo(zoom)));
        }
        return googleMap.getCameraPosition().zoom;
    }

    @Override
    public void takeSnapshot(final MapTrackView.SnapshotCallback callback) {
        if (googleMap == null) {
            return;
        }

        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                callback.onSnapshot(bitmap);
            }
        });

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(tag, "GoogleApiClient connected");

        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(1000);

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
        } catch (SecurityException e) {
            Log.d(tag, "requestLocationUpdates:" + e);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(tag, "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(tag, "GoogleApiClient connection has failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null || googleMap == null) {
            return;
        }
        super.updateMyLocation(new CoordPoint(TrackPoint.COORD_TYPE_GPS, location.getLatitude(), location.getLongitude()));
    }


    /**
     * The builder spans both points, so the order of the corners does not matter.
     */
    private static LatLngBounds toLatLngBounds(PointPair bounds) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(bounds.x1, bounds.y1));
        builder.include(new LatLng(bounds.x2, bounds.y2));
        return builder.build();
    }

    /**
     * Puts the north-east corner in x1/y1 and the south-west corner in x2/y2, with latitude in x
     * and longitude in y, the layout toLatLngBounds reads back.
     */
    private static PointPair toMapBounds(LatLngBounds rt) {
        PointPair bounds = new PointPair();
        bounds.x1 = rt.northeast.latitude;
        bounds.y1 = rt.northeast.longitude;
        bounds.x2 = rt.southwest.latitude;
        bounds.y2 = rt.southwest.longitude;
        return bounds;
    }

    private static LatLng toLatLng(CoordPoint pt) {
        return new LatLng(pt.latitude, pt.longitude);
    }
}

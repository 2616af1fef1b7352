/*
 * Base view that holds the map-independent track logic and leaves drawing to a map-specific
 * subclass, which create picks from a stored or detected map type. Track points, read from a file
 * by DvrManager or passed in as a list, are thinned and split into segments on a background
 * AsyncTask and then handed to drawTrack. Live points go through showTrack, which moves the car
 * marker and refreshes the info text. Camera requests collect in mapState until the subclass calls
 * onMapLoaded2; after that each request is sent at once through animateMapStatus. The device's own
 * position, the chosen zoom and the map type are kept in SharedPreferences.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.control.R;
import com.car.control.dvr.DvrManager;
import com.car.control.util.RegionUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.media.tool.TrackPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 专门负责绘制地图。
 */
public abstract class MapTrackView extends RelativeLayout {
    /**
     * Subclasses append to this so that log lines identify the instance.
     */
    protected String tag = "Car_TrackView";

    private boolean showCarInfoTime = true;
    private boolean showCarInfo = true;

    /**
     * Most recent point drawn by showTrack, null after clearTrack; used to join live segments and
     * to redraw the marker once the map loads.
     */
    private TrackPoint lastPoint;
    private TextView infoView;

    /**
     * Latest accepted own position, seeded in bindViews from the saved location.
     */
    private CoordPoint myLocation = null;

    /**
     * True when no own position was known at bind time, so the first accepted fix centers the map;
     * showing a track or fitting bounds cancels it.
     */
    private boolean needsInitialCenter = false;
    /**
     * True until a point or track has been shown, and again after clearTrack, so the next
     * showTrack centers on its point.
     */
    private boolean needsFit = true;

    protected MapState mapState;
    protected MapListener mapListener;

    /**
     * Stores the map type unless one is already set, where 0 means unset; forceSet overwrites it
     * anyway.
     */
    public static void setDefaultMap(Context context, int maptype, boolean forceSet) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt("maptype", 0) == 0 || forceSet) {
            pref.edit().putInt("maptype", maptype).apply();
        }
    }

    /**
     * Returns the stored type, or, when none is stored, decides without saving: 1 when
     * RegionUtil.isChina() is true or Google Play services are unavailable, otherwise 2, the value
     * create and isGoogleMap treat as the Google map.
     */
    public static int getMapType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int maptype = pref.getInt("maptype", 0);
        if (maptype == 0) {
            if (RegionUtil.isChina() ||
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext()) != ConnectionResult.SUCCESS) {
                maptype = 1; //baidu
            } else {
                maptype = 2; //google
            }
        }
        return maptype;
    }

    public static boolean isGoogleMap(Context context) {
        return getMapType(context) == 2;
    }

    /**
     * Builds the Google view for type 2 and the other implementation for any other type, sized to
     * fill its parent.
     */
    public static MapTrackView create(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        MapTrackView trackView = null;
        if (getMapType(context) == 2) {
            trackView = new GoogleMapTrackView(context);
        } else {
            trackView = new BaiduMapTrackView(context);
        }
        trackView.setLayoutParams(params);
        return trackView;
    }

    public MapTrackView(Context context) {
        super(context);
    }

    public MapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Opaque ARGB colors that track segments cycle through in drawTrack.
     */
    protected static final int[] polylineColors = {
        0xFF000000, 0xFFFF0000, 0xFF9400D3
    };

    /**
     * Camera request waiting for the map: bounds, when set, take precedence over center in
     * animateMapStatus, and zoom 0 means keep the current zoom.
     */
    private static class MapState {
        private float zoom;
        private CoordPoint center;
        private PointPair bounds;

        /**
         * Set by onMapLoaded2; while it is false, applyMapStatus only records requests.
         */
        private boolean ready;

        public MapState(float zoom) {
            this.zoom = zoom;
        }

        @Override
        public String toString() {
            String str = "";
            if (bounds != null) {
                str += bounds;
            } else if (center != null) {
                str += "center=" + center + ",zoom=" + zoom;
            }
            return str;
        }
    }

    /**
     * Must be called by the subclass after its layout is inflated. Loads the zoom saved for this
     * class (16 when none is saved) and centers on the saved own position if one exists; that
     * request waits until the map is ready.
     */
    protected void bindViews(ViewHolder holder) {
        mapState = new MapState(getMapZoomLevel());

        myLocation = getMyLastLocation();
        if (myLocation != null) {
            applyMapStatus(myLocation, null);
            needsInitialCenter = false;
        } else {
            needsInitialCenter = true;
        }

        holder.myLocationView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                // Coordinates within 0.1 degree of 0 on both axes count as no fix, the same rule
                // updateMyLocation applies.
                if (myLocation != null && !(Math.abs(myLocation.latitude) <= 0.1 && Math.abs(myLocation.longitude) <= 0.1)) {
                    animateMapStatus(null, myLocation, 0);
                }
            }
        });

        holder.carLocationView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(final View v) {
                if (lastPoint == null) {
                    return;
                }
                CoordPoint llP = new CoordPoint(lastPoint.coordType, lastPoint.latitude, lastPoint.longitude);
                animateMapStatus(null, llP, 0);
            }
        });

        holder.zoomInView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // 1000 is the zoom-in code animateMapStatus understands; the returned level is
                // saved per class and becomes the pending zoom.
                float zoom = animateMapStatus(null, null, 1000);
                saveMapZoom(zoom);
                mapState.zoom = zoom;
                Log.v(tag, "zoom changed to " + zoom);
            }
        });

        holder.zoomOutView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // 2000 is the matching zoom-out code.
                float zoom = animateMapStatus(null, null, 2000);
                saveMapZoom(zoom);
                Log.v(tag, "zoom changed to " + zoom);
                mapState.zoom = zoom;
            }
        });
        infoView = holder.timeView;
    }

    /**
     * 刷新当前位置（从GPS获取)
     */
    protected boolean updateMyLocation(CoordPoint loc) {
        if (Math.abs(loc.latitude) <= 0.1 && Math.abs(loc.longitude) <= 0.1) { //sometimes, GPS has wrong loc, just return
            Log.w(tag, "Ignore bad myloc:" + loc);
            return false;
        }

        boolean firstTime = myLocation == null;
        if (myLocation == null) {
            saveLastLocation(loc);
        }
        this.myLocation = loc;

        if (needsInitialCenter) {
            needsInitialCenter = false;
            applyMapStatus(this.myLocation, null);
        }
        return firstTime;
    }

    /**
     * 当地图加载好之后调用
     */
    protected final void onMapLoaded2() {
        Log.d(tag, "map loaded now");
        mapState.ready = true;
        applyMapStatus(null, null);

        if (lastPoint != null) {
            showTrack(lastPoint, false, false);
        }
    }

    /**
     * 进行地图地状态改变，如移动，缩放。
     *
     * bound和latlng只能同时存在一个。
     */
    protected void applyMapStatus( CoordPoint latlng, PointPair bounds) {
        if (latlng != null) {
            if (!latlng.isValid()) {
                Log.w(tag, "animateMapStatus ingore latlng:" + latlng);
                return;
            }
            mapState.center = latlng;
        }
        if (bounds != null) {
            if (bounds.isSamePoint()) {
                Log.w(tag, "ignore empty bounds");
                return;
            }
            mapState.bounds = bounds;
            needsInitialCenter = false;
            needsFit = false;
            mapState.center = null;
        }
        if (mapState.ready) {
            animateMapStatus(mapState.bounds, mapState.center, mapState.zoom);
            mapState.bounds = null;
            mapState.center = null;
            mapState.zoom = 0;
        } else {
            Log.v(tag, "Pend animateMapStatus:" + mapState);
        }
    }

    /**
     * 是否显示时间等信息
     */
    public final void setShowCarInfoTime(boolean b) {
        this.showCarInfoTime = b;
    }

    /**
     * 是否显示车辆的位置信息
     */
    public final void setShowCarInfo(boolean b) {
        this.showCarInfo = b;
    }

    public void setMapListener(MapListener listner) {
        this.mapListener = listner;
    }

    protected final void updateInfo(TrackPoint info) {
        // Does nothing when car info is turned off or no info view was bound; a null point fades
        // the text out.
        if (!showCarInfo || infoView == null) {
            return;
        }
        if (info == null) {
            if (infoView.getVisibility() == View.VISIBLE) {
                infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
                infoView.setVisibility(View.INVISIBLE);
            }
            return;
        }


        if (infoView.getVisibility() != View.VISIBLE) {
            infoView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
            infoView.setVisibility(View.VISIBLE);
        }

        String text = "";
        if (info.time >= 1325347200) { // older timestamps get no date and time
            long time = info.time;
            // Track times are in seconds, while Date needs milliseconds.
            time = time * 1000;
            java.util.Date date = new Date(time);
            CharSequence timeString = DateFormat.format("yyyy-MM-dd HH:mm:ss", date).toString();
            text = text + timeString;
        }
        DecimalFormat df = new DecimalFormat();
        df.applyPattern("0.0");

        text += "   " + getContext().getString(R.string.altitude) + ":" + info.altitude + "m";
        // Multiplying by 3.6 turns metres per second into km/h; 10 shows as 36.0.
        text += "   " + getContext().getString(R.string.speed) + ":" + df.format(info.speed * 3.6f) + "km/h";
        infoView.setText(text);
    }

    /**
     * Keyed by the runtime class name in the map preferences file, so each map implementation
     * keeps its own zoom; failures are only logged.
     */
    protected final void saveMapZoom(float zoom) {
        String name = getClass().getName();
        try {
            SharedPreferences preference = getContext().getSharedPreferences("map", 0);
            SharedPreferences.Editor editor = preference.edit();
            editor.putFloat(name + "-zoom", zoom);
            editor.apply();
            Log.v(tag, "save " + name + " map zoom level:" + zoom);
        } catch (Exception e) {
            Log.w(tag, "saveMapZoomLevel error" + e);
        }
    }

    /**
     * Reads the value saveMapZoom wrote, defaulting to 16.
     */
    private final float getMapZoomLevel() {
        String name = getClass().getName();
        float zoom = 16;
        try {
            SharedPreferences preference = getContext().getSharedPreferences("map", 0);
            zoom = preference.getFloat(name + "-zoom", 16);
        } catch (Exception e) {
            Log.w(tag, "getMapZoomLevel error" + e);
        }
        Log.v(tag, "load " + name + " map zoom level:" + zoom);
        return zoom;
    }

    /**
     * Coordinates are stored as strings, which getMyLastLocation parses back.
     */
    private final void saveLastLocation(CoordPoint latlng) {
        final SharedPreferences preference =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor editor = preference.edit();
        editor.putInt("last_location_coordtype", latlng.coordType);
        editor.putString("last_location_latitude", "" + latlng.latitude);
        editor.putString("last_location_longitude", "" + latlng.longitude);
        editor.apply();
    }

    /**
     * Returns null when nothing was saved or the strings fail to parse; the coord type defaults to
     * 0.
     */
    private final CoordPoint getMyLastLocation() {
        final SharedPreferences preference =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        final int coordtype = preference.getInt("last_location_coordtype", 0);
        final String slatitude = preference.getString("last_location_latitude", "");
        final String slongitude = preference.getString("last_location_longitude", "");
        try {
            if (!slatitude.isEmpty() && !slongitude.isEmpty()) {
                double latitude = Double.parseDouble(slatitude);
                double longitude = Double.parseDouble(slongitude);
                return new CoordPoint(coordtype, latitude, longitude);
            }
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * 抽稀
     */
    private void fillDrawInfo(List<TrackPoint> points, PathSegments drawInfo, boolean chooseByType) {
        int increase = 1;
        int interval = 0;
        if (points.size() > 36000) {
            increase = points.size() / 36000;
            int remainder = (points.size() / increase) % 36000;
            interval = remainder == 0 ? 0 : (points.size() / increase) / remainder;
        }
        Log.d(tag, "gps count=" + points.size() + ",increase = " + increase + ",interval = " + interval + ",mustGPS=" + chooseByType);

        int counter = 0;
        ArrayList<TrackPoint> curSegment = new ArrayList<TrackPoint>();
        TrackPoint last = null;
        for (int i = 0; i < points.size(); i += increase) {
            if (interval == 0 || (++counter) % interval != 0) {
                TrackPoint pt = points.get(i);
                if ((pt.latitude == 0 && pt.longitude == 0) ||
                        pt.time == 0 ||
                        (chooseByType && pt.coordType != TrackPoint.COORD_TYPE_GPS)) {
                    continue;
                }
                // A gap of more than 30 minutes ends the current segment; a segment with fewer
                // than two points is dropped because it cannot form a line.
                if (last != null && pt.time - last.time > 60 * 30) {
                    if (curSegment.size() >= 2) {
                        drawInfo.segments.add(curSegment);
                    }
                    curSegment = new ArrayList<TrackPoint>();
                }
                // Points that TrackPoint.isDistinctFrom does not separate from the last kept point
                // are skipped and do not become last.
                if (last != null) {
                    if (last.isDistinctFrom(pt)) {
                        curSegment.add(pt);
                        drawInfo.points.add(pt);
                        last = pt;
                    }
                } else {
                    curSegment.add(pt);
                    drawInfo.points.add(pt);
                    last = pt;
                }
            }
        }
        if (curSegment.size() >= 2) {
            drawInfo.segments.add(curSegment);
            curSegment = new ArrayList<TrackPoint>();
        }

        // Always adds a final segment of the last kept point and a copy of it, so segments is
        // non-empty whenever any point was kept.
        if (last != null) {
            TrackPoint other = new TrackPoint(last);
            //turn it into a line
            curSegment.add(last);
            curSegment.add(other);
            drawInfo.segments.add(curSegment);

            drawInfo.points.add(last);
            drawInfo.points.add(other);
        }
    }

    /**
     * Tries GPS-typed points first and falls back to all types only when none survived; in that
     * case the first pass left drawInfo empty, so the retry starts clean.
     */
    private PathSegments buildDrawInfo(List<TrackPoint> points) {
        PathSegments drawInfo = new PathSegments();
        fillDrawInfo(points, drawInfo, true);
        if (drawInfo.segments.isEmpty()) {
            fillDrawInfo(points, drawInfo, false);
        }
        Log.i(tag, "generateDrawInfo " + drawInfo);
        return drawInfo;
    }

    /**
     * Ignores invalid points. Centers on the point when centerPoint is set or nothing has been
     * shown since the last clear. With optimize set and a point continuous with the previous one,
     * the marker call also draws the joining segment; otherwise it only moves the marker.
     */
    public final void showTrack(TrackPoint currPoint, boolean centerPoint, boolean optimize) {
        if (!currPoint.isValid()) {
            return;
        }
        needsInitialCenter = false;
        if (needsFit || centerPoint) {
            applyMapStatus(new CoordPoint(currPoint.coordType, currPoint.latitude, currPoint.longitude), null);
        }

        if (optimize && lastPoint != null && lastPoint.isContinuousWith(currPoint)) {
            drawCarMarker(currPoint, lastPoint);
        } else {
            drawCarMarker(currPoint, null);
        }

        lastPoint = currPoint;
        needsFit = false;

        updateInfo(lastPoint);
    }

    /**
     * Reading and thinning run off the UI thread; drawing happens in onPostExecute.
     */
    public final void loadTrackFile(String filename) {
        new LoadTrackTask(filename, null).execute();
    }

    /**
     * A null list clears the map instead of loading anything.
     */
    public final void showTrackPoints (List<TrackPoint> points) {
        if (points == null) {
            clearTrack();
        } else {
            new LoadTrackTask(null, points).execute();
        }
    }

    public final void showSinglePoint(TrackPoint pt) {
        showTrack(pt, false, false);
    }
    public final void showTrackWithFit (TrackPoint pt, boolean resetPoint){
        showTrack(pt, resetPoint, false);
    }

    /**
     * Resets state so the next showTrack recenters, hides the info text, clears the map, and
     * returns to the own position when a real one is known, keeping the current zoom.
     */
    public final void clearTrack() {
        lastPoint = null;
        needsFit = true;
        updateInfo(null);
        clearMap();
        if (myLocation != null && !(Math.abs(myLocation.latitude) <= 0.1
                && Math.abs(myLocation.longitude) <= 0.1)) {
            animateMapStatus(null, myLocation, 0);
        }
    }


    /**
     * Uses the path when it is non-null and the supplied list otherwise.
     */
    private class LoadTrackTask extends AsyncTask<Void, Void, PathSegments> {
        private final String path;
        private final List<TrackPoint> points;
        public LoadTrackTask(String path, List<TrackPoint> points) {
            this.path = path;
            this.points = points;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            if (mapListener != null) {
                mapListener.onLoadStart();
            }
        }

        @Override
        protected PathSegments
        doInBackground(Void... params) {
            List<TrackPoint> datas = null;
            if (this.path != null) {
                datas = DvrManager.readTrackFile(this.path);
            } else {
                datas = this.points;
            }
            if (datas == null) {
                return null;
            }
            PathSegments drawInfo = buildDrawInfo(datas);
            return drawInfo;
        }

        protected void onPostExecute(PathSegments drawInfo) {
            // With no data the listener has received onLoadStart but gets no onTrackLoaded.
            if (drawInfo == null) {
                return;
            }
            // A non-empty track cancels centering on the first own-position fix, because the track
            // is drawn in its place.
            if (!drawInfo.segments.isEmpty()) {
                needsInitialCenter = false;
            }
            drawTrack(drawInfo);
            if (mapListener != null) {
                mapListener.onTrackLoaded(drawInfo.points);
            }
        }
    }

    /**
     * Called on the UI thread: onLoadStart before a load begins, onTrackLoaded with the thinned
     * points after drawing.
     */
    public static interface MapListener {
        public void onTrackLoaded(List<TrackPoint> points);
        public void onLoadStart();
    }

    public interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    /**
     * 跳转到指定的地点
     */
    protected abstract float animateMapStatus(PointPair rect, CoordPoint coord, float factor);

    public abstract void onDestroy();
    public abstract void onCreate(Bundle bundle);

    public abstract void takeSnapshot(SnapshotCallback sc);

    protected abstract void drawTrack(PathSegments drawInfo);

    /**
     * 绘制
     */
    protected abstract void drawCarMarker(TrackPoint curr, TrackPoint lastBaiduPoint);

    public abstract void onPause();
    public abstract void onResume();
    protected abstract void clearMap();

    public abstract void setLocationEnabled(boolean enable);
}

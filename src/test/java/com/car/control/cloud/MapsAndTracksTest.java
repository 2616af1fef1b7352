/*
 * Robolectric tests for the map and track pages. They cover choosing between the Baidu and Google
 * map views, keeping the zoom, splitting and thinning tracks, the TrackView calendar with cloud
 * downloads, live positions, deleting and sharing days, pickup links, and sending a long-pressed
 * place to the car. Most tests sign in through CloudSessionTest.startSignedIn and seed a
 * CloudServer, then show a page the way CarCloudView does and poll with await until background
 * work lands. Map state is read by reflection on the Baidu map's private overlay fields and the
 * calendar's availableDays list. Taps are computed from the calendar's drawn geometry, so these
 * helpers depend on those internals and on the calendar's layout formula.
 */
package com.car.control.cloud;

import static com.car.control.TestCarControlApplication.await;
import static com.car.control.cloud.CloudSessionTest.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.TestCarControlApplication;
import com.car.control.util.GpsParser;
import com.car.stubs.CloudServer;
import com.car.stubs.StubServers;
import com.media.tool.TrackPoint;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Maps and tracks: the map widget, the daily track page, pickup links and destinations. */
@RunWith(RobolectricTestRunner.class)
public class MapsAndTracksTest {
    static final String SN = "SN0001";
    /** 2015-01-15 12:00 UTC: the track page's calendar opens on January 2015. */
    static final long NOON = 1421323200L;

    Activity activity;
    /**
     * Every page is added under this FrameLayout, so it is attached to the activity's window.
     */
    FrameLayout content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        activity.setContentView(content);
    }

    /** Track file lines (TrackPoint.parseFile format): one point a minute going north, 10 m/s. */
    static String points(long start, double lat, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each line holds time, latitude, longitude 113.95, altitude 35.5, speed 10, then two
            // zeros. Latitude grows by 0.001 per point, so points(NOON, 22.5, 3) gives 22.500,
            // 22.501 and 22.502, one minute apart. Locale.US keeps the decimal separator a dot
            // whatever the default locale.
            sb.append(String.format(Locale.US, "%d,%.6f,113.950000,35.5,10,0,0\n", start + 60 * i, lat + 0.001 * i));
        }
        return sb.toString();
    }

    /** Adds a cloud page the way CarCloudView does (hidden, created) and shows it. */
    <T extends BaseCloudView> T show(T page) {
        // Going GONE, then onCreate, then VISIBLE and activate repeats CarCloudView's order. The
        // final idle runs whatever the page posted while starting.
        page.setVisibility(View.GONE);
        content.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        page.onCreate(null);
        page.setVisibility(View.VISIBLE);
        page.activate();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The polylines on a Baidu map: the points of each, in drawing order. */
    @SuppressWarnings("unchecked")
    static List<List<LatLng>> polylines(View mapParent) throws ReflectiveOperationException {
        // The view id is looked up under the given parent, so this works both on a MapTrackView
        // and on a page that contains one.
        BaiduMap map = ((TextureMapView) mapParent.findViewById(R.id.baidumap_tarck_bmapView)).getMap();
        // These are private field names inside the map library's classes; if any is missing,
        // getDeclaredField throws NoSuchFieldException.
        Field overlays = BaiduMap.class.getDeclaredField("overlays");
        Field options = Overlay.class.getDeclaredField("options");
        Field points = PolylineOptions.class.getDeclaredField("points");
        overlays.setAccessible(true);
        options.setAccessible(true);
        points.setAccessible(true);
        List<List<LatLng>> lines = new ArrayList<>();
        // Iterates over a copy, so overlays the map adds while this runs do not disturb the loop.
        // Overlays whose options are not PolylineOptions are skipped.
        for (Overlay overlay : new ArrayList<>((List<Overlay>) overlays.get(map))) {
            Object o = options.get(overlay);
            if (o instanceof PolylineOptions) {
                lines.add((List<LatLng>) points.get(o));
            }
        }
        return lines;
    }

    @SuppressWarnings("unchecked")
    static List<String> markedDays(TrackView page) throws ReflectiveOperationException {
        Field f = CalendarView.class.getDeclaredField("availableDays");
        f.setAccessible(true);
        // Returns a copy of the calendar's list of days that have a track, so later changes by the
        // page do not alter the result.
        return new ArrayList<>((List<String>) f.get(page.findViewById(R.id.calendar)));
    }

    static boolean marked(TrackView page, String day) {
        try {
            // Reflection errors are wrapped in AssertionError so this can be called inside await's
            // lambda.
            return markedDays(page).contains(day);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the calendar and taps a day of the month it shows, as a finger would. */
    void tapDay(TrackView page, int year, int month, int day) {
        // Opens the calendar and lets 100 ms of main-looper time pass, so the calendar is showing
        // before it is drawn and touched.
        page.findViewById(R.id.track_calendar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CalendarView calendar = page.findViewById(R.id.calendar);
        // the month grid is worked out when the calendar is drawn
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        // first is the 1st's column in a Sunday-first week, except that a month starting on Sunday
        // gets 7, which pushes its 1st to row 1, column 0.
        int first = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
        // For a month whose 1st is a Thursday, first is 4, so day 15 has index 18: column 18 % 7 =
        // 4 and row 18 / 7 = 2.
        int index = first + day - 1;
        float h = calendar.getHeight();
        // The header band is 0.13 of the height (1/7 x 1.3 x 0.7). The rest is split into six week
        // rows and the width into seven columns, and the tap lands in the middle of a cell.
        float header = (h / 7f) * 1.3f * 0.7f;
        float x = (index % 7 + 0.5f) * calendar.getWidth() / 7f;
        float y = header + (index / 7 + 0.5f) * (h - header) / 6f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point form a tap, which the calendar handles as
        // a day pick.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks an item of the latest list dialog (DeviceDialogs.showListDialog). */
    static void pickListItem(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list dialog's content view is its ListView; performItemClick with the position as id
        // mimics picking that row.
        ListView list = (ListView) shadowOf(dialog).getView();
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapTypeIsAutomaticUntilChosenAndAChoiceIsKept() {
        Context ctx = RuntimeEnvironment.getApplication();
        // No Play services here: automatic means Baidu.
        assertEquals(1, MapTrackView.getMapType(ctx));
        // With Baidu in effect, create returns the Baidu implementation.
        assertTrue(MapTrackView.create(activity) instanceof BaiduMapTrackView);

        // Choosing 2 stores it. A later choice with the last argument false leaves the stored 2 in
        // place, as the next assertion shows, while true overwrites it.
        MapTrackView.setDefaultMap(ctx, 2, false);
        MapTrackView.setDefaultMap(ctx, 1, false);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("maptype", 0));
        assertTrue(MapTrackView.isGoogleMap(ctx));
        assertTrue(MapTrackView.create(activity) instanceof GoogleMapTrackView);
        MapTrackView.setDefaultMap(ctx, 1, true);
        assertFalse(MapTrackView.isGoogleMap(ctx));
    }

    @Test
    public void zoomIsSavedPerMapClassAndRestored() {
        MapTrackView map = MapTrackView.create(activity);
        content.addView(map);
        shadowOf(Looper.getMainLooper()).idle();
        // One zoom-in click stores 17 in the "map" preferences, under the map class name plus
        // -zoom.
        map.findViewById(R.id.baidumap_tarck_zoom_in).performClick();
        String key = BaiduMapTrackView.class.getName() + "-zoom";
        assertEquals(17f, activity.getSharedPreferences("map", 0).getFloat(key, 0), 0);

        // A second map of the same class reads that key back when attached, so its Baidu map
        // starts at zoom 17.
        MapTrackView again = MapTrackView.create(activity);
        content.addView(again);
        shadowOf(Looper.getMainLooper()).idle();
        BaiduMap baiduMap = ((TextureMapView) again.findViewById(R.id.baidumap_tarck_bmapView)).getMap();
        assertEquals(17f, baiduMap.getMapStatus().zoom, 0);
    }

    @Test
    public void gpsFileWithAGapIsDrawnAsSeparateSegments() throws Exception {
        // Two runs of three points, an hour apart and starting at 22.5 and 22.6, with an all-zero
        // line between them.
        String file = "# time,lat,lng,alt,speed,dir,coordtype\n" + points(NOON, 22.5, 3)
                + "1421330000,0,0,0,0,0,0\n" + points(NOON + 3600, 22.6, 3);
        List<TrackPoint> parsed = GpsParser.parse(file.getBytes(StandardCharsets.UTF_8), true, false, true);
        // The all-zero line is dropped, leaving the six real points.
        assertEquals(6, parsed.size());

        MapTrackView map = MapTrackView.create(activity);
        content.addView(map);
        map.showTrackPoints(parsed);
        // Drawing happens after background work, so the test polls until three polylines exist.
        await(() -> {
            try {
                return polylines(map).size() == 3;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        List<List<LatLng>> lines = polylines(map);
        assertEquals(3, lines.get(0).size());
        assertEquals(3, lines.get(1).size());
        // the end point doubled into a line of its own
        assertEquals(lines.get(1).get(2).latitude, lines.get(2).get(0).latitude, 1e-9);
        // The second segment starts well north of where the first ends, so the jump between runs
        // is not drawn as one line.
        assertTrue(lines.get(1).get(0).latitude > lines.get(0).get(2).latitude + 0.05);
    }

    @Test
    public void trackOf72000PointsIsThinnedToEverySecondPointAndDrawn() throws Exception {
        List<TrackPoint> points = new ArrayList<>();
        // 72000 points one second apart; the map is expected to keep every second one.
        for (int i = 0; i < 72000; i++) {
            TrackPoint p = new TrackPoint();
            p.time = NOON + i;
            p.latitude = 22.5 + 0.0001 * i;
            p.longitude = 113.95;
            points.add(p);
        }
        MapTrackView map = MapTrackView.create(activity);
        content.addView(map);
        map.showTrackPoints(points);
        await(() -> {
            try {
                return !polylines(map).isEmpty();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Halving 72000 gives the 36000 points of the single drawn line.
        assertEquals(36000, polylines(map).get(0).size());
    }

    @Test
    public void pickedDayIsFetchedFromTheCloudDrawnAndPlayedBack() throws Exception {
        CloudServer cloud = CloudSessionTest.startSignedIn(SN);
        cloud.addGpsDay(SN, "2015-01-15", points(NOON, 22.5, 5).getBytes(StandardCharsets.UTF_8));
        TrackView page = show(new TrackView(activity));
        // Waits until the page has fetched the day list from the cloud and marked this day.
        await(() -> marked(page, "2015-01-15"));

        tapDay(page, 2015, 1, 15);
        SeekBar seekBar = page.findViewById(R.id.track_seekbar);
        // five points plus the end point doubled
        await(() -> seekBar.getMax() == 7);
        List<List<LatLng>> lines = polylines(page);
        // All five points form the first line.
        assertEquals(5, lines.get(0).size());
        TextView info = page.findViewById(R.id.baidumap_track_time);
        assertTrue(info.getText().toString(), info.getText().toString().contains("2015-01-15"));
        // Speed 10 in the file is shown as 36.0 km/h, that is 10 x 3.6.
        assertTrue(info.getText().toString(), info.getText().toString().endsWith("Speed:36.0km/h"));
        // The downloaded file is cached under the serial number followed by the day.
        assertNotNull(com.car.cloud.GpsDataCache.getInstance().get(SN + "2015-01-15"));

        page.findViewById(R.id.play_pause).performClick();
        // Play advances the seek bar; after 700 ms it is expected at point 3 or later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(seekBar.getProgress() >= 3);
    }

    @Test
    public void livePositionOfTheDeviceReachesTheTrackPage() {
        CloudServer cloud = StubServers.start().cloud();
        cloud.reset();
        cloud.addAccountDevice(UID, SN, 1);
        Application app = RuntimeEnvironment.getApplication();
        // Written with commit, so the values are stored before CarControlActivity starts and reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_preview_cling", false)
                .putBoolean("key_car_cling", false).putBoolean("key_monitor_cling", false)
                .putBoolean("key_cloud_cling", false).commit();
        TestCarControlApplication.signIn(cloud, UID);
        // Waits until sign-in has produced a current device before opening the main activity.
        await(() -> CloudConfig.getCurrentDeviceInfo() != null);

        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        // Opens the cloud tab and then its track page, idling the main looper after each click so
        // its work runs.
        main.findViewById(R.id.cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CarCloudView cloudTab = (CarCloudView) main.getCurrentPage();
        cloudTab.findViewById(R.id.track).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrackView page = (TrackView) cloudTab.getCurPagerView();
        // The track page asks the cloud for live positions with a subgps command.
        await(() -> cloud.requests("cmd").toString().contains("subgps"));

        TextView info = page.findViewById(R.id.baidumap_track_time);
        await(() -> {
            // The position is pushed again on every poll, so one arrives once the subscription is
            // in place.
            cloud.pushGps(SN, 22543210, 113950000, 0, NOON);
            return info.getText().toString().contains("2015-01-15");
        });
    }

    @Test
    public void pickingTodayKeepsTheLiveSubscription() {
        CloudServer cloud = CloudSessionTest.startSignedIn(SN);
        Calendar now = Calendar.getInstance();
        String today = String.format(Locale.US, "%tF", now);
        // Local midnight of today in milliseconds; the track starts one minute later, in seconds.
        long midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        cloud.addGpsDay(SN, today, points(midnight / 1000 + 60, 22.5, 5).getBytes(StandardCharsets.UTF_8));
        TrackView page = show(new TrackView(activity));
        await(() -> marked(page, today));
        // Before any day is picked, the live push returns 1, the same count the end of the test
        // expects again.
        assertEquals(1, cloud.pushGps(SN, 22.6, 113.95));

        CalendarView calendar = page.findViewById(R.id.calendar);
        // The month is written without zero padding, the form getYearAndmonth is compared against.
        // Clicking right moves the shown month forward until it matches.
        String month = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1);
        while (!calendar.getYearAndmonth().equals(month)) {
            page.findViewById(R.id.calendarRight).performClick();
        }
        tapDay(page, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        SeekBar seekBar = page.findViewById(R.id.track_seekbar);
        // today's track loaded: any subgps sent before its request has reached the cloud
        await(() -> seekBar.getMax() == 7);
        // Loading today's track must leave the live subscription in place, so the push still
        // returns 1.
        assertEquals(1, cloud.pushGps(SN, 22.6, 113.95));
    }

    @Test
    public void deletingAllDaysEmptiesTheCloudAndTheCalendar() throws Exception {
        CloudServer cloud = CloudSessionTest.startSignedIn(SN);
        cloud.addGpsDay(SN, "2015-01-15", points(NOON, 22.5, 3).getBytes(StandardCharsets.UTF_8));
        cloud.addGpsDay(SN, "2015-01-16", points(NOON + 86400, 22.5, 3).getBytes(StandardCharsets.UTF_8));
        TrackView page = show(new TrackView(activity));
        // Waiting for the second day's mark means the whole day list has been loaded.
        await(() -> marked(page, "2015-01-16"));

        page.findViewById(R.id.baidumap_tarck_share).performClick();
        // Item 2 of the share list deletes all days, and the positive button confirms.
        pickListItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.delete_gps_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cloud.gpsDays(SN).isEmpty());
        assertTrue(markedDays(page).isEmpty());
    }

    @Test
    public void trackPictureIsSavedAndOfferedToTheShareTargets() {
        CloudSessionTest.startSignedIn(SN);
        TrackView page = show(new TrackView(activity));
        page.findViewById(R.id.baidumap_tarck_share).performClick();
        // Item 0 saves the map picture and starts TrackShareActivity with it.
        pickListItem(0);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackShareActivity.class.getName(), started.getComponent().getClassName());
        Uri picture = started.getParcelableExtra(Intent.EXTRA_STREAM);
        File jpeg = new File(picture.getPath());
        // The file name is MAP followed by 14 digits and .jpg, and the file must not be empty.
        assertTrue(jpeg.getName(), jpeg.getName().matches("MAP\\d{14}\\.jpg"));
        assertTrue(jpeg.length() > 0);

        TrackShareActivity share = Robolectric.buildActivity(TrackShareActivity.class, started).setup().get();
        share.findViewById(R.id.photo_send_other).performClick();
        // photo_send_other starts a chooser whose wrapped ACTION_SEND carries the same picture
        // Uri.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pickupLinkCarriesTheCloudsToken() throws Exception {
        CloudServer cloud = CloudSessionTest.startSignedIn(SN);
        PickUpView page = show(new PickUpView(activity));
        page.findViewById(R.id.other_send).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        String token = null;
        // Scans every frame the client sent; if several carry a token, the last one wins.
        for (String frame : cloud.sent()) {
            JSONObject json = new JSONObject(frame);
            if (json.has("token")) {
                token = json.getString("token");
            }
        }
        assertNotNull(token);
        assertFalse(token.isEmpty());
        boolean asked = false;
        for (JSONObject cmd : cloud.requests("cmd")) {
            // A pickup command for this serial number must have been sent.
            asked |= cmd.optString("cmd").equals("pickup") && cmd.optString("sn").equals(SN);
        }
        assertTrue(asked);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the share page address with the token as its only query parameter.
        assertEquals("http://share.example/pickup.html?token=" + token, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pickupIsRefusedForADeviceThatForbidsIt() {
        CloudServer cloud = CloudSessionTest.startSignedIn(SN);
        cloud.device(SN).flags = 2;
        cloud.addAccountDevice(UID, SN, 1); // a fresh bondlist with the flag
        // Waits until the session's current device carries the new flags, so the page sees them
        // when it is shown.
        await(() -> CloudConfig.getCurrentDeviceInfo() != null && CloudConfig.getCurrentDeviceInfo().flags == 2);

        PickUpView page = show(new PickUpView(activity));
        page.findViewById(R.id.weixin_send).performClick();
        // Runs 500 ms of posted work. The tap must yield the notsupported toast, and no pickup
        // command may ever be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.notsupported), ShadowToast.getTextOfLatestToast());
        for (JSONObject cmd : cloud.requests("cmd")) {
            assertFalse(cmd.toString(), "pickup".equals(cmd.optString("cmd")));
        }
    }

    @Test
    public void longPressedPlaceIsSentToTheCarWithItsAddress() throws Exception {
        CloudServer cloud = CloudSessionTest.startSignedIn(SN);
        AppointmentView page = show(new AppointmentView(activity));
        // Called directly, as the map would call it on a long press.
        page.onMapLongClick(new LatLng(22.54, 113.95));
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = page.findViewById(R.id.point_name);
        // The point name shows the coordinates with six decimals, and the same text is later sent
        // as addr.
        assertEquals("22.540000, 113.950000", name.getText().toString());

        page.findViewById(R.id.appointment_send).performClick();
        await(() -> !cloud.appMessages().isEmpty());
        JSONObject sent = cloud.appMessages().get(0);
        assertEquals(SN, sent.getString("sn"));
        // The message goes to the device's serial with type appointment. Its cont field is a JSON
        // string, parsed again below.
        assertEquals("appointment", sent.getString("msgtp"));
        JSONObject cont = new JSONObject(sent.getString("cont"));
        assertEquals(22.54, cont.getDouble("lat"), 1e-9);
        assertEquals(113.95, cont.getDouble("lng"), 1e-9);
        assertEquals("22.540000, 113.950000", cont.getString("addr"));
        await(() -> activity.getString(R.string.tip_appointment_ok).equals(ShadowToast.getTextOfLatestToast()));
    }
}

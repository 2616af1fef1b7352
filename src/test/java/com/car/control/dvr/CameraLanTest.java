/*
 * Runs the app against a camera simulator reached over loopback and checks discovery, the live
 * camera tab, the device picker, Wi-Fi bind, ADAS calibration and the quick track pane. Each test
 * first calls CameraWifi.join so that discovery looks for the camera at this machine. It then
 * waits with await until DvrManager reports a connection, and only after that builds the activity
 * it drives. The camera and cloud objects come from StubServers.start() and are shared between
 * tests. So the cloud is reset through signIn, and any camera field a test changes is put back in
 * a finally block.
 */
package com.car.control.dvr;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.TestCarControlApplication;
import com.car.control.adas.SVDraw;
import com.car.control.cloud.BaiduMapTrackView;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceDialogs;
import com.car.control.util.NetworkListener.ServerInfo;
import com.car.stubs.CameraStub;
import com.car.stubs.CloudServer;
import com.car.stubs.StubServers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The car camera on the LAN (the stand-in camera): discovery, the camera tab, the device picker, Wi-Fi
 * bind, ADAS, the quick track pane.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLanTest {

    @Test
    public void cameraOnTheWifiIsFoundAndBecomesTheCurrentServer() {
        // Joining has to come first: until the DHCP gateway points at this machine, discovery has
        // no camera to find.
        CameraStub camera = CameraWifi.join();

        await(DvrManager::isConnected);

        // Each field of the current server must mirror the camera that answered discovery: serial,
        // number of users and software version.
        ServerInfo server = DvrManager.getCurrentServer();
        assertEquals(camera.serial, server.serialNo);
        assertEquals(camera.users.size(), server.userCount);
        assertEquals(camera.version, DvrManager.getInstance().getSoftwareVersion());
    }

    @Test
    public void cameraTabShowsTheLivePictureOnlyWhileActive() {
        CameraStub camera = CameraWifi.join();
        signIn();
        await(DvrManager::isConnected);
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        CameraPreviewView tab = (CameraPreviewView) main.getCurrentPage();
        ImageView picture = (ImageView) tab.findViewById(R.id.preview_surface);
        TextView status = (TextView) tab.findViewById(R.id.preview_status);

        // A drawable appears only once preview frames have arrived, and the status text is hidden
        // while they keep coming.
        await(() -> picture.getDrawable() != null);
        assertEquals(View.GONE, status.getVisibility());

        // Switching to the cloud tab makes the camera tab inactive. Idling the main looper lets
        // the page switch run before the test waits for the "live off" command on channel 0.
        main.findViewById(R.id.cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> camera.received().contains("{\"action\":\"live\",\"on\":0,\"channel\":0}"));
        assertEquals(main.getString(R.string.preview_stopped), status.getText().toString());
    }

    @Test
    public void devicePickerLinksTheCloudDeviceThroughTheRelayAndTheCurrentConnectionOnTheLan() {
        CameraStub camera = CameraWifi.join();
        CloudServer cloud = signIn();
        // The device carries the camera's IMEI and ICCID. The await below waits until the session
        // lists exactly this one device with its ICCID filled in, so the picker has a complete row
        // to show.
        CloudServer.DeviceRecord device = cloud.addDevice(camera.serial, 1);
        device.imei = camera.imei;
        device.iccid = camera.iccid;
        cloud.addAccountDevice(UID, camera.serial, 1);
        await(() -> CloudConfig.getCloudSession() != null && CloudConfig.getCloudSession().getDevices().size() == 1
                && !CloudConfig.getCloudSession().getDevices().get(0).iccid.isEmpty());
        await(DvrManager::isConnected);
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();

        // Row 0 is the cloud device, which is reached through the cloud host. Picking it must make
        // that host current and still connected, with the camera's serial.
        DeviceDialogs.showDeviceSelectList(main, 0, null);
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        list.performItemClick(null, 0, 0);
        await(() -> "carcloud.example".equals(DvrManager.getCurrentServer().host) && DvrManager.isConnected());
        assertEquals(camera.serial, DvrManager.getCurrentServer().serialNo);

        DeviceDialogs.showDeviceSelectList(main, 0, null);
        list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Row 1 is the LAN connection. Picking it must move the current server off the cloud host
        // again.
        list.performItemClick(null, 1, 1);
        await(() -> !"carcloud.example".equals(DvrManager.getCurrentServer().host) && DvrManager.isConnected());
    }

    /**
     * Account id shared by signIn and by the device records that the tests attach to it.
     */
    static final String UID = "wx-dvr-1";

    /**
     * Signs in to the stand-in cloud with an account that has no device yet; bindService hands out
     * the service's binder as Android does.
     */
    static CloudServer signIn() {
        // The cloud object is shared between tests, so it is reset before signing in. The account
        // therefore starts with no device.
        CloudServer cloud = StubServers.start().cloud();
        cloud.reset();
        TestCarControlApplication.signIn(cloud, UID);
        return cloud;
    }

    @Test
    public void wifiBindOfAnOfflineCameraShowsTheOfflineAnswer() {
        CameraStub camera = CameraWifi.join();
        CloudServer cloud = signIn();
        // The device is registered with 0, and the bind below is expected to be answered as
        // offline.
        cloud.addDevice(camera.serial, 0);
        DeviceConnectHelpActivity help = Robolectric.buildActivity(DeviceConnectHelpActivity.class).setup().get();
        // The bind button is only clicked once the help screen has read the camera's serial into
        // deviceId.
        await(() -> camera.serial.equals(help.deviceId));

        // The button is found by its label, searched from the content root.
        button(help.findViewById(android.R.id.content), help.getString(R.string.bind_device_button)).performClick();

        // The answer comes back asynchronously, so the test waits for a dialog before reading its
        // message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.device_offline), shadowOf(dialog).getMessage().toString());
    }

    /**
     * The qualifiers give a 1600 by 900 dp screen. The shadow lets the ADAS overlay's surface hand
     * out canvases that the test can inspect.
     */
    @Test
    @Config(qualifiers = "w1600dp-h900dp", shadows = DrawingSurfaceView.class)
    public void fullscreenCameraSavesTheCalibrationOnlyFromALineDraggedInCalibration() {
        CameraStub camera = CameraWifi.join();
        // Starting calibration point, which the crosshair is drawn from.
        camera.adasX = 320;
        camera.adasY = 180;
        await(DvrManager::isConnected);
        ActivityController<CameraFullscreenActivity> fullscreen =
                Robolectric.buildActivity(CameraFullscreenActivity.class).setup();
        // Opening fullscreen turns the ADAS report on.
        await(() -> camera.received().contains("{\"action\":\"adas_report\",\"on\":1}"));
        // The overlay is the preview container's second child.
        SVDraw overlay = (SVDraw) ((ViewGroup) fullscreen.get().findViewById(R.id.preview_container)).getChildAt(1);
        // Robolectric never creates the surface, so the callbacks are called by hand with the 1600
        // by 900 size.
        overlay.surfaceCreated(overlay.getHolder());
        overlay.surfaceChanged(overlay.getHolder(), 0, 1600, 900);
        DrawingSurfaceView surface = Shadow.extract(overlay);
        // From here lockCanvas returns canvases, so the overlay can draw.
        surface.created = true;
        // Commands sent up to this point are excluded from the count of adas_x commands at the
        // end.
        int sent = camera.received().size();

        // A tap, then a long press, which starts calibration: the crosshair's vertical line at (320 + 80) * 2.
        touch(overlay, MotionEvent.ACTION_DOWN, 1000, 500);
        touch(overlay, MotionEvent.ACTION_UP, 1000, 500);
        // Idling one second between the taps keeps them from being read as a double tap. Idling
        // one second between the next down and up turns that touch into a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(overlay, MotionEvent.ACTION_DOWN, 1000, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(overlay, MotionEvent.ACTION_UP, 1000, 500);
        // The first line drawn in calibration must start at x 800, the crosshair position worked
        // out above.
        await(() -> surface.frame != null && shadowOf(surface.frame).getLinePaintHistoryCount() > 0
                && shadowOf(surface.frame).getDrawnLine(0).startX == 800f);
        // The line dragged to x 900, then OK.
        touch(overlay, MotionEvent.ACTION_DOWN, 800, 200);
        touch(overlay, MotionEvent.ACTION_MOVE, 900, 200);
        touch(overlay, MotionEvent.ACTION_UP, 900, 200);
        // The tap at y 50 is the OK.
        touch(overlay, MotionEvent.ACTION_DOWN, 800, 50);
        touch(overlay, MotionEvent.ACTION_UP, 800, 50);

        // 900 / 2 - 80, saved by the drag alone: the tap, the long press and OK sent nothing.
        await(() -> camera.adasX == 370f && camera.adasY == 180f);
        // Exactly one command after the mark may carry adas_x.
        assertEquals(1, camera.received().subList(sent, camera.received().size()).stream().filter(c -> c.contains("adas_x")).count());
        // Tearing the activity down must switch the ADAS report off again.
        fullscreen.pause().stop().destroy();
        await(() -> camera.received().contains("{\"action\":\"adas_report\",\"on\":0}"));
    }

    /**
     * Both the down time and the event time are "now", and no meta keys are set, so every event
     * stands alone.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A surface that gives a canvas once it exists, as a device's does (Robolectric's gives none). */
    @Implements(SurfaceView.class)
    public static class DrawingSurfaceView extends ShadowSurfaceView {
        /**
         * Gate for lockCanvas; the test sets it once the surface callbacks have run.
         */
        boolean created;
        /**
         * Last canvas handed out, which the test reads to find the lines drawn on it.
         */
        Canvas frame;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // The assignment inside the return records each canvas as it is handed to the
                // overlay.
                return created ? frame = new Canvas() : null;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            // Every caller of getHolder on the overlay gets this one holder, so every frame goes
            // through the lockCanvas above.
            return holder;
        }
    }

    @Test
    public void cameraThatLeavesTheNetworkLeavesTheTabWithNoCamera() {
        CameraStub camera = CameraWifi.join();
        signIn();
        await(DvrManager::isConnected);
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        ViewGroup tab = (ViewGroup) main.getCurrentPage();
        TextView status = (TextView) tab.findViewById(R.id.preview_status);
        // Child 1 of the tab is shown only while the camera is connected.
        await(() -> status.getVisibility() == View.GONE && tab.getChildAt(1).getVisibility() == View.VISIBLE);

        // Turning discovery answers off makes the camera look as if it has left the network. The
        // flag is restored in finally because the camera object is shared with other tests.
        camera.answersDiscovery = false;
        try {
            await(() -> status.getVisibility() == View.VISIBLE && tab.getChildAt(1).getVisibility() == View.GONE);
        } finally {
            camera.answersDiscovery = true;
        }
        assertEquals(main.getString(R.string.no_connect), status.getText().toString());
    }

    @Test
    public void cameraTabShowsTheCameraPositionInTheQuickTrackPaneWhileTheGpsHasAFix() throws Exception {
        CameraStub camera = CameraWifi.join();
        camera.latitude = -33.86785;
        camera.longitude = -151.20732;
        // 20 knots times 1.852 gives 37.04 km/h, which the pane shows as "Speed:37.0km/h".
        camera.speedKnots = 20;
        camera.course = 90;
        signIn();
        await(DvrManager::isConnected);
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        // The quick track pane is the current page's second child.
        QuickTrackFragment pane = (QuickTrackFragment) ((ViewGroup) main.getCurrentPage()).getChildAt(1);
        TextView info = (TextView) pane.findViewById(R.id.baidumap_track_time);

        await(() -> pane.getVisibility() == View.VISIBLE && info.getText().toString().endsWith("Speed:37.0km/h"));
        assertTrue(info.getText().toString(), info.getText().toString().contains(":35.5m"));
        // carMarker is private, so it is read by reflection to check where the car was placed on
        // the map.
        Field marker = BaiduMapTrackView.class.getDeclaredField("carMarker");
        marker.setAccessible(true);
        LatLng position = ((Marker) marker.get(pane.getMapTrackView())).getPosition();
        assertEquals(-33.86785, position.latitude, 0.01);
        assertEquals(-151.20732, position.longitude, 0.01);

        // Emptying usedInFix leaves the GPS with no fix, and the pane must hide. The set is copied
        // first so it can be put back in finally.
        Set<Integer> fix = new HashSet<>(camera.usedInFix);
        camera.usedInFix.clear();
        try {
            await(() -> pane.getVisibility() == View.GONE);
        } finally {
            camera.usedInFix.addAll(fix);
        }
    }

    /**
     * Depth-first search for the first Button whose text equals the given text; returns null when
     * none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

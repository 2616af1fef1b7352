package com.car.control.dvr;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The car camera on the LAN (the stand-in camera): discovery, the camera tab, the device picker, Wi-Fi
 * bind, ADAS, the quick track pane.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLanTest {

    @Test
    public void cameraOnTheWifiIsFoundAndBecomesTheCurrentServer() {
        CameraStub camera = CameraWifi.join();

        await(DvrManager::isConnected);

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

        await(() -> picture.getDrawable() != null);
        assertEquals(View.GONE, status.getVisibility());

        main.findViewById(R.id.cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> camera.received().contains("{\"action\":\"live\",\"on\":0,\"channel\":0}"));
        assertEquals(main.getString(R.string.preview_stopped), status.getText().toString());
    }

    @Test
    public void devicePickerLinksTheCloudDeviceThroughTheRelayAndTheCurrentConnectionOnTheLan() {
        CameraStub camera = CameraWifi.join();
        CloudServer cloud = signIn();
        CloudServer.DeviceRecord device = cloud.addDevice(camera.serial, 1);
        device.imei = camera.imei;
        device.iccid = camera.iccid;
        cloud.addAccountDevice(UID, camera.serial, 1);
        await(() -> CloudConfig.getCloudConnection() != null && CloudConfig.getCloudConnection().getDevices().size() == 1
                && !CloudConfig.getCloudConnection().getDevices().get(0).iccid.isEmpty());
        await(DvrManager::isConnected);
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();

        DeviceDialogs.showDeviceSelectList(main, 0, null);
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        list.performItemClick(null, 0, 0);
        await(() -> "carcloud.example".equals(DvrManager.getCurrentServer().host) && DvrManager.isConnected());
        assertEquals(camera.serial, DvrManager.getCurrentServer().serialNo);

        DeviceDialogs.showDeviceSelectList(main, 0, null);
        list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        list.performItemClick(null, 1, 1);
        await(() -> !"carcloud.example".equals(DvrManager.getCurrentServer().host) && DvrManager.isConnected());
    }

    static final String UID = "wx-dvr-1";

    /**
     * Signs in to the stand-in cloud with an account that has no device yet; bindService hands out
     * the service's binder as Android does.
     */
    static CloudServer signIn() {
        CloudServer cloud = StubServers.start().cloud();
        cloud.reset();
        TestCarControlApplication.signIn(cloud, UID);
        return cloud;
    }

    @Test
    public void wifiBindOfAnOfflineCameraShowsTheOfflineAnswer() {
        CameraStub camera = CameraWifi.join();
        CloudServer cloud = signIn();
        cloud.addDevice(camera.serial, 0);
        DeviceConnectHelpActivity help = Robolectric.buildActivity(DeviceConnectHelpActivity.class).setup().get();
        await(() -> camera.serial.equals(help.deviceId));

        button(help.findViewById(android.R.id.content), help.getString(R.string.bind_device_button)).performClick();

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.device_offline), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void fullscreenCameraTakesTheAdasReportsAndSavesTheCalibrationOnTheCamera() {
        CameraStub camera = CameraWifi.join();
        await(DvrManager::isConnected);
        ActivityController<CameraFullscreenActivity> fullscreen =
                Robolectric.buildActivity(CameraFullscreenActivity.class).setup();
        await(() -> camera.received().contains("{\"action\":\"adas_report\",\"on\":1}"));
        SVDraw overlay = (SVDraw) ((ViewGroup) fullscreen.get().findViewById(R.id.preview_container)).getChildAt(1);
        overlay.surfaceCreated(overlay.getHolder());
        overlay.surfaceChanged(overlay.getHolder(), 0, 1600, 900);

        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1000, 500, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 500, 0));

        // The crosshair still sits at the screen's origin: 0 / scale 2 - offset (80, 45).
        await(() -> camera.adasX == -80f && camera.adasY == -45f);
        fullscreen.pause().stop().destroy();
        await(() -> camera.received().contains("{\"action\":\"adas_report\",\"on\":0}"));
    }

    @Test
    public void cameraTabShowsTheCameraPositionInTheQuickTrackPaneWhileTheGpsHasAFix() throws Exception {
        CameraStub camera = CameraWifi.join();
        camera.latitude = -33.86785;
        camera.longitude = -151.20732;
        camera.speedKnots = 20;
        camera.course = 90;
        signIn();
        await(DvrManager::isConnected);
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        QuickTrackFragment pane = (QuickTrackFragment) ((ViewGroup) main.getCurrentPage()).getChildAt(1);
        TextView info = (TextView) pane.findViewById(R.id.baidumap_track_time);

        await(() -> pane.getVisibility() == View.VISIBLE && info.getText().toString().endsWith("Speed:37.0km/h"));
        assertTrue(info.getText().toString(), info.getText().toString().contains(":35.5m"));
        Field marker = BaiduMapTrackView.class.getDeclaredField("carMarker");
        marker.setAccessible(true);
        LatLng position = ((Marker) marker.get(pane.getMapTrackView())).getPosition();
        assertEquals(-33.86785, position.latitude, 0.01);
        assertEquals(-151.20732, position.longitude, 0.01);

        Set<Integer> fix = new HashSet<>(camera.usedInFix);
        camera.usedInFix.clear();
        try {
            await(() -> pane.getVisibility() == View.GONE);
        } finally {
            camera.usedInFix.addAll(fix);
        }
    }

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

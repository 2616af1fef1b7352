/*
 * Tests the monitor tab and the alarm detail screen against the cloud server from StubServers.
 * signIn binds SN to the account with the given flags and waits until it is the current device.
 * openMonitor then opens the main screen and taps the monitor tab. Alarms are pushed as cloud
 * messages built by alarm() and read back from CloudSession's store, and remote commands are
 * checked through server.requests. The server is shared between tests, so any field a test changes
 * is restored in tearDown.
 */
package com.car.control.monitor;

import static com.car.control.TestCarControlApplication.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudMessage;
import com.car.cloud.CloudSession;
import com.car.control.AppDirectories;
import com.car.control.CarControlActivity;
import com.car.control.TestCarControlApplication;
import com.car.control.R;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.stubs.CloudServer;
import com.car.stubs.StubServers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The monitor tab and the alarm detail screen against the stand-in cloud server. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    static final String UID = "wx-monitor-1";
    static final String SN = "SN0042";

    /**
     * Set by signIn; tearDown checks it for null because a test may fail before signing in.
     */
    CloudServer server;
    /**
     * Kept so tests can reach the activity for options-menu calls and pause it.
     */
    ActivityController<CarControlActivity> main;

    @After
    public void tearDown() {
        if (server != null) {
            // One test slows relay steps to 200 ms. Putting back 50 keeps later tests at their
            // usual speed.
            server.relayStepMs = 50;
        }
    }

    /** Signs in with SN bound (flags as given) and waits until it is the current device. */
    void signIn(int flags) {
        server = StubServers.start().cloud();
        server.reset();
        // Flag 1 makes the live preview entry appear; tests that don't need it pass 0.
        server.addAccountDevice(UID, SN, 1).flags = flags;
        TestCarControlApplication.signIn(server, UID);
        await(() -> SN.equals(CloudConfig.getCurrentDeviceId()));
    }

    /** Opens the main screen and its monitor tab, as a tap on the tab does. */
    MonitorView openMonitor() {
        main = Robolectric.buildActivity(CarControlActivity.class).setup();
        // the tab bar is the last row of the screen (the cloud tab holds another view named monitor)
        ViewGroup root = (ViewGroup) main.get().findViewById(R.id.main_root);
        root.getChildAt(root.getChildCount() - 1).findViewById(R.id.monitor).performClick();
        // Idling lets the page switch run before getCurrentPage is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (MonitorView) main.get().getCurrentPage();
    }

    /**
     * The alarm content defaults its time to now, in seconds. It is serialized into "cont" as a
     * string rather than a nested object, with SN as the sender.
     */
    static JSONObject alarm(int alarmType, JSONObject content) throws Exception {
        if (!content.has("time")) {
            content.put("time", System.currentTimeMillis() / 1000);
        }
        content.put("alarmType", alarmType).put("lat", 22543210).put("lng", 114057860).put("coordtype", 0);
        return new JSONObject().put("from", SN).put("msgtp", "alarm").put("cont", content.toString());
    }

    static ListView list(MonitorView monitor) {
        return (ListView) monitor.findViewById(R.id.monitor_itemlist);
    }

    @Test
    public void pushedAlarmAppearsInTheListAsUnread() throws Exception {
        signIn(0);
        MonitorView monitor = openMonitor();
        ListView list = list(monitor);

        // Alarm type 1 is listed as "Vibration alarm" and stays marked unread.
        server.pushMessage(UID, alarm(1, new JSONObject()));
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Vibration alarm", ((TextView) row.findViewById(R.id.alarm_item_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarm_item_unread).getVisibility());
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPageOfAlarms() throws Exception {
        signIn(0);
        // Times count down one second apart, so the newest 50 fill the first page and the oldest
        // 10 are left for the next.
        long newest = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 60; i++) {
            server.pushMessage(UID, alarm(1, new JSONObject().put("time", newest - i)));
        }
        CloudSession session = CloudConfig.getCloudSession();
        // All 60 must be in the store before the tab opens, so the first page is a full 50.
        await(() -> session.loadMessages(SN, -1, 100, "alarm").size() == 60);
        ListView list = list(openMonitor());
        assertEquals(50, list.getAdapter().getCount());

        // Selecting the last loaded row counts as reaching the bottom. One second of clock lets
        // the next page of 10 load.
        list.setSelection(49);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(60, list.getAdapter().getCount());
    }

    @Test
    public void remotePhotoShowsItsProgressAndOpensTheAlarmDetail() {
        signIn(0);
        MonitorView monitor = openMonitor();
        // Slower relay steps keep each progress message on screen long enough for the polling loop
        // to see it.
        server.relayStepMs = 200;

        monitor.findViewById(R.id.monitor_image).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Set<String> shown = new LinkedHashSet<>();
        // Every poll records the dialog's current message. The loop stops as soon as an activity
        // has been started.
        await(() -> {
            shown.add(String.valueOf(shadowOf(progress).getMessage()));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });

        assertTrue(shown.toString(), shown.contains("Taking photo 50%..."));
        assertTrue(shown.toString(), shown.contains("Uploading photo 100%..."));
        assertFalse(progress.isShowing());
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmDetailActivity.class.getName(), detail.getComponent().getClassName());
        CloudMessage alarm = CloudConfig.getCloudSession().getMessage(detail.getLongExtra("key_msg_id", -1));
        // The photo taken on request is stored as an alarm of type 4, and the detail screen opens
        // on it.
        assertTrue(alarm.content, alarm.content.contains("\"alarmType\":4"));
        assertEquals(SN, server.requests("relay").get(0).optString("peer"));
    }

    @Test
    public void offlineAnswerOfTheDeviceIsReported() {
        signIn(0);
        MonitorView monitor = openMonitor();
        // Stays 0 only on the server, so the app still sends the command.
        server.device(SN).online = 0; // gone offline without the app having heard of it

        monitor.findViewById(R.id.monitor_video).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the wait has to exclude it to reach the
        // offline answer.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals("The device is offline. Try again when it is online.",
                shadowOf((AlertDialog) offline).getMessage().toString());
        // The video button sends relay command "vr".
        assertEquals("vr", server.requests("relay").get(0).optString("cmd"));
    }

    @Test
    public void selectAllAndDeleteRemoveTheAlarmsFromTheStore() throws Exception {
        signIn(0);
        server.pushMessage(UID, alarm(0, new JSONObject()));
        server.pushMessage(UID, alarm(1, new JSONObject()));
        CloudSession session = CloudConfig.getCloudSession();
        await(() -> session.loadMessages(SN, -1, 50, "alarm").size() == 2);
        MonitorView monitor = openMonitor();
        ListView list = list(monitor);
        assertEquals(2, list.getAdapter().getCount());

        // The long click starts selection mode. Select-all and delete then go through the options
        // menu, and one second lets the delete run.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.message_select));
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.message_delete));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, list.getAdapter().getCount());
        assertTrue(session.loadMessages(SN, -1, 50, "alarm").isEmpty());
    }

    @Test
    public void livePreviewIsOfferedByTheDeviceFlagAndOpensTheStream() {
        // Flag 1 makes the live preview entry visible.
        signIn(1);
        MonitorView monitor = openMonitor();
        View live = monitor.findViewById(R.id.monitor_live_preview);
        assertEquals(View.VISIBLE, live.getVisibility());

        live.performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("p2p://living", player.getDataString());
        assertEquals(SN, player.getStringExtra("key_living_sn"));
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, player).setup().get();
        assertEquals("Live preview " + SN, screen.getTitle().toString());
    }

    @Test
    public void liveGpsIsSubscribedWhileShownAndAgainAfterAReconnect() {
        signIn(0);
        openMonitor();
        // Showing the tab subscribes once with on 1. While subscribed, a pushed fix reaches one
        // receiver.
        await(() -> subscriptions().equals(List.of(1)));
        assertEquals(1, server.pushGps(SN, 22.5, 114.05));

        // Dropping the connections makes the app reconnect and subscribe again, so a second on 1
        // is sent.
        server.dropConnections();
        await(() -> subscriptions().size() == 2);
        assertEquals(List.of(1, 1), subscriptions());

        // Pausing unsubscribes with on 0, and after that pushGps reaches no one.
        main.pause();
        await(() -> subscriptions().size() == 3);
        assertEquals(0, server.pushGps(SN, 22.5, 114.05));
    }

    /** The "on" values of the subgps commands the app sent for SN, oldest first. */
    List<Integer> subscriptions() {
        // Built from every cmd request the server logged, in the order they arrived.
        List<Integer> on = new ArrayList<>();
        for (JSONObject cmd : server.requests("cmd")) {
            if (cmd.optString("cmd").equals("subgps") && cmd.optString("sn").equals(SN)) {
                on.add(cmd.optInt("on"));
            }
        }
        return on;
    }

    @Test
    public void detailShowsNoThumbnailForAVideoCaptureWithoutAFrame() throws Exception {
        signIn(0);
        // The video bytes are not a real video, so no frame can be taken from them. The front
        // capture must then be hidden and marked "None".
        server.pushMessage(UID, alarm(5, new JSONObject().put("videourl",
                server.addMedia("front.mp4", "not a video".getBytes()))));
        CloudSession session = CloudConfig.getCloudSession();
        await(() -> session.loadMessages(SN, -1, 50, "alarm").size() == 1);

        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlarmDetailActivity.class)
                        .putExtra("key_msg_id", session.loadMessages(SN, -1, 50, "alarm").get(0).id)).setup().get();
        View front = detail.findViewById(R.id.front_capture_wrapper);
        await(() -> front.getVisibility() == View.GONE);
        assertEquals("None", ((TextView) detail.findViewById(R.id.front_tips)).getText().toString());
    }

    @Test
    public void detailDownloadsTheCapturesIntoFilesAndShowsThem() throws Exception {
        signIn(0);
        byte[] photo = CloudServer.jpeg();
        JSONObject content = new JSONObject()
                .put("imgurl", server.addMedia("front.jpg", photo))
                .put("imgurlrear", server.addMedia("rear.jpg", photo))
                .put("imgurlinside", "http://" + CloudServer.HOST + "/media/never-uploaded.jpg");
        server.pushMessage(UID, alarm(4, content));
        CloudSession session = CloudConfig.getCloudSession();
        await(() -> session.loadMessages(SN, -1, 50, "alarm").size() == 1);
        long rowId = session.loadMessages(SN, -1, 50, "alarm").get(0).id;

        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlarmDetailActivity.class)
                        .putExtra("key_msg_id", rowId)).setup().get();
        assertEquals("Photo Detail", ((TextView) detail.findViewById(R.id.alarm_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((TextView) detail.findViewById(R.id.alarm_location)).getText().toString().isEmpty());
        ImageView front = (ImageView) detail.findViewById(R.id.front_capture);
        ImageView rear = (ImageView) detail.findViewById(R.id.rear_capture);
        View inside = detail.findViewById(R.id.inside_capture_wrapper);
        // the missing inside capture is tried three times, one second apart, then shown as none
        await(() -> front.getVisibility() == View.VISIBLE && rear.getVisibility() == View.VISIBLE
                && inside.getVisibility() == View.GONE);

        // Downloaded captures are written back into the stored message as local paths under the
        // capture directory, with the rear file's name starting with "B". The one that failed
        // keeps its web address.
        JSONObject stored = new JSONObject(session.getMessage(rowId).content);
        File frontFile = new File(stored.getString("imgurl"));
        assertTrue(frontFile.getPath().startsWith(AppDirectories.captureDir));
        assertTrue(new File(stored.getString("imgurlrear")).getName().startsWith("B"));
        assertEquals(photo.length, Files.readAllBytes(frontFile.toPath()).length);
        assertTrue(stored.getString("imgurlinside").startsWith("http"));

        // Tapping the front capture opens the photo viewer on the file's directory, with that file
        // as the current one.
        detail.findViewById(R.id.front_capture_wrapper).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(frontFile.getParent(), viewer.getStringExtra("key_photo_path"));
        assertEquals(frontFile.getName(), viewer.getStringExtra("key_photo_current"));
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, viewer).setup().get();
        assertEquals(frontFile.getName() + " (2/2)", // the rear photo sorts first
                ((TextView) photos.findViewById(R.id.photo_name)).getText().toString());
    }
}

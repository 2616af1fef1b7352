/*
 * Tests the cloud session a signed-in account keeps, driving the CloudServer from the server side
 * and watching the client react. setUp calls startSignedIn, so every test starts with a reset
 * server, SN0001 bound to UID and the account signed in through TestCarControlApplication. Each
 * test then acts on the server (pushMessage, dropConnections, kickOut) and uses await to poll
 * until the client state catches up. The client handles these events asynchronously, so asserting
 * right after a server call would race.
 */
package com.car.control.cloud;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.car.cloud.CloudFeedItem;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudSession;
import com.car.cloud.WebSocketUtil;
import com.car.control.TestCarControlApplication;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.stubs.CloudServer;
import com.car.stubs.StubServers;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud session kept by CarCloudService against the stand-in cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
    /**
     * The same id names the account on the server and keys its ack list and logged-in list, so
     * every server query in these tests passes UID.
     */
    static final String UID = "wx-union-1";
    CloudServer server;

    /** Signs the account in and starts the service as LoginActivity and the cloud tab do. */
    static CloudServer startSignedIn(String... devices) {
        CloudServer cloud = StubServers.start().cloud();
        // Resetting comes before the bindings below, so the account starts with exactly the
        // devices passed in and nothing left by an earlier test.
        cloud.reset();
        for (String sn : devices) {
            // The trailing 1 marks the device as online, as CloudTabTest's setup shows by binding
            // SN0002 with 0 as its offline device.
            cloud.addAccountDevice(UID, sn, 1);
        }
        TestCarControlApplication.signIn(cloud, UID);
        return cloud;
    }

    @Before
    public void setUp() {
        server = startSignedIn("SN0001");
    }

    @Test
    public void loginBringsTheBoundDevicesAndKeepsTheHeartbeat() throws Exception {
        CloudSession session = CloudConfig.getCloudSession();
        // The device list is filled only after the login reply arrives, so the test waits for it
        // rather than reading it at once.
        await(() -> session.getDevices().size() == 1);
        assertEquals("SN0001", session.getDevices().get(0).serialNum);
        assertEquals(WebSocketUtil.STATE_CONNECTED, WebSocketUtil.getConnState());
    }

    @Test
    public void pushedAlarmIsStoredAcknowledgedAndNotified() throws Exception {
        // The content is itself a JSON object serialised to a string inside the outer message, and
        // pushMessage returns the server-side id used to match the ack and the stored copy.
        long serverId = server.pushMessage(UID, new JSONObject().put("from", "SN0001").put("msgtp", "alarm")
                .put("cont", new JSONObject().put("alarmType", 1).put("time", 1700000000L).toString()));
        await(() -> server.acked(UID).contains(serverId));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AlarmDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The notification's intent carries the stored message id under key_msg_id; the -1 default
        // would find no message, so assertNotNull also checks that the extra was set.
        CloudMessage stored = CloudConfig.getCloudSession().getMessage(opened.getLongExtra("key_msg_id", -1));
        assertNotNull(stored);
        assertEquals(serverId, stored.msgId);
        // Feed bucket 1 must hold an item whose messageId is the pushed id, which ties the feed
        // entry to the same server message.
        CloudFeedItem item = DeviceBindingManager.getInstance().getItemsByType().get(1).get(0);
        assertEquals(serverId, item.messageId);
    }

    @Test
    public void droppedSocketReconnectsButDuplicateLoginDoesNot() {
        server.dropConnections();
        // The two awaits check both edges: the login must first disappear when the socket drops,
        // then return through reconnection.
        await(() -> !server.loggedInUids().contains(UID));
        await(() -> server.loggedInUids().contains(UID));

        // After a duplicate-login kick, dropping the socket must not bring the client back.
        server.kickOut(UID);
        server.dropConnections();
        // Advancing the main looper by ten seconds lets any scheduled reconnect attempt run before
        // the assertion, so a reconnect would be caught rather than missed by timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(server.loggedInUids().contains(UID));
    }
}

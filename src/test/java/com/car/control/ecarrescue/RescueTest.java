/*
 * Robolectric tests that drive the rescue app's login, home, call screens and pushed prompt
 * against local HTTP servers from StubServers, plus two tests of the HTTP helpers. setUp resets
 * the rescue server and its call centre before each test. openRescueHome registers a terminal,
 * seeds the cloud account and default device, starts CarCloudService, then hands off to openHome,
 * which waits for registration and a push binding. Call tests click a home tile, build the started
 * screen with startedCall, and poll the call centre's received events through await and tipsCodes.
 * The main looper's clock moves only through idleFor, so the call-wait and countdown timers can be
 * checked one second at a time.
 */
package com.car.control.ecarrescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.car.control.R;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudConfig;
import com.car.control.ecarrescue.actions.PushKeys;
import com.car.control.ecarrescue.widgets.NotVIPDialog;
import com.car.control.ecarrescue.widgets.RescueDialog;
import com.car.stubs.CloudServer;
import com.car.stubs.RescueCallCentre;
import com.car.stubs.RescueServer;
import com.car.stubs.StubServers;
import com.sun.net.httpserver.HttpServer;
import com.synedex.ecarvideocall.call.data.http.frame.AfinalManager;
import com.synedex.ecarvideocall.call.data.http.frame.OkHttpManager;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.tsz.afinal.http.AjaxCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Road rescue against the stand-in rescue platform and call centre. */
@RunWith(RobolectricTestRunner.class)
public class RescueTest {
    /**
     * Identity shared by the rescue terminal and the cloud device record; IMEI is the key the
     * tests look up in push bindings, join events and rescue records.
     */
    static final String UID = "rescue-driver";
    static final String SN = "SN-RESCUE-1";
    static final String IMEI = "868120000000017";
    static final String ICCID = "89860012345678901234";

    /**
     * Replaced in setUp before every test, so no test sees another's terminals, bindings or
     * events.
     */
    RescueServer rescue;
    RescueCallCentre callCentre;
    Application app;

    /** Runs the main looper (without moving its clock) until the condition holds. */
    static void await(BooleanSupplier condition) {
        // At most 500 rounds with a 20 ms sleep each, roughly ten seconds of wall time. idle()
        // runs only tasks already due, so replies posted back to the main thread get handled while
        // delayed timers stay put.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        rescue = StubServers.start().rescue();
        // Clears terminals, push bindings and call-centre events left by earlier tests.
        rescue.reset();
        callCentre = rescue.callCentre();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closes the video SDK's websocket, which the tests' calls and home openings can leave
        // open.
        VideoSettingsManager.getInstance().closeWebSocket();
    }

    /**
     * Signs in to the cloud with a device whose IMEI/ICCID the rescue platform knows, and opens the
     * rescue home (the main activity's menu starts it with a plain intent); returns once the home has
     * registered, bound push and got the call centre's address.
     */
    Activity openRescueHome(boolean member) {
        // The member flag decides whether road rescue is offered; roadRescueIsForMembersOnly
        // passes false and memberRoadRescueIsAVoiceCallWithHandsFree passes true.
        rescue.addTerminal(IMEI, ICCID, member);
        CloudServer cloud = StubServers.start().cloud();
        cloud.reset();
        CloudServer.DeviceRecord device = cloud.addAccountDevice(UID, SN, 1);
        // Copying the terminal's IMEI and ICCID onto the cloud device makes the default device the
        // service picks carry an identity the rescue platform accepts.
        device.imei = IMEI;
        device.iccid = ICCID;
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        account.unionId = UID;
        account.nickname = "Driver";
        account.save();
        // Creating the service starts the cloud sign-in; the await below holds until the session's
        // default device has this IMEI, so the home opens with it already loaded.
        Robolectric.buildService(CarCloudService.class).create();
        await(() -> CloudConfig.getCloudSession().getDefaultDevice() != null
                && IMEI.equals(CloudConfig.getCloudSession().getDefaultDevice().imei));

        return openHome();
    }

    /** Opens the rescue home and waits until it has registered and bound push. */
    Activity openHome() {
        // setup() takes the activity through create, start and resume, which begins its
        // registration request.
        Activity home = Robolectric.buildActivity(EcarrescueActivity.class).setup().get();
        TextView imei = home.findViewById(R.id.imei);
        // The IMEI label turning holo_green_dark is the sign of a finished registration that the
        // tests wait on.
        int connected = home.getResources().getColor(android.R.color.holo_green_dark);
        await(() -> imei.getCurrentTextColor() == connected);
        // Only the first key is read; since setUp reset the bindings, it is expected to be this
        // test's IMEI.
        assertEquals(IMEI, rescue.pushBindings().keySet().iterator().next());
        return home;
    }

    /** The call screen the last click started, created from the intent it was started with. */
    <T extends Activity> ActivityController<T> startedCall(Class<T> screen, int sosType) {
        // getNextStartedActivity removes the intent it returns, so each call consumes the next
        // recorded start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The extra reads as 0 when absent; the tests expect 2 for life rescue and 3 for road
        // rescue.
        assertEquals(sosType, intent.getIntExtra("ECARCALL_SOS_TYPE", 0));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Joins the tipsCode of each received "command" event, each followed by a space; codes 1000
     * and 2000 give "1000 2000 ", which the tests search with contains.
     */
    String tipsCodes() {
        StringBuilder codes = new StringBuilder();
        for (RescueCallCentre.Event e : callCentre.received("command")) {
            codes.append(e.json().optString("tipsCode")).append(' ');
        }
        return codes.toString();
    }

    @Test
    public void loginByHandNeedsBothFieldsAndAKnownTerminal() {
        rescue.addTerminal(IMEI, ICCID, false);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText imei = login.findViewById(R.id.et_imei);
        EditText iccid = login.findViewById(R.id.et_iccid);
        View loginButton = login.findViewById(R.id.login_btn);

        imei.setText(IMEI);
        loginButton.performClick();
        assertEquals("ICCID不能为空", ShadowToast.getTextOfLatestToast());

        iccid.setText("89860000000000000000");
        loginButton.performClick();
        // Waited on because the check goes over HTTP and the toast appears only after the reply.
        await(() -> "设备未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        iccid.setText(ICCID);
        loginButton.performClick();
        await(() -> "绑定推送关系成功".equals(ShadowToast.getTextOfLatestToast()));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(EcarrescueActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(rescue.pushBindings().containsKey(IMEI));
    }

    @Test
    public void lifeRescueTalksWhenTheAgentAnswersAndHangUpRemovesTheClient() {
        // a logout releases the video SDK; the home sets it up again when it opens next
        openRescueHome(false).findViewById(R.id.rl_logout).performClick();
        // Reopening the home after the logout click gives the test a home whose video SDK was set
        // up again.
        Activity home = openHome();
        home.findViewById(R.id.rl_liferescue).performClick();
        ActivityController<RescueLiveActivity> call = startedCall(RescueLiveActivity.class, 2);
        Activity screen = call.get();

        // The tests tie command code 1000 to an agent answering; the no-agent test checks that it
        // never appears.
        await(() -> tipsCodes().contains("1000"));
        RescueCallCentre.Event join = callCentre.received("joinClient").get(0);
        assertEquals("videoLifeRescue", join.json().optString("skill"));
        assertEquals(IMEI, join.json().optString("idCode"));
        // The seated call's session id is kept to compare with the one later sent in removeClient.
        String session = callCentre.seatedCalls().keySet().iterator().next();
        // Moving the clock by one second must advance the talk timer from zero to 00:00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:01", ((TextView) screen.findViewById(R.id.tv_time)).getText().toString());
        // The rescue platform must hold a record for this IMEI whose callNo matches the one sent
        // in joinClient.
        List<Map<String, String>> records = rescue.rescueRecords();
        assertEquals(IMEI, records.get(0).get("imei"));
        assertEquals(join.json().optString("callNo"), records.get(0).get("callNo"));

        // The close button must both remove the client from the call centre and finish the screen.
        screen.findViewById(R.id.ib_wait_close).performClick();
        await(() -> !callCentre.received("removeClient").isEmpty());
        assertEquals(session, callCentre.received("removeClient").get(0).json().optString("IOSessionId"));
        assertTrue(screen.isFinishing());
        // Runs the rest of the lifecycle so the screen tears down its call before the next test.
        call.pause().stop().destroy();
    }

    @Test
    public void withNoAgentTheCallEndsAfterTheWait() {
        // With no agent on duty the joined call is never answered.
        callCentre.setAgentsOnDuty(0);
        Activity home = openRescueHome(false);
        home.findViewById(R.id.rl_liferescue).performClick();
        ActivityController<RescueLiveActivity> call = startedCall(RescueLiveActivity.class, 2);
        Activity screen = call.get();
        await(() -> !callCentre.received("joinClient").isEmpty());

        // Checked around the limit: still open after 89 seconds, finishing at 90, with result code
        // 90 and the service-busy toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertEquals(90, shadowOf(screen).getResultCode());
        assertEquals(app.getString(R.string.service_busy), ShadowToast.getTextOfLatestToast());
        await(() -> !callCentre.received("removeClient").isEmpty());
        // No answer command may have been sent for an unanswered call.
        assertFalse(tipsCodes().contains("1000"));
        call.pause().stop().destroy();
    }

    @Test
    public void roadRescueIsForMembersOnly() {
        Activity home = openRescueHome(false);
        home.findViewById(R.id.rl_roadrescue).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NotVIPDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.push_background_iv).performClick();
        Intent recharge = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, recharge.getAction());
        assertEquals("http://iot.cardservice.example/cardhz/cardDetails?inApp=1&card_no=" + ICCID + "&imei=" + IMEI,
                recharge.getDataString());
    }

    @Test
    public void memberRoadRescueIsAVoiceCallWithHandsFree() {
        Activity home = openRescueHome(true);
        home.findViewById(R.id.rl_roadrescue).performClick();
        ActivityController<RoadRescueLiveActivity> call = startedCall(RoadRescueLiveActivity.class, 3);
        Activity screen = call.get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.toggle_camera_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audio_photo_iv).getVisibility());

        await(() -> tipsCodes().contains("1000"));
        assertEquals("intercomRoadRescue", callCentre.received("joinClient").get(0).json().optString("skill"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hands_free_layout).getVisibility());
        screen.findViewById(R.id.hands_free_ibtn).performClick();
        screen.findViewById(R.id.ib_wait_close).performClick();
        await(() -> !callCentre.received("removeClient").isEmpty());
        call.pause().stop().destroy();
    }

    @Test
    public void pushedPromptStartsLifeRescueWhenItsCountdownEnds() {
        openRescueHome(false);
        app.sendBroadcast(new Intent(PushKeys.jpushTypeAction));
        // Delivers the broadcast so the home shows its dialog before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RescueDialog);
        assertEquals("发起救援求助（10s）",
                ((TextView) dialog.findViewById(R.id.push_dialog_determine_btn)).getText().toString());

        // The button counts down from 10; after 9 seconds nothing has started, and at 10 the
        // dialog starts RescueLiveActivity with the videoLifeRescue form and dismisses itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(RescueLiveActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("videoLifeRescue", call.getStringExtra("ECARCALL_FORM"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingThePushedPromptRestartsItsCountdownFromTen() {
        openRescueHome(false);
        app.sendBroadcast(new Intent(PushKeys.jpushTypeAction));
        shadowOf(Looper.getMainLooper()).idle();
        // Closing at 5 seconds, then checking that the next prompt still starts nothing for 9
        // seconds, shows the new countdown begins at 10 rather than resuming the old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowDialog.getLatestDialog().findViewById(R.id.push_dialog_close_ibtn).performClick();

        app.sendBroadcast(new Intent(PushKeys.jpushTypeAction));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(RescueLiveActivity.class.getName(), call.getComponent().getClassName());
    }

    @Test
    public void getThatCannotReachItsServerIsReportedAsAFailure() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<String> results = new ArrayList<>();
        AfinalManager.getInstance().doGet("http://localhost:" + closedPort + "/", null, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String reply) {
                results.add("success " + reply);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                results.add("failure " + errorNo);
            }
        });
        // Checked straight after doGet with no waiting, so the failure callback must run before
        // doGet returns, exactly once and without a success call.
        assertEquals(List.of("failure 100002"), results);
    }

    @Test
    public void downloadsStartedTogetherEachReportToTheirOwnListenerAndACutOneLeavesNoFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/whole", exchange -> {
            // /whole declares 5 bytes and sends all 5.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            // /cut declares 100 bytes but writes 10 and closes, so the body ends short.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("only ten b".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        File dir = app.getCacheDir();
        // Copy-on-write lists because the listeners may add from download threads while await
        // reads on the test thread.
        List<String> whole = new CopyOnWriteArrayList<>();
        List<String> cut = new CopyOnWriteArrayList<>();
        OkHttpManager.getInstance().downLoadFile(true, "whole.bin", base + "/whole", dir.getPath(), listener(whole));
        OkHttpManager.getInstance().downLoadFile(true, "cut.bin", base + "/cut", dir.getPath(), listener(cut));

        // Both downloads run at once; each list must get exactly its own outcome, and the cut
        // download must leave no file behind.
        await(() -> whole.size() + cut.size() >= 2);
        assertEquals(List.of("success"), whole);
        assertEquals(List.of("failed"), cut);
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "whole.bin").toPath())));
        assertFalse(new File(dir, "cut.bin").exists());
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Records only the outcome word and drops the message, so the tests compare whole lists.
     */
    static OkHttpManager.DownLoadListener listener(List<String> results) {
        return new OkHttpManager.DownLoadListener() {
            @Override
            public void onSuccess(String msg) {
                results.add("success");
            }

            @Override
            public void onFailed(String msg) {
                results.add("failed");
            }
        };
    }
}

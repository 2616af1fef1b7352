/*
 * Runs the main screen's cloud tab and the screens it opens under Robolectric, with CloudServer
 * and the other servers from StubServers recording requests and pushing messages. signIn runs
 * before each test: it resets the cloud server, binds two devices to one account, marks the hint
 * overlays as seen, signs in and waits until the session lists both devices. Tests then open
 * CarControlActivity on the cloud tab, tap entries or menu items, and check views, dialogs,
 * toasts, started intents and preferences together with what the servers received. Work that
 * finishes on other threads is polled with await, and the main looper is idled after taps whose
 * effects are posted.
 */
package com.car.control.cloud;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.WebSocketUtil;
import com.car.control.BondActivity;
import com.car.control.CarControlActivity;
import com.car.control.LoginActivity;
import com.car.control.R;
import com.car.control.TestCarControlApplication;
import com.car.control.qrcode.CameraManager;
import com.car.control.wxapi.WXEntryActivity;
import com.car.stubs.CloudServer;
import com.car.stubs.FeedbackServer;
import com.car.stubs.StubServers;
import com.car.stubs.TopApiServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cloud tab of the main screen and the screens it opens, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class CloudTabTest {
    /**
     * Account id used for every server record and sign-in in these tests.
     */
    static final String UID = "wx-cloudtab-1";

    CloudServer server;
    /**
     * Set by openCloud or by a test that builds the activity itself; tests that use only other
     * screens leave it unset.
     */
    ActivityController<CarControlActivity> main;

    /**
     * Signs in with SN0001 (online) and SN0002 (offline) bound, starts the cloud service and lets
     * bindService hand out its binder as Android does. The hint overlays were seen before.
     */
    @Before
    public void signIn() {
        server = StubServers.start().cloud();
        // Reset so each test starts from the same server state, whatever an earlier test added.
        server.reset();
        // The last argument is the online state: SN0001 is online, SN0002 offline.
        server.addAccountDevice(UID, "SN0001", 1);
        server.addAccountDevice(UID, "SN0002", 0);
        Application app = RuntimeEnvironment.getApplication();
        // Each key is key_ plus an overlay's resource name, the form dismissCling writes, so false
        // here keeps those overlays from appearing over the pages under test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_preview_cling", false)
                .putBoolean("key_car_cling", false).putBoolean("key_monitor_cling", false)
                .putBoolean("key_cloud_cling", false).commit();
        // signed in before: the forum author id is already known
        CloudConfig.getAccountSettings().authorId = server.author(UID).optInt("authorid");
        TestCarControlApplication.signIn(server, UID);
        // Tests count on both bound devices being in the session before any screen opens.
        await(() -> CloudConfig.getCloudSession().getDevices().size() == 2);
    }

    /** Opens the main screen on its cloud tab, as a tap on the tab does. */
    CarCloudView openCloud() {
        // The activity opens on the camera preview page, so the tab must be tapped; idling runs
        // the work the switch posts before the page is read.
        main = Robolectric.buildActivity(CarControlActivity.class).setup();
        main.get().findViewById(R.id.cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds because the cloud page is a CarCloudView.
        return (CarCloudView) main.get().getCurrentPage();
    }

    /** Taps an entry of the cloud tab and returns the page it opened. */
    View openPage(CarCloudView cloud, int entry) {
        // Entries of the cloud tab open sub-pages; getCurPagerView returns the one now open, or
        // null when none is.
        cloud.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return cloud.getCurPagerView();
    }

    /**
     * Asks the adapter for a fresh row rather than reading the ListView's children, so the text
     * follows the adapter's current data even when the list has not laid out.
     */
    static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only the newest toast is visible, so callers await the expected text instead of reading it
     * once.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void cloudTabShowsTheAccountAndListsTheBoundDevicesWithTheirOnlineState() {
        CarCloudView cloud = openCloud();
        TextView count = (TextView) cloud.findViewById(R.id.device_count);
        // "1 online" counts only SN0001; the count arrives asynchronously, so it is awaited.
        await(() -> "1 online".equals(count.getText().toString()));
        assertEquals("Driver", ((TextView) cloud.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Online", ((TextView) cloud.findViewById(R.id.login_status)).getText().toString());

        View page = openPage(cloud, R.id.device);
        assertTrue(page instanceof DeviceView);
        assertEquals(View.VISIBLE, page.getVisibility());
        // Sub-pages are placed in the activity's content_page, not inside the cloud view.
        assertEquals(main.get().findViewById(R.id.content_page), page.getParent());
        ListView list = (ListView) page.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SN0001(Online)", rowText(list, 0, R.id.device_serial));
        assertEquals("SN0002(Offline)", rowText(list, 1, R.id.device_serial));

        // The page is never reopened, so the new state has to reach both the count and the row
        // while they are shown.
        server.setDeviceOnline("SN0002", 1);
        await(() -> "2 online".equals(count.getText().toString()));
        assertEquals("SN0002(Online)", rowText(list, 1, R.id.device_serial));

        // Back is consumed by the cloud page, which closes its sub-page and leaves it INVISIBLE
        // rather than GONE.
        main.get().onBackPressed();
        assertNull(cloud.getCurPagerView());
        assertEquals(View.INVISIBLE, page.getVisibility());
    }

    @Test
    public void deviceIsRenamedLocallyAndDeletedFromTheAccount() {
        View page = openPage(openCloud(), R.id.device);
        ListView list = (ListView) page.findViewById(R.id.device_list);

        // Row 0 is SN0001; its rename button opens a dialog whose view is the EditText.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Family car");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Family car", rowText(list, 0, R.id.device_name));
        // A rename is stored on the phone only, in default preferences keyed by the serial.
        assertEquals("Family car", PreferenceManager.getDefaultSharedPreferences(main.get()).getString("SN0001", ""));

        // Row 1 is SN0002; confirming the dialog deletes it from the account on the server, which
        // is why the count is awaited.
        list.getAdapter().getView(1, null, list).findViewById(R.id.device_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("SN0001"), server.boundDevices(UID));
        // The local name survives the list reload because it is keyed by serial, not by row.
        assertEquals("Family car", rowText(list, 0, R.id.device_name));
    }

    @Test
    public void typedSerialIsBoundAndAnUnknownOneIsRefused() {
        // SN0003 exists on the server but is not yet bound to the account.
        server.addDevice("SN0003", 1);
        View page = openPage(openCloud(), R.id.device);
        ListView list = (ListView) page.findViewById(R.id.device_list);
        EditText serial = (EditText) page.findViewById(R.id.device_adit);

        // The field turns typed letters upper case, so "sn0003" reads back as "SN0003".
        serial.setText("sn0003");
        assertEquals("SN0003", serial.getText().toString());
        // The bond action is a menu item; the activity passes ids it doesn't handle to the pages,
        // so the device page handles it.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.device_bond));
        await(() -> string(R.string.setting_bond_device_sended).equals(toast()));
        assertTrue(server.boundDevices(UID).contains("SN0003"));
        await(() -> list.getAdapter().getCount() == 3);
        // A successful bond clears the field and the list grows to three; a refused one keeps the
        // text and binds nothing.
        assertEquals("", serial.getText().toString());

        serial.setText("NOSUCH1");
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.device_bond));
        await(() -> "No such device".equals(toast()));
        assertEquals(3, server.boundDevices(UID).size());
        assertEquals("NOSUCH1", serial.getText().toString());
    }

    /** An NV21 preview frame (luminance plane first) showing text as a QR code. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void scannedQrCodeBindsItsDevice() throws Exception {
        server.addDevice("SN0004", 1);
        View page = openPage(openCloud(), R.id.device);
        // The scan entry starts MipcaActivityCapture for a result with request code 1, which later
        // routes the answer back.
        page.findViewById(R.id.scan).performClick();
        ShadowActivity.IntentForResult scanRequest = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scanRequest.intent.getComponent().getClassName());
        assertEquals(1, scanRequest.requestCode);

        // The phone is on silent, so the scan only vibrates.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Activity.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The capture screen is built from the very intent the device page sent.
        MipcaActivityCapture scan = Robolectric.buildActivity(MipcaActivityCapture.class, scanRequest.intent).setup().get();
        SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The fake holder never reports a surface, so its callbacks are called by hand to let the
        // capture screen open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The private camera field is read by reflection so the frame matches the preview size the
        // capture screen configured.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The decoded text comes back unchanged in the result extra, and the screen finishes with
        // RESULT_OK.
        shadowOf(camera).invokePreviewCallback(qrFrame("http://share.example/bind?sn=SN0004&online=1", size.width, size.height));
        await(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("http://share.example/bind?sn=SN0004&online=1", result.getStringExtra("result"));

        // Delivering the result to the main activity sends it through the pager to the device
        // page, which binds the scanned serial.
        shadowOf(main.get()).receiveResult(scanRequest.intent, Activity.RESULT_OK, result);
        await(() -> server.boundDevices(UID).contains("SN0004"));
        ListView list = (ListView) page.findViewById(R.id.device_list);
        await(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void boundDevicesOpenedWithoutASessionListTheNextBondListPush() {
        // Logging out removes the session, so BondActivity must fill its list from pushed bond
        // lists alone.
        CloudConfig.getAccountSettings().logout();
        Activity bond = Robolectric.buildActivity(BondActivity.class).setup().get();
        ListView list = (ListView) bond.findViewById(R.id.device_list);

        server.addAccountDevice(UID, "SN0003", 1);
        // Three rows means the push carried the whole bound list: the two devices from signIn plus
        // SN0003.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("SN0003(Online)", rowText(list, 2, R.id.device_serial));
    }

    @Test
    public void dataCardEntryOpensTheShopForTheBoxOwnCard() {
        String iccid = "89860000000000000011";
        String imei = "861234567890123";
        CloudServer.DeviceRecord device = server.device("SN0001");
        // The card and phone ids are set on the server record, then binding SN0001 again makes the
        // server send the changed info; the await waits until the current device info carries the
        // card id.
        device.iccid = iccid;
        device.imei = imei;
        server.addAccountDevice(UID, "SN0001", 1);
        await(() -> CloudConfig.getCurrentDeviceInfo() != null && iccid.equals(CloudConfig.getCurrentDeviceInfo().iccid));
        // Registers the card with the data card server before the cloud tab opens.
        StubServers.start().dataCard().addBox(iccid, iccid, iccid);
        CarCloudView cloud = openCloud();

        assertEquals(View.VISIBLE, cloud.findViewById(R.id.datacard_manager).getVisibility()); // signed in
        cloud.findViewById(R.id.datacard_manager).performClick();
        await(() -> cloud.getCurPagerView() instanceof GoodsWebView);
        android.webkit.WebView web = (android.webkit.WebView) cloud.getCurPagerView().findViewById(R.id.goods_webview);
        // The shop page loads a URL built from the box's card id and phone id.
        assertEquals("http://iot.simcard.example/cardhz/cardDetails?inApp=1&card_no=" + iccid + "&imei=" + imei,
                shadowOf(web).getLastLoadedUrl());
        // Back closes the shop page like any sub-page.
        main.get().onBackPressed();
        assertNull(cloud.getCurPagerView());
    }

    @Test
    public void devicePickerOfTheChatMarksUnreadDevicesAndSelectsAnother() {
        // A text pushed from SN0002 counts as unread; the await waits until the binding manager
        // records it.
        server.pushText(UID, "SN0002", "Engine started");
        await(() -> DeviceBindingManager.getInstance().containsItem("SN0002", 2));
        openPage(openCloud(), R.id.message);
        // The device picker is a menu item of the message page, reached through the activity.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.message_device));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = (ListView) shadowOf(dialog).getView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("SN0002(Offline)", rowText(rows, 1, R.id.device_serial));
        // Only the row of SN0002, the device that sent the unread text, shows the red point.
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.device_redpoint).getVisibility());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.device_redpoint).getVisibility());

        // Picking a row closes the picker and makes that serial the current device.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("SN0002", CloudConfig.getCurrentDeviceId());
    }

    /**
     * Reads one text per child of the container, in child order, so index 0 is the first bubble
     * added.
     */
    static List<String> bubbles(ViewGroup container, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void chatMessageReachesTheDeviceAndTheReplyReplacesTheSendingBubble() throws Exception {
        View page = openPage(openCloud(), R.id.message);
        ViewGroup container = (ViewGroup) page.findViewById(R.id.message_linearlayout);
        ((EditText) page.findViewById(R.id.message_adit)).setText("Where are you?");
        // The bubble appears at once, with "Sending..." where its time goes, before the server has
        // answered.
        page.findViewById(R.id.message_send).performClick();
        assertEquals("Sending...", bubbles(container, R.id.sendtime).get(0));

        // The request sent to the server names the current device, the text type and the typed
        // text.
        JSONObject sent = server.awaitRequest("sendmsg", 5000);
        assertEquals("SN0001", sent.getString("sn"));
        assertEquals("text", sent.getString("msgtp"));
        assertEquals("Where are you?", sent.getString("cont"));
        // The child count stays one: the reply updates the sending bubble in place instead of
        // adding another.
        await(() -> container.getChildCount() == 1 && !"Sending...".equals(bubbles(container, R.id.sendtime).get(0)));
        assertEquals("Where are you?", bubbles(container, R.id.content).get(0));

        // A text pushed from the device adds a second bubble after the first.
        server.pushText(UID, "SN0001", "Parked at home");
        await(() -> container.getChildCount() == 2);
        assertEquals("Parked at home", bubbles(container, R.id.content).get(1));
    }

    @Test
    public void chatMessageSentWhileTheConnectionIsLostSaysSendFailed() {
        View page = openPage(openCloud(), R.id.message);
        ViewGroup container = (ViewGroup) page.findViewById(R.id.message_linearlayout);
        // The send starts only after the client reports the connection lost.
        server.dropConnections(); // the network is lost
        await(() -> WebSocketUtil.getConnState() == WebSocketUtil.STATE_DISCONNECTED);
        ((EditText) page.findViewById(R.id.message_adit)).setText("Where are you?");
        page.findViewById(R.id.message_send).performClick();

        // With no connection the bubble turns to "Send failed" and no sendmsg request reaches the
        // server.
        await(() -> !"Sending...".equals(bubbles(container, R.id.sendtime).get(0)));
        assertEquals(List.of("Where are you?"), bubbles(container, R.id.content));
        assertEquals("Send failed", bubbles(container, R.id.sendtime).get(0));
        assertTrue(server.requests("sendmsg").isEmpty());
    }

    @Test
    public void pushedSystemMessagesShowNewestFirstOpenAsReadAndClearingEmptiesTheList() throws Exception {
        // Waiting for the ack makes sure the client stored the message before the list screen
        // opens.
        long first = server.pushMessage(UID, new JSONObject().put("from", "system").put("msgtp", "system")
                .put("cont", "Maintenance tonight"));
        await(() -> server.acked(UID).contains(first));
        openCloud();
        // The notification item starts SystemMessageActivity; the test builds it from that intent.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.car_cloud_notification));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SystemMessageActivity.class.getName(), next.getComponent().getClassName());
        SystemMessageActivity messages = Robolectric.buildActivity(SystemMessageActivity.class, next).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.system_message_listview);
        assertEquals(1, list.getAdapter().getCount());

        server.pushMessage(UID, new JSONObject().put("from", "system").put("msgtp", "system")
                .put("cont", "New firmware available"));
        // A second push reaches the open list, which shows the newest message first.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("New firmware available", rowText(list, 0, R.id.system_message_msg));
        assertEquals("Maintenance tonight", rowText(list, 1, R.id.system_message_msg));
        View unread = list.getAdapter().getView(0, null, list).findViewById(R.id.system_message_redpoint);
        assertEquals(View.VISIBLE, unread.getVisibility());

        // Opening a message shows its text in the detail screen and marks it read, which hides its
        // red point.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(messages).getNextStartedActivity();
        SystemMessageDetailActivity shown = Robolectric.buildActivity(SystemMessageDetailActivity.class, detail).setup().get();
        assertEquals("New firmware available",
                ((TextView) shown.findViewById(R.id.system_message_detail_msg)).getText().toString());
        unread = list.getAdapter().getView(0, null, list).findViewById(R.id.system_message_redpoint);
        assertEquals(View.INVISIBLE, unread.getVisibility());

        // Clearing asks for confirmation, then empties the list and shows the empty-state view.
        messages.onOptionsItemSelected(new RoboMenuItem(R.id.system_message_clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.system_no_message).getVisibility());
        // The stored system messages are gone as well, not just the rows.
        assertTrue(CloudConfig.getCloudSession().loadMessages(null, -1, 15, "system").isEmpty());
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToLogin() {
        CarCloudView cloud = openCloud();
        // Logout starts the login screen, finishes the main screen, empties the stored account and
        // drops the session.
        cloud.findViewById(R.id.logout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        assertEquals("", CloudConfig.getAccountSettings().unionId);
        assertNull(CloudConfig.getCloudSession());
    }

    @Test
    public void duplicateLoginOffersToSignInAgain() {
        openCloud();
        // Kicking the account out makes the server tell the client of another login, which shows a
        // dialog.
        server.kickOut(UID);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        server.dropConnections(); // the server closes the socket it told of the other login
        await(() -> WebSocketUtil.getConnState() == WebSocketUtil.STATE_DISCONNECTED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming opens the login screen with auto_login set and clears the stored account.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("auto_login", false));
        assertEquals("", CloudConfig.getAccountSettings().unionId);

        // The login screen taps WeChat itself, and the phone's WeChat user is this account's.
        StubServers.start().weChat().setUser("o" + UID, UID, "Driver", "");
        server.clearLogs();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Advancing the clock one second lets the login screen run its delayed sign-in, which
        // starts the entry activity built next.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Sign-in is done once the cloud server records a userlogin request for UID, after which
        // the nickname is restored.
        await(() -> server.requests("userlogin").stream().anyMatch(body -> UID.equals(body.optString("uid"))));
        assertEquals("Driver", CloudConfig.getAccountSettings().nickname);
    }

    @Test
    public void feedbackLandsInTheStandInAndAnEmptyOneIsRefused() {
        FeedbackServer feedback = StubServers.start().feedback();
        // Cleared so records() holds only this test's submission.
        feedback.clear();
        openPage(openCloud(), R.id.navi).findViewById(R.id.setting_camera_suggest).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, next).setup().get();

        // Sending with an empty text is refused with a toast and nothing is posted.
        suggest.findViewById(R.id.suggest_send).performClick();
        assertEquals(string(R.string.setting_suggest_blank), toast());

        ((EditText) suggest.findViewById(R.id.suggest_edit)).setText("The track map loads slowly");
        ((EditText) suggest.findViewById(R.id.contact_edit)).setText("5550100");
        suggest.findViewById(R.id.suggest_send).performClick();
        await(() -> string(R.string.setting_suggest_thanks).equals(toast()));
        // The single record carries the account id, nickname, text and contact number, and the
        // text field is emptied after a successful send.
        assertEquals(1, feedback.records().size());
        JSONObject record = feedback.records().get(0);
        assertEquals(UID, record.optString("from"));
        assertEquals("Driver", record.optString("username"));
        assertEquals("The track map loads slowly", record.optString("content"));
        assertEquals("5550100", record.optString("cellphone"));
        assertEquals("", ((EditText) suggest.findViewById(R.id.suggest_edit)).getText().toString());
    }

    @Test
    public void settingsStoreTheCaptureCameraAndShowTheTipsAgain() {
        CarCloudView cloud = openCloud();
        View settings = openPage(cloud, R.id.navi);
        settings.findViewById(R.id.capture_cam).performClick();
        AlertDialog cameras = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = (ListView) shadowOf(cameras).getView();
        // Row 2 of the camera picker is stored as camid 2 and its label is shown.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main.get()).getInt("camid", 0));
        assertEquals("Rear camera", ((TextView) settings.findViewById(R.id.capture_cam_value)).getText().toString());

        // The tip-again entry closes the sub-page, sets key_cloud_cling back to true and shows the
        // cloud overlay at once.
        settings.findViewById(R.id.tip_again).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cloud.getCurPagerView());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("key_cloud_cling", false));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.cloud_cling).getVisibility());
    }

    @Test
    public void cloudHintShowsOnlyOverTheCloudTab() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_cloud_cling", true).commit();
        main = Robolectric.buildActivity(CarControlActivity.class).setup();
        View hint = main.get().findViewById(R.id.cloud_cling);
        // Switching to the cloud tab and away before the looper runs means the delayed overlay
        // finds another page current and stays hidden, as showCling checks.
        main.get().findViewById(R.id.cloud).performClick();
        main.get().findViewById(R.id.camera_preview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hint.getVisibility());

        // Coming back to the cloud tab asks again, and this time the overlay shows.
        main.get().findViewById(R.id.cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePortalForAnAccount() throws Exception {
        openPage(openCloud(), R.id.navi).findViewById(R.id.setting_about).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The label is "Version " plus the installed version name.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("Version " + version,
                ((TextView) about.findViewById(R.id.app_about_detail)).getText().toString());

        about.findViewById(R.id.setting_view_main_page).performClick();
        // The main-page entry opens a view intent for the portal URL.
        assertEquals("http://portal.example", shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.setting_share).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.share_view).getVisibility());
        // Back first closes the share view and leaves the screen open.
        about.onBackPressed();
        assertEquals(View.GONE, about.findViewById(R.id.share_view).getVisibility());
        assertFalse(about.isFinishing());
    }

    @Test
    public void tmallGenieAuthorisationRunsTheSignedCallsAndCanBeCancelled() {
        TopApiServer top = StubServers.start().topApi();
        top.reset();
        PackageInfo genie = new PackageInfo();
        genie.packageName = "com.alibaba.ailabs.tg";
        genie.applicationInfo = new ApplicationInfo();
        genie.applicationInfo.packageName = genie.packageName;
        // Installing a package with this name makes the assistant app look installed, so the
        // device page offers authorisation.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(genie);
        View page = openPage(openCloud(), R.id.device);

        page.findViewById(R.id.tianMaoDevice).performClick();
        // The link intent is started only after the server calls finish, so it is polled with
        // peek, which doesn't consume it.
        await(() -> {
            Intent i = shadowOf(main.get()).peekNextStartedActivity();
            return i != null && i.getData() != null && "assistant".equals(i.getData().getScheme());
        });
        Intent link = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(link.getDataString().startsWith("assistant://authinside?token="));
        List<String> methods = new ArrayList<>();
        // Every form sent names SN0001 as the merchant user, and the three methods arrive in the
        // order register, query authorisation, get token.
        for (TreeMap<String, String> form : top.received()) {
            methods.add(form.get("method"));
            assertEquals("SN0001", form.get("merchant_user_id"));
        }
        assertEquals(List.of("alibaba.ai.user.quick.register", "alibaba.ailab.user.authorized.query",
                "alibaba.ailab.user.token.get"), methods);

        // The server marks SN0001 as authorised first, so the cancel entry has something to
        // revoke; afterwards it reports SN0001 as not authorised and the toast confirms it.
        top.authorize("SN0001");
        page.findViewById(R.id.tianMaoDevice_cancel).performClick();
        await(() -> string(R.string.taobao_author_tip10).equals(toast()));
        assertFalse(top.isAuthorised("SN0001"));
    }
}

/*
 * Tests the app's start path with Robolectric: the splash handing over to CarControlActivity, the
 * tabs and their pages, Back through a cloud sub-page, and the finish broadcast. It also covers
 * the guest entry from LoginActivity and the WeChat sign-in from the cloud tab. Each test first
 * starts the stub servers and the cloud service with its binder in place, so activities that bind
 * to it get a connection. Work arriving from other threads is waited for with
 * TestCarControlApplication.await, while idle only advances the main looper's clock.
 */
package com.car.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.car.control.carlife.CarLifeView;
import com.car.control.cloud.CarCloudView;
import com.car.control.cloud.CloudConfig;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.monitor.MonitorView;
import com.car.control.wxapi.WXEntryActivity;
import com.car.stubs.CloudServer;
import com.car.stubs.StubServers;
import com.yanzhenjie.permission.Permission;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start of the app: splash, main activity with its tabs, login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        StubServers.start();
        TestCarControlApplication.startCloudService(RuntimeEnvironment.getApplication());
    }

    /**
     * The ids in ControlUtils.pageIds name tab views inside main_tabs, so the lookup starts there.
     */
    private static View tab(CarControlActivity main, int id) {
        return main.findViewById(R.id.main_tabs).findViewById(id);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void splashEndsInMainActivityWhoseTabsShowTheirPages() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // With no ad stored, four seconds of main-looper time run the splash to its end.
        idle(4);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CarControlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class, next).setup().get();
        // The camera preview page is the one shown before any tab is tapped.
        assertTrue(main.getCurrentPage() instanceof CameraPreviewView);
        IPagerView monitor = null;
        // The order matches ControlUtils.pageIds, which the loop indexes with the same i: pages[0]
        // belongs to pageIds[0], and so on.
        Class<?>[] pages = {CarLifeView.class, CameraPreviewView.class, MonitorView.class, CarCloudView.class};
        for (int i = 0; i < pages.length; i++) {
            TabPageView tab = (TabPageView) tab(main, ControlUtils.pageIds[i]);
            tab.performClick();
            assertTrue(pages[i].isInstance(main.getCurrentPage()));
            // Each tab also sets the activity title to its own title.
            assertEquals(tab.getTitle().toString(), main.getTitle().toString());
            if (pages[i] == MonitorView.class) {
                monitor = main.getCurrentPage();
                assertTrue(monitor.isActive());
            }
        }
        // Moving on from the monitor tab to the cloud tab, which comes after it, leaves the
        // monitor page inactive.
        assertFalse(monitor.isActive());
    }

    @Test
    public void backClosesACloudSubPageBeforeTheActivity() {
        CarControlActivity main = Robolectric.setupActivity(CarControlActivity.class);
        tab(main, R.id.cloud).performClick();
        CarCloudView cloud = (CarCloudView) main.getCurrentPage();
        // Opens the device sub-page inside the cloud page.
        cloud.findViewById(R.id.device).performClick();
        assertTrue(cloud.getCurPagerView().isShown());

        // The first Back only closes the sub-page, so getCurPagerView becomes null and the
        // activity stays open; the second Back finishes it.
        main.onBackPressed();
        assertNull(cloud.getCurPagerView());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void finishBroadcastClosesTheMainActivity() {
        CarControlActivity main = Robolectric.setupActivity(CarControlActivity.class);
        // setPackage sends the broadcast to this app only; the receiver runs once the main looper
        // is idled on the next line.
        main.sendBroadcast(new Intent(CarControlActivity.ACTION_FINISH).setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestTapsOpenTheMainActivity() {
        // Camera is denied although the test application's onCreate granted it, so the main screen
        // later has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Permission.CAMERA);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        View logo = login.findViewById(R.id.login_ca_logo);
        // Five taps on the logo make up the guest entry; guestMode is checked as set afterwards.
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        // The notice is started last, after the login screen finishes, on the login thread.
        TestCarControlApplication.await(() -> {
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && GaodeNoticeActiivty.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(CloudConfig.guestMode);
        // Each getNextStartedActivity call takes the latest remaining start, so the notice comes
        // out before the main screen it followed.
        assertEquals(GaodeNoticeActiivty.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(CarControlActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // the login's permission broadcast went out before this screen was there
        Robolectric.buildActivity(CarControlActivity.class, main).setup();
        // The permission dialog's message ends with the name of the denied permission, Camera.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("Camera"));
    }

    @Test
    public void cloudTabSignsInWithWeChatAndTheCloudGetsTheUser() {
        // start() is called again only to reach the WeChat server and give it the user that the
        // sign-in receives.
        StubServers.start().weChat().setUser("oWxStart1", "uWxStart1", "Wei", "https://thirdwx.qlogo.cn/wei/132");
        CarControlActivity main = Robolectric.setupActivity(CarControlActivity.class);
        tab(main, R.id.cloud).performClick();
        main.findViewById(R.id.login_weixi).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.login_wx_button).performClick();
        // Building WXEntryActivity from the intent LoginActivity started plays the return from
        // WeChat into the app.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup();

        // The notice is started last, after the main screen, on the login thread.
        TestCarControlApplication.await(() -> {
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && GaodeNoticeActiivty.class.getName().equals(next.getComponent().getClassName());
        });
        // Drops the notice, which was started last, to reach the main-screen intent.
        shadowOf(login).getNextStartedActivity();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CarControlActivity.class.getName(), next.getComponent().getClassName());
        // The four account fields are joined with spaces, so one assertion checks every value the
        // WeChat server handed out.
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        assertEquals("oWxStart1 uWxStart1 Wei https://thirdwx.qlogo.cn/wei/132",
                account.openId + " " + account.unionId + " " + account.nickname + " " + account.imageUrl);
        CloudServer cloud = StubServers.start().cloud();
        // The cloud server must receive a userlogin whose uid is the union id. It is sent from
        // another thread, hence the await.
        TestCarControlApplication.await(() -> cloud.requests("userlogin").stream()
                .anyMatch(body -> "uWxStart1".equals(body.optString("uid"))));

        // A fresh main screen on the cloud tab shows the signed-in nickname.
        main = Robolectric.buildActivity(CarControlActivity.class, next).setup().get();
        tab(main, R.id.cloud).performClick();
        assertEquals("Wei", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
    }
}

/*
 * Drives SplashActivity against AdServer. Each test puts one splash ad on the server, has
 * AdManager fetch it and waits until getAd("splash") returns it, so the activity finds it stored
 * when it starts. The countdown moves only when the main looper is idled and the ring is redrawn,
 * which frameAfter does together. The first test checks that a non-skippable ad runs out, opens
 * CarControlActivity and sends one report with clicked 0 and the signed-in author id. The second
 * checks that a click opens the ad's link, that a skippable ring ends the splash early and that
 * only one report, with clicked 1, is sent.
 */
package com.car.control;

import static com.car.ad.AdManagerTest.AUTHOR_ID;
import static com.car.ad.AdManagerTest.ad;
import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.ad.AdManager;
import com.car.ad.AdManagerTest;
import com.car.stubs.AdServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The splash ad: a stored ad for the splash position shown with its countdown, then reported. The
 * countdown views read the clock that the test moves (robolectric.properties instruments them).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    AdServer server;

    @Before
    public void setUp() {
        // The server returned here is the one both tests add ads to and read reports from.
        server = AdManagerTest.signedIn();
    }

    /** Lets time pass and draws the countdown ring as the screen's next frame would. */
    static void frameAfter(View ring, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The bitmap takes the ring's laid-out size, and createBitmap throws on a zero width or
        // height, so the ring must already be laid out when this runs.
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Holds one splash ad at the service and lets AdManager fetch and download it. */
    void storeSplashAd(String prop) throws Exception {
        // The expiry is in seconds, one hour after the current time.
        server.addAd(ad(server, 3, "splash", prop, System.currentTimeMillis() / 1000 + 3600));
        AdManager.getInstance().refresh();
        await(() -> AdManager.getInstance().getAd("splash") != null);
    }

    @Test
    public void storedAdCountsDownThenReportsThePlayAndOpensTheMainScreen() throws Exception {
        storeSplashAd("duration=3,skip=0");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_ad).getVisibility());
        View ring = splash.findViewById(R.id.ad_count_time);
        frameAfter(ring, 500);
        // After 0.5 of the 3 seconds, 2.5 seconds remain and the label shows the whole part, 2S.
        assertEquals("2S", ((TextView) splash.findViewById(R.id.skip_text)).getText().toString());
        ImageView image = (ImageView) splash.findViewById(R.id.adview_image);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        // no skip allowed: a tap on the ring does nothing
        ring.performClick();
        assertFalse(splash.isFinishing());

        // 500 ms plus 2500 ms reaches the 3-second duration, so the ad ends without any tap.
        frameAfter(ring, 2500);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CarControlActivity.class.getName(), next.getComponent().getClassName());
        await(() -> server.reports().size() == 1);
        Map<String, String> report = server.reports().get(0);
        assertEquals("3", report.get("adid"));
        assertEquals("0", report.get("clicked"));
        assertEquals(String.valueOf(AUTHOR_ID), report.get("clientid"));
    }

    @Test
    public void aClickOpensTheLinkAndIsReportedOnceAndTheRingSkipsWhenAllowed() throws Exception {
        storeSplashAd("duration=5,skip=1");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity shadow = shadowOf(splash);

        splash.findViewById(R.id.adview_image).performClick();
        Intent link = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // This is the link that the ad helper attaches to ad 3.
        assertEquals("http://home.example/ad3", link.getDataString());

        splash.findViewById(R.id.ad_count_time).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(CarControlActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        await(() -> server.reports().size() == 1);
        assertEquals("1", server.reports().get(0).get("clicked"));
        // the end of a clicked ad sends no second report
        Thread.sleep(500);
        assertEquals(1, server.reports().size());
    }
}

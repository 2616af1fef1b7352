/*
 * Runs AdManager against the stub ad server. It covers fetching the ad list, downloading each ad's
 * file into the ad directory, storing ads in AdStorage, and sending play reports, with a failed
 * report queued and retried. signedIn resets the stub and saves an account whose authorId and
 * unionId the requests must carry. ad builds one list entry whose file the stub serves, and
 * asynchronous work is awaited by polling a condition.
 */
package com.car.ad;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.car.control.AppDirectories;
import com.car.control.cloud.CloudConfig;
import com.car.stubs.AdServer;
import com.car.stubs.StubServers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Ads from the ad service (stand-in on api.vendor.example): fetch, cache, files, play reports. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Expected back as the clientid parameter of fetches and reports.
     */
    public static final int AUTHOR_ID = 41;
    static final String UID = "wx-ads-1";

    AdServer server;
    Context context = RuntimeEnvironment.getApplication();

    /** The ad service with nothing held, and a signed-in account that may receive ads. */
    public static AdServer signedIn() {
        AdServer server = StubServers.start().ads();
        server.reset();
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        account.unionId = UID;
        account.nickname = "Driver";
        account.authorId = AUTHOR_ID;
        account.save();
        return server;
    }

    static byte[] png() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The stored file is compared with a new png() call, so encoding this blank 8x8 image must
        // give the same bytes every time.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** An ad of the service's list, its file a small PNG held by the service; endTime in seconds. */
    public static JSONObject ad(AdServer server, long adId, String position, String prop, long endTime)
            throws IOException, JSONException {
        String url = server.putFile("ad" + adId + ".png", png());
        return new JSONObject().put("adid", adId).put("adurl", url).put("linkurl", "http://home.example/ad" + adId)
                .put("position", position).put("endtime", endTime).put("prop", prop).put("singleplaycount", 0);
    }

    @Before
    public void setUp() {
        server = signedIn();
    }

    @Test
    public void fetchedAdsAreStoredWithTheirFilesAndExpiredOnesDropped() throws Exception {
        // endtime is in seconds, so the clock is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000;
        server.addAd(ad(server, 7, "splash", "duration=3,skip=1", now + 3600));
        // Ad 8 ended a minute ago, so it must be neither stored nor served.
        server.addAd(ad(server, 8, "splash", "", now - 60));

        AdManager.getInstance().refresh();
        File file = new File(AppDirectories.adDir, "adfile_7.png");
        // refresh returns before its work is done, so the test polls until the ad is stored.
        await(() -> AdManager.getInstance().getAd("splash") != null);

        AdItem stored = AdManager.getInstance().getAd("splash");
        assertEquals(7, stored.adId);
        assertEquals(file.getPath(), stored.adFile);
        // duration=3 from prop ends up in the duration field.
        assertEquals(3, stored.duration);
        assertArrayEquals(png(), Files.readAllBytes(file.toPath()));
        List<AdItem> inDatabase = new AdStorage(context).getAds();
        // Only the unexpired ad 7 reaches the database.
        assertEquals(1, inDatabase.size());
        assertEquals(7, inDatabase.get(0).adId);
        // The fetch goes to the stub's HTTPS port and must carry the authorId as clientid and the
        // unionId as token.
        assertTrue(StubServers.start().http(StubServers.HTTPS_PORT).requests().stream().anyMatch(
                r -> r.contains("/ad/get?") && r.contains("clientid=" + AUTHOR_ID) && r.contains("token=" + UID)));
    }

    @Test
    public void aFailedReportIsQueuedAndSentOnTheNextTry() {
        server.setRefuseReports(true);
        // With reports refused, the play report for ad 7 (not clicked) lands in AdStorage's report
        // queue and not at the server.
        AdManager.getInstance().reportPlay(7, 0);
        await(() -> new AdStorage(context).loadReports().size() == 1);
        assertEquals(0, server.reports().size());

        server.setRefuseReports(false);
        // A refresh also sends queued reports, and once one is accepted the queue is emptied.
        AdManager.getInstance().refresh();
        await(() -> server.reports().size() == 1);
        Map<String, String> report = server.reports().get(0);
        assertEquals("7", report.get("adid"));
        assertEquals("0", report.get("clicked"));
        assertEquals(String.valueOf(AUTHOR_ID), report.get("clientid"));
        await(() -> new AdStorage(context).loadReports().isEmpty());
    }

    @Test
    public void aReportCarriesAModelWithSpacesWhole() {
        // A model name with spaces must reach the stub as one whole value, not cut at a space.
        ShadowBuild.setModel("Pixel 7 Pro");
        AdManager.getInstance().reportPlay(9, 1);
        await(() -> server.reports().size() == 1);
        Map<String, String> report = server.reports().get(0);
        assertEquals("Pixel 7 Pro", report.get("model"));
        assertEquals(UID, report.get("token"));
    }
}

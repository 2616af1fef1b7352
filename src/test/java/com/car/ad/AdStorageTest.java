/*
 * Writes one ad, a misc key set twice and one play report through a first AdStorage. It then reads
 * them back through a second AdStorage on the same Context. Every checked value must therefore
 * come from the database, not from the first object's memory.
 */
package com.car.ad;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad cache: ads and queued play reports survive in car_ad.db until they are dropped. */
@RunWith(RobolectricTestRunner.class)
public class AdStorageTest {

    @Test
    public void adsAndQueuedReportsSurviveAReopen() {
        Context context = RuntimeEnvironment.getApplication();
        AdStorage storage = new AdStorage(context);
        AdItem splash = new AdItem(7, "http://ad/7.jpg", "http://link/7", "splash", null, 5, 0, 2000000000000L);
        // Duration and skip are given only through this prop string; the reopened ad's duration 3
        // and skip 1 show that it is parsed into those fields.
        splash.prop = "duration=3,skip=1";
        storage.setAds(Arrays.asList(splash));
        storage.setMisc("last_fetch", "100");
        // The second write to the same key replaces the first, so getMisc returns "200" and not
        // "100".
        storage.setMisc("last_fetch", "200");
        PlayRecord report = new PlayRecord();
        report.adId = 7;
        report.clicked = 1;
        storage.insertReport(report);

        AdStorage reopened = new AdStorage(context);
        List<AdItem> ads = reopened.getAds();
        assertEquals(1, ads.size());
        assertEquals("splash", ads.get(0).position);
        assertEquals(3, ads.get(0).duration);
        assertEquals(1, ads.get(0).skip);
        assertEquals("200", reopened.getMisc("last_fetch"));
        List<PlayRecord> queued = reopened.loadReports();
        assertEquals(1, queued.size());
        // deleteReport returns 1 for the one queued report it removes, and the queue reads back
        // empty after it.
        assertEquals(1, reopened.deleteReport(queued.get(0)));
        assertEquals(0, reopened.loadReports().size());
    }
}

/*
 * Drives RemoteTestActivity against the camera joined through CameraWifi and checks its CPU,
 * record-time and satellite views, then exercises NmeaParser directly. Each screen test joins the
 * camera and waits for DvrManager to report a connection before building the activity. It then
 * polls with await until the views fill from the camera's reports. The parser test works on the
 * shared NmeaParser instance and removes its listener in finally. closeScreen tears the activity
 * down after every test.
 */
package com.car.control.remotetest;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.car.control.R;
import com.car.control.dvr.CameraWifi;
import com.car.control.dvr.DvrManager;
import com.car.stubs.CameraStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The factory test screen against the stand-in camera, and the NMEA rules its satellite chart rests on. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTestActivityTest {
    /**
     * Kept in a field so that closeScreen can run pause, stop and destroy even when an assertion
     * has failed.
     */
    private ActivityController<RemoteTestActivity> screen;

    /** Closes the screen, as leaving it does, so that it takes no camera reports in the next test. */
    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void pollShowsTheCamerasCpuAndRecordStatus() {
        CameraStub camera = CameraWifi.join();
        // Channel 1 makes the record view read "Recording rear" followed by an hh:mm:ss time.
        camera.recordChannel = 1;
        // The activity is built only after the connection is up.
        await(DvrManager::isConnected);
        screen = Robolectric.buildActivity(RemoteTestActivity.class).setup();
        RemoteTestActivity activity = screen.get();
        TextView cpu = (TextView) activity.findViewById(R.id.cpu_info);
        TextView record = (TextView) activity.findViewById(R.id.record_time);

        // Both views fill asynchronously, so await polls until both have text. The "Recording rear
        // " prefix shows that the channel setting was picked up.
        await(() -> cpu.getText().length() > 0 && record.getText().toString().startsWith("Recording rear "));

        assertEquals("12.6:48.5, core=4, freq=1200, isFull=0", cpu.getText().toString());
        assertTrue(record.getText().toString().matches("Recording rear \\d\\d:\\d\\d:\\d\\d"));
        camera.recordChannel = 0;
    }

    @Test
    public void cameraNmeaWithSatellitesInViewAndInFixFillsTheChart() {
        CameraWifi.join();
        await(DvrManager::isConnected);
        screen = Robolectric.buildActivity(RemoteTestActivity.class).setup();
        RemoteTestActivity activity = screen.get();
        SatelSignalChartView chart = (SatelSignalChartView) activity.findViewById(R.id.signal_view);

        // The chart's manager can be null at first, so the wait checks for it before expecting the
        // six satellites from the camera's NMEA.
        await(() -> chart.getSatelliteInfoManager() != null && chart.getSatelliteInfoManager().getSatellites().size() == 6);

        SatelliteInfoManager satellites = chart.getSatelliteInfoManager();
        List<Integer> prns = new ArrayList<>();
        for (SatelliteInfo s : satellites.getSatellites()) {
            prns.add(s.prn);
        }
        // 206 and 209 lie in the BeiDou numbering that starts at 201, listed alongside the GPS
        // PRNs.
        assertTrue(prns.toString(), prns.containsAll(List.of(3, 8, 14, 22, 206, 209)));
        assertTrue(satellites.isFixAvailable(-1));
        assertTrue(satellites.isUsedInFix(206));
        assertFalse(satellites.isUsedInFix(22));
    }

    @Test
    public void parserCompletesGsvCyclesSkipsBadChecksumsAndGarbledLinesAndNumbersBeidouFrom201() {
        NmeaParser parser = NmeaParser.getInstance();
        parser.stop();
        int[] notified = {0};
        NmeaParser.ParserListener listener = () -> notified[0]++;
        parser.addListener(listener);
        try {
            // Message 1 of 2 completes no GSV cycle on its own: the listener is not called and the
            // satellites in view stay empty.
            parser.parse("$GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*78");
            assertEquals(0, notified[0]);
            assertTrue(parser.getSatelliteData().getSatellitesInView().isEmpty());
            // The garbled $G line is skipped. GPGSV 2 of 2 completes the GPS cycle of five
            // satellites (01, 02, 12, 14, 32). The single-message BDGSV cycle adds PRN 06,
            // numbered 206, for six in all.
            parser.parse("$G,1,2,3,4\r\n$GPGSV,2,2,05,32,10,100,30*4E\r\n$BDGSV,1,1,01,06,50,120,33*59");
            parser.parse("$GPGSA,A,3,01,02,,,,,,,,,,,2.0,1.0,1.7*34");
            // Only the GSA listing 01 and 02 is taken; this one is dropped for its checksum, or 12
            // would be counted as used in the fix, which the asserts below rule out.
            parser.parse("$GPGSA,A,3,01,02,12,14,,,,,,,,,2.0,1.0,1.7*00");

            SatelliteInfoManager satellites = new SatelliteInfoManager();
            // A SatelliteSnapshot of the parser's data feeds the manager the same way the chart
            // gets it. The BeiDou satellite shows up as 206 with its SNR of 33.
            satellites.update(new SatelliteSnapshot(parser.getSatelliteData()));
            List<SatelliteInfo> all = satellites.getSatellites();
            assertEquals(6, all.size());
            assertTrue(all.toString(), all.toString().contains("206:33.0"));
            assertTrue(satellites.isUsedInFix(2));
            assertFalse(satellites.isUsedInFix(12));
            // Three listener calls are expected, all from the lines after the incomplete cycle.
            assertEquals(3, notified[0]);
        } finally {
            // Removing the listener in finally keeps it off the shared parser in later tests.
            parser.removeListener(listener);
        }
    }
}

/*
 * Runs the online upgrade end to end against the upgrade server that the shared StubServers start.
 * It covers the version check at start, the download into cacheDir, the signature check, the
 * install intent and the day-long caching of the check's answer. setUp resets the feed and the
 * HTTP request log, writes preferences, gives the installed package the OWN signature and starts
 * the cloud service, all before any activity is built. downloadAndInstall publishes version code
 * 2, registers the archive info the package manager will return for the downloaded file, and
 * clicks through the offer and install dialogs. Tests then inspect started intents, the cache
 * folder, toasts and how many times the feed was fetched.
 */
package com.car.control.util;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.car.control.AppDirectories;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.TestCarControlApplication;
import com.car.stubs.StubServers;
import com.car.stubs.UpgradeServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The online upgrade: the version feed on updates.example (stand-in), its day-long cache, download and install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The installed app's signature. A downloaded archive must carry the same one to reach the
     * installer.
     */
    static final Signature OWN = new Signature("0a0b0c");
    /**
     * The body served as the APK, which the first test compares byte for byte with the downloaded
     * file.
     */
    static final byte[] APK = "apk of version 1.1".getBytes();

    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    UpgradeServer feed;

    @Before
    public void setUp() {
        // The app's folders are fixed when its classes load, as on a phone; the sandbox gets a new
        // external storage each test, so it is pointed back at the app's.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppDirectories.baseDir).getParentFile().toPath());
        feed = StubServers.start().upgrade();
        feed.reset();
        // Clearing the HTTP log lets feedRequests count only this test's fetches.
        StubServers.start().http().clearRequests();
        // commit writes synchronously, so the activities built later read these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_preview_cling", false)
                .putBoolean("key_cloud_cling", false).commit();
        // Gives the installed package OWN, which the downloaded archive's signature is compared
        // against.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OWN};
        TestCarControlApplication.startCloudService(app);
    }

    @After
    public void tearDown() {
        feed.reset();
    }

    static long feedRequests() {
        // Counts logged requests that contain the feed file's path. Each version check fetches
        // that file once.
        return StubServers.start().http().requests().stream().filter(r -> r.contains("updates.example/upgrade/CarCamApp.txt")).count();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The main screen's check offers version 1.1; download it and answer the install dialog. */
    CarControlActivity downloadAndInstall(Signature apkSignature) {
        feed.publish("1.1", 2, "Faster sync", APK);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        // Code 2 is above code 1, which the last test shows counts as the latest, so the start-up
        // check offers this version.
        archive.versionCode = 2;
        archive.signatures = new Signature[] {apkSignature};
        // Robolectric answers getPackageArchiveInfo for the download path with this info, so its
        // signature decides whether the install goes ahead.
        packages.setPackageArchiveInfo(AppDirectories.cacheDir + "/CarCamApp.apk", archive);

        CarControlActivity main = Robolectric.setupActivity(CarControlActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(offer).contains("1.1") && message(offer).contains("Faster sync"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a new, showing dialog with the install message, which appears only after the
        // download has finished.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app.getString(R.string.install_message).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the install click posted to the main looper before the caller checks
        // intents and files.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static Intent installIntent(CarControlActivity main) {
        ShadowActivity shadow = shadowOf(main);
        // Takes started intents one by one until an ACTION_VIEW appears, skipping any others, and
        // returns null when none is found.
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void aNewerVersionInTheFeedIsDownloadedAndHandedToTheInstaller() throws Exception {
        CarControlActivity main = downloadAndInstall(OWN);
        File apk = new File(AppDirectories.cacheDir, "CarCamApp.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent install = installIntent(main);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is exposed through the FileProvider under the carviewer path, and the installer
        // is granted read permission.
        assertEquals("content://com.car.control.fileprovider/carviewer/cache/CarCamApp.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anApkWithAnotherSignatureIsRefusedAndDeleted() {
        // A different signature makes the app refuse the download: there is no VIEW intent, the
        // file is deleted and the failure toast shows.
        CarControlActivity main = downloadAndInstall(new Signature("0d0e0f"));
        assertNull(installIntent(main));
        assertFalse(new File(AppDirectories.cacheDir, "CarCamApp.apk").exists());
        assertEquals(app.getString(R.string.tip_newversion_download_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEqualVersionIsTheLatestAndTheAnswerIsKeptForADay() {
        // Version 1.0 with code 1 is not newer than the installed app, so no offer is expected.
        feed.publish("1.0", 1, "First release", APK);
        CarControlActivity main = Robolectric.setupActivity(CarControlActivity.class);
        // The start-up check makes the first fetch.
        await(() -> feedRequests() == 1);
        main.findViewById(R.id.cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.navi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The manual check from the navi page fetches again, bringing the count to two, and
        // answers with the latest-version message.
        main.findViewById(R.id.check_upgrade).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.lastest_version), message(latest));
        assertEquals(2, feedRequests());
        latest.dismiss();

        // a newer version appears, but the next start within a day keeps the day's answer
        feed.publish("1.1", 2, "Faster sync", APK);
        // A new start within the day reuses the cached answer: there is no third fetch, and no new
        // dialog replaces the last one.
        Robolectric.setupActivity(CarControlActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, feedRequests());
        assertEquals(latest, ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Extends the app's Application class so that each Robolectric test starts with fresh singletons.
 * onCreate closes the previous WebSocketUtil's socket and quits its work thread. It also clears
 * CloudConfig's instance and guest flag and empties CloudConnection's listener list through
 * reflection. It then grants the permissions the main screen asks for, and only after that calls
 * the real onCreate. The static helpers start CarCloudService with its binder wired for
 * bindService, sign a user in, and pump the main looper until a condition set by other threads
 * holds.
 */
package com.car.control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudConfig;
import com.car.stubs.CloudServer;
import com.yanzhenjie.permission.Permission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app object for tests (robolectric.properties): Robolectric creates one per test in the same
 * JVM, while the app's singletons are made once per process. This drops the previous test's
 * singletons first, then starts the app as CarControlApplication does.
 */
public class TestCarControlApplication extends CarControlApplication {
    @Override
    public void onCreate() {
        try {
            WebSocketUtil old = WebSocketUtil.getInstance();
            if (old != null) {
                // The fields are private, so reflection reads them by name; a missing field ends
                // in the IllegalStateException thrown from the catch below.
                Field socket = WebSocketUtil.class.getDeclaredField("socket");
                socket.setAccessible(true);
                Object client = socket.get(old);
                if (client != null) {
                    // close is looked up on the runtime class, so this code needs no compile-time
                    // type for the socket client.
                    client.getClass().getMethod("close").invoke(client);
                }
                // Quitting the old work thread stops its handler work from carrying on into the
                // next test.
                Field thread = WebSocketUtil.class.getDeclaredField("workThread");
                thread.setAccessible(true);
                ((android.os.HandlerThread) thread.get(old)).quit();
            }
            Field config = CloudConfig.class.getDeclaredField("instance");
            config.setAccessible(true);
            // Clears the static instance so that nothing of the previous test's config is reused.
            config.set(null, null);
            CloudConfig.guestMode = false;
            Field listeners = CloudConnection.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(CloudConnection.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The user has allowed what the main screen asks for; a test may deny it again.
        shadowOf(this).grantPermissions(Permission.CAMERA, Permission.ACCESS_FINE_LOCATION,
                Permission.ACCESS_COARSE_LOCATION);
        // super.onCreate runs last, so the app starts after the reset and with the permissions
        // already granted.
        super.onCreate();
    }

    /**
     * Creates CarCloudService as Android does on the first start or bind, and lets bindService hand
     * out its binder (Robolectric hands out none by itself).
     */
    public static CarCloudService startCloudService(Application app) {
        // create() runs the service's onCreate; onBind supplies the binder that every later
        // bindService with this intent receives.
        CarCloudService service = Robolectric.buildService(CarCloudService.class).create().get();
        Intent bind = new Intent(app, CarCloudService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CarCloudService.class), service.onBind(bind));
        return service;
    }

    /**
     * Signs uid in as LoginActivity does (the account saved, the cloud service started) and waits
     * until the stand-in cloud has the login.
     */
    public static void signIn(CloudServer cloud, String uid) {
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        account.unionId = uid;
        account.nickname = "Driver";
        // The account is saved before the service starts, so the service can find uid once it
        // runs.
        account.save();
        startCloudService(RuntimeEnvironment.getApplication());
        await(() -> cloud.loggedInUids().contains(uid));
    }

    /** Runs the main looper until the condition holds (work arrives from other threads). */
    public static void await(BooleanSupplier condition) {
        // Up to 400 rounds of 50 ms looper time plus a 25 ms real sleep each: about 10 seconds of
        // real time and 20 seconds of looper time before giving up.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives other threads time to post their results, which idling the
                // looper alone would not.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a condition still false after the last round fails the test.
        assertTrue(condition.getAsBoolean());
    }
}

package com.car.control;

import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudConfig;

import java.lang.reflect.Field;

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
                Field socket = WebSocketUtil.class.getDeclaredField("socket");
                socket.setAccessible(true);
                Object client = socket.get(old);
                if (client != null) {
                    client.getClass().getMethod("close").invoke(client);
                }
                Field thread = WebSocketUtil.class.getDeclaredField("workThread");
                thread.setAccessible(true);
                ((android.os.HandlerThread) thread.get(old)).quit();
            }
            Field config = CloudConfig.class.getDeclaredField("instance");
            config.setAccessible(true);
            config.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

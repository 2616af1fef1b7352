package com.car.control;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The application object. It keeps the process-wide context and the handlers that screens register
 * to hear push and call events.
 */
public class CarControlApplication extends Application {
	private static CarControlApplication instance;

	private final List<Handler> handlers = new ArrayList<>();

	public static CarControlApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void registerHandler(Handler handler) {
		synchronized (handlers) {
			if (!handlers.contains(handler)) {
				handlers.add(handler);
			}
		}
	}

	public void unregisterHandler(Handler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}
}

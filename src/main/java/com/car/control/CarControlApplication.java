package com.car.control;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceBindingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application object. It keeps the process-wide context and the handlers that screens register
 * to hear push and call events.
 */
public class CarControlApplication extends Application {
	private static CarControlApplication instance;

	private final List<Handler> handlers = new ArrayList<>();

	/** Hears the rescue socket's messages and hands each on to every registered handler. */
	public final Handler webSocketListener = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (handlers) {
				for (Handler handler : handlers) {
					handler.sendMessage(Message.obtain(msg));
				}
			}
		}
	};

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
		// The account comes first: DeviceBindingManager reads it, and the socket's callbacks run on
		// this (main) thread before CarCloudService registers with it.
		CloudConfig.initialize(this);
		DeviceBindingManager.init();
		WebSocketUtil.init(this, WebSocketUtil.ROLE_USER_CLIENT);
		VideoSettingsManager.getInstance().initSDK(this, true);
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

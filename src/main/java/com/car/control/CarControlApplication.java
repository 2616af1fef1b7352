/*
 * Sets up process-wide services in onCreate and keeps a static reference, so getInstance and
 * getAppContext work from anywhere after that. Screens register Handlers, and webSocketListener,
 * running on the main looper, copies each message it receives to every one of them. AccountAdInfo
 * supplies account data to AdManager.
 */
package com.car.control;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.car.ad.AdInfo;
import com.car.ad.AdManager;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceBindingManager;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application object. It keeps the process-wide context and the handlers that screens register
 * to hear push and call events.
 */
public class CarControlApplication extends Application {
	private static CarControlApplication instance;

	/**
	 * Guarded by its own lock because register, unregister and the fan-out may run on different
	 * threads. No handler is held twice.
	 */
	private final List<Handler> handlers = new ArrayList<>();

	/** Hears the rescue socket's messages and hands each on to every registered handler. */
	public final Handler webSocketListener = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (handlers) {
				for (Handler handler : handlers) {
					// Message.obtain(msg) makes a fresh copy for each handler, because a Message
					// can be queued to only one target and the original is recycled after
					// handleMessage returns.
					handler.sendMessage(Message.obtain(msg));
				}
			}
		}
	};

	public static CarControlApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		// Valid only after onCreate has set instance.
		return instance.getApplicationContext();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Multidex is installed here, before onCreate runs code that may live in the secondary dex
		// files.
		ControlUtils.installMultiDex(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so the services started below can already reach getAppContext.
		instance = this;
		// The account comes first: DeviceBindingManager reads it, and the socket's callbacks run on
		// this (main) thread before CarCloudService registers with it.
		CloudConfig.initialize(this);
		DeviceBindingManager.init();
		WebSocketUtil.init(this, WebSocketUtil.ROLE_USER_CLIENT);
		AppDirectories.ensureDirectories();
		SoundAssetCopier.init(this);
		AdManager.init(this, new AccountAdInfo());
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

	/**
	 * What AdManager sends with each ad request and play report: the account's author id as the
	 * client id, now in seconds as the play time (compared with the ads' end times), no city (no
	 * location is kept), the phone model, the account id as the token, and the folder the ad files
	 * go to.
	 */
	private static class AccountAdInfo implements AdInfo {
		@Override
		public long getClientId() {
			// Reads the account settings on every call, so a change of account shows in the next
			// ad request.
			return CloudConfig.getAccountSettings().authorId;
		}

		@Override
		public long getPlayTime() {
			return System.currentTimeMillis() / 1000;
		}

		@Override
		public String getCity() {
			return "";
		}

		@Override
		public String getModel() {
			return Build.MODEL;
		}

		@Override
		public String getToken() {
			return CloudConfig.getAccountSettings().unionId;
		}

		@Override
		public String getAdDir() {
			return AppDirectories.adDir;
		}
	}
}

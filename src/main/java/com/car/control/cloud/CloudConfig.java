/*
 * Keeps the signed-in cloud account as one process-wide instance that initialize builds from the
 * application context; the static getters then reach the account fields and its CloudSession from
 * anywhere. AccountSettings mirrors five default-preference keys (openid, unionid, nickname,
 * image_url, authorid) and owns the CloudSession, which is only created for a non-empty unionId.
 * load rebuilds the session from the stored values. save writes the fields back and, when the
 * account changed, swaps the session and has DeviceBindingManager reload its notifications, so
 * DeviceBindingManager.init must have run before such a save.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.car.cloud.CloudSession;
import com.car.cloud.DeviceInfo;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

public final class CloudConfig
{
	/**
	 * Only logout here writes this flag, and it resets it to false.
	 */
	public static boolean guestMode = false;

	/**
	 * Set once by initialize; getInstance throws until then.
	 */
	private static CloudConfig instance;

	private final AccountSettings accountSettings;
	private Context appContext;

	public static final class AccountSettings
	{
		private CloudSession cloudSession;
		public String imageUrl;
		public String openId;
		public String unionId;
		public String nickname;
		public int authorId;
		private Context context;

		private AccountSettings(Context context)
		{
			this.context = context;
		}

		public void logout()
		{
			if(Profile.getCurrentProfile() != null)
			{
				LoginManager.getInstance().logOut();
			}
			// Fields are blanked to empty strings and zero rather than nulled, so the isEmpty
			// checks in hasCredentials and isAuthorized still work after logout.
			imageUrl = "";
			nickname = "";
			unionId = "";
			openId = "";
			authorId = 0;
			// Saving the blank unionId closes any open session, leaves none, and reloads
			// DeviceBindingManager with null, which empties its notification map.
			save();
			guestMode = false;
		}

		public boolean isLoggedIn()
		{
			return hasCredentials();
		}

		public boolean hasCloudAccess()
		{
			if (cloudSession != null)
			{
				DeviceInfo deviceInfo = cloudSession.getDefaultDevice();
				// Needs both a default device and the 4 bit in its flags; for example flags 5
				// (binary 101) passes and flags 3 (binary 011) does not.
				return deviceInfo != null && (deviceInfo.flags & 4) != 0;
			}
			return false;
		}

		public boolean isFacebookAccount()
		{
			// The marker may sit anywhere in unionId, and only the all-upper and all-lower forms
			// match, so "Fb:" is not recognised.
			return !unionId.isEmpty() && (unionId.contains("FB:") || unionId.contains("fb:"));
		}

		public boolean hasCredentials()
		{
			return !unionId.isEmpty() && !nickname.isEmpty();
		}

		public boolean isAuthorized()
		{
			// Same test as hasCredentials plus a non-zero authorId, so an account can count as
			// logged in yet not authorized.
			return !unionId.isEmpty() && !nickname.isEmpty() && authorId != 0;
		}

		public void load()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			openId = prefs.getString("openid", "");
			unionId = prefs.getString("unionid", "");
			nickname = prefs.getString("nickname", "");
			imageUrl = prefs.getString("image_url", "");
			authorId = prefs.getInt("authorid",0);
			// The old session is closed before it is replaced, so repeated loads never leave two
			// sessions open.
			if(cloudSession != null)
				cloudSession.close();
			cloudSession = null;
			if(!unionId.isEmpty())
				cloudSession = new CloudSession(context, unionId);
		}

		@Override
		public String toString()
		{
			return "unionid=" + unionId + ",nickname=" + nickname + ",imageurl=" + imageUrl +",authorid="+authorId;
		}

		public void save()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("openid", openId);
			editor.putString("unionid", unionId);
			editor.putString("image_url", imageUrl);
			editor.putString("nickname", nickname);
			editor.putInt("authorid", authorId);
			editor.commit();
			// Rebuilt only when there is no session or its account differs from unionId, so saving
			// just a new nickname keeps the session and skips the notification reload.
			if(cloudSession == null || !cloudSession.getAccount().equals(unionId))
			{
				if(cloudSession != null)
					cloudSession.close();
				cloudSession = null;
				if(!unionId.isEmpty())
					cloudSession = new CloudSession(context, unionId);
				DeviceBindingManager.getInstance().reload(cloudSession);
			}
		}
	}

	public static void initialize(Context context) {
		if (instance != null) {
			throw new RuntimeException("CloudConfig.initialize already called");
		}
		// A second call throws, so the first instance and the session it opened stay the only
		// ones.
		instance = new CloudConfig(context.getApplicationContext());
	}

	public static CloudConfig getInstance()
	{
		if (instance == null)
		{
			throw new RuntimeException("CloudConfig.initialize has not been called");
		}
		return instance;
	}

	public static AccountSettings getAccountSettings()
	{
		return getInstance().accountSettings;
	}

	public static CloudSession getCloudSession()
	{
		return getInstance().accountSettings.cloudSession;
	}

	public static DeviceInfo getCurrentDeviceInfo()
	{
		CloudSession cloudSession = getCloudSession();
		if(cloudSession != null)
			return cloudSession.getDefaultDevice();
		return null;
	}

	/**
	 * Gives an empty string, never null, when there is no session or no default device.
	 */
	public static String getCurrentDeviceId()
	{
		CloudSession cloudSession = getCloudSession();
		if(cloudSession != null)
		{
			DeviceInfo deviceInfo = cloudSession.getDefaultDevice();
			if(deviceInfo != null)
				return deviceInfo.serialNum;
		}
		return "";
	}

	private CloudConfig(Context context)
	{
		appContext = context.getApplicationContext();
		accountSettings = new AccountSettings(appContext);
		accountSettings.load();
	}
}

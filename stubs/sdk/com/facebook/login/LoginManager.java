// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.Profile;

import java.util.Collection;

/**
 * Starts and ends Facebook logins. There is no Facebook app or login page to open here, so a
 * login request starts nothing; logOut clears the current profile as the SDK does.
 */
public class LoginManager {

    private static final String TAG = "LoginManager";
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.w(TAG, "Facebook login is not available; permissions " + permissions + " not requested");
    }

    /**
     * The SDK also clears the current access token; there never is one here.
     */
    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}

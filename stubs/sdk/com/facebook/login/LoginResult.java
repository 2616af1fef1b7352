// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * The outcome of a successful login, as handed to FacebookCallback.onSuccess.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions,
            Set<String> recentlyDeniedPermissions) {
        // The permission sets are dropped; the SDK keeps them for getRecentlyGrantedPermissions
        // and getRecentlyDeniedPermissions.
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook;

/**
 * A Graph API access token. Nobody is signed in here, so there is never a current token.
 */
public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        // The SDK returns the token cached for the signed-in user.
        return null;
    }
}

// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

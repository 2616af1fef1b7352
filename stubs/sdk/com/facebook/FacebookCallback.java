// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

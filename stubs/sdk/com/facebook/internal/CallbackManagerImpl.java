// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

/**
 * No login or share flow is ever started here, so no activity result belongs to the SDK.
 */
public final class CallbackManagerImpl implements CallbackManager {

    /** Request codes the SDK uses for its own activities, counted from 0xface. */
    public enum RequestCodeOffset {
        Login(0);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return 0xface + offset;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK passes a result whose request code has a registered callback to that callback;
        // nothing is registered here.
        return false;
    }
}

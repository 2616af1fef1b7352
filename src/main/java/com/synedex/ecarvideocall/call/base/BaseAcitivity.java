/*
 * Calls the subclass's init() from onPostCreate, which runs after onCreate and onStart, so the
 * content view already exists by then.
 */
package com.synedex.ecarvideocall.call.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the rescue SDK's screens: once the subclass's onCreate has run, init() sets up the rest.
 */
public abstract class BaseAcitivity extends Activity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        init();
    }

    public abstract void init();
}

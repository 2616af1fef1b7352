// Stand-in for the Android support library's MultiDex (served only as an AAR): the host loads every
// class already, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * Empty; the library's install loads secondary dex files where the platform does not.
     */
    public static void install(Context context) {
    }
}

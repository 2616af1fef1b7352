// Stand-in for the Android support library's FragmentActivity (served only as an AAR): a plain
// Activity, since the project's subclasses host no fragments. Glide 3.7.0's with() overloads name it.
package android.support.v4.app;

import android.app.Activity;

/**
 * Offers no getSupportFragmentManager, unlike the library's FragmentActivity.
 */
public class FragmentActivity extends Activity {
}

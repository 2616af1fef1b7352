// Stand-in for the Android support library's Fragment (served only as an AAR). Glide 3.7.0's
// Glide.with(Fragment) overload names this type, so it must exist; the project uses no fragments.
package android.support.v4.app;

/**
 * A plain Object here, with no lifecycle, unlike the library's Fragment.
 */
public class Fragment {

    public Fragment() {
    }
}

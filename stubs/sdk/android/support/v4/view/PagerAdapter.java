// Small working replacement for the Android support library's PagerAdapter (served only as an AAR):
// the base class a pager asks for its page count and page views.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lacks notifyDataSetChanged, getItemPosition and the other hooks of the library's PagerAdapter.
 */
public abstract class PagerAdapter {

    public abstract int getCount();

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public abstract boolean isViewFromObject(View view, Object object);
}

// Stand-in for the Android design library's BottomSheetBehavior (served only as an AAR): the project
// only declares a field of this type and never creates one.
package android.support.design.widget;

import android.view.View;

/**
 * Unlike the library's class, this one does not extend CoordinatorLayout.Behavior.
 */
public class BottomSheetBehavior<V extends View> {

    public BottomSheetBehavior() {
    }
}

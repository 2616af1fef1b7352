// Small working replacement for the handmark pull-to-refresh library's ILoadingLayout (not served by
// any registry): the labels of the header/footer shown while pulling or refreshing.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);
}

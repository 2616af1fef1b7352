/*
 * Turns the host's page lifecycle (CarViewPager.PagerLifecycle) into overridable hooks on a
 * FrameLayout, and each dispatch method forwards straight to one hook. The only state is the
 * active flag, which makes activation idempotent: a hook runs once per real change, even when the
 * host repeats activate or deactivate. Every hook does nothing by default, or returns the value
 * that leaves the event to the host.
 */
package com.car.control;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of every page view: a tab of the main screen (shown by CarViewPager) or a detail page
 * inside a tab (managed by IPagerViewParent). The host calls the dispatch methods, and each one
 * calls a single hook that subclasses override:
 * <ul>
 * <li>bindView(View root) is called once by ControlUtils.createPageView with the activity's root.</li>
 * <li>dispatchCreate -> onCreate(Bundle), dispatchDestroy -> onDestroy().</li>
 * <li>activate()/deactivate() (or setActivate(boolean)) -> onResume()/onPause(). A page is
 * activated when it becomes the current page while the activity runs, and deactivated when
 * another page takes its place or the activity pauses.</li>
 * <li>dispatchCreateOptionsMenu -> onCreateOptionsMenu, dispatchOptionsItemSelected ->
 * onOptionsItemSelected, dispatchActivityResult -> onActivityResult, dispatchTouch ->
 * handleTouch.</li>
 * <li>onBackPressed() is called directly by the host on the current page.</li>
 * </ul>
 */
public abstract class IPagerView extends FrameLayout implements CarViewPager.PagerLifecycle {

    /**
     * True between activate() and deactivate().
     */
    private boolean active;

    public IPagerView(Context context) {
        super(context);
    }

    public IPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called once after the page is built, with the root view of the host activity.
     */
    public void bindView(View rootView) {
    }

    @Override
    public void dispatchCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState);
    }

    /**
     * The host activity is being created. savedInstanceState may be null.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void dispatchDestroy() {
        onDestroy();
    }

    /**
     * The host activity is being destroyed: release what onCreate or the constructor took.
     */
    public void onDestroy() {
    }

    /**
     * Activates (true) or deactivates (false) the page.
     */
    public void setActivate(boolean activate) {
        if (activate) {
            activate();
        } else {
            deactivate();
        }
    }

    /**
     * The page becomes the current one. Calls onResume() unless the page is already active.
     */
    @Override
    public void activate() {
        // A second activate() without a deactivate() in between does nothing.
        if (!active) {
            active = true;
            onResume();
        }
    }

    /**
     * The page stops being the current one. Calls onPause() if the page was active.
     */
    @Override
    public void deactivate() {
        // A page that was never activated gets no onPause, so each onPause always follows an
        // earlier onResume.
        if (active) {
            active = false;
            onPause();
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The page is now active; isActive() already returns true.
     */
    public void onResume() {
    }

    /**
     * The page is no longer active; isActive() already returns false.
     */
    public void onPause() {
    }

    @Override
    public boolean dispatchCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return onCreateOptionsMenu(inflater, menu);
    }

    /**
     * @return true if the page added its own menu items
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Subclasses add items to menu through inflater and return true. The base leaves menu
        // untouched and returns false.
        return false;
    }

    @Override
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * @return true if the page handled the item
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * @return true if the page consumed Back (for example by closing something it shows)
     */
    public boolean onBackPressed() {
        // The base never consumes Back and leaves it to the host.
        return false;
    }

    @Override
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded unfiltered, so a page has to match requestCode against the codes
        // it used itself.
        onActivityResult(requestCode, resultCode, data);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean dispatchTouch(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * Sees every touch event given to the host pager before the views do.
     *
     * @return true to leave the touch to the pager (for example a swipe to another page), false
     * to keep it for the page
     */
    public boolean handleTouch(MotionEvent event) {
        // The default true leaves every touch to the pager, so swiping between pages works on any
        // page that does not override this.
        return true;
    }

    /**
     * @return the action-bar title for this page, or null to keep the current one
     */
    public String getTitle() {
        // Returns null by default, so the title stays whatever the previous page or the activity
        // set.
        return null;
    }

    /**
     * Goes back to the plain action bar (no up arrow and no mid title) with the given title, and
     * rebuilds the options menu. Does nothing outside an Activity or without an action bar.
     */
    public void setActionBarTitle(int titleId) {
        Context context = getContext();
        // A view's context can be a wrapper rather than the Activity itself. In that case the
        // instanceof check fails and nothing changes.
        if (context instanceof Activity) {
            ActionBar actionBar = ((Activity) context).getActionBar();
            if (actionBar != null) {
                BaseActivity.resetActionBar((Activity) context, titleId);
            }
        }
    }
}

/*
 * Acts as a ViewPager without paging gestures. setAdapter instantiates every page at once and
 * keeps them in items; onLayout places each page at x = position * width, and scrollToCurrent
 * scrolls by currentItem * width so that one page shows. Two flags track the host: created,
 * between dispatchCreate and dispatchDestroy, and active, between activate and deactivate. Pages
 * set or shown later get the calls they missed. All per-page calls go through lifecycleOf, which
 * substitutes a do-nothing page for a missing position or for an item that is not a
 * PagerLifecycle.
 */
package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of a PagerAdapter at a time and passes the host activity's lifecycle, menu,
 * result and touch calls on to the pages that implement PagerLifecycle (every IPagerView does).
 * <p>
 * All pages are instantiated when the adapter is set and stay attached, laid out side by side;
 * the pager scrolls to the current one, as a ViewPager does. Switching pages changes neither the
 * pages' visibility nor their attachment. There is no swiping: the page changes only through
 * setCurrentItem.
 */
public class CarViewPager extends ViewGroup {

    /**
     * The calls a host passes on to a page. Create and destroy go to every page; the others go to
     * the current page only.
     */
    public interface PagerLifecycle {
        /**
         * The host activity is being created.
         */
        void dispatchCreate(Bundle savedInstanceState);

        /**
         * The host activity is being destroyed.
         */
        void dispatchDestroy();

        /**
         * The page becomes current while the activity runs, or the activity resumes.
         */
        void activate();

        /**
         * The page stops being current, or the activity pauses.
         */
        void deactivate();

        /**
         * Lets the current page add its menu items; the host inflates its own menu afterwards.
         */
        boolean dispatchCreateOptionsMenu(MenuInflater inflater, Menu menu);

        /**
         * True when the page handled the item, in which case the activity skips its default
         * handling.
         */
        boolean dispatchOptionsItemSelected(MenuItem item);

        /**
         * An activity result, given only to the current page.
         */
        void dispatchActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * @return true to leave the touch to the pager, false to keep it for the page
         */
        boolean dispatchTouch(MotionEvent event);
    }

    private PagerAdapter adapter;
    /**
     * The objects returned by the adapter's instantiateItem, by position.
     */
    private final List<Object> items = new ArrayList<Object>();
    /**
     * An index into items. It is 0 after setAdapter and kept within range by setCurrentItem.
     */
    private int currentItem;
    /**
     * True between activate() and deactivate(): only then is the current page active.
     */
    private boolean active;
    /**
     * True between dispatchCreate and dispatchDestroy. setAdapter uses it to create pages that are
     * set later.
     */
    private boolean created;
    /**
     * The bundle given to dispatchCreate, kept so that the pages of a later setAdapter are created
     * with the same state.
     */
    private Bundle savedState;

    public CarViewPager(Context context) {
        super(context);
    }

    public CarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the pages with all the pages of the adapter (null removes them) and shows the
     * first one. The set of pages is read once: call setAdapter again after it changes.
     */
    public void setAdapter(PagerAdapter newAdapter) {
        // Old pages get the exit calls they are owed: the current page is deactivated if active,
        // each page is destroyed if it was created, and then each is removed through the adapter.
        if (adapter != null) {
            if (active) {
                lifecycleOf(currentItem).deactivate();
            }
            for (int i = 0; i < items.size(); i++) {
                if (created) {
                    lifecycleOf(i).dispatchDestroy();
                }
                adapter.destroyItem(this, i, items.get(i));
            }
            items.clear();
        }
        adapter = newAdapter;
        // Always back to the first page, so the index is valid for the new set.
        currentItem = 0;
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                items.add(adapter.instantiateItem(this, i));
            }
            // Pages set after the activity was created are created at once.
            if (created) {
                for (int i = 0; i < items.size(); i++) {
                    lifecycleOf(i).dispatchCreate(savedState);
                }
            }
            // While the host is resumed, the new first page becomes active at once.
            if (active) {
                lifecycleOf(currentItem).activate();
            }
        }
        // Resets the scroll to 0 even when the adapter is null.
        scrollToCurrent();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the page at position. While the pager is active the old page is deactivated and the
     * new one activated. Positions outside the adapter are ignored.
     */
    public void setCurrentItem(int position) {
        // Out-of-range or repeated positions change nothing, so a repeated tap does not deactivate
        // and reactivate the same page.
        if (position < 0 || position >= items.size() || position == currentItem) {
            return;
        }
        // The old page is deactivated before currentItem changes, while lifecycleOf still reaches
        // it.
        if (active) {
            lifecycleOf(currentItem).deactivate();
        }
        currentItem = position;
        scrollToCurrent();
        if (active) {
            lifecycleOf(currentItem).activate();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the object the adapter returned for the current page, or null without pages
     */
    public Object getCurrentPage() {
        // currentItem is 0 even with no pages, hence the size check.
        return currentItem < items.size() ? items.get(currentItem) : null;
    }

    /**
     * Passed on to every page.
     */
    public void dispatchCreate(Bundle savedInstanceState) {
        // Remembered so that setAdapter can create pages set after this call.
        created = true;
        savedState = savedInstanceState;
        for (int i = 0; i < items.size(); i++) {
            lifecycleOf(i).dispatchCreate(savedInstanceState);
        }
    }

    /**
     * Deactivates the current page, then passes the call on to every page.
     */
    public void dispatchDestroy() {
        // A page that is still active is deactivated first, so every page is inactive when
        // destroyed.
        deactivate();
        for (int i = 0; i < items.size(); i++) {
            lifecycleOf(i).dispatchDestroy();
        }
        // After this, a new adapter's pages get no create call until the next dispatchCreate.
        created = false;
        savedState = null;
    }

    /**
     * Activates the current page (call from the activity's onResume).
     */
    public void activate() {
        // Repeated calls are ignored, so the current page is never activated twice in a row.
        if (active) {
            return;
        }
        active = true;
        lifecycleOf(currentItem).activate();
    }

    /**
     * Deactivates the current page (call from the activity's onPause).
     */
    public void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        lifecycleOf(currentItem).deactivate();
    }

    public boolean dispatchCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return lifecycleOf(currentItem).dispatchCreateOptionsMenu(inflater, menu);
    }

    public boolean dispatchOptionsItemSelected(MenuItem item) {
        return lifecycleOf(currentItem).dispatchOptionsItemSelected(item);
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        lifecycleOf(currentItem).dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * The current page sees every touch first. Its answer is not used, as this pager never takes
     * a touch for itself.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lifecycleOf(currentItem).dispatchTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers and gives each visible child exactly that size, so
        // every page fills the pager.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pages are laid out by adapter position, not by child index; a child matching no item
            // falls back to its index. With width 1080, position 2 spans x 2160 to 3240.
            int position = positionOf(child);
            if (position < 0) {
                position = i;
            }
            child.layout(position * width, 0, (position + 1) * width, height);
        }
        // The width may have changed, so the scroll is redone; page 2 at width 1080 scrolls to x
        // 2160.
        scrollToCurrent();
    }

    private void scrollToCurrent() {
        // getWidth is 0 before the first layout, so the offset is right only once onLayout repeats
        // this call.
        scrollTo(currentItem * getWidth(), 0);
        invalidate();
    }

    /**
     * @return the position of the page whose view is child, or -1
     */
    private int positionOf(View child) {
        if (adapter == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            // A linear search with the adapter's own test, which for the main screen's adapter
            // compares by identity.
            if (adapter.isViewFromObject(child, items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the page at position as a PagerLifecycle, or a page that ignores every call when
     * there is none or it does not implement the interface
     */
    private PagerLifecycle lifecycleOf(int position) {
        if (position >= 0 && position < items.size() && items.get(position) instanceof PagerLifecycle) {
            return (PagerLifecycle) items.get(position);
        }
        // Callers never need a null check: the no-op page also covers -1 and an empty pager.
        return NO_PAGE;
    }

    private static final PagerLifecycle NO_PAGE = new PagerLifecycle() {
        @Override
        public void dispatchCreate(Bundle savedInstanceState) {
        }

        @Override
        public void dispatchDestroy() {
        }

        @Override
        public void activate() {
        }

        @Override
        public void deactivate() {
        }

        @Override
        public boolean dispatchCreateOptionsMenu(MenuInflater inflater, Menu menu) {
            return false;
        }

        @Override
        public boolean dispatchOptionsItemSelected(MenuItem item) {
            return false;
        }

        @Override
        public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public boolean dispatchTouch(MotionEvent event) {
            // True leaves every touch to the pager, as the interface defines for a page that does
            // not keep it.
            return true;
        }
    };
}

/*
 * Keeps an ordered list of child pager views, shows them in a ViewPager through an inner adapter,
 * and tracks one current child. Switching the current child turns the old one off and the new one
 * on. Create and destroy go to every child, while menu, activity-result and touch events go only
 * to the current one. The PagerLifecycle activate/deactivate calls toggle the current child
 * without changing which child is current. List positions are also adapter positions, so children
 * must be added with addPagerView before the adapter or dispatchCreate is used.
 */
package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 管理一组子pager view，并把生命周期、菜单、结果和触摸事件分发给当前pager view
 */
public abstract class IPagerViewParent extends IPagerView implements CarViewPager.PagerLifecycle {
    /**
     * 所有的子Pager view对象
     */
    private final List<IPagerView> pagerViews = new ArrayList<IPagerView>();
    /**
     * 提供给ViewPager使用的adapter
     */
    private final PagerViewAdapter pagerAdapter = new PagerViewAdapter();
    /**
     * 当前的pager view，当值为null时表不显示任何pager view
     */
    private IPagerView curPagerView;

    /**
     * 把新的PagerView划入所管辖的范围
     */
    public void addPagerView(IPagerView newPager) {
        // No duplicate check: a view added twice gets two adapter positions and receives create
        // and destroy twice.
        pagerViews.add(newPager);
    }

    /**
     * 切换到相应的view上
     */
    public void setCurPagerView(IPagerView newCurPagerView) {
        // The identity check skips a needless deactivate/activate pair when the same child is
        // chosen again; null to null also returns here.
        if (curPagerView == newCurPagerView) {
            return;
        }
        // The old child is turned off before the new one is turned on, so at most one child is
        // active at a time.
        if (curPagerView != null) {
            curPagerView.setActivate(false);
        }
        if (newCurPagerView != null) {
            newCurPagerView.setActivate(true);
        }
        curPagerView = newCurPagerView;
    }

    /**
     * 切换到Pager对应的view上
     */
    public IPagerView selectPagerView(int index) {
        // The index is a list position, the same as the adapter position; an out-of-range index
        // throws from the list before the current child changes.
        IPagerView ret = pagerViews.get(index);
        setCurPagerView(ret);
        return ret;
    }

    /**
     * @return 返回当前pager
     */
    public IPagerView getCurPagerView() {
        return curPagerView;
    }

    /**
     * 在子pager view中查找指定类型的IPagerView
     *
     * @param clazz 要查找的类型
     * @return 如果有节点属于该类或者该类的子类则返回第一个这样的节点，否则为空
     */
    public IPagerView findPagerView(Class clazz) {
        // isInstance also matches subclasses; when several children match, the one added first
        // wins.
        for (int i=0; i < pagerViews.size(); i++)
            if ( clazz.isInstance(pagerViews.get(i)) )
                return pagerViews.get(i);
        return null;
    }

    /**
     * 分发给所有子pager view
     */
    @Override
    public void dispatchCreate(Bundle savedInstanceState) {
        for (IPagerView pagerView : pagerViews) {
            pagerView.dispatchCreate(savedInstanceState);
        }
    }

    /**
     * 取消当前pager，并分发给所有子pager view
     */
    @Override
    public void dispatchDestroy() {
        // Clearing the current child first deactivates it before any child is destroyed, and
        // leaves it null so later menu and touch dispatches do nothing.
        setCurPagerView(null);
        Iterator<IPagerView> iterator = pagerViews.iterator();
        while (iterator.hasNext()) {
            IPagerView pagerView = iterator.next();
            pagerView.dispatchDestroy();
        }
    }

    /**
     * 由界面切换到其他界面时，调用此方法
     */
    @Override
    public void deactivate() {
        // curPagerView is kept, so a later activate turns the same child back on.
        if (curPagerView != null) {
            curPagerView.setActivate(false);
        }
    }

    /**
     * 由其他界面定向到此界面时，调用此方法
     */
    @Override
    public void activate() {
        if (curPagerView != null) {
            curPagerView.setActivate(true);
        }
    }

    @Override
    public boolean dispatchCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        Log.i("IPagerViewParent", "onCreateOptionsMenu");
        // With no current child this returns false, so no menu items are added.
        return curPagerView != null && curPagerView.dispatchCreateOptionsMenu(inflater, menu);

    }

    @Override
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        return curPagerView != null && curPagerView.dispatchOptionsItemSelected(item);
    }

    @Override
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the current child sees the result; a child that started the activity but is no
        // longer current does not.
        if (curPagerView != null) {
            curPagerView.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    public PagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    private class PagerViewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The count reads the list live; the adapter itself sends no change notice when
            // children are added later.
            return pagerViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pagerViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The child view itself is returned as the page key, which is why isViewFromObject
            // compares by identity.
            container.addView(pagerViews.get(position));
            return pagerViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public IPagerViewParent(Context context) {
        super(context);
    }

    public IPagerViewParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerViewParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouch(MotionEvent event) {
        // With no current child the touch counts as handled; otherwise the child's handleTouch
        // decides.
        return curPagerView == null || curPagerView.handleTouch(event);
    }
}

// Small working replacement for the handmark pull-to-refresh library's PullToRefreshBase (not served
// by any registry): a vertical LinearLayout holding a header, the refreshable view and a footer.
// Pulling past the start (or end) of the content and releasing shows the header (or footer) and
// calls the OnRefreshListener2; setRefreshing() does the same for a pull from the start;
// onRefreshComplete() hides it again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int NOT_PULLING = 0;
    private static final int PULLING_FROM_START = 1;
    private static final int PULLING_FROM_END = 2;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int touchSlop;
    private final int releaseDistance;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> refreshListener;
    private boolean refreshing;
    private int pulling = NOT_PULLING;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        releaseDistance = (int) (64 * context.getResources().getDisplayMetrics().density);

        headerLayout = new LoadingLayout(context, "Pull to refresh...");
        footerLayout = new LoadingLayout(context, "Pull to load more...");
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content shows its very start, so a further pull down means "refresh". */
    protected abstract boolean isReadyForPullStart();

    /** Whether the content shows its very end, so a further pull up means "load more". */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode == null ? Mode.DISABLED : mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener = listener;
    }

    /** The labels of the header (includeStart) and/or footer (includeEnd). */
    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return label -> {
            if (includeStart) {
                headerLayout.setLastUpdatedLabel(label);
            }
            if (includeEnd) {
                footerLayout.setLastUpdatedLabel(label);
            }
        };
    }

    /** Shows the header and calls the listener's onPullDownToRefresh, as a completed pull would. */
    public final void setRefreshing() {
        if (!refreshing) {
            startRefresh(PULLING_FROM_START);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        pulling = NOT_PULLING;
        // Hides at once; the handmark library scrolls the header or footer back out of view.
        headerLayout.hide();
        footerLayout.hide();
    }

    private void startRefresh(int from) {
        refreshing = true;
        pulling = NOT_PULLING;
        if (from == PULLING_FROM_START) {
            headerLayout.showRefreshing();
            if (refreshListener != null) {
                refreshListener.onPullDownToRefresh(this);
            }
        } else {
            footerLayout.showRefreshing();
            if (refreshListener != null) {
                refreshListener.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing || mode == Mode.DISABLED) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = NOT_PULLING;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
                    pulling = PULLING_FROM_START;
                } else if (-dy > touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    pulling = PULLING_FROM_END;
                }
                break;
            default:
                break;
        }
        return pulling != NOT_PULLING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pulling == NOT_PULLING || refreshing) {
            return false;
        }
        float distance = Math.abs(event.getY() - downY);
        LoadingLayout layout = pulling == PULLING_FROM_START ? headerLayout : footerLayout;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header or footer just appears with its label; it neither follows the finger
                // nor animates, as the handmark library does.
                layout.showPulling(distance >= releaseDistance);
                return true;
            case MotionEvent.ACTION_UP:
                if (distance >= releaseDistance) {
                    startRefresh(pulling);
                } else {
                    pulling = NOT_PULLING;
                    layout.hide();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = NOT_PULLING;
                layout.hide();
                return true;
            default:
                return true;
        }
    }

    /** The header or footer: a state line and, when set, the last-updated line. Hidden when idle. */
    private static final class LoadingLayout extends LinearLayout {

        private final String pullLabel;
        private final TextView stateText;
        private final TextView lastUpdatedText;

        LoadingLayout(Context context, String pullLabel) {
            super(context);
            this.pullLabel = pullLabel;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            stateText = new TextView(context);
            stateText.setGravity(Gravity.CENTER);
            lastUpdatedText = new TextView(context);
            lastUpdatedText.setGravity(Gravity.CENTER);
            lastUpdatedText.setVisibility(GONE);
            addView(stateText);
            addView(lastUpdatedText);
            setVisibility(GONE);
        }

        void setLastUpdatedLabel(CharSequence label) {
            lastUpdatedText.setText(label);
            lastUpdatedText.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        }

        void showPulling(boolean releaseToRefresh) {
            stateText.setText(releaseToRefresh ? "Release to refresh..." : pullLabel);
            setVisibility(VISIBLE);
        }

        void showRefreshing() {
            stateText.setText("Loading...");
            setVisibility(VISIBLE);
        }

        void hide() {
            setVisibility(GONE);
        }
    }
}

/*
 * Provides a pager page that lists forum posts with pull-to-refresh and loads more posts as the
 * user reaches the end. List and delete requests go through ForumApi, and their replies come back
 * in onPostList and onPostDeleted. Those callbacks turn each reply into a message for
 * MessageHandler, which updates the adapter, the footer and the loading and empty views on the
 * handler's thread. Pull-down requests mode 0, which replaces the list, while pull-up or reaching
 * the end requests mode 1 with the last post's time as the cursor. Opening a post starts
 * PostDetailActivity for result 1001, and onActivityResult copies the counts back.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.car.cloud.CloudFeedItem;
import com.car.control.CarControlActivity;
import com.car.control.IPagerView;
import com.car.control.R;
import com.car.control.cloud.DeviceBindingManager;
import com.car.control.cloud.DeviceDialogs;
import com.car.control.share.ForumApi;
import com.car.control.share.Post;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CarLifeView extends IPagerView implements ForumApi.PostDeleteListener, ForumApi.PostListListener {

    private ShareView shareView;
    private PostListAdapter adapter;
    private PullToRefreshListView listView;
    private LinearLayout loadingLayout;
    private TextView emptyText;
    private ProgressBar progressBar;

    /**
     * Static weak reference that the MessageHandler constructor sets when the handler field is
     * initialized. Field initializers run before the constructor body calls initView, so
     * instance.get() there already returns this view. The most recently created CarLifeView
     * overwrites it.
     */
    static WeakReference<CarLifeView> instance = null;
    private View footerView;
    private TextView footerText;
    /**
     * Static, and reassigned by every initView; holds the last refresh time under "updated_at".
     */
    private static SharedPreferences preferences;

    private ForumApi postLoader = new ForumApi();

    /**
     * The post last opened from the list. onActivityResult writes the updated counts into it, so
     * it must be set before a 1001 result arrives.
     */
    private Post selectedPost;

    /**
     * Overlay view registered through setCurCarLifeView; while it is non-null, back hides it
     * instead of leaving the page.
     */
    private View curView = null;

    /**
     * True only while a fling is in progress; it is set by the scroll listener and read through
     * getOnScrollState.
     */
    private boolean scrolling = false;

    public CarLifeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public CarLifeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CarLifeView(Context context) {
        super(context);
        initView();
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_car_life);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.car_life, menu);
        // When DeviceBindingManager holds any items under type 3, the message icon gets an unread
        // badge. The badge is posted to the handler so it runs after this method has returned the
        // inflated menu.
        List<CloudFeedItem> forumDevices = DeviceBindingManager.getInstance().getItemsByType().get(3);
        if (forumDevices != null && forumDevices.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceDialogs.addUnreadBadge(getContext(), R.id.carlife_message);
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.carlife_message) {
            Intent intent = new Intent(getContext(), CarLifeMessageActivity.class);
            getContext().startActivity(intent);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        DeviceBindingManager.getInstance().addListener(cloudListener);
        // "key_car_cling" defaults to true, so the cling shows until something stores false.
        // "key_car_file_post" is a one-shot flag: when it is set, the first page is requested
        // again and the flag is cleared.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (pref.getBoolean("key_car_cling", true)) {
            ((CarControlActivity)getContext()).showCling(R.id.car_cling, null, false, 0);
        }
        if (pref.getBoolean("key_car_file_post", false)) {
            postLoader.requestPostList(getContext(), 1, 0L, 20, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("key_car_file_post", false); 
            editor.commit();
        }   
    }

    @Override
    public void onPause() {
        DeviceBindingManager.getInstance().removeListener(cloudListener);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed (true) only when an overlay is showing.
        if (curView != null) {
            curView.setVisibility(View.GONE);
            setCurCarLifeView(null);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the 1001 request started by openPost or a row tap are handled; any
        // count extra missing from the bundle reads as 0.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            selectedPost.views = bundle.getInt("postviews");
            selectedPost.upCount = bundle.getInt("postup");
            selectedPost.commentCount = bundle.getInt("postcomments");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bindView(View view) {
        // Connects the page's ShareView to both this view and the adapter.
        shareView = (ShareView) view.findViewById(R.id.share_view);
        shareView.setCarLifeView(this);
        adapter.setShareView(shareView);
        adapter.setCarLifeView(this);
    }

    public void setCurCarLifeView(View v) {
        curView = v;
    }

    /**
     * Follows the same path as a row tap but also sets "post_auto_play"; posts whose first
     * attachment is null are not opened.
     */
    public void openPost(int position) {
        selectedPost = (Post) adapter.getItem(position);
        if (selectedPost == null || selectedPost.attachments.get(0) == null) {
            return;
        }

        Intent intent = new Intent(getContext(), PostDetailActivity.class);
        intent.putExtra("post_list_item", selectedPost);
        intent.putExtra("post_auto_play", true);
        ((Activity)getContext()).startActivityForResult(intent, 1001);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.car_life_view, this);

        emptyText = (TextView) view.findViewById(android.R.id.empty);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);

        loadingLayout = (LinearLayout) view.findViewById(R.id.loading);

        // The footer carries either the pull-up hint or the no-more text; it is added as
        // non-selectable, so taps on it are not item clicks.
        footerView = inflater.inflate(R.layout.header_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.header_footer_textview); 

        listView = (PullToRefreshListView) view.findViewById(R.id.onroad_postlist);
        ((ListView) listView.getRefreshableView()).addFooterView(footerView, null, false); 

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Same opening path as openPost but without auto-play; the result returns through
                // onActivityResult with code 1001.
                selectedPost = (Post) adapter.getItem(position);
                if (selectedPost == null || selectedPost.attachments.get(0) == null) {
                    return;
                }
                
                Intent intent = new Intent(getContext(), PostDetailActivity.class);
                intent.putExtra("post_list_item", selectedPost);
                ((Activity)getContext()).startActivityForResult(intent, 1001);
            }
        });

        adapter = new PostListAdapter(getContext(), postLoader, this);
        listView.setAdapter(adapter);
        // Stays hidden until the first list reply is handled in handleMessage.
        listView.setVisibility(View.GONE);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadingLayout.setVisibility(View.GONE);
                // Pull-down always requests the newest page (timestamp 0) and passes 0, the mode
                // that handleMessage treats as a full replace.
                postLoader.requestPostList(getContext(), 1, 0L, 20, 0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadingLayout.setVisibility(View.GONE);
                // With nothing loaded, pull-up asks for the newest page in mode 1. Otherwise the
                // last post's time is the cursor for the next 20.
                if (adapter.getCount() == 0) {
                    postLoader.requestPostList(getContext(), 1, 0L, 20, 1);
                }
                else {
                    Log.d("CarLifeView", "pull up send timestamp:" + ((Post) adapter.getItem(adapter.getCount() - 1)).time);
                    postLoader.requestPostList(getContext(), 1, ((Post) adapter.getItem(adapter.getCount() - 1)).time, 20, 1);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling goes idle, pull-down is re-enabled and the fling flag is cleared.
                // If the last row, counting the footer, is visible, the next page is requested;
                // otherwise the rows are just redrawn.
                if (scrollState == SCROLL_STATE_IDLE) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    setOnScrollState(false);
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        //pullup get more posts
                        Log.d("CarLifeView", "load more data...");
                        if (adapter.getCount() == 0) {
                            postLoader.requestPostList(getContext(), 1, 0L, 20, 1);
                        }
                        else {
                            Log.d("CarLifeView", "pull up send timestamp:" + ((Post) adapter.getItem(adapter.getCount() - 1)).time);
                            postLoader.requestPostList(getContext(), 1, ((Post) adapter.getItem(adapter.getCount() - 1)).time, 20, 1);
                        }
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }
                } else if (scrollState == SCROLL_STATE_FLING) {
                    // During a fling, pull-to-refresh is disabled and the flag is set, so
                    // getOnScrollState reports true.
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    setOnScrollState(true);
                } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // A touch drag also disables pull but clears the flag. It resets the footer to
                    // the pull-up hint, which an empty append reply may have replaced with the
                    // no-more text.
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    setOnScrollState(false);
                    footerText.setText(getContext().getString(R.string.msg_pullup_carlife_more));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Sets the pull-up label through instance, which already points at this view.
        instance.get().listView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(getContext().getString(R.string.msg_pullup_carlife_more));
        // Both listeners are set before the first request so its reply reaches onPostList.
        postLoader.setPostListListener(this);
        postLoader.setPostDeleteListener(this);
        // The first load happens at construction. cloudListener is registered in onResume and
        // removed in onPause.
        postLoader.requestPostList(getContext(), 1, 0L, 20, 0);
    }

    public boolean getOnScrollState() {
        return scrolling;
    }

    public void setOnScrollState(boolean scroll) {
        scrolling = scroll;
    }

    /**
     * Builds a new 24-hour "yyyy-MM-dd HH:mm" formatter with a US locale on every call, using the
     * device's default time zone.
     */
    public static String formatTime(long createTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return format.format(new Date(createTime));
    }

    private void updateRefreshTime() {
        // Stores the current time, then shows it as the pull-down last-updated label after the
        // prefix text.
        preferences.edit().putLong("updated_at", System.currentTimeMillis()).commit();
        if (preferences.getLong("updated_at", -1) != -1) {
            instance.get().listView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(getContext().getString(R.string.msg_pulldown_carlife_time)+formatTime(preferences.getLong("updated_at", -1)));
        }       
    }
    
    /**
     * Forum changes only ask the activity to rebuild its options menu, which lets the badge check
     * in onCreateOptionsMenu run again.
     */
    private DeviceBindingManager.DeviceListener cloudListener = new DeviceBindingManager.DeviceListener() {
    	@Override
    	public void onForum() {
    		super.onForum();
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				refreshOptionsMenu();
    			}
    		});
    	}
    };

    private void refreshOptionsMenu() { 
        // invalidateOptionsMenu is called only on API 14 and up.
        if (Build.VERSION.SDK_INT >= 14){
            ((CarControlActivity) getContext()).invalidateOptionsMenu();
        }
    }
    
    @Override
    public void onPostList(ArrayList<Post> postLst, int mode, int error) {
        // Successful replies are delivered after 1000 ms as 256 when there are posts or 257 when
        // empty. Error -1 sends 258 at once, and other error values send nothing.
        if (error == 0) {
            Message msg = new Message();
            msg.obj = postLst;
            msg.arg1 = mode;
            if (postLst.size() == 0) {
                msg.what = 257;
            } else {
                msg.what = 256;
            }
            handler.sendMessageDelayed(msg, 1000);
        } else if (error == -1) {
            handler.sendEmptyMessage(258);
        }
    }

    @Override
    public void onPostDeleted(int error, int position) {
        // A successful delete removes the row from the adapter, drops the cached copy keyed by the
        // post's updatedAt, and redraws through 259. A failure only logs through 260.
        if (error == 0) {
            Post post = adapter.removePostAt(position);
            if (post != null) {
                postLoader.deleteCache(getContext(), 1, post.updatedAt);
                handler.sendEmptyMessage(259);
            }
        } else {
            handler.sendEmptyMessage(260);
        }
    }

    /**
     * Its constructor is what sets instance, so this field must be initialized before initView
     * runs.
     */
    MessageHandler handler = new MessageHandler(this);

    class MessageHandler extends Handler {
        MessageHandler(CarLifeView carlifeview) {
            instance = new WeakReference<CarLifeView>(carlifeview);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Reads the view through the weak reference; msg.obj is cast for every message but
            // only used in case 256.
            final CarLifeView carlifeview = instance.get();
            ArrayList<Post> postlst = (ArrayList<Post>) msg.obj;
            switch (msg.what) {
            case 256:
                carlifeview.loadingLayout.setVisibility(View.GONE);
                carlifeview.listView.setVisibility(View.VISIBLE);
                carlifeview.listView.onRefreshComplete();

                // Mode 1 keeps the current rows and adds each new post. Mode 0 clears the adapter,
                // adds the posts in order at index i, and jumps back to the top.
                if (msg.arg1 == 1) {
                    for (int i = 0; i < postlst.size(); ++i) {
                        adapter.addPost(postlst.get(i), true, 0);
                    }
                } else if (msg.arg1 == 0) {
                    adapter.clearPosts();
                    for (int i = 0; i < postlst.size(); ++i) {
                        adapter.addPost(postlst.get(i), false, i);
                    }
                    ((ListView) carlifeview.listView.getRefreshableView()).setSelection(0);
                }
                // The footer shows only when more than one row is loaded.
                if (adapter.getCount() > 1) {
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    footerView.setVisibility(View.GONE);
                }
                carlifeview.adapter.notifyDataSetChanged();
                updateRefreshTime();
                break;
            case 257:
                carlifeview.listView.onRefreshComplete();
                // Empty reply handling: with nothing loaded, the empty text replaces the spinner,
                // and with one row the footer says there is no more. Otherwise the no-more text is
                // set only for an append (mode 1).
                if (carlifeview.adapter.getCount() == 0) {
                    carlifeview.loadingLayout.setVisibility(View.VISIBLE);
                    carlifeview.emptyText.setText(carlifeview.getContext().getString(
                            R.string.postlist_count_zero));
                    carlifeview.progressBar.setVisibility(View.GONE);
                    carlifeview.listView.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.GONE);
                } else if (carlifeview.adapter.getCount()==1) {
                    footerText.setText(getContext().getString(R.string.msg_pullup_carlife_more_no));   
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    carlifeview.loadingLayout.setVisibility(View.GONE);
                    if (msg.arg1 == 1) {
                        footerText.setText(getContext().getString(R.string.msg_pullup_carlife_more_no));
                    }
                }
                updateRefreshTime();
                break;
            case 258:
                // Network error: the loading area is reused to show the error text without the
                // spinner, and the refresh animation is ended.
                carlifeview.loadingLayout.setVisibility(View.VISIBLE);
                carlifeview.emptyText.setText(carlifeview.getContext().getString(
                        R.string.post_network_error));
                carlifeview.progressBar.setVisibility(View.GONE);
                carlifeview.listView.setVisibility(View.VISIBLE);
                carlifeview.listView.onRefreshComplete();
                break;
            case 259:
                carlifeview.adapter.notifyDataSetChanged();
                break;
            case 260:
                Log.e("CarLifeView", "del or edit post item failed");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Scrolls to the first row unless the adapter is empty.
     */
    public void setRoadListView2Top() {
        if (adapter.getCount() == 0) {
            return;
        } else {
            ((ListView) listView.getRefreshableView()).setSelection(0);
        }
    }

}

/*
 * Tests the car-life tab of CarControlActivity against ForumServer and CloudServer from
 * StubServers. It covers the feed's paging and cache, post detail with photos, comments, likes and
 * view counts, and deleting posts and comments. It also covers live comments, forum message
 * notifications and the share panel. setUp resets both servers so that posts, comments and
 * recorded requests start empty in each test. Tests that need a user call signIn, which saves the
 * account and starts the cloud service; otherwise openFeed starts the service itself, then opens
 * the tab and waits for a given row count.
 */
package com.car.control.carlife;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.TestCarControlApplication;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Comment;
import com.car.control.share.Post;
import com.car.stubs.CloudServer;
import com.car.stubs.ForumServer;
import com.car.stubs.StubServers;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The car-life tab against the forum stand-in (forum-server.example:10000) and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarLifeTest {
    /**
     * ME is the union id of the signed-in user; OTHER authors every post and comment that must not
     * count as the user's own.
     */
    static final String ME = "wx-me";
    static final String OTHER = "wx-other";

    ForumServer forum;
    CloudServer cloud;
    CarControlActivity main;
    Intent postIntent;
    /**
     * Set by startService so that openFeed, after signIn, does not start the service a second
     * time.
     */
    boolean serviceStarted;

    /**
     * Builds an attachments array with one image entry whose url points at the forum server's
     * files path; a post with two photos joins two of these.
     */
    static JSONArray image(String name) throws Exception {
        return new JSONArray().put(new JSONObject().put("type", 2).put("size", 1000).put("width", 640)
                .put("height", 360).put("url", "http://" + ForumServer.HOST + ":10000/files/" + name));
    }

    @Before
    public void setUp() {
        StubServers servers = StubServers.start();
        forum = servers.forum();
        cloud = servers.cloud();
        // Both servers are reset so that counts and request indexes below start from zero.
        forum.reset();
        cloud.reset();
    }

    /** Starts the cloud service as the app does, and lets bindService hand out its binder as Android does. */
    void startService() {
        TestCarControlApplication.startCloudService(RuntimeEnvironment.getApplication());
        serviceStarted = true;
    }

    /**
     * Signs ME in and starts the cloud service, as LoginActivity does. Signed in before, so the forum
     * author id that the cloud login hands out is already known.
     */
    void signIn() throws Exception {
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        account.unionId = ME;
        account.nickname = "Me";
        account.authorId = cloud.author(ME).getInt("authorid");
        account.save();
        startService();
        // Returns only after the cloud server has recorded the login for ME.
        await(() -> cloud.loggedInUids().contains(ME));
    }

    /** Opens the main screen on the car-life tab, as a tap on the tab does, and waits for the first page. */
    PostListAdapter openFeed(int rows) {
        if (!serviceStarted) {
            startService();
        }
        main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        main.findViewById(R.id.car_life).performClick();
        PostListAdapter adapter = adapter();
        // The wait ends when the adapter holds exactly rows posts; any other count fails once
        // await runs out of time.
        await(() -> adapter.getCount() == rows);
        return adapter;
    }

    ListView list() {
        return ((PullToRefreshListView) main.getCurrentPage().findViewById(R.id.onroad_postlist)).getRefreshableView();
    }

    PostListAdapter adapter() {
        // The list's adapter is a HeaderViewListAdapter, so the PostListAdapter is taken from
        // inside it.
        return (PostListAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    /** Taps row position and opens the post detail the feed started. */
    PostDetailActivity openPost(int position) {
        ListView list = list();
        // position serves as both the adapter position and the id, and a fresh row view is built
        // for the click.
        list.performItemClick(adapter().getView(position, null, list), position, position);
        // The feed starts the detail for a result; the intent is kept so a test can hand the
        // result back later with receiveResult.
        postIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PostDetailActivity.class, postIntent).setup().get();
    }

    static CommentAdapter comments(PostDetailActivity detail) {
        return (CommentAdapter) ((ListView) detail.findViewById(R.id.postdetail_commentlist)).getAdapter();
    }

    @Test
    public void feedShowsTheNewestTwentyPostsAndPagesToTheNext() throws Exception {
        // Posts 1 to 25 are added in order, so Post 25 is the newest and the first page of 20 runs
        // from Post 25 down to Post 6.
        for (int i = 1; i <= 25; i++) {
            forum.addPost(OTHER, "Post " + i, "Shenzhen", image(i + ".jpg"), "");
        }
        PostListAdapter adapter = openFeed(20);
        View row = adapter.getView(0, null, list());
        assertEquals("Post 25", ((TextView) row.findViewById(R.id.subject)).getText().toString());
        assertEquals(OTHER, ((TextView) row.findViewById(R.id.author)).getText().toString());

        ListView list = list();
        // Scrolls half a screen at a time, at most 100 times, until the last row is visible.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2); // the user scrolls to the end
        }
        // The next page is asked for on the idle scroll state, which is delivered here by hand.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> adapter.getCount() == 25);
        // Request 0 is the first page and request 1 the paging one: it is marked history 1 and
        // anchored at the time of the last row shown, index 19.
        JSONObject paging = forum.requests("postlist").get(1);
        assertEquals(1, paging.getInt("history"));
        assertEquals(((Post) adapter.getItem(19)).time, paging.getLong("updatetm"));
        // The second page adds Post 5 down to Post 1, so the list ends at index 24.
        assertEquals("Post 1", ((Post) adapter.getItem(24)).subject);
    }

    @Test
    public void firstPageIsCachedAndShownFirstNextTime() throws Exception {
        forum.addPost(OTHER, "Cached", "", image("c.jpg"), "");
        openFeed(1);
        // The first page was written to jsonStorage/1_0.gz under the app's files directory.
        assertTrue(new File(main.getFilesDir(), "jsonStorage/1_0.gz").length() > 0);

        forum.reset(); // the server forgot it: only the cache still knows the post
        main.finish();
        PostListAdapter again = openFeed(1);
        assertEquals("Cached", ((Post) again.getItem(0)).subject);
    }

    @Test
    public void commentAddedInPostDetailReachesTheForumAndShowsFirst() throws Exception {
        // The attachment array holds two images, with the entry for m.jpg appended after the one
        // for n.jpg.
        int postId = forum.addPost(OTHER, "Night drive", "", image("n.jpg").put(image("m.jpg").get(0)), "");
        forum.addComment(OTHER, postId, "First!");
        signIn();
        openFeed(1);
        PostDetailActivity detail = openPost(0);
        CommentAdapter comments = comments(detail);
        await(() -> comments.getCount() == 1);

        // both photos sit in the grid; each, once tapped, opens the photo viewer
        GridView grid = detail.findViewById(R.id.postdetail_attachment_grid);
        // The grid is checked through its children, so both photos must already be laid out as
        // views.
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Selecting a grid item and then tapping the large image opens the viewer at that
            // photo: n.jpg for item 0, m.jpg for item 1.
            grid.performItemClick(grid.getChildAt(i), i, i);
            detail.findViewById(R.id.postdetail_image).performClick();
            Intent photo = shadowOf(detail).getNextStartedActivity();
            assertTrue(photo.getStringExtra("key_photo_current").endsWith(i == 0 ? "n.jpg" : "m.jpg"));
        }

        ((TextView) detail.findViewById(R.id.postdetail_edittext_newcomment)).setText("Nice road");
        detail.findViewById(R.id.postdetail_btn_newcomment).performClick();
        // The new comment must appear at the top of the list, index 0, and at the front of the
        // forum's comment list.
        await(() -> comments.getCount() == 2);
        assertEquals("Nice road", comments.getComment(0).content);
        assertEquals("Nice road", forum.comments(postId).get(0).getString("msg"));
        assertEquals(ME, forum.comments(postId).get(0).getString("uid"));

        // the view was counted on open; Back hands the counts to the feed
        TextView views = detail.findViewById(R.id.postdetail_views);
        // Waits for the postdetail_views label formatted with a count of 1.
        await(() -> views.getText().toString().equals(detail.getString(R.string.postdetail_views, 1)));
        assertEquals(1, forum.post(postId).getInt("views"));
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Hands the detail's result back to the main screen, as Android would after Back, so the
        // feed row picks up 1 view and 2 comments (the first one plus Nice road).
        shadowOf(main).receiveResult(postIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        Post shown = (Post) adapter().getItem(0);
        assertEquals(1, shown.views);
        assertEquals(2, shown.commentCount);
    }

    @Test
    public void commentsPageByTenAndOwnRepliesCanBeDeleted() throws Exception {
        int postId = forum.addPost(OTHER, "Busy", "", image("b.jpg"), "");
        for (int i = 1; i <= 11; i++) {
            forum.addComment(OTHER, postId, "c" + i);
        }
        signIn();
        openFeed(1);
        PostDetailActivity detail = openPost(0);
        CommentAdapter comments = comments(detail);
        await(() -> comments.getCount() == 10);
        ((MyScrollView) detail.findViewById(R.id.postdetail_scrollview)).onOverScrolled(0, 500, false, true);
        // The over-scroll just before asks for the next page of comments: 10 first, then the 11th.
        await(() -> comments.getCount() == 11);
        // The list is newest first, so the oldest comment, c1, is the last row, index 10.
        assertEquals("c1", comments.getComment(10).content);

        ListView list = detail.findViewById(R.id.postdetail_commentlist);
        list.performItemClick(null, 0, 0); // reply to c11
        ((TextView) detail.findViewById(R.id.postdetail_edittext_newcomment)).setText("Agreed");
        detail.findViewById(R.id.postdetail_btn_newcomment).performClick();
        await(() -> comments.getCount() == 12);
        JSONObject reply = forum.comments(postId).get(0);
        // The reply carries the author id and union id of the comment it answers, c11 by OTHER.
        assertEquals(cloud.author(OTHER).getLong("authorid"), reply.getLong("at"));
        assertEquals(OTHER, reply.getString("atauthor"));

        // Row 1 is c11 by OTHER and shows no delete control; row 0 is the user's own reply.
        assertEquals(View.GONE, comments.getView(1, null, list).findViewById(R.id.comment_item_delete).getVisibility());
        comments.getView(0, null, list).findViewById(R.id.comment_item_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog deletes the reply on the server and in the list, leaving 11
        // comments with c11 on top again.
        await(() -> comments.getCount() == 11);
        assertEquals(11, forum.comments(postId).size());
        assertEquals("c11", comments.getComment(0).content);
    }

    @Test
    public void likeIsSentOnceAndRefusedTheSecondTime() throws Exception {
        int postId = forum.addPost(OTHER, "Sunset", "", image("s.jpg"), "");
        signIn();
        openFeed(1);
        PostDetailActivity detail = openPost(0);
        TextView up = detail.findViewById(R.id.postdetail_up);

        up.performClick();
        await(() -> "1".equals(up.getText().toString()));
        // The server counts exactly one like after the first tap.
        assertEquals(1, forum.post(postId).getInt("up"));

        up.performClick();
        // The second tap is refused without waiting on the server; idling the looper is enough to
        // show the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(detail.getString(R.string.comment_up_post_already), ShadowToast.getTextOfLatestToast());
        // Gives any late second request time to arrive before the postedit requests are counted.
        Thread.sleep(200);
        int likes = 0;
        for (JSONObject edit : forum.requests("postedit")) {
            // Adds up the up values of every postedit request; a total of 1 shows that the second
            // tap sent no like.
            likes += edit.optInt("up");
        }
        assertEquals(1, likes);
    }

    @Test
    public void deletingOwnPostRemovesItFromTheForumAndTheFeed() throws Exception {
        signIn();
        forum.addPost(OTHER, "Theirs", "", image("t.jpg"), "");
        // Mine is added last, so it is the newest post and takes row 0.
        int mine = forum.addPost(ME, "Mine", "", image("m.jpg"), "");
        PostListAdapter adapter = openFeed(2);
        View mineRow = adapter.getView(0, null, list());
        assertEquals(View.GONE, adapter.getView(1, null, list()).findViewById(R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, mineRow.findViewById(R.id.delete).getVisibility());

        mineRow.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> adapter.getCount() == 1);
        assertNull(forum.post(mine));
        assertEquals("Theirs", ((Post) adapter.getItem(0)).subject);
        // Deleting the post also removes the cached first-page file.
        assertFalse(new File(main.getFilesDir(), "jsonStorage/1_0.gz").exists());
    }

    @Test
    public void liveCommentLandsAtTheTopOfTheOpenPost() throws Exception {
        signIn();
        int postId = forum.addPost(ME, "My trip", "", image("trip.jpg"), "");
        openFeed(1);
        PostDetailActivity detail = openPost(0);
        CommentAdapter comments = comments(detail);
        // Waits until the detail has asked for its comments, so the next comment arrives as a live
        // update and not in that first list.
        await(() -> forum.requests("commentlist").size() == 1);

        forum.addComment(OTHER, postId, "Where is this?");
        await(() -> comments.getCount() == 1);
        Comment live = comments.getComment(0);
        assertEquals("Where is this?", live.content);
        assertEquals(OTHER, live.unionId);
    }

    @Test
    public void forumMessagesOpenTheirPostOrSayItIsGone() throws Exception {
        signIn();
        int kept = forum.addPost(ME, "Kept", "", image("k.jpg"), "");
        int gone = forum.addPost(ME, "Gone", "", image("g.jpg"), "");
        forum.addComment(OTHER, kept, "About kept");
        forum.addComment(OTHER, gone, "About gone");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 2); // one per post: both messages arrived
        for (int post : new int[] {kept, gone}) { // each notification opens its own post's message
            // The notification id is the post id, and its intent carries a message id that the
            // cloud session maps back to that post.
            Intent open = shadowOf(shadowOf(nm).getNotification(post).contentIntent).getSavedIntent();
            assertEquals(post, CloudConfig.getCloudSession().getMessage(open.getLongExtra("key_msg_id", -1)).postId);
        }
        // Removing the post after its message arrived leaves a message whose post the forum no
        // longer has.
        forum.removePost(gone);

        CarLifeMessageActivity messages = Robolectric.buildActivity(CarLifeMessageActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.carlife_message_listview);
        assertEquals(2, list.getAdapter().getCount());
        // The row order is not fixed, so the row for the removed post is found by its message
        // text.
        int goneRow = "About gone".equals(((com.car.cloud.CloudMessage) list.getAdapter().getItem(0)).msg) ? 0 : 1;

        list.performItemClick(null, goneRow, goneRow);
        // Tapping that row ends in the no-such-post toast after the forum lookup.
        await(() -> messages.getString(R.string.progress_forum_detail_err_no_this)
                .equals(ShadowToast.getTextOfLatestToast()));
        list.performItemClick(null, 1 - goneRow, 1 - goneRow);
        // The other row starts the post detail with the post in the post_list_item extra.
        await(() -> shadowOf(messages).peekNextStartedActivity() != null);
        Post opened = (Post) shadowOf(messages).getNextStartedActivity().getSerializableExtra("post_list_item");
        assertEquals(kept, opened.postId);
        assertEquals("Kept", opened.subject);
    }

    @Test
    public void sharePanelSendsThePostLinkToWeChatOrAnyApp() throws Exception {
        signIn();
        int postId = forum.addPost(OTHER, "Share me", "", image("x.jpg"), "");
        PostListAdapter adapter = openFeed(1);
        ShareView panel = main.findViewById(R.id.share_view);
        String link = "share.html?postid=" + postId;

        adapter.getView(0, null, list()).findViewById(R.id.share).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The Facebook target stays hidden in the panel.
        assertEquals(View.GONE, panel.findViewById(R.id.share_send_facebook).getVisibility());
        panel.findViewById(R.id.share_send_friend).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // The WeChat send is checked through the CarSvc_WXManager log tag, whose first entry holds
        // the share link with the post id.
        assertTrue(ShadowLog.getLogsForTag("CarSvc_WXManager").get(0).msg.contains(link));

        adapter.getView(0, null, list()).findViewById(R.id.share).performClick();
        // The share_send_other target starts an ACTION_SEND whose text holds the same link.
        panel.findViewById(R.id.share_send_other).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }
}

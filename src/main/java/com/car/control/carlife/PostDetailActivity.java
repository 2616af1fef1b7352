/*
 * Shows one forum post with its attachments, counters and comments, and lets the signed-in user
 * comment, reply to a commenter and up-vote. onCreate reads the Post from the intent extras.
 * bindViews then wires the views and registers this activity as ForumApi's listener for
 * comment-list, comment-add, post-edit and comment-delete results. After that, bindPostData fills
 * the header and media, and loadComments asks for the first page. The single comments list is
 * shared by the adapter, scroll paging, the ForumApi callbacks and the WebSocket push listener.
 * Page results are appended to its end, while new and pushed comments are inserted at index 0. On
 * leaving, the view count, up count and comment count are handed back as the activity result.
 */
package com.car.control.carlife;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.cloud.NoOpCloudListener;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudMessage;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.browser.PhotoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceBindingManager;
import com.car.control.share.Attachment;
import com.car.control.share.Comment;
import com.car.control.share.ForumApi;
import com.car.control.share.ForumApi.CommentAddListener;
import com.car.control.share.ForumApi.CommentDeleteListener;
import com.car.control.share.ForumApi.CommentListListener;
import com.car.control.share.ForumApi.PostEditListener;
import com.car.control.share.Post;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, fullscreen and ForumApi listener, so results from forumManager
 * and fullscreen events from videoPlayer arrive as the overridden methods below.
 */
public class PostDetailActivity extends BaseActivity implements OnClickListener,
		VideoViewPlayer.FullscreenListener, CommentAddListener,
		CommentDeleteListener, CommentListListener, PostEditListener {

	final private static String TAG = PostDetailActivity.class.getSimpleName();
	private Activity activity = null;
	private Post post = null;
	private boolean autoPlay = false;
	private TextView viewsText;
	private TextView upText;
	private ImageView upImage;
	private TextView postInfoText;
	private ListView commentList;
	private View noDataLayout;
	private EditText commentEdit;
	private Button commentButton;
	private TextView locationText;
	private TextView postTimeText;
	private ImageView coverImage;
	private ImageView authorImage;
	private GridView attachmentGrid;
	private View attachmentLayout;
	private VideoViewPlayer videoPlayer;
	private TextView titleView;

	private CommentAdapter commentAdapter = null;
	/**
	 * Backing list of commentAdapter, which holds the same instance, so changes here need only
	 * notifyDataSetChanged; its size is also reported as the comment count in finishWithResult.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private ForumApi forumManager = new ForumApi();
	/**
	 * Paging guard: set true before each requestCommentList and cleared in onCommentList, so
	 * scrolling to the bottom again while a page is loading sends no second request.
	 */
	private boolean loadingMore = false;
	/**
	 * Comment most recently sent by submitComment; onCommentAdded copies the server's id into it
	 * and shows it at the top.
	 */
	private Comment pendingComment = null;
	/**
	 * Zero means a plain comment; otherwise it holds the author id of the comment tapped in the
	 * list until submitComment uses and resets it.
	 */
	private long replyToUserId = 0;
	private String replyToUserName = "";
	/**
	 * Portrait height of the player, read after the first layout so onExitFullscreen can put it
	 * back.
	 */
	private int videoHeight = 0;
	/**
	 * Created on the main thread; ForumApi list results and push messages are posted through it
	 * before they touch views or the comments list.
	 */
	private Handler handler = new Handler();
	private List<Attachment> attachments;
	/**
	 * Attachment shown in the cover area; a tap on the cover opens this one in the photo viewer.
	 */
	private Attachment selectedAttachment;
	private String currentImageUrl;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_postdetail);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.action_bar));
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
				actionBar.setHomeAsUpIndicator(R.drawable.back);
			actionBar.setTitle(R.string.tab_car_life);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			TextView title = new TextView(this);
			title.setText(R.string.forum_type_paipai);
			title.setTextColor(Color.WHITE);
			float textSize = getResources().getDimension(R.dimen.title_size);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			actionBar.setCustomView(title, params);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		activity = this;

		// Without extras or a Post, onCreate stops here, after the layout is set, so the views are
		// never bound and the push listener is never added.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null)
			return;

		post = (Post) bundle.get("post_list_item");
		autoPlay = bundle.getBoolean("post_auto_play");
		if (post == null)
			return;

		// Opening the post clears its pending forum items and cancels the notification whose id is
		// the post id.
		DeviceBindingManager.getInstance().removeForumItemsById(post.postId);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(post.postId);
		// Order matters: bindViews assigns the view fields and the adapter that bindPostData and
		// the comment callbacks use.
		bindViews();
		bindPostData();
		loadComments();

		// Registered only after the adapter exists, because pushed messages go straight into
		// commentAdapter; removed again in onDestroy.
		WebSocketUtil.getInstance().addListener(pushListener);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the shared WebSocketUtil instance so pushes no longer reach this
		// finished activity.
		WebSocketUtil.getInstance().removeListener(pushListener);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCommentList(final List<Comment> list, final int extra, final int errorCode) {
		// Work is posted to the main thread before the comments list or any view is touched.
		handler.post(new Runnable() {

			@Override
			public void run() {

				// Cleared even on failure or an empty page, so the next scroll to the bottom can
				// try again.
				loadingMore = false;
				// A successful page is appended after the comments already shown; an error leaves
				// the list as it was.
				if (errorCode == 0 && list != null) {
					for (int step = 0; step < list.size(); step++) {

						comments.add(list.get(step));
					}
				}

				if (comments.size() == 0) {
					noDataLayout.setVisibility(View.VISIBLE);
				} else {
					noDataLayout.setVisibility(View.GONE);
				}

				commentAdapter.notifyDataSetChanged();
			}

		});
	}

	@Override
	public void onCommentAdded(int result, int commentId) {
		Log.d(TAG, "onCommentAddResult");
		// A result of 0 means success; any other code is appended to the error toast and the
		// comment is not shown.
		if (result == 0) {

			if (comments.size() == 0) {
				noDataLayout.setVisibility(View.GONE);
			}
			pendingComment.commentId = commentId;
			// Confirmed comment goes to the top, the same place pushed comments land.
			comments.add(0, pendingComment);
			commentAdapter.notifyDataSetChanged();
		} else {
			showToast(getString(R.string.comment_add_error) + result);
		}
	}

	@Override
	public void onCommentDeleted(int result, int position) {
		if (result == 0) {
			// position indexes comments directly, so the list must not have been reordered since
			// the delete was requested.
			comments.remove(position);
			commentAdapter.notifyDataSetChanged();
			if (comments.size() == 0) {
				noDataLayout.setVisibility(View.VISIBLE);
			}
		} else {
			showToast(getString(R.string.comment_delete_error) + result);
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Only the send button has this activity as its click listener.
		if (viewId == R.id.postdetail_btn_newcomment) {
			submitComment();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Up navigation ends with the same result bundle as the back key; every item is reported
		// as handled.
		if (id == android.R.id.home) {
			this.finishWithResult();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Landscape orientation marks fullscreen playback, so back first leaves fullscreen instead
		// of closing the screen.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			onExitFullscreen();
		} else {
			finishWithResult();
		}
	}

	/**
	 * Gives the caller the updated counters. For example, one successful up-vote raises postup to
	 * upCount + 1, and postcomments is the number of comments currently loaded.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("postviews", post.views);
		bundle.putInt("postup", post.upCount);
		bundle.putInt("postcomments", comments.size());
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		activity.finish();
	}
	
	private void bindViews() {
		coverImage = (ImageView) findViewById(R.id.postdetail_image);
		// Tapping the cover opens the selected attachment in PhotoActivity, passing the whole
		// attachment list along.
		coverImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPhoto(selectedAttachment);
			}
		});
		// post subject; tapping it starts a plain (non-reply) comment
		titleView = (TextView) findViewById(R.id.postdetail_subject);
		titleView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the subject drops any reply target, so the next send is a plain comment
				// on the post.
				replyToUserId =0;
				replyToUserName= "";
				commentEdit.setHint(R.string.postdetail_comment);
				commentEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(commentEdit, 0);
			}
		});
		
		// text for view count
		viewsText = (TextView) findViewById(R.id.postdetail_views);

		upText = (TextView) findViewById(R.id.postdetail_up);
		upImage = (ImageView) findViewById(R.id.postdetail_up_image);

		postInfoText = (TextView) findViewById(R.id.postdetail_postinfo);
		commentList = (ListView) findViewById(R.id.postdetail_commentlist);
		noDataLayout = findViewById(R.id.postdetail_layout_nodata);
		commentEdit = (EditText) findViewById(R.id.postdetail_edittext_newcomment);
		commentButton = (Button) findViewById(R.id.postdetail_btn_newcomment);
		locationText = (TextView) findViewById(R.id.detail_location);
		postTimeText = (TextView) findViewById(R.id.detail_posttime);
		authorImage = (ImageView) findViewById(R.id.detail_authorimg);
		// The scroll view's bottom event drives comment paging through scrollListener.
		scrollView = (MyScrollView) findViewById(R.id.postdetail_scrollview);
		scrollView.setOnScrollToBottomListener(scrollListener);

		
		attachmentGrid = (GridView)  findViewById(R.id.postdetail_attachment_grid);
		attachmentGrid.setOnItemClickListener(new AttachmentItemClickListener());
		attachmentLayout = findViewById(R.id.postdetail_layout_attachmentlist);

		commentList.setOnItemClickListener(new CommentItemClickListener());
		commentButton.setOnClickListener(this);

		commentAdapter = new CommentAdapter(this, forumManager, comments);
		commentList.setAdapter(commentAdapter);

		// Listeners are set before the first request, so its answer reaches onPostEdited.
		forumManager.setCommentListListener(this);
		forumManager.setCommentAddListener(this);
		forumManager.setPostEditListener(this);
		forumManager.setCommentDeleteListener(this);
		// Edit type 1 is the view count: on success onPostEdited adds one to post.views.
		forumManager
				.requestPostEdit(CloudConfig.getAccountSettings().unionId
						, post.postId, 1);

		videoPlayer = (VideoViewPlayer) findViewById(R.id.VideoViewPlayer);
		videoPlayer.setOnPlayerListener(this);
		
		
		// Runs after layout, when getHeight returns the measured portrait height rather than 0.
		videoPlayer.post(new Runnable() {
			
			@Override
			public void run() {
				videoHeight = videoPlayer.getHeight();
			}
		});
		// Up-vote handler, shared by the count text and the icon.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (!CloudConfig.getAccountSettings().isAuthorized()) {
					showToast(getString(R.string.msg_operation_need_login));
					return;
				}

				// Key is unionId and postId joined as text, e.g. unionId "abc" and postId 42 give
				// "abc42"; it records one up-vote per account per post on this device and is
				// written in onPostEdited.
				boolean upCommented = PreferenceManager
						.getDefaultSharedPreferences(activity).getBoolean(
								CloudConfig.getAccountSettings().unionId
										+ post.postId, false);

				if (!upCommented)

				{
					// Edit type 0 is an up-vote; the flag and counter change only when
					// onPostEdited reports success.
					forumManager.requestPostEdit(
							CloudConfig.getAccountSettings().unionId, post.postId, 0);
				} else {
					showToast(getString(R.string.comment_up_post_already));
				}
			}
		};
		upText.setOnClickListener(listener);
		upImage.setOnClickListener(listener);
		boolean upCommented = PreferenceManager.getDefaultSharedPreferences(
				activity).getBoolean(CloudConfig.getAccountSettings().unionId
				+ post.postId, false);

		if (!upCommented) {
			upImage.setImageResource(R.drawable.videodetail_up);
		} else {
			upImage.setImageResource(R.drawable.videodetail_up);
		}
	}

	private void bindPostData() {
		titleView.setText(post.subject);
		viewsText.setText(String.format(getString(R.string.postdetail_views),
				post.views));

		upText.setText(String.valueOf(post.upCount));

		postInfoText.setText(post.author);
		locationText.setText(post.location);
		// Both times are in seconds. A post made 300 s ago gives diff 300, which takes the second
		// branch and shows 300 / 60 = 5 followed by the minutes text.
		long diff = System.currentTimeMillis() / 1000 - post.time;
		if (diff < 120) {
			postTimeText.setText(getString(R.string.post_view_time_inside2));
		} else if (diff > 120 && diff < 3600) {
			postTimeText.setText(diff / 60
					+ getString(R.string.post_view_time_inside60));
		} else if (post.time > TimeUtils.todayStartSeconds()) {
			postTimeText
					.setText(getString(R.string.post_view_time_insidetoday)
							+ PostListAdapter.formatTimeOfDay(post.time));
		} else if (post.time > TimeUtils.yesterdayStartSeconds()) {
			postTimeText
					.setText(getString(R.string.post_view_time_insideyesterday)
							+ PostListAdapter.formatTimeOfDay(post.time));
		} else {
			postTimeText.setText(PostListAdapter.formatDateTime(post.time));
		}
		// Author avatar is loaded at 200x200, with head_img as both placeholder and error image.
		Glide.with(this)
				.load(post.authorImage).placeholder(R.drawable.head_img)
				.error(R.drawable.head_img).override(200, 200).into(authorImage);

		attachments = post.attachments;
		
		//check if attachement exists
		if (attachments == null || attachments.size() <= 0) return;
		
		// First attachment is shown at start. Type 2 is shown as an image in the cover view and
		// type 1 as video in the player; any other type changes neither.
		Attachment attachement = attachments.get(0);
		selectedAttachment = attachement;
		
		if (attachement.type == 2)
		{
			videoPlayer.setVisibility(View.GONE);
			coverImage.setVisibility(View.VISIBLE);
			currentImageUrl = attachement.url;
			loadImage(coverImage, currentImageUrl);
		} 
		else if(attachement.type == 1)
		{
			coverImage.setVisibility(View.GONE);
			videoPlayer.setVisibility(View.VISIBLE);
			// The post_auto_play extra starts playback at once; otherwise the video is only
			// prepared, and the post thumbnail is loaded into the player's thumb view when one is
			// given.
			if (autoPlay) {
				videoPlayer.play(Uri.parse(attachement.url));
			} else {
				videoPlayer.prepare(Uri.parse(attachement.url));
				if (post.thumbUrl != null && post.thumbUrl.length() > 0) {
					Glide.with(this).load(post.thumbUrl)
							.placeholder(R.drawable.thumbnail_default).error(R.drawable.thumbnail_default)
							.override(640, 360).into(videoPlayer.getThumb());
				}
			}
		}
		
		// set grid view
		if (attachments.size()>1)
		{
			attachmentLayout.setVisibility(View.VISIBLE);
			int attchementCnt = attachments.size();
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float density = metrics.density;

        	
        	// Grid width is count × 104 dp, which fits the 100 dp columns plus spacing in one row;
        	// e.g. 3 attachments at density 2.0 give 624 px wide and 200 px columns.
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (attchementCnt * 104 * density),  LinearLayout.LayoutParams.MATCH_PARENT);
        	attachmentGrid.setLayoutParams(lp);
        	attachmentGrid.setColumnWidth((int)(100 * density));
        	// Spacing is passed in pixels and not scaled by density.
        	attachmentGrid.setHorizontalSpacing(5);
        	attachmentGrid.setStretchMode(GridView.NO_STRETCH);
        	// One column per attachment keeps every thumbnail in a single horizontal row.
        	attachmentGrid.setNumColumns(attchementCnt);
        	AttachmentAdapter adapter = new AttachmentAdapter(getApplicationContext(),attachments);
        	attachmentGrid.setAdapter(adapter);

		}
		
	}
	
	/**
	 * Tapping a comment makes its author the reply target and focuses the input. Replying to
	 * yourself or to author id 0 shows the plain hint; submitComment then turns that into a plain
	 * comment.
	 */
	public class CommentItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Comment comment = comments.get(position);
			if (comment == null) {
				logDebug("no comment");
				return;
			}
			replyToUserId = comment.authorId;
			replyToUserName = comment.nickname;
			if (replyToUserId != 0 && replyToUserId != CloudConfig.getAccountSettings().authorId) {
				commentEdit.setHint(getString(R.string.comment_at_simple)
						+ replyToUserName);
			} else {
				commentEdit.setHint(R.string.postdetail_comment);
			}
			commentEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(commentEdit, 0);
		}
	}
	
	/**
	 * Switches the main media area to the tapped attachment: an image goes into the cover view, a
	 * video hides the cover and starts playing.
	 */
	public class AttachmentItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Attachment attachement = attachments.get(position);
			selectedAttachment = attachement;
			if (attachement.type == 2)
			{
				videoPlayer.setVisibility(View.GONE);
				coverImage.setVisibility(View.VISIBLE);
				currentImageUrl = attachement.url;
				loadImage(coverImage, currentImageUrl);
			} 
			else if(attachement.type == 1)
			{
				// Current playback is stopped before the player is pointed at another video.
				if (videoPlayer.isPlaying())
					videoPlayer.stop();
				coverImage.setVisibility(View.GONE);
				videoPlayer.setVisibility(View.VISIBLE);
				videoPlayer.play(Uri.parse(attachement.url));
			}
			
		}
	}

	/**
	 * Loads the next page of 10 when the scroll view reaches the bottom, unless a load is already
	 * in progress.
	 */
	final private MyScrollView.ScrollToBottomListener scrollListener = new MyScrollView.ScrollToBottomListener() {
		@Override
		public void onScrolledToBottom(boolean bottom) {
			if (post == null) {
				return;
			}
			if (bottom && !loadingMore) {
				loadingMore = true;
				int idx = comments.size();
				// Cursor for the next page is the time of the last loaded comment, cast to int, or
				// 0 when none are loaded.
				int lastId = idx == 0 ? 0
						: (int) comments.get(idx - 1).time;

				forumManager.requestCommentList(post.postId, lastId, 10, 1);
			}
		}
	};
	private MyScrollView scrollView;

	/**
	 * First page: cursor 0, page size 10; loadingMore is set so scrolling cannot send a duplicate
	 * request meanwhile.
	 */
	private void loadComments() {
		if (post == null) {
			return;
		}
		loadingMore = true;
		forumManager.requestCommentList(post.postId, 0, 10, 1);
	}
	/**
	 * Push messages whose type ends with "forum" and whose postId matches this post become
	 * comments at the top of the list.
	 */
	private NoOpCloudListener pushListener = new NoOpCloudListener() {
		@Override
		public void onMessage(final CloudMessage message) {

			if (!message.type.endsWith("forum"))
				return;
			if (post != null && post.postId == message.postId) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Builds the Comment from the message fields, using the same fields that
						// submitComment fills for a local comment.
						Comment comment = new Comment();
						comment.commentId = message.commentId;
						comment.status = message.status;
						comment.postId = message.postId;
						comment.unionId = message.unionId;
						comment.nickname = message.author;
						comment.authorId = message.authorId;
						comment.imageUrl = message.authorImg;
						comment.replyToId = message.at;
						comment.replyToName = message.atAuthor;
						comment.time = message.time;
						comment.content = message.msg;
						comments.add(0, comment);
						if (comments.size() == 0) {
							noDataLayout.setVisibility(View.VISIBLE);
						} else {
							noDataLayout.setVisibility(View.GONE);
						}

						commentAdapter.notifyDataSetChanged();
						
						// The user is viewing the post, so the item and notification the push may
						// have raised are cleared right away.
						DeviceBindingManager.getInstance().removeForumItemsById(post.postId);
						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(post.postId);
					}
				});
			}
		}
	};

	private void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Order: hide the keyboard, reject blank text, require login, settle the reply target, build
	 * pendingComment, send it, then reset the input. Replying to id 0 or to your own author id
	 * becomes a plain comment.
	 */
	private void submitComment() {
		InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm1.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
		String commentContent = commentEdit.getText().toString().trim();
		if (commentContent.length() == 0) {
			showToast(getString(R.string.comment_content_blank_msg));
			return;
		}

		CloudConfig.AccountSettings curUser = CloudConfig.getAccountSettings();
		logDebug("curUser:" + curUser.toString());
		if (!curUser.isAuthorized()) {
			showToast(getString(R.string.msg_operation_need_login));
			return;
		}

		if (replyToUserId == 0 || replyToUserId == curUser.authorId) {
			replyToUserId = 0;
			replyToUserName = "";
			commentEdit.setHint(R.string.postdetail_comment);
		} else {
			commentEdit.setHint(getString(R.string.comment_at_simple)
					+ replyToUserName);
		}

		if (pendingComment != null) {
			pendingComment = null;
		}
		// A fresh object on each send, so onCommentAdded fills in the comment from the most recent
		// send.
		pendingComment = new Comment();
		pendingComment.unionId = curUser.unionId;
		pendingComment.authorId = curUser.authorId;
		pendingComment.nickname = curUser.nickname;
		pendingComment.imageUrl = curUser.imageUrl;
		pendingComment.status = 1L;
		pendingComment.postId = post.postId;
		pendingComment.replyToId = replyToUserId;
		pendingComment.replyToName = replyToUserName;
		// Seconds, the same unit as post.time and the comment times used as paging cursors.
		pendingComment.time = System.currentTimeMillis() / 1000;
		pendingComment.content = commentContent;
		forumManager.requestCommentAdd(pendingComment);

		// Input and reply target are cleared as soon as the request is sent; if it fails, only the
		// error toast from onCommentAdded follows.
		replyToUserId = 0;
		replyToUserName = "";
		commentEdit.setHint(R.string.postdetail_comment);
		commentEdit.setText("");
	}

	private void logDebug(String debug) {
		Log.d(TAG, debug);
	}

	private void loadImage(ImageView pic, String uri) {
		// Images are fetched at 640x360, with thumbnail_default as both placeholder and error
		// image.
		Glide.with(this).load(uri)
				.placeholder(R.drawable.thumbnail_default).error(R.drawable.thumbnail_default)
				.override(640, 360).into(pic);
	}

	@Override
	public void onPostEdited(int result, int editType) {
		// Counters change only on result 0. Type 1 adds a view; type 0 adds an up-vote, keeps the
		// up icon and stores the per-account flag checked by the up-vote handler.
		if (result == 0) {
			if (editType == 1) {
				viewsText.setText(String.format(
						getString(R.string.postdetail_views), post.views + 1));
				post.views++;
			} else if (editType == 0) {
				upText.setText(String.valueOf(post.upCount + 1));
				post.upCount++;
				upImage.setImageResource(R.drawable.videodetail_up);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean(CloudConfig.getAccountSettings().unionId
								+ post.postId, true);
				// commit writes synchronously, so the flag is saved before the next up-vote tap
				// reads it.
				edit.commit();
			}
		}

	}

	@Override
	public void onExitFullscreen() {

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// XOR flips back the flags that onEnterFullscreen set with OR, for each API level where it
		// set them.
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= 14) {
			uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= 16) {
			uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= 18) {
			uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Restores the portrait height captured after the first layout.
		videoPlayer.getLayoutParams().height = videoHeight;
		getActionBar().show();
		findViewById(R.id.postdetail_layout_bottom).setVisibility(View.VISIBLE);

	}

	@Override
	public void onEnterFullscreen() {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		DisplayMetrics outMetrics = new DisplayMetrics();
		// getRealMetrics covers the area of the system bars, which are hidden below, so the player
		// can fill the whole display height.
		getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
		videoPlayer.getLayoutParams().height = outMetrics.heightPixels;

		getActionBar().hide();
		findViewById(R.id.postdetail_layout_bottom)
				.setVisibility(View.GONE);

		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= 14) {
			uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= 16) {
			uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= 18) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	/**
	 * Opens the remote photo viewer on the given attachment's URL, with the JSON list of every
	 * attachment for browsing.
	 */
	private void openPhoto(Attachment attachment) {
		Intent intent = new Intent();
		intent = new Intent(this,
				PhotoActivity.class);
		intent.putExtra("key_remote", true);
		intent.putExtra("key_photo_current",
				attachment.url);
		Bundle bundle = new Bundle();
		bundle.putString("key_json_string",
				buildAttachmentJson(attachments));
		intent.putExtras(bundle);
		startActivity(intent);
	}
	

	
	/**
	 * Builds one JSON object per attachment, using its URL for both name and url and fixed values
	 * for path, dir, time and sub. Returns an empty string if a JSONException occurs.
	 */
	private String buildAttachmentJson(List<Attachment> attachments) {
		JSONObject obj;

		try {
			JSONArray array = new JSONArray();
			for (Attachment item : attachments) {
				obj = new JSONObject();
				obj.put("name", item.url);
				obj.put("path", "");
				obj.put("size", item.size);
				obj.put("url", item.url);
				// Thumbnail URL uses the same query suffix that AttachmentAdapter appends for the
				// grid.
				obj.put("thunbnailUrl", item.url
						+ "?imageView/1/w/320/h/240/q/85/format/jpg");
				obj.put("dir", false);
				obj.put("time", -1);
				obj.put("sub", 0);
				array.put(obj);
			}
			return array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Grid adapter over the attachment list, showing one thumbnail per item with a view holder.
	 */
	public class AttachmentAdapter extends BaseAdapter{
		List<Attachment> attachments;
		Context context;
		
		public AttachmentAdapter(Context context,List<Attachment> attachments){
			this.attachments = attachments;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return attachments.size();
		}

		@Override
		public Object getItem(int position) {
			return attachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AttachmentViewHolder holder = null;
			// A new item view is inflated only when none is given for reuse; a reused view carries
			// its holder in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.postdetail_attachment_item, null);
				holder = new AttachmentViewHolder();
				holder.thumbView = (ImageView) convertView
						.findViewById(R.id.attachment_thumb);
				convertView.setTag(holder);
			} else {
				holder = (AttachmentViewHolder) convertView.getTag();
			}

			Attachment attachment = attachments.get(position);
			if (attachment != null) {
				// Thumbnail is the attachment URL plus the same query suffix used in
				// buildAttachmentJson, loaded through loadImage.
				loadImage(holder.thumbView, attachment.url + "?imageView/1/w/320/h/240/q/85/format/jpg");
			}
			return convertView;
		}
		
		final class AttachmentViewHolder{
			ImageView thumbView;
		}
		
	}
}

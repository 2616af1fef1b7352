/*
 * A sliding panel, inflated from share_view, that shares the current Post to Facebook, to a WeChat
 * friend, to WeChat moments, or to any app through a send intent. Each button clears the
 * CarLifeView's current view and hides the panel. setCarLifeView must be called before any tap or
 * visibility change, because the click handlers and setVisibility use carLifeView. setShareMsg
 * supplies the post and bitmap; without a post, the share buttons do nothing but hide the panel.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.car.control.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudConfig.AccountSettings;
import com.car.control.share.Post;
import com.car.control.wxapi.WXManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class ShareView extends RelativeLayout {

	private CarLifeView carLifeView;
	private Context context;
	private Bitmap bitmap;

	private Post post;

	public ShareView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public ShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.share_view, this);

		findViewById(R.id.share_send_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setVisibility(View.GONE);
						carLifeView.setCurCarLifeView(null);
					}
				});
		
		// This assumes account settings exist when the view is built. Only the button's visibility
		// depends on the Facebook check; its listener is attached either way.
		if(!CloudConfig.getAccountSettings().isFacebookAccount()) {
			findViewById(R.id.share_send_facebook).setVisibility(View.GONE);
		}
		
		findViewById(R.id.share_send_facebook).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The CarLifeView's current view is cleared before sharing, and the panel
						// is hidden afterwards, whether or not a post was set.
						carLifeView.setCurCarLifeView(null);
						if (post != null) {
							shareToFacebook();
						}
						setVisibility(View.GONE);
					}
				});
		findViewById(R.id.share_send_friend).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						carLifeView.setCurCarLifeView(null);
						if (post != null) {
							shareToWeChatFriend();
						}
						setVisibility(View.GONE);
					}
				});
		findViewById(R.id.share_send_friends).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						carLifeView.setCurCarLifeView(null);
						if (post != null) {
							shareToWeChatMoments();
						}
						setVisibility(View.GONE);
					}
				});
		findViewById(R.id.share_send_other).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						carLifeView.setCurCarLifeView(null);
						// No post check here, because shareToApp checks the post itself.
						shareToApp(null);
						setVisibility(View.GONE);
					}
				});
	}

	/**
	 * A null packageName leaves the intent unrestricted, so any app that handles ACTION_SEND can
	 * receive it. The text is the title string, the author, the to-msg string and a share link
	 * ending in the postId. When there are no account settings, the default user string stands in
	 * for the author.
	 */
	void shareToApp(String packageName) {
		AccountSettings as = CloudConfig.getAccountSettings();
		String postAuthor;
		if (as == null) {
			postAuthor = context.getString(R.string.post_share_user_default);
		} else {
			postAuthor = as.nickname;
		}
		if (post != null) {
			Intent sendIntent = new Intent();
			if( packageName != null ) {
				sendIntent.setPackage(packageName);
			}
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					context.getString(R.string.post_share_user_title)
							+ postAuthor
							+ context.getString(R.string.post_share_to_msg)
							+ "http://share.carapp.example/share.html?postid="
							+ post.postId);
			sendIntent.setType("text/plain");
			context.startActivity(sendIntent);
		}
	}

	/**
	 * The bitmap is used only by the two WeChat paths, as the page preview.
	 */
	public void setShareMsg( Post post, Bitmap bmp ) {
		this.post = post;
		bitmap = bmp;
	}
	
	public void setCarLifeView( CarLifeView view ) {
		carLifeView = view;
	}

	@Override
	public void setVisibility(int visibility) {
		// The early return stops the animations from replaying when the visibility does not
		// change. Showing plays cloudview_enter on the panel and root_cloudview_exit on
		// carLifeView; hiding does the reverse.
		if (getVisibility() == visibility)
			return;
		if (visibility == View.VISIBLE) {
			setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_enter));
			carLifeView.startAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.root_cloudview_exit));
		} else {
			setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_exit));
			carLifeView.startAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.root_cloudview_enter));
		}
		// The animation is set before super changes the visibility, so it runs with the change.
		super.setVisibility(visibility);
	}
	
	private void shareToFacebook() {
		// The description is "author: subject", and the title is the app name in 【】 brackets.
		String text = post.author + ": " + post.subject;
		String title = "【" + getContext().getString(R.string.app_name) + "】";
		ShareLinkContent content = new ShareLinkContent.Builder()
		 .setContentUrl(Uri.parse("http://share.carapp.example/share.html?postid="+post.postId))
		 .setContentTitle(title)
		 .setContentDescription(text)
		 .build();
		// The context is cast to Activity, so this view has to be created with an Activity
		// context.
		ShareDialog.show((Activity)context, content);
	}
	
	private void shareToWeChatFriend(){
		String wxUrl = "http://share.carapp.example/share.html?postid="+post.postId;
		String title = getContext().getString(R.string.app_name);
		String description = post.author + ": " + post.subject;
		
		// false sends the page to a friend chat; the moments share below passes true.
		WXManager.getInstance().shareWebPage(false, wxUrl, title, description, bitmap);
	}
	private void shareToWeChatMoments(){
		String wxUrl = "http://share.carapp.example/share.html?postid="+post.postId;
		String description = post.author + ": " + post.subject;
		// Unlike the friend share, the moments title also carries the description after the
		// bracketed app name.
		String title = "【" + getContext().getString(R.string.app_name) + "】"+description;

		
		WXManager.getInstance().shareWebPage(true, wxUrl, title, description, bitmap);
	
	}
}

/*
 * A sliding share panel that sits over a PhoneFilesView and sends the files given to setShareData
 * through ShareHelper, with one button per target. The host must call setPhoneFilesView before the
 * panel changes visibility or any button is clicked, since the visibility animation and every
 * click handler use that view. Most handlers leave select mode, hide the panel through the host,
 * and then start the share with the stored type and file list.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.car.common.util.FileTypes;
import com.car.control.ControlUtils;
import com.car.control.PhoneFilesView;
import com.car.control.R;
import com.car.control.cloud.MapTrackView;
import com.car.control.share.ShareHelper;

import java.io.File;
import java.util.ArrayList;

public class PhoneShareView extends RelativeLayout {

	public PhoneShareView(Context context) {
		super(context);
		initView();
	}

	public PhoneShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PhoneShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * shareType must not be null, because equals is called on it. A type matching neither
	 * getMimeType(2) nor getMimeType(1) leaves every button's visibility as it was.
	 */
	public void setShareData(String shareType, ArrayList<File> files) {
		this.shareType = shareType;
		this.shareFiles = files;
		if (shareType.equals(FileTypes.getMimeType(2))) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(GONE);
			// The YouTube button is only shown again in the Google (overseas) edition. Otherwise it
			// keeps its current visibility.
			if (MapTrackView.isGoogleMap(getContext())) {
				findViewById(R.id.phoneshare_send_youtube).setVisibility(VISIBLE);
			}
		} else if (shareType.equals(FileTypes.getMimeType(1))) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(VISIBLE);
			findViewById(R.id.phoneshare_send_youtube).setVisibility(GONE);
		}
	}

	public void shareToFacebook() {
		shareToApp("com.facebook.katana");
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		assert inflater != null;
		inflater.inflate(R.layout.phone_share_view, this);
		
		// Cancel only leaves select mode and hides the panel through the host, without sharing
		// anything.
		findViewById(R.id.phoneshare_send_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				phoneFilesView.hideShareView();
			}
		});
		// Unlike the other targets, this handler hides the panel with its own setVisibility(GONE)
		// and clears the host's current view before sharing.
		findViewById(R.id.phoneshare_send_carlife).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				setVisibility(GONE);
				phoneFilesView.setCurPhoneFilesView(null);
				shareToCarlife();
			}
		});
		
		// Hidden when ControlUtils reports the feature disabled, so the click listener above never
		// fires then.
		if (!ControlUtils.isCarLifeEnabled()) {
			findViewById(R.id.phoneshare_send_carlife).setVisibility(GONE);
		}

		// The phoneshare_send_facebook and phoneshare_send_youtube buttons get click listeners
		// only in this branch. In other editions they keep whatever visibility the layout gives
		// them and have no handler from this class.
		if (MapTrackView.isGoogleMap(getContext())) {
			findViewById(R.id.phoneshare_send_facebook).setVisibility(VISIBLE);
			findViewById(R.id.phoneshare_send_facebook).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					phoneFilesView.setSelectMode(false);
					phoneFilesView.hideShareView();
					shareToFacebook();
				}
			});
			
			findViewById(R.id.phoneshare_send_youtube).setVisibility(VISIBLE);
			findViewById(R.id.phoneshare_send_youtube).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					phoneFilesView.setSelectMode(false);
					phoneFilesView.hideShareView();
					shareToYoutube();
				}
			});
		}
		
		findViewById(R.id.phoneshare_send_friend).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				phoneFilesView.hideShareView();
				shareToFriend();
			}
		});
		findViewById(R.id.phoneshare_send_friends).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				phoneFilesView.hideShareView();
				shareToFriends();
			}
		});
		// Here the share starts before the host hides the panel, the reverse of the order used by
		// the other buttons.
		findViewById(R.id.phoneshare_send_other).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				shareToOther();
				phoneFilesView.hideShareView();
			}
		});
	}

	private PhoneFilesView phoneFilesView;

	public void setPhoneFilesView(PhoneFilesView phoneFilesView) {
		this.phoneFilesView = phoneFilesView;
	}

	/**
	 * Returning early when the visibility is unchanged keeps repeated calls from replaying the
	 * slide animations. Showing the panel slides it in while the host view plays its exit
	 * animation, and hiding it does the reverse.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (getVisibility() == visibility)
			return;

		if (visibility == VISIBLE) {
			setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter));
			phoneFilesView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit));
		} else {
			setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit));
			phoneFilesView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter));
		}
		super.setVisibility(visibility);
	}

	/**
	 * Stays at getMimeType(0) until setShareData runs, and each share method passes it on as it
	 * stands.
	 */
	private String shareType = FileTypes.getMimeType(0);

	/**
	 * Stays null until setShareData supplies a list, so a share started before that passes null on
	 * to ShareHelper.
	 */
	private ArrayList<File> shareFiles = null;

	private void shareToCarlife() {
		ShareHelper.shareToInternalActivity(getContext(), shareFiles, shareType);
	}

	private void shareToFriend() {
		ShareHelper.shareToWeChat(getContext(), shareFiles, shareType);
	}

	private void shareToFriends() {
		ShareHelper.shareToTimeline(getContext(), shareFiles, shareType);
	}

	private void shareToOther() {
		// A null package name leaves the choice of target up to ShareHelper.shareToPackage.
		shareToApp(null);
	}

	private void shareToApp(String packageName) {
		ShareHelper.shareToPackage(getContext(), packageName, shareFiles, shareType);
	}

	private void shareToYoutube() {
		ShareHelper.shareToYouTube(getContext(), shareFiles, shareType);
	}
}

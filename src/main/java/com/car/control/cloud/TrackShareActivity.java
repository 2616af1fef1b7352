/*
 * Offers several ways to share one file whose Uri arrives in the launching intent's EXTRA_STREAM.
 * Each button starts a different route that hands on the stored shareUri. These routes are the
 * in-app SendPhotoActivity, two explicit WeChat activities, the Facebook share dialog and the
 * system chooser. Which buttons show depends on the account type and whether CarLife is enabled.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.car.common.util.FileTypes;
import com.car.control.BaseActivity;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.share.SendPhotoActivity;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class TrackShareActivity extends BaseActivity {
	/**
	 * Set once in onCreate and read by every share route.
	 */
	private Uri shareUri;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_share);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.share_trace_title));
		}

		Intent i = getIntent();
		shareUri = (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM);
		Log.i("CarSvc_TrackShareActivity", "uri = " + shareUri);
		// finish() does not stop this method, so the buttons are still wired up after a missing
		// Uri is logged.
		if (shareUri == null) {
			Log.e("CarSvc_TrackShareActivity", "can not get uri");
			finish();
		}


		findViewById(R.id.photo_send_carlife).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToCarlife();
				
			}
		});
		
		findViewById(R.id.photo_send_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWeChat();
				
			}
		});
		
		findViewById(R.id.photo_send_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWeChatMoments();
				
			}
		});
		
		findViewById(R.id.photo_send_other).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToOtherApps();
				
			}
		});
		
		findViewById(R.id.photo_send_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});

		findViewById(R.id.photo_send_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToFacebook();

			}
		});

		// A Facebook account shows the Facebook button and hides CarLife. Any other account hides
		// Facebook.
		if(!CloudConfig.getAccountSettings().isFacebookAccount()){
			findViewById(R.id.photo_send_facebook).setVisibility(View.GONE);
		}else{
			findViewById(R.id.photo_send_carlife).setVisibility(View.GONE);
		}

		// This runs after the account check, so CarLife shows only for a non-Facebook account with
		// CarLife enabled.
		if(!ControlUtils.isCarLifeEnabled())
			findViewById(R.id.photo_send_carlife).setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}

		return true;
	}


	/**
	 * Sends an ACTION_SEND intent straight to SendPhotoActivity, using the same FileTypes MIME
	 * type as the other intent routes. A launch failure is only printed, and the user stays on
	 * this screen.
	 */
	private void shareToCarlife(){
		Intent intent = new Intent(TrackShareActivity.this,SendPhotoActivity.class);
		intent.setType(FileTypes.getMimeType(1));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, shareUri);
		try{
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Wraps shareUri as the image URL of a single SharePhoto. The Facebook SDK dialog then does
	 * the posting.
	 */
	private void shareToFacebook() {
		List<SharePhoto> photos = new ArrayList<SharePhoto>();
		photos.add(new SharePhoto.Builder().setImageUrl(shareUri).build());
		SharePhotoContent content = new SharePhotoContent.Builder().addPhotos(photos).build();
		ShareDialog.show(this,content);
	}


	/**
	 * The explicit ComponentName targets one activity in the com.tencent.mm package. If that
	 * package is absent, startActivity throws and the exception is only printed. The description
	 * is supplied both as "Kdescription" and EXTRA_TEXT.
	 */
	private void shareToWeChat(){
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(comp);
		intent.setType(FileTypes.getMimeType(1));
		intent.putExtra("Kdescription",getString(R.string.carlife_photo_video));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, shareUri);
		try{
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same intent as shareToWeChat but aimed at the ShareToTimeLineUI activity of the same
	 * package.
	 */
	private void shareToWeChatMoments(){
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setType(FileTypes.getMimeType(1));
		intent.putExtra("Kdescription", getString(R.string.carlife_photo_video));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, shareUri);
		try{
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	private void shareToOtherApps(){
		Intent shareIntent = new Intent();
		// setAction is called twice and the later ACTION_SEND replaces this value, so a
		// single-stream send goes to the chooser.
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType(FileTypes.getMimeType(1));
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
		try{
			// The chooser lets the user pick any app that accepts this MIME type and stream,
			// titled with the share_flie string.
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_flie)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

/*
 * Shows the app's about screen with its version and a share panel that slides in over the about
 * view inside the same activity. The share button swaps the two views with animations and retitles
 * the action bar, and onBackPressed reverses that before it lets the activity close. Each share
 * option builds an intent or calls the WeChat manager with a fixed home page URL, and failures to
 * start the target are caught and only printed. A separate button opens one of two fixed pages in
 * a browser, chosen by login or cloud access state.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.wxapi.WXManager;

public class AboutActivity extends BaseActivity {

	private View aboutView;
	private View shareView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.setting_about), getString(R.string.setting_fragment));
		}
		
		TextView version = (TextView) findViewById(R.id.app_about_detail);
		// getAppVersion returns an empty string on failure, so the label then shows the title
		// followed by a space.
		version.setText(getString(R.string.title_about) + " " + getAppVersion());
		
		// aboutView and shareView are assigned further down in onCreate, which finishes before any
		// click can run, so this handler sees both views set.
		findViewById(R.id.setting_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareView.setAnimation(AnimationUtils.loadAnimation(AboutActivity.this,R.anim.cloudview_enter));
				aboutView.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this,R.anim.root_cloudview_exit));
				shareView.setVisibility(View.VISIBLE);
		    	setActionBarMidtitleAndUpIndicator(v, getString(R.string.post_image_video_share));
			}
		});

		findViewById(R.id.setting_view_main_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address depends on the account state at tap time: either login or cloud
				// access picks the first page, otherwise the second.
				Uri uri = Uri.parse((CloudConfig.getAccountSettings().isLoggedIn() || CloudConfig.getAccountSettings().hasCloudAccess() ?
						"http://portal.example" : "http://home.example"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AboutActivity.this.startActivity(intent);
			}
		});
		
		aboutView = findViewById(R.id.about_view);
		shareView = findViewById(R.id.share_view);
		
		findViewById(R.id.setting_fb_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareToApp("http://home.example", "com.facebook.katana");
			}
		});
		// This send option is hidden unless the account settings report that account type; its
		// handler stays attached either way.
		if(!CloudConfig.getAccountSettings().isFacebookAccount()){
			findViewById(R.id.setting_fb_send).setVisibility(View.GONE);
		}
		
		findViewById(R.id.setting_weixin_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(CloudConfig.getAccountSettings().isFacebookAccount()){
					shareByWeChat("http://home.example");
				}else{
					shareByWeChat("http://home.example");
				}
			}
		});
		findViewById(R.id.setting_qq_friend_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(CloudConfig.getAccountSettings().isFacebookAccount()){
					shareByQq("http://home.example");
				}else{
					shareByQq("http://home.example");
				}
			}
		});
		findViewById(R.id.setting_short_msg_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(CloudConfig.getAccountSettings().isFacebookAccount()){
					sendSms("http://home.example");
				}else{
					sendSms("http://home.example");
				}
			}
		});
		findViewById(R.id.setting_other_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(CloudConfig.getAccountSettings().isFacebookAccount()){
					shareByOther("http://home.example");
				}else{
					shareByOther("http://home.example");
				}
			}
		});
		findViewById(R.id.setting_cancel_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel goes through onBackPressed, so it closes the share panel the same way the
				// back key does.
				onBackPressed();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so no other menu handler sees the selection.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// While the share panel is visible, back plays the reverse animations, hides it and
		// restores the about title instead of finishing.
		if(shareView.getVisibility() == View.VISIBLE){
			shareView.setAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.cloudview_exit));
			aboutView.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.root_cloudview_enter));
			shareView.setVisibility(View.GONE);
	    	setActionBarMidtitleAndUpIndicator(AboutActivity.this, getString(R.string.setting_about));
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Reads versionName from the package manager; any exception leaves the empty default.
	 */
	private String getAppVersion() {
		String verName = "";
		try {
			verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return verName;
	}
	
	private void shareByWeChat(String url) {
	    String title = getString(R.string.app_name);
	    String content = getString(R.string.tip_app);
	    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	    // The app name, tip text and launcher icon go to the WeChat manager as a web page share;
	    // the false flag is passed as is.
	    WXManager.getInstance().shareWebPage(false, url, title, content, bitmap);
	}
	
	private void sendSms(String url){
		// The text is app name, tip and URL joined as "name,tip:url" and passed in the sms_body
		// extra with no recipient set.
		String smsBody = getString(R.string.app_name) + "," + getString(R.string.tip_app) + ":" + url;
	    Uri smsToUri = Uri.parse("smsto:");
	    Intent mIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
	    mIntent.putExtra("sms_body", smsBody);
	    mIntent.setType("vnd.android-dir/mms-sms");
	    try {
			startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void shareByQq(String url){
		String msg = getString(R.string.app_name) + "," + getString(R.string.tip_app) + ":" + url;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setType("text/plain");
        try {
        	// The intent targets one fixed component, so when that app is missing startActivity
        	// throws and the exception is only printed.
        	intent.setClassName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void shareByOther(String url){
		shareToApp(url, null);
	}
	
	/**
	 * A null pkgName leaves the chooser open to every app that accepts plain text; otherwise only
	 * that package is offered. The URL is the body and the app name with tip is the subject.
	 */
	private void shareToApp(String url, String pkgName){
		Intent intent = new Intent(Intent.ACTION_SEND);
		if(pkgName != null){
			intent.setPackage(pkgName);
		}
        intent.setType("text/plain");
        String title = getString(R.string.app_name) + "," + getString(R.string.tip_app);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        if(title != null) {
        	intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        try {
        	startActivity(Intent.createChooser(intent, getString(R.string.post_image_video_share)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

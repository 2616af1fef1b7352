/*
 * Shows the launch screen, then opens the next activity. When AdManager returns a "splash" ad, the
 * ad view counts down for its duration. onFinish, reached through the CountdownListener, may
 * report the play and then opens the login or main screen. Without an ad, a fade-and-slide intro
 * followed by a slight zoom of a second image leads straight to CarControlActivity. Back presses
 * are ignored.
 */
package com.car.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.car.ad.AdItem;
import com.car.ad.AdManager;
import com.car.control.ad.ADCountTimeView;
import com.car.control.ad.SplashADView;
import com.car.control.cloud.CloudConfig;

public class SplashActivity extends BaseActivity implements
		ADCountTimeView.CountdownListener {
	ImageView welcomeImage;
	private boolean skipped = false;

	private Handler handler = new Handler();
	private SplashADView adView;
	private AdItem adConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// A downloaded ad for the splash position replaces the animation below with its countdown.
		adView = (SplashADView) findViewById(R.id.splash_ad);
		adConfig = AdManager.getInstance().getAd("splash");
		if (adConfig != null) {
			adView.setVisibility(View.VISIBLE);
			adView.setADItem(adConfig);
			// duration is in seconds, so 5 gives 5000 ms. The long literal keeps the product in
			// long arithmetic.
			adView.startCountdown(adConfig.duration * 1000L, this);
			// Returning here leaves welcomeImage unset, and the intro animation is never built.
			return;
		}

		welcomeImage = (ImageView) findViewById(R.id.welcome);
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator a1 = ObjectAnimator.ofFloat(welcomeImage, "alpha", 0,
				1f);
		// Keyframes 400, 0, 100, 0 slide the image in from the right, push it back out by 100 px
		// and settle it over one second.
		ObjectAnimator a2 = ObjectAnimator.ofFloat(welcomeImage,
				"translationX", 400, 0, 100, 0);
		a1.setDuration(500);
		a2.setDuration(1000);
		a2.setInterpolator(new DecelerateInterpolator());

		// The slide starts when the 500 ms fade ends, so the second stage begins about 1.5 s after
		// launch.
		animatorSet.play(a2).after(a1);
		animatorSet.start();

		a2.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				View splash02View = findViewById(R.id.splash02_view);
				splash02View.setAnimation(AnimationUtils.loadAnimation(
						SplashActivity.this, R.anim.alpha_show));
				splash02View.setVisibility(View.VISIBLE);
				ImageView img = (ImageView) findViewById(R.id.splash02_image);
				AnimatorSet as = new AnimatorSet();

				ObjectAnimator a1 = ObjectAnimator
						.ofFloat(img, "scaleX", 1f, 1.008f);
				a1.setDuration(2000);
				// Only the scaleX animator has the end listener. Both animators run 2000 ms
				// together, so its end marks the end of the zoom.
				a1.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						finish();
						Intent i = new Intent(SplashActivity.this,
								CarControlActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.alpha_show,
								R.anim.alpha_dismiss);
					}
				});

				 ObjectAnimator a = ObjectAnimator.ofFloat(img, "scaleY", 1f,
				 1.003f);
				 a.setDuration(2000);
				 as.play(a1).with(a);
				as.start();
			}
		});

	}

	@Override
	public void onFinish() {
		int clicked = adView.getClicked();
		// The play is reported only when getClicked returns 0.
		if (clicked == 0) {
			// 上报广告播放结果
			AdManager.getInstance().reportPlay(adConfig.adId, clicked);
		}

		// Finishing here keeps the splash out of the back stack of whichever screen opens below.
		// Unlike this path, the animation path never checks the login state.
		finish();

		// The login screen opens only when neither the account settings nor guest mode shows a
		// login; otherwise the main screen does.
		if (!CloudConfig.getAccountSettings().isLoggedIn()
				&& !CloudConfig.guestMode) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			startActivity(new Intent(this, CarControlActivity.class));
		}

	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (adConfig != null && adConfig.skip == 0) {
			// Integer division truncates, so 4600 ms left shows "4S". The text updates only when
			// skip is 0.
			adView.setSkipText(millisUntilFinished / 1000 + "S");
		}

	}

	@Override
	public void onCountStart() {
	}

	/**
	 * Left empty so that Back cannot leave the splash during the countdown or the animation.
	 */
	@Override
	public void onBackPressed() {
	}
}

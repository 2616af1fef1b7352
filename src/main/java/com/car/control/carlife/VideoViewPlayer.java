/*
 * A compound video player around a VideoView, with a seek bar, position and duration labels, a
 * play overlay, a play/pause toggle, a fullscreen button, a buffering indicator and a thumbnail.
 * Child views are looked up on the first play() or prepare(), so one of those must come before
 * setThumb, touches or clicks. Progress runs on Handler message 2: onPrepared or a play tap
 * schedules it, and it reschedules itself every second until playback stops. Completion and error
 * reset the controls, and fullscreen changes are delegated to a FullscreenListener.
 */
package com.car.control.carlife;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.car.control.R;

public class VideoViewPlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, 
				MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener, 
				SeekBar.OnSeekBarChangeListener {

	private String TAG = VideoViewPlayer.class.getName();

	private VideoView videoView;

	private SeekBar progressBar;

	private TextView durationText;

	private TextView timeText;

	private View playButton;

	private ToggleButton playPauseButton;

	private Button fullscreenButton;

	private View bottomBar;

	private View progressIndicator;

	private ImageView thumb;

	private FullscreenListener fullscreenListener;

	// Message 2 refreshes the playback position once a second while playing
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				// Positions are in milliseconds. The seek bar's max is the duration in
				// milliseconds, so the position maps straight onto its progress.
				timeText.setText(formatTime(videoView.getCurrentPosition()));
				progressBar.setProgress(videoView.getCurrentPosition());
				// The tick is queued before the play check; when playback has stopped,
				// removeMessages cancels that tick, so the loop ends on the first tick after a
				// pause or stop.
				handler.sendEmptyMessageDelayed(2, 1000);
				if(isPlaying()) {
					playPauseButton.setChecked(true);
					playButton.setVisibility(View.GONE);
				} else {
					playPauseButton.setChecked(false);
					playButton.setVisibility(View.VISIBLE);
					handler.removeMessages(2);
				}
			}
		}
	};

	public interface FullscreenListener {
		public void onEnterFullscreen();

		public void onExitFullscreen();
	}

	public void setOnPlayerListener(FullscreenListener listener) {
		fullscreenListener = listener;
	}

	/**
	 * Only the XML constructor exists. Children are not looked up here; initViews does that later.
	 */
	public VideoViewPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	@SuppressLint("NewApi")
	private void initViews() {
		// A null videoView marks the views as not yet looked up, so repeated play or prepare calls
		// do not re-register the listeners.
		if (videoView == null) {
			videoView = (VideoView) findViewById(R.id.videoView);
			videoView.setOnPreparedListener(this);
			videoView.setOnInfoListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			progressBar = (SeekBar) findViewById(R.id.player_seekbar);
			progressBar.setOnSeekBarChangeListener(this);
			playButton = findViewById(R.id.play);
			playButton.setOnClickListener(this);
			timeText = (TextView) findViewById(R.id.time);
			durationText = (TextView) findViewById(R.id.duration);
			playPauseButton = (ToggleButton) findViewById(R.id.play_pause);
			playPauseButton.setOnClickListener(this);

			fullscreenButton = (Button) findViewById(R.id.fullscreen);
			fullscreenButton.setOnClickListener(this);
			bottomBar = findViewById(R.id.bottombar);
			progressIndicator = findViewById(R.id.progress_indicator);
			thumb = (ImageView)findViewById(R.id.videoview_thumb);
		}
	}
	
	public ImageView getThumb() {
		return thumb;
	}
	
	/**
	 * Playback starts at once. The progress loop begins in onPrepared, once the duration is known.
	 */
	public void play(Uri uri) {
		initViews();
		videoView.setVideoURI(uri);
		videoView.start();
		thumb.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
	}
	
	/**
	 * The URI is loaded without starting, and the thumbnail shows until a play tap hides it.
	 */
	public void prepare( Uri uri ) {
		initViews();
		videoView.setVideoURI(uri);
		progressIndicator.setVisibility(View.GONE);
		thumb.setVisibility(View.VISIBLE);
	}
	
	/**
	 * thumb is null until play or prepare has run initViews.
	 */
	public void setThumb( Bitmap bmp ) {
		thumb.setImageBitmap(bmp);
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}
	
	public void stop() {
		videoView.stopPlayback();
	}
	
	private void showBottomBar() {
		bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void hideBottomBar() {
		bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
		bottomBar.setVisibility(View.GONE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The error is handled like completion: the loop stops and the controls return to the
		// start state.
		resetPlayback();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		resetPlayback();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "" + what + ":" + extra);
		// 701: buffering started, 702: buffering ended, 3: rendering started
		if (what == 701) {
			TextView percentText = (TextView) progressIndicator
					.findViewById(R.id.loading_video_percent);
			// An extra of 0 shows no text; otherwise it is shown as a percentage, for example 35
			// becomes "35%".
			percentText.setText(extra == 0 ? "" : "" + extra + "%");
			progressIndicator.setVisibility(View.VISIBLE);
		} else if (what == 702 || what == 3) {
			progressIndicator.setVisibility(View.GONE);
		}

		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Setting the max to the duration in milliseconds makes seek bar progress equal the
		// playback position.
		progressBar.setMax(mp.getDuration());
		durationText.setText(formatTime(mp.getDuration()));
		scheduleProgressUpdate();
	}

	private void scheduleProgressUpdate() {
		// The first tick comes after 10 ms, so the controls update almost at once.
		handler.sendEmptyMessageDelayed(2, 10);
	}

	private void resetPlayback() {
		// Pending ticks are removed first, so a queued tick cannot overwrite the reset position.
		handler.removeMessages(2);
		timeText.setText(formatTime(0));
		progressBar.setProgress(0);
		playButton.setVisibility(View.VISIBLE);
		playPauseButton.setChecked(false);
		progressIndicator.setVisibility(View.GONE);
	}

	/**
	 * t is in milliseconds. For example, 3,725,000 gives s = 3725, seconds 5, minutes 2, hours 1
	 * and "1:02:05", while 65,000 gives "01:05".
	 */
	public static String formatTime(long t) {
		int s = (int) t / 1000;
		int seconds = s % 60;
		int min = s / 60;
		int minutes = min % 60;
		int hours = min / 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return String.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Only ACTION_DOWN toggles the bottom bar; other events go to the default touch handling.
		if (ev.getAction() != MotionEvent.ACTION_DOWN)
			return super.onTouchEvent(ev);
		if (bottomBar.getVisibility() == View.VISIBLE) {
			hideBottomBar();
		} else {
			showBottomBar();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The overlay is hidden by the next progress tick, once isPlaying is true.
		case R.id.play:
			videoView.start();
			scheduleProgressUpdate();
			thumb.setVisibility(View.GONE);
			break;
		case R.id.play_pause:
			// ToggleButton flips its checked state before calling onClick, so isChecked is the new
			// state: checked means play.
			if (playPauseButton.isChecked()) {
				videoView.start();
				thumb.setVisibility(View.GONE);
			} else {
				videoView.pause();
			}
			// The loop is scheduled after pause too; its tick sees playback stopped, shows the
			// overlay and ends the loop.
			scheduleProgressUpdate();
			break;
		case R.id.fullscreen:
			if (fullscreenListener == null)
				break;
			// The icon and callback are chosen from the Activity's requested orientation at the
			// time of the tap: landscape leaves fullscreen, anything else enters it. The view keeps
			// no fullscreen state of its own, and v must belong to an Activity.
			boolean isFullscreen = ((Activity) v.getContext())
					.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			if (isFullscreen) {
				// The icon set here is the one for the state being entered.
				fullscreenButton.setBackgroundResource(R.drawable.btn_fullscreen);
				fullscreenListener.onExitFullscreen();
			} else {
				fullscreenButton.setBackgroundResource(R.drawable.btn_smallscreen);
				fullscreenListener.onEnterFullscreen();
			}
			break;
		}
	}

	/**
	 * Seeking happens only when the drag ends, not while the thumb moves.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress is in milliseconds, because the max was set to the duration.
		int progress = seekBar.getProgress();

		if (videoView != null) {
			videoView.seekTo(progress);
		}
	}

}

/*
 * Plays an audio file in a loop held to the range chosen on a ClipAudioBar and shows the start
 * time and total duration as text. setClipAudioFile prepares the player asynchronously; once
 * prepared, playback starts, the bar gets the duration, and a self-repeating handler message
 * checks the position every second and jumps back to the start when it leaves the range. The bar
 * reports range changes and handle releases through the listener methods, and release stops both
 * the player and the polling.
 */
package com.car.control.share;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.control.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class ClipAudioView extends RelativeLayout implements ClipAudioBar.TimeChangeListener {

	/**
	 * Set to null by release; the listeners and handler check it before use.
	 */
	private MediaPlayer player;
	private ClipAudioBar audioBar;
	private TextView startTimeText;
	private TextView totalTimeText;
	private File audioFile;
	/**
	 * Selected range in milliseconds from onRangeChanged; endTime 0 means no range yet and turns
	 * off the range check.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private long duration;

	/**
	 * Bound to the thread that creates the view; each message schedules the next one a second
	 * later, playing or not, until release removes them.
	 */
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x110) {
				if (player != null && player.isPlaying() && endTime != 0) {
					long position = player.getCurrentPosition();
					// Leaving the range in either direction seeks back to startTime, so the
					// selection repeats.
					if (position < startTime) {
						player.seekTo((int) startTime);
						position = startTime;
					}
					if (position > endTime) {
						player.seekTo((int) startTime);
						position = startTime;
					}

					audioBar.setProgressTime(position);
				}
				removeMessages(0x110);
				sendEmptyMessageDelayed(0x110, 1000);
			}

		}
	};

	public ClipAudioView(Context context) {
		super(context);
		initView();
	}

	public ClipAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ClipAudioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void setClipAudioFile(File file) {
		audioFile = file;
		// The player and its listeners are made once; later calls reset it so a new data source
		// can be set.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							player.start();
							progressHandler.removeMessages(0x110);
							progressHandler.sendEmptyMessage(0x110);
							// MediaPlayer gives milliseconds; setTimeLength may call back into
							// onRangeChanged with a new range.
							duration = player.getDuration();
							audioBar.setTimeLength(duration);
							DecimalFormat df = new DecimalFormat();
							df.applyPattern("0.0");

							String time = getContext().getString(
									R.string.clip_audio_duration);
							String sec = getContext().getString(
									R.string.short_second);

							// With the pattern 0.0 a duration of 12345 ms shows as 12.3 plus the
							// seconds suffix.
							totalTimeText.setText(time
									+ ": "
									+ df.format((float) (duration / 1000.0f))
									+ sec);
						}
					});

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// A completion after release is ignored; otherwise playback restarts at
					// startTime.
					if (player==null)return;
					player.seekTo((int) startTime);
					player.start();
				}
			});
		} else {
			player.reset();
		}
		// Failures are only printed, leaving the player unprepared so onPrepared never runs.
		try {
			player.setDataSource(audioFile.getAbsolutePath());
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void release() {
		if (player != null) {
			// Reset before release; the null marks the player as gone for the callbacks and a
			// later setClipAudioFile.
			player.reset();
			player.release();
			player = null;
		}

		progressHandler.removeMessages(0x110);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public void onRangeChanged(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("0.0");

		String time = getContext()
				.getString(R.string.clip_audio_startpos);
		String sec = getContext().getString(R.string.short_second);

		// Only the start time is shown; endTime is kept for the range check.
		startTimeText.setText(time + ": "
				+ df.format((float) (startTime / 1000.0f)) + sec);
	}

	@Override
	public void onLeftTouched() {
		// Releasing a handle seeks to that edge and moves the marker there.
		if (player != null) {
			player.seekTo((int) startTime);
			audioBar.setProgressTime(startTime);
		}
	}

	@Override
	public void onRightTouched() {
		if (player != null) {
			player.seekTo((int) (endTime));
			audioBar.setProgressTime(endTime);
		}
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout into this view and makes it the bar's listener so range changes
		// reach the player.
		inflater.inflate(R.layout.clip_audio_view, this);

		startTimeText = (TextView) findViewById(R.id.clip_audio_time);
		totalTimeText = (TextView) findViewById(R.id.total_audio_time);

		audioBar = (ClipAudioBar) findViewById(R.id.clip_audio_bar);
		audioBar.setOnTimeChangeListener(this);
	}

}

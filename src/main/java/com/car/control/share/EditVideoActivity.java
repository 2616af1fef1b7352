/*
 * Takes the shared video URI, accepts only file URIs, and reads the duration to set a first range
 * of up to 30 s. It then plays the video and keeps start and end from ClipBarView callbacks.
 * Picking music runs MusicScanerActivity for a result, and the chosen path is shown in
 * ClipAudioView. Next packs the range, the keep-sound flag and, when music was chosen, its path
 * and bounds into extras for SendVideoActivity. A successful send closes this screen as well.
 */
package com.car.control.share;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.car.control.BaseActivity;
import com.car.control.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * First step of posting a clip, reached by sharing a video to the car-life forum: picks the part
 * of the video to post (3 to 30 s, on ClipBarView), whether to keep its sound, and optional
 * background music from MusicScanerActivity with its start point (ClipAudioView). Next hands all
 * of it to SendVideoActivity, which processes and uploads the clip.
 */
public class EditVideoActivity extends BaseActivity implements ClipBarView.ClipBarTimeListener {
	private static final String TAG = "CarSvc_EditVideoAct";
	/**
	 * Request codes that tell onActivityResult which launched screen is answering.
	 */
	private static final int REQUEST_MUSIC = 1;
	private static final int REQUEST_SEND = 2;
	/** Longest clip ClipBarView lets the user select. */
	private static final long MAX_CLIP_MS = 30000;

	private Uri videoUri;
	private VideoView videoView;
	private ClipBarView clipBar;
	private TextView rangeText;
	private CheckBox keepAudioCheck;
	private ClipAudioView clipAudioView;
	private String mixAudio = null;
	/** Selected part of the video in ms; until ClipBarView reports, its first 30 s. */
	private long startTime = 0;
	private long endTime = MAX_CLIP_MS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video);
		if (getActionBar() != null) {
			BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.edit_video_title));
		}

		videoUri = sharedUri(getIntent());
		// Only file URIs pass, because readDuration opens the URI's path as a file path.
		if (videoUri == null || !"file".equals(videoUri.getScheme())) {
			Log.e(TAG, "no video file in " + getIntent());
			Toast.makeText(this, R.string.msg_input_unsupport_type, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		rangeText = (TextView) findViewById(R.id.edit_video_range);
		clipBar = (ClipBarView) findViewById(R.id.edit_video_clipbar);
		clipBar.setOnTimeChangeListener(this);
		long duration = readDuration(videoUri.getPath());
		// When the duration can't be read, endTime stays at 30 s until ClipBarView reports.
		// Example: a 12 s video gives 0 to 12 s, and a 90 s video gives 0 to 30 s.
		if (duration > 0) {
			endTime = Math.min(duration, MAX_CLIP_MS);
		}
		showRange();

		videoView = (VideoView) findViewById(R.id.edit_video_view);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The bar is laid out by now; it resets the selection and reports it.
				clipBar.setTimeLength(mp.getDuration());
				videoView.seekTo((int) startTime);
				videoView.start();
			}
		});
		videoView.setVideoURI(videoUri);

		keepAudioCheck = (CheckBox) findViewById(R.id.edit_video_keep_audio);
		clipAudioView = (ClipAudioView) findViewById(R.id.edit_video_clip_audio);
		findViewById(R.id.edit_video_music).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen file comes back as the data URI of the result, handled under
				// REQUEST_MUSIC.
				startActivityForResult(new Intent(EditVideoActivity.this, MusicScanerActivity.class), REQUEST_MUSIC);
			}
		});
		findViewById(R.id.edit_video_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendVideo();
			}
		});
	}

	/** The video of an ACTION_SEND, or the first of an ACTION_SEND_MULTIPLE. */
	private static Uri sharedUri(Intent intent) {
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			// Only the first of several shared URIs is used, and an empty or missing list means no
			// video.
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			return uris == null || uris.isEmpty() ? null : uris.get(0);
		}
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// EXTRA_STREAM wins, and the intent's data is the fallback for intents that carry the
		// video there.
		return uri != null ? uri : intent.getData();
	}

	private static long readDuration(String path) {
		// Any failure, including a non-numeric duration, gives 0, which onCreate treats as
		// unknown. release runs in finally either way, and its own failure is only logged.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return value == null ? 0 : Long.parseLong(value);
		} catch (RuntimeException e) {
			Log.w(TAG, "no duration for " + path, e);
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Log.w(TAG, "release", e);
			}
		}
	}

	/**
	 * Times travel as longs in ms. The mix_audio extras are added only when music was chosen, so
	 * their absence means no music.
	 */
	private void sendVideo() {
		Intent intent = new Intent(this, SendVideoActivity.class);
		intent.setData(videoUri);
		intent.putExtra("start_time", startTime);
		intent.putExtra("end_time", endTime);
		intent.putExtra("keep_audio", keepAudioCheck.isChecked());
		if (mixAudio != null) {
			intent.putExtra("mix_audio", mixAudio);
			intent.putExtra("mix_audio_start", clipAudioView.getStartTime());
			intent.putExtra("mix_audio_end", clipAudioView.getEndTime());
		}
		startActivityForResult(intent, REQUEST_SEND);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves any earlier music choice in place.
		if (requestCode == REQUEST_MUSIC && resultCode == RESULT_OK && data != null && data.getData() != null) {
			mixAudio = data.getData().getPath();
			clipAudioView.setVisibility(View.VISIBLE);
			clipAudioView.setClipAudioFile(new File(mixAudio));
		} else if (requestCode == REQUEST_SEND && resultCode == RESULT_OK) {
			// The clip is posted.
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null when onCreate ended early on an unusable intent; the same check in onDestroy covers
		// that case.
		if (videoView != null) {
			videoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (clipAudioView != null) {
			clipAudioView.release();
		}
		if (videoView != null) {
			videoView.stopPlayback();
		}
	}

	private void showRange() {
		// Locale.US keeps a dot as the decimal sign: 2500 and 12000 ms show as 2.5 and 12.0, each
		// followed by the short_second text.
		rangeText.setText(String.format(Locale.US, "%.1f%s - %.1f%s", startTime / 1000f,
				getString(R.string.short_second), endTime / 1000f, getString(R.string.short_second)));
	}

	@Override
	public void onRangeChanged(long startTime, long endTime) {
		// Both bounds are taken as the bar reports them, with no clamp to MAX_CLIP_MS here.
		this.startTime = startTime;
		this.endTime = endTime;
		showRange();
	}

	@Override
	public void onLeftTouched() {
		// Touching a handle previews that end of the selection by seeking the video to it.
		videoView.seekTo((int) startTime);
	}

	@Override
	public void onRightTouched() {
		videoView.seekTo((int) endTime);
	}
}

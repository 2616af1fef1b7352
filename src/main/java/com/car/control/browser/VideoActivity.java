/*
 * Plays one video URI in a VideoView with the standard media controller, showing a status line
 * while loading and on failure. Playback starts from the prepared callback, pauses with the
 * activity and is stopped when the activity is destroyed.
 */
package com.car.control.browser;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.car.control.BaseActivity;
import com.car.control.R;

/**
 * A plain player for the video given as the intent's data: a local file, a URL, or the live
 * stream of a device ("p2p://living" with "key_living" true and the device serial in
 * "key_living_sn").
 */
public class VideoActivity extends BaseActivity {

    public static final String KEY_LIVING = "key_living";
    public static final String KEY_LIVING_SN = "key_living_sn";

    private VideoView videoView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = (VideoView) findViewById(R.id.video_view);
        statusView = (TextView) findViewById(R.id.video_status);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Uri uri = getIntent().getData();
        boolean living = getIntent().getBooleanExtra(KEY_LIVING, false);
        // Live streams are titled by device serial through the formatted string. Other videos take
        // the last segment of their URI, or no title without one.
        String title = living
                ? getString(R.string.live_preview_title, getIntent().getStringExtra(KEY_LIVING_SN))
                : (uri != null ? uri.getLastPathSegment() : "");
        setTitle(title);
        statusView.setText(R.string.video_loading);
        // Without data, the error text stays and no listeners or source are set, so nothing ever
        // plays.
        if (uri == null) {
            statusView.setText(R.string.video_play_error);
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starting here rather than after setVideoURI waits until the player is ready.
                statusView.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.video_play_error);
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the status line carries the message.
                return true;
            }
        });
        videoView.setVideoURI(uri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; nothing in this class resumes, so playback restarts from the controller.
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player.
        videoView.stopPlayback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user pick an audio file found by a MediaDirScanner scan, play it as a preview by
 * tapping it, and return the chosen file's Uri as the activity result. Scan callbacks post
 * messages to a Handler, which appends paths to the shared list behind the adapter and shows or
 * hides a progress view in the action bar. A tap selects an item and toggles playback on a single
 * lazily created MediaPlayer. OK returns the selection and cancel just finishes. The player is
 * released in onPause and the scan callback is unregistered in onDestroy.
 */
package com.car.control.share;

import android.app.ActionBar;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.jni.MediaDirScanner;

import java.io.IOException;
import java.util.ArrayList;

public class MusicScanerActivity extends BaseActivity {

	private static final String TAG = "CarSvc_MusicScanerActivity";
	
	private MediaPlayer mediaPlayer;
	
	private ArrayList<AudioFile> audioFiles = new ArrayList<AudioFile>();
	private AudioFile selectedFile = null;
	private AudioFile playingFile = null;
	private ListView listView;
	private AudioAdapter adapter;
	
	private MenuItem refreshMenuItem = null;
	
	private boolean scanning = false;
	
	/**
	 * Message codes: 1 carries a found file path in obj, 2 marks scan start and 3 marks scan end.
	 * The Handler is created with the activity, so list and menu updates run on that thread rather
	 * than the scanner's callback thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:{//onNewMediaFile
				String str = (String) msg.obj;
				audioFiles.add(new AudioFile(str));
				adapter.notifyDataSetChanged();
			} break;
			case 2:{//onScanStart
				// The flag is stored, not only shown, because the menu may be built after the scan
				// starts; onCreateOptionsMenu reads it to restore the spinner.
				scanning = true; 
				showScanProgress(scanning);	
			}break;
			case 3:{//onScanFinished
				scanning = false;
				showScanProgress(scanning);	
			}break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_scaner);
		
		ActionBar bar = getActionBar();
		if (null != bar) {
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));			
			BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.music_scaner));
		}
		
		listView = (ListView) findViewById(R.id.music_scan_listview);
		adapter = new AudioAdapter(audioFiles, this);
		adapter.setSelectedPath("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioFile audio = (AudioFile) adapter.getItem(position);
				// The selection is kept so OK can return it, and playback is toggled right away,
				// so a second tap on the playing row pauses it.
				adapter.setSelectedPath(audio.getAbsolutePath());
				selectedFile = audio;
				togglePlayback(selectedFile);
			}
		});
		
		findViewById(R.id.music_scan_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected, OK shows a toast and the activity stays open.
				if (null != selectedFile) {
					Intent intent = new Intent();
					intent.setData(Uri.fromFile(selectedFile));
					MusicScanerActivity.this.setResult(RESULT_OK, intent);
					MusicScanerActivity.this.finish();
				} else {
					Toast.makeText(MusicScanerActivity.this, R.string.no_select_music, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.music_scan_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MusicScanerActivity.this.finish();
			}
		});
		
		// The scan starts only after the adapter exists, because its results are added to the
		// adapter's list as soon as they arrive.
		MediaDirScanner.startMediaDirScanReq(scanCallback);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the same callback object passed in onCreate, before the scanner is torn down.
		MediaDirScanner.unregisterCallback(scanCallback);
		MediaDirScanner.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();		
		if (null != mediaPlayer) {
			// stop() can throw if the player is not in a stoppable state, such as while still
			// preparing; catching it lets release() still run.
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			// With the player released, the next tap builds a new one, and clearing playingFile
			// keeps togglePlayback from treating that file as playing.
			playingFile = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.music_scan, menu);
		// refreshMenuItem stays null until this point, so earlier showScanProgress calls do
		// nothing; the call below catches up with the current scan state.
		refreshMenuItem = menu.findItem(R.id.refresh_loading);
		showScanProgress(scanning);	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();			
		}
		return true;
	}
	
	private void showScanProgress(boolean show) {
		if (null != refreshMenuItem) {
			if (show) {
				refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
				refreshMenuItem.setVisible(true);
			} else {
				refreshMenuItem.setVisible(false);
				refreshMenuItem.setActionView(null);
			}
		}
	}
	
	/**
	 * Trace: tapping A creates the player, prepareAsync runs and onPrepared starts A. Tapping A
	 * again matches playingFile and pauses it. A third tap finds playingFile null, so it resets
	 * and plays A from the start. Tapping B while A plays resets the player and prepares B.
	 */
	private void togglePlayback(AudioFile file) {
		
		if (null == file) {
			if (null != mediaPlayer) {
				mediaPlayer.pause();
				playingFile = null;
			}
			return;
		}
		
		if (null == mediaPlayer) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
					// Records selectedFile, the latest tap when preparation ends, rather than the
					// argument passed to togglePlayback.
					playingFile = selectedFile;
				}
			});
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Clearing this on completion means the next tap on the same file replays it
					// instead of calling pause.
					playingFile = null;		
				}
			});
		} else {
			// clicking the file that is playing pauses it
			if (null != playingFile
					&& playingFile.getAbsolutePath().equals(file.getAbsolutePath())) {
				mediaPlayer.pause();
				playingFile = null;				
				return;
			}
			
			playingFile = null;
			// reset() returns the player to the idle state that setDataSource requires.
			mediaPlayer.reset();
		}
		
		// Failures are only printed; playingFile stays null, so nothing is treated as playing.
		try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepareAsync();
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

	/**
	 * Only file events and scan start and end reach the UI; folder events and the id are logged
	 * only.
	 */
	private MediaDirScanner.Callback scanCallback = new MediaDirScanner.Callback() {
		
		@Override
		public void onNewMediaFolder() {
			Log.i(TAG, "onNewMediaFolder");
		}
		
		@Override
		public void onNewMediaFile(String str, int id) {
			Log.i(TAG, "onNewMediaFile:" + "str = " + str + " ,id = " + id);
			Message msg = handler.obtainMessage(1, str);
			handler.sendMessage(msg);
		}
		
		@Override
		public void onScanFinished() {
			Log.i(TAG, "onScanFinished");
			handler.sendEmptyMessage(3);
		}
		
		@Override
		public void onScanStart() {
			Log.i(TAG, "onScanStart");
			handler.sendEmptyMessage(2);		
		}
	};
}

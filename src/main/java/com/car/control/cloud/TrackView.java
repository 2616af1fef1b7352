/*
 * Shows a device's recorded GPS track for a chosen day on a map, with a calendar for picking days,
 * a seek bar and play button for stepping through points, and menu actions to switch device, share
 * a map snapshot or delete GPS data. Picking a date sends a getGpsData request through
 * WebSocketUtil; its reply goes to applyTrackData, which hands the points to the map view, and the
 * map's onTrackLoaded callback stores them and sizes the seek bar. The paths share trackPoints,
 * playing, selectedDate, subscribedSn and the per-device day cache daysBySn. Showing the view or
 * picking a device resets playback and selection, moves the live GPS subscription to the session's
 * default device and fills the calendar with that device's available days. Live positions arrive
 * through setCurrentGPSPos.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudMessage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.CloudSession;
import com.car.cloud.WebSocketUtil;
import com.car.control.AppDirectories;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.util.GpsParser;
import com.media.tool.TrackPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the map view's load callbacks, onLoadStart and onTrackLoaded, as its MapListener.
 */
public class TrackView extends BaseCloudView implements MapTrackView.MapListener {
    private static final String TAG = "Car_TrackView";
	private MapTrackView mapView;
	private View calendarLayout;
	private CalendarView calendarView;
	private TextView yearMonthText;
	private ImageButton leftButton, rightButton;
	private SimpleDateFormat dateFormat;
	private ProgressDialog loadingDialog, shareDialog, deleteDialog;
	private SeekBar seekBar;
	/**
	 * Upper bound on ticks per playback pass: a seek bar max of 2000 advances 2000 / 400 = 5 per
	 * tick, so one pass takes 400 ticks, about 80 s at playDelayMs.
	 */
	private int progressStepCount = 400;
	private int playDelayMs = 200;
    private List<TrackPoint> trackPoints;
    private boolean playing = false;
    /**
     * Empty means no date has been picked since the last reset; setCurrentGPSPos treats that like
     * today.
     */
    private String selectedDate = "";
    /**
     * Serial number of the device this view holds a live GPS subscription for, or empty when it
     * holds none.
     */
    private String subscribedSn = "";
    /**
     * Cache of the days with GPS data per serial number, filled by showAvailableDays and trimmed
     * by deleteTrack; a missing key means the list has not been fetched.
     */
    private Map<String, ArrayList<String>> daysBySn = new HashMap<String, ArrayList<String>>();
    private ImageView playPauseButton;

    // Advances the seek bar while the track is playing; long tracks move in larger steps
    private Handler playHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 1) {
                int p = seekBar.getProgress();
                if (seekBar.getMax() >= progressStepCount) {
                    p += seekBar.getMax() / progressStepCount;
                } else p++;
                // Wraps back to the start after the last point: with max 10 and progress 9, p
                // becomes 10 % 10 = 0, so progress never equals max while playing.
                p %= seekBar.getMax();
                seekBar.setProgress(p);
                // The message reschedules itself, so playback loops until something calls
                // removeMessages(1).
                playHandler.sendEmptyMessageDelayed(1, playDelayMs);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The map view needs the host's lifecycle calls, so each one is forwarded.
    	mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
    	super.onPause();
        mapView.onPause();
        // Pausing also stops playback, so after resume the track is shown paused with the play
        // icon.
        playPauseButton.setImageResource(R.drawable.btn_play);
        playing = false;
        playHandler.removeMessages(1);
        // Location is only switched while shown; setVisibility switches it when the view is hidden
        // or shown.
        if (getVisibility() == View.VISIBLE) {
        	mapView.setLocationEnabled(false);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
        mapView.onResume();
        if (getVisibility() == View.VISIBLE) {
        	mapView.setLocationEnabled(true);
        }
    }

    /**
     * A null argument means the track could not be loaded. The dismiss is posted to the handler
     * because this can be called from a reply callback. On success the loading dialog stays up
     * until onTrackLoaded dismisses it.
     */
    private void applyTrackData(final CloudMessage.TrackInfo trackInfo, List<TrackPoint> trackPoints) {
        // Either part missing counts as failure, so the old track is cleared rather than left on
        // screen.
        if (trackInfo == null || trackPoints == null) {
            Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
            mapView.clearTrack();
            playHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
            return;
        }
        mapView.showTrackPoints(trackPoints);
    }

    public void setCurrentGPSPos(String devSn, TrackPoint point) {
        // Positions are dropped while the view is hidden.
        if (getVisibility() != View.VISIBLE) return;
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date today = new Date(System.currentTimeMillis()); 
		String currentDay = simpleDateFormat.format(today);
		String currentSn = "";
		CloudSession connection = CloudConfig.getCloudSession();
		DeviceInfo deviceInfo;
		// Without a session or a default device currentSn stays empty, so only a point whose devSn
		// is also empty would pass the check below.
		if (connection != null && (deviceInfo = connection.getDefaultDevice()) != null) {
		    currentSn = deviceInfo.serialNum;
		}
        // A live point is drawn only for the default device, only while today or no date is
        // selected and only when not playing; with a past day selected it is dropped so the shown
        // track stays put.
        if ((currentDay.equals(selectedDate) || selectedDate.equals(""))
        		&& currentSn.equals(devSn) && !playing)
        	mapView.showTrackWithFit(point, playing);
    }

    /**
     * Builds the layout and wires every listener; all constructors call it, and the other methods
     * assume the fields set here are non-null.
     */
    private void initViews() {
        LayoutInflater mInflater = (LayoutInflater) getContext()
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.track_fragment, this);
        // The map view is created in code and added into the placeholder parent from the layout.
        mapView = MapTrackView.create(getContext());
        mapView.setMapListener(this);
        RelativeLayout mapViewParent = (RelativeLayout) findViewById(R.id.tarck_map_view_parent);
        mapViewParent.addView(mapView);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback needs more than two points, although onTrackLoaded accepts a two-point
                // track; such a track can be shown but not played.
                if (trackPoints == null || trackPoints.size() <= 2) return;
                if (playing) {
                    playPauseButton.setImageResource(R.drawable.btn_play);
                    playing = false;
                    playHandler.removeMessages(1);
                } else {
                	playPauseButton.setImageResource(R.drawable.btn_pause);               
                    playing = true;
                    playHandler.sendEmptyMessageDelayed(1, playDelayMs);
                }
            }
        });

        View calendarButton = findViewById(R.id.track_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the calendar; choosing a date, a menu device pick or a visibility change
                // also hides it.
                if (calendarLayout.getVisibility() == View.GONE) {
                    calendarLayout.setVisibility(View.VISIBLE);
                } else {
                    calendarLayout.setVisibility(View.GONE);
                }
            }
        });

        // The three progress dialogs are created once and reused for each load, share and delete.
        loadingDialog = new ProgressDialog(getContext());
        loadingDialog.setMessage(getContext().getString(R.string.process_track_tip));
        shareDialog = new ProgressDialog(getContext());
        shareDialog.setMessage(getContext().getString(R.string.process_share_tip));
        deleteDialog = new ProgressDialog(getContext());
        deleteDialog.setMessage(getContext().getString(R.string.process_delete_tip));
        seekBar = (SeekBar) findViewById(R.id.track_seekbar);
        seekBar.setOnSeekBarChangeListener(
        	new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The seek bar max equals the point count, so dragging to the end gives
                    // progress == size, which this check ignores; it also ignores moves while no
                    // track is loaded.
                    if (trackPoints == null || trackPoints.size() <= progress) return;
                    mapView.showTrackWithFit(trackPoints.get(progress), playing);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            }
        );

        // These fields are assigned after the listeners above that use them, which is fine because
        // the listeners run only on user actions after initViews returns.
        calendarLayout = findViewById(R.id.layout_calendar);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		calendarView = (CalendarView) findViewById(R.id.calendar);
	    // Only a single date can be selected at a time.
	    calendarView.setSelectMore(false); 
	    leftButton = (ImageButton) findViewById(R.id.calendarLeft);
	    yearMonthText = (TextView) findViewById(R.id.calendarCenter);	    
	    rightButton = (ImageButton) findViewById(R.id.calendarRight);
	    // The calendar is seeded with a fixed date; if parsing fails the stack trace is printed
	    // and the calendar is left unseeded.
	    try {
			Date initDate = dateFormat.parse("2015-01-01");
			calendarView.setCalendarData(initDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    String[] current = calendarView.getYearAndmonth().split("-");
	    // The calendar returns "year-month"; the month is zero-padded for the header, so "2015-1"
	    // is shown as "2015/01".
	    yearMonthText.setText(current[0] + "/" + String.format("%02d", Integer.valueOf(current[1])));   	   
	    leftButton.setOnClickListener(new View.OnClickListener() {		 			
  		    @Override
  		    public void onClick(View v) {
  		       String[] current = calendarView.prevMonth().split("-");
  		       yearMonthText.setText(current[0] + "/" + String.format("%02d", Integer.valueOf(current[1])));
  		    }  	
  	    });
  	    rightButton.setOnClickListener(new View.OnClickListener() {			
		 		  @Override
		 		  public void onClick(View v) {
		 			   String[] current = calendarView.nextMonth().split("-");
		 			   yearMonthText.setText(current[0] + "/" + String.format("%02d", Integer.valueOf(current[1])));  					   
		          }			
		  });
  	    View shareMap = findViewById(R.id.baidumap_tarck_share);
		shareMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] strArray = getContext().getResources().getStringArray(R.array.share_track);
				final String message = getContext().getString(R.string.share_track_title);
				DeviceDialogs.showListDialog(getContext(), message, strArray, shareItemListener);
			}
		});
		calendarView.setOnItemClickListener(new CalendarView.OnCalendarActionListener() {
		    @Override
		    public void onDateSelected(Date startDate, Date endDate, Date clickedDate) {
		 	    calendarLayout.setVisibility(View.GONE);		        
		        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		        // The track is loaded for the tapped date.
		        String day = simpleDateFormat.format(clickedDate);
		        selectedDate = day;
		        Date today = new Date(System.currentTimeMillis());
		        String todayDay = simpleDateFormat.format(today);
		        Log.i(TAG, "date = " + day);
		        // Picking a past day turns off the live subscription, so live positions stop while a
		        // past day is viewed. subscribedSn is cleared, so the next show or device change
		        // does not unsubscribe twice. Picking today keeps or restores the subscription.
		        if (!day.equals(todayDay)) {
		            if (!subscribedSn.equals("")) {
		                WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 0);
		            }
		            subscribedSn = "";
		        }
		        // The old track is dropped and playback stopped before loading, so seek bar events
		        // during the load find trackPoints null and do nothing.
		        trackPoints = null;
		    	playPauseButton.setImageResource(R.drawable.btn_play);
		        playing = false;
		        playHandler.removeMessages(1);
		        if (day != null) {
			        loadingDialog.show();
			        ControlUtils.styleDialog(loadingDialog);
		        }
		        String currentSn = "";
				CloudSession connection = CloudConfig.getCloudSession();
				DeviceInfo deviceInfo;
				if (connection != null && (deviceInfo = connection.getDefaultDevice()) != null) {
					currentSn = deviceInfo.serialNum;
				}
				// Without a default device no request is sent and the loading dialog is closed at
				// once.
				if (currentSn.equals("")) {
					loadingDialog.dismiss();
					return;
				}
				// Picking today after a past day restores the subscription that the branch above
				// released.
				if (day.equals(todayDay) && subscribedSn.equals("")) {
					WebSocketUtil.getInstance().setGpsSubscription(currentSn, 1);
					subscribedSn = currentSn;
				}
				// Only request days the device is known to have GPS data for
		        if (day != null && daysBySn.get(currentSn) != null) {
        			List<String> days = daysBySn.get(currentSn);
        			if (!days.contains(day)) {
        				applyTrackData(null, null);
        				return;
        			}
        		} else if (day != null) {
        			applyTrackData(null, null);
        			return;
        		}
				// A reply with retCode 100 carries a JSON header and binary GPS data; GpsParser
				// turns the bytes into points and TrackInfo reads the header, and a missing part
				// counts as failure.
				WebSocketUtil.getInstance().getGpsData(currentSn, day, new WebSocketUtil.ReplyHandler() {
					@Override
					public void onReply(int retCode, JSONObject reply, byte[] data) {
						if(retCode == 100) {
							if (data != null && reply != null) {
								List<TrackPoint> trackPoints = GpsParser.parse(data, true, false, true);
								CloudMessage.TrackInfo trackInfo = CloudMessage.TrackInfo.fromJson(reply);
			                    applyTrackData(trackInfo, trackPoints);
							} else {
								applyTrackData(null, null);
							}
						}
					}
				});
		    }
		    @Override
		    public void prevMonth() {
			    // The calendar's month callbacks go through the arrow buttons so the header text
			    // is updated the same way as on a tap.
			    leftButton.performClick();
		    }
		    @Override
		    public void nextMonth() {
		    	rightButton.performClick();
		    }
		});
    }

    @Override
    public void setVisibility(int visibility) {
    	// Setting the same visibility twice is ignored, so the subscribe and unsubscribe below run
    	// only on a real change.
    	if (getVisibility() == visibility) return;
		super.setVisibility(visibility);
		// Any visibility change closes the calendar.
		if (calendarLayout.getVisibility() == View.VISIBLE) calendarLayout.setVisibility(View.GONE); 
		if (visibility == View.VISIBLE) {
			mapView.setLocationEnabled(true);
			String currentSn = "";
			CloudSession connection = CloudConfig.getCloudSession();
			DeviceInfo deviceInfo;
			if (connection != null && (deviceInfo = connection.getDefaultDevice()) != null) {
				currentSn = deviceInfo.serialNum;
			}
	        // The old subscription is released first, then everything tied to a previous device or
	        // day is reset before subscribing for the current one.
	        if (!subscribedSn.equals("")) {
	            WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 0);
	        }
	        calendarView.resetSelection();
	        calendarView.clearAvailableDays();
	        selectedDate = "";
	        playPauseButton.setImageResource(R.drawable.btn_play);
	        playing = false;
	        playHandler.removeMessages(1);
	        mapView.clearTrack();
	        trackPoints = null;
	        seekBar.setProgress(0);
	        // With no default device the view stays cleared and no day list is requested.
	        if (currentSn.equals("")) return;
            WebSocketUtil.getInstance().setGpsSubscription(currentSn, 1);
            subscribedSn = currentSn;
            showAvailableDays(currentSn);
		} else {
			// Hiding stops playback and live positions; subscribedSn keeps its value, so showing
			// the view again first sends an unsubscribe for it.
			playPauseButton.setImageResource(R.drawable.btn_play);
		    playing = false;
		    playHandler.removeMessages(1);
	        if (!subscribedSn.equals("")) {
	            WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 0);
	        }			
			mapView.setLocationEnabled(false);
		}
    }
	/**
	 * Every constructor calls initViews after super, so the views exist before any lifecycle call.
	 */
	public TrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initViews();
	}

	public TrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TrackView(Context context) {
		super(context);
		initViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
	    inflater.inflate(R.menu.track_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Picking a device runs the same reset and resubscribe as showing the view.
		if (item.getItemId() == R.id.track_device) {
			if (calendarLayout.getVisibility() == View.VISIBLE) {
				calendarLayout.setVisibility(View.GONE);
			}
		    DeviceDialogs.showDeviceSelectDialog(getContext(),
		    		0, 
		    		new DeviceDialogs.OnDeviceSelectedListener() {
						@Override
						public void onDeviceSelected(CloudDevice device) {
							// The chosen device argument is not read; the serial number comes from
							// the session's default device.
							String currentSn = "";
							CloudSession connection = CloudConfig.getCloudSession();
							DeviceInfo deviceInfo;
							if (connection != null && (deviceInfo = connection.getDefaultDevice()) != null) {
								currentSn = deviceInfo.serialNum;
							}
					        if (!subscribedSn.equals("")) {
					            WebSocketUtil.getInstance().setGpsSubscription(subscribedSn, 0);
					        }
					        calendarView.resetSelection();
					        calendarView.clearAvailableDays();
					        selectedDate = "";
					    	playPauseButton.setImageResource(R.drawable.btn_play);
					        playing = false;
					        playHandler.removeMessages(1);
					        mapView.clearTrack();
					        trackPoints = null;
					        seekBar.setProgress(0);
					        if (currentSn.equals("")) return;
		                    WebSocketUtil.getInstance().setGpsSubscription(currentSn, 1);
		                    subscribedSn = currentSn;
		                    showAvailableDays(currentSn);
						}
					});
			return true;
		}
	    // Returning false leaves other menu items to other handlers.
	    return false;
	}

    /**
     * The loading dialog is already up: picking a day showed it.
     */
    @Override
    public void onLoadStart() {
    }

    @Override
    public void onTrackLoaded(List<TrackPoint> trackPoints) {
        // A track needs at least two points to be shown; anything less clears the map and shows
        // the error toast.
        if (trackPoints == null || trackPoints.size() < 2) {
            loadingDialog.dismiss();
            this.trackPoints = null;
            Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
            mapView.clearTrack();
            return;
        }
        this.trackPoints = trackPoints;
        loadingDialog.dismiss();
        // With 120 points the max is 120: progress 0 to 119 selects a point, and 120 is ignored by
        // the seek bar listener.
        seekBar.setMax(this.trackPoints.size());
        seekBar.setProgress(0);	 
        // The map starts on the first point; playback starts from progress 0.
        mapView.showTrackWithFit(this.trackPoints.get(0), playing);
    }

    private void showAvailableDays(final String sn) {
	    // A cached day list is drawn at once; otherwise the list is requested with an empty day,
	    // which asks the server for the days with data.
	    if (daysBySn.containsKey(sn)) {
	    	ArrayList<String> days = daysBySn.get(sn);
	        calendarView.setAvailableDay(days);
	        Log.i(TAG, "sn = " + sn);
	        for (final String day : days) {
	        	Log.d(TAG, "day : " + day);
	        }
	    } else {
	        // Cleared first so days of a previous device are not shown while the reply is pending.
	        calendarView.clearAvailableDays();
	    	WebSocketUtil.getInstance().getGpsData(sn, "", new WebSocketUtil.ReplyHandler() {
				@Override
				public void onReply(int retCode, JSONObject reply, byte[] data) {
					Log.i(TAG, "");
	                if (retCode == 100 && reply != null) {
	                    int ret = reply.optInt("ret", -1);
	                    // Only a reply with ret 0 and a "list" array of day strings is cached, so
	                    // after a failure the next call requests the list again.
	                    if (ret == 0) {
	                        ArrayList<String> list = new ArrayList<String>();
		                    try {
								JSONArray listArray = reply.getJSONArray("list");
	 	                        for (int i = 0; i < listArray.length(); ++i) {
				                    String day = listArray.getString(i);
				                    list.add(day);
				                }
	 	                        daysBySn.put(sn, list);
	 	                        Log.i(TAG, "sn = " + sn);
	 	                        for (final String day : list) {
	 	                        	Log.d(TAG, "day : " + day);
	 	                        }
								calendarView.setAvailableDay(list);
							} catch (Exception e) {
					            Log.w(TAG, "get gps days error", e);
							}	                        	                        
	                    }					
	                }
				}
			});
	    }
	}
	
	/**
	 * Share menu: item 0 shares a map snapshot, item 1 deletes the data of the selected day and
	 * item 2 deletes all days of the device, both deletions after a confirmation dialog.
	 */
	private AdapterView.OnItemClickListener shareItemListener = 
		new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            if (position == 0) shareMap();
	            else if (position == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.delete_gps_title);
					builder.setMessage(R.string.delete_gps_message);
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
		                    // The day to delete is the calendar's selected date, formatted like
		                    // the day sent in track requests.
		                    Date date = calendarView.getDownDate();
		                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		                    String dateString = sdf.format(date);
							deleteTrack(dateString);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					ControlUtils.styleDialog(dialog);
	            } else if (position == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.delete_gps_title);
					builder.setMessage(R.string.delete_gps_message);
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty day asks deleteTrack to remove every day of the current
							// device.
							deleteTrack("");
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					ControlUtils.styleDialog(dialog);
	            }
	        }
	    };

	public void onDetach() {
	}	

    // Saves the map snapshot as a JPEG and opens the share screen with it
    private void saveAndShareMap(final Bitmap bitmap) {
        FileOutputStream fileOutputStream = null;
        // The name carries a timestamp to the second; a file with the same name is deleted before
        // the new one is written.
        final String mapPicturePath = AppDirectories.captureDir + "/MAP"
        	+ DateFormat.format("yyyyMMddHHmmss", new Date()).toString() + ".jpg";
        File mapFile = new File(mapPicturePath);
    	String parentPath = mapFile.getParentFile().getAbsolutePath();
    	File fileLocation = new File(parentPath);
    	// The capture directory is created if missing.
    	if(!fileLocation.exists())
    	    fileLocation.mkdirs();
    	if(mapFile.exists()) 
    		mapFile.delete();
    	try {
    		mapFile.createNewFile();
    	} catch (IOException e) {
            e.printStackTrace();
    	}
        try {
        	fileOutputStream = new FileOutputStream(mapFile);
            // JPEG at quality 80; the bitmap is recycled right after, so it must not be used
            // again.
            final boolean resultOK = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            bitmap.recycle();
            // This runs on the worker thread started by shareMap, so the dismiss is posted to
            // playHandler, whose looper belongs to the thread that built the view.
            playHandler.post(new Runnable() {
                @Override
                public void run() {
                	shareDialog.dismiss();
                }
            });
            // The share screen opens only when compression succeeded; otherwise only the dialog
            // closes.
            if (resultOK) {
	            Uri uri = Uri.fromFile(new File(mapPicturePath));
	    		Intent intent = new Intent(getContext(), TrackShareActivity.class);
	    		intent.putExtra(Intent.EXTRA_STREAM, uri);
	    		getContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including when compression throws.
            if (fileOutputStream != null) {
                try {
                	fileOutputStream.close();
                	fileOutputStream = null;
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
    }

    private void shareMap() {
        // The dialog stays up until saveAndShareMap dismisses it after writing the file.
        shareDialog.show();
        ControlUtils.styleDialog(shareDialog);      
        mapView.takeSnapshot(new MapTrackView.SnapshotCallback() {
			@Override
			public void onSnapshot(final Bitmap bitmap) {
				// Writing the file runs on a new thread so the snapshot callback returns at once.
				new Thread() {
					@Override
					public void run() {
		                saveAndShareMap(bitmap);
					}
				}.start();
			}
		});
    }

    // An empty day deletes all GPS data of the current device
    private void deleteTrack(final String day) {
        String currentSn = "";
		CloudSession connection = CloudConfig.getCloudSession();
		DeviceInfo deviceInfo;
		if (connection != null && (deviceInfo = connection.getDefaultDevice()) != null) {
		    currentSn = deviceInfo.serialNum;
		}
		// Without a default device no dialog is shown and nothing is sent.
		if (currentSn.equals("")) return;
        deleteDialog.show();
        ControlUtils.styleDialog(deleteDialog);
        final String sn = currentSn;
        WebSocketUtil.getInstance().deleteGpsData(currentSn, day, new WebSocketUtil.ReplyHandler() {
            @Override
            public void onReply(int retCode, JSONObject reply, byte[] data) {
                if (retCode == 100) {
                    deleteDialog.dismiss();
                    // A null reply is treated as failure, the same as a ret other than 0.
                    int ret = reply != null ? reply.optInt("ret", -1) : -1;
                    if (ret == 0) {
                        Toast.makeText(getContext(), R.string.delete_gps_success, Toast.LENGTH_SHORT).show();
	                    // The cache is updated only if it holds this device: deleting all days
	                    // drops the entry so showAvailableDays fetches the list again, and
	                    // deleting one day removes just that day and redraws from the cache.
	                    if (daysBySn.containsKey(sn)) {
		                    if (day.isEmpty()) {
		                    	daysBySn.remove(sn);
		                    } else {
		                    	daysBySn.get(sn).remove(day);
		                    }
		                    showAvailableDays(sn);
	                    }
		                // After any successful deletion the shown track is cleared, whichever day
		                // was removed.
		                mapView.clearTrack();
                    } else {
                        Toast.makeText(getContext(), R.string.delete_gps_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}

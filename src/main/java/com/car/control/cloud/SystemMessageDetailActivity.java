/*
 * Shows the full text of one cloud message and a human-readable age for it. The message id arrives
 * as the "key_msg_id" intent extra, and the message is fetched from the current cloud session. The
 * screen closes at once if the id is missing or no message is found. Before the views are filled,
 * the message is passed to DeviceBindingManager.removeItem.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.car.cloud.CloudSession;
import com.car.cloud.CloudMessage;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.carlife.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemMessageDetailActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message_detail);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.system_message_detail_title));
		}
		
		// -1 is the "no extra" default, so an intent without the id closes the screen before any
		// lookup.
		long id = getIntent().getLongExtra("key_msg_id", -1);
		if ( id == -1 ) {
			this.finish();
			return;
		}
		
		
		CloudMessage msg = null;
		// With no session, msg stays null and the screen closes the same way as for an unknown id.
		CloudSession session = CloudConfig.getCloudSession();
		if ( session != null ) {
			msg = session.getMessage(id);
		}
		
		if ( msg == null ) {
			this.finish();
			return;
		}
		
		DeviceBindingManager.getInstance().removeItem(msg);
		
		
		TextView timeText = (TextView) this.findViewById(R.id.system_message_detail_time);
		TextView msgText = (TextView) this.findViewById(R.id.system_message_detail_msg);
		// message time is in seconds
		long escaped = System.currentTimeMillis()/1000 - msg.time;
		// Ages under 120 seconds, including negative ones from a message time ahead of the clock,
		// use the fixed "just now" string.
		if (escaped < 120) {
			timeText.setText(getString(R.string.post_view_time_inside2));
		} else if (escaped > 2 * 60 && escaped < 60 * 60) {
			timeText.setText((escaped / 60)
					+ getString(R.string.post_view_time_inside60));
		} else if (msg.time > TimeUtils.todayStartSeconds()) {
			timeText.setText(getString(R.string.post_view_time_insidetoday) + formatTime(msg.time));
		} else if (msg.time > TimeUtils.yesterdayStartSeconds()) {
			timeText.setText(getString(R.string.post_view_time_insideyesterday)
					+ formatTime(msg.time));
		} else {
			timeText.setText(formatDateTime(msg.time));
		}
		
		msgText.setText(msg.content);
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
	 * Takes epoch seconds and multiplies by 1000 for Date, so 90 becomes 90000 ms. It uses the
	 * device's default time zone and US digits.
	 */
	public static String formatTime(long timestamp) {
		DateFormat dateformat2 = new SimpleDateFormat("HH:mm", Locale.US);
		Date date2 = new Date(timestamp * 1000);
		return dateformat2.format(date2);
	}

	public static String formatDateTime(long timestamp) {
		DateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		Date date2 = new Date(timestamp * 1000);
		return dateformat2.format(date2);
	}
}

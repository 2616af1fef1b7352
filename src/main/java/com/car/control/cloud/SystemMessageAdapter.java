/*
 * Binds CloudMessage items to rows that show a time label, the message text and a red dot. getView
 * reuses a row's cached holder when one exists and builds it otherwise. Message times are seconds
 * since the epoch and are turned into labels by age and by the TimeUtils day boundaries.
 */
package com.car.control.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.car.cloud.CloudMessage;
import com.car.control.R;
import com.car.control.carlife.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemMessageAdapter extends BaseAdapter {
	private List<CloudMessage> messages;
	private Context context;

	private LayoutInflater inflater;

	public SystemMessageAdapter(Context context, List<CloudMessage> messages) {
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CloudMessage message = messages.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.system_message_item, null);
		}

		// A row without a holder gets one built and stored, so recycled rows skip the view
		// lookups.
		MessageHolder holder = (MessageHolder) convertView.getTag();
		if (holder == null) {
			holder = new MessageHolder();
			holder.timeView = (TextView) convertView.findViewById(R.id.system_message_time);
			holder.contentView = (TextView) convertView.findViewById(R.id.system_message_msg);
			holder.redPointView = convertView.findViewById(R.id.system_message_redpoint);
			convertView.setTag(holder);
		}

		// Both values are in seconds; a message stamped in the future gives a negative dt and
		// lands in the first branch.
		long curTime = System.currentTimeMillis() / 1000;
		long dt = curTime - message.time;
		if (dt < 60 * 2) {
			holder.timeView.setText(context.getString(R.string.post_view_time_inside2));
		} else if (dt > 60 * 2 && dt < 60 * 60) {
			// Whole minutes, truncated: dt = 600 shows 10 followed by the minutes string.
			holder.timeView.setText(dt / 60 + context.getString(R.string.post_view_time_inside60));
		} else if (message.time > TimeUtils.todayStartSeconds()) {
			holder.timeView.setText(context.getString(R.string.post_view_time_insidetoday) + formatTime(message.time));
		} else if (message.time > TimeUtils.yesterdayStartSeconds()) {
			holder.timeView
					.setText(context.getString(R.string.post_view_time_insideyesterday) + formatTime(message.time));
		} else {
			holder.timeView.setText(formatDateTime(message.time));
		}

		holder.contentView.setText(message.content);

		if (DeviceBindingManager.getInstance().hasItem(message)) {
			holder.redPointView.setVisibility(View.VISIBLE);
		} else {
			holder.redPointView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public static String formatTime(long time) {
		// Multiplies by 1000 to get Date's milliseconds; Locale.US fixes the digits, and the
		// default time zone applies.
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time * 1000));
	}

	public static String formatDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time * 1000));
	}

	private static class MessageHolder {
		TextView timeView;
		TextView contentView;
		View redPointView;
	}
}

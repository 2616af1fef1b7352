/*
 * A list adapter that binds CloudMessage objects into carlife_message_item rows. Each row shows
 * the author, the text with a reply prefix, an avatar, a relative time label, a red dot and an
 * attachment thumbnail. The time label picks a wording from the seconds elapsed, then compares
 * against TimeUtils' start of today and of yesterday, and falls back to a full date. The red dot
 * shows while DeviceBindingManager.hasItem reports the message. The static formatters take seconds
 * since the epoch.
 */
package com.car.control.carlife;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.cloud.CloudMessage;
import com.car.control.R;
import com.car.control.cloud.DeviceBindingManager;
import com.car.control.share.Attachment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends BaseAdapter {

	private List<CloudMessage> messages;
	private Context context;
	private LayoutInflater inflater;

	public MessageAdapter(Context context, List<CloudMessage> cloudMessages) {
		this.context = context;
		this.messages = cloudMessages;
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
	
    private static class MessageViewHolder {
        TextView authorName;
        TextView messageText;
        TextView timeText;
        ImageView authorImage;
        ImageView redPoint;
        ImageView thumbnail;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CloudMessage cloudMessage = messages.get(position);
		// The holder is built whenever the row has no tag, not only right after inflating, so any
		// convertView without a tag still gets one.
		if (convertView == null)
            convertView = inflater.inflate(R.layout.carlife_message_item, null);
		
		MessageViewHolder holder = (MessageViewHolder)convertView.getTag();
        if (holder == null) {
        	holder = new MessageViewHolder();
            holder.authorName = (TextView) convertView.findViewById(R.id.carlife_message_author);
            holder.messageText = (TextView) convertView.findViewById(R.id.carlife_message_msg);
            holder.timeText = (TextView) convertView.findViewById(R.id.carlife_message_time);
            holder.authorImage = (ImageView)convertView.findViewById(R.id.carlife_message_authorimg);
            holder.redPoint = (ImageView)convertView.findViewById(R.id.carlife_message_redpoint);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.carlife_message_thumbnail);
            
            convertView.setTag(holder);
        }
        String aside = "";
		// An at value of 0 means the message is not a reply. Otherwise the comment_at text, filled
		// with atAuthor, is prefixed.
		if( cloudMessage.at != 0 ) {
			aside = String.format(context.getString(R.string.comment_at), cloudMessage.atAuthor);
		}
		holder.authorName.setText(cloudMessage.author);
		holder.messageText.setText(aside+cloudMessage.msg);
		
		Glide.with(context).load(cloudMessage.authorImg).placeholder(R.drawable.head_img).error(R.drawable.head_img).override(200,200).into(holder.authorImage);
		
		// Both values are in seconds, the unit formatTime and formatDateTime expect for message
		// times.
		long curTime = System.currentTimeMillis() / 1000;
		long deltaTime = curTime - cloudMessage.time;
		
		// For example, a delta of 90 seconds shows the inside2 string, and a delta of 600 shows
		// "10" followed by the inside60 string. A message time in the future gives a negative
		// delta and also lands in the first branch.
		if( deltaTime < 120 ) {
			holder.timeText.setText(context.getString(R.string.post_view_time_inside2));
		} else if( deltaTime > 120 && deltaTime < 3600 ) {
			holder.timeText.setText((deltaTime/60)+context.getString(R.string.post_view_time_inside60));
		} else if( cloudMessage.time > TimeUtils.todayStartSeconds() ) {
			holder.timeText.setText(context.getString(R.string.post_view_time_insidetoday)+
					formatTime(cloudMessage.time));
		} else if( cloudMessage.time > TimeUtils.yesterdayStartSeconds() ) {
			holder.timeText.setText(context.getString(R.string.post_view_time_insideyesterday)+
					formatTime(cloudMessage.time));
		} else {
			holder.timeText.setText(formatDateTime(cloudMessage.time));
		}
		// INVISIBLE, rather than GONE, keeps the dot's space, so the row layout does not shift
		// between read and unread.
		if( DeviceBindingManager.getInstance().hasItem(cloudMessage) ) {
			holder.redPoint.setVisibility(View.VISIBLE);
		} else {
			holder.redPoint.setVisibility(View.INVISIBLE);
		}
		// Only the first attachment is considered. A non-empty thumbUrl on the message takes
		// precedence over the attachment's type.
		if( cloudMessage.attachments.size() > 0 ) {
			String thumbnailUrl = ""; 
			Attachment cloudAttachment = cloudMessage.attachments.get(0);
			final int attachmentType = cloudAttachment.type;
			// type 2 is a picture, type 1 a video (thumbnail taken from a frame)
			if( cloudMessage.thumbUrl!=null && cloudMessage.thumbUrl.length() > 0 ) {
				// A fixed thumbnail query is appended to the URL; the picture and video branches
				// use different queries.
				thumbnailUrl = cloudMessage.thumbUrl + "?imageView2/1/w/300/h/300";
			} else if( attachmentType == 2 ) {
				thumbnailUrl = cloudAttachment.url + "?imageView2/1/w/300/h/300";
			} else if( attachmentType == 1 ) {
				thumbnailUrl = cloudAttachment.url + "?vframe/jpg/offset/3/w/300/h/300";
			} 
			// An attachment type other than 1 or 2, with no thumbUrl, leaves the URL empty and
			// shows the default drawable.
			if( thumbnailUrl.length() > 0 ) {
				Glide.with(context).load(thumbnailUrl).placeholder(R.drawable.thumbnail_default).error(R.drawable.thumbnail_default).centerCrop().into(holder.thumbnail);
			} else {
				Glide.with(context).load(R.drawable.thumbnail_default).into(holder.thumbnail);
			}
		} else {
			// The default drawable is loaded explicitly so a recycled row does not keep the
			// previous message's thumbnail.
			Glide.with(context).load(R.drawable.thumbnail_default).into(holder.thumbnail);
		}
		return convertView;
	}

	/**
	 * t is in seconds and is converted with long arithmetic. Locale.US keeps the digits ASCII; the
	 * time zone is the device default.
	 */
	public static String formatTime(long t) {
		SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm", Locale.US);
		return timeformat.format(new Date(t*1000));
	}
	
	public static String formatDateTime(long t) {
		// Same conversion as formatTime, with the date added, for messages older than yesterday.
		SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		return timeformat.format(new Date(t*1000));
	}
}

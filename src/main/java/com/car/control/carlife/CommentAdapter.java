/*
 * A list adapter that turns a list of Comment objects into comment_item rows showing an avatar,
 * nickname, timestamp, text and a delete button. The delete button appears only when the
 * signed-in, authorized account's authorId equals the comment's authorId. Tapping it opens a
 * confirmation dialog, and confirming passes the post id, comment id and row position to
 * ForumApi.requestCommentDelete. The list is held by reference, not copied, so the caller owns it
 * and its changes appear on the next redraw.
 */
package com.car.control.carlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudConfig.AccountSettings;
import com.car.control.share.Comment;
import com.car.control.share.ForumApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private Context context;
	private List<Comment> comments;
	private ForumApi commentCallback;
	
	private AccountSettings currentAccount;

	public CommentAdapter(Context context, ForumApi callback, List<Comment> comments) {
		this.context = context;
		this.comments = comments;
		this.commentCallback = callback;
		
		// This is read once, at construction. deleteComment sends this account's unionId, while
		// getView rereads the settings for every row to decide whether the button shows.
		currentAccount = CloudConfig.getAccountSettings();
	}

	public int getCount() {
		return comments.size();
	}

	public Object getItem(int item) {
		return getComment(item);
	}

	public long getItemId(int id) {
		// The row id is just the position, so ids shift when comments are inserted or removed.
		return id;
	}
	
	public Comment getComment( int position ) {
		return comments.get(position);
	}
	
	/**
	 * Caches the row's child views so they are looked up once per inflated row. It is stored in
	 * the row's tag.
	 */
	static final class CommentViewHolder {
		ImageView authorImage;
		TextView authorName;
		TextView timeText;
		TextView messageText;
		View deleteButton;
	}
	
	@SuppressLint("SimpleDateFormat")
	public View getView(final int position, View convertView, ViewGroup container) {
		CommentViewHolder holder;
		// A recycled row already carries its holder in its tag, so only new rows are inflated and
		// looked up.
		if (convertView == null) {
			holder = new CommentViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.comment_item, null);
			holder.authorImage = (ImageView)convertView.findViewById(R.id.comment_item_authorimg);
			holder.authorName = (TextView)convertView.findViewById(R.id.comment_item_author);
			holder.timeText = (TextView)convertView.findViewById(R.id.comment_item_time);
			holder.messageText = (TextView)convertView.findViewById(R.id.comment_item_msg);
			holder.deleteButton = (View)convertView.findViewById(R.id.comment_item_delete);
			
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		final Comment comment = getComment(position);
		// head_img is shown while the avatar loads and when loading fails. Glide is asked to size
		// the image to 200 by 200 pixels.
		Glide.with(context).load(comment.imageUrl).placeholder(R.drawable.head_img).error(R.drawable.head_img).override(200,200).into(holder.authorImage);
		// The empty-string concatenation turns a null nickname into the text "null" instead of
		// passing null to setText.
		holder.authorName.setText(""+comment.nickname);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// comment.time is in seconds. Multiplying by 1000L forces long arithmetic, so
		// 1,500,000,000 becomes 1,500,000,000,000 ms rather than overflowing an int. It is
		// formatted in the device's default time zone.
		holder.timeText.setText(""+sdf.format(new Date(comment.time*1000L)));
		String aside = "";
		// A replyToId of 0 means the comment is not a reply. Otherwise the comment_at text, filled
		// with replyToName, is prefixed to the content.
		if( comment.replyToId != 0 ) {
			aside = String.format(context.getString(R.string.comment_at), comment.replyToName);
		}
		holder.messageText.setText(aside+comment.content);
		// Only the author of the comment may delete it
		AccountSettings as = CloudConfig.getAccountSettings();
		// Every branch sets the visibility explicitly, because a recycled row may still show the
		// button for the comment it displayed before.
		if( as != null && as.isAuthorized() ) {
			if(as.authorId == comment.authorId) {
				holder.deleteButton.setVisibility(View.VISIBLE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}
		// The listener is set again on every bind, so a recycled row deletes the comment it now
		// shows, not the old one.
		holder.deleteButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteComment(comment.postId, comment.commentId, position);
			}
		});
		return convertView;
	}
	
	/**
	 * Only the positive button sends the request. The adapter does not remove the comment from its
	 * list itself; the position goes to the callback for that.
	 */
	public void deleteComment( final long postId, final long commentId, final int position ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.quit_title);
		builder.setMessage(R.string.comment_delete_confirm);
		builder.setPositiveButton(R.string.ok,
		    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					commentCallback.requestCommentDelete(currentAccount.unionId, postId, commentId, position);
				}
		    });
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog alertDialog = builder.create();
		alertDialog.show();
		// The styling is applied only after show(), once the dialog has been created and
		// displayed.
		ControlUtils.styleDialog((AlertDialog)alertDialog);
	}
}

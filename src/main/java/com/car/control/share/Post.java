/*
 * Holds one shared post parsed from JSON. fromJson reads scalar fields with opt getters, so absent
 * keys give 0 or empty values, while a missing "atts" array throws and yields null. A post whose
 * attachments all fail to parse is also rejected with null. updatedAt and the object itself are
 * never set from JSON.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Post implements Serializable {
	public int postId;
	public String author;
	public String authorImage;
	public long authorId;
	public String subject;
	public String location;
	public int time;
	public int views;
	public int upCount;
	public int commentCount;
	public long updatedAt;
	public String thumbUrl = null;
	public final ArrayList<Attachment> attachments = new ArrayList<>();

	static Post fromJson(JSONObject o) {
		try {
			Post p = new Post();
			p.postId = o.optInt("postid");
			p.author = o.optString("author");
			p.authorImage = o.optString("authorimg");
			p.authorId = o.optLong("authorid");
			p.subject = o.optString("subject");
			p.location = o.optString("location");
			p.time = o.optInt("time");
			p.views = o.optInt("views");
			p.upCount = o.optInt("up");
			p.commentCount = o.optInt("comments");
			p.thumbUrl = o.optString("thumburl");
			JSONArray arr = o.getJSONArray("atts");
			for (int i = 0; i < arr.length(); i++) {
				Attachment att = Attachment.fromJson(arr.getJSONObject(i));
				// Attachments that fail to parse are skipped instead of rejecting the whole post.
				if (att != null)
					p.attachments.add(att);
			}
			if (p.attachments.size() == 0) {
				Log.w("Post", "ignore empty atts:" + p.postId);
				return null;
			}
			return p;
		} catch (Exception e) {
			Log.e("Post", "fromJson exception:", e);
		}
		return null;
	}

};

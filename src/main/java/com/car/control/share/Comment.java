/*
 * Fills a Comment from a JSON object with opt lookups, so a missing key leaves 0 for numbers and
 * an empty string for text instead of throwing. Only the comment id key has to be present.
 */
package com.car.control.share;

import org.json.JSONObject;

/**
 * One comment of a forum post: an entry of the "commentlist" reply, the body of a "commentadd"
 * request, or a comment built from a pushed forum message.
 *
 * Wire keys: "commentid", "postid", "forumid", "uid" (the author's unionId), "author",
 * "authorimg", "authorid", "msg", "at" (author id replied to, 0 for none), "atauthor", "time" (s),
 * "status".
 */
public final class Comment {
	public long commentId;
	public long postId;
	public int forumId;
	/** The author's account id (forum "uid"). */
	public String unionId = "";
	public long authorId;
	/** The author's name. */
	public String nickname = "";
	/** The author's head image URL. */
	public String imageUrl = "";
	/** Author id of the comment replied to, 0 for a plain comment. */
	public long replyToId;
	public String replyToName = "";
	/** Time in seconds. */
	public long time;
	public long status;
	/** The text. */
	public String content = "";

	/**
	 * Returns null when json is null or has no comment id.
	 */
	static Comment fromJson(JSONObject json) {
		if (json == null || !json.has("commentid")) {
			return null;
		}
		Comment c = new Comment();
		c.commentId = json.optLong("commentid");
		c.postId = json.optLong("postid");
		c.forumId = json.optInt("forumid");
		// The field names differ from the wire keys: "uid" fills unionId, and "author" and
		// "authorimg" fill nickname and imageUrl.
		c.unionId = json.optString("uid");
		c.authorId = json.optLong("authorid");
		c.nickname = json.optString("author");
		c.imageUrl = json.optString("authorimg");
		c.replyToId = json.optLong("at");
		c.replyToName = json.optString("atauthor");
		// Kept in seconds as sent, so code that works in milliseconds has to multiply by 1000.
		c.time = json.optLong("time");
		c.status = json.optLong("status");
		c.content = json.optString("msg");
		return c;
	}
}

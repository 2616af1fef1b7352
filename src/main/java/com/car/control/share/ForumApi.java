/*
 * Client for a forum service that loads post and comment lists and post details, and adds, edits
 * and deletes posts and comments. Each public request method starts a new thread that builds a
 * JSON body, passes it to sendRequest and parses the reply in a ResponseHandler. Most results
 * reach the registered listeners through notify methods that post to a shared Handler. Post lists
 * fetched with updateTime 0 are also saved to a file under the app's files directory and replayed
 * from there on the next such fetch. Listener fields may be null, in which case their results are
 * dropped.
 */
package com.car.control.share;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.car.cloud.CloudCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ForumApi {
	final static protected String TAG = "a";
	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs this object. That thread must have a Looper, and every notify callback runs on
	 * it.
	 */
	private Handler handler = new Handler();
	private PostListListener postListListener;
	private PostDeleteListener postDeleteListener;
	private PostEditListener postEditListener;
	
	public interface PostListListener {
		void onPostList(ArrayList<Post> posts, int hisotry, int result);
	}
	public void setPostListListener(PostListListener listener) {
		postListListener = listener;
	}
	
	public interface PostDeleteListener {
		void onPostDeleted(int result, int postId);
	}
	public void setPostDeleteListener(PostDeleteListener listener) {
		postDeleteListener = listener;
	}
	
	public interface PostEditListener {
		void onPostEdited(int result, int opType);
	}
	public void setPostEditListener(PostEditListener listener) {
		postEditListener = listener;
	}
	
	/**
	 * Results arrive through PostListListener, and can arrive twice when a cached copy exists for
	 * updateTime 0.
	 */
	public void requestPostList(final Context context, final int forumId, final long updateTime, final int count, final int history) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchPostList(context, forumId, updateTime, count, history);
			}
		};
		new Thread(task, "postlist").start();
	}
	
	public void requestPostDelete(final String uid, final int postId, final int position) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				deletePost(uid, postId, position);
			}
		};
		new Thread(task, "postdel").start();
	}
	
	public void requestPostEdit(final String uid, final int postId, final int opType) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				editPost(uid, postId, opType);
			}
		};
		new Thread(task, "postedit").start();
	}

	/**
	 * This listener is called directly from the request thread, not through the Handler, so any
	 * view work must switch threads itself.
	 */
	public void requestPostDetail(final int postId, final PostDetailListener listener) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchPostDetail(postId, listener);
			}
		};
		new Thread(task, "postDetail").start();
	}
	
	public interface CommentListListener {
		void onCommentList(List<Comment> posts, int hisotry, int result);
	}
	private CommentListListener commentListListener;
	public void setCommentListListener(CommentListListener listener) {
		commentListListener = listener;
	}
	
	public interface CommentAddListener {
		void onCommentAdded(int result, int commentId);
	}
	private CommentAddListener commentAddListener;
	public void setCommentAddListener(CommentAddListener listener) {
		commentAddListener = listener;
	}
	
	public interface CommentDeleteListener {
		void onCommentDeleted(int result, int position);
	}
	private CommentDeleteListener commentDeleteListener;
	public void setCommentDeleteListener(CommentDeleteListener listener) {
		commentDeleteListener = listener;
	}
	
	public void requestCommentList(final int postId, final int time, final int count, final int history) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchCommentList(postId, time, count, history);
			}
		};
		new Thread(task, "commentlist").start();
	}
	
	public void requestCommentAdd(final Comment comment) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				addComment(comment);
			}
		};
		new Thread(task, "commentadd").start();
	}
	
	public void requestCommentDelete(final String uid, final long postId, final long commentId, final int position) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				deleteComment(uid, postId, commentId, position);
			}
		};
		new Thread(task, "commentdel").start();
	}
	
	/**
	 * Receives the HTTP status, a buffer and the count of valid bytes in it. On any failure,
	 * sendRequest passes -1, a null buffer and 0.
	 */
	interface ResponseHandler {
		void onResponse(int code, byte[] response, int length);
	}
	
	private void sendRequest(String apiName, JSONObject obj, ResponseHandler handler) {
		
		HttpURLConnection connection = null;
		try {
			final String urlString = "http://forum-server.example:10000/api/";
			// The body is the API name followed directly by the JSON text, with no separator, for
			// example postdel{"uid":...,"postid":5}.
			String requestData = apiName + obj.toString();
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			byte[] requestDataBytes = requestData.getBytes();
			// Fixed-length mode sends the exact byte count as Content-Length instead of buffering
			// or chunking the body.
			connection.setFixedLengthStreamingMode(requestDataBytes.length);
			OutputStream os = connection.getOutputStream();
			os.write(requestDataBytes);
			os.flush();

			int contentLength = connection.getContentLength();
			// A reply must declare a length from 1 to 16383 bytes so it fits the 16 KiB buffer
			// below. A missing length is reported as -1 and is rejected too.
			if (contentLength <= 0 || contentLength >= 16 * 1024) {
				handler.onResponse(-1, null, 0);
				Log.e(TAG, "ContentLength:" + contentLength + " err");
				return;
			}
			
			byte[] receiveBuffer = new byte[16 * 1024];
			int totoalRead = 0;
			InputStream is = connection.getInputStream();
			int readLength;
			
			// read may return fewer bytes than requested, so this loops. For example, a 5000-byte
			// reply read as 4096 and then 904 bytes ends with totoalRead at 5000.
			while (totoalRead < contentLength) {
				readLength = is.read(receiveBuffer, totoalRead, receiveBuffer.length
						- totoalRead);
				
				if (readLength <= 0) {
					break;
				}
				
				totoalRead += readLength;
			}
			
			// If the stream ended early, totoalRead falls short and the request counts as failed.
			if (totoalRead != contentLength) {
				handler.onResponse(-1, null, 0);
				Log.w(TAG, "Unmatch ContentLength:" + contentLength + ",read:" + totoalRead);
				return;
			}
			
			Log.d(TAG, "Read ContentLength:" + contentLength);
			// The buffer passed on is the whole 16 KiB array, and only its first totoalRead bytes
			// are valid.
			handler.onResponse(connection.getResponseCode(), receiveBuffer, totoalRead);

		} catch (Exception e) {
			Log.w(TAG, "callAPIServer err:", e);
			handler.onResponse(-1, null, 0);
		} finally {
			// Disconnect runs on every path, including the early returns above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * The listener field is read when the Runnable runs on the handler's thread, not when the call
	 * is posted.
	 */
	private void notifyPostList(final ArrayList<Post> posts, final int history, final int result) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (postListListener != null) {
					postListListener.onPostList(posts, history, result);
				}
			}
		};
		handler.post(run);
	}
	
	private void notifyPostDeleted(final int result, final int position) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (postDeleteListener != null) {
					postDeleteListener.onPostDeleted(result, position);
				}
			}
		};
		handler.post(run);
	}
	
	private void notifyPostEdited(final int result, final int opType) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (postEditListener != null) {
					postEditListener.onPostEdited(result, opType);
				}
			}
		};
		handler.post(run);
	}
	
	/**
	 * Removes the file that fetchPostList writes for this forum and update time. A missing file is
	 * not treated as an error.
	 */
	public void deleteCache(final Context context, final int forumId, final long updateTime) {
		File cacheFolder = new File(context.getFilesDir(), "jsonStorage");
		File cacheFile = new File(cacheFolder, forumId + "_" + updateTime + ".gz");
		cacheFile.delete();
	}
	
	/**
	 * Builds the request JSON and makes sure the cache folder exists. It replays the cache when
	 * updateTime is 0, then always queries the server.
	 */
	private void fetchPostList(final Context context, final int forumId, final long updateTime, final int count, final int history) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("forumid", forumId);
			obj.put("updatetm", updateTime);
			obj.put("count", count);
			obj.put("history", history);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			notifyPostList(null, history, -1);
			return;
		}
		
		File cacheFolder = new File(context.getFilesDir(), "jsonStorage");
		if (!cacheFolder.exists() && !cacheFolder.isDirectory()) {
			cacheFolder.mkdir();
		}
		
		// The name joins the forum id and update time, so forum 12 with updateTime 0 gives
		// 12_0.gz. Only updateTime 0 files are ever written.
		final File cacheFile = new File(cacheFolder, forumId + "_" + updateTime + ".gz");
		
		final ResponseHandler respHandler = new ResponseHandler() {
			@Override
			public void onResponse(int code, byte[] response, int length) {
				try {
					String respString = null;
					if (response == null) {
						respString = "null";
					} else {
						respString = new String(response, 0, length);
					}
					// 210 marks a response replayed from the local cache
					if ((code == 200 || code == 210) && response != null) {
						JSONObject json = new JSONObject(respString);
						int ret = json.optInt("ret", -1);
						if (ret == 0) {
							ArrayList<Post> posts = new ArrayList<Post>();
							JSONArray array = json.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								Post post = Post.fromJson(object);
								if (post != null) {
									posts.add(post);
									// Each parsed post is stamped with the update time this
									// request used.
									post.updatedAt = updateTime;
								}
							}

							notifyPostList(posts, history, 0);
							
							// Only a fresh server reply (200) for updateTime 0 is saved, encoded
							// with CloudCodec. A replay with code 210 is not written back.
							if (code == 200 && updateTime == 0) {
								FileOutputStream fos = new FileOutputStream(cacheFile);
								fos.write(CloudCodec.encode(response)); 
								fos.close();
							} else {
								Log.v(TAG, "onResponse from local file");
							}
							return;
						} else {
							Log.w(TAG, "postlist err:" + respString);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				
				// Reached on any other code, a null body, a ret other than 0, or a parse error. In
				// each case the listener gets a null list and -1.
				notifyPostList(null, history, -1);
			}
		};
		
		// A cached reply is delivered first with code 210, and the network request still runs
		// afterwards. The listener can therefore be called twice: once from the cache and once
		// from the server.
		if (cacheFile.exists() && cacheFile.length() > 0 && updateTime == 0) {
			try {
				FileInputStream fis = new FileInputStream(cacheFile); 
				if (fis.available() > 0) {
					// For a local file, available() gives its remaining length, so a single read
					// fills the array.
					byte[] gzData = new byte[fis.available()]; 
					fis.read(gzData);
					fis.close();
					byte[] data = CloudCodec.decode(gzData);
					
					if (data != null) {
						respHandler.onResponse(210, data, data.length);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		sendRequest("postlist", obj, respHandler);
	}
	
	/**
	 * If building the JSON fails, this returns without calling the listener.
	 */
	private void deletePost(final String uid, final int postId, final int position) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", uid);
			obj.put("postid", postId);
		} catch (JSONException e) {
			Log.e(TAG, "postdel token json err:", e);
			return;
		}
		
		sendRequest("postdel", obj, new ResponseHandler() {
			@Override
			public void onResponse(int code, byte[] response, int length) {
				try {
					String respString = null;
					if (response == null) {
						respString = "null";
					} else {
						respString = new String(response, 0, length);
					}
					if (code == 200 && response != null) {
						JSONObject json = new JSONObject(respString);
						int ret = json.optInt("ret", -1);
						if (ret == 0) {
							// The listener's second argument receives the caller's list position,
							// not the post id.
							notifyPostDeleted(0, position);
							return;
						} else {
							Log.w(TAG, "postdel err:" + respString);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postdel exception:", e);
				}
				
				notifyPostDeleted(-1, position);
			}
		});
	}
	
	public interface PostDetailListener {
		void onPostDetail(int result, Post post);
	}
	private void fetchPostDetail(final int postId, final PostDetailListener listener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("postid", postId);
		} catch (JSONException e) {
			Log.e(TAG, "postDetail token json err:", e);
			if (listener != null) {
				listener.onPostDetail(-1, null);
			}
			return;
		}
		
		
		sendRequest("postget", obj, new ResponseHandler() {
			@Override
			public void onResponse(int code, byte[] response, int length) {
				try {
					String respString = null;
					if (response == null) {
						respString = "null";
					} else {
						respString = new String(response, 0, length);
					}
					if (code == 200 && response != null) {
						Log.i(TAG, "responseString = " + respString);
						JSONObject json = new JSONObject(respString);
						int ret = json.optInt("ret", -1);
						if (ret == 0) {
							Post post = Post.fromJson(json);
							if (listener != null) {
								listener.onPostDetail(0, post);
							}
							return;
						} else {
							// When ret is not 0, the listener gets that ret with an otherwise
							// empty Post holding only postId. A null post is passed only on
							// transport or parse failure.
							Post post = new Post();
							post.postId = postId;
							if (listener != null) {
								listener.onPostDetail(ret, post);
							}
							return;
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postedit exception:", e);
				}
				if (listener != null) {
					listener.onPostDetail(-1, null);
				}
			}
		});
	}
	
	private void editPost(final String uid, final int postId, final int opType) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", uid);
			obj.put("postid", postId);
			// opType 0 adds "up":1 and opType 1 adds "views":1. Any other value sends only uid and
			// postid.
			if (opType == 0) {
				obj.put("up", 1);
			} else if (opType == 1) {
				obj.put("views", 1);
			}
		} catch (JSONException e) {
			Log.e(TAG, "postedit token json err:", e);
			return;
		}
		
		sendRequest("postedit", obj, new ResponseHandler() {
			@Override
			public void onResponse(int code, byte[] response, int length) {
				try {
					String respString = null;
					if (response == null) {
						respString = "null";
					} else {
						respString = new String(response, 0, length);
					}
					if (code == 200 && response != null) {
						JSONObject json = new JSONObject(respString);
						int ret = json.optInt("ret", -1);
						if (ret == 0) {
							notifyPostEdited(0, opType);
							return;
						} else {
							Log.w(TAG, "postedit err:" + respString);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postedit exception:", e);
				}
				
				notifyPostEdited(-1, opType);
			}
		});
	}
	
	/**
	 * Uses the same parse path as fetchPostList but with no caching. Entries for which
	 * Comment.fromJson returns null are skipped.
	 */
	private void fetchCommentList(int postId, int time, int count, final int history) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("postid", postId);
			obj.put("time", time);
			obj.put("count", count);
			obj.put("history", history);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			notifyCommentList(null, history, -1);
			return;
		}
		
		sendRequest("commentlist", obj, new ResponseHandler() {
			@Override
			public void onResponse(int code, byte[] response, int length) {
				try {
					String respString = null;
					if (response == null) {
						respString = "null";
					} else {
						respString = new String(response, 0, length);
					}
					if (code == 200 && response != null) {
						JSONObject json = new JSONObject(respString);
						int ret = json.optInt("ret", -1);
						if (ret == 0) {
							ArrayList<Comment> posts = new ArrayList<Comment>();
							JSONArray array = json.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								Comment post = Comment.fromJson(object);
								if (post != null) {
									posts.add(post);
								}
							}

							notifyCommentList(posts, history, 0);
							return;
						} else {
							Log.w(TAG, "postlist err:" + respString);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				
				notifyCommentList(null, history, -1);
			}
		});
	}
	
	private void notifyCommentList(final List<Comment> posts, final int history, final int result) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (commentListListener != null) {
					commentListListener.onCommentList(posts, history, result);
				}
			}
		};
		handler.post(run);
	}
	
	private void addComment(final Comment comment) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("forumid", comment.forumId);
			obj.put("postid", comment.postId);
			obj.put("uid", comment.unionId);
			obj.put("at", comment.replyToId);
			obj.put("atauthor", comment.replyToName);
			obj.put("time", comment.time);
			obj.put("msg", comment.content);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			notifyCommentAdded(-1, -1);
			return;
		}
		
		sendRequest("commentadd", obj, new ResponseHandler() {
			@Override
			public void onResponse(int code, byte[] response, int length) {
				try {
					String respString = null;
					// Here a null body leaves respString null, and the check below tests for that
					// instead of the response buffer.
					if (response == null) {
						respString = null;
					} else {
						respString = new String(response, 0, length);
					}
					Log.d(TAG, "responseString: " + respString);
					
					int ret = -1;
					int commentId = -1;
					if (code == 200 && respString != null) {
						JSONObject json = new JSONObject(respString);
						ret = json.optInt("ret", -1);
						commentId = json.optInt("commentid", -1);
					}
					// The server's ret and commentid are passed on even when ret is not 0. A
					// non-200 reply gives -1 for both.
					notifyCommentAdded(ret, commentId);
					return;
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				
				notifyCommentAdded(-1, -1);
			}
		});
	}
	
	private void notifyCommentAdded(final int result, final int commentId) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (commentAddListener != null) {
					commentAddListener.onCommentAdded(result, commentId);
				}
			}
		};
		handler.post(run);
	}
	
	private void deleteComment(final String uid, final long postId, final long commentId, final int position) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", uid);
			obj.put("postid", postId);
			obj.put("commentid", commentId);
		} catch (JSONException e) {
			Log.e(TAG, "commentdel json err:", e);
			notifyCommentDeleted(-1, position);
			return;
		}
		
		sendRequest("commentdel", obj, new ResponseHandler() {
			@Override
			public void onResponse(int code, byte[] response, int length) {
				try {
					String respString = null;
					if (response == null) {
						respString = null;
					} else {
						respString = new String(response, 0, length);
					}
					
					int ret = -1;
					if (code == 200 && respString != null) {
						JSONObject json = new JSONObject(respString);
						ret = json.optInt("ret", -1);
					}
					// Any ret from a 200 reply is passed on unchanged. Other codes give -1 with
					// the caller's position.
					notifyCommentDeleted(ret, position);
					return;
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				
				notifyCommentDeleted(-1, position);
			}
		});
	}
	
	private void notifyCommentDeleted(final int result, final int position) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (commentDeleteListener != null) {
					commentDeleteListener.onCommentDeleted(result, position);
				}
			}
		};
		handler.post(run);
	}
}

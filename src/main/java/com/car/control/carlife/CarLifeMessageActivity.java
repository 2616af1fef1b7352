/*
 * Shows the "forum"-type messages stored in the cloud session as a list, and opens the linked post
 * when one is tapped. loadMessages pulls pages of up to 15, using the last shown message as the
 * cursor, and scrolling to the end pulls the next page. The websocket listener puts new forum
 * messages at the top. A tap, or a "key_msg_id" extra in the launching intent, asks ForumApi for
 * the post detail behind a progress dialog, and onPostDetail opens PostDetailActivity when that
 * succeeds. Both cloud listeners are added in onCreate and removed in onDestroy.
 */
package com.car.control.carlife;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.car.cloud.CloudSession;
import com.car.cloud.NoOpCloudListener;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudMessage;
import com.car.control.BaseActivity;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceBindingManager;
import com.car.control.share.ForumApi;
import com.car.control.share.Post;

import java.util.ArrayList;
import java.util.List;

public class CarLifeMessageActivity extends BaseActivity implements ForumApi.PostDetailListener {
    /**
     * Backing list shared with the adapter; each change to it is followed by notifyDataSetChanged
     * so the ListView stays in step.
     */
    private List<CloudMessage> messages = new ArrayList<CloudMessage>();
    private MessageAdapter adapter;
    private ListView listView;
    private View emptyView;
    /**
     * Created on the thread that builds the activity; listener and ForumApi callbacks post to it,
     * so list and view changes all run there.
     */
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    private ForumApi postLoader = new ForumApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carlife_message);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.action_bar));
            
            setActionBarMidtitleAndUpIndicator(this, getString(R.string.carlife_message_title));
        }
        
        // One dialog is reused for every detail request: it is shown right after requestPostDetail
        // and dismissed in onPostDetail.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_forum_detail));

        emptyView = findViewById(R.id.carlife_no_message);

        listView = (ListView) findViewById(R.id.carlife_message_listview);
        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only once at least a full page of 15 rows exists and the
                // last visible row reaches the end. For example, 15 rows with rows 10 to 14
                // visible gives 10 + 5 >= 15, so loadMessages runs. onScroll fires repeatedly, and
                // each call is keyed by the current last message's timestamp.
                if (totalItemCount >= 15
                        && (firstVisibleItem + visibleItemCount >= totalItemCount - 0)) {
                    loadMessages();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Positions past the end of the list are ignored.
                if (position >= messages.size())
                    return;
                CloudMessage msg = messages.get(position);
                // postId is narrowed to int for ForumApi; the reply arrives in onPostDetail.
                postLoader.requestPostDetail((int)msg.postId, CarLifeMessageActivity.this);
                progressDialog.show();
            }
        });

        // The first page (timestamp -1) is loaded before the listeners that add to or redraw the
        // list are registered.
        loadMessages();
        WebSocketUtil.getInstance().addListener(messageListener);
        DeviceBindingManager.getInstance().addListener(cloudListener);
        
        // A message id passed in the intent opens that message's post straight away. -1 means no
        // id was passed, and nothing happens if the session or the message is missing.
        long msgId = getIntent().getLongExtra("key_msg_id", -1L);
        CloudSession connection = CloudConfig.getCloudSession();
        if (msgId != -1L && connection != null) {
        	CloudMessage msg = connection.getMessage(msgId);
        	if (msg != null) {
        		postLoader.requestPostDetail((int)msg.postId, this);
        		progressDialog.show();
        	}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in onCreate so they stop reaching this activity's views once
        // it is destroyed.
        DeviceBindingManager.getInstance().removeListener(cloudListener);
        WebSocketUtil.getInstance().removeListener(messageListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.carlife_message_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.carlife_message_clear) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.clear_carlife_message_title);
            builder.setMessage(R.string.clear_carlife_message_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Empties the shown list first, then deletes the forum messages from the
                    // session and the forum items held by DeviceBindingManager. The reload with an
                    // empty list requests timestamp -1 and switches to the empty view when nothing
                    // comes back.
                    messages.clear();
                    adapter.notifyDataSetChanged();
                    CloudSession connection = CloudConfig.getCloudSession();
                    if (connection != null) {
                    	connection.deleteMessagesByType("forum");
                    	DeviceBindingManager.getInstance().clearForumItems();
                        loadMessages();
                    }
                }
            });
            builder.setNeutralButton(R.string.cancel, null);
            Dialog dlg = builder.create();
            dlg.show();
            ControlUtils.styleDialog((AlertDialog)dlg);
            return true;
        }
        return true;
    }

    private NoOpCloudListener messageListener = new NoOpCloudListener() {
        @Override
        public void onMessage(final CloudMessage message) {
            handler.post(new Runnable() {
                public void run() {
                	// Only forum messages are shown and others are dropped; inserting at index 0
                	// keeps the newest arrival first.
                	if (message.type.equals("forum")) {
	                    messages.add(0, message);
	                    if (messages.size() > 0) {
	                        listView.setVisibility(View.VISIBLE);
	                        emptyView.setVisibility(View.GONE);
	                    } else {
	                        listView.setVisibility(View.GONE);
	                        emptyView.setVisibility(View.VISIBLE);
	                    }
	                    adapter.notifyDataSetChanged();
                	}
                }
            });
        }
    };
    
    /**
     * Forum changes reported by DeviceBindingManager only redraw the existing rows; the list
     * itself is not reloaded.
     */
    private DeviceBindingManager.DeviceListener cloudListener = new DeviceBindingManager.DeviceListener() {
    	@Override
    	public void onForum() {
        	super.onForum();
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
        			adapter.notifyDataSetChanged();
        		}
        	});
    	}
    };

    /**
     * With no cloud session this returns without touching the list or the empty view.
     */
    private void loadMessages() {
        CloudSession connection = CloudConfig.getCloudSession();
        if (connection == null) {
            return;
        }
        
        // -1 requests the first page. Otherwise the last shown message's time is the paging
        // cursor, so each call appends up to 15 messages beyond it.
        long timestamp = messages.size() == 0 ? -1 : messages.get(messages.size() - 1).time;
        List<CloudMessage> moreMessages = connection.loadMessages(null, timestamp, 15, "forum");
        if (moreMessages != null && moreMessages.size() > 0) {
            messages.addAll(moreMessages);
            adapter.notifyDataSetChanged();
        }
        
        // Switches between the list and the empty view after every load, whether or not anything
        // was added.
        if (messages.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPostDetail(final int code, final Post post) {
        handler.post(new Runnable() {
            @Override
            public void run() {
            	// The reply can arrive after the user has left; a finishing activity gets no toast
            	// and no new screen.
            	if (isFinishing()) {
            		return;
            	}
            	
                progressDialog.dismiss();

                // Code 500 shows the no-such-post toast. If a post object came back, the forum
                // items tied to its id are also removed from DeviceBindingManager.
                if (code == 500) {
                    Toast.makeText(CarLifeMessageActivity.this, R.string.progress_forum_detail_err_no_this, Toast.LENGTH_SHORT).show();
                    if (post != null) {
                        DeviceBindingManager.getInstance().removeForumItemsById(post.postId);
                    }
                    return;
                }
                
                // Any other non-zero code, or a missing post, gets the generic error toast; only
                // code 0 with a post opens the detail screen.
                if (code != 0 || post == null) {
                	Toast.makeText(CarLifeMessageActivity.this, R.string.progress_forum_detail_err, Toast.LENGTH_SHORT).show();
                	return;
                }
                
                Intent intent = new Intent(CarLifeMessageActivity.this, PostDetailActivity.class);
                intent.putExtra("post_list_item", post);
                CarLifeMessageActivity.this.startActivity(intent);
            }
        });
    }
}

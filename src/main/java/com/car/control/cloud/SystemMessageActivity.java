/*
 * Shows system messages in pages of 15 from the cloud session, with live messages added at the
 * top. loadMessages fills the shared messages list, using the last row's time as the paging
 * cursor, and switches between the list and the empty view; the scroll listener calls it again at
 * the bottom. Live messages from WebSocketUtil and change notices from DeviceBindingManager go
 * through the main-thread handler before they touch messages or the adapter. Both listeners are
 * added in onCreate and removed in onDestroy, and the clear menu item deletes stored system
 * messages and reloads.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.car.cloud.CloudSession;
import com.car.cloud.NoOpCloudListener;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudMessage;
import com.car.control.BaseActivity;
import com.car.control.ControlUtils;
import com.car.control.R;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {
    private SystemMessageAdapter adapter;
    private View emptyView;
    
    /**
     * Shared by the adapter, paging and live updates. It is changed only from main-thread
     * callbacks, so the adapter sees each change before it redraws.
     */
    private List<CloudMessage> messages = new ArrayList<CloudMessage>();
    private ListView listView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.action_bar);
            actionBar.setBackgroundDrawable(drawable);
            setActionBarMidtitleAndUpIndicator(this, getString(R.string.system_message_title));
        }
        
        emptyView = findViewById(R.id.system_no_message);
        listView = (ListView) findViewById(R.id.system_message_listview);
        adapter = new SystemMessageAdapter(this, messages);
        listView.setAdapter(adapter);
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int visibleItemCount, int itemCount) {
                // Lists shorter than one page (15 rows) never trigger paging.
                if (itemCount < 15) {
                    return;
                }
                // For example, with 15 rows, first row 10 and 5 rows visible, 10 + 5 reaches 15
                // and the next page loads.
                if ((firstItem + visibleItemCount) >= itemCount) {
                    loadMessages();
                }
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Guards against a position beyond the backing list before calling get.
                if (pos >= messages.size()) {
                    return;
                }
                CloudMessage message = messages.get(pos);
                Intent intent = new Intent(SystemMessageActivity.this, SystemMessageDetailActivity.class);
                intent.putExtra("key_msg_id", message.id);
                startActivity(intent);
            }
        });
        // The first page loads before the listeners are added, so later live messages are put
        // above it.
        loadMessages();
        WebSocketUtil.getInstance().addListener(messageListener);
        DeviceBindingManager.getInstance().addListener(changeListener);
    }
    
    @Override
    protected void onDestroy() {
        // Removes the listeners added in onCreate so the singletons stop calling into this
        // finished activity.
        super.onDestroy();
        DeviceBindingManager.getInstance().removeListener(changeListener);
        WebSocketUtil.getInstance().removeListener(messageListener);
    }
    
    private Handler handler = new Handler();
    private NoOpCloudListener messageListener = new NoOpCloudListener() {
        @Override
        public void onMessage(final CloudMessage message) {
            // Posts to the main-thread handler before touching messages or the adapter, whatever
            // thread delivers the message.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // Only messages of type system are kept; each is put at index 0, so the most
                    // recently received shows first.
                    if (message.type.equals("system")) {
                        messages.add(0, message);
                        if(messages.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }});
        }
    };
    
    private DeviceBindingManager.DeviceListener changeListener = new DeviceBindingManager.DeviceListener() {
        @Override
        public void onSystem() {
            // Only redraws the rows; messages itself is not changed here.
            super.onSystem();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };
    
    private void loadMessages() {
        CloudSession connection = CloudConfig.getCloudSession();
        if (connection == null) {
            return;
        }
        long last;
        // -1 asks for the first page. Otherwise the time of the last row in the list is the
        // cursor, so each call asks for up to 15 system messages after it.
        if (messages.size() == 0) {
            last = -1L;
        } else {
            CloudMessage lastMessage = messages.get(messages.size() - 1);
            last = lastMessage.time;
        }
        List<CloudMessage> result = connection.loadMessages(null, last, 15, "system");
        // A null or empty result leaves the list unchanged, though the visibility below is still
        // updated.
        if (result != null && result.size() > 0) {
            messages.addAll(result);
            adapter.notifyDataSetChanged();
        }
        if(messages.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.system_message_clear:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.clear_system_message_title);
            builder.setMessage(R.string.clear_system_message_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The local list is cleared and redrawn first. Stored messages and
                    // DeviceBindingManager's system items are cleared only when a session exists,
                    // and the reload then shows the empty view.
                    messages.clear();
                    adapter.notifyDataSetChanged();
                    CloudSession connection = CloudConfig.getCloudSession();
                    if (connection != null) {
                        connection.deleteMessagesByType("system");
                        DeviceBindingManager.getInstance().clearSystemItems();
                        loadMessages();
                    }
                }
            });
            builder.setNeutralButton(R.string.cancel, null);
            Dialog dialog = builder.create();
            dialog.show();
            // Styled after show(), because an AlertDialog creates its buttons only when it is
            // shown.
            ControlUtils.styleDialog((AlertDialog) dialog);
            break;
        }
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.system_message_list, menu);
        return true;
    }
}

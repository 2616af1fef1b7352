/*
 * Shows a chat-style list of text messages exchanged with the cloud session's default device, and
 * sends new ones. Becoming visible, or picking a device from the menu, clears the list and loads a
 * page of up to 10 "text" messages sorted by time. Scrolling to the top posts a delayed request
 * that loads 10 messages older than the first one shown and redraws the list. The send button
 * shows a "Sending..." placeholder stored in viewMap under the id returned by WebSocketUtil. The
 * reply callback then replaces that placeholder through addSentMessage. The messages list and
 * messageContainer's child views are kept in step, and every clear or reload resets both together.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudSession;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudDevice;
import com.car.cloud.CloudFeedItem;
import com.car.cloud.CloudMessage;
import com.car.cloud.DeviceInfo;
import com.car.control.CarControlActivity;
import com.car.control.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MessageView extends BaseCloudView implements MyScrollView.ScrollViewListener {
    /**
     * Messages in display order, oldest first. Index 0 is the cursor for loading older history, so
     * it must hold the earliest loaded message.
     */
    private ArrayList<CloudMessage> messages = new ArrayList<CloudMessage>();
    /**
     * Messages whose sender equals this id are drawn with addOutgoingView, all others with
     * addReceivedView. The empty string is kept until setUnionid is called.
     */
    private String unionid = "";

    private LinearLayout messageContainer;
    private EditText messageInput;
    private MyScrollView scrollView;

    /**
     * Placeholder bubbles made by the send button, keyed by the id that sendMessage returns, so
     * addSentMessage can find the placeholder that belongs to a reply.
     */
    @SuppressLint("UseSparseArrays")
	private HashMap<Long, View> viewMap = new HashMap<Long, View>();

    /**
     * Created with no Looper argument, so it runs on the thread that builds this view. Message
     * what 100 is the "load older history" request; the handler also runs posted UI work such as
     * scrolls, the badge and the menu refresh.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Loads up to 10 "text" messages for the default device, passing messages.get(0).time
            // as the cursor. For example, if the earliest shown message has time 1000, then 1000
            // is the cursor, and the sorted results are inserted before it at index 0.
            if (msg.what == 100) {
                Log.d("CarSvc_MessageView", "Trigger more msg");
                if (messages != null && messages.size() > 0) {
                    CloudSession cloudsession = CloudConfig.getCloudSession();
                    if(cloudsession != null) {
                            DeviceInfo cd = cloudsession.getDefaultDevice();
                        String deviceSerail = cd != null ? cd.serialNum : "";
                        if (!deviceSerail.equals("")) {
                            List<CloudMessage> msgs = cloudsession.loadMessages(deviceSerail,
                                messages.get(0).time, 10,
                                "text");

                            // When no older messages come back, nothing is redrawn.
                            if (msgs.size() > 0) {
                                Collections.sort(msgs, new MessageComparator());
                                messages.addAll(0, msgs);
                                // The add helpers only append to the end, so putting messages at
                                // the front means clearing all views and redrawing the whole list.
                                // This keeps view order matching the list order.
                                messageContainer.removeAllViews();
                                showMessages(messages, false);
                                // After 200 ms the view is moved to y = 1, off the y == 0 position
                                // that onScrollPositionChanged treats as the trigger for the next
                                // history load.
                                messageHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, 1);
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }
                    super.handleMessage(msg);
        }
    };

    /**
     * Registered in initView and removed in onDestroy. On a text notification it posts a menu
     * refresh to messageHandler, and the refresh only happens if this view is visible when the
     * runnable runs.
     */
    private DeviceBindingManager.DeviceListener messageListener = new DeviceBindingManager.DeviceListener() {
        @Override
        public void onText() {
            super.onAlarm();

            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getVisibility() == View.VISIBLE)
                        refreshOptionsMenu();
                }
            });
        }
    };

    public MessageView(Context context) {
        super(context);
        initView();
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Undoes the addListener call that each constructor makes through initView.
     */
    @Override
    public void onDestroy() {
        DeviceBindingManager.getInstance().removeListener(messageListener);
    }


    /**
     * Appends a message only while the view is visible and only when its sender equals the default
     * device's serial. Anything else is dropped without being stored in messages. msg.from must
     * not be null, or the equals call throws.
     */
    public void showIncomingMessage(CloudMessage msg) {
        if (getVisibility() != View.VISIBLE)
            return;

        String f = msg.from;

        CloudSession cloudsession = CloudConfig.getCloudSession();
        if(cloudsession == null) return;
        DeviceInfo cd = cloudsession.getDefaultDevice();
        String deviceSerail = cd != null ? cd.serialNum : "";
        if (deviceSerail.equals(""))
            return;

        if (f.equals(deviceSerail)) {
            messages.add(msg);
            addReceivedView(msg, true);
        }
    }

    /**
     * Replaces the placeholder stored under msg.id with a bubble that shows the message's time,
     * or marks the placeholder as failed when the send did not succeed.
     */
    public void addSentMessage(CloudMessage msg, boolean success) {
        // The message is added to messages whether or not the send succeeded, before the success
        // check.
        messages.add(msg);

        View v = viewMap.get(msg.id);
        if (!success) {
            if (v != null)
                ((TextView) v.findViewById(R.id.sendtime)).setText("Send failed");
            return;
        }
        // The placeholder is removed and the final bubble is appended at the end of the container.
        // If other messages arrived while the send was pending, the sent bubble moves below them.
        removeItemView(v);
        addOutgoingView(msg, true);
    }

    private void removeItemView(View v) {
        messageContainer.removeView(v);
    }

    public void setUnionid(String id) {
        unionid = id;
    }

    /**
     * Only a real change of visibility does anything, so repeated calls with the same value do not
     * reload. Becoming VISIBLE rebuilds the list from a fresh load.
     */
    public void setVisibility(int visibility) {
        if (getVisibility() == visibility)
            return;

        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            CloudSession cloudsession = CloudConfig.getCloudSession();

            // The list and views are cleared before the session and device checks, so with no
            // session or no default device the view is left empty.
            messageContainer.removeAllViews();
            messages.clear();

            if(cloudsession != null) {
                DeviceInfo cd = cloudsession.getDefaultDevice();
                String deviceSerail = cd != null ? cd.serialNum : "";
                if (deviceSerail.equals(""))
                    return;

                // Passes -1 as the cursor, where the history loader passes the earliest shown
                // time.
                List<CloudMessage> msgs = cloudsession.loadMessages(deviceSerail, -1,
                        10, "text");

                // Sorting ascending by time makes index 0 the oldest message, which the history
                // loader needs as its cursor.
                Collections.sort(msgs, new MessageComparator());
                messages.addAll(msgs);
                showMessages(messages, true);
            }
        }
    }

    /**
     * If DeviceBindingManager holds any items under key 2, the badge is added to the device menu
     * item. This is posted so it runs after the menu has been inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(R.menu.message_menu, menu);

        List<CloudFeedItem> deviceList = DeviceBindingManager.getInstance()
                .getItemsByType().get(2);

        if (deviceList != null && deviceList.size() > 0) {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceDialogs.addUnreadBadge(getContext(), R.id.message_device);
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        if (i.getItemId() == R.id.message_device) {
            // The dialog is opened with type 2. After a device is chosen, the list is reloaded the
            // same way setVisibility does it.
            DeviceDialogs.showDeviceSelectDialog(getContext(),
                    2, new DeviceDialogs.OnDeviceSelectedListener() {
                        @Override
                        public void onDeviceSelected(CloudDevice device) {
                            messageContainer.removeAllViews();
                            messages.clear();

                            CloudSession cloudsession = CloudConfig.getCloudSession();
                            if(cloudsession != null) {
                                DeviceInfo cd = cloudsession.getDefaultDevice();
                                String deviceSerail = cd != null ? cd.serialNum : "";
                                if (deviceSerail.equals(""))
                                    return;

                                List<CloudMessage> msgs = cloudsession.loadMessages(deviceSerail, -1, 10,
                                        "text");
                                Collections.sort(msgs, new MessageComparator());

                                messages.addAll(msgs);
                                showMessages(messages, true);
                            }
                        }
                    });
            return true;
        }

        return false;
    }

    /**
     * Inflates the layout into this view, wires up the send button, looks up the input, scroll and
     * container views, and registers the device listener. The click listener uses messageInput,
     * which is assigned before any click can happen.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_fragment, this);

        View send = findViewById(R.id.message_send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The keyboard is hidden first, so it closes even when the input is empty and the
                // method returns early.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                String contents = messageInput.getText().toString();
                if(contents.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_no_input, Toast.LENGTH_SHORT).show();
                    return;
                }
                String deviceSerial = "";
                CloudSession cloudSession = CloudConfig.getCloudSession();
                if(cloudSession != null) {
                    DeviceInfo cloudDevice = cloudSession.getDefaultDevice();
                    if(cloudDevice != null) {
                        deviceSerial = cloudDevice.serialNum;
                    }
                }
                if(deviceSerial.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                final CloudMessage message = new CloudMessage();
                message.to = deviceSerial;
                message.msgId = -1;
                message.content = contents;
                message.type = "text";
                // Time is stored in seconds; formatTime multiplies it back to milliseconds.
                message.time = System.currentTimeMillis() / 1000L;
                // The id returned here is the viewMap key. The reply counts as a success only when
                // the JSON has "ret" equal to 0; a null JSON or a missing "ret" gives -1, which is
                // treated as a failure.
                message.id = WebSocketUtil.getInstance().sendMessage(message,
                        new WebSocketUtil.ReplyHandler() {

                            @Override
                            public void onReply(int rt, JSONObject jo,
                                                byte[] data) {
                                int result = -1;
                                if (jo != null)
                                    result = jo.optInt("ret", -1);

                                Log.d("CarSvc_MessageView", "SendMsg ret :" + result);

                                addSentMessage(message, result == 0);
                            }

                        });

                // The placeholder shows "Sending..." until addSentMessage replaces it or marks it
                // as failed.
                View sentView = createSendingView(contents, true);
                viewMap.put(message.id, sentView);

                messageInput.setText("");
            }

        });

        messageInput = (EditText) findViewById(R.id.message_adit);
        scrollView = (MyScrollView) findViewById(R.id.message_scrollview);
        scrollView.setScrollViewListener(this);
        messageContainer = (LinearLayout) findViewById(R.id.message_linearlayout);

        DeviceBindingManager.getInstance().addListener(messageListener);
    }

    /**
     * Draws the messages in list order. A sender equal to unionid gets the right-aligned outgoing
     * style; every other sender gets the left-aligned received style.
     */
    private void showMessages(ArrayList<CloudMessage> msgs, boolean scroll) {
        if (msgs == null) {
            return;
        }

        for (CloudMessage msg : msgs) {
            if (unionid.equals(msg.from)) {

                addOutgoingView(msg, scroll);
            } else {
                addReceivedView(msg, scroll);
            }
        }
    }

    /**
     * Builds the same bubble as addOutgoingView, but with "Sending..." in place of a time. It
     * returns the RelativeLayout wrapper, which is the child actually added to messageContainer,
     * so removeItemView can remove it directly.
     */
    @SuppressLint("InflateParams")
	private View createSendingView(String content, boolean needScroll) {
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View userView = inflate.inflate(R.layout.msg_item, null);
        userView.setBackgroundResource(R.drawable.message_your);

        TextView text = (TextView) userView.findViewById(R.id.content);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        text.setText(content);
        text.setTextSize(18.0f);
        text.setPadding(dpToPx(10.0f), 0, dpToPx(10.0f), 0);
        text.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        TextView tv = (TextView) userView.findViewById(R.id.sendtime);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setText("Sending...");
        tv.setTextSize(10);
        tv.setPadding(dpToPx(10.0f), 0, dpToPx(10.0f), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        userView.startAnimation(animation);

        // The full-width wrapper lets the bubble be aligned to the right edge of its row.
        RelativeLayout viewContainer = new RelativeLayout(getContext());
        viewContainer.setBackgroundDrawable(null);
        viewContainer.setPadding(0, dpToPx(5f), 0, dpToPx(5.0f));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        viewContainer.addView(userView, params);
        addToContainer(viewContainer, needScroll);
        return viewContainer;
    }

    @SuppressLint("InflateParams")
	private void addOutgoingView(CloudMessage msg, boolean needScroll) {
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View userView = inflate.inflate(R.layout.msg_item, null);
        userView.setBackgroundResource(R.drawable.message_your);
        TextView text = (TextView) userView.findViewById(R.id.content);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        text.setText(msg.content);
        text.setTextSize(18.0f);
        text.setPadding(dpToPx(10.0f), 0, dpToPx(10.0f), 0);
        text.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        TextView tv = (TextView) userView.findViewById(R.id.sendtime);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setText(formatTime(msg.time));
        tv.setTextSize(10);
        tv.setPadding(dpToPx(10.0f), 0, dpToPx(10.0f), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        userView.startAnimation(animation);

        RelativeLayout viewContainer = new RelativeLayout(getContext());
        viewContainer.setBackgroundDrawable(null);
        viewContainer.setPadding(0, dpToPx(5f), 0, dpToPx(5.0f));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        viewContainer.addView(userView, params);
        addToContainer(viewContainer, needScroll);
    }

    @SuppressLint("SimpleDateFormat")
	private String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(time * 1000L));
    }

    @SuppressLint("InflateParams")
	private void addReceivedView(CloudMessage msg, boolean needScroll) {
        // Every received message that is drawn is passed to removeItem first, including messages
        // redrawn during a reload.
        DeviceBindingManager.getInstance().removeItem(msg);

        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View robotView = inflate.inflate(R.layout.msg_item, null);
        robotView.setBackgroundResource(R.drawable.message_my);

        TextView text = (TextView) robotView.findViewById(R.id.content);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        text.setText(msg.content);
        text.setTextSize(18.0f);
        text.setPadding(dpToPx(10.0f), 0, dpToPx(10.0f), 0);
        text.setTextColor(getContext().getResources().getColor(R.color.white));

        TextView tv = (TextView) robotView.findViewById(R.id.sendtime);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setText(formatTime(msg.time));
        tv.setTextSize(10);
        tv.setPadding(dpToPx(10.0f), 0, dpToPx(10.0f), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.white));

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        robotView.startAnimation(animation);

        RelativeLayout viewContainer = new RelativeLayout(getContext());
        viewContainer.setBackgroundDrawable(null);
        viewContainer.setPadding(0, dpToPx(5f), 0, dpToPx(5.0f));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        viewContainer.addView(robotView, params);
        addToContainer(viewContainer, needScroll);
    }

    /**
     * Each row is appended at the end, full width. Scrolling goes through scrollToBottom.
     */
    private void addToContainer(View v, boolean needScroll) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageContainer.addView(v, params);

        if (needScroll) {
            scrollToBottom();
        }
    }

    private void scrollToBottom() {
        // Posting the scroll lets fullScroll run after the newly added row has been laid out.
        messageHandler.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75,
     * which truncates to 26.
     */
    private int dpToPx(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onScrollPositionChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
        Log.d("CarSvc_MessageView", "x=" + x + ", y=" + y + ", oldx = " + oldx + ", oldy=" + oldy);
        // Reaching the top loads older messages
        if (y == 0) {
            messageHandler.removeMessages(100);
            messageHandler.sendEmptyMessageDelayed(100, 500);
        }
    }

    private void refreshOptionsMenu() {
        // The context must be a CarControlActivity, or the cast throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((CarControlActivity) getContext()).invalidateOptionsMenu();
        }
    }

    /**
     * A raw Comparator that casts both arguments to CloudMessage and orders them ascending by
     * time.
     */
    public static class MessageComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            CloudMessage cm1 = (CloudMessage) lhs;
            CloudMessage cm2 = (CloudMessage) rhs;

            return compareByTime(cm1, cm2);
        }

        public int compareByTime(CloudMessage cm1, CloudMessage cm2) {
            // Returns the time difference as an int. For example, times 1000 and 1005 give -5, so
            // 1000 sorts first.
            return (int) (cm1.time - cm2.time);
        }
    }
}

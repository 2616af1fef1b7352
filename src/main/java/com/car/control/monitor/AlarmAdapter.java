/*
 * Backs the alarm list: it draws each CloudMessage as a row and keeps a set of selected messages
 * for bulk deletion. The list passed in is used as it is, so the caller and the adapter share it.
 * addMessage inserts without notifying, so the caller must refresh the view. Selection methods
 * change the set and then notify. deleteSelected removes the chosen messages from the list, from
 * the CloudSession store when one exists, and from DeviceBindingManager, whose membership also
 * drives the unread dot in getView.
 */
package com.car.control.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.car.cloud.CloudMessage;
import com.car.cloud.CloudSession;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceBindingManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alarm list of MonitorView, newest first: one row per alarm with its title, time and a dot
 * while it is unread (still a feed item of DeviceBindingManager). In select mode each row shows a
 * check box; the selection follows the messages, not the positions, so alarms arriving at the top
 * keep it intact.
 */
public class AlarmAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<CloudMessage> messages;
    /**
     * Keyed by object identity, so two messages that compare equal stay separate, and a selection
     * survives inserts that shift positions.
     */
    private final Set<CloudMessage> selected = Collections.newSetFromMap(new IdentityHashMap<CloudMessage, Boolean>());
    private boolean selectMode;

    public AlarmAdapter(Context context, ArrayList<CloudMessage> messages) {
        this.context = context;
        // A null list becomes an empty one that only this adapter holds.
        this.messages = messages != null ? messages : new ArrayList<CloudMessage>();
    }

    public List<CloudMessage> getMessages() {
        return messages;
    }

    public void addMessage(int position, CloudMessage msg) {
        messages.add(position, msg);
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Leaving select mode forgets the selection, so entering it again starts with nothing
        // checked.
        if (!selectMode) {
            selected.clear();
        }
        notifyDataSetChanged();
    }

    public void selectAll(boolean select) {
        selected.clear();
        if (select) {
            selected.addAll(messages);
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        // An empty list is never all selected, even though its selection is empty too.
        return !messages.isEmpty() && selected.size() == messages.size();
    }

    public void toggleSelected(int position) {
        // The position must be in range here, because messages.get runs before the range check in
        // setSelected.
        setSelected(position, !selected.contains(messages.get(position)));
    }

    public void setSelected(int position, boolean select) {
        // An out-of-range position is ignored, and no notification is sent.
        if (position < 0 || position >= messages.size()) {
            return;
        }
        if (select) {
            selected.add(messages.get(position));
        } else {
            selected.remove(messages.get(position));
        }
        notifyDataSetChanged();
    }

    /** Removes the selected alarms from the list and from the local store. */
    public void deleteSelected() {
        CloudSession session = CloudConfig.getCloudSession();
        // Removing through the iterator allows deletion while the list is being walked.
        Iterator<CloudMessage> it = messages.iterator();
        while (it.hasNext()) {
            CloudMessage msg = it.next();
            if (selected.contains(msg)) {
                it.remove();
                // Without a cloud session, only the in-memory list and DeviceBindingManager's
                // items are updated.
                if (session != null) {
                    session.deleteMessage(msg.id);
                }
                DeviceBindingManager.getInstance().removeItem(msg);
            }
        }
        selected.clear();
        notifyDataSetChanged();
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
        // Rows are identified by the message id.
        return messages.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled field by field, so every view state, including the check box,
        // is set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.alarm_item, parent, false);
        }
        CloudMessage msg = messages.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.alarm_item_title);
        TextView time = (TextView) convertView.findViewById(R.id.alarm_item_time);
        View unread = convertView.findViewById(R.id.alarm_item_unread);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.alarm_item_check);

        title.setText(titleOf(msg));
        // msg.time is in seconds, and multiplying by 1000L gives milliseconds in long arithmetic;
        // for example 90 becomes 90000. The time is shown in the device's time zone.
        time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(msg.time * 1000L)));
        // INVISIBLE rather than GONE keeps the row layout the same whether or not the dot shows.
        unread.setVisibility(DeviceBindingManager.getInstance().hasItem(msg) ? View.VISIBLE : View.INVISIBLE);
        check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        check.setChecked(selected.contains(msg));
        return convertView;
    }

    /** The title by alarmType (0 power-on, 1 shake, 4 photo, 5 video), else the "text" field. */
    private String titleOf(CloudMessage msg) {
        try {
            JSONObject json = new JSONObject(msg.content);
            // A missing alarmType reads as -1 and falls through to the text field; if text is also
            // missing, the title is empty.
            switch (json.optInt("alarmType", -1)) {
                case 0:
                    return context.getString(R.string.start_alarm);
                case 1:
                    return context.getString(R.string.shake_alarm);
                case 4:
                    return context.getString(R.string.image_alarm);
                case 5:
                    return context.getString(R.string.video_alarm);
                default:
                    return json.optString("text");
            }
        } catch (JSONException e) {
            // Content that is not a JSON object is shown as it stands.
            return msg.content;
        }
    }
}

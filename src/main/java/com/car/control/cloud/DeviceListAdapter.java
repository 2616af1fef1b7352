/*
 * Binds a list of CloudDevice objects to list rows showing the name, the serial with a status
 * label, a selection mark, a red dot, and delete and rename buttons. getView inflates a row once,
 * caches its child views in a DeviceHolder and attaches two click listeners that open dialogs;
 * later binds of that row only refresh its contents. Delete asks WebSocketUtil to unbind the
 * device, and rename saves the new name to shared preferences and to the device object. The
 * setters only change fields, so their effect appears when rows are next bound.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.control.ControlUtils;
import com.car.control.R;
import com.car.control.carlife.PositionClickListener;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	/**
	 * This is the caller's own list, not a copy; every callback reads it by position, so edits to
	 * it appear once the adapter is notified.
	 */
	private List<CloudDevice> devices;
	private Context context;

	/**
	 * getView calls equals on this against each row's serial, so it must not be null; the row
	 * whose serial matches gets the selection mark.
	 */
	private String selectedSerial = "";

	public void setSelectedSerial(String serial) {
		selectedSerial = serial;
	}

	private boolean renameVisible = true;

	public void setRenameVisible(boolean visible) {
		this.renameVisible = visible;
	}

	private boolean deleteVisible = true;

	public void setDeleteVisible(boolean visible) {
		this.deleteVisible = visible;
	}

	/**
	 * 0 skips the red dot lookup entirely; any other value is passed, with the row's serial, to
	 * DeviceBindingManager.containsItem.
	 */
	private int redPointFlag = 0;

	public void setRedPointFlag(int mode) {
		this.redPointFlag = mode;
	}

	private LayoutInflater inflater;

	public DeviceListAdapter(Context context, List<CloudDevice> devices) {
		this.context = context;
		this.devices = devices;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes order or size.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CloudDevice dev = devices.get(position);
		DeviceHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_item, null);
			holder = new DeviceHolder();
			holder.serialView = (TextView) convertView.findViewById(R.id.device_serial);
			holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
			holder.deleteView = convertView.findViewById(R.id.device_delete);
			// Built only once per inflated row, so it cannot capture a fixed position; the row
			// keeps its current position as a view tag under this same id.
			PositionClickListener listener1 = new PositionClickListener(convertView, R.id.device_delete) {
				@Override
				public void onPositionClick(View v, int... pos) {
					final CloudDevice target = devices.get(pos[0]);
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.msg_cloud_delete_device_title));
					builder.setMessage(context.getString(R.string.msg_cloud_delete_device_msg));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Without a login it only shows a toast and returns, so the device
							// stays bound.
							if (!CloudConfig.getAccountSettings().isLoggedIn()) {
								Toast.makeText(context, context.getString(R.string.msg_operation_need_login),
										Toast.LENGTH_SHORT).show();
								return;
							}
							// Passes null as the second argument; nothing here removes the device
							// from devices, so the refresh redraws the current data.
							WebSocketUtil.getInstance().unbindDevice(target.getSerial(), null);
							notifyDataSetChanged();
							arg0.dismiss();
						}
					});
					builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					final Dialog dlg = builder.create();
					dlg.show();
					ControlUtils.styleDialog((AlertDialog) dlg);
				}
			};
			holder.deleteView.setOnClickListener(listener1);
			holder.renameView = convertView.findViewById(R.id.rename);
			PositionClickListener listener2 = new PositionClickListener(convertView, R.id.rename) {
				public void onPositionClick(View v, int... pos) {
					final CloudDevice target = devices.get(pos[0]);
					final EditText editText = new EditText(context);
					editText.setSingleLine();
					if (target.getName() != null)
						editText.setText(target.getName());
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.setting_cloud_device_rename));
					builder.setView(editText);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							String name = editText.getText().toString();
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
									.edit();
							// Written synchronously with commit, keyed by the serial, before the
							// in-memory name changes; empty input is saved as an empty string, and
							// the row then shows the no_name text.
							editor.putString(target.getSerial(), name);
							editor.commit();
							target.setName(name);
							notifyDataSetChanged();
							arg0.dismiss();
						}
					});
					builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					final Dialog dlg = builder.create();
					dlg.show();
					ControlUtils.styleDialog((AlertDialog) dlg);
				}
			};
			holder.renameView.setOnClickListener(listener2);
			holder.selectView = convertView.findViewById(R.id.device_select);

			holder.redPointView = convertView.findViewById(R.id.device_redpoint);

			// The holder sits in the plain tag, while positions are keyed by the two button ids
			// that the listeners were created with.
			convertView.setTag(holder);
			convertView.setTag(R.id.rename, position);
			convertView.setTag(R.id.device_delete, position);
		} else {
			// A recycled row keeps its holder and listeners, and only its position tags are
			// rewritten, so a click refers to the device now shown.
			holder = (DeviceHolder) convertView.getTag();
			convertView.setTag(R.id.rename, position);
			convertView.setTag(R.id.device_delete, position);
		}

		// The dot shows only when redPointFlag is nonzero and DeviceBindingManager reports a
		// match; otherwise it is hidden but still takes its space.
		if (redPointFlag != 0
				&& DeviceBindingManager.getInstance().containsItem(dev.getSerial(), redPointFlag)) {
			holder.redPointView.setVisibility(View.VISIBLE);
		} else {
			holder.redPointView.setVisibility(View.INVISIBLE);
		}

		String name = dev.getName();
		if (name != null && name.length() > 0) {
			holder.nameView.setText(name);
		} else {
			holder.nameView.setText(R.string.no_name);
		}
		// Status values 1, 0 and 2 append the online, offline and standby strings to the serial;
		// for example, status 3 with serial X shows just X.
		if (dev.getStatus() == 1) {
			holder.serialView.setText(dev.getSerial() + context.getString(R.string.setting_cloud_online));
		}else if(dev.getStatus() == 0){
			holder.serialView.setText(dev.getSerial() + context.getString(R.string.setting_cloud_offline));
		}else if(dev.getStatus() == 2){
			holder.serialView.setText(dev.getSerial() + context.getString(R.string.setting_cloud_standby));
		}else {
			holder.serialView.setText("" + dev.getSerial());
		}
		
		if (this.selectedSerial.equals(dev.getSerial())) {
			holder.selectView.setVisibility(View.VISIBLE);
		} else {
			holder.selectView.setVisibility(View.INVISIBLE);
		}

		// INVISIBLE rather than GONE keeps the row layout unchanged whether or not the buttons
		// show.
		if (this.deleteVisible) {
			holder.deleteView.setVisibility(View.VISIBLE);
		} else {
			holder.deleteView.setVisibility(View.INVISIBLE);
		}

		if (this.renameVisible) {
			holder.renameView.setVisibility(View.VISIBLE);
		} else {
			holder.renameView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private class DeviceHolder {
		TextView serialView;
		TextView nameView;
		View deleteView;
		View renameView;
		View selectView;
		View redPointView;
	}
}

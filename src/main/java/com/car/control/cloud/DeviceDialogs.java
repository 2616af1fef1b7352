/*
 * Builds the device-picking dialogs and a few small UI helpers for the cloud screens.
 * showDeviceSelectDialog and showDeviceSelectList list the account's devices from the current
 * CloudSession, naming each by an alias kept in default preferences under its serial number; a tap
 * makes the matching DeviceInfo the session default and then calls the OnDeviceSelectedListener.
 * showDeviceSelectList adds a final entry for the directly connected device, which starts a local
 * connection instead. showListDialog is a plain string picker, and addUnreadBadge wraps a view in
 * a FrameLayout to overlay a dot. Each dialog dismisses itself on a tap before it acts.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.car.cloud.CloudSession;
import com.car.cloud.DeviceInfo;
import com.car.connection.LocalDeviceConnection;
import com.car.connection.RemoteDeviceConnection;
import com.car.control.ControlUtils;
import com.car.control.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceDialogs
{
	// Extra list entry standing for the device the phone is connected to directly
	private static CloudDevice currentDeviceItem;

	public static void showDeviceSelectDialog(Context context, int deviceType, final OnDeviceSelectedListener listener)
	{
		final List<CloudDevice> devices = new ArrayList<CloudDevice>();
		DeviceInfo selectedDevice;

		CloudSession cloudConnection = CloudConfig.getCloudSession();
		if(cloudConnection != null)
		{
			selectedDevice = cloudConnection.getDefaultDevice();
			ArrayList<DeviceInfo> deviceInfos = cloudConnection.getDevices();
			// Aliases are keyed by serial number; with no stored alias setName is not called, and
			// the device keeps the null name given to the constructor.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			for (DeviceInfo info : deviceInfos)
			{
				CloudDevice device = new CloudDevice(null, info.serialNum);
				String alias = prefs.getString(info.serialNum, "");
				if (!alias.equals(""))
					device.setName(alias);
				device.setStatus(info.status);
				devices.add(device);
			}
		}
		else
			selectedDevice = null;

		final String selectedId;
		// Empty when there is no session or no default device, so a tap on any device with a
		// non-empty serial counts as a change.
		if (selectedDevice == null)
			selectedId = "";
		else
			selectedId = selectedDevice.serialNum;

		ListView lv = new ListView(context);
		DeviceListAdapter adapter = new DeviceListAdapter(context, devices);
		adapter.setSelectedSerial(selectedId);
		adapter.setDeleteVisible(false);
		adapter.setRenameVisible(false);
		adapter.setRedPointFlag(deviceType);
		lv.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_bond_device);
		builder.setView(lv);
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
		ControlUtils.styleDialog((AlertDialog) dialog);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dialog.dismiss();
				CloudDevice device = devices.get(position);
				// Tapping the device that is already the default only closes the dialog, and the
				// listener is called only on a change.
				if (!selectedId.equals(device.getSerial()))
				{
					CloudSession session = CloudConfig.getCloudSession();
					if (session != null)
					{
						// The session's devices are fetched again and matched by serial, since the
						// CloudDevice built above holds only a name and serial, not the DeviceInfo
						// that setDefaultDevice takes.
						for (DeviceInfo info : session.getDevices())
						{
							if (info.serialNum.equals(device.getSerial()))
							{
								session.setDefaultDevice(info);
								break;
							}
						}
					}
					if (listener != null)
						listener.onDeviceSelected(device);
				}
			}
		});
	}

	public static void showDeviceSelectList(Context context, int deviceType, final OnDeviceSelectedListener listener)
	{
		final List<CloudDevice> devices = new ArrayList<CloudDevice>();
		DeviceInfo selectedDevice;

		CloudSession cloudConnection = CloudConfig.getCloudSession();
		if(cloudConnection != null)
		{
			selectedDevice = cloudConnection.getDefaultDevice();
			ArrayList<DeviceInfo> deviceInfos = cloudConnection.getDevices();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			for (DeviceInfo info : deviceInfos)
			{
				CloudDevice device = new CloudDevice(null, info.serialNum);
				String alias = prefs.getString(info.serialNum, "");
				if (!alias.equals(""))
					device.setName(alias);
				device.setStatus(info.status);
				devices.add(device);
			}
		}
		else
			selectedDevice = null;

		if (currentDeviceItem == null)
			currentDeviceItem = new CloudDevice("\u5f53\u524d\u8fde\u63a5\u8bbe\u5907", "\u5f53\u524d\u8fde\u63a5\u8bbe\u5907");
		// Its status is reset to -1 on each call before it is appended, so it is always the last
		// row.
		currentDeviceItem.setStatus(-1);
		devices.add(currentDeviceItem);

		String selectedId = selectedDevice == null ? "" : selectedDevice.serialNum;

		ListView lv = new ListView(context);
		TailDeviceListAdapter adapter = new TailDeviceListAdapter(context, devices);
		adapter.setSelectedSerial(selectedId);
		adapter.setDeleteVisible(false);
		adapter.setRenameVisible(false);
		adapter.setRedPointFlag(deviceType);
		lv.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_bond_device);
		builder.setView(lv);
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
		ControlUtils.styleDialog((AlertDialog) dialog);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dialog.dismiss();
				// Every position before the last is a cloud device. Unlike showDeviceSelectDialog,
				// here the listener runs even when the tapped device was already the default.
				if (position < devices.size() - 1)
				{
					// The local entry is unselected so that it no longer shows as the choice once
					// a cloud device is picked.
					devices.get(devices.size() - 1).setSelected(false);
					CloudDevice device = devices.get(position);
					CloudSession session = CloudConfig.getCloudSession();
					if (session != null)
					{
						for (DeviceInfo info : session.getDevices())
						{
							if (info.serialNum.equals(device.getSerial()))
							{
								Log.e("testuser", "showDeviceSelectList=1 iccid=" + info.iccid);
								Log.e("testuser", "showDeviceSelectList=1  imei=" + info.imei);
								// A remote connection starts only when the device has both an
								// ICCID and an IMEI; the default device is set either way.
								if (!TextUtils.isEmpty(info.iccid) && !TextUtils.isEmpty(info.imei))
									RemoteDeviceConnection.getInstance().connect();
								session.setDefaultDevice(info);
								break;
							}
						}
					}
					if (listener != null)
						listener.onDeviceSelected(device);
				}
				else
				{
					// The last entry is the directly connected device
					devices.get(devices.size() - 1).setSelected(true);
					// Choosing the local entry neither changes the session default nor calls the
					// listener.
					LocalDeviceConnection.getInstance().connect();
				}
			}
		});
	}

	public static void showListDialog(Context context, String title, String[] items, final AdapterView.OnItemClickListener listener)
	{
		ListView lv = new ListView(context);
		// Each row uses the platform's single-line text layout.
		lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(lv);
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
		ControlUtils.styleDialog((AlertDialog) dialog);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dialog.dismiss();
				// The listener may be null; when given, it receives the original click arguments
				// after the dialog has been dismissed.
				if (listener != null)
					listener.onItemClick(parent, view, position, id);
			}
		});
	}

	// Wraps the view in a FrameLayout and overlays a small unread marker at its top right corner
	public static void addUnreadBadge(Context context, int viewId)
	{
		// The context must be an Activity, because the view is looked up in its window; an id that
		// finds no view leaves the layout unchanged.
		View view = ((Activity) context).findViewById(viewId);
		if (view != null)
		{
			ImageView badge = new ImageView(context);
			badge.setScaleType(ImageView.ScaleType.FIT_XY);
			badge.setImageResource(R.drawable.notify_unread_messages);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			ViewParent parent = view.getParent();
			FrameLayout layout = new FrameLayout(context);
			// The parent is cast to ViewGroup. The wrapper takes the view's index and layout
			// params, so sibling order and sizing stay as they were.
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(view);
			// The view must leave its parent before the wrapper can add it, because a view can
			// have only one parent.
			group.removeView(view);
			group.addView(layout, index, layoutParams);
			layout.addView(view);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			// The dot is 6 dp square, inset 10 dp from the top and right edges; at density 2.0
			// that is 12 px square with 20 px margins.
			int margin = dpToPx(context, 10);
			params.setMargins(0, margin, margin, 0);
			params.width = dpToPx(context, 6);
			params.height = dpToPx(context, 6);
			layout.addView(badge, params);
			group.invalidate();
		}
	}

	private static int dpToPx(Context context, int dp)
	{
		// Scales by the screen density and truncates the result to an int; at density 1.5, 6 dp
		// gives 9 px and 10 dp gives 15 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public interface OnDeviceSelectedListener
	{
		void onDeviceSelected(CloudDevice device);
	}
}

/*
 * Keeps the account's notifications in memory, grouped by a numeric type code, alongside what the
 * CloudSession stores. An add reaches the map only after the session stores it; removals drop
 * items from the map and delete them through the session; then the registered DeviceListeners hear
 * which type changed. The map comes from the current CloudConfig session when init builds the
 * single instance, and reload replaces it whenever CloudConfig.AccountSettings.save switches
 * sessions. getInstance returns null until init runs, and init needs CloudConfig.initialize to
 * have run first, because the constructor reads its session.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;

import com.car.cloud.CloudSession;
import com.car.cloud.CloudFeedItem;
import com.car.cloud.CloudMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceBindingManager
{
	/**
	 * The bodies are empty so a listener overrides only the types it needs. The callbacks carry no
	 * data, so receivers re-read getItemsByType.
	 */
	public static class DeviceListener
	{
		public void onAlarm()
		{}
		public void onText()
		{}
		public void onForum()
		{}
		public void onSystem()
		{}
	}

	// Feed item types: 1 = alarm, 2 = text, 3 = forum, 4 = system
	@SuppressLint("UseSparseArrays")
	private Map<Integer, List<CloudFeedItem>> itemsByType = new HashMap<Integer, List<CloudFeedItem>>();
	/**
	 * addListener, removeListener and the notify loops lock on this list itself.
	 */
	private List<DeviceListener> listeners = new ArrayList<DeviceListener>();

	/**
	 * Copies the message into a feed item and maps the type string alarm, text, forum or system to
	 * 1 to 4. The item enters the map and listeners hear of it only if the session insert returns
	 * something other than -1; with no session or a failed insert it returns null and the map is
	 * unchanged.
	 */
	public CloudFeedItem addItem(CloudMessage msg)
	{
		CloudFeedItem device = new CloudFeedItem();
		device.messageId = msg.msgId;
		device.serviceName = msg.from;
		device.time = msg.time;
		device.text = msg.content;
		if (msg.type.equals("alarm"))
			device.type = 1;
		else if (msg.type.equals("text"))
			device.type = 2;
		else if (msg.type.equals("forum"))
		{
			device.type = 3;
			// Only forum items carry an id here: the post's, which removeForumItemsById matches on
			// when that post is opened.
			device.forumId = msg.postId;
		}
		else if (msg.type.equals("system"))
			device.type = 4;

		CloudSession cloudConnection = CloudConfig.getCloudSession();
		long result = -1;
		if (cloudConnection != null)
			result = cloudConnection.insertNotification(device);

		if (result != -1)
		{
			device.id = result;

			// Lists are created on first use per type, so a type that never had an item may have
			// no key in the map at all.
			List<CloudFeedItem> devices = itemsByType.get(device.type);
			if (devices == null)
			{
				devices = new ArrayList<CloudFeedItem>();
				itemsByType.put(device.type, devices);
			}

			devices.add(device);

			synchronized (listeners)
			{
				for (DeviceListener listener : listeners)
				{
					if (device.type == 1)
						listener.onAlarm();
					else if (device.type == 2)
						listener.onText();
					else if (device.type == 3)
						listener.onForum();
					else if (device.type == 4)
						listener.onSystem();
				}
			}
			return device;
		}
		return null;
	}

	public boolean removeItem(CloudMessage msg)
	{
		// Same string-to-code mapping as addItem; an unrecognised type is looked up under key 0.
		int type = 0;
		if (msg.type.equals("alarm"))
			type = 1;
		else if (msg.type.equals("text"))
			type = 2;
		else if (msg.type.equals("forum"))
			type = 3;
		else if (msg.type.equals("system"))
			type = 4;

		List<CloudFeedItem> devices = itemsByType.get(type);
		if (devices == null)
			return false;

		for (CloudFeedItem device : devices)
		{
			// Matches by messageId within the one type list; the method returns right after
			// removing, so the list is never iterated again once it has changed.
			if (device.messageId == msg.msgId)
			{
				devices.remove(device);
				int result = 0;
				CloudSession cloudConnection = CloudConfig.getCloudSession();
				if (cloudConnection != null)
					result = cloudConnection.deleteNotification(device);


				for (DeviceListener listener : listeners)
				{
					if (device.type == 1)
						listener.onAlarm();
					else if (device.type == 2)
						listener.onText();
					else if (device.type == 3)
						listener.onForum();
					else if (device.type == 4)
						listener.onSystem();
				}

				// True only when the session reports more than zero deletions; with no session the
				// item still leaves the map and listeners are still called, but the result is
				// false.
				return result > 0;
			}
		}
		return false;
	}

	public int removeItemsByService(String serviceName)
	{
		CloudSession cloudConnection = CloudConfig.getCloudSession();
		if(cloudConnection == null)
			return 0;
		// Only the alarm and text lists are searched; forum and system items from the same service
		// are kept.
		int[] types = {1, 2};
		int count = 0;
		for(int type : types)
		{
			List<CloudFeedItem> devices = itemsByType.get(type);
			if (devices == null)
				continue;
			Iterator<CloudFeedItem> itr = devices.iterator();
			while(itr.hasNext())
			{
				CloudFeedItem item = itr.next();
				if(item.serviceName.equals(serviceName))
				{
					count++;
					itr.remove();
					// Each match is deleted through the session one at a time, and listeners hear
					// once after both loops, only if something was removed. For example, three
					// matches give three deletes, one onAlarm and one onText per listener, and a
					// result of 3.
					cloudConnection.deleteNotification(item);
				}
			}
		}

		if (count > 0)
		{
			synchronized (listeners)
			{
				for (DeviceListener listener : listeners)
				{
					listener.onAlarm();
					listener.onText();
				}
			}
		}
		return count;
	}

	public int removeForumItemsById(long forumId)
	{
		CloudSession cloudConnection = CloudConfig.getCloudSession();
		if(cloudConnection == null)
			return 0;
		int count = 0;
		List<CloudFeedItem> devices = itemsByType.get(3);
		if (devices != null)
		{
			Iterator<CloudFeedItem> itr = devices.iterator();
			while(itr.hasNext())
			{
				CloudFeedItem item = itr.next();
				// Matches the post id that addItem stored on forum items.
				if(item.forumId == forumId)
				{
					count++;
					itr.remove();
					cloudConnection.deleteNotification(item);
				}
			}
		}

		if (count > 0)
		{
			synchronized (listeners)
			{
				for (DeviceListener listener : listeners)
				{
					listener.onForum();
				}
			}
		}
		return count;
	}

	public int clearForumItems()
	{
		CloudSession cloudConnection = CloudConfig.getCloudSession();
		if(cloudConnection == null)
			return 0;
		List<CloudFeedItem> devices = itemsByType.get(3);
		if (devices != null)
		{
			// The in-memory list is emptied even when the session deletes nothing, but listeners
			// are called only when the session's count is positive, and that count is what is
			// returned.
			devices.clear();
		}
		int count = cloudConnection.deleteNotificationsByType(3);
		if (count > 0)
		{
			synchronized (listeners)
			{
				for (DeviceListener listener : listeners)
				{
					listener.onForum();
				}
			}
		}
		return count;
	}

	public int clearSystemItems()
	{
		CloudSession cloudConnection = CloudConfig.getCloudSession();
		if(cloudConnection == null)
			return 0;
		// Works like clearForumItems, for type 4 and onSystem.
		List<CloudFeedItem> devices = itemsByType.get(4);
		if (devices != null)
		{
			devices.clear();
		}
		int count = cloudConnection.deleteNotificationsByType(4);
		if (count > 0)
		{
			synchronized (listeners)
			{
				for (DeviceListener listener : listeners)
				{
					listener.onSystem();
				}
			}
		}
		return count;
	}

	public boolean hasItem(CloudMessage msg)
	{
		int type = 0;
		if (msg.type.equals("alarm"))
			type = 1;
		else if (msg.type.equals("text"))
			type = 2;
		else if (msg.type.equals("forum"))
			type = 3;
		else if (msg.type.equals("system"))
			type = 4;

		List<CloudFeedItem> devices = itemsByType.get(type);
		if (devices == null)
			return false;

		for (CloudFeedItem device : devices)
		{
			if (device.messageId == msg.msgId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike hasItem, this takes the numeric type code directly and matches on sender name rather
	 * than message id.
	 */
	public boolean containsItem(String serviceName, int type)
	{
		List<CloudFeedItem> devices = itemsByType.get(type);
		if (devices == null)
			return false;

		for (CloudFeedItem device : devices)
		{
			if (device.serviceName.equals(serviceName))
				return true;
		}
		return false;
	}

	public void notifyListeners()
	{
		synchronized (listeners)
		{
			for (DeviceListener listener : listeners)
			{
				listener.onAlarm();
				listener.onText();
				listener.onForum();
				listener.onSystem();
			}
		}
	}

	/**
	 * The new listener is called once for every type right away, so it can draw the current state
	 * without waiting for a change.
	 */
	public void addListener(DeviceListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
			listener.onAlarm();
			listener.onText();
			listener.onForum();
			listener.onSystem();
		}
	}

	public void removeListener(DeviceListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Returns the field itself. After a reload with a session the field points to a new map, so a
	 * reference kept from before sees only the cleared old one.
	 */
	public Map<Integer, List<CloudFeedItem>> getItemsByType()
	{
		return itemsByType;
	}

	public void reload(CloudSession cloudConnection)
	{
		// Clearing first means a null session leaves an empty map; with a session the field is
		// replaced by the session's map, and all listeners hear of every type.
		itemsByType.clear();
		if (cloudConnection != null)
		{
			itemsByType = cloudConnection.getNotificationsByType();
		}
		notifyListeners();
	}

	private DeviceBindingManager()
	{
		CloudSession cloudSession = CloudConfig.getCloudSession();
		if (cloudSession != null)
			itemsByType = cloudSession.getNotificationsByType();
	}

	private static DeviceBindingManager instance;

	public static DeviceBindingManager getInstance()
	{
		return instance;
	}

	public static void init()
	{
		instance = new DeviceBindingManager();
	}
}

/*
 * Holds one device's serial, editable name, numeric status and selected flag, which the device
 * list adapters read to draw their rows.
 */
package com.car.control.cloud;

public class CloudDevice {
	private String serial;
	private String name;
	/**
	 * 0 by default, which the adapters label offline; 1 reads as online and 2 as standby.
	 */
	private int status = 0;
	private boolean selected = false;

	public CloudDevice(String name, String serial) {
		this.name = name;
		this.serial = serial;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getSerial() {
		return serial;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}

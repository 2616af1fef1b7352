package com.car.devicestate;

import java.util.Observable;

/**
 * A single shared observable holding the selected device's SIM card ICCID, IMEI and serial number,
 * each starting as an empty string.
 */
public class AdItem extends Observable{

	private String iccid = "";
	private String imei = "";
	private String serial = "";
	
	public String getIccid() {
		return iccid;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	private static AdItem instance;
	private AdItem(){}
	public static AdItem getInstance(){
		if(instance == null){
			instance = new AdItem();
		}
		return instance;
	}
	/**
	 * The setters do not notify. Call this after changing fields so observers see the new values.
	 */
	public void notifyChanged(){
		setChanged();
		notifyObservers();
	}
	
}

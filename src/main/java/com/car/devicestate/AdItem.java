package com.car.devicestate;

import java.util.Observable;

/**
 * A single shared observable holding the current picture URL, link and position, each starting as
 * an empty string.
 */
public class AdItem extends Observable{

	private String picUrl = "";
	private String picLink = "";
	private String position = "";
	
	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getPicLink() {
		return picLink;
	}

	public void setPicLink(String picLink) {
		this.picLink = picLink;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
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

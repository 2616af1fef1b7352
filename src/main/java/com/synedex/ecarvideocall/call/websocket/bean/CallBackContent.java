/*
 * Carries a login name and an SOS type for a callback message. Both fields are nullable and start
 * as null until set.
 */
package com.synedex.ecarvideocall.call.websocket.bean;

public class CallBackContent {

	private String loginName;
	private Integer sosType;
	
	public Integer getSosType() {
		return sosType;
	}
	public void setSosType(Integer sosType) {
		this.sosType = sosType;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

}

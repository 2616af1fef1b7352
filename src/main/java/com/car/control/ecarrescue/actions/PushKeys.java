/*
 * Public static strings that name the action for websocket-connect, login-not, push-type and wxpay
 * push events.
 */
package com.car.control.ecarrescue.actions;

public class PushKeys {
	public  static String websocketConnectAction = "com.synedex.ass.websocket.connect";
	
	public  static String loginNotAction     = "com.synedex.ass.login.not";
	
	public  static String jpushTypeAction    = "com.synedex.ass.jpush.type";
	//wxpay
	public  static String wxpayJpushAction   = "com.synedex.wxpay.jpush";
}

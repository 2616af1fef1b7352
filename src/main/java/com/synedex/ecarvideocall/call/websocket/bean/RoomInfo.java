/*
 * Holds the current call's number, user id, user name, room id and phone value as static fields
 * shared by the whole process. Only one room record exists at a time, and setting a field replaces
 * it for every reader. The fields are public, so they can also be written directly without the
 * setters.
 */
package com.synedex.ecarvideocall.call.websocket.bean;

public class RoomInfo {

	public static String callNo;
	public static String userId;
	public static String userName;
	public static String roomId;
	public static String iphone;

	public static String getCallNo() {
		return callNo;
	}

	public static void setCallNo(String callNo) {
		RoomInfo.callNo = callNo;
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String userId) {
		RoomInfo.userId = userId;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		RoomInfo.userName = userName;
	}

	public static String getRoomId() {
		return roomId;
	}

	public static void setRoomId(String roomId) {
		RoomInfo.roomId = roomId;
	}

	public static String getIphone() {
		return iphone;
	}

	public static void setIphone(String iphone) {
		RoomInfo.iphone = iphone;
	}

}

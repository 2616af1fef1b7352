/*
 * Implements every SocketListener callback with an empty body, so each socket, login, device, GPS,
 * bond and command event is ignored.
 */
package com.car.cloud;

import com.media.tool.TrackPoint;

import java.util.ArrayList;

/**
 * Holds no fields, so a subclass can override only the callbacks it needs and inherit silent
 * handling of the rest.
 */
public class NoOpCloudListener implements SocketListener {
	@Override
	public void onWebSocketStatus(int status) {

	}

	@Override
	public void onLoginResult(LoginReply reply) {

	}

	@Override
	public void onDeviceBondList(ArrayList<DeviceInfo> devices) {

	}

	@Override
	public void onDeviceStatus(String serialNum, int status) {

	}

	@Override
	public void onMessage(CloudMessage message) {

	}

	@Override
	public void onTrackPoint(String serialNum, TrackPoint point) {

	}

	@Override
	public void onDuplicateLogin() {

	}

	@Override
	public void onNotice(String content) {

	}

	@Override
	public void onCameraChange(String json) {

	}

	@Override
	public void onGpsHistory(String day, int ret) {

	}

	@Override
	public void onBondRecordList(ArrayList<BondRecord> records) {

	}

	@Override
	public void onUnbond(BondRecord record) {

	}

	/**
	 * Pickup and appointment coordinates and addresses are dropped as well; nothing is stored or
	 * forwarded.
	 */
	@Override
	public void onPickup(double lng, double lat, String address) {

	}

	@Override
	public void onAppointment(double lng, double lat, String address) {

	}

	@Override
	public void onGpsInterval(int interval) {

	}

	@Override
	public void onTakePhoto(String peer, long relayId) {

	}

	@Override
	public void onRecordVideo(String peer, long relayId) {

	}

	@Override
	public void onGpsListRequest(String request) {

	}

	@Override
	public void onUserOnline(String uid, boolean online) {

	}
}

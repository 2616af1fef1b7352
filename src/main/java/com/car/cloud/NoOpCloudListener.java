package com.car.cloud;

import com.media.tool.TrackPoint;

import java.util.ArrayList;

/**
 * Implements every SocketListener callback as an empty body. Subclasses can override only the
 * events they care about, and an instance can be passed wherever a listener is required but no
 * events need handling.
 */
public class NoOpCloudListener implements SocketListener {
	@Override
	public void onConnected() {

	}

	@Override
	public void onConnectResult(int result) {

	}

	@Override
	public void onLocation(double lat, double lng, String address) {

	}

	@Override
	public void onRegisterResult(int result) {

	}

	@Override
	public void onGpsLocation(double latitude, double longitude, String address) {

	}

	@Override
	public void onJudge(String judgeStr) {

	}

	@Override
	public void onLocationString(String locationStr) {

	}

	@Override
	public void onVerifyCode(String VerifyCode) {

	}

	@Override
	public void onLoginReply(CloudMessage.LoginReply loginReply) {

	}

	@Override
	public void onBondRecord(CloudMessage.BondRecord br) {

	}

	@Override
	public void onBondRecordList(ArrayList<CloudMessage.BondRecord> alBondRecord) {

	}

	@Override
	public void onDeviceInfoList(ArrayList<CloudMessage.DeviceInfo> alDeviceInfo) {

	}

	@Override
	public void onDeviceState(String sn, int state) {

	}

	@Override
	public void onOnlineState(String sn, int state) {

	}

	@Override
	public void onErrorTime(String sn, long errorTime) {

	}

	@Override
	public void onDeviceTime(String sn, long time) {

	}

	@Override
	public void onBadState(String sn, boolean isBad) {

	}

	@Override
	public void onTrackPoint(String didString, TrackPoint trackPoint) {

	}

	@Override
	public void onMessage(CloudMessage.Message cMsg) {

	}
}

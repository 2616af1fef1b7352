/*
 * Points the phone's Wi-Fi at the camera from StubServers by making loopback the DHCP gateway.
 */
package com.car.control.dvr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.car.stubs.CameraStub;
import com.car.stubs.StubServers;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;

/** The phone joined to the stand-in camera's Wi-Fi, where the camera (this machine) is the gateway. */
public final class CameraWifi {
    private CameraWifi() {
    }

    public static CameraStub join() {
        CameraStub camera = StubServers.start().camera();
        byte[] gateway = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (gateway[0] & 0xff) | (gateway[1] & 0xff) << 8 | (gateway[2] & 0xff) << 16 | (gateway[3] & 0xff) << 24;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        return camera;
    }
}

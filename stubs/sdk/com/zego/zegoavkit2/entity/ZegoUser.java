// Stand-in for the Zego live video SDK (com.zego.zegoavkit2, native, not served by any registry):
// the user who logs in to a channel.
package com.zego.zegoavkit2.entity;

public class ZegoUser {

    public final String userID;
    public final String userName;

    public ZegoUser(String userID, String userName) {
        this.userID = userID;
        this.userName = userName;
    }
}

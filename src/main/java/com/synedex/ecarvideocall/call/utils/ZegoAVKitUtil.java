/*
 * Maps an integer back to a Zego remote view index by the enum's code field.
 */
package com.synedex.ecarvideocall.call.utils;

import com.zego.zegoavkit2.ZegoAVKitCommon;

public class ZegoAVKitUtil {

    /** The remote view slot whose code is ordinal (0 First, 1 Second, 2 Third), or null. */
    public static ZegoAVKitCommon.ZegoRemoteViewIndex getZegoRemoteViewIndexByOrdinal(int ordinal) {
        for (ZegoAVKitCommon.ZegoRemoteViewIndex index : ZegoAVKitCommon.ZegoRemoteViewIndex.values()) {
            // Matches the code field, not the enum's ordinal(), and any value without a matching
            // code gives null.
            if (index.code == ordinal) {
                return index;
            }
        }
        return null;
    }
}

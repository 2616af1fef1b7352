// Stand-in for the Zego live video SDK (com.zego.zegoavkit2, native, not served by any registry):
// the shared value types.
package com.zego.zegoavkit2;

public final class ZegoAVKitCommon {

    private ZegoAVKitCommon() {
    }

    /** The three remote render slots; code is the slot number. */
    public enum ZegoRemoteViewIndex {
        First(0), Second(1), Third(2);

        public final int code;

        ZegoRemoteViewIndex(int code) {
            this.code = code;
        }
    }

    public enum ZegoVideoViewMode {
        /**
         * Only ScaleAspectFill is here; the SDK also has other modes, such as ScaleAspectFit and
         * ScaleToFill.
         */
        ScaleAspectFill
    }

    public enum ZegoCameraCaptureRotation {
        Rotate_0
    }

    /** Quality report of one stream: quality 0 (excellent) to 3 (bad), rates in fps and kbps, rtt in ms. */
    public static class StreamQuality {
        public int quality;
        public double videoFPS;
        public double videoBitrate;
        public double audioBitrate;
        public int rtt;
        public int pktLostRate;
    }
}

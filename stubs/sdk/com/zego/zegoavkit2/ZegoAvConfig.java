// Stand-in for the Zego live video SDK (com.zego.zegoavkit2, native, not served by any registry):
// the audio/video preset.
package com.zego.zegoavkit2;

public class ZegoAvConfig {

    public enum Level {
        Low
    }

    private final Level level;

    public ZegoAvConfig(Level level) {
        this.level = level;
    }
}

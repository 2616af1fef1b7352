// Stand-in for the Baidu speech SDK (not served by any registry): a typed configuration value, as the
// recorder's config map (key such as "mic_package_duration.float" -> value) holds them.
package com.baidu.speech.core;

public class BDSParamBase {

    /** A float value, e.g. "mic_package_duration.float". */
    public static class BDSFloatParam extends BDSParamBase {
        public float iValue;
    }

    /** Any other value, e.g. the String of "mic_audio_file_path.string". */
    public static class BDSObjectParam extends BDSParamBase {
        public Object iValue;
    }
}

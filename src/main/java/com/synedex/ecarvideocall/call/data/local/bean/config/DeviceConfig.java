/*
 * A plain holder filled from ecar.conf. version, device and spCode can be read back, but
 * businessCode and appKey have setters only, so nothing in this class returns them.
 */
package com.synedex.ecarvideocall.call.data.local.bean.config;

/**
 * The device settings read from ecar.conf: config version, device model, manufacturer (sp) code,
 * business code and app key.
 */
public class DeviceConfig {

    /**
     * The config file's own version, not the app's version.
     */
    private String version;
    private String device;
    private String spCode;
    private String businessCode;
    private String appKey;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getSpCode() {
        return spCode;
    }

    public void setSpCode(String spCode) {
        this.spCode = spCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}

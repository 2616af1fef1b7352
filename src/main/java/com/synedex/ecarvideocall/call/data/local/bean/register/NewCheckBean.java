package com.synedex.ecarvideocall.call.data.local.bean.register;

/**
 * The check reply kept by VideoSettingsManager; none of its contents are read.
 */
public class NewCheckBean {
}

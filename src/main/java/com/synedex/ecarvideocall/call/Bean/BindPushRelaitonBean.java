/*
 * success is held as a string rather than a boolean, so the reply is checked by comparing it with
 * "true"; a missing key leaves null.
 */
package com.synedex.ecarvideocall.call.Bean;

/**
 * The push binding reply (3011): success is the string "true" when the push id is bound to the IMEI.
 */
public class BindPushRelaitonBean {

    private String success;

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}

/*
 * Supplies the base RequestDaoImpl with the parameter keys iccid and imei, in that order, and with
 * the HttpConfig.REQUEST_RESISTER_INFO endpoint.
 */
package com.synedex.ecarvideocall.call.data.http.post.video;

import com.synedex.ecarvideocall.call.data.http.HttpConfig;
import com.synedex.ecarvideocall.call.data.http.RequestDaoImpl;

public class RegisterInfoDao extends RequestDaoImpl {

    private final static String[] KEYS = new String[]{"iccid", "imei"};

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    @Override
    protected String getUrl() {
        return HttpConfig.REQUEST_RESISTER_INFO;
    }
}

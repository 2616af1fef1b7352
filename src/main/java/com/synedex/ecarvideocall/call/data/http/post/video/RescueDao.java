/*
 * Supplies the fifteen form field names and the rescue-info URL; RequestDaoImpl does the posting.
 */
package com.synedex.ecarvideocall.call.data.http.post.video;

import com.synedex.ecarvideocall.call.data.http.HttpConfig;
import com.synedex.ecarvideocall.call.data.http.RequestDaoImpl;

/**
 * Uploads the rescue record of a call: who calls (terminal), where from, what service and the call
 * number that ties it to the socket session.
 */
public class RescueDao extends RequestDaoImpl {

    /**
     * Order matters: getRequestInfoByPost fills these fields by position, so values must be passed
     * in exactly this order, from mobile to speed.
     */
    private final static String[] KEYS = new String[]{"mobile", "carNo", "cid", "iccid", "imei", "terminalId",
            "lat", "lng", "sosType", "address", "sosReqType", "platformsTerminalId", "skillCode", "callNo", "speed"};

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    @Override
    protected String getUrl() {
        return HttpConfig.REQUEST_RESCUE_INFO;
    }
}

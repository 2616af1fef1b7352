// Stand-in for the Alipay SDK (not served by any registry): every payment comes back unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs an Alipay payment for an order string. There is no Alipay here, so payV2 answers at once
 * with resultStatus "6001" (cancelled, unpaid), never "9000" (paid), unless a test has set
 * another status with setResultForTest.
 */
public class PayTask {

    private static final String UNPAID = "6001";

    private static volatile String resultForTest;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the resultStatus later payV2 calls report (e.g. "9000" for paid) until
     * set again; null restores the default "6001".
     */
    public static void setResultForTest(String status) {
        resultForTest = status;
    }

    /**
     * Both arguments are ignored; the real payV2 sends the order to Alipay and blocks until the
     * payment ends.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        String status = resultForTest;
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status != null ? status : UNPAID);
        result.put("result", "");
        result.put("memo", status != null ? "" : "Alipay is not available; the order was not paid");
        return result;
    }
}

/*
 * Keeps only the resultStatus entry of an Alipay payment result map; other entries are dropped,
 * and a null map leaves the status null.
 */
package com.car.entity;

import java.util.Map;

/**
 * The outcome of an Alipay PayTask.payV2 call, read from its result map. A resultStatus of "9000"
 * means paid.
 */
public class PayResult {

    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}

/*
 * Copies two entries of the raw result map into fields. A null map leaves both fields null, and so
 * does a missing key.
 */
package com.daltatro.xiami.widget;

import java.util.Map;

/**
 * The result map of the Alipay PayTask: resultStatus and result.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
            result = rawResult.get("result");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

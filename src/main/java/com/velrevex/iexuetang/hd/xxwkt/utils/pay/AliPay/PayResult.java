/*
 * Wraps the raw result map of a payment call and keeps only its status and result entries; a null
 * map, or a missing key, leaves the matching getter returning null.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.AliPay;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回的结果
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

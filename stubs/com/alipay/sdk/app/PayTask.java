/*
 * Stand-in for the Alipay SDK's PayTask: no registry serves the SDK, and it fronts a payment
 * service that is not rebuilt here. It holds only the members AlipayPlugin calls and always
 * answers unpaid: status 6001 (cancelled), never 9000 (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * In this stub the activity, orderInfo and showLoading are ignored and no payment page opens;
     * the Alipay SDK's payV2 instead runs the payment flow for the order and waits for it to
     * finish.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "stand-in: no payment service, order not paid");
        return result;
    }
}

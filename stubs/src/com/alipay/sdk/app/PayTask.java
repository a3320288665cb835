// Stand-in for Alipay's PayTask (com.alipay.sdk.app; the served aar needs the network or the Alipay
// app). A billing stand-in: it never takes a payment, so payV2 answers at once with the cashier's
// "user cancelled" status (resultStatus 6001), never "9000" (paid), and never blocks.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}

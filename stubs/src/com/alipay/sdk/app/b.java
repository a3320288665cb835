// Stand-in for Alipay's PayTask under the shrunk name com.alipay.sdk.app.b, with b(..) for payV2.
// Unpaid always, like PayTask.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class b extends PayTask {
    public b(Activity activity) {
        super(activity);
    }

    /** payV2 */
    public Map<String, String> b(String orderInfo, boolean showLoading) {
        return payV2(orderInfo, showLoading);
    }
}

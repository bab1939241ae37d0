// Stand-in for the Alipay SDK's pay call: answers unpaid (用户取消, 6001) unless a test has set testPaid,
// in which case it answers paid (9000) echoing the order text.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Only test code sets this; nothing in the program may. */
    public static volatile boolean testPaid = false;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        if (testPaid) return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}

// Stand-in for the BestPay (翼支付) plugin SDK: each call starts the plugin's pay screen for result
// (action "com.bestpay.plugin.PAY"). Nothing here answers that action, so nothing is paid; a test hands
// the activity the plugin's answer itself (onActivityResult with extra "result", e.g. "支付成功").
package com.bestpay.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.Hashtable;
import java.util.Map;

public final class Plugin {
    public static final String ACTION_PAY = "com.bestpay.plugin.PAY";
    public static final int REQUEST_PAY = 1000;
    public static final int REQUEST_YZF_CLIENT_RECHARGE = 1001;
    public static final int REQUEST_USER_CLIENT_RECHARGE = 1002;

    /** Order fields go along as string extras, except the merchant's KEY and MERCHANTPWD. */
    public static void pay(Activity activity, Hashtable<String, String> params) {
        Intent intent = new Intent(ACTION_PAY).putExtra("TYPE", "pay");
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!"KEY".equals(e.getKey()) && !"MERCHANTPWD".equals(e.getKey())) intent.putExtra(e.getKey(), e.getValue());
        }
        start(activity, intent, REQUEST_PAY);
    }

    public static void yzfClientRecharge(Activity activity, String account) {
        start(activity, new Intent(ACTION_PAY).putExtra("TYPE", "yzfClientRecharge").putExtra("ACCOUNTID", account),
                REQUEST_YZF_CLIENT_RECHARGE);
    }

    public static void userClientRecharge(Activity activity, String account) {
        start(activity, new Intent(ACTION_PAY).putExtra("TYPE", "userClientRecharge").putExtra("ACCOUNTID", account),
                REQUEST_USER_CLIENT_RECHARGE);
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // no plugin installed: nothing happens
        }
    }
}

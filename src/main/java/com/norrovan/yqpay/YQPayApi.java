/*
 * Offers a static pay entry that throws RuntimeException for a null activity, a null callback or a
 * null or empty parameter map, then delegates to the shared YQPay.
 */
package com.norrovan.yqpay;

import android.app.Activity;

import java.util.Map;

/**
 * 工作室支付api
 */
public class YQPayApi {

    public static void doPay(Activity activity, Map<String, String> param, IYQPayCallback callback) {
        if (activity == null || param == null || param.size() == 0 || callback == null) {
            throw new RuntimeException("activity, param or callback is null.");
        }
        YQPay yqPay = YQPay.getInstance(activity);
        yqPay.pay(param, callback);
    }

}

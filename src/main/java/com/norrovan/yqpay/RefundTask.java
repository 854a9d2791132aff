/*
 * Sends one refund request and maps the reply's AcceptStatus to a callback, on whatever thread
 * runs the task. YQPay.refundOrder creates it with PAY_KEY already taken out of the parameters.
 */
package com.norrovan.yqpay;

import com.norrovan.yqpay.Constants.CallBackConstants;
import com.norrovan.yqpay.util.LOG;
import com.norrovan.yqpay.util.StringUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

class RefundTask implements Runnable {
    final YQPay pay;
    final Map params;
    final String payKey;
    final IYQPayCallback callback;

    RefundTask(YQPay pay, Map params, String payKey, IYQPayCallback callback) {
        this.pay = pay;
        this.params = params;
        this.payKey = payKey;
        this.callback = callback;
    }

    @Override
    public void run() {
        // InputCharset is read from the same map that is sent, and PAY_KEY goes as its own
        // argument.
        String result = pay.apiClient.refund(params, (String) params.get("InputCharset"), payKey);
        // A null or empty reply is reported as server_no_param. Any other string goes to Gson.
        if (!StringUtils.isEmpty(result)) {
            LOG.logD("refund result : " + result);
            Map map = new Gson().fromJson(result, HashMap.class);
            //AcceptStatus接受状态，如果接收成功AcceptStatus为S
            if (map.get("AcceptStatus") != null
                    && ((String) map.get("AcceptStatus")).equals("S")) {
                // The refund outcome comes from AcceptStatus alone, unlike QueryTask. S reports
                // success and P reports process, each with the whole reply as JSON; anything else,
                // including a missing AcceptStatus, reports failed with RetMsg.
                callback.payResult(CallBackConstants.CALLBACK_SUCCESS, new Gson().toJson(map));
            } else if (map.get("AcceptStatus") != null && ((String) map.get("AcceptStatus")).equals("P")) {
                callback.payResult(CallBackConstants.CALLBACK_PROCESS, new Gson().toJson(map));
            } else {
                callback.payResult(CallBackConstants.CALLBACK_FAILD, (String) map.get("RetMsg"));
            }
        } else {
            callback.payResult(CallBackConstants.CALLBACK_FAILD, CallBackConstants.CALLBACK_SERVER_NO_PARAM);
        }
    }
}

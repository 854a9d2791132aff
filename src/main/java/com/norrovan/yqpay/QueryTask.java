/*
 * Runs one trade status query and translates the reply into a callback. YQPay.queryState builds it
 * after removing PAY_KEY from the parameters. The callback is made on the thread that runs the
 * task, not through AsyncTask.
 */
package com.norrovan.yqpay;

import com.norrovan.yqpay.Constants.CallBackConstants;
import com.norrovan.yqpay.util.LOG;
import com.norrovan.yqpay.util.StringUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

class QueryTask implements Runnable {
    final YQPay pay;
    final HashMap params;
    final String payKey;
    final IYQPayCallback callback;

    QueryTask(YQPay pay, HashMap params, String payKey, IYQPayCallback callback) {
        this.pay = pay;
        this.params = params;
        this.payKey = payKey;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The map's InputCharset is passed as the charset, and PAY_KEY travels as its own
        // argument.
        String result = pay.apiClient.queryTrade(params, (String) params.get("InputCharset"), payKey);
        if (!StringUtils.isEmpty(result)) {
            LOG.logD("query result : " + result);

            // Status is read only when AcceptStatus is S. S gives success and P gives process,
            // both with the whole reply as JSON, and F gives failed with RetMsg. Any other Status
            // value produces no callback at all.
            Map map = new Gson().fromJson(result, HashMap.class);
            if (map.get("AcceptStatus") != null
                    && ((String) map.get("AcceptStatus")).equals("S")) {

                if (((String) map.get("Status")).equals("S")) {

                    callback.payResult(CallBackConstants.CALLBACK_SUCCESS,
                            new Gson().toJson(map));
                } else if (((String) map.get("Status")).equals("P")) {
                    // 支付中
                    callback.payResult(
                            CallBackConstants.CALLBACK_PROCESS,
                            new Gson().toJson(map));
                } else if (((String) map.get("Status")).equals("F")) {
                    callback.payResult(CallBackConstants.CALLBACK_FAILD,
                            (String) map.get("RetMsg"));
                }
            } else {
                // A missing or non-S AcceptStatus reports failed with RetMsg.
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        (String) map.get("RetMsg"));
            }
        } else {

            callback.payResult(CallBackConstants.CALLBACK_FAILD,
                    CallBackConstants.CALLBACK_SERVER_NO_PARAM);
        }
    }
}

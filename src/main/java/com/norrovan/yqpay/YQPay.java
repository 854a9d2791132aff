/*
 * Serves as the shared entry object for payments: it starts order requests, launches WeChat
 * payments, and runs trade queries and refunds. pay hands the parameters to a GenerateOrderTask
 * and registers a WxPayResultCallback for the same map. The task's reply may lead to launchWxPay,
 * and a WeChat success leads back to queryState, which runs a QueryTask on the thread pool;
 * refundOrder does the same with a RefundTask. The tasks share this object's apiClient and gson
 * fields.
 */
package com.norrovan.yqpay;

import android.content.Context;
import android.text.TextUtils;

import com.norrovan.yqpay.Constants.CallBackConstants;
import com.norrovan.yqpay.model.PayResult;
import com.norrovan.yqpay.net.ApiClient;
import com.norrovan.yqpay.net.ResponseCode;
import com.norrovan.yqpay.thread.ThreadPool;
import com.norrovan.yqpay.util.LOG;
import com.norrovan.yqpay.wxpay.WXPay;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 工作室支付入口类
 *
 */
public class YQPay {

    /***************** Object **************************************************************************/
    private static YQPay instance;
    /**
     * Package-visible so the task classes reach the server through this one client.
     */
    ApiClient apiClient;
    /**
     * Created lazily by GenerateOrderTask on first use, then reused.
     */
    Gson gson;
    private Context context;
    private WXPay wxPay;

    /**
     * 初始化
     *
     * @param context
     */
    private YQPay(Context context) {
        // Keeps the application context rather than the given one, so the singleton does not hold
        // on to an Activity passed in by YQPayApi.
        this.context = context.getApplicationContext();
        wxPay = WXPay.getInstance(context);
        apiClient = ApiClient.getInstance(context);
        // The thread pool is started here, before queryState or refundOrder can post tasks to it.
        ThreadPool.startup();
    }

    /**
     * Only the first call creates the instance. The application context from that call is kept,
     * and contexts passed later are ignored.
     */
    public static YQPay getInstance(Context context) {
        if (instance == null) {
            instance = new YQPay(context);
        }
        return instance;
    }

    /**
     * 发起支付
     */
    public void pay(Map<String, String> params, IYQPayCallback callback) {

        // Without a callback nothing could be reported, so the request is dropped after logging.
        if (callback == null) {
            LOG.logI("Callback is null!");
            return;
        }

        // An empty map fails at once with no_param instead of starting a task.
        if (params == null || params.size() == 0) {
            if (callback != null)
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_PARAM_FREE);

            return;
        }

        // The WeChat handler is registered right after the task starts, with the caller's map
        // itself rather than the task's copy.
        new GenerateOrderTask(YQPay.this, callback).execute(params);
        registerWxCallback(params, callback);

    }

    /**
     * Here result holds only the PayInfo map, not the outer order response. Without WeChat, without
     * its pay support or when the launch throws, failed_pay is reported; otherwise the result comes
     * through the WeChat handler.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    void launchWxPay(IYQPayCallback callback, PayResult result) {
        /*** 发起微信支付 ***/
        try {
            // A null callback or result returns silently, without any report.
            if (callback == null)
                return;

            if (result == null)
                return;

            if (!wxPay.isWXAppInstalled()) {
                callback.payResult(CallBackConstants.CALLBACK_FAILD, CallBackConstants.CALLBACK_FAILED_PAY);
                return;
            }

            if (!wxPay.isSupportWXPay()) {
                callback.payResult(CallBackConstants.CALLBACK_FAILD, CallBackConstants.CALLBACK_FAILED_PAY);
                return;
            }
            // Hands the PayInfo fields to WXPay. Any exception from the checks or the launch ends
            // in the catch below.
            wxPay.wxpay(result);

        } catch (Exception e) {
            e.printStackTrace();
            callback.payResult(CallBackConstants.CALLBACK_FAILD, CallBackConstants.CALLBACK_FAILED_PAY);
        }
    }

    // 快捷支付
    @SuppressWarnings({"deprecation", "unchecked"})
    private void handleQuickPayResult(IYQPayCallback callback, PayResult result) {
        // Reports success with text of the form payorderno=A&outtradeno=B, built from the data
        // map. If anything throws, for example because the data map is null, only the stack trace
        // is printed and no callback is made.
        try {
            @SuppressWarnings({"static-access", "rawtypes"})
            String quickPaymentUrl = (String) result.getData().get("quickPaymentUrl");
            String payOrderNo = (String) result.getData().get("payorderno");
            String outtradeno = (String) result.getData().get("outtradeno");
            LOG.logI("PayResult:" + result);
            callback.payResult(CallBackConstants.CALLBACK_SUCCESS, "payorderno=" + payOrderNo + "&outtradeno=" + outtradeno);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Binds the WeChat outcome to this order's parameters and callback.
     */
    private void registerWxCallback(Map<String, String> orderparam, IYQPayCallback callback) {
        wxPay.setCallback(new WxPayResultCallback(this, orderparam, callback));
    }


    /**
     * 查询支付结果
     *
     * @param orderparam
     */
    public void queryState(HashMap<String, String> orderparam, final IYQPayCallback callback) {

        if (callback == null) {
            LOG.logI("Callback is null!");
            return;
        }

        //TrxId和MchId为必填参数
        if (TextUtils.isEmpty(orderparam.get("TrxId"))
                || TextUtils.isEmpty(orderparam.get("MchId"))) {
            if (callback != null)
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_PARAM_FREE);
            return;
        }

        // PAY_KEY is removed from the caller's own map, so after this call that map no longer
        // contains it.
        String pay_key = orderparam.get("PAY_KEY");
        orderparam.remove("PAY_KEY");

        ThreadPool.runOnPool(new QueryTask(YQPay.this, orderparam,
                pay_key, callback));

    }

    /**
     * 退款
     */
    public void refundOrder(Map<String, String> orderparam, final IYQPayCallback callback) {

        // Like queryState, this removes PAY_KEY from the caller's map and passes it to RefundTask
        // separately; the request runs on the thread pool.
        String pay_key = orderparam.get("PAY_KEY");
        orderparam.remove("PAY_KEY");

        ThreadPool.runOnPool(new RefundTask(this, orderparam, pay_key, callback));

    }

    /**
     * Maps a ResponseCode to a failed callback: code 0 gives noNetwork, 1 to 3 give
     * HttpStatusException, 4 gives IOException and 5 gives dataError. Any other code makes no
     * callback.
     */
    private void notifyFailure(IYQPayCallback callback, ResponseCode code) {
        switch (code.getCode()) {
            case 0:
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_NONETWORK);
                break;

            case 1:
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_HTTPSTATUSEXCEPTION);
                break;
            case 2:
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_HTTPSTATUSEXCEPTION);
                break;
            case 3:
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_HTTPSTATUSEXCEPTION);
                break;
            case 4:
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_IOEXCEPTION);
                break;
            case 5:
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_DATAERROR);
                break;

            default:
                break;
        }
    }

}

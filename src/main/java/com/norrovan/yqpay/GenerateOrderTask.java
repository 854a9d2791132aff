/*
 * Turns one parameter map into a server request on a background thread and reports the reply to an
 * IYQPayCallback on the UI thread. doInBackground calls generateOrder, which validates PAY_KEY and
 * BankCode, picks one ApiClient call from the BankCode value and wraps the reply in a PayResult
 * whose data map carries BankCode back. onPostExecute hands that PayResult to handleResult, which
 * turns AcceptStatus, RetCode and Status into a failed, success or process callback. WeChat orders
 * are not finished here: their PayInfo goes to YQPay.launchWxPay, and the outcome arrives later
 * through the WeChat handler. The lazily created Gson on the shared YQPay is reused between tasks.
 */
package com.norrovan.yqpay;

import android.os.AsyncTask;

import com.norrovan.yqpay.Constants.CallBackConstants;
import com.norrovan.yqpay.model.PayResult;
import com.norrovan.yqpay.util.LOG;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步生成订单
 *
 */
public class GenerateOrderTask extends AsyncTask<Map<String, String>, Void, PayResult> {
    /**
     * Supplies apiClient for the request, the shared gson, and launchWxPay for WeChat orders.
     */
    final YQPay pay;
    /**
     * handleResult makes one payResult call on this callback for each outcome, except in the
     * WeChat success branch, which hands the callback to launchWxPay instead.
     */
    private IYQPayCallback callback;

    public GenerateOrderTask(YQPay pay, IYQPayCallback callback) {
        super();
        this.pay = pay;
        this.callback = callback;
    }

    /**
     * Only params[0] is read. It is copied into a new map so that removing PAY_KEY and BankCode
     * leaves the caller's map untouched. That matters because YQPay also gives that same map to
     * WxPayResultCallback, which later reads PAY_KEY and OutTradeNo from it.
     */
    protected PayResult generateOrder(Map<String, String>... params) {
        Map orderparam = new HashMap();
        orderparam.putAll(params[0]);

        // PAY_KEY is passed to ApiClient as a separate argument and removed so it is not part of
        // the field map handed to ApiClient.
        String payKey = (String) orderparam.get("PAY_KEY");
        orderparam.remove("PAY_KEY");

        // bankCode is captured before any branch removes BankCode from the map, so the reply can
        // still be tagged with it at the end.
        String bankCode = (String) orderparam.get("BankCode");

        // Stays empty when BankCode matches none of the branches below, for example CARD.
        // generateOrder then returns null, and handleResult reports failed with server_no_param.
        String result = "";

        // Validation failures are marked with the local status LE, which handleResult turns into
        // failed with the message as text, such as PAY_KEY_param_is_null; no request is made.
        if (payKey == null || "".equals(payKey.trim())) {
            PayResult payResult = new PayResult();
            payResult.setStatus("LE");
            payResult.setMessage("PAY_KEY_param_is_null");
            return payResult;
        }
        if (bankCode == null || "".equals(bankCode.trim())) {
            PayResult payResult = new PayResult();
            payResult.setStatus("LE");
            payResult.setMessage("BankCode_param_is_null");
            return payResult;
        } else if (((String) orderparam.get("BankCode")).equals("ALIPAY")) {
            // The three wallet order types keep BankCode in the fields handed to ApiClient; the
            // card and page operations below remove it first. Every branch passes the map's
            // InputCharset as the charset argument.
            result = pay.apiClient.buildAliPayOrder(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("WXPAY")) {
            result = pay.apiClient.buildWxPayOrder(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("WXOAPAY")) {
            result = pay.apiClient.buildWxMiniProgramOrder(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("BindCardQuery")) {//绑卡信息查询
            // For the card binding and quick payment steps, BankCode only selects the branch, so
            // it is dropped from the fields before the call.
            orderparam.remove("BankCode");
            result = pay.apiClient.queryAuthInfo(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("BindCard")) {//绑卡
            orderparam.remove("BankCode");
            result = pay.apiClient.requestBizAuth(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("AuthConfirm")) {//鉴权确认
            orderparam.remove("BankCode");
            result = pay.apiClient.requestAuthSms(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("RequestPay")) {//支付请求
            orderparam.remove("BankCode");
            result = pay.apiClient.requestQuickPayment(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("PayConfirm")) {//确认支付
            orderparam.remove("BankCode");
            result = pay.apiClient.confirmQuickPaymentSms(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("ResendMessage")) {//重发短信
            orderparam.remove("BankCode");
            result = pay.apiClient.resendQuickPaymentSms(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("ConfirmReceipt")) {//确认回单
            orderparam.remove("BankCode");
            result = pay.apiClient.confirmQuickPaymentReceipt(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("FrontEndBindCard")) {//前端绑卡
            orderparam.remove("BankCode");
            // The three FrontEnd types get a page URL back as plain text rather than JSON, which
            // is why the reply handling below treats them separately.
            result = pay.apiClient.buildPageAuthUrl(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("FrontEndRequestPay")) {//前端支付请求
            orderparam.remove("BankCode");
            result = pay.apiClient.buildQuickOneKeyPayUrl(orderparam, (String) orderparam.get("InputCharset"),payKey);
        } else if (((String) orderparam.get("BankCode")).equals("FrontEndDirectRequestPay")) {//前端直接支付请求
            orderparam.remove("BankCode");
            result = pay.apiClient.buildNquickOneKeyPayUrl(orderparam, (String) orderparam.get("InputCharset"),payKey);
        }

        LOG.logD("generate order result : " + result);

        // A null or empty reply, including the unknown BankCode case, yields null rather than a
        // PayResult; handleResult maps null to failed with server_no_param.
        if (result == null || "".equals(result)) {
            return null;
        }
        PayResult payResult = new PayResult();
        Map map = null;
        // Example: for FrontEndRequestPay, a reply holding a URL string becomes the data map {url:
        // that string, BankCode: FrontEndRequestPay}, and handleResult reports success with the
        // URL as text.
        if (bankCode.equals("FrontEndBindCard") || bankCode.equals("FrontEndRequestPay") || bankCode.equals("FrontEndDirectRequestPay")) {

            map = new HashMap<String, String>();
            map.put("url", result);
        } else {
            if (pay.gson == null)
                pay.gson = new Gson();

            // Other replies are parsed as a JSON object. Gson turns nested objects into maps and
            // numbers into Double, while the String casts in handleResult expect the fields they
            // read to arrive as strings.
            map = pay.gson.fromJson(result, HashMap.class);
        }
        // BankCode is written into the reply map, overwriting any BankCode the server sent,
        // because handleResult picks its branch from this key.
        map.put("BankCode", bankCode);
        payResult.setData((HashMap) map);
        return payResult;
    }

    /**
     * The checks go in this order: null result, local LE status, page URL types, then AcceptStatus
     * S. Under AcceptStatus S, ALIPAY and WXPAY are decided by RetCode and every other type by
     * Status.
     */
    protected void handleResult(PayResult result) {
        LOG.logE("onPostExecute:" + result);
        if (result != null) {
            if (result.getStatus() != null
                    && result.getStatus().equals("LE")) {
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        result.getMessage());
                return;
            }
            // Page URL types succeed as soon as a URL was returned, without looking at
            // AcceptStatus.
            if (((String) result.getData().get("BankCode")).equals("FrontEndBindCard")
                    || ((String) result.getData().get("BankCode")).equals("FrontEndRequestPay")
                    || ((String) result.getData().get("BankCode")).equals("FrontEndDirectRequestPay")) {

                callback.payResult(
                        CallBackConstants.CALLBACK_SUCCESS,
                        (String) result.getData().get("url"));
            } else if (result.getData().get("AcceptStatus") != null
                    && ((String) result.getData().get("AcceptStatus"))
                    .equals("S")) {

                // Example: an ALIPAY reply {AcceptStatus: S, RetCode: SYSTEM_SUCCESS} is reported
                // as success with the whole data map, BankCode included, serialized to JSON. Any
                // other RetCode reports failed with RetMsg.
                if (result.getData().get("BankCode") != null
                        && ((String) result.getData().get("BankCode"))
                        .equals("ALIPAY")) {
                    if (((String) result.getData().get("RetCode"))
                            .equals("SYSTEM_SUCCESS")) {
                        callback.payResult(CallBackConstants.CALLBACK_SUCCESS,
                                new Gson().toJson(result.getData()));
                        LOG.logD("result is : " + result.getData().toString());
                    } else {
                        callback.payResult(
                                CallBackConstants.CALLBACK_FAILD,
                                (String) result.getData().get("RetMsg"));
                    }
                } else if (result.getData().get("BankCode") != null
                        && ((String) result.getData().get("BankCode"))
                        .equals("WXPAY")) {
                    if (((String) result.getData().get("RetCode"))
                            .equals("SYSTEM_SUCCESS")) {


                        // JSONObject wraps the nested PayInfo map as a JSONObject. getJSONObject
                        // therefore succeeds only when PayInfo exists and is an object; otherwise
                        // the catch reports failed with dataError.
                        Map map = result.getData();
                        JSONObject jb = new JSONObject(map);
                        String payInfo = null;
                        try {
                            payInfo = jb.getJSONObject("PayInfo").toString();
                            if (pay.gson == null)
                                pay.gson = new Gson();
                            // Round-tripping through text yields a plain HashMap of PayInfo's own
                            // fields for WXPay.
                            map = pay.gson.fromJson(payInfo, HashMap.class);
                        } catch (JSONException e) {
                            // Without a PayInfo object there is nothing to send to WeChat.
                            e.printStackTrace();
                            callback.payResult(CallBackConstants.CALLBACK_FAILD,
                                    CallBackConstants.CALLBACK_DATAERROR);
                            return;
                        }
                        // The result data is replaced by the PayInfo fields alone, so RetCode and
                        // BankCode are gone when launchWxPay and the log line below read it.
                        result.setData((HashMap) map);
                        // No callback is made here on success. launchWxPay reports failed_pay
                        // itself when it cannot launch; otherwise the outcome comes through
                        // WxPayResultCallback.
                        pay.launchWxPay(callback, result);
                        LOG.logD("result is : " + result.getData().toString());


                    } else {
                        callback.payResult(
                                CallBackConstants.CALLBACK_FAILD,
                                (String) result.getData().get("RetMsg"));
                    }

                } else if (result.getData().get("Status") != null
                        && ((String) result.getData().get("Status"))
                        .equals("S")) {

                    // BindCardQuery succeeds only when BindingCards is present and non-empty;
                    // otherwise failed is reported with RetMsg.
                    if ("BindCardQuery".equals(result.getData().get("BankCode"))) {
                        if (result.getData().get("BindingCards") == null || "".equals(result.getData().get("BindingCards"))) {
                            callback.payResult(
                                    CallBackConstants.CALLBACK_FAILD,
                                    (String) result.getData().get("RetMsg"));
                        } else {
                            callback.payResult(
                                    CallBackConstants.CALLBACK_SUCCESS,
                                    new Gson().toJson(result.getData()));
                        }
                    } else if ("BindCard".equals(result.getData().get("BankCode"))) {
                        // Every other type with Status S, including BindCard, AuthConfirm and
                        // PayConfirm, gets success with the full data map as JSON.
                        callback.payResult(
                                CallBackConstants.CALLBACK_SUCCESS,
                                new Gson().toJson(result.getData()));
                    } else if ("BindCard".equals(result.getData().get("BankCode"))) {
                        callback.payResult(
                                CallBackConstants.CALLBACK_SUCCESS,
                                new Gson().toJson(result.getData()));
                    } else if ("AuthConfirm".equals(result.getData().get("BankCode"))) {

                        callback.payResult(
                                CallBackConstants.CALLBACK_SUCCESS,
                                new Gson().toJson(result.getData()));
                    } else if ("PayConfirm".equals(result.getData().get("BankCode"))) {

                        callback.payResult(
                                CallBackConstants.CALLBACK_SUCCESS,
                                new Gson().toJson(result.getData()));
                    } else {
                        callback.payResult(
                                CallBackConstants.CALLBACK_SUCCESS,
                                new Gson().toJson(result.getData()));
                    }
                } else if (result.getData().get("Status") != null
                        && ((String) result.getData().get("Status"))
                        .equals("P")) {

                    // Status P sends the full data map as JSON with process.
                    callback.payResult(CallBackConstants.CALLBACK_PROCESS, new Gson().toJson(result.getData()));
                } else {
                    // Any other Status, or none, reports failed with RetMsg, which is null if the
                    // server omitted it.
                    callback.payResult(
                            CallBackConstants.CALLBACK_FAILD,
                            (String) result.getData().get("RetMsg"));
                }
            } else {
                // A missing AcceptStatus, or any value other than S, reports failed with RetMsg.
                callback.payResult(
                        CallBackConstants.CALLBACK_FAILD,
                        (String) result.getData().get("RetMsg"));

            }

        } else {
            callback.payResult(
                    CallBackConstants.CALLBACK_FAILD,
                    CallBackConstants.CALLBACK_SERVER_NO_PARAM);
        }
    }

    /**
     * AsyncTask calls this on the UI thread, so every callback made by handleResult runs there.
     */
    @Override
    protected void onPostExecute(PayResult result) {
        handleResult(result);
    }

    /**
     * Runs on AsyncTask's background thread, so the ApiClient request made in generateOrder
     * happens off the UI thread.
     */
    @Override
    protected PayResult doInBackground(Map<String, String>... params) {
        return generateOrder(params);
    }
}

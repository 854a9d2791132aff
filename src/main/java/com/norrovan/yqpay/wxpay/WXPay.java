/*
 * Sends payment requests to WeChat through a single shared IWXAPI instance and relays the app's
 * response to a registered callback. A request is built either from a URL-encoded content string,
 * parsed by WXPayContent, or from the parameter map of a PayResult. Each send registers the
 * request's app id and then dispatches the PayReq. The response arrives later through setResp, so
 * setCallback must be called beforehand or the response is dropped.
 */
package com.norrovan.yqpay.wxpay;

import android.content.Context;

import com.norrovan.yqpay.model.PayResult;
import com.norrovan.yqpay.model.WXPayContent;
import com.norrovan.yqpay.util.LOG;
import com.norrovan.yqpay.util.SystemUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.HashMap;

public class WXPay {
    private IWXAPI api;
    private Context context;
    private WXPayCallback callback;
    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static WXPay instance=null;

    public static WXPay getInstance(Context context){
        // Only the first call's application context is kept; later calls return the same instance
        // and ignore their argument.
        if(instance==null){
            instance = new WXPay(context);
        }
        return instance;
    }

    private WXPay(Context context){
        // Only the application context is kept, so no Activity outlives its screen.
        this.context=context.getApplicationContext();
        // No app id is given here; each send method registers the id carried by its own payment
        // instead.
        api= WXAPIFactory.createWXAPI(context.getApplicationContext(), null);
    }

    /** 用于判断微信是否支持WPay
     */
    public boolean isSupportWXPay(){
        // The API level supported by the installed app, compared against the SDK's minimum level
        // for payments.
        int wxSdkVersion = api.getWXAppSupportAPI();
        // 支持支付的最低微信 SDK 版本
        if (wxSdkVersion >= Build.PAY_SUPPORTED_SDK_INT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param wxContent  :支付信息
     */
    public void wxpay(String wxContent){
        // The content is decoded once for the log and again for the request; for example "a%3Db"
        // becomes "a=b" before parsing.
        LOG.logE("content:" + URLDecoder.decode(wxContent));
        sendPayRequest(URLDecoder.decode(wxContent));
    }

    /**
     * @param result :支付信息
     * */
    public void wxpay(PayResult result){
        LOG.logE("result:" + result);
        sendPayResult(result);
    }

    /**
     * @param result :支付信息
     * */
    public void wxsapay(PayResult result){
        LOG.logE("result:" + result);
        sendWxsaPayResult(result);
    }


    public void setCallback(WXPayCallback callback){
        // Replaces any earlier callback, so only the latest one receives responses.
        this.callback=callback;
    }

    public boolean isWXAppInstalled(){
        return api.isWXAppInstalled();
    }

    /**
     * The response is forwarded only when a callback is set; otherwise it is silently dropped.
     */
    public void setResp(BaseResp resp){
        if (callback != null) {
            callback.wxPayCallback(resp);
        }
    }

    private void sendPayRequest(String wxContent) {
        // 支付之前清除缓存
        SystemUtils.clearSystem(context);
        // 解析支付信息
        WXPayContent payContent = new WXPayContent(wxContent);
        // 发送给微信
        PayReq req = new PayReq();
        // 支付 APPID
        req.appId=payContent.getAppId();
        req.partnerId=payContent.getPartnerId();
        req.prepayId=payContent.getPrepayId();
        // Fixed literal here, whereas the map-based paths take this value from "req_package".
        req.packageValue ="Sign=WXPay";
        req.nonceStr= payContent.getNonceStr();
        req.timeStamp= payContent.getTimeStamp();
        req.sign= payContent.getSign();
        // Registers the payment's app id before sending, so the request goes out under that id.
        api.registerApp(payContent.getAppId());
        api.sendReq(req);
    }

    private void sendPayResult(PayResult result) {
        // A null result or null parameter map sends nothing, and no callback follows.
        if(result !=null && result.getParams()!=null) {
            PayReq req = new PayReq();
            HashMap<String, String> params = result.getParams();
            // A missing key leaves the matching request field null.
            req.appId= params.get("req_appid");
            req.partnerId= params.get("req_partnerid");
            req.prepayId= params.get("req_prepayid");
            req.packageValue = params.get("req_package");
            req.nonceStr= params.get("req_noncestr");
            req.timeStamp= params.get("req_timestamp");
            req.sign= params.get("req_sign");
            api.registerApp(params.get("req_appid"));
            api.sendReq(req);
        }
    }

    /**
     * Builds the same request, field for field, as sendPayResult.
     */
    private void sendWxsaPayResult(PayResult result){
        if(result !=null && result.getParams()!=null) {
            PayReq req = new PayReq();
            HashMap<String, String> params = result.getParams();
            req.appId= params.get("req_appid");
            req.partnerId= params.get("req_partnerid");
            req.prepayId= params.get("req_prepayid");
            req.packageValue= params.get("req_package");
            req.nonceStr= params.get("req_noncestr");
            req.timeStamp= params.get("req_timestamp");
            req.sign= params.get("req_sign");
            api.registerApp(params.get("req_appid"));
            api.sendReq(req);
        }
    }
}

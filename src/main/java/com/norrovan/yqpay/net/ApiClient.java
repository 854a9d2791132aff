/*
 * Builds signed requests for a payment gateway and either posts them or returns them as a gateway
 * URL carrying the signed parameters. Each public operation writes a Service code, and for some a
 * combined timestamp, into the caller's map. It then hands the map to postRequest, or to sign
 * followed by buildQueryString. Signing copies the map without empty values or an old
 * Sign/SignType, joins it in sorted key order without URL encoding, signs that string by MD5 or
 * RSA, and adds Sign and SignType to the copy. sendSignedRequest then URL-encodes the values and
 * posts them through HttpClientManager, returning the response text or null.
 */
package com.norrovan.yqpay.net;

import android.content.Context;

import com.norrovan.yqpay.http.HttpClientManager;
import com.norrovan.yqpay.util.MD5;
import com.norrovan.yqpay.util.MsgUtil;
import com.norrovan.yqpay.util.NetworkUtils;
import com.norrovan.yqpay.util.RSA;
import com.norrovan.yqpay.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 与支付服务器进行通信的 Api 接口
 */
public class ApiClient {

    /**
     * Application context held for NetworkUtils, which reads the terminal IP for the three app pay
     * methods.
     */
    private Context context;
    private static ApiClient instance;
    // 支付统一接口入口地址, 所有 api 接口都通过此地址进行处理,生产环境
    // (系统属性 yqpay.gatewayUrl 设置时指向别处)
    private static final String gatewayUrl = System.getProperty("yqpay.gatewayUrl", "https://gateway.example/mag-unify/gateway/receiveOrder.do");

    //wap版地址
    private static final String wapOrderUrl = "https://gateway.example//wap/wapgenorder.do";

    private static final String payEntryUrl = "https://gateway.example//online/payEntry.do";

    /**********
     * 网关商户号
     **********/
    protected static String merchantId = "YOUR_MERCHANT_ID";



    /**
     * Creates the instance on the first call from the application context, so no Activity is kept
     * alive; later calls return the same object whatever context they pass.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    private ApiClient(Context context) {
        super();
        this.context = context;
    }

    /**
     * APP端微信支付
     *
     * @param dataMap     支付参数集合
     * @param charset     字符编码
     * @param privateFile 私钥文件
     */
    public String buildWxPayOrder(Map<String, String> dataMap, String charset, String privateFile) {
        /*****
         * 请求服务,APP端微信支付 -- （付款类型）
         *****/
        dataMap.put("OrderStartTime", dataMap.get("TradeDate") + dataMap.get("TradeTime"));
        // Service selects the gateway operation; DeviceType and SpbillCreateIp are added only by
        // the three app pay methods.
        dataMap.put("Service", "mag_wx_app_pay");
        dataMap.put("DeviceType", "ANDROID");
        /**设备终端IP**/
        dataMap.put("SpbillCreateIp", NetworkUtils.getIPAddress(context));

        return postRequest(dataMap, charset, privateFile);
    }

    /**
     * APP端支付宝支付
     *
     * @param dataMap     支付参数集合
     * @param charset     字符编码
     * @param privateFile 私钥文件
     */
    public String buildAliPayOrder(Map<String, String> dataMap, String charset, String privateFile) {
        /*****
         * 请求服务,APP端支付宝支付 
         *****/
        dataMap.put("OrderStartTime", dataMap.get("TradeDate") + dataMap.get("TradeTime"));
        dataMap.put("Service", "mag_ali_app_pay");
        /**终端类型*/
        dataMap.put("DeviceType", "ANDROID");
        /**设备终端IP**/
        dataMap.put("SpbillCreateIp", NetworkUtils.getIPAddress(context));
        return postRequest(dataMap, charset, privateFile);
    }

    /**
     * APP端微信小程式支付
     *
     * @param dataMap     支付参数集合
     * @param charset     字符编码
     * @param privateFile 私钥文件
     */
    public String buildWxMiniProgramOrder(Map<String, String> dataMap, String charset, String privateFile) {
        /*****
         * 请求服务,APP端微信小程式支付 
         *****/
        dataMap.put("OrderStartTime", dataMap.get("TradeDate") + dataMap.get("TradeTime"));
        dataMap.put("Service", "mag_wx_mini_program_pay");
        /**终端类型*/
        dataMap.put("DeviceType", "ANDROID");
        /**设备终端IP**/
        dataMap.put("SpbillCreateIp", NetworkUtils.getIPAddress(context));
        return postRequest(dataMap, charset, privateFile);
    }

    /**
     * 查询协议支付认证信息
     */
    public String queryAuthInfo(Map<String, String> dataMap, String charset, String keyString) {
        // Only Service is added here; every other field the gateway needs must already be in the
        // map.
        dataMap.put("Service", "nmg_api_auth_info_qry");
        return postRequest(dataMap, charset, keyString);
    }

    /**
     * 协议支付申请
     */
    public String requestBizAuth(Map<String, String> dataMap, String charset, String keyString) {
        // TrxDtTm is a plain concatenation: TradeDate "A" and TradeTime "B" give "AB", and a
        // missing key contributes the text "null".
        dataMap.put("TrxDtTm", dataMap.get("TradeDate") + dataMap.get("TradeTime"));
        dataMap.put("Service", "nmg_biz_api_auth_req");

        return postRequest(dataMap, charset, keyString);
    }

    /**
     * 页面协议支付申请
     *
     * @return 请求地址
     */
    public String buildPageAuthUrl(Map<String, String> data, String charset, String keyString) {
        data.put("TrxDtTm", data.get("TradeDate") + data.get("TradeTime"));
        data.put("Service", "nmg_page_api_auth_req");

        // Stays empty if signing or encoding throws, so callers must treat an empty string as
        // failure rather than as a URL.
        String url = "";
        try {
            // sign returns a filtered copy with Sign and SignType added, and buildQueryString then
            // encodes its values as UTF-8 in sorted key order.
            url = gatewayUrl + "?" + buildQueryString(sign(data, "RSA", keyString, charset), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 协议支付短信申请
     */
    public String requestAuthSms(Map<String, String> data, String charset, String keyString) {
        data.put("Service", "nmg_api_auth_sms");

        return postRequest(data, charset, keyString);
    }

    /**
     * 协议支付
     */
    public String requestQuickPayment(Map<String, String> data, String charset, String keyString) {
        data.put("Service", "nmg_biz_api_quick_payment");

        return postRequest(data, charset, keyString);
    }

    /**
     * 页面一键支付（快捷）
     *
     * @return 请求地址
     */
    public String buildNquickOneKeyPayUrl(Map<String, String> data, String charset, String keyString) {
        data.put("TrxDtTm", data.get("TradeDate") + data.get("TradeTime"));
        // Same URL-building steps as buildPageAuthUrl; only the Service code differs.
        data.put("Service", "nmg_nquick_onekeypay");

        String url = "";
        try {
            url = gatewayUrl + "?" + buildQueryString(sign(data, "RSA", keyString, charset), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 页面一键支付（快捷）
     *
     * @return 请求地址
     */
    public String buildQuickOneKeyPayUrl(Map<String, String> data, String charset, String keyString) {
        data.put("TrxDtTm", data.get("TradeDate") + data.get("TradeTime"));
        // Same steps again with its own Service code, so the three URL builders differ only in
        // that value.
        data.put("Service", "nmg_quick_onekeypay");


        String url = "";
        try {
            url = gatewayUrl + "?" + buildQueryString(sign(data, "RSA", keyString, charset), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 协议支付验短(快捷)
     */
    public String confirmQuickPaymentSms(Map<String, String> data, String charset, String keyString) {
        data.put("Service", "nmg_api_quick_payment_smsconfirm");

        return postRequest(data, charset, keyString);
    }

    /**
     * 协议支付再次发送手机验证码(快捷)
     */
    public String resendQuickPaymentSms(Map<String, String> data, String charset, String keyString) {
        data.put("Service", "nmg_api_quick_payment_resend");

        return postRequest(data, charset, keyString);
    }

    /**
     * 查询交易详情
     */
    public String queryTrade(Map<String, String> data, String charset, String keyString) {
        data.put("Service", "nmg_api_query_trade");
        return postRequest(data, charset, keyString);
    }

    /**
     * 退款接口
     */
    public String refund(Map<String, String> data, String charset, String keyString) {
        // Refund also stamps TrxDtTm from TradeDate and TradeTime, unlike the trade query and
        // receipt confirmation calls.
        data.put("TrxDtTm", data.get("TradeDate") + data.get("TradeTime"));
        data.put("Service", "nmg_api_refund");
        return postRequest(data, charset, keyString);
    }

    /**
     * 协议支付收货(适用于快捷)
     */
    public String confirmQuickPaymentReceipt(Map<String, String> data, String charset, String keyString) {
        data.put("Service", "nmg_api_quick_payment_receiptconfirm");
        return postRequest(data, charset, keyString);
    }

    private static String wechatPayQueryString = null;

    /**
     * Joins entries as key=value pairs separated by & in ascending key order, skipping null
     * values. With isUrlcode true, each value is encoded as UTF-8; signing passes false, so the
     * signature covers raw values. Example: {b=2, a=x y} gives "a=x y&b=2", or "a=x+y&b=2" when
     * encoded.
     */
    public static String buildQueryString(Map<String, String> data, boolean isUrlcode) {
        List<String> sortedKeys = new ArrayList<String>(data.keySet());
        // String.compareTo ordering puts uppercase keys before lowercase ones and makes the result
        // independent of the HashMap's iteration order, so the signed string is reproducible.
        Collections.sort(sortedKeys);

        String response = "";
        String inputCharset = "utf-8";
        for (int i = 0; i < sortedKeys.size(); i++) {
            String key = sortedKeys.get(i);
            String value = data.get(key);

            // value 须做urlEncode处理
            if (value != null) {
                if (isUrlcode) {
                    try {
                        value = URLEncoder.encode(value, inputCharset);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The separator follows every value except the one at the last sorted position.
                if (i == sortedKeys.size() - 1) {
                    response += key + "=" + value;
                } else {
                    response += key + "=" + value + "&";
                }
            }
        }
        return response;
    }

    /**
     * 发送请求
     *
     * @param data        请求参数
     * @param privateFile 私钥文件
     */
    public String postRequest(Map<String, String> data, String charset, String privateFile) {
        // Result is the gateway's response text, an empty string if anything before or during the
        // send threw, or null if the HTTP layer returned no data.
        String responseString = "";
        try {
            String url = gatewayUrl + "?";
            // This signed map only feeds the log line, with the card and mobile numbers masked;
            // sendSignedRequest signs data again on its own.
            Map<String, String> signed = sign(data, "RSA", privateFile, charset);
            // trimCardNo and phoneTrim replace values only in the signed copy, because sign
            // returns a new map; data itself keeps the real numbers that are then sent.
            signed.put("BkAcctNo", StringUtils.trimCardNo(signed.get("BkAcctNo")));
            signed.put("MobileNo", StringUtils.phoneTrim(signed.get("MobileNo")));
            System.out.println(url + ApiClient.buildQueryString(signed, true));

            // url ends with "?" here; the parameters travel as the request's name/value pairs, not
            // in the URL.
            responseString = sendSignedRequest(data, "RSA", privateFile, charset, url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * 签名
     */
    public static Map<String, String> sign(Map<String, String> data, String signType, String privateFile, String charset) {
        // Works on a fresh map, so an earlier Sign or SignType never enters the signed string and
        // the caller's map gains no Sign fields.
        data = filterSignableParams(data);
        String signStr = "";

        // Matching is case-insensitive; for any other signType, signStr stays empty, yet Sign and
        // SignType are still added.
        if ("MD5".equalsIgnoreCase(signType)) {
            signStr = signMd5(data, privateFile, charset);
        } else if ("RSA".equalsIgnoreCase(signType)) {
            signStr = signRsa(data, privateFile, charset);
        }

        System.out.println("sign:" + signStr);
        data.put("Sign", signStr);
        data.put("SignType", signType);
        return data;
    }

    // keyString为私钥文件
    public static String sendSignedRequest(Map<String, String> params, String mode, String keyString, String charset, String url) throws UnsupportedEncodingException {
        // 签名
        params = ApiClient.sign(params, mode, keyString, charset);

        // A 16-digit number is logged as "****" plus its last four digits; null or a value of four
        // characters or fewer is logged unchanged.
        String cardNo = params.get("BkAcctNo");
        // 卡号仅保留后四位
        String maskedCardNo = (cardNo == null || cardNo.length() <= 4) ? cardNo : "****" + cardNo.substring(cardNo.length() - 4);
        MsgUtil.showDebugLog("PayDemo", "bank card no is : " + maskedCardNo);
        HttpClientManager manager = HttpClientManager.getInstance();
        // The reply is read back through HttpResponseData.getText, which decodes stored bytes as
        // UTF-8 when no text was set.
        HttpRequestParams httpRequestParams = new HttpRequestParams(ResponseType.BYTES);
        httpRequestParams.setCharset(charset);
        httpRequestParams.setMethod(HttpRequestParams.METHOD_POST);
        // Values are URL-encoded once here, after signing, so the signature covers raw values
        // while the request carries encoded ones.
        httpRequestParams.setParams(toNameValuePairs(encodeValues(params, charset), charset));
        // The gateway URL is both the request URL and the tag.
        httpRequestParams.setUrl(url);
        httpRequestParams.setTag(url);

        // A null result from execute yields null, which postRequest passes on to its caller.
        HttpResponseData httpResponseData = manager.execute(httpRequestParams, null, null);
        if (httpResponseData == null) {
            return null;
        } else {
            return httpResponseData.getText();
        }
    }

    // 对value值做 urlEndcode 操作
    public static Map<String, String> encodeValues(Map<String, String> qparams) {
        // Passes no fallback charset, so the map's InputCharset entry is the only source of the
        // encoding.
        return encodeValues(qparams, null);
    }

    public static Map<String, String> encodeValues(Map<String, String> qparams, String inputCharset) {

        // Result is a new HashMap, so key order is lost; toNameValuePairs then follows this map's
        // iteration order.
        Map<String, String> nparams = new HashMap<String, String>();

        List<String> stringKeys = new ArrayList<String>(qparams.keySet());

        // The encoding charset comes from the InputCharset parameter, or from the charset argument
        // when there is none. Values here are non-empty because signing dropped empty ones.
        String charset = qparams.containsKey("InputCharset") ? qparams.get("InputCharset") : inputCharset;

        String value;
        for (int i = 0; i < stringKeys.size(); i++) {
            String key = stringKeys.get(i);
            // A key whose encoding throws UnsupportedEncodingException is left out of the result
            // instead of aborting the whole map.
            try {
                value = URLEncoder.encode(qparams.get(key), charset);
                nparams.put(key, value);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return nparams;
    }

    /**
     * Copies each entry into a NameValuePair, filling the array in the map's iteration order.
     */
    private static NameValuePair[] toNameValuePairs(Map<String, String> params, String charset) {
        NameValuePair[] pairs = new NameValuePair[params.size()];
        int i = 0;
        for (Map.Entry<String, String> en : params.entrySet()) {
            NameValuePair pair = new NameValuePair(en.getKey(), en.getValue());
            pairs[i++] = pair;
        }
        return pairs;
    }

    /**
     * 剔除集合中的空值
     */
    public static Map<String, String> filterSignableParams(Map<String, String> map) {
        // Always returns a new map, even for null or empty input, so sign can add Sign and
        // SignType without touching the caller's map.
        Map<String, String> result = new HashMap<String, String>();
        if (map == null || map.size() <= 0) {
            return result;
        }

        for (String key : map.keySet()) {
            String value = map.get(key);
            // Empty strings are dropped as well as nulls, so a field set to "" is neither signed
            // nor sent.
            if (value == null || value.equals(""))
                continue;

            // Sign and SignType are matched ignoring case, so a key spelled "sign" is dropped too.
            if (key.equalsIgnoreCase("Sign") || key.equalsIgnoreCase("SignType"))
                continue;

            result.put(key, value);
        }

        return result;
    }

    public static String signMd5(Map<String, String> data, String privateKeyString, String charset) {
        // MD5.sign receives the raw, unencoded sorted form, for example "a=1&b=2", together with
        // the key string and charset.
        String queryString = buildQueryString(data, false);

        return MD5.sign(queryString, privateKeyString, charset);
    }

    public static String signRsa(Map<String, String> data, String privateKeyString, String charset) {
        // Same sorted, unencoded string as signMd5, handed to RSA.sign instead, so both signing
        // modes cover identical content.
        String queryString = buildQueryString(data, false);

        return RSA.sign(queryString, privateKeyString, charset);
    }
}

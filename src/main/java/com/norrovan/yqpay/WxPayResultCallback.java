/*
 * Receives the WeChat SDK's payment response for the order YQPay.pay started and turns it into a
 * callback. A successful response is not reported directly. Instead it triggers a server-side
 * query through YQPay.queryState, whose reply decides the final status.
 */
package com.norrovan.yqpay;

import com.norrovan.yqpay.Constants.CallBackConstants;
import com.norrovan.yqpay.util.LOG;
import com.norrovan.yqpay.util.StringUtils;
import com.norrovan.yqpay.wxpay.WXPayCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.HashMap;
import java.util.Map;

class WxPayResultCallback implements WXPayCallback {
    final YQPay pay;
    /**
     * The caller's original order map, which still holds PAY_KEY, OutTradeNo and MchId because
     * GenerateOrderTask works on a copy.
     */
    final Map params;
    final IYQPayCallback callback;

    WxPayResultCallback(YQPay pay, Map params, IYQPayCallback callback) {
        this.pay = pay;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void wxPayCallback(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:/*** -2	用户取消 */
                LOG.logE("-2");
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_CANCEL_PAY);
                break;
            case BaseResp.ErrCode.ERR_COMM:/*** -1	错误 */
                LOG.logE("-1");
                callback.payResult(CallBackConstants.CALLBACK_FAILD,
                        CallBackConstants.CALLBACK_FAILED_PAY);
                break;
            // Example: an order map with OutTradeNo X and MchId M becomes a query with OrderTrxId
            // X, MchId M and a new TrxId. If MchId is missing, queryState reports failed with
            // no_param.
            case BaseResp.ErrCode.ERR_OK:/*** 0	成功，查询支付结果 */
                LOG.logE("0");
                Map map = new HashMap();
                map.put("PartnerId", params.get("PartnerId"));
                map.put("InputCharset", params.get("InputCharset"));
                map.put("TrxId", StringUtils.getOrderid());
                map.put("OrderTrxId", params.get("OutTradeNo"));
                map.put("TradeType", "pay_order");
                map.put("MchId", params.get("MchId"));
                map.put("PAY_KEY", params.get("PAY_KEY"));
                pay.queryState((HashMap) map, callback);
                break;
            // Any other error code produces no callback.
            default:

                break;
        }
    }
}

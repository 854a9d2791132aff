package com.norrovan.yqpay.wxpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Receives the WeChat app's reply that WXPay.setResp hands on.
 */
public interface WXPayCallback {

    void wxPayCallback(BaseResp baseResp);
}

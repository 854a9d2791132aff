package com.norrovan.yqpay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat pay parameters read from the decoded pay content, a JSON object with the keys appid,
 * partnerid, prepayid, noncestr, timestamp and sign. A missing key or unreadable content leaves
 * the value empty.
 */
public class WXPayContent {

    private JSONObject content;

    public WXPayContent(String content) {
        try {
            this.content = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            this.content = new JSONObject();
        }
    }

    public String getAppId() {
        return content.optString("appid");
    }

    public String getPartnerId() {
        return content.optString("partnerid");
    }

    public String getPrepayId() {
        return content.optString("prepayid");
    }

    public String getNonceStr() {
        return content.optString("noncestr");
    }

    public String getTimeStamp() {
        return content.optString("timestamp");
    }

    public String getSign() {
        return content.optString("sign");
    }
}

/*
 * Drives WeChat app payments under Robolectric. Before each test, a WeChat package with a
 * certificate from a hex resource and open SDK metadata is installed, and AsyncTask work is made
 * to run inline. wxOrder places an order through YQPayApi.doPay and idles the main looper, and
 * sentToWeChat reads the resulting pay intent's extras in the field order that payInfo uses for
 * the gateway's PayInfo. reply hands WXPay a PayResp with a chosen errCode and waits for the
 * Result, so the tests can follow each code to the final status.
 */
package com.norrovan.yqpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.norrovan.yqpay.model.PayResult;
import com.norrovan.yqpay.wxpay.WXPay;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class WxPayTest extends GatewayTestBase {

    private static final String[] FIELDS = {"appid", "partnerid", "prepayid", "packagevalue", "noncestr", "timestamp", "sign"};

    @Before
    public void installWeChat() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Signature(String) parses hex, so the resource's trailing newline is trimmed off first.
        String cert = new String(WxPayTest.class.getResourceAsStream("/wechat-cert.hex").readAllBytes(), StandardCharsets.US_ASCII);
        weChat.signatures = new Signature[] {new Signature(cert.trim())};
        weChat.applicationInfo = new android.content.pm.ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // AsyncTask background work runs on the calling thread, so by the time the main looper is
        // idled the order request has been made and its result posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The pay request fields that the WeChat app was started with. */
    private String[] sentToWeChat() {
        // Takes the next started activity off the shadow's queue, so each call uses up one intent.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            // Each extra is keyed by the _wxapi_payreq_ prefix plus the field name, and values are
            // read in FIELDS order so they line up with payInfo.
            values[i] = intent.getStringExtra("_wxapi_payreq_" + FIELDS[i]);
        }
        return values;
    }

    private static String[] payInfo(Map<String, String> info) {
        // The gateway's req_package value lines up with the packagevalue extra.
        return new String[] {info.get("req_appid"), info.get("req_partnerid"), info.get("req_prepayid"),
                info.get("req_package"), info.get("req_noncestr"), info.get("req_timestamp"), info.get("req_sign")};
    }

    private String wxOrder(Result result) {
        // nanoTime gives a new OutTradeNo on each call, so tests that place several orders never
        // reuse an order number.
        String no = "W" + System.nanoTime();
        YQPayApi.doPay(activity, params("WXPAY", "OutTradeNo", no, "Amount", "2.00"), result);
        // Idling runs the posted order result, which starts WeChat.
        shadowOf(Looper.getMainLooper()).idle();
        return no;
    }

    private Result reply(int errCode) throws InterruptedException {
        Result result = new Result();
        wxOrder(result);
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // Handing the response to WXPay finishes the pending payment, and await waits until the
        // Result callback has run.
        WXPay.getInstance(activity).setResp(resp);
        return result.await();
    }

    @Test
    public void wxOrderReachesWeChatWithTheGatewayPayInfo() {
        String no = wxOrder(new Result());
        assertEquals(Arrays.asList(payInfo(GATEWAY.payInfo(no))), Arrays.asList(sentToWeChat()));
    }

    @Test
    public void weChatRepliesCancelFailOrQueryTheOrder() throws Exception {
        // errCode -2 gives cancel_pay and -1 gives failed_pay, both with the failed status.
        Result cancelled = reply(-2);
        assertEquals("failed cancel_pay", cancelled.status + " " + cancelled.detail);
        Result failed = reply(-1);
        assertEquals("failed failed_pay", failed.status + " " + failed.detail);
        // An errCode of 0 alone does not mean success: the order is queried, and because it is
        // still unpaid the status is process.
        assertEquals("process", reply(0).status);

        Result paid = new Result();
        String no = wxOrder(paid);
        // Marking the order paid before the reply makes the same query report success; a new
        // PayResp has errCode 0.
        GATEWAY.markOrder(no, "S");
        WXPay.getInstance(activity).setResp(new PayResp());
        assertEquals("success", paid.await().status);
    }

    @Test
    public void wxpayFromUrlEncodedContentClearsOtherAppsAndSendsItsValues() throws Exception {
        RunningAppProcessInfo other = new RunningAppProcessInfo("com.other.app", 2, new String[] {"com.other.app"});
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Arrays.asList(other));
        String content = "{\"appid\":\"wxA\",\"partnerid\":\"P1\",\"prepayid\":\"wx9\",\"noncestr\":\"n&1\","
                + "\"timestamp\":\"1700000000\",\"sign\":\"S=\"}";
        WXPay.getInstance(activity).wxpay(URLEncoder.encode(content, "UTF-8"));
        // The JSON has no packagevalue, yet Sign=WXPay is sent; n&1 and S= come through URL
        // decoding intact.
        assertEquals(Arrays.asList("wxA", "P1", "wx9", "Sign=WXPay", "n&1", "1700000000", "S="),
                Arrays.asList(sentToWeChat()));
        // Starting the payment also killed the background processes of the other running app.
        assertEquals("com.other.app", shadowOf(activityManager).getBackgroundPackage());
    }

    @Test
    public void aWxReplyWithoutPayInfoFailsWithDataError() {
        HashMap<String, String> data = new HashMap<>();
        data.put("AcceptStatus", "S");
        data.put("BankCode", "WXPAY");
        data.put("RetCode", "SYSTEM_SUCCESS");
        PayResult reply = new PayResult();
        reply.setData(data);
        Result result = new Result();
        // A successful WXPAY reply with no PayInfo is passed straight to handleResult, with no
        // network call.
        new GenerateOrderTask(YQPay.getInstance(activity), result).handleResult(reply);
        assertEquals("failed dataError", result.status + " " + result.detail);
    }

    @Test
    public void wxsapaySendsThePayResultValues() {
        HashMap<String, String> info = new HashMap<>();
        for (String field : new String[] {"appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"}) {
            // Each req_ field gets its own value (req_appid gives appid-1, for example), so a
            // swapped field would show in the comparison.
            info.put("req_" + field, field + "-1");
        }
        PayResult result = new PayResult();
        result.setData(info);
        WXPay.getInstance(activity).wxsapay(result);
        assertEquals(Arrays.asList(payInfo(info)), Arrays.asList(sentToWeChat()));
    }
}

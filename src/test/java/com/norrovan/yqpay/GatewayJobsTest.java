/*
 * Drives pay, query and refund end to end through YQPayApi and YQPay against the shared
 * GatewayStub, checking the status and detail that each callback gets. Order numbers come from
 * orderNo, so no test reuses one. GATEWAY.markOrder and the silent and hold-refunds switches steer
 * the stub's answers, and lastSmsCode reads the code the stub last issued. The query and refund
 * helpers wrap the asynchronous calls and wait on a Result.
 */
package com.norrovan.yqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class GatewayJobsTest extends GatewayTestBase {

    private static int orders;

    private static String orderNo() {
        // "T", then System.nanoTime, then a counter, so two calls in the same nanosecond still
        // differ. The two appended numbers give at least three characters after T, so "T0", used
        // below as an unknown order, is never produced.
        return "T" + System.nanoTime() + (orders++);
    }

    private static Map<?, ?> json(String detail) {
        return new Gson().fromJson(detail, Map.class);
    }

    private static void assertResult(Result result, String status, String detail) {
        assertEquals(status, result.status);
        assertEquals(detail, result.detail);
    }

    private Result query(String orderNo) throws InterruptedException {
        // TrxId is a fresh number of its own while OrderTrxId names the order; no BankCode is set.
        HashMap<String, String> q = new HashMap<>(params(null, "TrxId", orderNo(), "OrderTrxId", orderNo));
        Result result = new Result();
        YQPay.getInstance(activity).queryState(q, result);
        return result.await();
    }

    private Result refund(String orderNo) throws InterruptedException {
        Result result = new Result();
        YQPay.getInstance(activity).refundOrder(params(null, "OrderTrxId", orderNo), result);
        return result.await();
    }

    @Test
    public void alipayOrderSucceedsOnceAndItsDuplicateFails() throws Exception {
        String no = orderNo();
        Result result = pay(params("ALIPAY", "OutTradeNo", no, "Amount", "9.90"));
        assertEquals("success", result.status);
        assertEquals("ALIPAY", json(result.detail).get("BankCode"));
        assertTrue(((String) json(result.detail).get("PayInfo")).startsWith("out_trade_no=" + no));

        // The same OutTradeNo a second time is refused with exactly this detail.
        assertResult(pay(params("ALIPAY", "OutTradeNo", no, "Amount", "9.90")),
                "failed", "order " + no + " already exists");
    }

    @Test
    public void wxOrderIsPlacedAndWithoutWeChatThePaymentFails() throws Exception {
        String no = orderNo();
        Result result = new Result();
        // Runs AsyncTask work at once on the calling thread, so the single idle below is enough
        // and result is read without await.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        YQPayApi.doPay(activity, params("WXPAY", "OutTradeNo", no, "Amount", "1"), result);
        shadowOf(Looper.getMainLooper()).idle();
        // The order reaches the stub and stays in process, while the payment itself reports
        // failed_pay.
        assertEquals("process", query(no).status);
        assertResult(result, "failed", "failed_pay");
    }

    @Test
    public void wxMiniProgramOrderIsInProcess() throws Exception {
        Result result = pay(params("WXOAPAY", "OutTradeNo", orderNo(), "Amount", "1"));
        assertEquals("process", result.status);
        assertEquals("WXOAPAY", json(result.detail).get("BankCode"));
    }

    @Test
    public void cardIsBoundThenPaysWithSmsAndReceiptIsConfirmed() throws Exception {
        String user = orderNo();
        String[] card = {"UserId", user, "BkAcctNo", "6222020200112233445", "MobileNo", "13800138000"};
        assertResult(pay(params("BindCardQuery", "UserId", user)), "failed", "no card bound");
        // System.out is captured only around BindCard and restored in finally, so a failing pay
        // can't leave it redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Result binding;
        try {
            binding = pay(params("BindCard", card));
        } finally {
            System.setOut(out);
        }
        // The printed request masks the 19-digit card number to its first six and last four digits
        // with nine stars between (6+9+4=19), and neither the full number nor the mobile number
        // appears.
        assertTrue(printed.toString().contains("BkAcctNo=622202*********3445&"));
        assertFalse(printed.toString().contains("6222020200112233445") || printed.toString().contains("13800138000"));
        assertEquals("success", binding.status);
        assertEquals("sms code sent to 13800138000", json(binding.detail).get("RetMsg"));
        assertResult(pay(params("AuthConfirm", "UserId", user, "SmsCode", "0")), "failed", "wrong sms code");
        // Only the stub's latest code binds the card; the ProtocolNo it returns is used for the
        // payment below.
        Result bound = pay(params("AuthConfirm", "UserId", user, "SmsCode", GATEWAY.lastSmsCode()));
        assertEquals("success", bound.status);
        String protocolNo = (String) json(bound.detail).get("ProtocolNo");

        Result cards = pay(params("BindCardQuery", "UserId", user));
        assertEquals("success", cards.status);
        assertTrue(((String) json(cards.detail).get("BindingCards")).contains("****3445"));

        String no = orderNo();
        String[] order = {"ProtocolNo", protocolNo, "OutTradeNo", no, "Amount", "5.00"};
        assertEquals("process", pay(params("RequestPay", order)).status);
        // After ResendMessage the first code is refused, so only the most recent code confirms the
        // payment.
        String firstCode = GATEWAY.lastSmsCode();
        assertEquals("success", pay(params("ResendMessage", "OutTradeNo", no)).status);
        assertResult(pay(params("PayConfirm", "OutTradeNo", no, "SmsCode", firstCode)), "failed", "wrong sms code");
        assertEquals("success", pay(params("PayConfirm", "OutTradeNo", no, "SmsCode", GATEWAY.lastSmsCode())).status);

        // ConfirmReceipt is refused until markOrder sets the order to S.
        assertResult(pay(params("ConfirmReceipt", "OutTradeNo", no)), "failed", "order not paid");
        GATEWAY.markOrder(no, "S");
        assertEquals("success", pay(params("ConfirmReceipt", "OutTradeNo", no)).status);
        // PN0 was never returned by a binding, so RequestPay with it fails.
        assertResult(pay(params("RequestPay", "ProtocolNo", "PN0", "OutTradeNo", orderNo(), "Amount", "1")),
                "failed", "card not bound");
    }

    @Test
    public void frontEndOperationsGiveSignedGatewayUrls() throws Exception {
        for (String operation : new String[] {"FrontEndBindCard", "FrontEndRequestPay", "FrontEndDirectRequestPay"}) {
            // The UserId holds a space and an &, which must arrive encoded for the split on &
            // below to give back one pair.
            Result result = pay(params(operation, "UserId", "U 1&2"));
            assertEquals("success", result.status);
            String[] url = result.detail.split("\\?", 2);
            assertEquals(GATEWAY.url(), url[0]);
            TreeMap<String, String> query = new TreeMap<>();
            for (String pair : url[1].split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            assertEquals("U 1&2", query.get("UserId"));
            // Sign and SignType are left out, and the rest is rebuilt as key=value joined by & in
            // key order, so {A=1, B=2} becomes A=1&B=2; it must verify against the public half of
            // KEYS.
            byte[] sign = Base64.decode(query.remove("Sign"), Base64.DEFAULT);
            query.remove("SignType");
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KEYS.getPublic());
            verifier.update(query.toString().replaceAll("^\\{|\\}$", "").replace(", ", "&").getBytes("UTF-8"));
            assertTrue(operation, verifier.verify(sign));
        }
    }

    @Test
    public void missingInputIsReportedOrRefused() throws Exception {
        // Each missing or unusable input gets its own detail: no PAY_KEY, a blank BankCode, an
        // unknown one, then an ALIPAY order without OutTradeNo.
        Map<String, String> noKey = params("ALIPAY");
        noKey.remove("PAY_KEY");
        assertResult(pay(noKey), "failed", "PAY_KEY_param_is_null");
        assertResult(pay(params(" ")), "failed", "BankCode_param_is_null");
        assertResult(pay(params("NoSuchOperation")), "failed", "server_no_param");
        assertResult(pay(params("ALIPAY", "Amount", "1")), "failed", "OutTradeNo and Amount are required");

        Result result = new Result();
        // Checked without await, so the empty map must be answered before pay returns; a null
        // callback must make doPay throw.
        YQPay.getInstance(activity).pay(new HashMap<>(), result);
        assertResult(result, "failed", "no_param");
        try {
            YQPayApi.doPay(activity, params("ALIPAY"), null);
            fail("doPay took a null callback");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void aBadSignatureOrASilentGatewayFailsThePayment() throws Exception {
        Map<String, String> forged = params("ALIPAY", "OutTradeNo", orderNo(), "Amount", "1");
        // Signed with a fresh key that the stub doesn't hold, so its signature check fails.
        forged.put("PAY_KEY", Base64.encodeToString(rsaKeys().getPrivate().getEncoded(), Base64.NO_WRAP));
        assertResult(pay(forged), "failed", "signature check failed");

        // While the stub is silent, pay, query and refund all end in server_no_param.
        GATEWAY.setSilent(true);
        assertResult(pay(params("ALIPAY", "OutTradeNo", orderNo(), "Amount", "1")), "failed", "server_no_param");
        assertResult(query("T0"), "failed", "server_no_param");
        assertResult(refund("T0"), "failed", "server_no_param");

        GATEWAY.setSilent(false);
        // With the stub answering again, a refund without InputCharset still ends in
        // server_no_param.
        Map<String, String> noCharset = params(null, "OrderTrxId", "T0");
        noCharset.remove("InputCharset");
        Result refund = new Result();
        YQPay.getInstance(activity).refundOrder(noCharset, refund);
        assertResult(refund.await(), "failed", "server_no_param");
    }

    @Test
    public void queryFollowsTheOrderAndRefundNeedsAPaidOrder() throws Exception {
        String no = orderNo();
        pay(params("ALIPAY", "OutTradeNo", no, "Amount", "3.00"));
        Result unpaid = query(no);
        assertEquals("process", unpaid.status);
        assertEquals("P", json(unpaid.detail).get("Status"));
        // An unpaid order answers process with Status P and can't be refunded.
        assertResult(refund(no), "failed", "order not paid, refund refused");

        GATEWAY.markOrder(no, "S");
        assertEquals("success", query(no).status);
        // Once marked S, the order refunds its full 3.00 a single time; the second refund is
        // refused.
        Result refunded = refund(no);
        assertEquals("success", refunded.status);
        assertEquals("3.00", json(refunded.detail).get("RefundAmount"));
        assertResult(refund(no), "failed", "order already refunded");

        String held = orderNo();
        pay(params("ALIPAY", "OutTradeNo", held, "Amount", "1"));
        GATEWAY.markOrder(held, "S");
        // With refunds held, a paid order's refund answers process; holding is switched off again
        // right after.
        GATEWAY.setHoldRefunds(true);
        assertEquals("process", refund(held).status);
        GATEWAY.setHoldRefunds(false);

        String failed = orderNo();
        pay(params("ALIPAY", "OutTradeNo", failed, "Amount", "1"));
        GATEWAY.markOrder(failed, "F");
        assertResult(query(failed), "failed", "payment failed");
        assertResult(query("T0"), "failed", "order T0 not found");
        assertResult(refund("T0"), "failed", "order T0 not found");

        Result noTrxId = new Result();
        // Checked without await, so no_param for the missing TrxId must arrive before queryState
        // returns.
        YQPay.getInstance(activity).queryState(new HashMap<>(params(null, "OrderTrxId", no)), noTrxId);
        assertResult(noTrxId, "failed", "no_param");
    }
}

/*
 * Stand-in for the payment gateway, a billing service that can't be had here. It is not the real
 * gateway: a loopback HTTP server at the gateway's path that checks each request's RSA signature
 * with the merchant's public key, keeps orders and bound cards in memory, and answers every
 * Service that ApiClient posts with JSON computed from the request. Orders stay unpaid (Status P)
 * until the caller's own markOrder call marks one paid or failed; an SMS code it "sends" is read
 * with lastSmsCode.
 */
package gateway;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayStub {

    public static final String PATH = "/mag-unify/gateway/receiveOrder.do";

    private final HttpServer server;
    private final PublicKey merchantKey;
    private final SecureRandom random = new SecureRandom();
    /** Orders by OutTradeNo: Status P (unpaid), S (paid) or F (failed). */
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** Bound cards by ProtocolNo, and bindings waiting for their SMS code by UserId. */
    private final Map<String, Map<String, String>> cards = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> pendingBindings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> payInfos = new ConcurrentHashMap<>();
    private volatile String lastSmsCode;
    private volatile boolean silent;
    private volatile boolean holdRefunds;

    public GatewayStub(PublicKey merchantKey) throws IOException {
        this.merchantKey = merchantKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks an order paid ("S") or failed ("F"), as the bank's answer would. */
    public void markOrder(String outTradeNo, String status) {
        orders.get(outTradeNo).put("Status", status);
    }

    /** The WeChat PayInfo answered for an order. */
    public Map<String, String> payInfo(String outTradeNo) {
        return payInfos.get(outTradeNo);
    }

    public String lastSmsCode() {
        return lastSmsCode;
    }

    /** While silent, every request is dropped without an answer. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** While refunds are held, an accepted refund is answered as in process (AcceptStatus P). */
    public void setHoldRefunds(boolean holdRefunds) {
        this.holdRefunds = holdRefunds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (silent) {
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        byte[] reply = new Gson().toJson(answer(parseForm(body))).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> raw = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String charset = raw.getOrDefault("InputCharset", "UTF-8");
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            params.put(e.getKey(), URLDecoder.decode(e.getValue(), charset));
        }
        return params;
    }

    private boolean verified(Map<String, String> params) {
        TreeMap<String, String> signed = new TreeMap<>(params);
        signed.keySet().removeIf(k -> k.equalsIgnoreCase("Sign") || k.equalsIgnoreCase("SignType"));
        signed.values().removeIf(String::isEmpty);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(merchantKey);
            verifier.update(text.toString().getBytes(params.getOrDefault("InputCharset", "UTF-8")));
            return "RSA".equals(params.get("SignType"))
                    && verifier.verify(Base64.getMimeDecoder().decode(params.get("Sign")));
        } catch (Exception e) {
            return false;
        }
    }

    private Map<String, Object> answer(Map<String, String> p) {
        if (!verified(p)) {
            return refused("SIGN_ERROR", "signature check failed");
        }
        String service = String.valueOf(p.get("Service"));
        switch (service) {
            case "mag_ali_app_pay":
            case "mag_wx_app_pay":
            case "mag_wx_mini_program_pay":
                return createOrder(service, p);
            case "nmg_biz_api_auth_req":
                return requestBinding(p);
            case "nmg_api_auth_sms":
                return confirmBinding(p);
            case "nmg_api_auth_info_qry":
                return queryCards(p);
            case "nmg_biz_api_quick_payment":
                return requestQuickPayment(p);
            case "nmg_api_quick_payment_resend":
            case "nmg_api_quick_payment_smsconfirm":
            case "nmg_api_quick_payment_receiptconfirm":
                return quickPaymentStep(service, p);
            case "nmg_api_query_trade":
                return query(p);
            case "nmg_api_refund":
                return refund(p);
            default:
                return refused("SERVICE_ERROR", "unknown service " + service);
        }
    }

    private Map<String, Object> createOrder(String service, Map<String, String> p) {
        String outTradeNo = p.get("OutTradeNo");
        if (outTradeNo == null || p.get("Amount") == null) {
            return refused("PARAM_ERROR", "OutTradeNo and Amount are required");
        }
        Map<String, String> order = newOrder(p);
        if (orders.putIfAbsent(outTradeNo, order) != null) {
            Map<String, Object> r = reply("P", "order " + outTradeNo + " already exists");
            r.put("RetCode", "ORDER_EXISTS");
            return r;
        }
        Map<String, Object> r = reply("P", "order created");
        r.put("OutTradeNo", outTradeNo);
        r.put("TrxId", order.get("TrxId"));
        if (service.equals("mag_wx_app_pay")) {
            Map<String, String> payInfo = new LinkedHashMap<>();
            payInfo.put("req_appid", p.getOrDefault("AppId", "wx" + p.get("MchId")));
            payInfo.put("req_partnerid", p.get("MchId"));
            payInfo.put("req_prepayid", "wx" + order.get("TrxId"));
            payInfo.put("req_package", "Sign=WXPay");
            payInfo.put("req_noncestr", Long.toHexString(random.nextLong()));
            payInfo.put("req_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            payInfo.put("req_sign", md5(payInfo.toString()));
            payInfos.put(outTradeNo, payInfo);
            r.put("PayInfo", payInfo);
        } else {
            r.put("PayInfo", "out_trade_no=" + outTradeNo + "&total_amount=" + p.get("Amount")
                    + "&trx_id=" + order.get("TrxId"));
        }
        return r;
    }

    private Map<String, Object> requestBinding(Map<String, String> p) {
        if (p.get("UserId") == null || p.get("BkAcctNo") == null || p.get("MobileNo") == null) {
            return refused("PARAM_ERROR", "UserId, BkAcctNo and MobileNo are required");
        }
        Map<String, String> binding = new HashMap<>(p);
        binding.put("SmsCode", sendSms());
        pendingBindings.put(p.get("UserId"), binding);
        return reply("S", "sms code sent to " + p.get("MobileNo"));
    }

    private Map<String, Object> confirmBinding(Map<String, String> p) {
        Map<String, String> binding = pendingBindings.get(String.valueOf(p.get("UserId")));
        if (binding == null || !binding.get("SmsCode").equals(p.get("SmsCode"))) {
            return reply("F", "wrong sms code");
        }
        pendingBindings.remove(p.get("UserId"));
        String protocolNo = "PN" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        Map<String, String> card = new HashMap<>();
        card.put("UserId", binding.get("UserId"));
        card.put("ProtocolNo", protocolNo);
        String cardNo = binding.get("BkAcctNo");
        card.put("BkAcctNo", "****" + cardNo.substring(Math.max(0, cardNo.length() - 4)));
        cards.put(protocolNo, card);
        Map<String, Object> r = reply("S", "card bound");
        r.put("ProtocolNo", protocolNo);
        return r;
    }

    private Map<String, Object> queryCards(Map<String, String> p) {
        List<Map<String, String>> bound = new ArrayList<>();
        for (Map<String, String> card : cards.values()) {
            if (card.get("UserId").equals(p.get("UserId"))) {
                bound.add(card);
            }
        }
        if (bound.isEmpty()) {
            return reply("S", "no card bound");
        }
        Map<String, Object> r = reply("S", bound.size() + " card(s) bound");
        r.put("BindingCards", new Gson().toJson(bound));
        return r;
    }

    private Map<String, Object> requestQuickPayment(Map<String, String> p) {
        if (!cards.containsKey(String.valueOf(p.get("ProtocolNo")))) {
            return reply("F", "card not bound");
        }
        String outTradeNo = p.get("OutTradeNo");
        if (outTradeNo == null || p.get("Amount") == null) {
            return refused("PARAM_ERROR", "OutTradeNo and Amount are required");
        }
        Map<String, String> order = newOrder(p);
        if (orders.putIfAbsent(outTradeNo, order) != null) {
            return reply("F", "order " + outTradeNo + " already exists");
        }
        order.put("SmsCode", sendSms());
        Map<String, Object> r = reply("P", "sms code sent");
        r.put("TrxId", order.get("TrxId"));
        return r;
    }

    private Map<String, Object> quickPaymentStep(String service, Map<String, String> p) {
        Map<String, String> order = orders.get(String.valueOf(p.get("OutTradeNo")));
        if (order == null || !order.containsKey("SmsCode")) {
            return reply("F", "quick payment " + p.get("OutTradeNo") + " not found");
        }
        if (service.equals("nmg_api_quick_payment_resend")) {
            order.put("SmsCode", sendSms());
            return reply("S", "sms code sent again");
        }
        if (service.equals("nmg_api_quick_payment_smsconfirm")) {
            if (!order.get("SmsCode").equals(p.get("SmsCode"))) {
                return reply("F", "wrong sms code");
            }
            order.put("Confirmed", "true");
            return reply("S", "payment confirmed");
        }
        if (!"S".equals(order.get("Status"))) {
            return reply("F", "order not paid");
        }
        order.put("Received", "true");
        return reply("S", "receipt confirmed");
    }

    private Map<String, Object> query(Map<String, String> p) {
        Map<String, String> order = orders.get(String.valueOf(p.get("OrderTrxId")));
        if (order == null) {
            return refused("ORDER_NOT_EXIST", "order " + p.get("OrderTrxId") + " not found");
        }
        String status = order.get("Status");
        Map<String, Object> r = reply(status, status.equals("F") ? "payment failed" : "query ok");
        r.put("OrderTrxId", p.get("OrderTrxId"));
        r.put("Amount", order.get("Amount"));
        return r;
    }

    private Map<String, Object> refund(Map<String, String> p) {
        Map<String, String> order = orders.get(String.valueOf(p.get("OrderTrxId")));
        if (order == null) {
            return refused("ORDER_NOT_EXIST", "order " + p.get("OrderTrxId") + " not found");
        }
        if (!"S".equals(order.get("Status"))) {
            return refused("ORDER_NOT_PAID", "order not paid, refund refused");
        }
        if (order.putIfAbsent("Refunded", "true") != null) {
            return refused("ORDER_REFUNDED", "order already refunded");
        }
        Map<String, Object> r = reply("S", holdRefunds ? "refund in process" : "refund accepted");
        r.put("AcceptStatus", holdRefunds ? "P" : "S");
        r.put("RefundAmount", p.getOrDefault("RefundAmount", order.get("Amount")));
        return r;
    }

    private Map<String, String> newOrder(Map<String, String> p) {
        Map<String, String> order = new ConcurrentHashMap<>();
        order.put("TrxId", String.valueOf(System.nanoTime()));
        order.put("Amount", p.get("Amount"));
        order.put("Status", "P");
        return order;
    }

    private String sendSms() {
        lastSmsCode = String.valueOf(100000 + random.nextInt(900000));
        return lastSmsCode;
    }

    private static Map<String, Object> reply(String status, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("AcceptStatus", "S");
        r.put("RetCode", "SYSTEM_SUCCESS");
        r.put("RetMsg", message);
        r.put("Status", status);
        return r;
    }

    private static Map<String, Object> refused(String code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("AcceptStatus", "F");
        r.put("RetCode", code);
        r.put("RetMsg", message);
        return r;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Shared setup for the gateway tests. A static block makes one 1024-bit RSA key pair, the Base64
 * PKCS#8 private key as PAY_KEY, and a GatewayStub holding the public key. Before each test,
 * newSdk clears the static instance fields of YQPay, WXPay and ApiClient. params builds a request
 * map carrying PAY_KEY, Result records the callback and waits for it, and pay joins the two for
 * doPay.
 */
package com.norrovan.yqpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.norrovan.yqpay.net.ApiClient;
import com.norrovan.yqpay.wxpay.WXPay;

import gateway.GatewayStub;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the gateway stand-in once and points ApiClient's gateway URL at it before ApiClient
 * loads; each test starts with new SDK singletons on its own Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {

    static final KeyPair KEYS;
    static final String PAY_KEY;
    static final GatewayStub GATEWAY;

    static {
        try {
            KEYS = rsaKeys();
            PAY_KEY = Base64.encodeToString(KEYS.getPrivate().getEncoded(), Base64.NO_WRAP);
            GATEWAY = new GatewayStub(KEYS.getPublic());
        } catch (Exception e) {
            // A failing key or stub setup fails class loading, so every test of the class errors.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("yqpay.gatewayUrl", GATEWAY.url());
    }

    Activity activity;

    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Before
    public void newSdk() throws Exception {
        for (Class<?> type : new Class<?>[] {YQPay.class, WXPay.class, ApiClient.class}) {
            // Each listed class must declare a static field named instance; set(null, null) clears
            // it so the next test starts without the previous test's object.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A test that silenced the stub and failed before unsilencing it would otherwise leave it
        // silent for the next one.
        GATEWAY.setSilent(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The merchant's params for an operation, signed with PAY_KEY. */
    static Map<String, String> params(String bankCode, String... pairs) {
        Map<String, String> p = new HashMap<>();
        p.put("PartnerId", "P100");
        p.put("MchId", "M200");
        p.put("InputCharset", "UTF-8");
        p.put("TradeDate", "20261216");
        p.put("TradeTime", "120000");
        p.put("PAY_KEY", PAY_KEY);
        if (bankCode != null) {
            p.put("BankCode", bankCode);
        }
        // Pairs are applied after the defaults, so they can override them, and an odd count throws
        // ArrayIndexOutOfBoundsException. For example, params("ALIPAY", "Amount", "1") gives the
        // five defaults, PAY_KEY, BankCode ALIPAY and Amount 1.
        for (int i = 0; i < pairs.length; i += 2) {
            p.put(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    /** Records the one payResult call, idling the main looper while it waits for it. */
    static class Result implements IYQPayCallback {
        /**
         * Volatile because the callback can come on a pool thread while await reads these fields
         * on the test thread.
         */
        volatile String status;
        volatile String detail;

        @Override
        public void payResult(String status, String detail) {
            // detail is written before status, because await stops once status is set; the
            // volatile write order makes detail visible by then.
            this.detail = detail;
            this.status = status;
        }

        Result await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (status == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no payResult", status != null);
            return this;
        }
    }

    Result pay(Map<String, String> params) throws InterruptedException {
        Result result = new Result();
        YQPayApi.doPay(activity, params, result);
        return result.await();
    }
}

/*
 * Runs one pay, one query and one refund for a single order against a GatewayStub on Robolectric,
 * printing each callback's status and detail. The stub holds the public half of a fresh RSA key,
 * and its URL goes into the yqpay.gatewayUrl property before the SDK is first used. The private
 * half travels in every request map as PAY_KEY. The three jobs run strictly one after another,
 * since run blocks until a job's latch is counted down or its time runs out.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.norrovan.yqpay.IYQPayCallback;
import com.norrovan.yqpay.YQPay;
import com.norrovan.yqpay.YQPayApi;

import gateway.GatewayStub;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a merchant app on Android (here Robolectric) pays an ALIPAY order, queries it and asks
 * for its refund, against the gateway stand-in. Run: mvn -B test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void payQueryRefund() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchantKeys = generator.generateKeyPair();
        GatewayStub gateway = new GatewayStub(merchantKeys.getPublic());
        System.setProperty("yqpay.gatewayUrl", gateway.url());

        HashMap<String, String> order = new HashMap<>();
        // The private key's PKCS#8 encoding as Base64 without line breaks, the form RSA.sign
        // decodes.
        order.put("PAY_KEY", Base64.encodeToString(merchantKeys.getPrivate().getEncoded(), Base64.NO_WRAP));
        order.put("PartnerId", "P100");
        order.put("MchId", "M200");
        order.put("InputCharset", "UTF-8");
        order.put("TradeDate", "20261216");
        order.put("TradeTime", "120000");
        order.put("OutTradeNo", "EXAMPLE-1");
        order.put("Amount", "9.90");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // BankCode goes on the shared order before the copies below are made, so the query and
        // refund maps carry ALIPAY as well.
        order.put("BankCode", "ALIPAY");
        // doPay gets its own copy, so whatever it does with its map leaves order as it was for the
        // later copies.
        run("pay", latch -> YQPayApi.doPay(activity, new HashMap<>(order), print("pay", latch)));

        HashMap<String, String> query = new HashMap<>(order);
        query.put("TrxId", "Q-1");
        query.put("OrderTrxId", "EXAMPLE-1");
        run("query", latch -> YQPay.getInstance(activity).queryState(query, print("query", latch)));

        HashMap<String, String> refund = new HashMap<>(order);
        refund.put("OrderTrxId", "EXAMPLE-1");
        run("refund", latch -> YQPay.getInstance(activity).refundOrder(refund, print("refund", latch)));
        gateway.stop();
    }

    private static IYQPayCallback print(String job, CountDownLatch latch) {
        return (status, detail) -> {
            System.out.println(job + ": " + status + " " + detail);
            latch.countDown();
        };
    }

    private interface Job {
        void start(CountDownLatch latch);
    }

    /** Starts a job and idles the main looper, where pay answers, until its callback has come. */
    private static void run(String name, Job job) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        job.start(latch);
        // A 20000 ms deadline: the latch is polled every 5 ms with the main looper idled between
        // polls, and the loop ends at whichever comes first.
        long end = System.currentTimeMillis() + 20000;
        while (!latch.await(5, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A missing answer is printed, not thrown, so the next job still runs and gateway.stop()
        // is still reached.
        if (latch.getCount() > 0) {
            System.out.println(name + ": no answer");
        }
    }
}

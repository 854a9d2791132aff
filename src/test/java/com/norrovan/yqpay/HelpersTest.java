/*
 * Tests the app's HTTP helper, its process-clearing helpers and its string and unit formatters
 * under Robolectric, using the activity from the shared test base. The network tests start a
 * loopback server through serve, which stores it in server so the @After hook can stop it. The
 * server counts the requests that reach its handler in hits, so each assertion can tell how many
 * attempts HttpRequester made. JUnit creates a fresh instance for each test method, so hits starts
 * at zero in every test. The other tests call static utilities directly and compare the results
 * with fixed expected strings.
 */
package com.norrovan.yqpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.norrovan.yqpay.net.HttpRequester;
import com.norrovan.yqpay.net.HttpResult;
import com.norrovan.yqpay.net.NetworkUnavailableException;
import com.norrovan.yqpay.util.StringUtils;
import com.norrovan.yqpay.util.SystemUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

public class HelpersTest extends GatewayTestBase {

    private HttpServer server;
    /**
     * Counts only requests that reach the handler, so a connection that fails during the TLS
     * handshake adds nothing.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A loopback server that answers every request with the status and "echo:" plus the request body. */
    private String serve(HttpServer server, int status) {
        // Stored before the server starts, so stopServer shuts it down even when an assertion
        // fails.
        this.server = server;
        server.createContext("/", (HttpExchange exchange) -> {
            hits.incrementAndGet();
            // The request body is read to its end before the answer is sent; a GET carries none,
            // so its answer is just "echo:".
            byte[] body = ("echo:" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            // The body always holds at least the five bytes of "echo:", so a fixed length is sent,
            // never the 0 that HttpExchange treats as a chunked body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Returns the address without a scheme so the caller can add http or https to match the
        // server type passed in; the port is the one the system picked for the port-0 bind.
        return "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static InetSocketAddress loopback() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    }

    @Test
    public void okAnswersGiveTheirBodyAndReleaseClosesTheStream() throws Exception {
        String url = "http" + serve(HttpServer.create(loopback(), 0), 200);
        assertEquals("echo:", HttpRequester.get(activity, url).getBody());
        assertEquals("echo:order=1", HttpRequester.post(activity, url, "order=1".getBytes("UTF-8")).getBody());

        HttpResult fetched = HttpRequester.fetch(activity, url);
        InputStream stream = fetched.getStream();
        // 'e' is the first byte of "echo:", read from the live stream before release.
        assertEquals('e', stream.read());
        // After release the same stream must throw on read, which shows that release closes the
        // stream itself.
        fetched.release();
        try {
            stream.read();
            fail("stream still open after release");
        } catch (IOException expected) {
        }
    }

    @Test
    public void failedAnswersEndInNullAfterTheRetryDecision() throws Exception {
        String url = "http" + serve(HttpServer.create(loopback(), 0), 500);
        long start = SystemClock.uptimeMillis();
        // A POST to a server that answers 500 gives null after one hit, and the clock does not
        // move.
        assertNull(HttpRequester.post(activity, url, new byte[] {1}));
        assertEquals("POST is not retried", 1, hits.get());
        assertEquals(start, SystemClock.uptimeMillis());

        assertNull(HttpRequester.get(activity, url));
        // 5 = the one POST above plus one GET and its three retries.
        assertEquals("GET is retried three times", 5, hits.get());
        // Three waits of 1000 ms between the four GET attempts make 3000; Robolectric's
        // SystemClock does not follow real time, so the sum comes from the waits and not from time
        // spent on the requests.
        assertEquals("a second apart", start + 3000, SystemClock.uptimeMillis());

        int closedPort;
        // Binding port 0 and then closing the socket gives a port that nothing listens on
        // afterwards, so the next connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection also ends in null rather than an exception.
        assertNull(HttpRequester.get(activity, "http://127.0.0.1:" + closedPort + "/"));
    }

    @Test
    public void httpsChecksTheCertificateAgainstTheSystemTrustStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(HelpersTest.class.getResourceAsStream("/selfsigned.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the self-signed certificate; the
        // null trust managers and null random source select the JDK defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(loopback(), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The client rejects a certificate that is not in the system trust store, so the handshake
        // fails and get returns null.
        assertNull(HttpRequester.get(activity, "https" + serve(https, 200)));
        // No request reached the handler, so the failure happened during the handshake and not
        // after an answer.
        assertEquals(0, hits.get());
    }

    @Test
    public void noNetworkEndsInNetworkUnavailable() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the helper must refuse before connecting, so port 1 is never
        // contacted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            HttpRequester.get(activity, "http://127.0.0.1:1/");
            fail("no exception without a network");
        } catch (Exception e) {
            // An exception of any other type fails here instead of passing the catch unnoticed.
            assertTrue(e instanceof NetworkUnavailableException);
        }
    }

    @Test
    public void clearSystemRestartsAndClearSystem2ForceStopsOtherPackagesOnly() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        String own = activity.getPackageName();
        shadowOf(manager).setProcesses(Arrays.asList(
                new RunningAppProcessInfo("other", 2, new String[] {"com.other.app"}),
                new RunningAppProcessInfo(own, 1, new String[] {own})));
        SystemUtils.clearSystem(activity);
        // The shadow keeps only the latest package passed to killBackgroundProcesses, so this
        // shows that the last process clearSystem killed belonged to the other app.
        assertEquals("com.other.app", shadowOf(manager).getBackgroundPackage());

        SystemUtils.clearSystem_2(activity);
        assertTrue(shadowOf(manager).isPackageForceStopped("com.other.app"));
        assertFalse(shadowOf(manager).isPackageForceStopped(own));
    }

    @Test
    public void cardAndPhoneNumbersAreMasked() {
        // A 16-digit card keeps its first 6 and last 4 digits and masks the middle 6; with 10
        // digits nothing lies between those 6 and 4, so the number comes back unchanged, and 9
        // digits give null.
        assertEquals("622202******3445", StringUtils.trimCardNo("6222020200123445"));
        assertEquals("1234567890", StringUtils.trimCardNo("1234567890"));
        assertNull(StringUtils.trimCardNo("123456789"));
        assertEquals("3445", StringUtils.trimCardNoBehind4("6222020200123445"));
        // An 11-digit phone number keeps 3 digits, masks 4 and keeps the last 4; a 7-digit one is
        // returned as is.
        assertEquals("138****8000", StringUtils.phoneTrim("13800138000"));
        assertEquals("1380013", StringUtils.phoneTrim("1380013"));
    }

    @Test
    public void moneyAndFileSizesAreFormatted() {
        // Thousands are grouped and the value is rounded to two places; an empty string gives 0.00
        // and a non-number comes back unchanged.
        assertEquals("1,234,567.89", StringUtils.formartMoney("1234567.891"));
        assertEquals("0.00", StringUtils.formartMoney(""));
        assertEquals("abc", StringUtils.formartMoney("abc"));
        // With 1 as the second argument, 1250 becomes 1250 / 1000 = 1.25千 and 50000 stays in 千;
        // with 3, the same 50000 becomes 5.0万 and 5e9 becomes 500.0千万, which is 5e9 / 1e7.
        assertArrayEquals(new String[] {"500.0", "1.25千", "50.0千", "5.0万", "500.0千万"},
                new String[] {StringUtils.convertMoneyUnit(500, 1), StringUtils.convertMoneyUnit(1250, 1), StringUtils.convertMoneyUnit(50000, 1),
                        StringUtils.convertMoneyUnit(50000, 3), StringUtils.convertMoneyUnit(5e9, 3)});
        assertNull(StringUtils.convertMoneyUnit(0, 1));
        // Units step by 1024: 1536 / 1024 = 1.5KB, and 1500 / 1024 = 1.4648 is shown as 1.46KB.
        // Larger numbers show fewer places (50.0KB, 500KB). Passing true gives 5.00MB where the
        // one-argument call gives 5.0MB.
        assertArrayEquals(new String[] {"500B", "1.5KB", "1.46KB", "50.0KB", "500KB", "5.0MB", "5.00MB", "50.0MB", "500MB", "2.0GB"},
                new String[] {StringUtils.formatFileSize(500), StringUtils.formatFileSize(1536), StringUtils.formatFileSize(1500),
                        StringUtils.formatFileSize(51200), StringUtils.formatFileSize(512000), StringUtils.formatFileSize(5L << 20),
                        StringUtils.formatFileSize(5L << 20, true), StringUtils.formatFileSize(50L << 20, true),
                        StringUtils.formatFileSize(500L << 20), StringUtils.formatFileSize(2L << 30)});
    }

    @Test
    public void numberPhoneAndTextChecks() {
        // Eleven digits starting with 13, 14 or 19 pass; a 12 prefix, ten digits or a non-digit
        // character fail.
        assertTrue(StringUtils.isMobileNum("13800138000") && StringUtils.isMobileNum("14700138000") && StringUtils.isMobileNum("19900138000"));
        assertFalse(StringUtils.isMobileNum("12800138000") || StringUtils.isMobileNum("1380013800") || StringUtils.isMobileNum("1|800138000"));
        assertTrue(StringUtils.isNumber("12.345") && StringUtils.isNumerical("0042"));
        // isNumber needs a digit before the point and allows at most three places, so 12.345
        // passes while 1.2345 and .5 fail; the word null fails here, unlike with isEmpty below.
        assertFalse(StringUtils.isNumber(".5") || StringUtils.isNumber("null") || StringUtils.isNumber("1.2345") || StringUtils.isNumber("12abc"));
        assertFalse(StringUtils.isNumerical("4.2"));
        assertTrue(StringUtils.is2Decimal("12") && StringUtils.is2Decimal("12.34") && StringUtils.isBigDecimal("12.5"));
        // is2Decimal needs at least one digit after a point and no more than two.
        assertFalse(StringUtils.is2Decimal("12.345") || StringUtils.is2Decimal("12.") || StringUtils.is2Decimal("ab"));
        assertTrue(StringUtils.isContainNumerical("a1") && StringUtils.isLetters("abC") && StringUtils.isEmail("a.b@pay.com"));
        // isContainNumerical also needs a character that is not a digit, so 111 fails while a1
        // passes; an address with no dot after the @ is not an email.
        assertFalse(StringUtils.isContainNumerical("111") || StringUtils.isLetters("ab1") || StringUtils.isEmail("a@b"));
        // isEmpty trims the text and treats null in any letter case as empty; isEquals ignores
        // case.
        assertTrue(StringUtils.isEmpty(" NULL ") && StringUtils.isEquals("ab", "AB"));
        assertFalse(StringUtils.isEquals("ab", "") || StringUtils.isEquals("ab", "ac"));
        assertTrue(StringUtils.getOrderid().matches("\\d{18,19}"));
    }

    @Test
    public void sizesConvertWithTheDisplayDensity() {
        float density = activity.getResources().getDisplayMetrics().density;
        // dip2px rounds by adding 0.5 before the int cast; at density 1.5, for example, 10 dp
        // gives 15.5, which casts to 15.
        assertEquals((int) (10 * density + 0.5f), StringUtils.dip2px(activity, 10));
        // px2dip undoes dip2px, so 10 survives the round trip; px2sp divides by the scaled density
        // instead.
        assertEquals(10, StringUtils.px2dip(activity, StringUtils.dip2px(activity, 10)));
        assertEquals(10, StringUtils.px2sp(activity, 10 * activity.getResources().getDisplayMetrics().scaledDensity));
        // android.R.string.ok has no format placeholder, so the extra argument leaves the text as
        // OK.
        assertEquals("OK", StringUtils.str2html(activity, android.R.string.ok, "x").toString());
    }
}

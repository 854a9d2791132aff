/*
 * Checks ApiClient's request signing and value encoding by recomputing each signature with the
 * JDK, then checks XMLUtils' parsing of plain replies and of AESEncoder.encrypt output. The key
 * material, the params helper and the activity come from the shared test base.
 */
package com.norrovan.yqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.norrovan.yqpay.model.PayResult;
import com.norrovan.yqpay.net.ApiClient;
import com.norrovan.yqpay.util.AESEncoder;
import com.norrovan.yqpay.util.XMLUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SigningTest extends GatewayTestBase {

    private static Map<String, String> order() {
        Map<String, String> data = new HashMap<>();
        data.put("OutTradeNo", "T1");
        data.put("Body", "tea & cake");
        data.put("Amount", "1.00");
        // An empty value and a stale lowercase sign are included so the tests can show that both
        // are left out of the signed text.
        data.put("Empty", "");
        data.put("sign", "stale");
        return data;
    }

    /**
     * Keys are in sorted order, Empty and sign are absent, and values are unencoded, so the & and
     * the spaces in Body stay as written.
     */
    private static final String SIGNED_TEXT = "Amount=1.00&Body=tea & cake&OutTradeNo=T1";

    @Test
    public void rsaSignVerifiesOverSortedUnencodedTextAndLeavesCallerMapAlone() throws Exception {
        Map<String, String> data = order();
        Map<String, String> signed = ApiClient.sign(data, "RSA", PAY_KEY, "UTF-8");

        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(KEYS.getPublic());
        verifier.update(SIGNED_TEXT.getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(signed.get("Sign"), Base64.DEFAULT)));
        assertEquals("RSA", signed.get("SignType"));
        assertFalse(signed.containsKey("Empty"));
        // A fresh order() still equals data, so sign built a new map and did not add Sign to the
        // caller's map or remove Empty from it.
        assertEquals(order(), data);
    }

    @Test
    public void md5SignIsHexOfTextFollowedByKey() throws Exception {
        // BigInteger with signum 1 reads the digest as a positive number, and %032x pads it to 32
        // lowercase hex digits; the key is appended with no separator.
        String expected = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest((SIGNED_TEXT + "k3y").getBytes("UTF-8"))));
        assertEquals(expected, ApiClient.sign(order(), "md5", "k3y", "UTF-8").get("Sign"));
    }

    @Test
    public void requestValuesAreEncodedWithInputCharsetAfterSigning() {
        Map<String, String> data = new HashMap<>();
        data.put("Body", "茶 & cake");
        data.put("InputCharset", "GBK");
        // The map's InputCharset of GBK wins over the UTF-8 argument, so these bytes differ from
        // the UTF-8 encoding checked below.
        assertEquals("%B2%E8+%26+cake", ApiClient.encodeValues(data, "UTF-8").get("Body"));
        assertEquals("Body=茶 & cake&InputCharset=GBK", ApiClient.buildQueryString(data, false));
        assertEquals("Body=%E8%8C%B6+%26+cake&InputCharset=GBK", ApiClient.buildQueryString(data, true));

        Map<String, String> query = params(null, "TrxId", "T1", "OrderTrxId", "T0");
        query.remove("InputCharset");
        // The expected message names T0, the OrderTrxId, not the TrxId T1, and the failure comes
        // back inside the returned text rather than as an exception.
        assertTrue(ApiClient.getInstance(activity).queryTrade(query, "UTF-8", PAY_KEY).contains("order T0 not found"));
    }

    @Test
    public void xmlRoundTripGivesBackMapFlagMsgAndReplyList() {
        HashMap<String, String> map = new HashMap<>();
        map.put("flag", "1");
        map.put("msg", "ok ]]> done");
        map.put("orderNo", "T1");
        // A msg that contains the CDATA end marker must come back intact.
        PayResult result = XMLUtils.parseResult(XMLUtils.HashMap2XMLStr(map));
        assertEquals(map, result.getMap());
        assertEquals("1", result.getFlag());
        assertEquals("ok ]]> done", result.getMsg());

        String xml = "<xml><flag>0</flag><replyList><reply><no>1</no></reply>"
                + "<reply><no>2</no><name>b</name></reply></replyList></xml>";
        // Each reply under replyList becomes one map in the list and holds only the fields that
        // reply has.
        result = XMLUtils.parseResult(AESEncoder.encrypt(xml));
        assertEquals(2, result.getList().size());
        assertEquals("1", result.getList().get(0).get("no"));
        assertEquals("b", result.getList().get(1).get("name"));
        assertFalse(result.getMap().containsKey("replyList"));

        // Text that is not encrypted gives null instead of an exception.
        assertNull(XMLUtils.parseResult("not encrypted"));
    }
}

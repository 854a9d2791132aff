package com.norrovan.yqpay.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSA {

	private static final String SIGN_ALGORITHM = "SHA1withRSA";

	/**
	 * SHA1withRSA signature of content, taken in the given charset, with a Base64 PKCS#8 private
	 * key; Base64 without line breaks. Returns null when the key or charset can't be used.
	 */
	public static String sign(String content, String privateKey, String charset) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(key);
			signature.update(content.getBytes(charset));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

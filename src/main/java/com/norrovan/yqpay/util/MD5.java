package com.norrovan.yqpay.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * Lowercase hex MD5 of content followed by key, taken in the given charset. Returns null when
	 * the charset can't be used.
	 */
	public static String sign(String content, String key, String charset) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((content + key).getBytes(charset));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

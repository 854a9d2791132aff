/*
 * Holds a response's headers and its payload as bytes, as text or as both, converting on demand.
 * Each getter prefers its own stored form: getText decodes stored bytes as UTF-8, and getBytes
 * encodes stored text with the platform default charset. Both return null when neither form was
 * set.
 */
package com.norrovan.yqpay.net;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Header;

public class HttpResponseData {
	private Header[] headers;
	private byte[] bytes;
	private String text;

	public Header[] getHeaders() {
		return headers;
	}

	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}

	public byte[] getBytes() {
		if (bytes != null) {
			return bytes;
		}

		if (text != null) {
			return text.getBytes();
		}

		return null;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getText() throws UnsupportedEncodingException {
		if (text != null) {
			return text;
		}

		if (bytes != null) {
			return new String(bytes, "UTF-8");
		}

		return null;
	}

	public void setText(String text) {
		this.text = text;
	}

}

/*
 * A mutable description of one HTTP request for the client layer: URL, tag, method, timeouts, form
 * pairs or a body, charset and expected response type. Defaults are POST, GBK and zero timeouts.
 * ApiClient.sendSignedRequest overrides the charset, method, pairs, URL and tag before handing the
 * object to HttpClientManager.
 */
package com.norrovan.yqpay.net;

import org.apache.commons.httpclient.NameValuePair;

public class HttpRequestParams {

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";

	private String url;
	/**
	 * Null unless set; ApiClient sets it to the same string as the URL.
	 */
	private String tag = null;
	private String method = METHOD_POST;
	private int connectTimeout = 0; // 连接超时时间
	private int readTimeout = 0; // 读数据超时时间

	/**
	 * Form pairs and a raw body are separate fields; nothing here prevents both from being set.
	 */
	private NameValuePair[] params = null; // 请求参数
	private String body = null;

	/**
	 * GBK is only the default, so callers sending another encoding must call setCharset, as
	 * ApiClient does.
	 */
	private String charset = "GBK";
	private ResponseType responseType = ResponseType.BYTES;

	/**
	 * The argument replaces the BYTES default of the field.
	 */
	public HttpRequestParams(ResponseType responseType) {
		super();
		this.responseType = responseType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public NameValuePair[] getParams() {
		return params;
	}

	public void setParams(NameValuePair[] params) {
		this.params = params;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}
	
	
}

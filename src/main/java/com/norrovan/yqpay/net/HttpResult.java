/*
 * Wraps a successful HttpResponse together with the client and request that produced it, so the
 * body can be read lazily and the connection released afterwards. getStream opens the entity
 * content once, only for status codes below 300, and caches it. getBody reads that stream to the
 * end and caches the UTF-8 text. release aborts the request, closes the cached stream and closes
 * expired connections in the client's manager.
 */
package com.norrovan.yqpay.net;

import com.norrovan.yqpay.util.IOUtils;
import com.norrovan.yqpay.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;

/**
 * http 请求结果
 */
public class HttpResult {

	
	private InputStream content;

	private String body;

	private HttpResponse response;
	private HttpClient client;
	private HttpRequestBase request;


	public HttpResult(HttpResponse response, HttpClient client, HttpRequestBase request) {
		super();
		this.response = response;
		this.client = client;
		this.request = request;
	}


	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}


	public String getBody() {
		if (!StringUtils.isEmpty(body))
			return this.body;

		InputStream in = this.getStream();
		ByteArrayOutputStream baos = null;

		byte[] data = null;
		if (in != null) {
			try {
				baos = new ByteArrayOutputStream();
				byte[] temp = new byte[4096];
				int length;
				while ((length = in.read(temp)) != -1) {
					baos.write(temp, 0, length);
				}
				data = baos.toByteArray();
				// If reading or decoding fails, body keeps its earlier value, which is null on the
				// first call.
				body = new String(data, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.close(baos);
			}
		}

		return body;
	}

	public InputStream getStream() {
		if (content != null)
			return this.content;

		// For statuses of 300 and above, content stays null, and getBody then returns the cached
		// body, which is null at first.
		if (this.getStatusCode() < 300) {
			HttpEntity entity = response.getEntity();
			try {
				content = entity.getContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	public void release() {
		if (request != null)
			request.abort();

		// Closing the stream after abort ends any half-read entity; a later getStream call returns
		// the same closed stream.
		IOUtils.close(content);

		if (client != null) {
			ClientConnectionManager manager = client.getConnectionManager();
			manager.closeExpiredConnections();
		}
	}
}

/*
 * Builds a new DefaultHttpClient on every call, with an http scheme on port 80, an https scheme on
 * 443 only when asked, 20-second connect and read timeouts and an HttpRetryHandler given
 * MAX_RETRIES. Nothing is cached, so callers never share a client through this factory.
 */
package com.norrovan.yqpay.net;

import java.security.KeyStore;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Clients for HttpRequester: HttpRetryHandler decides retries, and https goes through
 * TrustAllSSLSocketFactory.
 */
@SuppressWarnings("deprecation")
class HttpClientFactory {

	private static final int MAX_RETRIES = 3;
	private static final int TIMEOUT_MS = 20000;

	static DefaultHttpClient getClient(boolean https) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		if (https) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				registry.register(new Scheme("https", new TrustAllSSLSocketFactory(trustStore), 443));
			} catch (Exception e) {
				// Any failure setting up the https scheme is thrown unchecked, so no client is
				// returned without it when https was requested.
				throw new IllegalStateException(e);
			}
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		// BasicClientConnectionManager keeps a single connection, so each client runs one request
		// at a time.
		DefaultHttpClient client = new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
		client.setHttpRequestRetryHandler(new HttpRetryHandler(MAX_RETRIES));
		return client;
	}
}

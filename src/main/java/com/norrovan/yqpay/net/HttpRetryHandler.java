/*
 * Decides for Apache HttpClient whether a failed request is tried again, with a one-second pause
 * before each retry. The checks run in order: too many attempts, then exception classes that are
 * never retried, then classes that are always retried, then whether the request had been sent. An
 * exception that matches no rule after sending keeps the initial true. Whatever those checks
 * decide, a POST request, or a context with no request, is not retried.
 */
package com.norrovan.yqpay.net;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * 自定义的 重询策略 
 * POST 请求不重询
 */
public class HttpRetryHandler implements HttpRequestRetryHandler {

	private static final int RETRY_INTERVAL_MS = 1000;

	/**
	 * Membership is tested with getClass, so only the exact class matches, and subclasses of these
	 * exceptions fall through to the sent check.
	 */
	private static HashSet<Class<?>> retriableExceptions = new HashSet<Class<?>>();
	private static HashSet<Class<?>> nonRetriableExceptions = new HashSet<Class<?>>();
	static {
		retriableExceptions.add(NoHttpResponseException.class);
		retriableExceptions.add(UnknownHostException.class);
		retriableExceptions.add(SocketException.class);
		nonRetriableExceptions.add(InterruptedIOException.class);
		nonRetriableExceptions.add(SSLHandshakeException.class);
	}

	/**
	 * Largest executionCount still allowed: with 3, counts 1 to 3 may retry and count 4 stops.
	 */
	private final int maxRetries; // 重询此数

	public HttpRetryHandler(int maxRetries) {
		super();
		this.maxRetries = maxRetries;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		boolean retry = true;
		// HTTP_REQ_SENT is absent until the request has gone out, so null counts as not sent.
		Boolean bool = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
		boolean sent = (bool != null && bool.booleanValue());

		if (executionCount > maxRetries) {
			retry = false;
		} else if (nonRetriableExceptions.contains(exception.getClass())) {
			retry = false;
		} else if (retriableExceptions.contains(exception.getClass())) {
			retry = true;
		} else if (!sent) {
			retry = true;
		}

		if (retry) {
			// POST 请求不重询
			HttpUriRequest req = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			// Other methods, such as GET, keep the decision reached above.
			if (req == null || "POST".equals(req.getMethod())) {
				retry = false;
			}
		}
		// SystemClock.sleep ignores interrupts, so the calling thread always waits the full
		// RETRY_INTERVAL_MS before the caller makes its next attempt.
		if (retry) {
			// 延时 1 秒，再提交
			SystemClock.sleep(RETRY_INTERVAL_MS);
		} else {
			exception.printStackTrace();
		}
		return retry;
	}
}

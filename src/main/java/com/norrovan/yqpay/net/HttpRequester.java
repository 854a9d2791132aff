package com.norrovan.yqpay.net;

import android.content.Context;

import com.norrovan.yqpay.util.NetworkUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * http 请求
 */
public class HttpRequester {

	public static HttpResult get(Context context,String url) {
		HttpGet get = new HttpGet(url);		
		return execute(context,url, get);
	}
	
	public static HttpResult post(Context context,String url, byte[] bytes) {

		HttpPost httpPost = new HttpPost(url);
		ByteArrayEntity entity = new ByteArrayEntity(bytes);

		httpPost.setEntity(entity);
		return execute(context,url, httpPost);
	}
	
	public static HttpResult fetch(Context context,String url) {
		HttpGet get = new HttpGet(url);		
		return execute(context,url, get);
	}
	
	private static HttpResult execute(Context context,String url, HttpRequestBase request) {
		try {
			if(!NetworkUtils.isNetworkAvaialble(context)){
				throw new NetworkUnavailableException();
			}
			HttpResponse rsp = null;
			DefaultHttpClient client = null;
			if (url.startsWith("https://")) {
				client = HttpClientFactory.getClient(true);
			} else {
				client = HttpClientFactory.getClient(false);
			}
			
			// One context is shared by all attempts, so the retry handler can read whether the
			// request was sent and which request it was.
			HttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());
			// Incremented before each retryRequest call, so the first failure reports 1.
			int executionCount = 0;
			// 重询策略
			HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
			boolean retry = true;
			while (retry) {
				try {
					rsp =  client.execute(request, httpContext);
					
					if (rsp != null && rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// The caller reads the body through HttpResult and frees the connection
						// with its release method.
						return new HttpResult(rsp, client, request);
					}
					// 非 200 的应答释放连接后同样交由重询策略决定
					EntityUtils.consumeQuietly(rsp.getEntity());
					throw new IOException("HTTP status " + rsp.getStatusLine().getStatusCode());
				} catch (Exception e) {
					// The failure is rewrapped as a plain IOException carrying only its message,
					// because retryRequest takes an IOException.
					IOException ioException = new IOException(e.getMessage());
					retry = retryHandler.retryRequest(ioException, ++executionCount, httpContext); 
					e.printStackTrace();
				}
			}
			// Reached only after the retry handler declines, so null means that every attempt
			// failed.
			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// 不经声明地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased at runtime, so the throwable passes the compiler's
		// checked-exception rules and is thrown as it is; the RuntimeException return type lets
		// callers write "throw sneakyThrow(t)".
		throw (T) t;
	}
}

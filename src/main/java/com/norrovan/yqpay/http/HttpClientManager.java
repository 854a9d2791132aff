/*
 * Turns HttpRequestParams into a commons-httpclient GET or POST, runs it on one shared client and
 * packs a status-200 answer's headers and body into HttpResponseData. getInstance creates the
 * single manager lazily under a lock, and the client's multithreaded connection manager lets
 * several threads call execute at once. Every failure, from an unusable charset to a thrown
 * exception, comes back as null rather than as an exception.
 */
package com.norrovan.yqpay.http;

import com.norrovan.yqpay.net.HttpRequestParams;
import com.norrovan.yqpay.net.HttpResponseData;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Sends HttpRequestParams with commons-httpclient and gives back the answer's bytes and headers.
 */
public class HttpClientManager {

    private static HttpClientManager instance;

    private final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

    public static synchronized HttpClientManager getInstance() {
        if (instance == null) {
            instance = new HttpClientManager();
        }
        return instance;
    }

    /**
     * The params' pairs arrive URL-encoded and are sent as they are: as the form body of a POST,
     * or as the query of a GET. headers, when given, are added to the request, and userAgent, when
     * given, replaces the default one. Returns null when no 200 answer comes.
     */
    public HttpResponseData execute(HttpRequestParams params, Header[] headers, String userAgent) {
        String query = toQuery(params.getParams());
        HttpMethod method;
        if (HttpRequestParams.METHOD_GET.equals(params.getMethod())) {
            method = new GetMethod(params.getUrl());
            method.setQueryString(query);
        } else {
            PostMethod post = new PostMethod(params.getUrl());
            // A preset body wins over the pairs; with neither, toQuery gives an empty string and
            // an empty form is posted.
            String body = params.getBody() != null ? params.getBody() : query;
            try {
                post.setRequestEntity(new StringRequestEntity(body,
                        "application/x-www-form-urlencoded", params.getCharset()));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            method = post;
        }
        for (int i = 0; headers != null && i < headers.length; i++) {
            method.addRequestHeader(headers[i]);
        }
        // Set after the headers loop, so it overrides any User-Agent passed in headers.
        if (userAgent != null) {
            method.setRequestHeader("User-Agent", userAgent);
        }
        // The read timeout is set per request from params.
        method.getParams().setSoTimeout(params.getReadTimeout());
        try {
            if (client.executeMethod(method) != HttpStatus.SC_OK) {
                return null;
            }
            HttpResponseData data = new HttpResponseData();
            data.setHeaders(method.getResponseHeaders());
            // The body is read inside the try, so the bytes are in hand before finally gives the
            // connection back.
            data.setBytes(method.getResponseBody());
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Joins the pairs as name=value with & and adds no encoding: (a,1),(b,2) gives a=1&b=2, and
     * null or empty pairs give an empty string.
     */
    private static String toQuery(NameValuePair[] pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(pairs[i].getName()).append('=').append(pairs[i].getValue());
        }
        return sb.toString();
    }
}

package com.norrovan.yqpay.net;

/**
 * How a response body is kept: BYTES keeps the raw bytes.
 */
public enum ResponseType {
	BYTES
}

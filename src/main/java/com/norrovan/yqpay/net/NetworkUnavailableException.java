package com.norrovan.yqpay.net;

import java.io.IOException;

/**
 * Thrown when a request is made while the device has no connected network.
 */
public class NetworkUnavailableException extends IOException {

	public NetworkUnavailableException() {
		super("network unavailable");
	}
}

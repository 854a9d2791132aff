package com.norrovan.yqpay.net;

/**
 * Why a request failed: 0 no network, 1 to 3 HTTP status, 4 IO and 5 data error.
 */
public enum ResponseCode {
	NETWORK_UNAVAILABLE(0), HTTP_CLIENT_ERROR(1), HTTP_SERVER_ERROR(2), HTTP_UNEXPECTED_STATUS(3), IO_ERROR(4), DATA_ERROR(5);

	private final int code;

	ResponseCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

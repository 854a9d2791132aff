package com.norrovan.yqpay.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes a stream, if there is one, and ignores a failure to close.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

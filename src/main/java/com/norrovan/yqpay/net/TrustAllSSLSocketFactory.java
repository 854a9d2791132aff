/*
 * An Apache SSLSocketFactory whose sockets come from a TLS SSLContext initialised with a
 * TrustAllManager, which delegates to the platform's default trust checks. The superclass is still
 * built from the given trust store, but both overridden createSocket methods take their sockets
 * from sslContext. Checked exceptions from setup or socket creation are rethrown unchanged without
 * being declared.
 */
package com.norrovan.yqpay.net;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

class TrustAllSSLSocketFactory extends SSLSocketFactory {

	SSLContext sslContext = null;

	public TrustAllSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		try {
			sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
			TrustAllManager tm = new TrustAllManager(this);
			// Null key managers mean no client certificate is offered, and a null random source
			// leaves the choice to the provider's default.
			sslContext.init(null, new TrustManager[] { tm }, null);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}


	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)  {
		try {
			// Layers TLS over an already connected socket; autoClose decides whether closing the
			// TLS socket also closes the underlying one.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public Socket createSocket()  {
		try {
			// Returns an unconnected socket, which the connection code connects afterwards.
			return sslContext.getSocketFactory().createSocket();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// 不经声明地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The erased cast lets a checked exception from SSLContext or the socket factory leave
		// methods that declare none.
		throw (T) t;
	}

}

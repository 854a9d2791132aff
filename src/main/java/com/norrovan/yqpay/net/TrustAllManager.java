/*
 * An X509TrustManager that looks up the platform's default trust manager, built from the default
 * key store, and forwards every certificate check and the accepted-issuer list to it. Construction
 * fails with KeyStoreException when the factory offers no X509TrustManager.
 * TrustAllSSLSocketFactory creates one of these and passes itself in.
 */
package com.norrovan.yqpay.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
	
	final TrustAllSSLSocketFactory factory;

	// 证书校验交由系统默认的 TrustManager
	private final X509TrustManager defaultTrustManager;
	
	TrustAllManager(TrustAllSSLSocketFactory factory) throws NoSuchAlgorithmException, KeyStoreException {
		this.factory = factory;
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust anchors.
		tmf.init((KeyStore) null);
		X509TrustManager found = null;
		// The first X509TrustManager in the returned array is taken, and the rest are ignored.
		for (TrustManager manager : tmf.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				found = (X509TrustManager) manager;
				break;
			}
		}
		if (found == null) {
			throw new KeyStoreException("No X509TrustManager available");
		}
		this.defaultTrustManager = found;
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(certs, authType);
	}

	/**
	 * Throws CertificateException whenever the default manager rejects the server's chain, which
	 * aborts the TLS handshake.
	 */
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(certs, authType);
	}

}

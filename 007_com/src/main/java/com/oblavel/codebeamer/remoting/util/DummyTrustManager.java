package com.oblavel.codebeamer.remoting.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts every certificate; used where certificate validation is switched off.
 */
public class DummyTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	/**
	 * Neither check method throws, so every client and server chain passes, self-signed ones
	 * included.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array, not null: no issuers are advertised.
		return new X509Certificate[0];
	}
}

/*
 * Extends Spring's simple request factory so that every connection it prepares first gets the base
 * setup. When the connection is HTTPS and the configuration flag for self-signed certificates is
 * on, it then gets a replaced hostname verifier and SSL socket factory. Last, it gets an
 * Authorization header built from the credentials fixed at construction, which are shared by all
 * connections this factory prepares.
 */
package com.oblavel.codebeamer.security.util;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.remoting.util.DummyHostNameVerifier;
import com.oblavel.codebeamer.remoting.util.DummyTrustManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * SimpleClientHttpRequestFactory that adds the remote credentials and optionally accepts self-signed certificates
 */
public class RequestFactory extends SimpleClientHttpRequestFactory {

	public static final Logger logger = Logger.getLogger(RequestFactory.class);

	public static final DummyHostNameVerifier dummyVerifier = new DummyHostNameVerifier();

	/**
	 * The credentials of the remote server or null
	 */
	private RemoteConnection credentials;

	/**
	 * Constructor of the new RequestFactory
	 */
	public RequestFactory(RemoteConnection credentials) {
		this.credentials = credentials;
	}

	/**
	 * Prepares a simple https connection
	 */
	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
		super.prepareConnection(connection, httpMethod);

		// Plain HTTP connections, or a false configuration flag, skip this block and keep the JDK
		// defaults.
		if (connection instanceof HttpsURLConnection && Config.isAcceptSelfSignedCertificates()) {
			((HttpsURLConnection) connection).setHostnameVerifier(dummyVerifier);

			// If the SSL context cannot be obtained or initialized, the error is only logged, and
			// the connection keeps the replaced verifier with its default socket factory.
			try {
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[]{new DummyTrustManager()}, new SecureRandom());
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException ex) {
				logger.error("Error occurred when tried to obtain SSLContext instance.", ex);
			} catch (KeyManagementException ex) {
				logger.error("Error occurred when tried to initialize SSLContext.", ex);
			}
		}

		// A null credentials object, or a null string from it, leaves the request without an
		// Authorization header.
		if (credentials != null) {
			String basicAuth = credentials.toBasicAuthentication();
			if (basicAuth != null) {
				connection.setRequestProperty("Authorization", basicAuth);
			}
		}
	}

}

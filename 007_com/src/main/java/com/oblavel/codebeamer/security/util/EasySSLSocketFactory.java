package com.oblavel.codebeamer.security.util;

import com.oblavel.codebeamer.remoting.util.DummyTrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory that accepts self-signed certificates (it trusts every server certificate).
 * Also usable as the socket factory of JNDI 'ldaps' connections, which get it by {@link #getDefault()}.
 */
public class EasySSLSocketFactory extends SocketFactory {

	private final SSLSocketFactory factory;

	public EasySSLSocketFactory() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new DummyTrustManager() }, new SecureRandom());
			factory = sslContext.getSocketFactory();
		} catch (GeneralSecurityException ex) {
			// A missing TLS implementation becomes an unchecked exception, since neither the
			// constructor nor getDefault declares a checked one.
			throw new IllegalStateException("Can not initialize the SSL context", ex);
		}
	}

	/**
	 * JNDI calls this static method by name to obtain the factory. Each call builds a new SSL
	 * context.
	 */
	public static SocketFactory getDefault() {
		return new EasySSLSocketFactory();
	}

	/**
	 * @return the SSL socket factory that trusts every server certificate
	 */
	public SSLSocketFactory getFactory() {
		return factory;
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}

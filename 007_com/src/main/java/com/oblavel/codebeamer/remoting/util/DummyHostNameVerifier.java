package com.oblavel.codebeamer.remoting.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier that accepts every host name; used where certificate validation is switched
 * off.
 */
public class DummyHostNameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Returns true for any name, so a certificate issued for another host is accepted.
		return true;
	}
}

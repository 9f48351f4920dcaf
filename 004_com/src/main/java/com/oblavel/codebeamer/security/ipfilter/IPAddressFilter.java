/*
 * Allows exactly one address, compared by InetAddress equality; a null address is never allowed.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class IPAddressFilter implements IIPFilter {

	private InetAddress inetAddress;
	public IPAddressFilter(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	@Override
	public boolean allows(InetAddress address) {
		if (address != null) {
			return address.equals(inetAddress);
		}
		return false;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}


}

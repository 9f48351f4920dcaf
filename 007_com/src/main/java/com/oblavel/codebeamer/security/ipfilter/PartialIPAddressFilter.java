/*
 * Matches addresses whose textual form starts with a configured string.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/** Allow/Deny filter for String ip-address prefix.*/
public class PartialIPAddressFilter implements IIPFilter {

	private String ipAddressPart;

	public PartialIPAddressFilter(String ipAddressPart) {
		this.ipAddressPart = ipAddressPart;
	}

	@Override
	public boolean allows(InetAddress address) {
		if (address!=null) {
			String hostAddress = address.getHostAddress();
			return hostAddress.startsWith(this.ipAddressPart);
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}

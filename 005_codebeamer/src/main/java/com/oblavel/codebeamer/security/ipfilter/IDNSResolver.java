package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

/**
 * Resolves a client address to a host name for IP filtering.
 */
public interface IDNSResolver {
	/**
	 * @return hostname (if found otherwise string presentation of addrs)
	 */
	public String resolveCanonicalHostName(InetAddress addrs);
}

/*
 * Resolves an address to a host name and stores each result in a synchronized LRU map of at most
 * 1000 entries, which all instances share. If the canonical name is localhost, or the canonical
 * lookup throws, the plain host name is used instead. A null name falls back to the textual
 * address, and any other name is trimmed before it is stored.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

public class DefaultDNSResolver implements IDNSResolver {

	private static final Logger log = Logger.getLogger(DefaultDNSResolver.class);

	private static final Map<InetAddress, String>knownHosts = Collections.synchronizedMap(new LRUMap(1000));

	@Override
	public String resolveCanonicalHostName(InetAddress addrs) {
		String hostname = knownHosts.get(addrs);
		if (hostname != null) {
			return hostname;
		}
		try {
			hostname = addrs.getCanonicalHostName();
			if (hostname != null && (hostname.equals("localhost") || hostname.startsWith("localhost."))) {
				hostname = addrs.getHostName();
			}
		} catch (Exception ex) {
			log.error("CanonicalHostNameException: " + ex);
			hostname = addrs.getHostName();
		}
		if (hostname == null) {
			hostname = addrs.getHostAddress();
		} else {
			hostname = hostname.trim();
		}
		log.info("Hostname: <" + hostname + ">");
		knownHosts.put(addrs, hostname);
		return hostname;
	}

}

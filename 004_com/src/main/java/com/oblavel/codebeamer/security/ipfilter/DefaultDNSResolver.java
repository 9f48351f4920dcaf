/*
 * Turns an address into a host name by reverse DNS and remembers the answer in a static LRU map of
 * 1000 entries shared by all instances.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * Performs DNS calls and caches the results.
 */
public class DefaultDNSResolver implements IDNSResolver {

	private static final Logger log = Logger.getLogger(DefaultDNSResolver.class);
	private static final Map<InetAddress, String> knownHosts = Collections.synchronizedMap(new LRUMap(1000));

	public String resolveCanonicalHostName(InetAddress addrs) {

		// Lookup and the later put are separate steps, so two threads may resolve the same address
		// at once; the later put simply overwrites the earlier one.
		String hostname = knownHosts.get(addrs);
		if (hostname != null) {
			return hostname;
		}

        try {
            hostname = addrs.getCanonicalHostName();
            if (hostname != null && (hostname.equals("localhost") || hostname.startsWith("localhost."))) {
            	// the canonical name is only "localhost", fall back to the plain host name
            	hostname = addrs.getHostName();
            }
		} catch (Exception ex) {
		    log.error("CanonicalHostNameException: " + ex);
		    hostname = addrs.getHostName();
		}

        // A missing name is replaced by the literal address text; otherwise surrounding whitespace
        // is trimmed before the result is cached.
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

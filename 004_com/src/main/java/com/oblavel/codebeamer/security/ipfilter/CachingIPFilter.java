/*
 * Remembers the delegate filter's answer for each address in an LRU map, so repeated checks of the
 * same address skip the delegate.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * Caches the result calculated for IP addresses.
 */
public class CachingIPFilter implements IIPFilter {

	private IIPFilter delegate;
	/**
	 * Both true and false answers are kept; past 1000 entries the least recently used one is
	 * evicted, and there is no other expiry.
	 */
	private Map<InetAddress, Boolean> cache = new LRUMap(1000);

	public CachingIPFilter(IIPFilter delegate) {
		this.delegate = delegate;
	}

	/**
	 * Synchronized because the LRUMap itself is not thread-safe and every call may update it.
	 */
	@Override
	public synchronized boolean allows(InetAddress address) {
		Boolean value = cache.get(address);
		if (value != null) {
			return value;
		}
		boolean delegateValue = delegate.allows(address);
		cache.put(address, delegateValue);
		return delegateValue;
	}
}

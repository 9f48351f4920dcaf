/*
 * Memoizes another filter's decision per address, so repeated checks skip the delegate.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/** Cache Allow and Deny calls for faster access.*/
public class CachingIPFilter implements IIPFilter {

	private IIPFilter delegate;
	/**
	 * LRUMap keeps at most 1000 addresses and evicts the least recently used one.
	 */
	private Map<InetAddress, Boolean> cache = new LRUMap(1000);
	
	public CachingIPFilter( IIPFilter delegate ) {
		this.delegate = delegate;
	}
	
	/**
	 * Synchronized because LRUMap itself is not thread-safe and get also reorders entries.
	 */
	@Override
	public synchronized boolean allows(InetAddress address) {
		
		Boolean value = cache.get(address);
		
		if (value!=null) {			
			return value;
		} else {
			boolean delegateValue = this.delegate.allows(address);
			cache.put(address,delegateValue);
			return delegateValue;
		}
		
	}

}

package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/** Combine filters with OR: allows for at least one sub-filter.  */ 
class OrCompositeFilter implements IIPFilter {
	
	/**
	 * An empty list matches no address.
	 */
	private List<IIPFilter> ipFilters = new ArrayList<IIPFilter>();

	public void addSubFilter (IIPFilter dir ) {
		ipFilters.add(dir);
	}
	
	public List<IIPFilter> getIPFilters() { 
		return ipFilters;
	}
	
	/** Return true if at least one filter allows.*/
	@Override
	public boolean allows(InetAddress address) {
		// Stops at the first sub-filter that matches; later ones are not evaluated.
		for( IIPFilter dir :  ipFilters) {
			boolean allows = dir.allows(address);
			if (allows) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}

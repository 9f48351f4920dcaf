package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Aggregates several filters into one complex, otherwise behaving as an IIPFilter.
 */
class OrCompositeFilter implements IIPFilter {

	/**
	 * Evaluated in insertion order; the first match stops, so later filters (possibly DNS lookups)
	 * are skipped. An empty list allows nothing.
	 */
	private List<IIPFilter> ipFilters = new ArrayList<IIPFilter>();

	public void addSubFilter(IIPFilter dir) {
		ipFilters.add(dir);
	}

	public List<IIPFilter> getIPFilters() {
		// Returns the live list; changes to it change this filter.
		return this.ipFilters;
	}

	@Override
	public boolean allows(InetAddress address) {
		// return true, if one of the directives return 'true'
		for (IIPFilter dir : ipFilters) {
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

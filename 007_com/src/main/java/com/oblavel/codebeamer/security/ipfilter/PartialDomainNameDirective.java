/*
 * Matches an address by resolving it to a canonical host name and comparing that name,
 * case-insensitively, with a configured host or domain suffix.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

class PartialDomainNameDirective implements IIPFilter {
	
	private static final Logger logger = Logger.getLogger(PartialDomainNameDirective.class);
	
	private String hostname;
	/**
	 * Must be set through setDnsResolver before allows() is called.
	 */
	private IDNSResolver dnsResolver;
	
	/** Lower-cased hostname, or partial domain (case-insensitive): starting with '.'. */  
	public PartialDomainNameDirective(String hostname) {
		// A single leading dot is stripped, so ".example.com" and "example.com" produce the same
		// rule.
		if (hostname.startsWith(".")) {
			hostname = hostname.substring(1);
		}
		this.hostname = hostname.toLowerCase();		
	}
	
	@Override
	public boolean allows (InetAddress address) {
		
		String resolvedHostName = dnsResolver.resolveCanonicalHostName(address);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Resolved ip-address <" + address + "> to <"+resolvedHostName+"> host-name.");
		}
		
		// Addresses that do not resolve to a name never match.
		if (resolvedHostName==null) {
			return false;
		}
		
		resolvedHostName = resolvedHostName.toLowerCase();
		boolean allows = resolvedHostName.equals(hostname) || resolvedHostName.endsWith("."+hostname);

		if (logger.isDebugEnabled()) {
			logger.debug("Allows:"+allows);
		}
		
		return allows;
	}

	public String getHostname() {
		return hostname;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
	public void setDnsResolver(IDNSResolver resolver) {
		this.dnsResolver = resolver;
	}
}

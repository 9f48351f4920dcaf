package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Checks if a partial domain name matches an IP address. Uses reverse DNS lookup
 * to calculate the hostname, and checks either for exact or subdomain match with
 * the configured hostname.
 */
class PartialDomainNameDirective implements IIPFilter {

	private static final Logger logger = Logger.getLogger(PartialDomainNameDirective.class);

	private String hostname;
	private IDNSResolver dnsResolver;

	public PartialDomainNameDirective(String hostname) {
		// A leading dot is dropped, so ".example.org" and "example.org" both match example.org
		// itself and any subdomain.
		if (hostname.startsWith(".")) {
			hostname = hostname.substring(1);
		}
		// Lowercased here and the resolved name in allows, so matching is case-insensitive.
		this.hostname = hostname.toLowerCase();
	}

	@Override
	public boolean allows(InetAddress address) {
		// The resolver must be set before the first call; the parser sets it when building this
		// filter.
		String resolvedHostName = dnsResolver.resolveCanonicalHostName(address);
		if (logger.isDebugEnabled()) {
			logger.debug("Resolved ip-address <" + address + "> to <" + resolvedHostName + "> host-name.");
		}
		if (resolvedHostName == null) {
			return false;
		}

		resolvedHostName = resolvedHostName.toLowerCase();
		boolean allows = resolvedHostName.equals(hostname)
		|| resolvedHostName.endsWith("." + hostname);

		if (logger.isDebugEnabled()) {
			logger.debug("Allows:" + allows);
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

	public void setDnsResolver(IDNSResolver dnsResolver) {
		this.dnsResolver = dnsResolver;
	}
}

package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Supports Apache's Allow/Deny IP-Filter syntax.
 */
public class AllowDenyIPFilter implements IIPFilter {

	private static final Logger logger = Logger.getLogger(AllowDenyIPFilter.class);

	private OrCompositeFilter allowDirectives = new OrCompositeFilter();
	private OrCompositeFilter denyDirectives = new OrCompositeFilter();
	/**
	 * Defaults to Allow,Deny, so a filter with no directives (as returned for an empty
	 * configuration) denies every address.
	 */
	private boolean orderAllowDeny = true;

	/**
	 * Evaluates both the allow and the deny directives, and combines the results
	 * according to the configured order.
	 */
	@Override
	public boolean allows(InetAddress ipAddress) {
		// Both lists are always evaluated, so an address can match an allow and a deny directive
		// at once; the order alone decides which wins.
		boolean allowed = allowDirectives.allows(ipAddress);
		boolean denied = denyDirectives.allows(ipAddress);

		// Allow,Deny: a match on both lists is denied, no match is denied. Deny,Allow: a match on
		// both is allowed, no match is allowed.
		if (orderAllowDeny) {
			// allow,deny: denied unless allowed and not denied
			if (denied) return false;
			if (allowed) return true;
			return false;
		} else {
			// deny,allow: allowed unless denied and not allowed
			if (allowed) return true;
			if (denied) return false;
			return true;
		}
	}

	protected void setOrderAllowDeny(boolean orderAllowDeny) {
		this.orderAllowDeny = orderAllowDeny;
	}

	protected boolean isOrderAllowDeny() {
		return orderAllowDeny;
	}

	public void addAllowDirective(IIPFilter directive) {
		logger.debug("Adding 'allow' directive:" + directive);
		allowDirectives.addSubFilter(directive);
	}

	public void addDenyDirective(IIPFilter directive) {
		logger.debug("Adding 'deny' directive:" + directive);
		denyDirectives.addSubFilter(directive);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}

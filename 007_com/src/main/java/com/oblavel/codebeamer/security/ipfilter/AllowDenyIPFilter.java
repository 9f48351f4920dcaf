/*
 * Decides whether an IP address passes by checking it against two OR-groups of sub-filters, allow
 * and deny, and combining both results under an order flag. Directives are added to each group,
 * and allows() passes both outcomes to evalAllowDeny.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class AllowDenyIPFilter implements IIPFilter {
	
	private static final Logger logger = Logger.getLogger(AllowDenyIPFilter.class);
	
	private OrCompositeFilter allowDirectives = new OrCompositeFilter();
	private OrCompositeFilter denyDirectives = new OrCompositeFilter();

	// supported values: Allow,Deny or Deny,Allow;
	// Default Allow,Deny.
	private boolean orderAllowDeny = true;

	/**
	 * Eval allow/deny directives against ip address. 
	 */
	@Override
	public boolean allows(InetAddress ipAddress){
		// Both groups are evaluated on every call. An empty group yields false.
		boolean allowed = allowDirectives.allows(ipAddress);
		boolean denied = denyDirectives.allows(ipAddress);

		return evalAllowDeny(allowed, denied, orderAllowDeny);
	}

	
	/**
	 * Allow,Deny (true): a deny match wins and unmatched addresses are refused. Deny,Allow
	 * (false): an allow match wins and unmatched addresses pass. Example: matched by both gives
	 * false or true; matched by neither gives false or true.
	 */
	public static boolean evalAllowDeny(boolean allowed, boolean denied, boolean orderAllowDeny) {
		if (orderAllowDeny) {
			if (denied)  return false;
			if (allowed) return true;
			return false;
		} else {
			if (allowed) return true;
			if (denied)  return false;
			return true;
		}
	}

	//supported values: Allow,Deny or Deny,Allow; Default Allow,Deny.
	protected void setOrderAllowDeny (boolean orderAllowDeny) {
		this.orderAllowDeny=orderAllowDeny;
	}
	
	protected boolean isOrderAllowDeny () {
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

package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;

/**
 * True means the address is allowed; every filter, composite and parser result is of this type.
 */
public interface IIPFilter {

	/**
	 * Check if an IP address is allowed (otherwise it is denied)
	 */
	boolean allows(InetAddress address);
}

package com.oblavel.codebeamer.license;

/**
 * Finds the MAC address in the output of the platform's network configuration command.
 */
interface MacAddressParser {

	/**
	 * @return the MAC address found, null if none
	 */
	String getMacAddress();
}

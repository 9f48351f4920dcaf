package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;

/**
 * Resolves an IP address to a geographic location.
 */
public interface GeoLocation {

	/**
	 * Find the location with given the IP address.
	 * 
	 * @param ipAddress the IP address from which the location has to be determined.
	 * @return the location of the IP address.
	 */
	GeoLocationDto findByIpAddress(String ipAddress);
	
	/**
	 * @return true if enabled, false otherwise. 
	 */
	public boolean isEnabled();
}

package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
*
* This is an interface used to get geographical location based on an IP Address.
*/
public interface GeoLocation {


	/**
	 * Resolves the geographical location of the given IP address, or returns null when none can be
	 * resolved.
	 */
	public abstract GeoLocationDto findByIpAddress(String ipAddress);

	
	/**
	 * Resolves the geo-location of the user's address.
	 * Can be used if a Google Maps API key is available.
	 */
	public GeoLocationDto findByAddress(UserDto user, String googleMapsKey);
	
	/**
	 * Returns an address of an user in Google Maps style, like:
	 * <pre>
	 * address,city,country
	 * </pre>
	 * 
	 * @param user the user from which the address is gathered.
	 * @return the address of an user in Google Maps style.
	 */
	public abstract String getGoogleMapsStyledAddress(UserDto user);

	/**
	 * Enabled if request url is configured
	 */
	public abstract boolean isEnabled();

}

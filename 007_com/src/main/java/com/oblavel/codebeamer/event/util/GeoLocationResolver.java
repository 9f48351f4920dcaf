/*
 * Resolves the geo-location of a request's remote address once and caches the result. The address
 * is read from a Velocity context under EmailNotifications.REMOTE_ADDRESS, and the lookup goes
 * through the supplied GeoLocation service. The first call to getGeoLocation fixes the answer for
 * the life of the object. The same address can also be rendered as a canonical host name.
 */
package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class GeoLocationResolver
{

	private static final Logger log = Logger.getLogger(GeoLocationResolver.class);
	
	private VelocityContext context;
	private boolean resolved = false;
	private GeoLocationDto geoIP = null;
	private GeoLocation geoLocation;
	
	public GeoLocationResolver(VelocityContext context, GeoLocation geoLocation) {
		this.context = context;
		this.geoLocation = geoLocation;
	}
		
	public GeoLocationDto getGeoLocation() {
		if (resolved) {
			return geoIP;
		}
		
		// The flag is set before any check, so a disabled service, a blank address or a thrown
		// exception is never retried. Later calls then return geoIP, which stays null in those
		// cases.
		resolved = true;
		
		if (! geoLocation.isEnabled()) {
			if (log.isDebugEnabled()) {
				log.debug("Geo-location resolving is disabled.");
			}
			return null;
		}
		
		String remoteAddress = getRemoteAddress();
		if (StringUtils.isBlank(remoteAddress)) {
			if (log.isDebugEnabled())
				log.debug("Remote address empty, not resolving geo-location.");
			return null;
		}
		
		try {
			geoIP = geoLocation.findByIpAddress(remoteAddress);
			// A result that lacks a map URL is still cached and returned; it is only logged.
			if (geoIP == null || geoIP.getMapUrl() == null) {
				log.warn("No geo-location is available for address <"+ remoteAddress +">");
			}
			return geoIP;
		} catch (Exception ex) {
			log.error(ex.toString(), ex);
			return null;
		}
	}
	
	private String getRemoteAddress() {
		return (String)context.get(EmailNotifications.REMOTE_ADDRESS);
	}
	
	
	public String getCanonicalRemoteAddress() {
		String remoteAddress = getRemoteAddress();
		// An empty or null address returns "" without calling Common.getCanonicalHostName.
		if (StringUtils.isEmpty(remoteAddress)) {
			return "";
		}

		return Common.getCanonicalHostName(remoteAddress);
	}


	
	@Override
	public String toString() {
		return  "GeoLocationResolver[remoteAddress=" +
        		getRemoteAddress() + 
        		", resolved=" + resolved +  
        		", geoIP:" + geoIP +
			    "]";
	}
	
}

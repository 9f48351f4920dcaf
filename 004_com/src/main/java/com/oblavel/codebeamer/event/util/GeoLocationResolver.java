package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.search.GeoLocationImpl;
import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Resolver of GeoLocation for its usage in Velocity templates.
 */
public class GeoLocationResolver {
	
	/** Logger. */
	private static final Logger log = Logger.getLogger(GeoLocationResolver.class);
	
	/** The geo-location resolving strategy. */
	private static final GeoLocation geoLocation = GeoLocationImpl.getInstance();
	
	/** The Velocity context used to resolve the remote-address. */
	private VelocityContext context;

	/** Ensures remote-address is resolved only once per each instance. */
	private boolean resolved = false;

	/** The available geo-location data. */
	private GeoLocationDto geoIP;

	/**
	 * The main constructor.
	 * 
	 * @param context a non-@null Velocity context with remote-address available under "remoteAddress" key.
	 */
	public GeoLocationResolver(VelocityContext context) {
		this.context = context;
	}

	/**
	 * Returns the resolved geo-location.
	 * 
	 * @return Either a non-null GeoLocationDto if geo-location is available for remote-address,
	 * or null if the remote-address could not be resolved or is not available in the Velocity context. 
	 */
	public GeoLocationDto getGeoLocation() {
		// The first call fixes the result for this instance, including a null from a disabled
		// resolver, a blank address or a lookup error; later context changes are ignored.
		if (resolved) {
			return geoIP;
		}

		resolved = true;
		if (!geoLocation.isEnabled()) {
			if (log.isDebugEnabled()) {
				log.debug("Geo-location resolving is disabled.");
			}
			return null;
		}

		String remoteAddress = getRemoteAddress();
		if (StringUtils.isBlank(remoteAddress)) {
			if (log.isDebugEnabled()) {
				log.debug("Remote address empty, not resolving geo-location.");
			}
			return null;
		}

		try {
			geoIP = geoLocation.findByIpAddress(remoteAddress);
			// A result without a map URL is still returned; only the warning is logged.
			if (geoIP == null || geoIP.getMapUrl() == null) {
				log.warn("No geo-location is available for address <" + remoteAddress + ">");
			}
		} catch (Exception ex) {
			// On an exception geoIP keeps whatever value it had, and later calls return it because
			// resolved is already true.
			log.error(ex.toString(), ex);
			return null;
		}

		return geoIP;
	}
	
	/**
	 * Return the IP address of the user.
	 * 
	 * @return the IP address, may be null.
	 */
	private String getRemoteAddress() {
		return (String) context.get(EmailNotifications.REMOTE_ADDRESS);
	}
	
	/**
	 * Returns the best available remote-address.
	 * E.g. the IP address is resolved to its host-name if possible.
	 * 
	 * @return a non-null string.
	 */
	public String getCanonicalRemoteAddress() {
		String remoteAddress = getRemoteAddress();
		
		if (StringUtils.isEmpty(remoteAddress)) {
			// Keeps the promise of a non-null result when no address is in the context.
			return "";
		}
		
		return Common.getCanonicalHostName(remoteAddress);
	}
	
	@Override
	public String toString() {
		return "GeoLocationResolver[remoteAddress=" + getRemoteAddress() + ", resolved=" + resolved + ", geoIP:" + geoIP + "]";
	}
}

/*
 * Resolves geographic locations in two ways: an IP address through a configurable request URL
 * whose CSV reply is parsed into a GeoLocationDto, and a user's postal address through a maps
 * geocoding query. IP lookups go through a shared, synchronized least-recently-used cache of raw
 * responses keyed by the trimmed address, so repeated lookups skip the network. A URL set through
 * setRequestUrl takes precedence over the configured one, and lookups are disabled when neither
 * exists. Callers normally use the single shared instance from getInstance.
 */
package com.oblavel.codebeamer.search;

import com.Ostermiller.util.CSVParse;
import com.Ostermiller.util.ExcelCSVParser;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GeoLocationImpl implements GeoLocation {

	/** Log4j logger. */
	private static final Logger logger = Logger.getLogger(GeoLocationImpl.class);

	/**
	 * Shared instance handed out by getInstance; its cache and request URL are therefore common to
	 * all callers.
	 */
	private static final GeoLocation instance = new GeoLocationImpl();

	/**
	 * Holds at most 1000 raw response strings, evicting the least recently used; parsing happens
	 * on every call, so only the network round trip is saved.
	 */
	private Map<String, String> resolvedAddresses = Collections.synchronizedMap(new LRUMap(1000));

	private MessageFormat requestUrl;

	public static GeoLocation getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.GeoLocation#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return getRequestUrl() != null;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.GeoLocation#findByIpAddress(java.lang.String)
	 */
	@Override
	public GeoLocationDto findByIpAddress(String address) {
		String ipAddress = StringUtils.trimToNull(address);
		if (ipAddress == null) {
			logger.warn("No ip-address is avialable");
			return null;
		}

		String response = null;
		// Reads under the map's own lock, the same monitor the synchronized wrapper uses for its
		// put and remove calls.
		synchronized (this.resolvedAddresses) {
			String res = resolvedAddresses.get(ipAddress);
			if (res != null) {
				response = new String(res);
			}
		}

		if (response == null) {
			if (!isEnabled()) {
				logger.debug("Request Url is not avialable");
				return null;
			}

			// The pattern's {0} placeholder receives the URL-encoded IP address.
			String urlRequest = getRequestUrl().format(new String[]{encode(ipAddress)});
			if (logger.isDebugEnabled()) {
				logger.debug("Request <" + urlRequest + ">");
			}

			// Makes up to three attempts, retrying only after an IOException with a one-second
			// pause; an empty reply returns null at once without retry or caching.
			for (int counter = 0; response == null && counter < 3; ++counter) {
				try {
					URL url = new URL(urlRequest);
					StringWriter writer = new StringWriter();
					InputStreamReader input = new InputStreamReader(url.openStream(), "ISO-8859-1");
					Common.copyStreamReader(input, writer, false);
					response = StringUtils.trimToNull(writer.toString());
					if (logger.isDebugEnabled()) {
						logger.debug("Response <" + response + ">");
					}
					if (response == null) {
						return null;
					}
					// Setting response also ends the loop, so a successful reply is fetched once
					// and cached before parsing.
					this.resolvedAddresses.put(ipAddress, response);
				} catch (IOException ex) {
					logger.warn(ex.getMessage(), ex);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		if (response == null) {
			return null;
		}

		CSVParse parser = new ExcelCSVParser(new StringReader(response));
		try {
			// The field count of the first CSV line selects the layout: up to 5 fields is the
			// short form, 6 to 10 adds zip, metro, area code, ISP and organization, and more than
			// 10 uses a wider layout with skipped columns.
			String[] value = parser.getLine();
			GeoLocationDto geo = new GeoLocationDto();
			// For example a 3-field reply "US,CA,Springfield" sets country, region and city, while
			// getField returns null for the missing latitude and longitude.
			if (value.length <= 5) {
				geo.setCountry(getDisplayCountry(getField(value, 0)));
				geo.setRegion(getField(value, 1));
				geo.setCity(getField(value, 2));
				geo.setLatitude(getField(value, 3));
				geo.setLongitude(getField(value, 4));
			} else if (value.length <= 10) {
				geo.setCountry(getDisplayCountry(getField(value, 0)));
				geo.setRegion(getField(value, 1));
				geo.setCity(getField(value, 2));
				geo.setZip(getField(value, 3));
				geo.setLatitude(getField(value, 4));
				geo.setLongitude(getField(value, 5));
				geo.setMetroCode(getField(value, 6));
				geo.setAreaCode(getField(value, 7));
				geo.setIsp(getField(value, 8));
				geo.setOrganization(getField(value, 9));
			} else {
				geo.setCountry(getDisplayCountry(getField(value, 0)));
				geo.setRegion(getField(value, 2));
				geo.setCity(getField(value, 4));
				geo.setLatitude(getField(value, 5));
				geo.setLongitude(getField(value, 6));
				geo.setMetroCode(getField(value, 7));
				geo.setAreaCode(getField(value, 8));
				geo.setZip(getField(value, 11));
				geo.setIsp(getField(value, 12));
				geo.setOrganization(getField(value, 13));
				geo.setDomain(getField(value, 14));
			}
			return geo;
		} catch (IOException ex) {
			// Drops the cached reply so the next lookup for this address fetches afresh instead of
			// reparsing the same text.
			this.resolvedAddresses.remove(ipAddress);
			logger.warn("Invalid response for ip-address <" + ipAddress + "> <" + response + ">");
		}
		return null;
	}

	/**
	 * Returns the trimmed field, or null when it is blank or the offset lies past the end of the
	 * array.
	 */
	private String getField(String[] array, int offset) {
		String value = null;
		try {
			value = StringUtils.trimToNull(array[offset]);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * URL-encodes as UTF-8; if encoding fails the input is returned unchanged after logging.
	 */
	protected String encode(String string) {
		try {
			string = URLEncoder.encode(string, "UTF-8");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return string;
	}

	/**
	 * @param resolvedAddresses the resolvedAddresses to set
	 */
	public void setResolvedAddresses(Map resolvedAddresses) {
		this.resolvedAddresses = resolvedAddresses;
	}

	/**
	 * Maps an exact two-letter ISO country code to its English name, e.g. "DE" becomes "Germany";
	 * any value that does not match a code exactly, including lowercase codes, is returned as
	 * given.
	 */
	protected String getDisplayCountry(String country) {
		String[] countries = Locale.getISOCountries();
		for (int i = 0; i < countries.length; ++i) {
			String cnt = countries[i];
			if ((cnt == null) || (!cnt.equals(country))) {
				continue;
			}

			Locale locale = new Locale(Locale.ENGLISH.getLanguage(), cnt);
			String displayCountry = locale.getDisplayCountry();
			if (logger.isDebugEnabled()) {
				logger.debug("Country <" + cnt + "> -> <" + displayCountry + ">");
			}

			return displayCountry;
		}
		return country;
	}

	/**
	 * @return the requestUrl
	 */
	public MessageFormat getRequestUrl() {
		// An explicitly set URL wins; otherwise a fresh MessageFormat is built from the
		// configuration on each call, so configuration changes take effect without a restart.
		if (this.requestUrl != null) {
			return this.requestUrl;
		}
		return Config.getGeoIPRequestURL() == null?null:new MessageFormat(Config.getGeoIPRequestURL());
	}

	public void setRequestUrl(String url) {
		// Blank input clears the override and falls back to the configured URL.
		url = StringUtils.trimToNull(url);
		this.requestUrl = ((url == null)?null:new MessageFormat(url));
	}


	/**
     * Resolves user location by google maps GEO service.
     * @param user user to map
     * @return latitude and longitude from google maps GEO service.
     */
    @Override
    public GeoLocationDto findByAddress(UserDto user, String key) {
    	String address = getGoogleMapsStyledAddress(user);

        // The key is appended as given, without encoding.
        String query = "http://maps.google.com/maps/geo?q="
                + encode(address) + "&output=csv"
                + "&key=" + key;
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to fetch geo-location of user: " + user.toString() + ", address=<" + address + ">");
        }

        StringBuilder result = new StringBuilder();
        try {
                URL url = new URL(query);
                BufferedReader content = new BufferedReader(
                        new InputStreamReader(url.openStream()));
                try {
                        String line = "";
                        // Lines are concatenated without separators, so a multi-line reply is
                        // treated as one CSV record.
                        while ((line = content.readLine()) != null) {
                                result.append(line);
                        }
                } finally {
                        content.close();
                }
        } catch (IOException ex) {
        	if (logger.isDebugEnabled()) {
                logger.debug("Can not query qoogle maps address of user " + user.toString(), ex);
        	}
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Result:" + result);
        }
        String[] fields = result.toString().split(",");
        // The first field is the status code; only codes beginning with "2" count as success.
        if (!fields[0].startsWith("2")) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("The http request has failed");
        	}
            return null;
        }
        try {
            // A reply such as "200,6,42.73,-73.69" gives accuracy 6, latitude "42.73" and
            // longitude "-73.69"; accuracy 0 means the address could not be located.
            int accuracy = Integer.parseInt(fields[1].trim());
            if (accuracy == 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("The accuracy is too low, returning null");
                }
                return null;
            }
            double latData = Double.parseDouble(fields[2].trim());
            double lngData = Double.parseDouble(fields[3].trim());
            GeoLocationDto geoLocation = new GeoLocationDto();
            geoLocation.setLatitude(String.valueOf(latData));
            geoLocation.setLongitude(String.valueOf(lngData));
            if (logger.isDebugEnabled()) {
            	logger.debug("Geo location is:" + geoLocation + ", latitude=" + latData + ",longitude=" + lngData);
            }
			return geoLocation;
        } catch (Exception ex) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Failed to parse results.", ex);
        	}
        }
        return null;
    }

    /**
     * Returns google maps styled concatenated address of user
     * @param user
     * @return address
     */
    @Override
    public String getGoogleMapsStyledAddress(UserDto user) {
        StringBuilder address = new StringBuilder();
        String countryZip = "";
        // the country is appended last
        if (user.getCountry() != null && user.getCountry().length() >0) {
            countryZip = user.getCountry();
        }
        // The street address is used only together with a city; with no city only the country
        // remains.
        if (user.getCity() != null && user.getCity().length() > 0) {
            if (user.getAddress() != null && user.getAddress().length() > 0) {
                address.append(user.getAddress() + ",");
            }
            // addresses with city
            address.append(user.getCity() + ",");
        }
        // For address "Main St 1", city "Springfield" and country "US" the result is "Main St
        // 1,Springfield,US"; with no fields set it is empty.
        address.append(countryZip.toString());
        return address.toString();
    }

}

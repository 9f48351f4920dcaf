/*
 * Resolves a geographic location either from an IP address or from a user's postal address. For an
 * IP address it calls a configurable lookup URL and parses the CSV reply into a GeoLocationDto.
 * For a postal address it queries the Google Maps geocoding CSV endpoint with an
 * "address,city,country" string. A single eagerly created instance is shared, and its LRU map
 * keeps up to 1000 raw IP replies so that a repeated address skips the network. IP lookup trims
 * the address or the forced override, checks the cache, fetches with up to three attempts, caches
 * the reply and parses its first CSV line, evicting a reply that fails to parse.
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
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * This is implementation to <code>GeoLocation</code>. This is a singleton class 
 * which allows caching of result of requests. 
 */
public class GeoLocationImpl implements  GeoLocation{

    private static final Logger logger = Logger.getLogger(GeoLocationImpl.class);

    /**
     * Created during class initialization, so requestUrl is read from Config only once, at that
     * moment; later configuration changes reach it only through setRequestUrl.
     */
    private static final GeoLocation instance = new GeoLocationImpl();

    /**
     * Maps the trimmed IP address to the raw CSV reply; LRUMap drops the least recently used entry
     * once 1000 are held, and the synchronized wrapper plus the explicit block in findByIpAddress
     * guard concurrent access.
     */
    private Map<String, String> resolvedAddresses = Collections.synchronizedMap(new LRUMap(1000));
    
    /**
     * Null when no URL is configured, which switches IP lookup off through isEnabled; the
     * pattern's {0} argument receives the URL-encoded IP address.
     */
    private MessageFormat requestUrl = Config.getGeoIPRequestURL() == null ? null
			: new MessageFormat(Config.getGeoIPRequestURL());

	/**
	 * When set, replaces every address passed to findByIpAddress, so every lookup resolves this
	 * one address.
	 */
	private String forcedIpAddress = null;

    /**
     *
     * @return an instance
     */
    public static GeoLocation getInstance() {
        return instance;
    }

    /* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.GeoLocation#isEnabled()
	 */
    public boolean isEnabled() {
		// Only the IP lookup depends on this; findByAddress does not check it.
		return requestUrl != null;
	}

    /* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.GeoLocation#findByIpAddress(java.lang.String)
	 */
    public GeoLocationDto findByIpAddress(String address) {
		// A blank or whitespace-only address, or a null one with no override, becomes null here
		// and ends the lookup with a warning.
		final String ipAddress = StringUtils.trimToNull(forcedIpAddress != null ? forcedIpAddress : address);

		if (ipAddress == null) {
			logger.warn("No ip-address is avialable");
			return null;
		}

		String response = null;

		// The read holds the map's own lock, the same lock the synchronized wrapper uses for its
		// methods.
		synchronized (resolvedAddresses) {
			String res = (String) resolvedAddresses.get(ipAddress);
			if (res != null) {
				// Clone to avoid change
				response = new String(res);
			}
		}

		if (response == null) {

	        // The enabled check comes after the cache, so replies cached earlier still resolve
	        // after the URL has been cleared.
	        if (!isEnabled()) {
				logger.debug("Request Url is not avialable");
				return null;
	        }

			final String urlRequest = requestUrl.format(new String[] { encode(ipAddress) });

			if (logger.isDebugEnabled()) {
				logger.debug("Request <" + urlRequest + ">");
			}
        
			// Try 3 times
			for (int counter = 0; response == null && counter < 3; counter++) {

				// Request geo location
				try {
	                final StringWriter out = new StringWriter();

	                // Caching is turned off so each attempt reaches the server.
	                URLConnection uconn = Common.openURLConnection(urlRequest);
	                uconn.setUseCaches(false);

	                // The reply is decoded as ISO-8859-1 regardless of what the server declares.
	                InputStreamReader reader = new InputStreamReader(uconn.getInputStream(), "ISO-8859-1");
	                Common.copyStreamReader(reader, out, true);
	                response = StringUtils.trimToNull(out.toString());

					if (logger.isDebugEnabled()) {
						logger.debug("Response <" + response + ">");
					}

	                // An empty or blank reply ends the lookup at once, with no retry and nothing
	                // cached.
	                if (response == null) {
	                    return null;
	                }

					// Only non-blank replies are cached, and the now non-null response ends the
					// retry loop.
					resolvedAddresses.put(ipAddress, response);

				} 
				catch (IOException ex) {
					// An I/O failure is logged and followed by a one-second pause; after three
					// failures response stays null and the method returns null, and an interrupt
					// only cuts the pause short.
					logger.warn(ex.getMessage(), ex);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ioex) {
					}
				}
			}
		}

		if (response == null) {
			return null;
		}

		// parse CSV output
		CSVParse parser = new ExcelCSVParser(new StringReader(response));

		try {
			// Only the first CSV line is read; the Excel-style parser keeps quoted fields that
			// contain commas intact.
			String[] value = parser.getLine();

			GeoLocationDto geo = new GeoLocationDto();

			// Columns 1, 3, 9 and 10 are skipped, and a missing column yields null for its
			// property instead of an error.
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

			return geo;
		}
		catch (IOException ex) {
			// Evicting the reply makes the next lookup for this address fetch again instead of
			// failing on the same text.
			resolvedAddresses.remove(ipAddress);
			logger.warn("Invalid response for ip-address <" + ipAddress + "> <" + response + ">");
			return null;
		}
    }

    /**
     * Returns the trimmed field at the offset, or null if it is missing or blank.
     */
    private String getField(String[] array, int offset) {
        String value = null;
        try {
            // A short array or a null array lands in the catch and yields null.
            value = StringUtils.trimToNull(array[offset]);
        } catch (Exception ex) {
            // NOP
        }
        return value;
    }

    /**
     * URL-encodes the string in UTF-8, returns it unchanged on failure.
     */
    protected String encode(String string) {
        try {
            // On failure the unencoded string is returned, so the caller still gets a value to
            // build the URL from.
            string = URLEncoder.encode(string, "UTF-8");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return string;
    }

    /**
     *
     * @param resolvedAddresses
     */
    @SuppressWarnings("unchecked")
    public void setResolvedAddresses(Map resolvedAddresses) {
        // Replaces the cache outright; the given map is used as is.
        this.resolvedAddresses = resolvedAddresses;
    }

    /**
     * Converts an ISO country code to its English display name.
     *
     * @param country
     * @return the display name, or the given value if it is not an ISO country code
     */
    protected String getDisplayCountry(String country) {
        // Codes are compared exactly, so case matters: "DE" gives "Germany", while "de", an
        // unknown code or null is returned unchanged.
        String[] countries = Locale.getISOCountries();
        for (int i = 0; i < countries.length; i++) {
            String cnt = countries[i];
			if (cnt != null && cnt.equals(country)) {
				Locale locale = new Locale(Locale.ENGLISH.getLanguage(), cnt);
				String displayCountry = locale.getDisplayCountry();

				if (logger.isDebugEnabled()) {
					logger.debug("Country <" + cnt + "> -> <" + displayCountry + ">");
				}

				return displayCountry;
            }
        }
        return country;
    }

    /**
     *
     * @param url
     */
    public void setRequestUrl(String url) {
        url = StringUtils.trimToNull(url);
        // Blank input switches IP lookup off; MessageFormat treats apostrophes as quote characters
        // and braces as placeholders in the pattern.
        this.requestUrl = url == null ? null : new MessageFormat(url);
    }

    /**
     * @param forcedIpAddress
     */
	public void setForcedIpAddress(String forcedIpAddress) {
		this.forcedIpAddress = forcedIpAddress;
	}
	
	/**
	 * Resolves the geo-location of the user's address using the Google Maps geocoding service.
	 */
	public GeoLocationDto findByAddress(UserDto user, String key) {
		String address = getGoogleMapsStyledAddress(user);
        final String query = "http://maps.google.com/maps/geo?q="+ encode(address)
				+ "&output=csv&key=" + key;
        
        if (logger.isDebugEnabled()) {
        	logger.debug("Trying to fetch geo-location of user: " + user + ", query=<" + query + ">");
        }
        
        StringBuilder result = new StringBuilder();
        try{
        	URLConnection conn = Common.openURLConnection(query);
            // Lines are joined without separators, so a multi-line reply is read as one CSV
            // string; the platform default charset decodes it.
            BufferedReader content = new BufferedReader(new InputStreamReader(conn.getInputStream()));            
            try {
	            String line="";
	            while((line = content.readLine())!= null){
	            	result.append(line);
	            }
            } finally {
            	content.close();
            }	            
            
        }catch(IOException ex){
        	if (logger.isDebugEnabled()) {
        		logger.debug("Can not query qoogle maps address of user " + user, ex);
        	}
            return null;
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("Result:" + result);
        }
        
        // Example: "200,6,48.1,11.5" splits into status, accuracy, latitude and longitude; a first
        // field not starting with "2" gives null.
        String[] fields = result.toString().split(",");
        if(!fields[0].startsWith("2")){
        	if (logger.isDebugEnabled()) {
        		logger.debug("The http request has failed");
        	}
            return null;
        }
        try{
            // A missing or non-numeric field throws and falls to the catch below, returning null;
            // accuracy 0 is rejected.
            int accuracy = Integer.parseInt(fields[1].trim());
            if(accuracy == 0){
            	if (logger.isDebugEnabled()) {
            		logger.debug("The accuracy is too low, returning null");
            	}
        		return null;
        	}
        	
            double latData = Double.parseDouble(fields[2].trim());
            double lngData = Double.parseDouble(fields[3].trim());
            GeoLocationDto geoLocation =  new GeoLocationDto();
            // Values pass through double parsing and back to text, so "48.10" is stored as "48.1".
            geoLocation.setLatitude(String.valueOf(latData));
            geoLocation.setLongitude(String.valueOf(lngData));
            if (logger.isDebugEnabled()) {
            	logger.debug("Geo location is:" + geoLocation + ", latitude=" + latData + ",longitude=" + lngData);
            }
            return geoLocation;
        }catch (Exception ex) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Failed to parse results.", ex);
        	}
        	return null;
        }        
		
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.GeoLocation#getGoogleMapsStyledAddress(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public String getGoogleMapsStyledAddress(UserDto user) {
		// Example: address "Street 1", city "Town" and country "US" give "Street 1,Town,US";
		// without a city the street is dropped and only "US" remains, and with nothing set the
		// result is empty.
		StringBuilder address = new StringBuilder();
		String countryZip = "";
		if(user.getCountry()!= null && user.getCountry().length()>0) {
			countryZip = user.getCountry();
		}
		
		if(user.getCity()!= null && user.getCity().length()>0){
			if(user.getAddress()!= null && user.getAddress().length()>0){
				address.append(user.getAddress()+",");
			}
			address.append(user.getCity()+",");
		}
		address.append(countryZip.toString());
		return address.toString();
	}
}

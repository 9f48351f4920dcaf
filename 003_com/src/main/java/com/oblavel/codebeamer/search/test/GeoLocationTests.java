/*
 * Checks an injected GeoLocation lookup against fixed expectations. Each test looks up one address
 * or host name and compares fields of the returned GeoLocationDto, including a map URL built from
 * the encoded latitude and longitude. The geoLocation field is assigned only through
 * setGeoLocation, so it must be injected before any test runs. The expected literals describe one
 * particular lookup data set, and changing that data means changing them.
 */
package com.oblavel.codebeamer.search.test;

import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.net.URLEncoder;

/**
 * Tests for the IP-to-Geo location lookup.
 */
public class GeoLocationTests extends AbstractCodeBeamerTests {
    /**
     * Prefix for the expected map URL; the tests append the encoded latitude, a comma and the
     * encoded longitude.
     */
    private static final String MAP_URL = "http://maps.google.com?q=";

    private GeoLocation geoLocation;
    
    public void testUSExample() throws Exception {
        GeoLocationDto geoIP = geoLocation.findByIpAddress("24.24.24.24");
        
        assertEquals("United States", geoIP.getCountry());
        assertEquals("NY", geoIP.getRegion());
        // Zip is expected to be null even though city and region are filled in.
        assertNull(geoIP.getZip());
        assertEquals("Jamaica", geoIP.getCity());
        assertEquals("40.686001", geoIP.getLatitude());
        assertEquals("-73.792099", geoIP.getLongitude());
        assertEquals("501", geoIP.getMetroCode());
        assertEquals("718", geoIP.getAreaCode());
        assertEquals("Road Runner", geoIP.getIsp());
        assertEquals("Road Runner", geoIP.getOrganization());
        // Latitude 40.686001 and longitude -73.792099 pass through URLEncoder unchanged, since
        // digits, '.' and '-' are not encoded, so the expected URL is the prefix plus those two
        // values joined by a comma.
        assertEquals(MAP_URL + encode(geoIP.getLatitude()) + ',' + encode(geoIP.getLongitude()), geoIP.getMapUrl());
    }

	public void testGermanExample() throws Exception {
        GeoLocationDto geoIP = geoLocation.findByIpAddress("203.0.113.10");
        
        assertEquals("Germany", geoIP.getCountry());
        // Outside the US, the region is a numeric code string, and metro and area codes come back
        // as "0" rather than null.
        assertEquals("01", geoIP.getRegion());
        assertNull(geoIP.getZip());
        assertEquals("Sindelfingen", geoIP.getCity());
        assertEquals("48.700001", geoIP.getLatitude());
        assertEquals("9.016700", geoIP.getLongitude());
        assertEquals("0", geoIP.getMetroCode());
        assertEquals("0", geoIP.getAreaCode());
        assertEquals("Deutsche Telekom AG", geoIP.getIsp());
        assertEquals("Deutsche Telekom AG", geoIP.getOrganization());
        assertEquals(MAP_URL + encode(geoIP.getLatitude()) + ',' + encode(geoIP.getLongitude()), geoIP.getMapUrl());
	}

	public void testCompanyWithQuot() throws Exception {
        GeoLocationDto geoIP = geoLocation.findByIpAddress("203.0.113.20");
        
        assertEquals("Taiwan", geoIP.getCountry());
        assertEquals("03", geoIP.getRegion());
        assertNull(geoIP.getZip());
        assertEquals("Taipei", geoIP.getCity());
        assertEquals("25.039200", geoIP.getLatitude());
        assertEquals("121.525002", geoIP.getLongitude());
        assertEquals("0", geoIP.getMetroCode());
        assertEquals("0", geoIP.getAreaCode());
        assertEquals("CHTD, Chunghwa Telecom Co., Ltd.", geoIP.getIsp());
        // ISP and organization differ here, so the test tells the two fields apart, and the commas
        // and periods in the ISP name must come back intact.
        assertEquals("Chunghwa Telecom Data communication Business Group", geoIP.getOrganization());
        assertEquals(MAP_URL + encode(geoIP.getLatitude()) + ',' + encode(geoIP.getLongitude()), geoIP.getMapUrl());
	}

	public void testGermanCityWithUmlaut() throws Exception {
        // The lookup takes a host name here, not only a dotted address.
        GeoLocationDto geoIP = geoLocation.findByIpAddress("host.customer.example");
        
        assertEquals("Germany", geoIP.getCountry());
        assertEquals("07", geoIP.getRegion());
        assertNull(geoIP.getZip());
        // The u-umlaut is written as a Unicode escape, so the comparison does not depend on the
        // encoding of the source file.
        assertEquals("L\u00FCdenscheid", geoIP.getCity());
        assertEquals("51.216702", geoIP.getLatitude());
        assertEquals("7.616700", geoIP.getLongitude());
        assertEquals("0", geoIP.getMetroCode());
        assertEquals("0", geoIP.getAreaCode());
        assertEquals("Deutsche Telekom AG", geoIP.getIsp());
        assertEquals("Deutsche Telekom AG", geoIP.getOrganization());
        assertEquals(MAP_URL + encode(geoIP.getLatitude()) + ',' + encode(geoIP.getLongitude()), geoIP.getMapUrl());		
	}
	
	public void testLocalhost() throws Exception {
        // The loopback address yields a DTO with every field null, map URL included, rather than a
        // null DTO.
        GeoLocationDto geoIP = geoLocation.findByIpAddress("127.0.0.1");
        
        assertNull(geoIP.getCountry());
        assertNull(geoIP.getRegion());
        assertNull(geoIP.getZip());
        assertNull(geoIP.getCity());
        assertNull(geoIP.getLatitude());
        assertNull(geoIP.getLongitude());
        assertNull(geoIP.getMetroCode());
        assertNull(geoIP.getAreaCode());
        assertNull(geoIP.getIsp());
        assertNull(geoIP.getOrganization());
        assertNull(geoIP.getMapUrl());
	}

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }
    
    public void testNullData() {
        // Only the country is checked; the returned DTO must still be non-null, or the call
        // throws.
        GeoLocationDto geoIP = geoLocation.findByIpAddress("99.99.99.99");
        assertNull(geoIP.getCountry());
    }
    
    public void testWithNullCity() {
        // The city is null while the coordinates, ISP and organization are present, so a missing
        // city must not blank the other fields.
        GeoLocationDto geoIP = geoLocation.findByIpAddress("203.0.113.30");
        
        assertEquals("South Korea", geoIP.getCountry());
        assertNull(geoIP.getCity());
        assertEquals("37.000000", geoIP.getLatitude());
        assertEquals("127.500000", geoIP.getLongitude());
        assertEquals("KRNIC", geoIP.getIsp());
        assertEquals("Hanaro Telecom, Inc.", geoIP.getOrganization());
    }
	
    /**
     * Encodes with UTF-8 so the expected URL matches the DTO's; if encoding throws anything,
     * including for a null argument, the input string is returned unchanged.
     */
    protected String encode(String string) {
        try {
            string = URLEncoder.encode(string, "UTF-8");
        } catch (Throwable ex) {
            // UTF-8 is always supported, the unencoded string is returned otherwise
        }

        return string;
    }
}

package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import org.apache.commons.lang.StringUtils;

/**
 * The geographic location of an IP address.
 */
public class GeoLocationDto implements BaseDto {

	private String country;
	private String region;
	private String city;
	private String zip;
	/**
	 * The coordinates are kept as text; nothing here parses or range-checks them.
	 */
	private String latitude;
	private String longitude;
	private String metroCode;
	private String areaCode;
	private String isp;
	private String organization;
	private String domain;

	public GeoLocationDto() {
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getMetroCode() {
		return metroCode;
	}

	public void setMetroCode(String metroCode) {
		this.metroCode = metroCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getIsp() {
		return isp;
	}

	public void setIsp(String isp) {
		this.isp = isp;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	/**
	 * @return the link to a map showing the location, or null if the coordinates are unknown
	 */
	public String getMapUrl() {
		// Blank covers null, empty and whitespace-only values.
		if (StringUtils.isBlank(latitude) || StringUtils.isBlank(longitude)) {
			return null;
		}
		// Inserted as given after trimming: " 47.5 " and "19.04" give "...?mlat=47.5&mlon=19.04".
		return "https://www.openstreetmap.org/?mlat=" + latitude.trim() + "&mlon=" + longitude.trim();
	}
}

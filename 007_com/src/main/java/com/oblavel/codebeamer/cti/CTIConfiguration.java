package com.oblavel.codebeamer.cti;

/**
 * Settings of the telephony (CTI) integration, set on the Spring bean: whether it is enabled, the
 * country whose calling codes complete the phone numbers, and the tracker new items of a call go
 * to by default.
 */
public class CTIConfiguration {

	/**
	 * Starts as false, so the integration stays off unless the bean sets it.
	 */
	private boolean enabled;

	/**
	 * Null when no country is set.
	 */
	private String country;

	/**
	 * Null when no default tracker is set.
	 */
	private Integer defaultTrackerId;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the country code (e.g. "DE"), null for none
	 */
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * @return the id of the default tracker, null for none
	 */
	public Integer getDefaultTrackerId() {
		return defaultTrackerId;
	}

	public void setDefaultTrackerId(Integer defaultTrackerId) {
		this.defaultTrackerId = defaultTrackerId;
	}
}

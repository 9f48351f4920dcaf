/*
 * Holds the license text and an optional release id. A blank license is skipped, and a null
 * release id defaults to the build's.
 */
package com.oblavel.codebeamer.config.installer;

public class StaticLicenseConfig {

	private String releaseId;
	private String license;

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(final String releaseId) {
		this.releaseId = releaseId;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(final String license) {
		this.license = license;
	}

}

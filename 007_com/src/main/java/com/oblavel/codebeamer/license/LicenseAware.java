package com.oblavel.codebeamer.license;

/**
 * A bean that works with the license code, which is given to it by its setter.
 */
public interface LicenseAware {

	LicenseCode getLicenseCode();

	/**
	 * The bean receives the code through this setter instead of looking it up.
	 */
	void setLicenseCode(LicenseCode licenseCode);
}

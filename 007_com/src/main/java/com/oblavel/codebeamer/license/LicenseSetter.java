/*
 * Adds to LicenseCode the mutators that fill a license: copying from another code, replacing the
 * feature and limit maps, and setting or adding product licenses.
 */
package com.oblavel.codebeamer.license;

import java.util.Collection;
import java.util.Map;

public interface LicenseSetter extends LicenseCode {
	// ### Setters
	void setLicenseCode(LicenseCode license);
	Map<String,Boolean> setFeatures(Map<String,Boolean> features);
	Map<String,Number> setLimits(Map<String,Number> limits);
	void setProductLicense(ProductLicense productLicense);
	void setProductLicenses(Collection<ProductLicense> productLicenses);
	ProductLicense addProductLicense(ProductLicense productLicense);
}

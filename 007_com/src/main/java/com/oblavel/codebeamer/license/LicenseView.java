package com.oblavel.codebeamer.license;

import java.util.Set;

/**
 * Tests whether the installed license belongs to named license types, used to decide what the user
 * may see.
 */
public interface LicenseView {
    /**
     * Check whether the current installed license is in the license package or not. E.g.,
     * check that the license in ALM or RM or ITBM or PL or COM packages.
     * 
     * @param licenseTypes names of the {@link LicenseType} which contains the license 
     * @return true if the current license is in any packages, false otherwise.
     */
    boolean hasProductLicense(String ... licenseTypes);
    
    /**
     * Check that the license is not in the given product packages and in any packages.
     * License X could be in packages A and B. Here is how this function works:
     * hasProductLicenseOtherThan(B) == false, 
     * hasProductLicenseOtherThan(B,C) == true
     * hasProductLicenseOtherThan() == true
     * 
     * @param licenseTypes names of the {@link LicenseType} which contains the license
     * @return true if the current license is in some other packages than the given packages
     */
    boolean hasProductLicenseOtherThan(String ... licenseTypes);
    
    /**
     * @return the view of this license
     */
    Set<String> getView();

}

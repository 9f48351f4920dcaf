/*
 * Describes license use for one product type as a map from license type to a user count. Unlike
 * its sibling DTOs it has no timestamp, and it appears as list elements inside UserInfoDto.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Map;

/**
 * DTO class to hold information about licenses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseInfoDto implements BaseDto {

    private String productType;

    private Map<String, Integer> usersByLicenseType;

    public LicenseInfoDto() {
    }

    /**
     * The map is kept by reference, not copied, so later changes the caller makes through it show
     * up in this object and in its JSON.
     */
    public LicenseInfoDto(String productType, Map<String, Integer> usersByLicenseType) {
        this.productType = productType;
        this.usersByLicenseType = usersByLicenseType;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public Map<String, Integer> getUsersByLicenseType() {
        return usersByLicenseType;
    }

    public void setUsersByLicenseType(Map<String, Integer> usersByLicenseType) {
        this.usersByLicenseType = usersByLicenseType;
    }

}

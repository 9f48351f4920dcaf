/*
 * Records how many logged-in and anonymous users there were at a time, with per-product license
 * breakdowns for each group as lists of LicenseInfoDto. Jackson builds it through the no-argument
 * constructor and setters and skips unknown properties. Two deprecated string fields are still
 * mapped, so JSON carrying them round-trips, but the constructor never sets them.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoDto implements BaseDto {

    private long loggedInUsers;
    private long anonymousUsers;
    private Date createdAt;

    /**
     * The five-argument constructor leaves this null. Only its setter fills it, for instance when
     * Jackson reads JSON that has this key.
     */
    @Deprecated
    private String licensesInfo;

    @Deprecated
    private String licensesInfoAnomymous;

    private List<LicenseInfoDto> userLicenses;

    private List<LicenseInfoDto> anonymousUserLicenses;

    public UserInfoDto() {
        // Jackson
    }

    /**
     * createdAt is the third parameter but is assigned last. The two lists are stored by
     * reference, so changes the caller makes to them later show in this object.
     */
    public UserInfoDto(long loggedInUsers, long anonymousUsers, Date createdAt,
                       List<LicenseInfoDto> userLicenses, List<LicenseInfoDto> anonymousUserLicenses) {
        this.loggedInUsers = loggedInUsers;
        this.anonymousUsers = anonymousUsers;
        this.userLicenses = userLicenses;
        this.anonymousUserLicenses = anonymousUserLicenses;
        this.createdAt = createdAt;
    }

    public long getLoggedInUsers() {
        return loggedInUsers;
    }

    public void setLoggedInUsers(long loggedInUsers) {
        this.loggedInUsers = loggedInUsers;
    }

    public long getAnonymousUsers() {
        return anonymousUsers;
    }

    public void setAnonymousUsers(long anonymousUsers) {
        this.anonymousUsers = anonymousUsers;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Deprecated
    public String getLicensesInfo() {
		return licensesInfo;
	}

    @Deprecated
	public void setLicensesInfo(String licensesInfo) {
		this.licensesInfo = licensesInfo;
	}

    @Deprecated
	public String getLicensesInfoAnomymous() {
		return licensesInfoAnomymous;
	}

    @Deprecated
	public void setLicensesInfoAnomymous(String licensesInfoAnomymous) {
		this.licensesInfoAnomymous = licensesInfoAnomymous;
	}

    public List<LicenseInfoDto> getUserLicenses() {
        return userLicenses;
    }

    public void setUserLicenses(List<LicenseInfoDto> userLicenses) {
        this.userLicenses = userLicenses;
    }

	public List<LicenseInfoDto> getAnonymousUserLicenses() {
		return anonymousUserLicenses;
	}

	public void setAnonymousUserLicenses(List<LicenseInfoDto> anonymousUserLicenses) {
		this.anonymousUserLicenses = anonymousUserLicenses;
	}
}

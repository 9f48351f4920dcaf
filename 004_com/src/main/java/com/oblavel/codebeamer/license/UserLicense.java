/*
 * Holds one user license type and its count of licenses, both normalised at construction so the
 * type is never null and the count never negative; every constructor funnels into the
 * type-plus-count one, and equality looks at the type alone.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

import java.io.Serializable;

public class UserLicense implements Serializable {
	
    
	private UserLicenseType type;
	private int licenses;

	
	public UserLicense(UserType user, LicenseKind kind, int licenses) {
		this(UserLicenseType.get(user, kind), licenses);
	}
	
	public UserLicense(UserLicenseType type, int licenses) {
		// A null type falls back to USER_WITH_NAMED_LICENSE.
		this.type = (type != null ? type : UserLicenseType.USER_WITH_NAMED_LICENSE);
		// Negative counts are clamped, so -5 becomes 0.
		this.licenses = Math.max(0, licenses);
	}
	
	public UserLicense(String type, int licenses) {
		this(UserLicenseType.valueOf(type), licenses);
	}
	
	protected UserLicense(UserLicense license) {
		// A null source yields the default named-user type with zero licenses.
		this(license != null ? license.getType() : null, license != null ? license.getLicenses() : 0);
	}
	

	public UserLicenseType getType() {
		return type;
	}
	
	public UserType getUserType() {
		return type.getUser();
	}
	
	public LicenseKind getLicenseKind() {
		return type.getLicense();
	}
	
	public boolean kindOf(Enum<?> kind) {
		return type.kindOf(kind);
	}
	
	
	public int getLicenses() {
		return licenses;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		else if (obj instanceof UserLicense) {
			UserLicense other = (UserLicense)obj;
			// The license count is ignored, so 3 and 10 licenses of one type compare equal.
			return this.type.equals(other.getType());
		}		
		
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(40);
		// Prints the count first, then license kind, then user type.
		buf.append(licenses).append(" ").append(type.getLicense()).append(" ").append(type.getUser()).append(" licenses");		
		return buf.toString();
	}
	
}

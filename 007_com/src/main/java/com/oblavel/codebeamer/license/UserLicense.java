package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

/**
 * This value class contains the number of licenses by {@link LicenseKind} and {@link UserType}.
 * 
 */
public class UserLicense implements BaseDto {
	
	private UserLicenseType	type;
	private int				licenses;

	/**
	 * Constructor
	 * 
	 * @param	userType
	 * @param	licenseKind
	 * @param	licenses
	 */
	public UserLicense(UserType userType, LicenseKind licenseKind, int licenses) {
		// Maps the user type and license kind pair to the single combined type.
		this(UserLicenseType.get(userType, licenseKind), licenses);
	}
	
	/**
	 * Constructor
	 * @param	type
	 * @param	licenses
	 */
	public UserLicense(UserLicenseType type, int licenses) {
		// A null type falls back to named user licenses, and a negative count becomes 0.
		this.type= type!=null ? type : UserLicenseType.USER_WITH_NAMED_LICENSE;
		this.licenses= Math.max(0, licenses);
	}
	
	/**
	 * Constructor
	 * @param	type
	 * @param	licenses
	 */
	public UserLicense(String type, int licenses) {
		// Throws IllegalArgumentException when type is not a constant name.
		this(UserLicenseType.valueOf(type), licenses);
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param	license
	 */
	protected UserLicense(UserLicense license) {
		this(license!=null ? license.getType() : null, license!=null ? license.getLicenses() : 0);
	}
	
	/**
	 * @return the type
	 */
	public UserLicenseType getType() {
		return type;
	}

	/**
	 * @return the userType
	 */
	public UserType getUserType() {
		return type.getUser();
	}

	/**
	 * @return the licenseKind
	 */
	public LicenseKind getLicenseKind() {
		return type.getLicense();
	}

	/**
	 * @param	kind
	 * @return
	 */
	public boolean kindOf(Enum<?> kind) {
		return type.kindOf(kind);
	}
	
	/**
	 * @return the licenses
	 */
	public int getLicenses() {
		return licenses;
	}

	/**
	 * Equality and hash use the type only, so licenses of one type with different counts are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj==this) {
			return true;
		}
		if (obj instanceof UserLicense) {
			UserLicense other= (UserLicense)obj;
			return type.equals(other.getType());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder	buf= new StringBuilder(40);
		buf.append(licenses)
			.append(" ").append(type.getLicense())
			.append(" ").append(type.getUser())
			.append(" licenses"); 
		return buf.toString();
	}
}

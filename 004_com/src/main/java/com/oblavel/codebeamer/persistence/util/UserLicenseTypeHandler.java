/*
 * Passes UserLicenseType to EnumTypeHandler so that enum is handled by the same mapping.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

public class UserLicenseTypeHandler extends EnumTypeHandler {

	public UserLicenseTypeHandler() {
		super(UserLicenseType.class);
	}

}

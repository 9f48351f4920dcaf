/*
 * Maps UserLicenseType enum values through EnumTypeHandler, bound to that enum class.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

public class UserLicenseTypeHandler extends EnumTypeHandler<UserLicenseType> {
	public UserLicenseTypeHandler() {
		super(UserLicenseType.class);
	}
}

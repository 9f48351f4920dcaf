package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;

/**
 * The user permissions.
 * WARNING: the order of the enum value determines the bit number itself, so do not change it, append new values if any.
 */
public enum UserPermission implements EntityPermission<UserDto> {
	/**
	 * Ordinal order fixes the bit, e.g. account_admin is 1 << 2 = 4; only append new values.
	 */
	wiki_edit_own_page,
	account_admin_own,
	account_admin,
	account_address_view,
	account_company_view,
	account_phone_view,
	account_email_view,
	account_skills_view,
	account_role_view,
	account_role_admin,
	document_add_global,
	label_public_create,
	label_public_admin,
	system_project_create,
	system_admin,
	service_desk,
	queries_view,
	account_modify_own_timezone_dateformat,
	review,
	allow_comment_subscription,
	api_permission,
	only_api_permission
	;

	@Override
	public int bit() {
		return (1 << this.ordinal());
	}
	@Override
	public int set(int bitmask) {
		return bitmask | bit();
	}
	@Override
	public int clear(int bitmask) {
		return bitmask & ~bit();
	}
	@Override
	public int set(int bitmask, boolean is_set) {
		return is_set ? set(bitmask) : clear(bitmask);
	}
	@Override
	public boolean check(int bitmask) {
		return (bitmask & bit()) != 0;
	}

}

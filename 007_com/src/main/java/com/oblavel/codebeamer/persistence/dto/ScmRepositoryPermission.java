package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;

/**
 * The source code repository permissions.
 * The order of the enum value determines the bit number itself.
 */
public enum ScmRepositoryPermission implements EntityPermission<ScmRepositoryDto> {
	/**
	 * The position of each value fixes its bit, e.g. scm_repository_browse is 1 << 13 = 8192.
	 * Inserting, removing or reordering values shifts every later bit, so add new values only at
	 * the end.
	 */
	scm_repository_view_changeset,
	scm_repository_update_changeset,
	scm_repository_mass_edit_changeset,
	scm_repository_close_changeset,
	scm_repository_delete_changeset,
	scm_repository_changeset_history_view,
	scm_repository_changeset_attachment_view,
	scm_repository_changeset_attachment_edit,
	scm_repository_changeset_subscribe,
	scm_repository_changeset_subscribe_others,
	scm_repository_subscribe_others,
	scm_repository_subscribers_view,
	scm_repository_admin,
	scm_repository_browse,
	scm_repository_push,
	scm_repository_clone,
	scm_repository_fork,
	scm_repository_update_changeset_own,
	scm_repository_create_remote_branch,
	;

	@Override
	public int bit() {
		// Only ordinals 0 to 31 give distinct bits. Java uses just the low five bits of the shift,
		// so ordinal 32 would give 1 again.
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
	public int set(int bitmask, boolean isSet) {
		return isSet ? set(bitmask) : clear(bitmask);
	}

	@Override
	public boolean check(int bitmask) {
		return (bitmask & bit()) != 0;
	}

	/**
	 * Permission mask for project admins: every repository permission.
	 */
	public static int getProjectAdminAccess() {
		// With 19 values this gives 2^19 - 1 = 524287.
		int result = 0;
		for (ScmRepositoryPermission permission : values()) {
			result = permission.set(result);
		}
		return result;
	}

	/**
	 * Normalizes a mask so that no permission survives without the permissions it depends on.
	 */
	public static int checkDependencies(int permissions) {
		// Without browsing the repository nothing else is meaningful.
		if (!scm_repository_browse.check(permissions)) {
			return 0;
		}
		// Only scm_repository_update_changeset counts here; scm_repository_update_changeset_own
		// does not keep these three.
		if (!scm_repository_update_changeset.check(permissions)) {
			permissions = scm_repository_mass_edit_changeset.clear(permissions);
			permissions = scm_repository_close_changeset.clear(permissions);
			permissions = scm_repository_delete_changeset.clear(permissions);
		}
		if (!scm_repository_changeset_attachment_view.check(permissions)) {
			permissions = scm_repository_changeset_attachment_edit.clear(permissions);
		}
		if (!scm_repository_changeset_subscribe.check(permissions)) {
			permissions = scm_repository_changeset_subscribe_others.clear(permissions);
		}
		// Pushing and forking need a clone of the repository.
		if (!scm_repository_clone.check(permissions)) {
			// E.g. browse and push without clone, 8192 | 16384 = 24576, becomes 8192.
			permissions = scm_repository_push.clear(permissions);
			permissions = scm_repository_fork.clear(permissions);
		}
		return permissions;
	}
}

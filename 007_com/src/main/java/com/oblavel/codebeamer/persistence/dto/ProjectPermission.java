package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;

/**
 * Includes all the permission fields of the {@link ProjectDto} entity.
 * Each permission is represented by the bit at its ordinal position in a permission bitmask.
 */
public enum ProjectPermission implements EntityPermission<ProjectDto> {
	/**
	 * Each constant's ordinal is its bit position, so inserting or reordering constants changes
	 * stored bitmasks; 25 bits fit in an int.
	 */
	wiki_space_view, // 0
	document_view, // 1
	document_view_history, // 2
	document_add, // 3
	document_unpack, // 4
	document_subscribe, // 5
	document_subscribe_others, // 6
	document_subscribers_view, // 7
	tracker_view, // 8
	tracker_admin, // 9
	tracker_report, // 10
	cmdb_view, // 11
	cmdb_admin, // 12
	baseline_view, // 13
	baseline_admin, // 14
	@Deprecated
	chat_view, // 15
	scm_view, // 16
	scm_admin, // 17
	members_view, // 18
	members_admin, // 19
	member_role_view, // 20
	@Deprecated
	member_role_admin, // 21
	project_admin, // 22
	branch_view, // 23
	branch_admin, // 24
	forum_admin; // 25

	/**
	 * @return 1 <<  the ordinal of the enum
	 */
	@Override
	public int bit() {
		return 1 << ordinal();
	}

	/**
	 * @return the given bitmask plus this permission bit set.
	 */
	@Override
	public int set(final int bitmask) {
		return bitmask | bit();
	}

	/**
	 * @return the given bitmask with this permission bit cleared.
	 */
	@Override
	public int clear(final int bitmask) {
		return bitmask & ~bit();
	}

	/**
	 * @param is_set flag
	 * @return the given bitmask with this permission bit set or cleared (depending the given flag).
	 */
	@Override
	public int set(final int bitmask, final boolean is_set) {
		return (is_set ? set(bitmask) : clear(bitmask));
	}

	/**
	 * @return true if the bitmask matches to the set bit of the enum entry.
	 */
	@Override
	public boolean check(final int bitmask) {
		return ((bitmask & bit()) != 0);
	}

	/**
	 * Maintain the right semantics of the permission bitmask, clear all dependencies of the
	 * given permission bits in the group bitmask.
	 *
	 * @param bitmask
	 * @return the modified bitmask supposed to be semantically right
	 */
	public static int checkDependencies(int bitmask) {
		// Subscribe, subscriber list and history need either wiki or document view.
		if (!wiki_space_view.check(bitmask) && !document_view.check(bitmask)) {
			bitmask = document_subscribe.clear(bitmask);
			bitmask = document_subscribers_view.clear(bitmask);
			bitmask = document_view_history.clear(bitmask);
		}

		// Clearing document_add here also drives the document_add check below, so this step must
		// run before it.
		if (!document_view.check(bitmask)) {
			bitmask = document_add.clear(bitmask);
			bitmask = baseline_view.clear(bitmask);
		}

		if (!document_add.check(bitmask)) {
			bitmask = document_unpack.clear(bitmask);
			bitmask = baseline_admin.clear(bitmask);
		}
		// Runs after the first block, which may already have cleared document_subscribe.
		if (!document_subscribe.check(bitmask)) {
			bitmask = document_subscribe_others.clear(bitmask);
		}

		if (!tracker_view.check(bitmask)) {
			bitmask = tracker_admin.clear(bitmask);
		}

		if (!cmdb_view.check(bitmask)) {
			bitmask = cmdb_admin.clear(bitmask);
		}

		// clear scm admin rights if scm view rights are cleared
		if (!scm_view.check(bitmask)) {
			bitmask = scm_admin.clear(bitmask);
		}

		// remove admin access of the project members if the members cannot be viewed
		if (!members_view.check(bitmask)) {
			bitmask = members_admin.clear(bitmask);
		}

		// Branch view needs tracker or cmdb view and must run after those blocks and before the
		// branch_admin check.
		if (!cmdb_view.check(bitmask) && !tracker_view.check(bitmask)) {
			bitmask = branch_view.clear(bitmask);
		}

		if (!branch_view.check(bitmask)) {
			bitmask = branch_admin.clear(bitmask);
		}

		return bitmask;
	}
}

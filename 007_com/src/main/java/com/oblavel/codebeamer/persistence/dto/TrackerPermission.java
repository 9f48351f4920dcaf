/*
 * Defines the tracker permissions as one bit each in an int mask, with the bit number equal to the
 * constant's position, and offers set, clear and test operations on such masks. checkDependencies
 * normalises a mask so that permissions which need others are dropped or implied.
 * getProjectAdminAccess builds a fixed mask made mostly of view and subscribe bits.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;

/**
 * The tracker permissions.
 * The order of the enum value determines the bit number itself.
 */
public enum TrackerPermission implements EntityPermission<TrackerDto> {
	/**
	 * Bit values follow declaration order: this one is 1, issue_edit_not_own 2, issue_view 4, and
	 * so on up to branch_merge at 1 << 24. Inserting or reordering constants changes the meaning
	 * of every stored mask.
	 */
	issue_view_not_own,
	issue_edit_not_own,
	issue_view,
	issue_add,
	issue_edit,
	issue_mass_edit,
	issue_close,
	issue_delete,
	issue_history_view,
	issue_escalation_view,
	issue_attachment_view,
	issue_comment_add,
	issue_attachment_add,
	issue_attachment_edit,
	issue_attachment_edit_own,
	issue_subscribe,
	issue_subscribe_others,
	tracker_subscribe,
	tracker_subscribe_others,
	tracker_subscribers_view,
	admin_public_view,
	issue_association_view,
	issue_association_edit,
	issue_suspected_merge,
	branch_merge,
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

	/**
	 * Permission mask for project admins.
	 */
	public static int getProjectAdminAccess() {
		return issue_view.bit()
				| issue_view_not_own.bit()
				| issue_history_view.bit()
				| issue_escalation_view.bit()
				| issue_attachment_view.bit()
				| issue_subscribe.bit()
				| issue_subscribe_others.bit()
				| tracker_subscribe.bit()
				| tracker_subscribe_others.bit()
				| tracker_subscribers_view.bit()
				| admin_public_view.bit()
				| issue_association_view.bit()
				| issue_suspected_merge.bit()
				| branch_merge.bit()
				;
	}

	/**
	 * Returns 0 when neither view permission is present. Otherwise the order of steps matters:
	 * issue_view_not_own implies issue_view, and issue_edit_not_own implies issue_edit before the
	 * edit check runs, so that check cannot strip it again. Example: input 1 (issue_view_not_own
	 * only) becomes 1 | 4 = 5. Input 6 (issue_edit_not_own and issue_view) loses bit 2 because
	 * issue_view_not_own is missing, leaving 4.
	 */
	public static int checkDependencies(int permissions) {
    	if (!issue_view.check(permissions) && !issue_view_not_own.check(permissions)) {
    		permissions = 0;
    	} else {
    		if (!issue_view_not_own.check(permissions)) {
    			permissions = admin_public_view.clear(permissions);
    			permissions = issue_edit_not_own.clear(permissions);
    		} else {
    			permissions = issue_view.set(permissions);
    		}
    		if (issue_edit_not_own.check(permissions)) {
    			permissions = issue_edit.set(permissions);
    		}
    		if (!issue_edit.check(permissions)) {
    			permissions = issue_edit_not_own.clear(permissions);
    			permissions = issue_mass_edit.clear(permissions);
    			permissions = issue_close.clear(permissions);
    			permissions = issue_delete.clear(permissions);
    		}
    		if (!issue_subscribe.check(permissions)) {
    			permissions = issue_subscribe_others.clear(permissions);
    		}
    		if (!tracker_subscribe.check(permissions)) {
    			permissions = tracker_subscribe_others.clear(permissions);
    		}
    		// Without attachment view, commenting and attachment editing are also removed. With
    		// attachment view, issue_attachment_edit survives only alongside
    		// issue_attachment_edit_own.
    		if (!issue_attachment_view.check(permissions)) {
    			permissions = issue_comment_add.clear(permissions);
    			permissions = issue_attachment_edit.clear(permissions);
    			permissions = issue_attachment_edit_own.clear(permissions);
    		} else if (!issue_attachment_edit_own.check(permissions)) {
    			permissions = issue_attachment_edit.clear(permissions);
    		}
    		if (!issue_association_view.check(permissions)) {
    			permissions = issue_association_edit.clear(permissions);
    		}
    		if (!issue_add.check(permissions)) {
				permissions = branch_merge.clear(permissions);
			}
    	}
    	return permissions;
    }

    /**
     * Prints each permission name with its bit value, followed by the project admin mask.
     */
    public static void main(String[] args) {
    	for (TrackerPermission p : values()) {
        	System.out.println(p.name() + ": " + p.bit());
    	}
    	System.out.println("Project Admin: " + getProjectAdminAccess());
    }
}

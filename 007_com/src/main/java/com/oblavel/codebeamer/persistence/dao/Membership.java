package com.oblavel.codebeamer.persistence.dao;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Multiple roles and the effective permission mask in one project or entity.
 * A user might have any number of roles in the project/entity, or no roles at all.
 *
 */
public class Membership implements Cloneable {

	/**
	 * Bits are only ever added by add, never cleared, so the mask is the union of the permissions
	 * of all added roles.
	 */
	private int permissions = 0;
	/**
	 * Starts as the shared immutable empty set; add swaps in a TreeSet before the first insert, so
	 * it never writes into the empty set.
	 */
	private Set<Integer> roleIds = Collections.emptySet();

	public Membership() {
	}

	public Membership(Set<Integer> roleIds, int permissions) {
		super();
		this.roleIds = roleIds;
		this.permissions = permissions;
	}

	@Override
	protected Membership clone() {
		// The shallow clone would share the roleIds set, so a non-empty set is copied to keep
		// roles added to the copy out of the original.
		Membership copy = null;

		try {
			copy = (Membership) super.clone();
		} catch (CloneNotSupportedException ex) {
			// should not be thrown at all
			copy = new Membership(roleIds, permissions);
		}

		if (!copy.roleIds.isEmpty()) {
			copy.roleIds = new TreeSet<Integer>(copy.roleIds);
		}

		return copy;
	}

	/**
	 * Returns a bit mask of permissions
	 */
	public int getPermissions() {
		return permissions;
	}

	/**
	 * Returns available role ids as provided by the database. If no permission flags are given, then the permission flags were (or should have been)
	 * re-calculated and this set is not guaranteed to provide role information according to specific permission flags
	 * @return Role id set
	 */
	public Set<Integer> getRoleIds() {
		return roleIds;
	}

	/**
	 * Adds a role and the additional permissions its gives
	 */
	public void add(Integer roleId, Integer rolePerms) {
		// A null role is ignored, and its permissions are ignored with it.
		if (roleId == null)
			return;

		// An empty set may be the immutable default or a caller's unmodifiable set, so it is
		// swapped for a mutable TreeSet first.
		if (roleIds.isEmpty()) {
			roleIds = new TreeSet<Integer>();
		}

		roleIds.add(roleId);
		if (rolePerms != null) {
			// OR-ing the bits makes repeated or overlapping roles harmless: adding a role with 0x4
			// to a mask of 0x3 gives 0x7.
			permissions |= rolePerms;
		}
	}

	public void freeze() {
		// do  nothing by default
	}
}

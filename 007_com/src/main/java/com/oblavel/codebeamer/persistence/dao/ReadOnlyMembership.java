/*
 * Wraps a membership's role ids in an unmodifiable view and rejects add, while clone hands back an
 * ordinary mutable Membership.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class ReadOnlyMembership extends Membership implements ReadOnlyDto {

	public ReadOnlyMembership(Set<Integer> roleIds, int permissions) {
		super(roleIds != null && roleIds.size() > 0 ? Collections.unmodifiableSet(roleIds) : Collections.<Integer> emptySet(), permissions);
	}

	public ReadOnlyMembership(Membership membership) {
		// A null membership yields no roles and a permission mask of 0.
		this(membership != null ? membership.getRoleIds() : null, membership != null ? membership.getPermissions() : 0);
	}

	@Override
	public Membership clone() {
		// Copying into a TreeSet lets roles be added to the returned copy.
		return new Membership(new TreeSet<Integer>(getRoleIds()), getPermissions());
	}

	@Override
	public void add(Integer roleId, Integer rolePerms) {
		throw new UnsupportedOperationException("ReadOnlyMembership.add()");
	}

}

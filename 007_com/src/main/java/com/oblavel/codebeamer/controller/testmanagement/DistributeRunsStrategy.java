/*
 * Turns a tracker item's assignees into a set of assignee lists, one list per run to create, with
 * one enum constant per distribution mode. Each constant implements distribute, and the two
 * parallel modes share expand, which wraps every assignee in its own single-element list. All
 * three modes build a LinkedHashSet, so lists come out in insertion order and lists whose elements
 * compare equal collapse into one.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Enum for generalized multi-assigned handling.
 */
public enum DistributeRunsStrategy {
	/** One single run for shared between multi-assigned items.*/
	sharedBetweenMembers {
		@Override
		@SuppressWarnings("unchecked")
		public Set<List<? extends NamedDto>> distribute(final UserDto user, final TrackerItemDto item) {
			// A null assignee list yields an empty set; otherwise the whole list becomes the
			// single entry, so [A, B] gives {[A, B]}.
			final List<? extends NamedDto> assignedTo = item.getAssignedTo();
			final Set<List<? extends NamedDto>> distributed = new LinkedHashSet<List<? extends NamedDto>>();
			if (assignedTo != null) {
				distributed.add(assignedTo);
			}
			return distributed;
		}
	},
	/** Parallel runs for each multi-assigned roles, groups or specific members.*/
	parallelBetweenMembersOrRoles {
		@Override
		public Set<List<? extends NamedDto>> distribute(final UserDto user, final TrackerItemDto item) {
			// Roles and groups are kept as they are, so [A, RoleX] gives {[A], [RoleX]}.
			final List<? extends NamedDto> assignedTo = item.getAssignedTo();
			return expand(assignedTo);
		}
	},
	/** Parallel runs for each multi-assigned most specific members.*/
	parallelBetweenMembersOnly {
		// Declared inside this constant's body, so only this constant's distribute can log with
		// it.
		private final Logger logger = Logger.getLogger(DistributeRunsStrategy.class);
		@Override
		public Set<List<? extends NamedDto>> distribute(final UserDto user, final TrackerItemDto item) {
			final List<? extends NamedDto> assignedTo = item.getAssignedTo();
			if (logger.isDebugEnabled()) {
				logger.debug("Expanding assigned Roles/Groups to individual users:<" + assignedTo + '>');
			}
			final Set<List<? extends NamedDto>> distributed = new LinkedHashSet<List<? extends NamedDto>>();
			final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			// Roles and groups are resolved into concrete users through the field handler, and the
			// result may be null.
			final Set<UserDto> assignedToUsers = fieldHandler.resolveItemMemberFieldUsers(user, item, 5, null, false, true);
			if (logger.isDebugEnabled()) {
				logger.debug("Expanded user list:" + assignedToUsers);
			}
			if (assignedToUsers != null) {
				// Each resolved user becomes its own single-element entry, in the iteration order
				// of the returned set.
				distributed.addAll(expand(assignedToUsers));
			}
			return distributed;
		}
	};

	/**
	 * The strategy.
	 */
	public abstract Set<List<? extends NamedDto>> distribute(final UserDto user, final TrackerItemDto item);


	/**
	 * Utility method for expanding list of objects to singleton lists.
	 */
	protected Set<List<? extends NamedDto>> expand(final Collection<? extends NamedDto> assignedTo) {
		// A null collection gives an empty set; an assignee that appears twice adds an equal
		// single-element list, so only one entry remains.
		final Set<List<? extends NamedDto>> distributed = new LinkedHashSet<List<? extends NamedDto>>();
		if (assignedTo != null) {
			for (NamedDto userOrRole : assignedTo) {
				distributed.add(Arrays.asList(userOrRole));
			}
		}
		return distributed;
	}

}

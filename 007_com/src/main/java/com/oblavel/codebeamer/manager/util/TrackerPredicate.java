/*
 * Filters trackers on an optional project id, an optional set of tracker ids, and optional tracker
 * types and permissions parsed from a comma-separated qualifier. Every condition that is set must
 * hold, and null or empty ones are skipped. Permissions are checked through the entity cache of
 * the current session user. An optional flag also rejects branch trackers when types are given.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.EnumSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class TrackerPredicate implements FilterPredicate<TrackerDto> {

	private Integer projectId;

	private Set<Integer> trackerIds;

	private Set<TrackerTypeDto> trackerTypes;

	private EnumSet<TrackerPermission> permissions;

	private boolean checkBranchrestrictions;

	public TrackerPredicate(Set<Integer> trackerIds) {
		super();
		this.trackerIds = trackerIds;
	}

	/**
	 * Each trimmed, non-empty token is tried first as a tracker type name and then as a permission
	 * name, and a token that matches neither is dropped, so " X, ,Y " yields only the tokens X and
	 * Y.
	 */
	public TrackerPredicate(Integer projectId, String qualifier) {
		super();
		this.projectId = projectId;
		if (StringUtils.isNotBlank(qualifier)) {
			StringTokenizer parser = new StringTokenizer(qualifier, ",");
			String token;
			while (parser.hasMoreTokens()) {
				if ((token = StringUtils.trimToNull(parser.nextToken())) != null) {
					TrackerTypeDto trackerType = TrackerTypeDto.valueOf(token);
					if (trackerType != null) {
						if (trackerTypes == null) {
							trackerTypes = new TreeSet<TrackerTypeDto>();
						}
						trackerTypes.add(trackerType);
					} else try {
						TrackerPermission permission = TrackerPermission.valueOf(token);
						if (permission != null) {
							if (permissions == null) {
								// The set is created from the first permission found, and later
								// permissions are added to it.
								permissions = EnumSet.of(permission);
							} else {
								permissions.add(permission);
							}
						}
					} catch (Throwable ignore) {
						// token is neither a tracker type nor a permission
					}
				}
			}
		}
	}

	@Override
	public boolean evaluate(Object object) {
		return object instanceof TrackerDto && apply((TrackerDto)object);
	}

	@Override
	public boolean apply(TrackerDto tracker) {
		// Because && binds tighter than ||, the branch restriction applies only when tracker types
		// are set and the tracker matches one of them.
		return tracker != null &&
			(projectId == null  || (tracker.getProject() != null && projectId.equals(tracker.getProject().getId()))) &&
			(trackerIds == null || trackerIds.isEmpty() || (tracker.getId() != null && trackerIds.contains(tracker.getId()))) &&
			(trackerTypes == null || trackerTypes.isEmpty() || tracker.isA(trackerTypes) && (!checkBranchrestrictions || !tracker.isBranch())) &&
			(permissions == null || permissions.isEmpty() || hasPermission(tracker, permissions));
	}

	/**
	 * Use {@link EntityCache} of the current session user to check whether
	 * the user has the specified {@code permissions} in the {@code tracker}.
	 *
	 * @param tracker the tracker to check
	 * @param permissions any permissions of interest
	 * @return the result of the permission check, or true if there is no
	 *   session user
	 */
	protected static boolean hasPermission(TrackerDto tracker, EnumSet<TrackerPermission> permissions) {
		// With no session, no session user or no entity cache, the check passes, so the permission
		// condition then accepts every tracker.
		SessionCache session = SessionCache.getInstance();
		UserDto user = session != null ? session.getUser() : null;
		EntityCache cache = user != null ? session.getEntityCache(user) : null;
		return cache == null || cache.hasPermission(tracker, permissions);
	}

	public boolean isCheckBranchrestrictions() {
		return checkBranchrestrictions;
	}

	/**
	 * Read only by apply: when true, branch trackers fail the tracker type condition.
	 */
	public void setCheckBranchrestrictions(boolean checkBranchrestrictions) {
		this.checkBranchrestrictions = checkBranchrestrictions;
	}

}

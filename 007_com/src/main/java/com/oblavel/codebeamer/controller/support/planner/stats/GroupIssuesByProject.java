/*
 * Groups tracker items by their project and compares projects by name, ignoring case. Issues
 * without a project are counted under a shared placeholder with id -1 and name "--". The predicate
 * selects issues whose project name equals the filter.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Backend to group list of tracker items by Project.
 */
public class GroupIssuesByProject extends GroupIssuesBy<ProjectDto> {

	/**
	 * One placeholder instance is shared by every grouper of this type and serves as the key for
	 * project-less issues.
	 */
	public static ProjectDto Null = new ProjectDto();
	static {
		Null.setId(-1);
		Null.setName("--");
	}

	public GroupIssuesByProject() {

	}

	public GroupIssuesByProject(UserDto user) {
		this.user = user;
	}

	@Override
	public List<ProjectDto> getGroups(TrackerItemDto issue) {
		if (issue.getProject() == null)
			return null;
		return Arrays.asList(issue.getProject());
	}

	@Override
	protected ProjectDto getNullValue() {
		return Null;
	}

	@Override
	public Comparator<ProjectDto> getComparator(boolean forSorting) {
		// The forSorting flag is ignored; both the totals map and the groups list use this order.
		return new Comparator<ProjectDto>() {

			@Override
			public int compare(ProjectDto o1, ProjectDto o2) {
				// Projects whose names differ only in case compare equal, so they share one entry
				// in the totals map.
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
	}

	@Override
	public Predicate<TrackerItemDto> createIssueMatchPredicate(final String filter) {
		return new Predicate<TrackerItemDto>() {

			@Override
			public boolean apply(@Nullable TrackerItemDto issue) {
				// A null filter matches every issue.
				if (filter == null)
					return true;
				// Issues without a project match only the filter "--", the placeholder's name.
				if (issue.getProject() == null) {
					if (filter.equals(getNullValue().getName())) {
						return true;
					}
				} else {
					if (filter.equals(issue.getProject().getName())) {
						return true;
					}
				}

				return false;
			}
		};
	}

}

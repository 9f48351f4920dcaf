package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReviewGroupResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * How review results are grouped. Every constant falls back to DEFAULT_GROUP, so resolve never
 * returns null.
 */
public enum ReviewGrouping {

	None() {

		@Override
		public String getGroupName(NamedDto group) {
			return DEFAULT_GROUP.getName();
		}

		@Override
		public Integer getGroupId(ReviewGroupResultDto group) {
			return DEFAULT_GROUP.getId();
		}

		@Override
		public NamedDto resolve(EntityCache entityCache, Integer id) {
			return DEFAULT_GROUP;
		}

	},

	Project() {

		@Override
		public String getGroupName(NamedDto group) {
			// The cast requires resolve's result; a DEFAULT_GROUP passed here keeps its own name.
			if (!(group instanceof ProjectDto)) {
				return group.getName();
			}
			ProjectDto project = (ProjectDto) group;
			return project.getName();
		}

		@Override
		public Integer getGroupId(ReviewGroupResultDto group) {
			return group.getProjectId();
		}

		@Override
		public NamedDto resolve(EntityCache entityCache, Integer id) {
			NamedDto result = entityCache.getProject(id);
			if (result == null) {
				result = DEFAULT_GROUP;
			}
			return result;
		}

	},

	ProjectAndTracker() {

		@Override
		public String getGroupName(NamedDto group) {
			// Expects a TrackerDto with a project set; the name reads as "project - tracker".
			if (!(group instanceof TrackerDto)) {
				return group.getName();
			}
			TrackerDto tracker = (TrackerDto) group;
			return tracker.getProject().getName() + " - " + tracker.getName();
		}

		@Override
		public Integer getGroupId(ReviewGroupResultDto group) {
			return group.getTrackerId();
		}

		@Override
		public NamedDto resolve(EntityCache entityCache, Integer id) {
			NamedDto result = entityCache.getTracker(id);
			if (result == null) {
				result = DEFAULT_GROUP;
			}
			return result;
		}

	};

	/**
	 * The shared fallback group with id 0, used when no group applies or the entity is not found.
	 */
	private static final NamedDto DEFAULT_GROUP = new NamedDto(0, "Default Group");

	/**
	 * Returns the name of the group.
	 *
	 * @param group
	 *          a group
	 * @return the name of the group
	 */
	public abstract String getGroupName(final NamedDto group);

	/**
	 * Returns the id of the group.
	 *
	 * @param group
	 *          a materialized group
	 * @return the id of the group
	 */
	public abstract Integer getGroupId(final ReviewGroupResultDto group);

	/**
	 * Returns the group for the specified id.
	 *
	 * @param entityCache
	 *          an entity cache
	 * @param id
	 *          an id of a group
	 * @return the group for the id
	 */
	public abstract NamedDto resolve(final EntityCache entityCache, final Integer id);

}

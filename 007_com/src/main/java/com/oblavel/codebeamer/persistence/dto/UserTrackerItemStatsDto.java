/*
 * Holds a user's item statistics in four buckets, each a UserProjectItemStatsDto, plus a separate
 * approved count. The buckets are filled from a per-field map through setStats or directly through
 * the setters. The add method merges another instance into this one, bucket by bucket. The many
 * int getters each read one count from one bucket and return 0 when that bucket is unset, so
 * callers need no null checks.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

@Deprecated
public class UserTrackerItemStatsDto implements BaseDto {

	/**
	 * All items.
	 */
	private UserProjectItemStatsDto all;

	/**
	 * Items that the user is assigned to.
	 */
	private UserProjectItemStatsDto assigned;

	/**
	 * Items submitted by the user.
	 */
	private UserProjectItemStatsDto submitted;

	/**
	 * Items supervised by the user.
	 */
	private UserProjectItemStatsDto supervised;

	/**
	 * Number of approved items from all items.
	 */
	private int allApproved;

	/**
	 * Creates an empty DTO.
	 */
	public UserTrackerItemStatsDto() {
	}

	/**
	 * Creates a new DTO with the given statistic.
	 *
	 * @param statsPerField item statistic per field
	 */
	public UserTrackerItemStatsDto(Map<Integer, UserItemStatsDto> statsPerField) {
		// Passes a null project, so every bucket is built without project context; a null map
		// leaves all buckets null and every count getter returning 0.
		setStats(null, statsPerField);
	}

	public UserProjectItemStatsDto getAllStats() {
		return all;
	}

	public void setAllStats(UserProjectItemStatsDto all) {
		this.all = all;
	}

	public UserProjectItemStatsDto getAssignedStats() {
		return assigned;
	}

	public void setAssignedStats(UserProjectItemStatsDto assigned) {
		this.assigned = assigned;
	}

	public UserProjectItemStatsDto getSubmittedStats() {
		return submitted;
	}

	public void setSubmittedStats(UserProjectItemStatsDto submitted) {
		this.submitted = submitted;
	}

	public UserProjectItemStatsDto getSupervisedStats() {
		return supervised;
	}

	public void setSupervisedStats(UserProjectItemStatsDto supervised) {
		this.supervised = supervised;
	}

	/**
	 * Each count getter follows this pattern: a null bucket gives 0, otherwise the matching count
	 * of that bucket, e.g. an empty DTO returns 0 for getAll and getSupervisedToday alike.
	 */
	public int getAll() {
		return all == null ? 0 : all.getTotal();
	}

	/**
	 * @return number of items with approval status Approved.
	 */
	public int getAllApproved() {
		// Not derived from the all bucket; only setAllApproved and add change it, so setStats
		// leaves it as it was.
		return allApproved;
	}

	public void setAllApproved(int allApproved) {
		this.allApproved = allApproved;
	}

	public int getAllOverdue() {
		return all == null ? 0 : all.getOverdue();
	}

	public int getAllToday() {
		return all == null ? 0 : all.getToday();
	}

	public int getAllTodayAndOverdue() {
		return all == null ? 0 : all.getTodayAndOverdue();
	}

	public int getAllTomorrow() {
		return all == null ? 0 : all.getTomorrow();
	}

	public int getAllNext7Days() {
		return all == null ? 0 : all.getNext7Days();
	}

	public int getAllNext7DaysAndOverdue() {
		return all == null ? 0 : all.getNext7DaysAndOverdue();
	}

	public int getAllCurrentMonth() {
		return all == null ? 0 : all.getCurrentMonth();
	}

	public int getAssigned() {
		return assigned == null ? 0 : assigned.getTotal();
	}

	public int getAssignedOverdue() {
		return assigned == null ? 0 : assigned.getOverdue();
	}

	public int getAssignedToday() {
		return assigned == null ? 0 : assigned.getToday();
	}

	public int getAssignedTodayAndOverdue() {
		return assigned == null ? 0 : assigned.getTodayAndOverdue();
	}

	public int getAssignedTomorrow() {
		return assigned == null ? 0 : assigned.getTomorrow();
	}

	public int getAssignedNext7Days() {
		return assigned == null ? 0 : assigned.getNext7Days();
	}

	public int getAssignedNext7DaysAndOverdue() {
		return assigned == null ? 0 : assigned.getNext7DaysAndOverdue();
	}

	public int getAssignedCurrentMonth() {
		return assigned == null ? 0 : assigned.getCurrentMonth();
	}

	public int getSubmitted() {
		return submitted == null ? 0 : submitted.getTotal();
	}

	public int getSubmittedOverdue() {
		return submitted == null ? 0 : submitted.getOverdue();
	}

	public int getSubmittedToday() {
		return submitted == null ? 0 : submitted.getToday();
	}

	public int getSubmittedTodayAndOverdue() {
		return submitted == null ? 0 : submitted.getTodayAndOverdue();
	}

	public int getSubmittedTomorrow() {
		return submitted == null ? 0 : submitted.getTomorrow();
	}

	public int getSubmittedNext7Days() {
		return submitted == null ? 0 : submitted.getNext7Days();
	}

	public int getSubmittedNext7DaysAndOverdue() {
		return submitted == null ? 0 : submitted.getNext7DaysAndOverdue();
	}

	public int getSubmittedCurrentMonth() {
		return submitted == null ? 0 : submitted.getCurrentMonth();
	}

	public int getSupervised() {
		return supervised == null ? 0 : supervised.getTotal();
	}

	public int getSupervisedOverdue() {
		return supervised == null ? 0 : supervised.getOverdue();
	}

	public int getSupervisedToday() {
		return supervised == null ? 0 : supervised.getToday();
	}

	public int getSupervisedTodayAndOverdue() {
		return supervised == null ? 0 : supervised.getTodayAndOverdue();
	}

	public int getSupervisedTomorrow() {
		return supervised == null ? 0 : supervised.getTomorrow();
	}

	public int getSupervisedNext7Days() {
		return supervised == null ? 0 : supervised.getNext7Days();
	}

	public int getSupervisedNext7DaysAndOverdue() {
		return supervised == null ? 0 : supervised.getNext7DaysAndOverdue();
	}

	public int getSupervisedCurrentMonth() {
		return supervised == null ? 0 : supervised.getCurrentMonth();
	}

	/**
	 * Looks up map keys 0, 5, 6 and 32 for the all, assigned, submitted and supervised buckets in
	 * that order; an absent key makes get return null, which is handed on to the constructor as
	 * is.
	 */
	public void setStats(ProjectDto project, Map<Integer, UserItemStatsDto> statsPerField) {
		// A null map leaves the four buckets exactly as they were instead of clearing them.
		if (statsPerField != null) {
			all = new UserProjectItemStatsDto(project, statsPerField.get(Integer.valueOf(0)));
			assigned = new UserProjectItemStatsDto(project, statsPerField.get(Integer.valueOf(5)));
			submitted = new UserProjectItemStatsDto(project, statsPerField.get(Integer.valueOf(6)));
			supervised = new UserProjectItemStatsDto(project, statsPerField.get(Integer.valueOf(32)));
		}
	}

	/**
	 * Adds the specified stats.
	 *
	 * @param stats to add
	 */
	public void add(UserTrackerItemStatsDto stats) {
		// A null argument is ignored; otherwise each bucket is merged independently, so a null
		// bucket here is replaced by a new object built from the other's bucket, while a present
		// one accumulates it through add.
		if (stats != null) {
			if (all == null) {
				// Built through the constructor rather than by storing the other's reference, so
				// later add calls on this bucket go to a distinct object.
				all = new UserProjectItemStatsDto(stats.getAllStats());
			} else {
				all.add(stats.getAllStats());
			}

			if (assigned == null) {
				assigned = new UserProjectItemStatsDto(stats.getAssignedStats());
			} else {
				assigned.add(stats.getAssignedStats());
			}

			if (submitted == null) {
				submitted = new UserProjectItemStatsDto(stats.getSubmittedStats());
			} else {
				submitted.add(stats.getSubmittedStats());
			}

			if (supervised == null) {
				supervised = new UserProjectItemStatsDto(stats.getSupervisedStats());
			} else {
				supervised.add(stats.getSupervisedStats());
			}

			// The approved count is summed directly, e.g. 3 here plus 4 there leaves 7.
			allApproved += stats.getAllApproved();
		}
	}

	@Override
	public String toString() {
		// Lists the fields of the runtime object found by reflection, which is what the project
		// subclass embeds in its own output.
		return ReflectionToStringBuilder.toString(this);
	}

}

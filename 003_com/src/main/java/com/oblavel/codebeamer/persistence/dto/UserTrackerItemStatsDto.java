package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Class to hold the statistics about user's number of items in projects.
 */
public class UserTrackerItemStatsDto implements BaseDto {

	private UserProjectItemStatsDto all;

	private UserProjectItemStatsDto assigned;

	private UserProjectItemStatsDto submitted;

	private UserProjectItemStatsDto supervised;
	
	private int allApproved;

	public UserTrackerItemStatsDto() {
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
	 * Get the total number of items in all tracker status
	 */
	public int getAll() {
		// A missing stats set counts as zero so callers never need a null check.
		return all == null ? 0 : all.getTotal();
	}
	
	/**
	 * Get the number of approved items in all trackers
	 */
	public int getAllApproved() {
		return allApproved;
	}
	
	/**
	 * Set the number of approved items in all trackers
	 */
	public void setAllApproved(int allApproved) {
		this.allApproved = allApproved;
	}

	/**
	 * Get the total number of overdue items in all tracker status
	 */
	public int getAllOverdue() {
		return all == null ? 0 : all.getOverdue();
	}

	/**
	 * Get the total number of due TODAY items (planned end date is TODAY) in all tracker status
	 */
	public int getAllToday() {
		return all == null ? 0 : all.getToday();
	}

	/**
	 * Get the total number of due TODAY or overdue items (planned end date is TODAY or already passed) in all tracker status
	 */
	public int getAllTodayAndOverdue() {
		return all == null ? 0 : all.getTodayAndOverdue();
	}

	/**
	 * Get the total number of due TOMORROW items (planned end date is TOMORROW) in all tracker status
	 */
	public int getAllTomorrow() {
		return all == null ? 0 : all.getTomorrow();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS items (planned end date is within the next 7 days, today not included) in all tracker status
	 */
	public int getAllNext7Days() {
		return all == null ? 0 : all.getNext7Days();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS or overdue items (planned end date is within the next 7 days or already passed) in all tracker status
	 */
	public int getAllNext7DaysAndOverdue() {
		return all == null ? 0 : all.getNext7DaysAndOverdue();
	}

	/**
	 * Get the total number of due THIS MONTH in all tracker status
	 */
	public int getAllCurrentMonth() {
		return all == null ? 0 : all.getCurrentMonth();
	}
	
	/**
	 * Get the total number of assigned items in not closed status
	 */
	public int getAssigned() {
		return assigned == null ? 0 : assigned.getTotal();
	}

	/**
	 * Get the total number of overdue items in not closed status
	 */
	public int getAssignedOverdue() {
		return assigned == null ? 0 : assigned.getOverdue();
	}

	/**
	 * Get the total number of due TODAY items (planned end date is TODAY) in not closed status
	 */
	public int getAssignedToday() {
		return assigned == null ? 0 : assigned.getToday();
	}

	/**
	 * Get the total number of due TODAY or overdue items (planned end date is TODAY or already passed) in not closed status
	 */
	public int getAssignedTodayAndOverdue() {
		return assigned == null ? 0 : assigned.getTodayAndOverdue();
	}

	/**
	 * Get the total number of due TOMORROW items (planned end date is TOMORROW) in not closed status
	 */
	public int getAssignedTomorrow() {
		return assigned == null ? 0 : assigned.getTomorrow();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS items (planned end date is within the next 7 days, today not included) in not closed status
	 */
	public int getAssignedNext7Days() {
		return assigned == null ? 0 : assigned.getNext7Days();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS or overdue items (planned end date is within the next 7 days or already passed) in not closed status
	 */
	public int getAssignedNext7DaysAndOverdue() {
		return assigned == null ? 0 : assigned.getNext7DaysAndOverdue();
	}

	/**
	 * Get the total number of due THIS MONTH in not closed status
	 */
	public int getAssignedCurrentMonth() {
		return assigned == null ? 0 : assigned.getCurrentMonth();
	}

	/**
	 * Get the total number of submitted items
	 */
	public int getSubmitted() {
		return submitted == null ? 0 : submitted.getTotal();
	}

	/**
	 * Get the total number of overdue items
	 */
	public int getSubmittedOverdue() {
		return submitted == null ? 0 : submitted.getOverdue();
	}

	/**
	 * Get the total number of due TODAY items (planned end date is TODAY)
	 */
	public int getSubmittedToday() {
		return submitted == null ? 0 : submitted.getToday();
	}

	/**
	 * Get the total number of due TODAY or overdue items (planned end date is TODAY or already passed)
	 */
	public int getSubmittedTodayAndOverdue() {
		return submitted == null ? 0 : submitted.getTodayAndOverdue();
	}

	/**
	 * Get the total number of due TOMORROW items (planned end date is TOMORROW)
	 */
	public int getSubmittedTomorrow() {
		return submitted == null ? 0 : submitted.getTomorrow();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS items (planned end date is within the next 7 days, today not included)
	 */
	public int getSubmittedNext7Days() {
		return submitted == null ? 0 : submitted.getNext7Days();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS or overdue items (planned end date is within the next 7 days or already passed)
	 */
	public int getSubmittedNext7DaysAndOverdue() {
		return submitted == null ? 0 : submitted.getNext7DaysAndOverdue();
	}

	/**
	 * Get the total number of due THIS MONTH
	 */
	public int getSubmittedCurrentMonth() {
		return submitted == null ? 0 : submitted.getCurrentMonth();
	}

	/**
	 * Get the total number of supervised items in not closed status
	 */
	public int getSupervised() {
		return supervised == null ? 0 : supervised.getTotal();
	}

	/**
	 * Get the total number of overdue items in not closed status
	 */
	public int getSupervisedOverdue() {
		return supervised == null ? 0 : supervised.getOverdue();
	}

	/**
	 * Get the total number of due TODAY items (planned end date is TODAY) in not closed status
	 */
	public int getSupervisedToday() {
		return supervised == null ? 0 : supervised.getToday();
	}

	/**
	 * Get the total number of due TODAY or overdue items (planned end date is TODAY or already passed) in not closed status
	 */
	public int getSupervisedTodayAndOverdue() {
		return supervised == null ? 0 : supervised.getTodayAndOverdue();
	}

	/**
	 * Get the total number of due TOMORROW items (planned end date is TOMORROW) in not closed status
	 */
	public int getSupervisedTomorrow() {
		return supervised == null ? 0 : supervised.getTomorrow();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS items (planned end date is within the next 7 days, today not included) in not closed status
	 */
	public int getSupervisedNext7Days() {
		return supervised == null ? 0 : supervised.getNext7Days();
	}

	/**
	 * Get the total number of due NEXT 7 DAYS or overdue items (planned end date is within the next 7 days or already passed) in not closed status
	 */
	public int getSupervisedNext7DaysAndOverdue() {
		return supervised == null ? 0 : supervised.getNext7DaysAndOverdue();
	}

	/**
	 * Get the total number of due THIS MONTH in not closed status
	 */
	public int getSupervisedCurrentMonth() {
		return supervised == null ? 0 : supervised.getCurrentMonth();
	}

	/**
	 * Merges another user's stats into this one; a null argument is ignored and allApproved is
	 * summed directly.
	 */
	public void add(UserTrackerItemStatsDto stats) {
		if (stats != null) {
			if (all == null) {
				// Creates a copy instead of keeping the other object's set, so later adds never
				// modify the argument; a null set in the argument becomes an all-zero set here.
				all = new UserProjectItemStatsDto(stats.getAllStats());
			} else {
				// Adding a null set leaves these counters unchanged.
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
			allApproved += stats.getAllApproved();
		}
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}

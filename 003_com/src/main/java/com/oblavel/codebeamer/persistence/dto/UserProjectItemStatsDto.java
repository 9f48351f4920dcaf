/*
 * Counts a user's items in one project, with a total and one counter for each bucket named by the
 * fields. All eight counters are ints that start at 0. They are either set one by one or summed
 * field by field through add, so several instances can be merged into a running total. The copy
 * constructor reuses add on a new, zeroed instance.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Class to hold the statistics about user's number of items in projects.
 */
public class UserProjectItemStatsDto implements ProjectAwareDto {

	private ProjectDto project;

	private int total;

	private int overdue;

	private int today;

	private int todayAndOverdue;

	private int tomorrow;

	private int next7Days;

	private int next7DaysAndOverdue;

	private int currentMonth;

	public UserProjectItemStatsDto() {
	}

	/**
	 * All counters start at 0, so adding the source gives an exact copy of its counts. A null
	 * source leaves project null and every count at 0.
	 */
	public UserProjectItemStatsDto(UserProjectItemStatsDto stats) {
		if (stats != null) {
			setProject(stats.getProject());
			add(stats);
		}
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int all) {
		this.total = all;
	}

	public int getOverdue() {
		return overdue;
	}

	public void setOverdue(int overdue) {
		this.overdue = overdue;
	}

	public int getToday() {
		return today;
	}

	public void setToday(int today) {
		this.today = today;
	}

	public int getTodayAndOverdue() {
		return todayAndOverdue;
	}

	public void setTodayAndOverdue(int todayAndOverdue) {
		this.todayAndOverdue = todayAndOverdue;
	}

	public int getTomorrow() {
		return tomorrow;
	}

	public void setTomorrow(int tomorrow) {
		this.tomorrow = tomorrow;
	}

	public int getNext7Days() {
		return next7Days;
	}

	public void setNext7Days(int next7Days) {
		this.next7Days = next7Days;
	}

	public int getNext7DaysAndOverdue() {
		return next7DaysAndOverdue;
	}

	public void setNext7DaysAndOverdue(int next7DaysAndOverdue) {
		this.next7DaysAndOverdue = next7DaysAndOverdue;
	}

	public int getCurrentMonth() {
		return currentMonth;
	}

	public void setCurrentMonth(int currentMonth) {
		this.currentMonth = currentMonth;
	}

	/**
	 * Sums each of the eight counters; for example, a total of 3 plus a total of 4 gives 7. The
	 * project is not touched, so merging stats from another project keeps this instance's project.
	 * A null argument is ignored.
	 */
	public void add(UserProjectItemStatsDto stats) {
		if (stats != null) {
			this.total += stats.getTotal();
			this.overdue += stats.getOverdue();
			this.today += stats.getToday();
			this.todayAndOverdue += stats.getTodayAndOverdue();
			this.tomorrow += stats.getTomorrow();
			this.next7Days += stats.getNext7Days();
			this.next7DaysAndOverdue += stats.getNext7DaysAndOverdue();
			this.currentMonth += stats.getCurrentMonth();
		}
	}

	@Override
	public String toString() {
		// Lists every field by reflection, the project included.
		return ReflectionToStringBuilder.toString(this);
	}
}

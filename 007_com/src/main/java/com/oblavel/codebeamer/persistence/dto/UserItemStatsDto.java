package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Counts of the items of a user by due date: all, overdue, due today, tomorrow, in the next 7 days
 * and in the current month.
 */
public class UserItemStatsDto implements BaseDto {

	private int total;
	private int overdue;
	private int today;
	/**
	 * The combined counts are stored, not derived: each increment changes only its own count, so
	 * counting an overdue item due today takes both incrementOverdue and incrementTodayAndOverdue.
	 */
	private int todayAndOverdue;
	private int tomorrow;
	private int next7Days;
	private int next7DaysAndOverdue;
	private int currentMonth;

	public UserItemStatsDto() {
	}

	/**
	 * A copy of the other counts; null gives all zero.
	 */
	public UserItemStatsDto(UserItemStatsDto other) {
		// Goes through add(), so a null source leaves every count at zero.
		add(other);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void incrementTotal() {
		total++;
	}

	public int getOverdue() {
		return overdue;
	}

	public void setOverdue(int overdue) {
		this.overdue = overdue;
	}

	public void incrementOverdue() {
		overdue++;
	}

	public int getToday() {
		return today;
	}

	public void setToday(int today) {
		this.today = today;
	}

	public void incrementToday() {
		today++;
	}

	public int getTodayAndOverdue() {
		return todayAndOverdue;
	}

	public void setTodayAndOverdue(int todayAndOverdue) {
		this.todayAndOverdue = todayAndOverdue;
	}

	public void incrementTodayAndOverdue() {
		todayAndOverdue++;
	}

	public int getTomorrow() {
		return tomorrow;
	}

	public void setTomorrow(int tomorrow) {
		this.tomorrow = tomorrow;
	}

	public void incrementTomorrow() {
		tomorrow++;
	}

	public int getNext7Days() {
		return next7Days;
	}

	public void setNext7Days(int next7Days) {
		this.next7Days = next7Days;
	}

	public void incrementNext7Days() {
		next7Days++;
	}

	public int getNext7DaysAndOverdue() {
		return next7DaysAndOverdue;
	}

	public void setNext7DaysAndOverdue(int next7DaysAndOverdue) {
		this.next7DaysAndOverdue = next7DaysAndOverdue;
	}

	public void incrementNext7DaysAndOverdue() {
		next7DaysAndOverdue++;
	}

	public int getCurrentMonth() {
		return currentMonth;
	}

	public void setCurrentMonth(int currentMonth) {
		this.currentMonth = currentMonth;
	}

	public void incrementCurrentMonth() {
		currentMonth++;
	}

	/**
	 * Adds the other counts to these; null adds nothing.
	 */
	public void add(UserItemStatsDto other) {
		if (other != null) {
			// Counts are summed field by field; the combined counts are not recomputed from the
			// others.
			total += other.total;
			overdue += other.overdue;
			today += other.today;
			todayAndOverdue += other.todayAndOverdue;
			tomorrow += other.tomorrow;
			next7Days += other.next7Days;
			next7DaysAndOverdue += other.next7DaysAndOverdue;
			currentMonth += other.currentMonth;
		}
	}
}

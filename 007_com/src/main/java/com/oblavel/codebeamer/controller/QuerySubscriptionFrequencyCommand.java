/*
 * Holds the frequency part of the subscription form, which Spring binds from request parameters
 * through @ModelAttribute in saveSubscription and which QuerySubscriptionSupport turns into job
 * data. The daily, weekly and monthly flags pick a mode, and the remaining fields carry that
 * mode's details. The getters and setters do no checking, so more than one mode flag can be true
 * at once.
 */
package com.oblavel.codebeamer.controller;

public class QuerySubscriptionFrequencyCommand {
	/**
	 * Primitive booleans default to false when the parameter is missing.
	 */
	private boolean daily;
	
	private boolean weekly;

	private boolean monthly;
	
	// daily
	
	private boolean oncePerDay;
	
	/**
	 * A daily option, set alongside oncePerDay.
	 */
	private boolean every4Hours;
	
	/**
	 * Integer rather than int, so a missing parameter leaves null instead of 0.
	 */
	private Integer frequencyAt;
	
	// weekly
	
	private String weekdays;
	
	// monthly
	private String dayOfMonth;
	
	/**
	 * Kept as a String, with monthlyWeekdayDay as an Integer; both are read by the support class.
	 */
	private String monthlyWeekdayNumber;
	
	private Integer monthlyWeekdayDay;

	public boolean isDaily() {
		return daily;
	}

	public void setDaily(boolean daily) {
		this.daily = daily;
	}

	public boolean isWeekly() {
		return weekly;
	}

	public void setWeekly(boolean weekly) {
		this.weekly = weekly;
	}

	public boolean isMonthly() {
		return monthly;
	}

	public void setMonthly(boolean monthly) {
		this.monthly = monthly;
	}

	public boolean isOncePerDay() {
		return oncePerDay;
	}

	public void setOncePerDay(boolean oncePerDay) {
		this.oncePerDay = oncePerDay;
	}

	public boolean isEvery4Hours() {
		return every4Hours;
	}

	public void setEvery4Hours(boolean every4Hours) {
		this.every4Hours = every4Hours;
	}

	public Integer getFrequencyAt() {
		return frequencyAt;
	}

	public void setFrequencyAt(Integer frequencyAt) {
		this.frequencyAt = frequencyAt;
	}

	public String getWeekdays() {
		return weekdays;
	}

	public void setWeekdays(String weekdays) {
		this.weekdays = weekdays;
	}

	public String getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public String getMonthlyWeekdayNumber() {
		return monthlyWeekdayNumber;
	}

	public void setMonthlyWeekdayNumber(String monthlyWeekdayNumber) {
		this.monthlyWeekdayNumber = monthlyWeekdayNumber;
	}

	public Integer getMonthlyWeekdayDay() {
		return monthlyWeekdayDay;
	}

	public void setMonthlyWeekdayDay(Integer monthlyWeekdayDay) {
		this.monthlyWeekdayDay = monthlyWeekdayDay;
	}
}

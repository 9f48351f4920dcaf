/*
 * Holds a report schedule's frequency settings as a plain bean. Each setter stores its value
 * unchanged, and nothing is checked or derived here.
 */
package com.oblavel.codebeamer.manager.report.schedule;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class ReportScheduleFrequencyDataDto implements BaseDto {
	public enum FrequencyType {DAILY, WEEKLY, MONTHLY}

	public enum FrequencyDay {ONCE_PER_DAY, EVERY_4_HOURS}

	/**
	 * Every field has an object type and starts as null, so a reader must handle any of them being
	 * unset.
	 */
	private FrequencyType frequencyType;
	private FrequencyDay frequencyDay;
	private Integer frequencyAt;
	/**
	 * weekdays, dayOfMonth and monthlyWeekdayNumber are raw strings that are never parsed, and
	 * frequencyAt and monthlyWeekdayDay are bare Integers. This class enforces no format or range
	 * on any of them.
	 */
	private String weekdays;
	private String dayOfMonth;
	private String monthlyWeekdayNumber;
	private Integer monthlyWeekdayDay;

	public FrequencyType getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}

	public FrequencyDay getFrequencyDay() {
		return frequencyDay;
	}

	public void setFrequencyDay(FrequencyDay frequencyDay) {
		this.frequencyDay = frequencyDay;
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

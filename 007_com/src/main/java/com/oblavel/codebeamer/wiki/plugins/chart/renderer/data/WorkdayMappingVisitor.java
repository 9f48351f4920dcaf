package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 *	Records if a day is working day or not and the corresponding date. This is a simple implementation of the visitor pattern.
 */
public class WorkdayMappingVisitor implements ReleaseCalendarVisitor {

	/**
	 * Each entry lines up by index with allCalendarDays, in visit order.
	 */
	final List <Boolean> workDayMapping = new ArrayList <> ();

	final List <Calendar> allCalendarDays = new ArrayList <> ();

	/**
	 *	Constructor.
	 */
	public WorkdayMappingVisitor() {
		super();
	}

	/**
	 *	Records a workday.
	 *
	 *	@param day 	the work day
	 */
	@Override
	public void visitWorkDay(final Calendar day) {
		workDayMapping.add(Boolean.TRUE);
		// The day is cloned because the processor reuses and advances one Calendar instance.
		allCalendarDays.add((Calendar) day.clone());
	}

	/**
	 * 	Records a non workday.
	 *
	 * 	@param day 	the non work day
	 */
	@Override
	public void visitNonWorkDay(final Calendar day) {
		workDayMapping.add(Boolean.FALSE);
		allCalendarDays.add((Calendar) day.clone());
	}

	/**
	 * 	@return the recorded workdays
	 */
	public List<Boolean> getWorkDayMapping() {
		return workDayMapping;
	}

	/**
	 * 	@return the recorded dates
	 */
	public List<Calendar> getAllCalendarDays() {
		return allCalendarDays;
	}

}

/*
 * Wraps a WorkdayMappingVisitor and forwards every work and non-work day to it, while counting
 * work days itself. One calendar walk therefore yields both a work-day count and the wrapped
 * visitor's mapping.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import java.util.Calendar;
import java.util.List;

public class WorkdayStatisticsVisitor implements ReleaseCalendarVisitor {

	private final WorkdayMappingVisitor workdayMappingVisitor;

	/**
	 * Incremented only in visitWorkDay, after forwarding. A walk with no work days leaves it at 0.
	 */
	private int allWorkDayCounter = 0;

	public WorkdayStatisticsVisitor(WorkdayMappingVisitor workdayMappingVisitor) {
		this.workdayMappingVisitor = workdayMappingVisitor;
	}

	@Override
	public void visitWorkDay(Calendar day) {
		workdayMappingVisitor.visitWorkDay(day);
		++allWorkDayCounter;
	}

	@Override
	public void visitNonWorkDay(Calendar day) {
		workdayMappingVisitor.visitNonWorkDay(day);
	}

	public int getAllWorkDayCounter() {
		return allWorkDayCounter;
	}

	public List<Boolean> getWorkDayMapping() {
		return workdayMappingVisitor.getWorkDayMapping();
	}
}

package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import java.util.Calendar;

/**
 *	Visitor which is used in a release date iteration loop.
 */
public interface ReleaseCalendarVisitor {

	/**
	 *	Calls when a workday is visited.
	 *
	 *	@param day 	the work day
	 */
	public void visitWorkDay(final Calendar day);

	/**
	 * 	Calls when a non workday is visited.
	 * 
	 * 	@param day the not working day
	 */
	public void visitNonWorkDay(final Calendar day);

}

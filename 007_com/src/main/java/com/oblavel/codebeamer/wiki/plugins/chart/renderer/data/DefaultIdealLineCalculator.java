/*
 * Produces the plainest ideal line, a straight two-point series that ignores any calendar. It runs
 * from the first remaining value at the release start date to zero at the release end date.
 * CalendarAwareIdealLineCalculator falls back on it when no calendar entries exist. The result is
 * empty when the context is not computable.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 *	Calculates an ideal gradient line which assumes that work is done each day.
 */
@Component
@Qualifier("defaultIdealLineCalculator")
public class DefaultIdealLineCalculator extends AbstractIdealLineCalculator {

	/**
	 * 	Constructor.
	 */
	public DefaultIdealLineCalculator() {
		super();
	}

	/**
	 * 	@see com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.IdealLineCalculator#calculateIdealLine
	 */
	@Override
	public List<Number[]> calculateIdealLine(final IdealLineCalculationContext idealLineCalculationContext) {
		Validate.notNull(idealLineCalculationContext, "The value %s must not be null.", "idealLineCalculationContext");

		final List<Number[]> result = new ArrayList<> ();
		if (isIdealLineComputable(idealLineCalculationContext)) {
			// The y value passes through longValue, so a first remaining value of 12.7 is drawn as
			// 12.0.
			result.add(new Double[] { (double) idealLineCalculationContext.getRelease().getStartDate().getTime(),
				(double) idealLineCalculationContext.getRemainingValues().get(0)[1].longValue() });
			result.add(new Double[] { (double) idealLineCalculationContext.getRelease().getEndDate().getTime(), 0.0 });
		}

		return result;
	}

	/**
	 * 	@see com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.IdealLineCalculator#getId
	 */
	@Override
	public String getId() {
		// Must match a SeriesType name so the chart can select this line.
		return SeriesType.DEFAULT_IDEAL_LINE.getName();
	}

}

/*
 * Makes a burn-up chart yield no dates at all unless a period or a grouping parameter was given;
 * otherwise the inherited burn-trends date range is used.
 */
package com.oblavel.codebeamer.wiki.plugins.burnup;

import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsCommand;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BurnUpChartCommand extends BurnTrendsCommand {

	@Override
	public List<Date> getDatesInRange() {
		// Return empty if no range parameters
		return (period == null && grouping == null) ? Collections.<Date>emptyList() : super.getDatesInRange();
	}

	
}

/*
 * Builds a tick-unit set for date axes from JFreeChart's standard date tick units, keeping each
 * DateTickUnit except those whose unit type is millisecond or second. The axis therefore has no
 * sub-minute step to pick.
 */
package com.oblavel.codebeamer.chart.renderer.support;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnits;

/**
 * 
 * A TickUnits object containing date tick units for displaying date information
 * with minutes and hours resolution granularity.
 * 
 */
public class OnlyMinutesDateTickUnits extends TickUnits {

	public OnlyMinutesDateTickUnits() {
		@SuppressWarnings("deprecation")
		TickUnits standard = (TickUnits) DateAxis.createStandardDateTickUnits();
		// Entries that are not DateTickUnit instances are dropped as well, so only
		// minute-or-coarser date units end up in this set.
		for (int i = 0; i < standard.size(); i++) {
			TickUnit tu = standard.get(i);
			if (tu instanceof DateTickUnit) {
				DateTickUnit du = (DateTickUnit) tu;
				DateTickUnitType unitType = du.getUnitType();
				if (!unitType.equals(DateTickUnitType.MILLISECOND) && !unitType.equals(DateTickUnitType.SECOND)) {
					add(du);
				}
			}
		}
	}
}

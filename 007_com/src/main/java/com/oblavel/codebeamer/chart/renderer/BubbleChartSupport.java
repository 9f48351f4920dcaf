/*
 * Returns a tracker item's value for a layout field as a Number, or null when the field is missing
 * or not numeric.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

public class BubbleChartSupport {

	public static Number getFieldValue(TrackerItemDto issue, TrackerLayoutLabelDto field) {
		if (field != null && field.isNumericField()) {
			return (Number) field.getValue(issue);
		}
		return null;
	}

}

/*
 * Sums a numeric field's child values into the parent item. The public aggregate checks its
 * inputs, gets the total from the protected aggregate and writes it to the parent. For fields 10,
 * 11 and 19 it then flags the parent as Aggregated when a child in the parent's own tracker has a
 * value. For field 11 it also totals the spent time of worklog children.
 */
package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;

import java.util.Collection;

/**
 * Add all non-null children's value
 */
public class SummationRule extends AggregationRule {
	public SummationRule(Integer id, String name, String description) {
		super(id, name, description, NUMERIC_TYPES);
	}

	@Override
	public void aggregate(TrackerItemDto parent, TrackerLayoutLabelDto field, Collection<TrackerItemDto> children) {
		if (parent == null || field == null || field.getId() == null || !isApplicable(field)) {
			return;
		}

		Object total = aggregate(field, children);
		setFieldValue(parent, field, total);

		// only the fields 10, 11 and 19 mark the parent as aggregated
		if (children != null && children.size() > 0 && total != null && (field.getId() == 10 || field.getId() == 11 ||  field.getId() == 19)) {
			for (TrackerItemDto child: children) {
				// The flag needs only one matching child, so the loop stops at the first match.
				if (child != null && IdentifiableDto.equals(child.getTracker(), parent.getTracker()) && field.getValue(child) != null) {
					TrackerItemFlagHandler.setFlag(parent, TrackerItemDto.Flag.Aggregated);
					break;
				}
			}

			if (field.getId() == 11) {
				long totalAccruedMillis = 0L;

				for (TrackerItemDto child : children) {
					if (child != null && TrackerTypeDto.WORKLOG.isInstance(child.getTracker()) && child.getSpentMillis() != null) {
						totalAccruedMillis += child.getSpentMillis();
					}
				}

				// A total of zero, for example when no child is a worklog, is stored as null
				// rather than 0.
				parent.setAccruedMillis(totalAccruedMillis > 0 ? new Long(totalAccruedMillis) : null);
			}
		}
	}

	/**
	 * @return the null-safe summation of the collected children's value
	 */
	@Override
	protected Object aggregate(TrackerLayoutLabelDto field, Collection<TrackerItemDto> children) {
		// Input type 1 sums as int, 11 as long, anything else as double; children 2.7 and 3 under
		// type 1 give Integer 5, because intValue drops the fraction.
		final boolean isInt = (field.getInputType() == 1);
		final boolean isLong = (field.getInputType() == 11);
		boolean hasVal = false;

		int intSum = 0;
		long lngSum = 0;
		double dblSum = 0d;
		Number result = null;

		for (TrackerItemDto child : children) {
			Object childValue = field.getValue(child);
			if (!(childValue instanceof Number)) {
				continue;
			}

			final Number number = (Number)childValue;
			if (isInt) {
				intSum += number.intValue();
			} else if (isLong) {
				lngSum += number.longValue();
			} else {
				dblSum += number.doubleValue();
			}

			hasVal = true;
		}
		// Stays null when no child held a Number, so "no values" differs from a sum of 0.
		if (hasVal) {
			if (isInt) {
				result = new Integer(intSum);
			} else if (isLong) {
				result = new Long(lngSum);
			} else {
				result = new Double(dblSum);
			}
		}
		
		return result;
	}
}

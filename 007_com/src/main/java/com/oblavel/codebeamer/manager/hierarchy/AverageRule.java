package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;

/**
 * Sets children's average value into (numeric) parent fields.
 */
public class AverageRule extends SummationRule {

	/**
	 * Creates a new (parent/child issue) average rule.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public AverageRule(Integer id, String name, String description) {
		super(id, name, description);
	}

	/**
	 * Calculates aggregate parent value from a list of children.
	 * 
	 * @param field parent field to be set, never {@code null}
	 * @param children list of existing children, never {@code null}
	 * @return a new parent field value or {@code null} for unknown
	 */
	@Override
	protected Object aggregate(TrackerLayoutLabelDto field,
			Collection<TrackerItemDto> children) {
		// The inherited sum is divided by the number of children; with zero or one child the sum
		// is returned unchanged, which also avoids division by zero.
		Number sum = (Number) super.aggregate(field, children);
		if (sum != null && children.size() > 1) {
			// input type 1 is integer, 11 is duration
			if (field.getInputType() == 1) {
				// Integer division truncates toward zero: a sum of 7 over 2 children gives 3, and
				// -7 gives -3.
				return new Integer(sum.intValue() / children.size());
			} else if (field.getInputType() == 11) {
				// Durations are averaged as long values, so 7 over 2 also gives 3.
				return new Long(sum.longValue() / children.size());
			} else {
				// Every other numeric type is averaged as a double, so 7 over 2 gives 3.5.
				return new Double(sum.doubleValue() / children.size());
			}
		}
		return sum;
	}

}

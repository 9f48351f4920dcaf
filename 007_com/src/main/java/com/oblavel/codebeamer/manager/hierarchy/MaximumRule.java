package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;

import java.util.Collection;

/**
 * Sets children's maximum value into parent fields.
 */
public class MaximumRule extends AggregationRule {

	/**
	 * Creates a new (parent/child issue) maximum rule.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public MaximumRule(Integer id, String name, String description) {
		super(id, name, description, ORDERED_TYPES);
	}

	/**
	 * Calculates aggregate parent value from a list of children.
	 * 
	 * @param field parent field to be set, never {@code null}
	 * @param children list of existing children, never {@code null}
	 * @return a new parent field value or {@code null} for unknown
	 */
	@Override
	protected Object aggregate(TrackerLayoutLabelDto field, Collection<TrackerItemDto> children) {
		Object winner = null;
		boolean isFirst = true;
		for (TrackerItemDto child : children) {
			Object value = field.getValue(child);
			// The first child's value seeds the winner even when it is null.
			if (isFirst) {
				isFirst = false;
				winner = value;
			} else if (DtoComparator.CaseSensitive.compare(winner, null) == 0 || DtoComparator.CaseSensitive.compare(value, winner) > 0) {
				winner = value;
			}
		}
		return winner;
	}

}

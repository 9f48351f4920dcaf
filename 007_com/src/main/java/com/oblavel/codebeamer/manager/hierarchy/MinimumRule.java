package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;

import java.util.Collection;
import java.util.Set;

/**
 * Sets children's minimum value into parent fields.
 */
public class MinimumRule extends AggregationRule {

	/**
	 * Creates a new (parent/child issue) minimum rule.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 * @param supportedTypes data type of applicable fields
	 */
	protected MinimumRule(Integer id, String name, String description, Set<Integer> supportedTypes) {
		super(id, name, description, supportedTypes);
	}

	/**
	 * Creates a new (parent/child issue) minimum rule.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public MinimumRule(Integer id, String name, String description) {
		this(id, name, description, ORDERED_TYPES);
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
			if (isFirst) {
				isFirst = false;
				winner = value;
			} else if (DtoComparator.CaseSensitive.compare(value, winner) < 0) {
				winner = value;
			}
		}
		return winner;
	}

}

package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;

import java.util.Collection;

/**
 * Sets parent field values to children having smaller values.
 */
public class GreatestRule extends DistributionRule {

	/**
	 * Creates a new (parent/child issue) greatest rule.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public GreatestRule(Integer id, String name, String description) {
		super(id, name, description, ORDERED_TYPES);
	}

	/**
	 * Distributes parent field value among its children having smaller values or no values at all.
	 * 
	 * @param field parent field with a value to split off, never {@code null}
	 * @param value the parent value to distribute
	 * @param children list of existing children, never {@code null}
	 */
	@Override
	protected void distribute(TrackerLayoutLabelDto field, Object value, Collection<TrackerItemDto> children) {
		for (TrackerItemDto child : children) {
			Object childValue = field.getValue(child);
			// A child with no value, or a value that sorts below the parent's, is raised to the
			// parent's value; larger values are kept.
			if (DtoComparator.CaseSensitive.compare(childValue, null) == 0 || DtoComparator.CaseSensitive.compare(childValue, value) < 0) {
				setFieldValue(child, field, value);
			}
		}
	}

}

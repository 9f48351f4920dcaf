package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;

import java.util.Collection;

/**
 * Sets the parent field value as the default value of children having no value.
 */
public class DefaultRule extends DistributionRule {

	/**
	 * Creates a new (parent/child issue) default rule.
	 *
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public DefaultRule(Integer id, String name, String description) {
		// Unlike DistributionRule's four-argument constructor, the supported types are fixed to
		// all data types here.
		super(id, name, description, ALL_TYPES);
	}

	/**
	 * Distributes parent field value among its children having no values.
	 *
	 * @param field parent field with a value to split off, never {@code null}
	 * @param value the parent value to distribute
	 * @param children list of existing children, never {@code null}
	 */
	@Override
	protected void distribute(TrackerLayoutLabelDto field, Object value, Collection<TrackerItemDto> children) {
		for (TrackerItemDto child : children) {
			// Only a child without a value gets the parent's value; existing values are kept.
			if (DtoComparator.CaseSensitive.compare(field.getValue(child), null) == 0) {
				// The same value object is set on every child that had no value.
				setFieldValue(child, field, value);
			}
		}
	}
}

package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;
import java.util.Set;

/**
 * An abstract base class for rules that calculate summary values from all children.
 */
public abstract class AggregationRule extends HierarchyRule {

	/**
	 * Creates a new (parent/child issue) aggregation rule.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 * @param supportedTypes data type of applicable fields ({@link #ALL_TYPES}, {@link #ORDERED_TYPES}, {@link #NUMERIC_TYPES} or empty for none)
	 */
	protected AggregationRule(Integer id, String name, String description, Set<Integer> supportedTypes) {
		super(id, name, description, supportedTypes);
	}

	/**
	 * Copy constructor.
	 * @param other the rule to copy
	 */
	protected AggregationRule(AggregationRule other) {
		super(other);
	}

	/**
	 * Calculates aggregates values from all children.
	 * 
	 * @param parent issue to be updated
	 * @param field parent field to be set
	 * @param children readonly list of children
	 */
	public void aggregate(TrackerItemDto parent, TrackerLayoutLabelDto field,
			Collection<TrackerItemDto> children) {
		// A null parent, field or field ID, or a field type this rule does not support, leaves the
		// parent untouched; only then is the abstract aggregate called, so it may rely on non-null
		// arguments.
		if (parent != null && field != null && field.getId() != null && isApplicable(field)) {
			// The result is written even when it is null, so an unknown aggregate clears the
			// parent field rather than keeping its old value.
			setFieldValue(parent, field, aggregate(field, children));
		}
    }

	/**
	 * Calculates aggregate parent value from a list of children.
	 * 
	 * @param field parent field to be set, never {@code null}
	 * @param children list of existing children, never {@code null}
	 * @return a new parent field value or {@code null} for unknown
	 */
	protected abstract Object aggregate(TrackerLayoutLabelDto field,
			Collection<TrackerItemDto> children);

}

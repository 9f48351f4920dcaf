package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;
import java.util.Set;

/**
 * The base class for rules that propagate a parent field value down to the children.
 * This rule itself sets the parent value in all children.
 */
public class DistributionRule extends HierarchyRule {

	/**
	 * Creates a new (parent/child issue) distribution rule, that sets the parent value in all children.
	 *
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public DistributionRule(Integer id, String name, String description) {
		// Delegates with ALL_TYPES, so fields of any data type are applicable.
		this(id, name, description, ALL_TYPES);
	}

	/**
	 * Creates a new (parent/child issue) distribution rule.
	 *
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 * @param supportedTypes data type of applicable fields ({@link #ALL_TYPES}, {@link #ORDERED_TYPES}, {@link #NUMERIC_TYPES} or empty for none)
	 */
	protected DistributionRule(Integer id, String name, String description, Set<Integer> supportedTypes) {
		super(id, name, description, supportedTypes);
	}

	/**
	 * Distributes the parent field value among the children.
	 *
	 * @param parent issue whose value is distributed
	 * @param field the field to distribute
	 * @param children the children to update
	 *
	 * @throws ChangeVetoedException
	 *             in case of a conflicting ascendant or issue editing business rule
	 */
	public void distribute(TrackerItemDto parent, TrackerLayoutLabelDto field,
			Collection<TrackerItemDto> children) throws ChangeVetoedException {
		// A null parent, field or field ID, no children, or a field type this rule does not
		// support, leaves the children untouched.
		if (parent != null && field != null && field.getId() != null && children != null && !children.isEmpty() && isApplicable(field)) {
			// The value is read from the parent through the field; a null parent value is passed
			// on as null too.
			distribute(field, field.getValue(parent), children);
		}
	}

	/**
	 * Distributes the parent value among the children: sets it in all children.
	 *
	 * @param field parent field with a value to split off, never {@code null}
	 * @param value the parent value to distribute
	 * @param children list of existing children, never {@code null}
	 *
	 * @throws ChangeVetoedException
	 *             in case of a conflicting ascendant or issue editing business rule
	 */
	protected void distribute(TrackerLayoutLabelDto field, Object value,
			Collection<TrackerItemDto> children) throws ChangeVetoedException {
		// Every child is overwritten, including those already holding a value; DefaultRule
		// overrides this to fill only empty ones.
		for (TrackerItemDto child : children) {
			setFieldValue(child, field, value);
		}
	}
}

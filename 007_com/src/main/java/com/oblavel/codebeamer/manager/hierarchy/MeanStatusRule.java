package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.Collection;
import java.util.Set;

/**
 * Status rule that sets the children's minimum status into the parent.
 */
public class MeanStatusRule extends MinimumRule {

	/**
	 * Creates a new (parent/child issue) mean status rule.
	 * 
	 * @param id unique identifier for the rule
	 * @param name user-friendly name of the rule
	 * @param description detailed description of the rule's behavior
	 */
	public MeanStatusRule(Integer id, String name, String description) {
		// A null type set makes supports() false for every type, so applicability depends only on
		// the isApplicable override below.
		super(id, name, description, null);
	}

	@Override
	public Set<Integer> getSupportedTypes() {
		return super.getSupportedTypes();
	}

	/**
	 * Checks if this rule is applicable to a given field: only the field with id 7.
	 * 
	 * @param field field to check
	 * @return {@code true} iff {@code field} is applicable for this rule
	 */
	@Override
	public boolean isApplicable(TrackerLayoutLabelDto field) {
		// The field is matched by its ID alone, whatever its type.
		return (field != null && field.getId() != null && field.getId().intValue() == 7);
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
		// The cast requires the minimum value of field 7 to be an IdentifiableDto or null; any
		// other type throws ClassCastException.
		IdentifiableDto minStatus = (IdentifiableDto) super.aggregate(field, children);
		return minStatus;
	}

}

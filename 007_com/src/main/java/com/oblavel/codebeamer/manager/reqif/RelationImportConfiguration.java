/*
 * Holds the import settings for one relation type, whose target is an association type, and adds a
 * map of reference fields keyed by integer to the settings inherited from the superclass. The copy
 * constructor shares the source's map, while clone gives the copy its own map. apply replaces the
 * map only when the source has a non-empty one. validateSet checks a collection of relations,
 * validating each distinct target once and reporting any repeats.
 */
package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationImportConfiguration extends SpecTypeImportConfiguration<AssociationTypeDto> {

	private Map<Integer, TrackerLayoutLabelDto> referenceFields;

	public RelationImportConfiguration() {
	}

	/**
	 * @param source
	 */
	public RelationImportConfiguration(SpecTypeImportConfiguration source) {
		super(source);
	}

	/**
	 * @param name
	 * @param description
	 */
	public RelationImportConfiguration(String name, String description) {
		super(name, description);
	}

	/**
	 * @param specification
	 */
	public RelationImportConfiguration(TrackerDto specification) {
		super(specification);
	}

	/**
	 * @param specification
	 * @param fields
	 */
	public RelationImportConfiguration(TrackerDto specification, Collection<? extends AttributeImportConfiguration> fields) {
		super(specification, fields);
	}

	/**
	 * @param specification
	 */
	public RelationImportConfiguration(RelationImportConfiguration specification) {
		super(specification);

		if (specification != null) {
			// The same map object is kept, so a change made through either configuration shows in
			// both; clone is the way to get a separate map.
			this.referenceFields = specification.getReferenceFields();
		}
	}

	/**
	 * Returns a copy of this object
	 */
	@Override
	public RelationImportConfiguration clone() {
		RelationImportConfiguration copy = (RelationImportConfiguration) super.clone();

		if (this.referenceFields != null) {
			// The new HashMap holds the same key/value pairs, but the TrackerLayoutLabelDto values
			// are still shared with the original.
			copy.referenceFields = new HashMap<>(this.referenceFields);
		}

		return copy;
	}

	/**
	 * @return the referenceFields
	 */
	public Map<Integer, TrackerLayoutLabelDto> getReferenceFields() {
		return referenceFields;
	}

	/**
	 * @param referenceFields the referenceFields to set
	 */
	public void setReferenceFields(Map<Integer, TrackerLayoutLabelDto> referenceFields) {
		this.referenceFields = referenceFields;
	}

	/**
	 * Applies the specified configuration onto this one
	 * 
	 * @param mapping the configuration source
	 */
	public void apply(RelationImportConfiguration mapping) {
		if (mapping != null) {
			super.apply(mapping);

			Map<Integer, TrackerLayoutLabelDto> parentMap = mapping.getReferenceFields();

			// A null or empty source map leaves this map as it was instead of clearing it; a
			// non-empty one replaces it wholly with a copy.
			if ((parentMap != null) && (parentMap.size() > 0)) {
				this.setReferenceFields(new HashMap<Integer, TrackerLayoutLabelDto>(parentMap));
			}
		}
	}

	/**
	 * Validates this mapping data set
	 * 
	 * @param target the relation configurations to validate
	 * @param errors errors to collect
	 */
	public static void validateSet(Collection<? extends RelationImportConfiguration> target, Map<String, String> errors) {
		if ((target != null) && (target.size() > 0)) {
			// Repeats are found through the targets' equals and hashCode. The first relation with
			// a given target is validated, and each later one is only marked
			// "import.relation.target.duplicate" under its own name. Entries with a null name or
			// null target are skipped without any error.
			Set<AssociationTypeDto> types = new HashSet<>(target.size());

			for (RelationImportConfiguration entry : target) {
				if ((entry != null) && (entry.getName() != null)) {
					AssociationTypeDto type = entry.getTarget();

					if (type != null) {
						if (types.add(type)) {
							entry.validate(null, errors);
						} else {
							errors.put(entry.getName(), "import.relation.target.duplicate");
						}
					}
				}
			}
		}
	}
}

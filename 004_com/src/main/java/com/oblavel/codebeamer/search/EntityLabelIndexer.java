/*
 * Indexes entity labels through the generic identifiable-entity indexer, supplying a static
 * property-to-field list that is always empty.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;

import java.util.LinkedList;
import java.util.List;

public class EntityLabelIndexer extends IdentifiableDtoIndexer<EntityLabelDto> {

	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

}

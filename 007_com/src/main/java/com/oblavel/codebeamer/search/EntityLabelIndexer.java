/*
 * Indexes entity labels through the shared DTO indexer, with no extra property-to-field mappings
 * and no label ever reported as deleted.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;

import java.util.LinkedList;
import java.util.List;

/**
 * Indexes the {@link EntityLabelDto}s into the search index
 */
public class EntityLabelIndexer extends IdentifiableDtoIndexer<EntityLabelDto> {
	/**
	 * Stays empty and is shared by all instances.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected boolean isDeleted(EntityLabelDto dto) {
		return false;
	}
}

/*
 * Indexes builds with only the fields the base IdentifiableDtoIndexer produces, since no entries
 * are added to this class's property-to-field list.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.BuildDto;

import java.util.LinkedList;
import java.util.List;

/**
 * Indexer for build/builds.
 *
 */
public class BuildIndexer extends IdentifiableDtoIndexer<BuildDto> {
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}
}

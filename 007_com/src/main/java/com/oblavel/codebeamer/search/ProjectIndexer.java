/*
 * Indexes ProjectDto objects through IdentifiableDtoIndexer, supplying an empty property-to-field
 * list and taking deletion from the project's own deleted flag.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.LinkedList;
import java.util.List;

/**
 * Document indexer for Project objects.
 *
 */
public class ProjectIndexer extends IdentifiableDtoIndexer<ProjectDto> {
	private static final List<PropertyFieldAssignment> propertiesToFields;

	static {
		propertiesToFields = new LinkedList<PropertyFieldAssignment>();
	}

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected boolean isDeleted(ProjectDto dto) {
		return dto.isDeleted();
	}

}

/*
 * Indexes builds without property-to-field mappings of its own: the list it hands to the base
 * indexer is empty and never filled.
 */
package com.oblavel.codebeamer.search;

import java.util.LinkedList;
import java.util.List;

public class BuildIndexer extends IdentifiableDtoIndexer {
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}
}

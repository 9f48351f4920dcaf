/*
 * Configures the base indexer for entity labels with an empty property-to-field list; nothing in
 * this class adds entries to it.
 */
package com.oblavel.codebeamer.search;

import java.util.LinkedList;
import java.util.List;

public class EntityLabelIndexer extends IdentifiableDtoIndexer {
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

}

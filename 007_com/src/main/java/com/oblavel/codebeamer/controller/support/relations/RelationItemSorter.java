package com.oblavel.codebeamer.controller.support.relations;

import java.util.List;

/**
 * Orders relation items for display, keeping associations and references as separate operations.
 */
public interface RelationItemSorter {
	/**
	 * Sorts the given {@link RelationItem} associations
	 *
	 * @param relationItems the relations to sort
	 * @return the sorted relationships
	 */
	public List<RelationItem> sortAssociations(final List<RelationItem> relationItems);

	/**
	 * Sorts the given {@link RelationItem} references.
	 *
	 * @param relationItems the relations to sort
	 * @return the sorted relationships
	 */
	public List<RelationItem> sortReferences(final List<RelationItem> relationItems);
}

package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.relations.RelationItem;

import java.util.List;

/**
 * A group of relations shown under one heading (e.g. the tracker of the referenced items, or
 * "Associations"), see {@link RelationCategoryGrouper}.
 */
public class RelationCategory {

	private final String name;

	private final List<RelationItem> relations;

	public RelationCategory(String name, List<RelationItem> relations) {
		this.name = name;
		// The list is kept as given, not copied, so later changes to it show in the category.
		this.relations = relations;
	}

	/**
	 * @return the heading of the group
	 */
	public String getName() {
		return name;
	}

	public List<RelationItem> getRelations() {
		return relations;
	}
}

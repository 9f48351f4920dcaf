package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.relations.RelationItem;

import java.util.List;
import java.util.Locale;

/**
 * Base interface for grouping categories.
 */
public interface RelationCategoryGrouper {

    /**
     * For grouping relation items to categories.
     * 
     * @param locale
     *            the {@link Locale} to use
     * 
     * @param relations
     *            the {@link List} of {@link RelationItem}s
     * 
     * @return a {@link List} of {@link RelationCategory}
     */
    public List<RelationCategory> group(Locale locale, List<RelationItem> relations);
}

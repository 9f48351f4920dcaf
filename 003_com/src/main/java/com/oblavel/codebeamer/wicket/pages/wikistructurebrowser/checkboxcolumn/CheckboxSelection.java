/*
 * Keeps the set of wiki pages ticked in a checkbox column, adding or removing a page as its
 * checkbox changes and answering membership lookups against that set.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * This class holds the selected wiki page DTOs for a checkbox multi-selection list.
 */
public class CheckboxSelection implements Serializable, IWikiPageSelection {
	private Set<WikiPageDto> selection = new HashSet<WikiPageDto>();

	@Override
	public void setSelected(WikiPageDto wiki, Boolean selected) {
		// A null flag counts as false, so it removes the page.
		if (Boolean.TRUE.equals(selected)) {
			selection.add(wiki);
		} else {
			selection.remove(wiki);
		}
	}

	@Override
	public boolean isSelected(WikiPageDto wiki) {
		return selection.contains(wiki);
	}
}

package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

/**
 * Selection interface for a wiki page selector.
 */
public interface IWikiPageSelection {
	/**
	 * Set the selected state of a wiki page.
	 *
	 * @param wiki same instance must be use to as for {@link #isSelected(WikiPageDto)}
	 * @param selected true if the wiki page is selected
	 */
	void setSelected(WikiPageDto wiki, Boolean selected);

	/**
	 * Return true if the wiki page is selected.
	 *
	 * @param wiki same instance must be use to as for {@link #setSelected(WikiPageDto, Boolean)}
	 */
	boolean isSelected(WikiPageDto wiki);

}

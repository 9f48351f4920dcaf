/*
 * Keeps the selected wiki page references in an in-memory set that is serialized with its owner.
 * Membership depends on the equals and hashCode of VersionReferenceDto.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CheckboxSelection implements Serializable, IWikiPageSelection {

	private Set<VersionReferenceDto<WikiPageDto>> selection = new HashSet<VersionReferenceDto<WikiPageDto>>();

	public void setSelected(VersionReferenceDto<WikiPageDto> wiki, Boolean selected) {
		// Null and false both deselect; removing a page that is not in the set does nothing.
		if (Boolean.TRUE.equals(selected)) {
			selection.add(wiki);
		} else {
			selection.remove(wiki);
		}
	}

	public boolean isSelected(VersionReferenceDto<WikiPageDto> wiki) {
		return selection.contains(wiki);
	}



}

/*
 * Contract for recording which wiki page references are selected, read and written per checkbox by
 * WikiTreeNodeSelectionModel.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.checkboxcolumn;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

public interface IWikiPageSelection {

	boolean isSelected(VersionReferenceDto<WikiPageDto> wiki);

	void setSelected(VersionReferenceDto<WikiPageDto> wiki, Boolean selected);

}

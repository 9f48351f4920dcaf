package com.oblavel.codebeamer.datatransfer;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Collection;

/**
 * Transferable selection of wiki page (revisions).
 */
@SuppressWarnings("serial")
public class WikiPageSelection extends ResourceSelection<VersionReferenceDto<WikiPageDto>> {

	/**
	 * A null collection gives an empty selection, as in ResourceSelection.
	 */
	public WikiPageSelection(Collection<? extends VersionReferenceDto<WikiPageDto>> pages) {
		super(pages);
	}
}

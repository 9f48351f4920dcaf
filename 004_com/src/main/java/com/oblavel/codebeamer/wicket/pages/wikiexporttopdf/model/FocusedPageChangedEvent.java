/*
 * Carries the news that one selected wiki page reference gained or lost focus in a
 * SelectedWikiPagesModel, together with the new focus state.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.EventObject;

public class FocusedPageChangedEvent extends EventObject {
	
	private VersionReferenceDto<WikiPageDto> page;
	private boolean focused;

	public FocusedPageChangedEvent(SelectedWikiPagesModel source, VersionReferenceDto<WikiPageDto> page, boolean focused) {
		super(source);
		this.page = page;
		this.focused = focused;
	}

	public VersionReferenceDto<WikiPageDto> getPage() {
		return page;
	}

	public boolean isFocused() {
		return focused;
	}

	/**
	 * Narrows the source type, which is safe because the constructor accepts only a
	 * SelectedWikiPagesModel.
	 */
	@Override
	public SelectedWikiPagesModel getSource() {
		return (SelectedWikiPagesModel) super.getSource();
	}
	
}

/*
 * An event that SelectedWikiPagesModel fires once for each page that gains or loses focus,
 * carrying that page and its new state, with getSource narrowed to the model.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.util.EventObject;

public class FocusedPageChangedEvent extends EventObject {
	private WikiPageDto page;

	/**
	 * True when the page has just become focused, false when it has just lost focus.
	 */
	private boolean focused;

	public FocusedPageChangedEvent(SelectedWikiPagesModel source, WikiPageDto page, boolean focused) {
		super(source);
		this.page = page;
		this.focused = focused;
	}

	public WikiPageDto getPage() {
		return page;
	}

	public boolean isFocused() {
		return focused;
	}

	public SelectedWikiPagesModel getSource() {
		return (SelectedWikiPagesModel) super.getSource();
	}
	
}

/*
 * Signals that the selected page list of a SelectedWikiPagesModel changed in content or order; the
 * event carries only its source.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model;

import java.util.EventObject;

public class SelectedPagesListChangeEvent extends EventObject {

	public SelectedPagesListChangeEvent(SelectedWikiPagesModel source) {
		super(source);
	}

	public SelectedWikiPagesModel getSelectedWikiPagesModel() {
		return (SelectedWikiPagesModel) getSource();
	}
	
}

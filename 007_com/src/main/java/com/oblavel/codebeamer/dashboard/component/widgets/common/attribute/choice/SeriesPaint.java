/*
 * Series colours that implement MultiSelector, not ChoiceAttribute; every constant allows
 * selecting several together.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum SeriesPaint implements MultiSelector {

	RED,
	
	ORANGE,
	
	GREEN;

	@Override
	public boolean isMultiSelectionAllowed() {
		return true;
	}
}

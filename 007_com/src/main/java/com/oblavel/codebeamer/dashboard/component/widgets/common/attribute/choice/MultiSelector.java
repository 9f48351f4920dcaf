/*
 * Lets a choice type declare whether several of its values may be selected together.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public interface MultiSelector {

	boolean isMultiSelectionAllowed();
}

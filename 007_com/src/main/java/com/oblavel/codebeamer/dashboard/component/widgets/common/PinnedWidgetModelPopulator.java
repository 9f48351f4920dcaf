package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;

/**
 * Generic implementation of a pinned widget model populator.
 *
 * @param <T>
 *            the type of the model.
 */
public interface PinnedWidgetModelPopulator<T> {

	/**
	 * Puts pinned settings values to the given model.
	 *
	 * @param widget
	 *            the widget which values should be put to the model; mustn't be <code>null</code>.
	 * @param model
	 *            the model to which the attributes should be put.
	 */
	void populateAttributes(Widget widget, T model);

}

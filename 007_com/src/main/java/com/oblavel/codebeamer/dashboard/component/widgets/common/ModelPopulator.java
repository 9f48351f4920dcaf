package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * Generic implementation of a model populator.
 *
 * @param <T>
 *            the type of the model.
 */
public interface ModelPopulator<T> {

	/**
	 * Puts the values of widget attributes to the given model.
	 *
	 * @param renderingContext
	 *            the rendering context; mustn't be <code>null</code>.
	 * @param widget
	 *            the widget which values should be put to the model; mustn't be <code>null</code>.
	 * @param descriptor
	 *            the map of the descriptor definition of the attributes; mustn't be <code>null</code>.
	 * @param model
	 *            the model to which the attributes should be put.
	 */
	void populateAttributes(RenderingContext renderingContext, Widget widget, Map<String, WidgetAttribute> descriptor, T model);

}

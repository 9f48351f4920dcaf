package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

/**
 * Interface for rendering editor fields of {@link WidgetAttribute}s
 *
 *
 * @param <T> - kind of {@link WidgetAttribute} can render/write it's fields
 */
public interface WidgetEditorFieldRenderer<T extends WidgetAttribute> {

	/**
	 * Renders the editor field of the given attribute
	 *
	 * @param renderingContext
	 * @param widgetAttribute
	 */
	public String render(WidgetEditorFieldRenderingContext renderingContext, T widgetAttribute);

	/**
	 * Lets a caller choose, from several renderers, the one that handles a given attribute before
	 * calling render.
	 */
	public boolean isCapableOfRenderingAttribute(WidgetAttribute attribute);

}

package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * Factory that can create a Widget clone with custom/generated IDs
 */
public interface InternalWidgetFactory<T extends Widget> extends WidgetFactory<T> {

	/**
	 * Builds a copy of a widget under the given ID, carrying over title, pin state, pinned layout
	 * and attribute values.
	 */
	public T createClone(String id, String title, boolean pinned, String pinnedLayout, Map<String /* attributeId */, WidgetAttribute /* value */> attributes);

}

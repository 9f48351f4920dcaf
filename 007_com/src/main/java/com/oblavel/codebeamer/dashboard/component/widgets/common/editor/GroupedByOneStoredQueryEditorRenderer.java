/*
 * Specializes the shared stored query editor for attributes of type GroupedByOneQueryIdAttribute.
 * It decides which attributes it accepts and which query filter type it reports to the base class.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupedByOneQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a stored query chooser for queries that support grouping by one attribute.
 */
@Component
@Qualifier("groupedByOneStoredQueryEditorRenderer")
public class GroupedByOneStoredQueryEditorRenderer extends AbstractStoredQueryEditorRenderer<GroupedByOneQueryIdAttribute> {

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return (widgetAttribute instanceof GroupedByOneQueryIdAttribute);
	}

	/**
	 * Returns the same filter for every attribute passed in; the argument is not consulted.
	 */
	@Override
	protected QueryFilter getQueryFilterType(final QueryIdAttribute widgetAttribute) {
		return QueryFilter.GROUPED_BY_ONE_ATTRIBUTE;
	}
}

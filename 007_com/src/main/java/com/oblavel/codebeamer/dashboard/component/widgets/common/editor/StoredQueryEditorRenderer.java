/*
 * Picks the general stored-query editor for query id attributes. This renderer does no rendering
 * of its own; it inherits that from its base class and only narrows which attributes it accepts,
 * turning down the date-based and the grouped-by-one query id kinds.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.DateBasedQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupedByOneQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renderer for StoredQueries. This renderer will be used, if the attribute is neither date based nor grouped by one. 
 */
@Component
@Qualifier("storedQueryEditorRenderer")
public class StoredQueryEditorRenderer extends AbstractStoredQueryEditorRenderer<QueryIdAttribute> {

	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		// An attribute that is a QueryIdAttribute and also a DateBasedQueryIdAttribute or
		// GroupedByOneQueryIdAttribute gets false. Only the remaining QueryIdAttribute kinds get
		// true.
		return widgetAttribute instanceof QueryIdAttribute && !(widgetAttribute instanceof DateBasedQueryIdAttribute) && !(widgetAttribute instanceof GroupedByOneQueryIdAttribute);		
	}
	
}

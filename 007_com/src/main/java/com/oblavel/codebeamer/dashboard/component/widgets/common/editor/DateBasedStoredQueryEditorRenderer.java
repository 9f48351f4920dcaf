/*
 * Stored-query editor for date-based query attributes. It reuses the whole render flow of
 * AbstractStoredQueryEditorRenderer and changes only the filter type, so the template filters by
 * date grouping.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.DateBasedQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a date based stored query field editor.
 *
 *
 */
@Component
@Qualifier("dateBasedStoredQueryEditorRenderer")
public class DateBasedStoredQueryEditorRenderer extends AbstractStoredQueryEditorRenderer<DateBasedQueryIdAttribute> {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
        return widgetAttribute instanceof DateBasedQueryIdAttribute;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected QueryFilter getQueryFilterType(QueryIdAttribute widgetAttribute) {
        // The attribute is ignored, so these fields always get GROUPED_BY_DATE. Include data then
        // loads only for queries with at least one group.
        return QueryFilter.GROUPED_BY_DATE;
    }
}

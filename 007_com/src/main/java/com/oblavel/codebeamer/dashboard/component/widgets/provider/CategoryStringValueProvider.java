/*
 * Provides the category attribute as a match pattern: a non-empty category is wrapped so that it
 * matches any text containing it.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for
 * {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.impl.CategoryStringWidgetAttribute Category}
 * Attributes
 */
@Qualifier("categoryStringValueProvider")
@Component
public class CategoryStringValueProvider extends AbstractStringValueProvider {

    public static final String CATEGORY  = "category";

    @Override
    public String getWidgetAttributeKey() {
        return CATEGORY ;
    }

    @Override
    protected String convertWidgetAttributeToString(WidgetAttribute<String> widgetAttribute, RenderingContext renderingContext) {
        String value = widgetAttribute.getValue();
        // Null and empty values are returned as they are; only text with characters is wrapped, so
        // "Release" gives ".*Release.*".
        if (StringUtils.isNotEmpty(value)) {
            // The value is inserted unescaped, so characters such as dots keep their pattern
            // meaning.
            value = String.format(".*%s.*", widgetAttribute.getValue());
        }
        return value;
    }
}

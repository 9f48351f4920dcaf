package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Simple {@link WidgetAttributeValueProvider} implementation which returns with the
 * title value of the provided {@link WidgetAttributeWrapper}.
 * 
 */
@Qualifier("titleStringValueProvider")
@Component
public class TitleStringValueProvider extends AbstractStringValueProvider {

    /**
     * Attribute key for the title; the string conversion itself is inherited from the abstract
     * string provider.
     */
    public static final String TITLE = "title";
    
    /**
     * Ties this provider to the "title" entry of the widget attribute map.
     */
    @Override
    public String getWidgetAttributeKey() {
        return TITLE;
    }

}

package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Simple {@link WidgetAttributeValueProvider} implementation which returns with the
 * USER NAME value of the provided {@link WidgetAttributeWrapper}.
 * 
 */
@Qualifier("userNameStringValueProvider")
@Component
public class UserNameStringValueProvider extends AbstractStringValueProvider {

    /**
     * Attribute key for the user name; all conversion is inherited from the string provider.
     */
    public static final String NAME = "name";
    
    @Override
    public String getWidgetAttributeKey() {
        // Ties this provider to the "name" entry of the widget attributes.
        return NAME;
    }

}

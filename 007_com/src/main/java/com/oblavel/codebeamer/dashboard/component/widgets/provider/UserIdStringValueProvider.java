package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Simple {@link WidgetAttributeValueProvider} implementation which returns with the
 * ID value of the provided {@link WidgetAttributeWrapper}.
 * 
 */
@Qualifier("userIdStringValueProvider")
@Component
public class UserIdStringValueProvider extends AbstractStringValueProvider {

    /**
     * Attribute key "id" for the user id; the same key string is used by the velocity trends
     * project provider.
     */
    public static final String ID = "id";
    
    @Override
    public String getWidgetAttributeKey() {
        // Only the key is defined here; the string conversion is inherited.
        return ID;
    }

}

/*
 * Ties the inherited integer handling to the "width" key; its qualifier lets injection points pick
 * this provider over the other integer providers.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 
 * Width integer value provider
 * 
 */
@Qualifier("widthIntegerValueProvider")
@Component
public class WidthIntegerValueProvider extends AbstractIntegerValueProvider {

    public static final String WIDTH = "width";

    /**
     * WIDTH string.
     */
    @Override
    public String getWidgetAttributeKey() {
        return WIDTH;
    }

}

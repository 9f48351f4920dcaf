/*
 * Supplies the "tooltip" key to the inherited string provider, which handles the value itself; the
 * subclass adds nothing beyond that key and its own qualifier.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 
 * Tooltip string value provider.
 *
 */
@Qualifier("tooltipStringValueProvider")
@Component
public class TooltipStringValueProvider extends AbstractStringValueProvider {

    public static final String TOOLTIP = "tooltip";

    /**
     * TOOLTIP string.
     */
    @Override
    public String getWidgetAttributeKey() {
        return TOOLTIP;
    }

}

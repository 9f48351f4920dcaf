/*
 * Gives the Integer distance attribute as decimal text, so 2 becomes "2".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Integer Value Provider for
 * {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.impl.DistanceIntegerWidgetAttribute
 * Attributes}
 *
 */
@Qualifier("distanceIntegerValueProvider")
@Component
public class DistanceIntegerValueProvider extends AbstractIntegerValueProvider {

    /**
     * The attribute key this provider answers for in obtainValue.
     */
    public static final String DISTANCE = "distance";

    @Override
    public String getWidgetAttributeKey() {
        return DISTANCE;
    }
}

/*
 * Spring bean, qualified as reverseAxisValueProvider, that supplies the boolean widget attribute
 * stored under reverseAxis; its value handling is inherited from the boolean provider base.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.risk.matrix;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractBooleanValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("reverseAxisValueProvider")
public class ReverseAxisValueProvider extends AbstractBooleanValueProvider {

    public static final String REVERSE_AXIS_KEY = "reverseAxis";

    @Override
    public String getWidgetAttributeKey() {
        return REVERSE_AXIS_KEY;
    }
}

/*
 * Supplies the key showBurnDownChart for a boolean widget setting, with every part of the value's
 * conversion inherited from AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showBurnDownChartBooleanValueProvider")
@Component
public class ShowBurnDownChartBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_BURN_DOWN_CHART = "showBurnDownChart";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_BURN_DOWN_CHART;
    }
}

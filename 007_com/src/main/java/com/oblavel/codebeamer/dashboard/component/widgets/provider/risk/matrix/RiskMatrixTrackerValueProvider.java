/*
 * Spring bean, qualified as riskMatrixTrackerValueProvider, that reuses the tracker-list provider
 * for the widget attribute riskTrackerId; only the key differs from the inherited behaviour.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.risk.matrix;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.TrackerListAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("riskMatrixTrackerValueProvider")
public class RiskMatrixTrackerValueProvider extends TrackerListAttributeValueProvider {

    public static final String RISK_TRACKER_ID_KEY = "riskTrackerId";

    @Override
    public String getWidgetAttributeKey() {
        return RISK_TRACKER_ID_KEY;
    }
}

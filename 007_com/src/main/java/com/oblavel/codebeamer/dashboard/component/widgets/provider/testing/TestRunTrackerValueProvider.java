/*
 * Spring bean, qualified as testRunTrackerValueProvider, that reuses the tracker-list provider for
 * the widget attribute testRunTrackerId; only the returned key is defined here.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.TrackerListAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("testRunTrackerValueProvider")
public class TestRunTrackerValueProvider extends TrackerListAttributeValueProvider {

    public static final String TEST_RUN_TRACKER_KEY = "testRunTrackerId";

    @Override
    public String getWidgetAttributeKey() {
        return TEST_RUN_TRACKER_KEY;
    }
}

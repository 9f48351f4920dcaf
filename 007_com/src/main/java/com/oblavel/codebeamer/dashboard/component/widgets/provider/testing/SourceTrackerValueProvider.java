/*
 * Spring bean, qualified as sourceTrackerValueProvider, that reuses the tracker-list provider for
 * the widget attribute sourceTrackerId; only the returned key is specific to this class.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.TrackerListAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("sourceTrackerValueProvider")
public class SourceTrackerValueProvider extends TrackerListAttributeValueProvider {

    public static final String SOURCE_TRACKER_ID = "sourceTrackerId";

    @Override
    public String getWidgetAttributeKey() {
        return SOURCE_TRACKER_ID;
    }
}

/*
 * Binds the inherited list-attribute handling to tracker list attributes of Integer ids under the
 * "trackerId" key; only the key is defined here.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class provides tracker list attribute.
 * 
 * 
 */
@Component
@Qualifier("trackerListAttributeValueProvider")
public class TrackerListAttributeValueProvider extends AbstractListWidgetAttributeValueProvider<TrackerListAttribute, Integer> {
    
    /**
     * The key is the singular "trackerId", even though the attribute holds a list.
     */
    public static final String TRACKER_ID_KEY = "trackerId";

    /**
     * TRACKER ID attribute.
     */
    @Override
    public String getWidgetAttributeKey() {
        return TRACKER_ID_KEY;
    }
    
}

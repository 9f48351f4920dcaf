/*
 * Pairs tracker type list attributes of Integer ids with the "trackerTypeId" key and leaves the
 * conversion of the list to the inherited base class.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerTypeListAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class provides the list of tracker types.
 * 
 * 
 */
@Component
@Qualifier("trackerTypeListValueProvider")
public class TrackerTypeListValueProvider extends AbstractListWidgetAttributeValueProvider<TrackerTypeListAttribute, Integer> {

    /**
     * The key text differs from the class name, so any lookup must use "trackerTypeId" exactly.
     */
    public static final String TRACKER_TYPE_KEY = "trackerTypeId";

    /**
     * TRACKER_TYPE_KEY.
     */
    @Override
    public String getWidgetAttributeKey() {
        return TRACKER_TYPE_KEY;
    }

}

/*
 * Joins the tracker ids stored under trackerIds into a comma-separated string for class diagram
 * widgets: [101, 205] gives "101,205".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value Provider for Class Diagram Tracker List Widget Attribute {@link TrackerListAttribute}
 *
 */
@Component
@Qualifier("classDiagramTrackerListAttributeValueProvider")
public class ClassDiagramTrackerListAttributeValueProvider extends AbstractListWidgetAttributeValueProvider<TrackerListAttribute, Integer> {

    /**
     * The key that obtainValue compares with the attribute's getKey.
     */
    public static final String TRACKER_ID_KEY = "trackerIds";

    @Override
    public String getWidgetAttributeKey() {
        return TRACKER_ID_KEY;
    }
}

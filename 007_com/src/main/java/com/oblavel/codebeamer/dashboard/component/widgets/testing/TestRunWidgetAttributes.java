/*
 * Declares the three configurable attributes shared by the test-run-by-test-set widget, its
 * factory, editor and HTML renderer: project, tracker and display. Each constant pairs a key
 * string with a default WidgetAttribute object. getDescriptor assembles these into an
 * insertion-ordered map keyed by those strings.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TypedTrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public enum TestRunWidgetAttributes implements WidgetAttributeWrapper {
    /**
     * Each default is created once, when the enum class loads. The same object is then returned by
     * every getDefaultValue and getDescriptor call.
     */
    PROJECT_ID("projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
    /**
     * The allowed tracker types list holds only the test set tracker type id.
     */
    TRACKER_ID("trackerId", new TypedTrackerListAttribute(new ArrayList<>(0), Arrays.asList(TrackerTypeDto.TESTSET.getId()), true, false, true)),
    /**
     * The display attribute defaults to the chart choice.
     */
    DISPLAY("display", new FixedChoiceWidgetAttribute<>(Display.CHART, false, false));

    private String key;
    private WidgetAttribute<?> defaultValue;

    TestRunWidgetAttributes(final String key, final WidgetAttribute<?> defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public WidgetAttribute<?> getDefaultValue() {
        return defaultValue;
    }

    /**
     * A LinkedHashMap keeps the order projectId, trackerId, display, so anything iterating the
     * result sees the fields in that order. Each call builds a new map over the shared default
     * objects.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        result.put(PROJECT_ID.getKey(), PROJECT_ID.getDefaultValue());
        result.put(TRACKER_ID.getKey(), TRACKER_ID.getDefaultValue());
        result.put(DISPLAY.getKey(), DISPLAY.getDefaultValue());
        return result;
    }
}

/*
 * Declares the test-runs-by-assignee dashboard widget: its four configurable attributes with their
 * default values, the ordered descriptor built from them, and the JSON-bound constructor. Jackson
 * fills the id and attribute map from stored JSON and injects the HTML and editor renderers by
 * name. Rendering and editing are delegated to those renderers through AbstractRenderedWidget. The
 * factory and editor renderer reuse getDescriptor as their attribute template.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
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

/**
 * Unknown JSON properties are ignored when reading, so extra stored keys don't break loading;
 * properties are written in alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TestRunByAssigneeWidget extends AbstractRenderedWidget<TestRunByAssigneeWidget> {

    /**
     * Reported by getVersion.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Each constant pairs the attribute key used in the stored attribute map with the default
     * attribute that getDescriptor exposes.
     */
    public enum Attribute implements WidgetAttributeWrapper {

        PROJECT_ID("projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
        /**
         * The tracker list is restricted to the TESTRUN tracker type id and starts with an empty
         * selection.
         */
        TEST_RUN_TRACKER_ID("testRunTrackerId", new TypedTrackerListAttribute(new ArrayList<>(0), Arrays.asList(TrackerTypeDto.TESTRUN.getId()), false, false, false)),
        /**
         * The widget shows a chart unless the user picks another display choice.
         */
        DISPLAY("display", new FixedChoiceWidgetAttribute<>(Display.CHART, false, false)),
        /**
         * Inactive users are hidden by default (Boolean.FALSE).
         */
        SHOW_INACTIVE_USERS("showInactiveUsers", new BooleanAttribute(Boolean.FALSE, false, false));

        private String key;

        /**
         * A single instance per constant, created when the enum loads; getDescriptor places these
         * same objects into every map it returns, so all callers share them.
         */
        private WidgetAttribute<?> defaultValue;

        private Attribute(String key, WidgetAttribute<?> defaultValue) {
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
    }

    /**
     * Builds a new LinkedHashMap on each call, so callers may add or remove entries without
     * affecting other callers. Insertion order fixes the iteration order as projectId,
     * testRunTrackerId, display, showInactiveUsers. The values themselves are the shared enum
     * defaults.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        result.put(Attribute.PROJECT_ID.getKey(), Attribute.PROJECT_ID.getDefaultValue());
        result.put(Attribute.TEST_RUN_TRACKER_ID.getKey(), Attribute.TEST_RUN_TRACKER_ID.getDefaultValue());
        result.put(Attribute.DISPLAY.getKey(), Attribute.DISPLAY.getDefaultValue());
        result.put(Attribute.SHOW_INACTIVE_USERS.getKey(), Attribute.SHOW_INACTIVE_USERS.getDefaultValue());
        return result;
    }

    public TestRunByAssigneeWidget(@JsonProperty("id") String id,
            @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
            @JacksonInject("testRunByAssigneeWidgetHtmlRenderer") Renderer<TestRunByAssigneeWidget> htmlRenderer,
            @JacksonInject("testRunByAssigneeWidgetEditorRenderer") Renderer<TestRunByAssigneeWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Satisfies the self-typed base class by returning this object as the concrete widget type.
     */
    @Override
    protected TestRunByAssigneeWidget getInstance() {
        return this;
    }

    /**
     * A message key for the title, used when the user has set no title of their own.
     */
    @Override
    public String getDefaultTitleKey() {
        return "dashboard.test.run.by.assignee.widget";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

}

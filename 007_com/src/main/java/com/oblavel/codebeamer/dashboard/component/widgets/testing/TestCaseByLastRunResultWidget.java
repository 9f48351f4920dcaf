/*
 * Defines the widget that lists test cases by their last run result, with its configurable
 * attributes and its binding from JSON. The Attribute enum pairs each setting with a key, a label
 * and a default attribute object, and getDescriptor turns these into a label-keyed map that the
 * factory and the editor renderer use as the widget's attributes. Jackson builds instances through
 * the annotated constructor, reading id and attributes from JSON, injecting the two renderers by
 * name and handing all four to the superclass.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TypedTrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TestCaseStatus;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped during deserialization, and serialized properties are
 * written in alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TestCaseByLastRunResultWidget extends AbstractRenderedWidget<TestCaseByLastRunResultWidget> {

    private static final String VERSION = "1.0.0";

    /**
     * Key and label are equal for every constant except TEST_CASE_STATUS, whose key is
     * statusFilter and label testCaseStatus; the descriptor is keyed by label while the editor
     * renderer's mandatory-indicator set uses keys.
     */
    public enum Attribute implements WidgetAttributeWrapper, WidgetAttributeLabel {

        PROJECT_ID("projectId", "projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),

        RELEASE_ID("releaseId", "releaseId", new ReleaseAttribute(new ArrayList<>(0), false, false)),

        TRACKER_ID("trackerId", "trackerId",
                new TypedTrackerListAttribute(new ArrayList<>(0), Arrays.asList(new Integer[]{TrackerTypeDto.TESTCASE.getId()}), true, false, true)),

        DISPLAY("display", "display", new FixedChoiceWidgetAttribute<>(Display.CHART, false, false)),

        TEST_CASE_STATUS("statusFilter", "testCaseStatus", new FixedChoiceWidgetAttribute<>(TestCaseStatus.ALL, false, false)),

        BUILD("build", "build", new StringAttribute("", false, false));

        private String key;
        private String label;
        /**
         * One attribute object per constant, created once with the enum and returned as-is by
         * getDefaultValue, so every descriptor shares these same instances.
         */
        private WidgetAttribute<?> defaultValue;

        Attribute(final String key, final String label, final WidgetAttribute<?> defaultValue) {
            this.key = key;
            this.label = label;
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

        @Override
        public String getLabel() {
            return label;
        }

    }

    public static Map<String, WidgetAttribute> getDescriptor() {

        // A LinkedHashMap keeps the order of the put calls, project first and build last, for
        // anyone iterating the result; the status filter appears under "testCaseStatus", not
        // "statusFilter". Each call returns a new map, but its values are the enum's shared
        // attribute objects.
        final Map<String, WidgetAttribute> result = new LinkedHashMap<>();

        result.put(Attribute.PROJECT_ID.getLabel(), Attribute.PROJECT_ID.getDefaultValue());

        result.put(Attribute.RELEASE_ID.getLabel(), Attribute.RELEASE_ID.getDefaultValue());

        result.put(Attribute.TRACKER_ID.getLabel(), Attribute.TRACKER_ID.getDefaultValue());

        result.put(Attribute.DISPLAY.getLabel(), Attribute.DISPLAY.getDefaultValue());

        result.put(Attribute.TEST_CASE_STATUS.getLabel(), Attribute.TEST_CASE_STATUS.getDefaultValue());

        result.put(Attribute.BUILD.getLabel(), Attribute.BUILD.getDefaultValue());

        return result;
    }

    /**
     * The injection names equal the qualifiers used by the factory and the editor renderer
     * component, so Jackson must be given renderer values under exactly these names.
     */
    public TestCaseByLastRunResultWidget(@JsonProperty("id") final String id,
                  @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
                  @JacksonInject("testCaseByLastRunResultWidgetHtmlRenderer") final Renderer<TestCaseByLastRunResultWidget> htmlRenderer,
                  @JacksonInject("testCaseByLastRunResultWidgetEditorRenderer") final Renderer<TestCaseByLastRunResultWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    @Override
    protected TestCaseByLastRunResultWidget getInstance() {
        // Returns this to satisfy the self-typed superclass without a cast.
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.test.case.by.last.test.run.result.widget.name";
    }

    @Override
    public String getVersion() {
        // A fixed version string, the same for every instance.
        return VERSION;
    }

}

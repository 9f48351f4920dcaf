/*
 * Holds the configuration of the issue-count-trends dashboard widget. Its ten attributes each pair
 * a JSON key with a default WidgetAttribute, covering project and tracker selection, tracker
 * types, hidden trackers, time period, grouping, display mode, tooltip and chart size. Jackson
 * rebuilds an instance from stored JSON by reading id and attributes and injecting the two
 * renderers by name. The static getDescriptor turns the enum into an ordered map from key to
 * default, and both the factory and the editor renderer call it.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MultiChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Grouping;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Period;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * When reading, unknown JSON properties are skipped, so stored widgets that carry extra fields
 * still load. When writing, properties come out in alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class IssueCountTrendsWidget extends AbstractRenderedWidget<IssueCountTrendsWidget> {

    /**
     * Returned unchanged by getVersion.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Each constant pairs the key used in JSON and in the descriptor map with a single default
     * attribute object held by the enum. The order of declaration fixes the order of
     * getDescriptor's map.
     */
    public enum Attribute implements WidgetAttributeWrapper {

        /**
         * PROJECT_ID is the only attribute built with both trailing flags true, and it is the
         * field whose mandatory indicator the editor renderer suppresses.
         */
        PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList<>(0), true, true)),
        TRACKER_ID("trackerId", new TrackerListAttribute(new ArrayList<>(0), false, false)),
        TYPES("types", new MultiChoiceWidgetAttribute<>(TrackerType.class, new ArrayList(0), false, false)),
        SHOW_HIDDEN_TRACKERS("showHiddenTrackers", new BooleanAttribute(Boolean.FALSE, false, false)),
        PERIOD("period", new FixedChoiceWidgetAttribute<>(Period.PAST_7_DAYS, false, false)),
        GROUPING("grouping", new FixedChoiceWidgetAttribute<>(Grouping.DAILY, false, false)),
        DISPLAY("display", new FixedChoiceWidgetAttribute<>(Display.CHART, false, false)),
        TOOLTIP("tooltip", new StringAttribute("", false, false)),
        /**
         * Width and height reuse the defaults of the common chart attributes instead of building
         * their own.
         */
        WIDTH("width", CommonChartWidgetAttributes.WIDTH.getDefaultValue()),
        HEIGHT("height", CommonChartWidgetAttributes.HEIGHT.getDefaultValue());

        private String key;
        private WidgetAttribute<?> defaultValue;

        Attribute(String key, WidgetAttribute<?> defaultValue) {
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
     * id and attributes come from the JSON. The two renderers come from Jackson's injectable
     * values under these names, which must match the renderer bean qualifiers and the factory's
     * constants.
     */
    public IssueCountTrendsWidget(@JsonProperty("id") String id,
            @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
            @JacksonInject("issueCountTrendsWidgetHtmlRenderer") Renderer<IssueCountTrendsWidget> htmlRenderer,
            @JacksonInject("issueCountTrendsWidgetEditorRenderer") Renderer<IssueCountTrendsWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * A new LinkedHashMap is built on each call, so enum order is kept; for example, the first key
     * is projectId and the last is height. The values are the enum's own default objects rather
     * than copies, so every descriptor shares them, and an in-place change to one would change the
     * default everywhere.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();

        for (Attribute attribute : Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }

        return result;
    }

    /**
     * Returns this object, typed as the concrete widget class that the generic base class is
     * parameterized with.
     */
    @Override
    protected IssueCountTrendsWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        // This is the same message key that the widget information returns as the widget's name.
        return "dashboard.issueCountTrends.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

/*
 * Defines the Activity Stream dashboard widget: its configurable attributes with their defaults,
 * and the constructor Jackson uses to rebuild it from stored JSON. The nested Attribute enum pairs
 * each JSON key with a default attribute object. getDescriptor turns that enum into an ordered
 * key-to-default map, which ActivityStreamWidgetFactory returns as the widget's attributes.
 * Rendering and editing go through the two renderers Jackson injects under the
 * activityStreamWidget keys.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.IntegerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MultiChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Filter;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.LimitedPeriod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents an Activity Stream widget.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ActivityStreamWidget extends AbstractRenderedWidget<ActivityStreamWidget> {
    private static final String VERSION = "1.0.0";

    /**
     * Each constant holds one default object, created when the enum is initialized, and every
     * getDescriptor map holds that same object. Changing a default's state in place would
     * therefore change it for all later callers.
     */
    public enum Attribute implements WidgetAttributeWrapper {
        /**
         * The project list starts empty and max starts at 20. The two trailing flags are false for
         * every attribute of this widget.
         */
        PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList(0), false, false)),
        MAX("max", new IntegerAttribute(20, false, false)),
        LIMITED_PERIOD("period", new FixedChoiceWidgetAttribute<>(LimitedPeriod.PAST_7_DAYS, false, false)),
        /**
         * The preselected filters are kept as Filter constant names, such as "COMMIT", rather than
         * as the constants themselves. They sit in a fixed-size list from Arrays.asList,
         * preselecting commit, issue, wiki page and document.
         */
        FILTER("filter", new MultiChoiceWidgetAttribute<>(Filter.class, Arrays.asList(Filter.COMMIT.name(), Filter.ISSUE.name(), Filter.WIKIPAGE.name(), Filter.DOCUMENT.name()), false, false)),
        ;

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
     * Creates a new instance of Activity Stream widget.
     * @param id The id of the widget
     * @param attributes Contains the widget's attributes
     * @param htmlRenderer Renders the widget's HTML
     * @param editorRenderer Renders the widget's editor HTML
     */
    public ActivityStreamWidget(@JsonProperty("id") String id,
                             @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
                             @JacksonInject("activityStreamWidgetHtmlRenderer") Renderer<ActivityStreamWidget> htmlRenderer,
                             @JacksonInject("activityStreamWidgetEditorRenderer") Renderer<ActivityStreamWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Builds a new LinkedHashMap on each call, so keys keep enum declaration order (projectId,
     * max, period, filter). Callers may add or remove keys without affecting other maps. If two
     * constants shared a key, only the later constant's default would survive.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        for (ActivityStreamWidget.Attribute attribute : ActivityStreamWidget.Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }

        return result;
    }

    @Override
    protected ActivityStreamWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.activityStream.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

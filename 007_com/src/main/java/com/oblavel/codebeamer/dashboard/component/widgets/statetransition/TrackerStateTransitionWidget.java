/*
 * Defines the tracker state transition dashboard widget, a Jackson-deserialized widget with four
 * settings: project, tracker, distance and showing obsolete items. The nested Attribute enum is
 * the single list of those settings, pairing each storage key with a default attribute object.
 * getDescriptor turns that list into the default attribute map the factory uses for new widgets.
 * When a stored widget is read back, Jackson supplies the id and attributes from JSON and injects
 * the two renderers by name. Rendering itself is left to the base class and those renderers.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.statetransition;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.IntegerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are ignored so stored widgets with extra fields still load, and
 * properties are written in alphabetical order so the serialized form is stable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TrackerStateTransitionWidget extends AbstractRenderedWidget<TrackerStateTransitionWidget> {

    /**
     * Reported by getVersion to identify the format of this widget's stored data.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Each constant ties the JSON key under which a setting is stored to the attribute object used
     * as its default. The HTML renderer maps each constant to a value provider, so adding a
     * constant also needs an entry there.
     */
    public enum Attribute implements WidgetAttributeWrapper {
        PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList<>(0), true, true)),
        TRACKER_ID("trackerId", new TrackerAttribute(new ArrayList<>(0), true, true)),
        DISTANCE("distance", new IntegerAttribute(0, false, false)),
        SHOW_OBSOLETE("showObsolete", new BooleanAttribute(Boolean.FALSE, false, false));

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
     * Jackson creator: the id and attributes come from the stored JSON, while the renderers are
     * injected under names that must match the factory's renderer name constants and the HTML
     * renderer's qualifier.
     */
    public TrackerStateTransitionWidget(@JsonProperty("id") String id,
                                        @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
                                        @JacksonInject("trackerStateTransitionWidgetHtmlRenderer") Renderer<TrackerStateTransitionWidget> htmlRenderer,
                                        @JacksonInject("trackerStateTransitionWidgetEditorRenderer") Renderer<TrackerStateTransitionWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Builds a new insertion-ordered map in enum declaration order, giving keys projectId,
     * trackerId, distance, showObsolete. The values are the enum's own default instances, not
     * copies, so every call hands out the same objects.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();

        for (Attribute attribute : Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }

        return result;
    }

    /**
     * Returns this so the generic base class can hand back the concrete widget type without
     * casting.
     */
    @Override
    protected TrackerStateTransitionWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        // The same key the widget information class returns as its name, so the default title and
        // the catalogue name resolve to the same text.
        return "dashboard.trackerStateTransition.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

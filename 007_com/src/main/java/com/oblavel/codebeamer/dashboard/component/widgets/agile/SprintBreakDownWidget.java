/*
 * Defines the sprint breakdown dashboard widget. The nested enum declares its three attributes,
 * their JSON keys and their defaults, and the static descriptor turns them into the ordered
 * key-to-default map read by the editor renderer and the factory. The constructor passes both
 * renderers to the base class.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttributeWithAll;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped when a stored widget is read, and properties are written
 * alphabetically.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class SprintBreakDownWidget extends AbstractRenderedWidget<SprintBreakDownWidget> {

    private static final String VERSION = "1.0.0";

    public enum Attribute implements WidgetAttributeWrapper {
        /**
         * The project and release attributes share their flag values, while the team attribute
         * sets both flags false; all three start from an empty list.
         */
        PROJECT_ID("id", new ProjectListAttribute(new ArrayList<>(0), true, true)),
        RELEASE_ID("releaseId", new ReleaseAttribute(new ArrayList<>(0), true, true)),
        TEAM("teams", new TeamListAttributeWithAll(new ArrayList<>(0), false, false));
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
     * Used by Jackson: id and attributes come from the JSON, and the two renderers must be
     * available as injectable values under these ids, which equal the renderer beans' qualifiers.
     */
    public SprintBreakDownWidget(@JsonProperty("id") String id,
            @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
            @JacksonInject("sprintBreakDownWidgetHtmlRenderer") Renderer<SprintBreakDownWidget> htmlRenderer,
            @JacksonInject("sprintBreakDownWidgetEditorRenderer") Renderer<SprintBreakDownWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Returns a new LinkedHashMap on each call, ordered id, releaseId, teams, whose values are the
     * enum's own attribute objects, shared by every descriptor.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        for (SprintBreakDownWidget.Attribute attribute : SprintBreakDownWidget.Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }
        return result;
    }

    /**
     * Returns this widget as its concrete type.
     */
    @Override
    protected SprintBreakDownWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.sprintBreakDown.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

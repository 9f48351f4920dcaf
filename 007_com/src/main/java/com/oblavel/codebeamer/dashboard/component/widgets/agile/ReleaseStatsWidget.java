/*
 * Defines the release stats dashboard widget, which Jackson can build from JSON: the id and
 * attributes come from the JSON, and the HTML and editor renderers are injected by name. The
 * nested Attribute enum lists the widget's configurable keys and their default values.
 * getDescriptor turns that enum into an ordered map from key to default, and the factory and
 * editor renderer both read that map. getInstance returns this, which gives the generically typed
 * base class the concrete widget.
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
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The 'Release stats' dashboard widget.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ReleaseStatsWidget extends AbstractRenderedWidget<ReleaseStatsWidget> {

    private static final String VERSION = "1.0.0";

    /**
     * Each constant pairs a JSON attribute key with one default WidgetAttribute, created once when
     * the enum loads. Every descriptor built from the enum shares that object.
     */
    public enum Attribute implements WidgetAttributeWrapper {

        PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList<>(0), true, true)),
        RELEASE_ID("releaseId", new ReleaseAttribute(new ArrayList<>(0), true, true));

        private String key;

        private WidgetAttribute<?> defaultValue;

        Attribute(final String key, final WidgetAttribute<?> defaultValue) {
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
     * id and attributes are read from JSON properties. The two renderers come from Jackson
     * injectable values under these ids, which match the renderer beans' qualifiers. The class
     * annotation makes Jackson ignore unknown JSON properties.
     */
    public ReleaseStatsWidget(@JsonProperty("id") final String id, @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
                              @JacksonInject("releaseStatsWidgetHtmlRenderer") final Renderer<ReleaseStatsWidget> htmlRenderer,
                              @JacksonInject("releaseStatsWidgetEditorRenderer") final Renderer<ReleaseStatsWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Get the descriptor for this widget.
     *
     * @return The descriptor.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        // LinkedHashMap keeps enum declaration order, so the map iterates projectId first, then
        // releaseId. The map itself is new on each call, but its values are the enum's own default
        // objects, not copies, so changing one changes it in every descriptor.
        final Map<String, WidgetAttribute> result = new LinkedHashMap<>();

        for (Attribute attribute : Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }

        return result;
    }

    /**
     * Returns the widget itself for the base class, which is typed on ReleaseStatsWidget.
     */
    @Override
    protected ReleaseStatsWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        // This is the same message key that ReleaseStatsWidgetInformation.getName returns.
        return "dashboard.releaseStats.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

}

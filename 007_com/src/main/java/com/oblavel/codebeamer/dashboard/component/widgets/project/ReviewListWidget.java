/*
 * Defines the review list widget, whose one configurable attribute is a query id, along with the
 * two renderers that Jackson injects when the widget is deserialized. getDescriptor builds the
 * default attribute map from the Attribute enum, and the factory uses that map when it creates a
 * new widget.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.AllQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows a wiki {@link com.oblavel.codebeamer.wiki.plugins.ReviewListPlugin} as a widget.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ReviewListWidget extends AbstractRenderedWidget<ReviewListWidget> {

    /**
     * Version string reported by getVersion for this widget type.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Each constant pairs the JSON key under which a value is stored with the attribute instance
     * used as its default.
     */
    public enum Attribute implements WidgetAttributeWrapper {

        QUERY_ID("queryId", new AllQueryIdAttribute("", true, true));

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
     * Jackson maps id and attributes from JSON and supplies both renderers from injectable values
     * registered under these names, which match the factory's renderer name constants.
     */
    public ReviewListWidget(@JsonProperty("id") final String id, @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
                            @JacksonInject("reviewListWidgetHtmlRenderer") final Renderer<ReviewListWidget> htmlRenderer,
                            @JacksonInject("reviewListWidgetEditorRenderer") final Renderer<ReviewListWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    protected ReviewListWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.reviewlist.widget.name";
    }

    /**
     * Gets the descriptor of this widget.
     *
     * @return default attributes of the widget.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        // LinkedHashMap keeps the enum's declaration order, so the descriptor lists attributes in
        // a stable order; each entry holds the enum's own default instance.
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();

        for (Attribute attribute : Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }

        return result;
    }
}

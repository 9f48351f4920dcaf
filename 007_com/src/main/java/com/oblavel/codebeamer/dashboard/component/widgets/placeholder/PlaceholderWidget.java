package com.oblavel.codebeamer.dashboard.component.widgets.placeholder;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

/**
 * Placeholder widget to be displayed when the actual widget is missing
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class PlaceholderWidget extends AbstractRenderedWidget<PlaceholderWidget> {
    /**
     * Returned by getVersion; keep this value in step with any change to the stored form of the
     * widget.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Constructs a new placeholder widget with the specific id.
     * @param id Id of the widget
     * @param attributes Configuration for the rendered widget
     * @param htmlRenderer Renderer for generating HTML from this widget
     * @param editorRenderer Renderer for generating HTML editor for this widget
     */
    public PlaceholderWidget(@JsonProperty("id") String id,
               @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
               @JacksonInject("placeholderWidgetHtmlRenderer") Renderer<PlaceholderWidget> htmlRenderer,
               @JacksonInject("placeholderWidgetEditorRenderer") Renderer<PlaceholderWidget> editorRenderer) {
        // The attribute map is passed through as given, so unknown properties dropped by
        // ignoreUnknown never reach it.
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * The version reported for this widget type, a fixed constant.
     */
    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Returns this so the generic base class can hand back the concrete PlaceholderWidget type.
     */
    @Override
    protected PlaceholderWidget getInstance() {
        return this;
    }

    /**
     * Message key for the default title; it is a key, not display text.
     */
    @Override
    public String getDefaultTitleKey() {
        return "dashboard.placeholder.widget.name";
    }
}

/*
 * Defines the Burn Down Chart dashboard widget: its twelve configurable attributes with their
 * defaults, and the constructor Jackson uses to rebuild it from stored JSON. The HTML and editor
 * renderers are injected under the burnDownChartWidget keys. The nested Attribute enum pairs each
 * JSON key with a default attribute object. getDescriptor copies the enum, in declaration order,
 * into a key-to-default map. The width and height defaults come from CommonChartWidgetAttributes
 * rather than being defined here.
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
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamAttributeWithNo;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.BurnDownDataSource;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TestRun;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a Burn Down Chart widget.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class BurnDownChartWidget extends AbstractRenderedWidget<BurnDownChartWidget> {
    private static final String VERSION = "1.0.0";

    /**
     * Each constant holds a single default object, created at enum initialization, and every
     * descriptor map shares it. WIDTH and HEIGHT hold whatever objects CommonChartWidgetAttributes
     * returns.
     */
    public enum Attribute implements WidgetAttributeWrapper {
        /**
         * The key here is "id", not the "projectId" used by the Activity Stream widget, so code
         * reading this attribute by key must ask for "id". Project and release are the only
         * attributes whose two trailing flags are true, and both start from empty lists.
         */
        PROJECT_ID("id", new ProjectListAttribute(new ArrayList(0), true, true)),
        RELEASE_ID("releaseId", new ReleaseAttribute(new ArrayList(0), true, true)),
        /**
         * Test-run selection is stored under the key "trackerTypes" and defaults to showing all.
         * The team list starts empty.
         */
        TEST_RUN("trackerTypes", new FixedChoiceWidgetAttribute<>(TestRun.SHOW_ALL, false, false)),
        TEAM("team", new TeamAttributeWithNo(new ArrayList(0), false, false)),
        /**
         * Of the boolean switches, only showBurnDown and showIdealLine start as true.
         * showVelocity, showNew and applyProjectCalendar start as false.
         */
        SHOW_BURN_DOWN("showBurnDown", new BooleanAttribute(true, false, false)),
        SHOW_VELOCITY("showVelocity", new BooleanAttribute(false, false, false)),
        SHOW_NEW("showNew", new BooleanAttribute(false, false, false)),
        SHOW_IDEAL_LINE("showIdealLine", new BooleanAttribute(true, false, false)),
        APPLY_PROJECT_CALENDAR("applyProjectCalendar", new BooleanAttribute(false, false, false)),
        SOURCE_DATA("dataSource", new FixedChoiceWidgetAttribute<>(BurnDownDataSource.ITEMS, false, false)),
        WIDTH("width", CommonChartWidgetAttributes.WIDTH.getDefaultValue()),
        HEIGHT("height", CommonChartWidgetAttributes.HEIGHT.getDefaultValue()),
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
     * Creates a new Burn Down Chart widget.
     *
     * @param id             The id of the widget
     * @param attributes     Configuration (attributes) of the widget
     * @param htmlRenderer   Responsible for rendering HTML
     * @param editorRenderer Responsible for creating HTML for editing the widget's attributes
     */
    public BurnDownChartWidget(@JsonProperty("id") String id,
                               @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
                               @JacksonInject("burnDownChartWidgetHtmlRenderer") Renderer<BurnDownChartWidget> htmlRenderer,
                               @JacksonInject("burnDownChartWidgetEditorRenderer") Renderer<BurnDownChartWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Builds a new LinkedHashMap per call, so keys come out in declaration order, from "id" first
     * to "height" last. Callers may change their map's keys freely. If a key were repeated, only
     * the later constant's default would remain.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        for (Attribute attribute : Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }

        return result;
    }

    @Override
    protected BurnDownChartWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.burnDownChart.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

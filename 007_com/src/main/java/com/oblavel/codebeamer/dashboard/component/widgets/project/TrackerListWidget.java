/*
 * Models the tracker list widget: it holds an id and an attribute map plus the HTML and editor
 * renderers. Jackson builds it from stored JSON, and TrackerListWidgetFactory builds it directly.
 * The nested Attribute enum is the single list of attribute keys, labels and defaults, and
 * getDescriptor turns it into the default map used by the factory and the editor renderer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MultiChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Item;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Sorting;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * When reading, Jackson skips unknown JSON properties, so stored widgets with extra fields still
 * load; when writing, properties come out in alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TrackerListWidget extends AbstractRenderedWidget<TrackerListWidget> {

    private static final String VERSION = "1.0.0";

    /**
     * Each constant ties a persisted key to a label and a default WidgetAttribute; declaration
     * order fixes the order of getDescriptor's map.
     */
    public enum Attribute implements WidgetAttributeWrapper, WidgetAttributeLabel {

        /**
         * PROJECT_ID is the only constant built with both trailing flags true, and the editor
         * renderer puts its key in the NO_MANDATORY_INDICATOR set.
         */
        PROJECT_ID("projectId", "projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
        TYPES("types", "types", new MultiChoiceWidgetAttribute<>(TrackerType.class, new ArrayList(0), false, false)),
        TYPES_EXCLUDED("typesExcluded", "typesExcluded", new MultiChoiceWidgetAttribute<>(TrackerType.class, new ArrayList(0), false, false)),
        SORTING("sorting", "sorting", new FixedChoiceWidgetAttribute<>(Sorting.TYPE, false, false)),
        ITEMS("items", "items", new FixedChoiceWidgetAttribute<>(Item.BOTH, false, false)),
        DETAILED_LAYOUT("detailedLayout", "detailedLayout", new BooleanAttribute(Boolean.FALSE, false, false)),
        /**
         * Key and label differ here: the map key is "showHidden" while the label is "showAll", so
         * the two strings must be changed separately.
         */
        SHOW_ALL("showHidden", "showAll", new BooleanAttribute(Boolean.FALSE, false, false)),
        SHOW_MENUS("showMenus", "showMenus", new BooleanAttribute(Boolean.TRUE, false, false));

        private String key;
        /**
         * One default WidgetAttribute object is held per constant and is shared by every map that
         * getDescriptor builds.
         */
        private WidgetAttribute<?> defaultValue;
        private String label;

        Attribute(final String key, final String label, final WidgetAttribute<?> defaultValue) {
            this.key = key;
            this.defaultValue  = defaultValue;
            this.label = label;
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

    /**
     * Jackson fills id and attributes from JSON and takes the two renderers from injectable values
     * under the names shown; these are the same names that TrackerListWidgetFactory uses as
     * renderer qualifiers.
     */
    public TrackerListWidget(@JsonProperty("id") final String id,
                             @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
                             @JacksonInject("trackerListWidgetHtmlRenderer") final Renderer<TrackerListWidget> htmlRenderer,
                             @JacksonInject("trackerListWidgetEditorRenderer") final Renderer<TrackerListWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Builds a new LinkedHashMap on each call, keyed by getKey in enum order: eight entries, from
     * "projectId" to its ProjectAttribute through to "showMenus" to a BooleanAttribute with TRUE.
     * Adding to or removing from the map leaves the enum untouched, but its values are the enum's
     * shared objects.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        for (final Attribute attribute : Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }
        return result;
    }

    /**
     * Returns this object to satisfy the base class's self-typed generic parameter.
     */
    @Override
    protected TrackerListWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.trackerList.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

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
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Field;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An {@link AbstractRenderedWidget} implementation that allow to embed issue count by options selectable by field
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class IssueCountByFieldWidget extends AbstractRenderedWidget<IssueCountByFieldWidget> {

    /**
     * The current version of this widget
     */
    private static final String VERSION = "1.0.0";

    /**
     * Represents the attributes of an <code>IssueCountByFieldWidget</code> with their types that can be used during
     * editing.
     */
    public enum Attribute implements WidgetAttributeWrapper {

        /**
         * Project ID of the <code>IssueCountByFieldWidget</code>.
         */
        PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList<>(0), true, true)),

        /**
         * Tracker ID of the <code>IssueCountByFieldWidget</code>.
         */
        TRACKER_ID("trackerId", new TrackerListAttribute(new ArrayList<>(0), false, false)),

        /**
         * Types of the <code>IssueCountByFieldWidget</code>.
         */
        TYPES("types", new MultiChoiceWidgetAttribute<>(TrackerType.class, new ArrayList(0), false, false)),

        /**
         * Show hidden trackers of the <code>IssueCountByFieldWidget</code>.
         */
        SHOW_HIDDEN_TRACKERS("showHiddenTrackers", new BooleanAttribute(Boolean.FALSE, false, false)),

        /**
         * Display of the <code>IssueCountByFieldWidget</code>.
         */
        DISPLAY("display", new FixedChoiceWidgetAttribute<>(Display.BOTH, false, false)),

        /**
         * Field of the <code>IssueCountByFieldWidget</code>.
         */
        FIELD("field", new FixedChoiceWidgetAttribute<>(Field.CATEGORY, false, false)),

        /**
         * Include closed items in the <code>IssueCountByFieldWidget</code>.
         */
        INCLUDE_CLOSED("includeClosed", new BooleanAttribute(Boolean.TRUE, false, false)),

        /**
         * The width of the chart defined by this widget.
         */
        WIDTH("width", CommonChartWidgetAttributes.WIDTH.getDefaultValue()),

        /**
         * The height of the chart defined by this widget.
         */
        HEIGHT("height", CommonChartWidgetAttributes.HEIGHT.getDefaultValue());

        /**
         * Set once in the constructor; the enum constants act as a fixed table of keys and
         * defaults.
         */
        private String key;
        private WidgetAttribute<?> defaultValue;

        /**
         * The key is the name stored in the attribute map, and the default is the value a new
         * widget starts with.
         */
        Attribute(String key, WidgetAttribute<?> defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        @Override
        public String getKey() {
            return this.key;
        }

        /**
         * The same default instance is shared by every descriptor built from this constant.
         */
        @Override
        public WidgetAttribute<?> getDefaultValue() {
            return this.defaultValue;
        }
    }



    /**
     * Constructs a new instance of the {@link IssueCountByFieldWidget}.
     *
     * @param id uniquely identifies the widget
     * @param attributes provides access to attributes of the widget
     * @param htmlRenderer renders HTML output used when the user consumes the widget
     */
    public IssueCountByFieldWidget(@JsonProperty("id") String id,
                                   @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
                                   @JacksonInject("issueCountByFieldWidgetHtmlRenderer") Renderer<IssueCountByFieldWidget> htmlRenderer,
                                   @JacksonInject("issueCountByFieldWidgetEditorRenderer") Renderer<IssueCountByFieldWidget> editorRenderer) {
        // Constructed by Jackson from stored JSON; the renderers are not in the JSON but injected
        // by the qualifier names given on the parameters.
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Generates a descriptor map from the default values of the {@link IssueCountByFieldWidget.Attribute}.
     *
     * @return the generated descriptor map.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        // A LinkedHashMap keeps the attributes in enum declaration order, for example projectId
        // first and height last.
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        // Any new enum constant is added to the descriptor automatically, with its key and
        // default.
        for (Attribute attribute : Attribute.values()) {
            result.put(attribute.getKey(), attribute.getDefaultValue());
        }

        return result;
    }

    /**
     * Returns this so the generic base class can hand back the concrete widget type.
     */
    @Override
    protected IssueCountByFieldWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.issueCountByField.widget.name";
    }

    /**
     * The stored version lets saved widgets be told apart when the attribute layout changes.
     */
    @Override
    public String getVersion() {
        return VERSION;
    }
}

/*
 * Describes the risk matrix diagram widget's configurable attributes and how an instance is built
 * from JSON. The nested Attribute enum pairs each JSON key with a default attribute object, and
 * getDescriptor lists those six defaults in a fixed order for the editor renderer and the factory.
 * Jackson creates instances through the annotated constructor, filling id and attributes from the
 * document and injecting the HTML and editor renderers by name. The constructor then upgrades a
 * legacy single-tracker trackerId entry to the typed tracker list form. The remaining overrides
 * report the title message key and the widget version.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TypedTrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.CountBasedOn;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Reduction;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RiskMatrixDiagramWidget class for defining widget attributes and metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class RiskMatrixDiagramWidget extends AbstractRenderedWidget<RiskMatrixDiagramWidget> {

    /**
     * Fixed version string returned by getVersion.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Enum representing the attributes of the RiskMatrixDiagramWidget.
     */
    public enum Attribute implements WidgetAttributeWrapper {
        /**
         * Each default is one object created with the enum constant, so every map returned by
         * getDescriptor holds these same instances rather than copies.
         */
        PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList<>(0), true, true)),
        /**
         * The four tracker types allowed for TRACKER_ID are repeated verbatim in the constructor's
         * legacy conversion, so the two lists have to change together; RISK_TRACKER_ID accepts
         * risk trackers only.
         */
        TRACKER_ID("trackerId", new TypedTrackerListAttribute(new ArrayList<>(0), Arrays.asList(TrackerTypeDto.RISK.getId(), TrackerTypeDto.USERSTORY.getId(), TrackerTypeDto.REQUIREMENT.getId(), TrackerTypeDto.EPIC.getId()), false, true, true)),
        RISK_TRACKER_ID("riskTrackerId", new TypedTrackerListAttribute(new ArrayList<>(0), Arrays.asList(TrackerTypeDto.RISK.getId()), false, false, true)),
        REDUCTION("reduction", new FixedChoiceWidgetAttribute<>(Reduction.BEFORE, false, false)),
        COUNT_BASED_ON("countBasedOn", new FixedChoiceWidgetAttribute<>(CountBasedOn.REQUIREMENT, false, false)),
        REVERSE_AXIS("reverseAxis", new BooleanAttribute(Boolean.FALSE, false, true));

        /**
         * Key used in the JSON attributes map and as the descriptor key, for example
         * "riskTrackerId" for RISK_TRACKER_ID.
         */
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
     * Returns the descriptor of the widget attributes.
     *
     * @return a map containing the widget attributes descriptor
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        // LinkedHashMap keeps insertion order, so the descriptor always lists projectId,
        // trackerId, riskTrackerId, reduction, countBasedOn, reverseAxis; a new constant must be
        // added here by hand because this method does not loop over values().
        final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        result.put(Attribute.PROJECT_ID.getKey(), Attribute.PROJECT_ID.getDefaultValue());
        result.put(Attribute.TRACKER_ID.getKey(), Attribute.TRACKER_ID.getDefaultValue());
        result.put(Attribute.RISK_TRACKER_ID.getKey(), Attribute.RISK_TRACKER_ID.getDefaultValue());
        result.put(Attribute.REDUCTION.getKey(), Attribute.REDUCTION.getDefaultValue());
        result.put(Attribute.COUNT_BASED_ON.getKey(), Attribute.COUNT_BASED_ON.getDefaultValue());
        result.put(Attribute.REVERSE_AXIS.getKey(), Attribute.REVERSE_AXIS.getDefaultValue());
        return result;
    }

    public RiskMatrixDiagramWidget(@JsonProperty("id") final String id,
                                   @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
                                   @JacksonInject("riskMatrixDiagramHtmlWidgetRenderer") final Renderer<RiskMatrixDiagramWidget> htmlRenderer,
                                   @JacksonInject("riskMatrixDiagramWidgetEditorRenderer") final Renderer<RiskMatrixDiagramWidget> editorRenderer) {

        // The conversion below runs after super and writes into the same map object that was
        // passed to it; a null attributes map would make the lookup below throw
        // NullPointerException.
        super(id, attributes, htmlRenderer, editorRenderer);

        // Convert a legacy single tracker attribute into a typed tracker list attribute
        if (attributes.get(Attribute.TRACKER_ID.getKey()) instanceof TrackerAttribute) {
            TrackerAttribute oldTrackerAttribute = (TrackerAttribute) attributes.get(Attribute.TRACKER_ID.getKey());

            // The old value is reused as the tracker list, and the types and flags are the same as
            // in TRACKER_ID's default, so a widget saved in the legacy form reloads with the same
            // list under the typed attribute.
            TypedTrackerListAttribute newTrackerAttribute = new TypedTrackerListAttribute(
                    (List) oldTrackerAttribute.getValue(),
                    Arrays.asList(TrackerTypeDto.RISK.getId(), TrackerTypeDto.USERSTORY.getId(), TrackerTypeDto.REQUIREMENT.getId(), TrackerTypeDto.EPIC.getId()),
                    false,
                    true,
                    true
            );
            // Replaces the legacy entry under the same key; when trackerId is absent or already
            // typed, the instanceof test fails and the map is left unchanged.
            attributes.put(Attribute.TRACKER_ID.getKey(), newTrackerAttribute);

        }
    }

    /**
     * Returns this so the generic base class works with the concrete widget type.
     */
    @Override
    protected RiskMatrixDiagramWidget getInstance() {
        return this;
    }

    /**
     * Message key, the same one RiskMatrixDiagramWidgetInformation.getName returns.
     */
    @Override
    public String getDefaultTitleKey() {
        return "dashboard.risk.matrix.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

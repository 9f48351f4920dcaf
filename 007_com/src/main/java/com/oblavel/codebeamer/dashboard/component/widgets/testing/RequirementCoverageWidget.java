/*
 * Defines the requirement coverage dashboard widget, deserialized by Jackson with injected HTML
 * and editor renderers. Its Attribute enum gives each setting a storage key, a separate label and
 * a default attribute object. getDescriptor builds the default attribute map from those. It is
 * keyed by label rather than key, and its order is fixed by hand rather than by the enum.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerTypeListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TypedTrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped on load, and properties are written alphabetically for a
 * stable serialized form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class RequirementCoverageWidget extends AbstractRenderedWidget<RequirementCoverageWidget> {

    private static final String VERSION = "1.0.0";

    /**
     * Each constant carries a key and a label. These differ for TARGET_TRACKER_ID (trackerId vs
     * referringTracker) and TRACKER_TYPE_ID (trackerTypeId vs referringTrackerType), so code must
     * not treat one as the other.
     */
    public enum Attribute implements WidgetAttributeWrapper, WidgetAttributeLabel {
        PROJECT_ID("projectId", "projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
        SOURCE_TRACKER_ID("sourceTrackerId", "sourceTrackerId", new TrackerListAttribute(new ArrayList<>(0), false, true)),
        /**
         * The second argument is a one-element list holding the requirement tracker type id, which
         * ties this attribute to that tracker type.
         */
        TARGET_TRACKER_ID("trackerId", "referringTracker", new TypedTrackerListAttribute(new ArrayList<>(0), Arrays.asList(TrackerTypeDto.REQUIREMENT.getId()), true, false, true)),
        TRACKER_TYPE_ID("trackerTypeId", "referringTrackerType", new TrackerTypeListAttribute(new ArrayList<>(0), false, true));

        private String key;
        private String label;
        private WidgetAttribute<?> defaultValue;

        Attribute(String key, String label, WidgetAttribute<?> defaultValue) {
            this.key = key;
            this.label = label;
            this.defaultValue = defaultValue;
        }

        @Override
        public String getLabel() {
            return label;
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
     * Keys are labels, and the order is written out explicitly as projectId, referringTracker,
     * sourceTrackerId, referringTrackerType. This differs from enum declaration order, where
     * SOURCE_TRACKER_ID comes before TARGET_TRACKER_ID.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        Map<String, WidgetAttribute> result = new LinkedHashMap<>();
        result.put(Attribute.PROJECT_ID.getLabel(), Attribute.PROJECT_ID.getDefaultValue());
        result.put(Attribute.TARGET_TRACKER_ID.getLabel(), Attribute.TARGET_TRACKER_ID.getDefaultValue());
        result.put(Attribute.SOURCE_TRACKER_ID.getLabel(), Attribute.SOURCE_TRACKER_ID.getDefaultValue());
        result.put(Attribute.TRACKER_TYPE_ID.getLabel(), Attribute.TRACKER_TYPE_ID.getDefaultValue());
        return result;
    }

    /**
     * The injected renderer names must match the bean names under which the requirement coverage
     * renderers are registered.
     */
    public RequirementCoverageWidget(@JsonProperty("id") String id,
                                     @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
                                     @JacksonInject("requirementCoverageWidgetHtmlRenderer") Renderer<RequirementCoverageWidget> htmlRenderer,
                                     @JacksonInject("requirementCoverageWidgetEditorRenderer") Renderer<RequirementCoverageWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    @Override
    protected RequirementCoverageWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        // Message key resolved to the widget's default title.
        return "dashboard.requirements.coverage.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}

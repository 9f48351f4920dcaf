/*
 * Renders the risk matrix diagram widget as HTML by filling in the hooks of
 * AbstractDefaultWidgetHtmlRenderer, typed to RiskMatrixDiagramWidget and RiskMatrixDiagramPlugin.
 * Spring builds it once. The plugin factory, text retriever and pinned-widget populator go
 * straight to the base class, while the five attribute value providers are null-checked and kept
 * in fields. The overrides give the base renderer the widget's attribute list, a mapping from five
 * of those attributes to their providers, and an optional title parameter copied from the widget's
 * attributes.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.riskmatrixdiagram.RiskMatrixDiagramPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renderer component for displaying the {@link RiskMatrixDiagramWidget}.
 */
@Component
@Qualifier("riskMatrixDiagramHtmlWidgetRenderer")
public class RiskMatrixDiagramHtmlWidgetRenderer extends AbstractDefaultWidgetHtmlRenderer<RiskMatrixDiagramWidget, RiskMatrixDiagramPlugin> {

    /**
     * Message format for Validate.notNull, where %s receives the parameter name; a null
     * reductionValueProvider throws a NullPointerException reading "The value
     * reductionValueProvider must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    /**
     * One provider per configurable attribute; these five fields are read only by
     * getValueProviders, which pairs each with its Attribute constant.
     */
    private final WidgetAttributeValueProvider trackerListAttributeValueProvider;
    private final WidgetAttributeValueProvider countBasedOnValueProvider;
    private final WidgetAttributeValueProvider reductionValueProvider;
    private final WidgetAttributeValueProvider reverseAxisValueProvider;
    private final WidgetAttributeValueProvider riskMatrixTrackerValueProvider;

    @Autowired
    public RiskMatrixDiagramHtmlWidgetRenderer(final ObjectFactory<RiskMatrixDiagramPlugin> objectFactory,
            @Qualifier("trackerListAttributeValueProvider") final WidgetAttributeValueProvider trackerListAttributeValueProvider,
            @Qualifier("countBasedOnValueProvider") final WidgetAttributeValueProvider countBasedOnValueProvider,
            @Qualifier("reductionValueProvider") final WidgetAttributeValueProvider reductionValueProvider,
            @Qualifier("reverseAxisValueProvider") final WidgetAttributeValueProvider reverseAxisValueProvider,
            @Qualifier("riskMatrixTrackerValueProvider") final WidgetAttributeValueProvider riskMatrixTrackerValueProvider,
            @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
            final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {

        // The base class gets its dependencies first; the checks below cover only the five
        // providers this class keeps.
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);

        Validate.notNull(trackerListAttributeValueProvider, NULL_MESSAGE_FORMAT, "trackerListAttributeValueProvider");
        Validate.notNull(countBasedOnValueProvider, NULL_MESSAGE_FORMAT, "countBasedOnValueProvider");
        Validate.notNull(reductionValueProvider, NULL_MESSAGE_FORMAT, "reductionValueProvider");
        Validate.notNull(reverseAxisValueProvider, NULL_MESSAGE_FORMAT, "reverseAxisValueProvider");
        Validate.notNull(riskMatrixTrackerValueProvider, NULL_MESSAGE_FORMAT, "riskMatrixTrackerValueProvider");

        this.trackerListAttributeValueProvider = trackerListAttributeValueProvider;
        this.countBasedOnValueProvider = countBasedOnValueProvider;
        this.reductionValueProvider = reductionValueProvider;
        this.reverseAxisValueProvider = reverseAxisValueProvider;
        this.riskMatrixTrackerValueProvider = riskMatrixTrackerValueProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // All six Attribute constants in declaration order, including PROJECT_ID, which gets no
        // provider in getValueProviders.
        return RiskMatrixDiagramWidget.Attribute.values();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new HashMap on each call, so entry order is undefined and must not be relied on;
        // PROJECT_ID is the one attribute left out, so looking it up here returns null.
        final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

        valueProviders.put(RiskMatrixDiagramWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
        valueProviders.put(RiskMatrixDiagramWidget.Attribute.RISK_TRACKER_ID, riskMatrixTrackerValueProvider);
        valueProviders.put(RiskMatrixDiagramWidget.Attribute.REDUCTION, reductionValueProvider);
        valueProviders.put(RiskMatrixDiagramWidget.Attribute.COUNT_BASED_ON, countBasedOnValueProvider);
        valueProviders.put(RiskMatrixDiagramWidget.Attribute.REVERSE_AXIS, reverseAxisValueProvider);

        return valueProviders;
    }

    @Override
    protected void createAdditionalParameters(Map<String, WidgetAttribute> attributes, Map<String, String> parameters) {
        // "title" is not a key of RiskMatrixDiagramWidget.Attribute, so this reads an entry
        // outside the widget's descriptor; a missing or non-string entry fails the instanceof test
        // and leaves parameters untouched.
        WidgetAttribute widgetAttribute = attributes.get("title");
        if (widgetAttribute != null && widgetAttribute instanceof StringAttribute) {
            String title = ((StringAttribute) widgetAttribute).getValue();
            // isNotBlank rejects null and whitespace-only values, so a title of "   " adds nothing
            // and any "title" entry already in parameters stays as it was.
            if (StringUtils.isNotBlank(title)) {
                parameters.put("title", title);
            }
        }
    }
}

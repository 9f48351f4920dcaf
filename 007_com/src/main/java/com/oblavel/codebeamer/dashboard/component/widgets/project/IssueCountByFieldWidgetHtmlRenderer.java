/*
 * Feeds the issue-count-by-field widget's HTML renderer with the widget's attribute list and a map
 * from each listed attribute to the provider that supplies its value. Spring builds the renderer
 * with a plugin object factory, a localized text retriever and a pinned-widget model populator.
 * These three go straight to the base class. Spring then fills the nine provider fields by
 * qualifier name. The two overrides give the base class the attribute set and the
 * attribute-to-provider map; this class adds no rendering logic of its own.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.IssueCountByFieldPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The qualifier is the bean name that injection points use to pick this renderer out of other
 * beans of the same base type.
 */
@Component
@Qualifier("issueCountByFieldWidgetHtmlRenderer")
public class IssueCountByFieldWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<IssueCountByFieldWidget, IssueCountByFieldPlugin> {
    /**
     * The providers are field-injected, so they are still null while this constructor and the
     * base-class constructor run; getValueProviders only returns non-null providers once Spring
     * has finished injection.
     */
    @Autowired
    @Qualifier("issueCountByFieldProjectListAttributeValueProvider")
    private WidgetAttributeValueProvider issueCountByFieldProjectListAttributeValueProvider;
    @Autowired
    @Qualifier("trackerListAttributeValueProvider")
    private WidgetAttributeValueProvider trackerListAttributeValueProvider;
    @Autowired
    @Qualifier("multiChoiceTrackerTypeValueProvider")
    private WidgetAttributeValueProvider multiChoiceTrackerTypeValueProvider;
    @Autowired
    @Qualifier("showHiddenTrackersBooleanValueProvider")
    private WidgetAttributeValueProvider showHiddenTrackersBooleanValueProvider;
    @Autowired
    @Qualifier("fixedChoiceDisplayValueProvider")
    private WidgetAttributeValueProvider fixedChoiceDisplayValueProvider;
    @Autowired
    @Qualifier("fixedChoiceFieldValueProvider")
    private WidgetAttributeValueProvider fixedChoiceFieldValueProvider;
    @Autowired
    @Qualifier("includeClosedBooleanValueProvider")
    private WidgetAttributeValueProvider includeClosedBooleanValueProvider;
    /**
     * The width and height fields are named after this widget, but they take the shared
     * issue-count chart width and height beans, the same qualifiers the trends renderer injects.
     */
    @Autowired
    @Qualifier("issueCountChartWidthIntegerValueProvider")
    private WidgetAttributeValueProvider issueCountByFieldWidthIntegerValueProvider;
    @Autowired
    @Qualifier("issueCountChartHeightIntegerValueProvider")
    private WidgetAttributeValueProvider issueCountByFieldHeightIntegerValueProvider;

    @Autowired
    public IssueCountByFieldWidgetHtmlRenderer(ObjectFactory<IssueCountByFieldPlugin> objectFactory,
            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // values() returns a fresh copy of the enum array on each call, so a caller may reorder or
        // overwrite it without affecting the enum.
        return IssueCountByFieldWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new HashMap is built on each call, keyed by the enum constants. An attribute with no
        // put here has no provider in the map. A second put with the same key would replace the
        // earlier provider.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

        valueProviders.put(IssueCountByFieldWidget.Attribute.PROJECT_ID, issueCountByFieldProjectListAttributeValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.TYPES, multiChoiceTrackerTypeValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.SHOW_HIDDEN_TRACKERS, showHiddenTrackersBooleanValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.DISPLAY, fixedChoiceDisplayValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.FIELD, fixedChoiceFieldValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.INCLUDE_CLOSED, includeClosedBooleanValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.WIDTH, issueCountByFieldWidthIntegerValueProvider);
        valueProviders.put(IssueCountByFieldWidget.Attribute.HEIGHT, issueCountByFieldHeightIntegerValueProvider);

        return valueProviders;
    }
}

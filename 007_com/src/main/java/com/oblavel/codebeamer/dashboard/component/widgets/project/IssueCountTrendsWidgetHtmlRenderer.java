/*
 * Feeds the issue-count-trends widget's HTML renderer with the widget's attribute list and a map
 * from each attribute to the provider that supplies its value. Spring builds the renderer with a
 * plugin object factory, a localized text retriever and a pinned-widget model populator, and these
 * go straight to the base class. Spring then fills the ten provider fields by qualifier name.
 * Several of these qualifiers, such as the tracker list, tracker types, hidden trackers, display
 * and chart size, are the same beans the by-field renderer injects.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("issueCountTrendsWidgetHtmlRenderer")
public class IssueCountTrendsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<IssueCountTrendsWidget, IssueCountTrendsPlugin> {

    /**
     * The providers are field-injected, so they are still null during construction;
     * getValueProviders only sees them once Spring has finished injection.
     */
    @Autowired
    @Qualifier("issueCountTrendsProjectListAttributeValueProvider")
    private WidgetAttributeValueProvider issueCountTrendsProjectListAttributeValueProvider;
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
    @Qualifier("fixedChoicePeriodValueProvider")
    private WidgetAttributeValueProvider fixedChoicePeriodValueProvider;
    @Autowired
    @Qualifier("fixedChoiceGroupingValueProvider")
    private WidgetAttributeValueProvider fixedChoiceGroupingValueProvider;
    @Autowired
    @Qualifier("fixedChoiceDisplayValueProvider")
    private WidgetAttributeValueProvider fixedChoiceDisplayValueProvider;
    @Autowired
    @Qualifier("tooltipStringValueProvider")
    private WidgetAttributeValueProvider tooltipStringValueProvider;
    /**
     * The field names drop the chart prefix, but they take the shared issue-count chart width and
     * height beans.
     */
    @Autowired
    @Qualifier("issueCountChartWidthIntegerValueProvider")
    private WidgetAttributeValueProvider widthIntegerValueProvider;
    @Autowired
    @Qualifier("issueCountChartHeightIntegerValueProvider")
    private WidgetAttributeValueProvider heightIntegerValueProvider;

    @Autowired
    public IssueCountTrendsWidgetHtmlRenderer(ObjectFactory<IssueCountTrendsPlugin> objectFactory,
            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // values() returns a fresh copy of the enum array on each call, so changes made by a
        // caller do not reach the enum.
        return IssueCountTrendsWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new HashMap is built on each call. It covers all ten Attribute constants with one
        // provider each; for example, TOOLTIP maps to the tooltip string provider. A constant
        // added to the enum without a put here has no provider.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

        valueProviders.put(IssueCountTrendsWidget.Attribute.PROJECT_ID, issueCountTrendsProjectListAttributeValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.TYPES, multiChoiceTrackerTypeValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.SHOW_HIDDEN_TRACKERS, showHiddenTrackersBooleanValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.PERIOD, fixedChoicePeriodValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.GROUPING, fixedChoiceGroupingValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.DISPLAY, fixedChoiceDisplayValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.TOOLTIP, tooltipStringValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.WIDTH, widthIntegerValueProvider);
        valueProviders.put(IssueCountTrendsWidget.Attribute.HEIGHT, heightIntegerValueProvider);

        return valueProviders;
    }
}

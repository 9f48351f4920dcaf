/*
 * Renders the resourcing extraction widget as HTML by passing its stored attributes to
 * ResourcingExtractionPlugin through the shared default renderer base class. The constructor takes
 * one value provider for each list or display attribute and rejects nulls up front.
 * getValueProviders pairs each provider with its widget attribute so the base class can turn
 * stored values into plugin parameters. createAdditionalParameters then adds fromDate and toDate
 * from the dateRange attribute, using a predefined range resolved by DateRangeAdjustmentParser
 * when there is one and the stored literal bounds otherwise.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.DateRangeAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.values.DateRange;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.date.DateRangeAdjustmentParser;
import com.oblavel.codebeamer.date.PredefinedDateRange;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.resourcingextraction.ResourcingExtractionPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("resourcingExtractionWidgetHtmlRenderer")
public class ResourcingExtractionWidgetHtmlRenderer
        extends AbstractDefaultWidgetHtmlRenderer<ResourcingExtractionWidget, ResourcingExtractionPlugin> {

    /**
     * Message format for the Validate.notNull checks; %s is filled with the parameter name, e.g.
     * "The value dateRangeAdjustmentParser must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
    /**
     * Formats the bounds of a predefined range as a four-digit year, month and day separated by
     * hyphens before they are handed to the plugin.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Each provider below is registered for exactly one widget attribute in getValueProviders, so
     * adding an attribute with a provider means adding a field, a constructor argument, a null
     * check and a map entry.
     */
    private final WidgetAttributeValueProvider displayGroupsValueProvider;
    private final WidgetAttributeValueProvider displayReleasesValueProvider;
    private final WidgetAttributeValueProvider displayTeamsValueProvider;
    private final WidgetAttributeValueProvider projectListAttributeValueProvider;
    private final WidgetAttributeValueProvider releaseListAttributeValueProvider;
    private final WidgetAttributeValueProvider userGroupsValueProvider;
    private final WidgetAttributeValueProvider teamListAttributeValueProvider;
    private final DateRangeAdjustmentParser dateRangeAdjustmentParser;

    /**
     * Spring injects the providers by qualifier name; the plugin factory, text retriever and
     * pinned model populator go to the base class, and every other dependency is null-checked here
     * so a missing one fails bean creation rather than a later render.
     */
    @Autowired
    public ResourcingExtractionWidgetHtmlRenderer(final ObjectFactory<ResourcingExtractionPlugin> objectFactory,
                                  @Qualifier("displayGroupsValueProvider") final WidgetAttributeValueProvider displayGroupsValueProvider,
                                  @Qualifier("displayReleasesValueProvider") final WidgetAttributeValueProvider displayReleasesValueProvider,
                                  @Qualifier("displayTeamsValueProvider") final WidgetAttributeValueProvider displayTeamsValueProvider,
                                  @Qualifier("resourcingProjectListAttributeValueProvider") final WidgetAttributeValueProvider projectListAttributeValueProvider,
                                  @Qualifier("resourcingReleaseListAttributeValueProvider") final WidgetAttributeValueProvider releaseListAttributeValueProvider,
                                  @Qualifier("userGroupsValueProvider") final WidgetAttributeValueProvider userGroupsValueProvider,
                                  @Qualifier("reasourcingTeamListValueProvider") final WidgetAttributeValueProvider teamListAttributeValueProvider,
                                  final DateRangeAdjustmentParser dateRangeAdjustmentParser,
                                  @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
                                  final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);

        Validate.notNull(displayGroupsValueProvider, NULL_MESSAGE_FORMAT, "displayGroupsValueProvider");
        Validate.notNull(displayReleasesValueProvider, NULL_MESSAGE_FORMAT, "displayReleasesValueProvider");
        Validate.notNull(displayTeamsValueProvider, NULL_MESSAGE_FORMAT, "displayTeamsValueProvider");
        Validate.notNull(projectListAttributeValueProvider, NULL_MESSAGE_FORMAT, "projectListAttributeValueProvider");
        Validate.notNull(releaseListAttributeValueProvider, NULL_MESSAGE_FORMAT, "releaseListAttributeValueProvider");
        Validate.notNull(userGroupsValueProvider, NULL_MESSAGE_FORMAT, "userGroupsValueProvider");
        Validate.notNull(teamListAttributeValueProvider, NULL_MESSAGE_FORMAT, "teamListAttributeValueProvider");
        Validate.notNull(dateRangeAdjustmentParser, NULL_MESSAGE_FORMAT, "dateRangeAdjustmentParser");

        this.displayGroupsValueProvider = displayGroupsValueProvider;
        this.displayReleasesValueProvider = displayReleasesValueProvider;
        this.displayTeamsValueProvider = displayTeamsValueProvider;
        this.projectListAttributeValueProvider = projectListAttributeValueProvider;
        this.releaseListAttributeValueProvider = releaseListAttributeValueProvider;
        this.userGroupsValueProvider = userGroupsValueProvider;
        this.teamListAttributeValueProvider = teamListAttributeValueProvider;
        this.dateRangeAdjustmentParser = dateRangeAdjustmentParser;
    }

    /**
     * Tells the base class which attributes this widget has, taken from the widget's own Attribute
     * enum.
     */
    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return ResourcingExtractionWidget.Attribute.values();
    }

    /**
     * Adds the date bounds that the provider mapping does not cover. It returns without touching
     * parameters when there is no dateRange entry or it is not a DateRangeAttribute, so the plugin
     * then receives no date limits from this method.
     */
    @Override
    protected void createAdditionalParameters(final Map<String, WidgetAttribute> attributes, final Map<String, String> parameters) {
        WidgetAttribute widgetAttribute = attributes.get("dateRange");
        if (widgetAttribute == null || !(widgetAttribute instanceof DateRangeAttribute)) {
            return;
        }

        DateRangeAttribute dateRangeAttribute = (DateRangeAttribute) widgetAttribute;
        PredefinedDateRange predefinedDateRange = findDateRangeForWidgetAttribute(dateRangeAttribute);
        // A null result means no predefined range was found, so the stored from and to strings are
        // passed through as entered; a blank bound is left out rather than sent empty, e.g. a set
        // from and a blank to yields only fromDate.
        if (predefinedDateRange == null) {
            final DateRange storedDateRange = dateRangeAttribute.getValue();
            if (StringUtils.isNotBlank(storedDateRange.getFrom())) {
                parameters.put("fromDate", storedDateRange.getFrom());
            }
            if (StringUtils.isNotBlank(storedDateRange.getTo())) {
                parameters.put("toDate", storedDateRange.getTo());
            }
        } else {
            // A predefined range is resolved to concrete dates by the parser, so both bounds are
            // set and formatted with DATE_PATTERN.
            parameters.put("fromDate", predefinedDateRange.getFrom().toString(DATE_PATTERN));
            parameters.put("toDate", predefinedDateRange.getTo().toString(DATE_PATTERN));
        }
    }

    /**
     * Builds a new map on each call; the date range has no entry here and is handled by
     * createAdditionalParameters instead.
     */
    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(ResourcingExtractionWidget.Attribute.DISPLAY_GROUPS, this.displayGroupsValueProvider);
        valueProviders.put(ResourcingExtractionWidget.Attribute.DISPLAY_RELEASES, this.displayReleasesValueProvider);
        valueProviders.put(ResourcingExtractionWidget.Attribute.DISPLAY_TEAMS, this.displayTeamsValueProvider);
        valueProviders.put(ResourcingExtractionWidget.Attribute.PROJECT_IDS, this.projectListAttributeValueProvider);
        valueProviders.put(ResourcingExtractionWidget.Attribute.TEAM_IDS, this.teamListAttributeValueProvider);
        valueProviders.put(ResourcingExtractionWidget.Attribute.RELEASE_IDS, this.releaseListAttributeValueProvider);
        valueProviders.put(ResourcingExtractionWidget.Attribute.GROUP_IDS, this.userGroupsValueProvider);
        return valueProviders;
    }

    /**
     * Resolves the stored range through the parser; createAdditionalParameters treats a null
     * result as no predefined range and falls back to the literal bounds.
     */
    private PredefinedDateRange findDateRangeForWidgetAttribute(final DateRangeAttribute dateRangeAttribute) {
        final DateRange storedDateRange = dateRangeAttribute.getValue();
        return this.dateRangeAdjustmentParser.getPredefinedDateRange(storedDateRange);
    }

}

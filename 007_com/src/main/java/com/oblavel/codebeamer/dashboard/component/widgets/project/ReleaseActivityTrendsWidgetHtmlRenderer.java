/*
 * Renders the release activity trends widget on the dashboard through the generic HTML renderer
 * base, which gets plugin instances from the injected object factory. The subclass supplies the
 * widget's attribute constants and a provider for each, and adds no extra parameters or error
 * mapping of its own.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.releaseactivitytrends.ReleaseActivityTrendsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under the qualifier that the widget's JacksonInject and the factory use for its HTML
 * renderer.
 */
@Component
@Qualifier("releaseActivityTrendsWidgetHtmlRenderer")
public class ReleaseActivityTrendsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<ReleaseActivityTrendsWidget, ReleaseActivityTrendsPlugin> {

	/**
	 * Six providers are injected by bean name, one for each widget attribute; a qualifier with no
	 * matching bean stops the application context from starting.
	 */
	@Autowired
	@Qualifier("projectListAttributeValueProvider")
	private WidgetAttributeValueProvider projectListAttributeValueProvider;

	@Autowired
	@Qualifier("fixedChoiceTrackerItemStatusValueProvider")
	private WidgetAttributeValueProvider fixedChoiceTrackerItemStatusValueProvider;

	@Autowired
	@Qualifier("fixedChoiceReleaseStatusValueProvider")
	private WidgetAttributeValueProvider fixedChoiceReleaseStatusValueProvider;

	@Autowired
	@Qualifier("showUnscheduledItemsBooleanValueProvider")
	private WidgetAttributeValueProvider showUnscheduledItemsBooleanValueProvider;

	@Autowired
	@Qualifier("showBurnDownChartBooleanValueProvider")
	private WidgetAttributeValueProvider showBurnDownChartBooleanValueProvider;

	@Autowired
	@Qualifier("showDropdownFiltersBooleanValueProvider")
	private WidgetAttributeValueProvider showDropdownFiltersBooleanValueProvider;

	/**
	 * The localized text retriever is selected by name; all three collaborators are passed to the
	 * base class unchanged.
	 */
	@Autowired
	public ReleaseActivityTrendsWidgetHtmlRenderer(ObjectFactory<ReleaseActivityTrendsPlugin> objectFactory, @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
			PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	/**
	 * Returns every constant of the widget's Attribute enum, in declaration order.
	 */
	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return ReleaseActivityTrendsWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// A new map is built on each call with one entry per Attribute constant; the two status
		// attributes use fixed-choice providers, and each of the three show flags has its own
		// boolean provider.
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<WidgetAttributeWrapper, WidgetAttributeValueProvider>();
		valueProviders.put(ReleaseActivityTrendsWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
		valueProviders.put(ReleaseActivityTrendsWidget.Attribute.RELEASE_STATUS, fixedChoiceReleaseStatusValueProvider);
		valueProviders.put(ReleaseActivityTrendsWidget.Attribute.TRACKER_ITEM_STATUS, fixedChoiceTrackerItemStatusValueProvider);
		valueProviders.put(ReleaseActivityTrendsWidget.Attribute.SHOW_UNSCHEDULED_ITEMS, showUnscheduledItemsBooleanValueProvider);
		valueProviders.put(ReleaseActivityTrendsWidget.Attribute.SHOW_BURN_DOWN_CHART, showBurnDownChartBooleanValueProvider);
		valueProviders.put(ReleaseActivityTrendsWidget.Attribute.SHOW_DROPDOWN_FILTERS, showDropdownFiltersBooleanValueProvider);
		return valueProviders;
	}

}

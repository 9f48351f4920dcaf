/*
 * Produces the widget's HTML by driving the ProjectActivityTrendsPlugin through the default widget
 * HTML renderer. The base class gets a factory for plugin instances, a localized text retriever
 * and a pinned-widget model populator; this class adds four attribute value providers, each picked
 * by Spring qualifier. getWidgetAttributes names the attributes to process and getValueProviders
 * maps each to its provider, and both cover all four Attribute constants.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wrapped;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ProjectActivityTrendsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This widget is a wrapper around the {@link ProjectActivityTrendsPlugin} wiki plugin.
 */
@Component
@Qualifier("projectActivityTrendsWidgetHtmlRenderer")
public class ProjectActivityTrendsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<ProjectActivityTrendsWidget, ProjectActivityTrendsPlugin> {

	/**
	 * One provider per widget attribute, each a Spring bean chosen by qualifier name; set once in
	 * the constructor and reused for every render.
	 */
	private final WidgetAttributeValueProvider projectListAttributeValueProvider;
	private final WidgetAttributeValueProvider fixedChoicePeriodValueProvider;
	private final WidgetAttributeValueProvider fixedChoiceGroupingValueProvider;
	private final WidgetAttributeValueProvider fixedChoiceDisplayValueProvider;


	/**
	 * The plugin arrives as an ObjectFactory, so an instance is obtained only when getObject is
	 * called rather than when this renderer is constructed.
	 */
	@Autowired
	public ProjectActivityTrendsWidgetHtmlRenderer(final ObjectFactory<ProjectActivityTrendsPlugin> objectFactory,
																								 @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
																								 final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator,
																								 @Qualifier("projectListAttributeValueProvider") WidgetAttributeValueProvider projectListAttributeValueProvider,
																								 @Qualifier("fixedChoicePeriodValueProvider") WidgetAttributeValueProvider fixedChoicePeriodValueProvider,
																								 @Qualifier("fixedChoiceGroupingValueProvider") WidgetAttributeValueProvider fixedChoiceGroupingValueProvider,
																								 @Qualifier("fixedChoiceDisplayValueProvider") WidgetAttributeValueProvider fixedChoiceDisplayValueProvider) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);

		this.projectListAttributeValueProvider = projectListAttributeValueProvider;
		this.fixedChoicePeriodValueProvider = fixedChoicePeriodValueProvider;
		this.fixedChoiceGroupingValueProvider = fixedChoiceGroupingValueProvider;
		this.fixedChoiceDisplayValueProvider = fixedChoiceDisplayValueProvider;
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(ProjectActivityTrendsWidget.Attribute.PROJECT, this.projectListAttributeValueProvider);
		valueProviders.put(ProjectActivityTrendsWidget.Attribute.GROUPING, this.fixedChoiceGroupingValueProvider);
		valueProviders.put(ProjectActivityTrendsWidget.Attribute.PERIOD, this.fixedChoicePeriodValueProvider);
		valueProviders.put(ProjectActivityTrendsWidget.Attribute.DISPLAY, this.fixedChoiceDisplayValueProvider);

		return valueProviders;
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return ProjectActivityTrendsWidget.Attribute.values();
	}
}

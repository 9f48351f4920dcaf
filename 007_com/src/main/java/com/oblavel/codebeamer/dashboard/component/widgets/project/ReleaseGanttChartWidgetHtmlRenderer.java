/*
 * Spring component that renders the release Gantt chart widget to HTML by extending
 * AbstractDefaultWidgetHtmlRenderer, with ReleaseGanttChartPlugin as the plugin type. The
 * constructor forwards the plugin factory, the localized text retriever and the pinned-widget
 * populator to the base class, and keeps two attribute value providers. The base class learns
 * which attributes exist from getWidgetAttributes and which provider resolves each one from
 * getValueProviders. The qualifier on the class is the name the widget and its factory use to find
 * this renderer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.releaseganttchart.ReleaseGanttChartPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renderer for Gantt chart widget components.
 */
@Component
@Qualifier("releaseGanttChartWidgetHtmlRenderer")
public class ReleaseGanttChartWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<ReleaseGanttChartWidget, ReleaseGanttChartPlugin> {

	/**
	 * Validate.notNull fills %s with the argument name, so a missing release provider fails with
	 * "The value releaseListAttributeValueProvider must not be null."
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final WidgetAttributeValueProvider releaseListAttributeValueProvider;
	private final WidgetAttributeValueProvider heightAttributeValueProvider;

	@Autowired
	public ReleaseGanttChartWidgetHtmlRenderer(ObjectFactory<ReleaseGanttChartPlugin> objectFactory,
											   @Qualifier("ganttReleaseListAttributeValueProvider") WidgetAttributeValueProvider releaseListAttributeValueProvider,
											   @Qualifier("ganttHeightAttributeProvider") WidgetAttributeValueProvider heightAttributeValueProvider,
											   @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
											   PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		// The base class is built before the providers are checked, so a null provider surfaces as
		// a NullPointerException from Validate after super has already run.
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);

		Validate.notNull(releaseListAttributeValueProvider, NULL_MESSAGE_FORMAT, "releaseListAttributeValueProvider");
		Validate.notNull(heightAttributeValueProvider, NULL_MESSAGE_FORMAT, "heightAttributeValueProvider");

		this.releaseListAttributeValueProvider = releaseListAttributeValueProvider;
		this.heightAttributeValueProvider = heightAttributeValueProvider;
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		// Returns all three enum constants, including PROJECT_ID, which has no entry in
		// getValueProviders.
		return ReleaseGanttChartWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// A new HashMap is built on each call. PROJECT_ID gets no entry, so only releaseIds and
		// height get a custom provider, and the project attribute is left to whatever the base
		// class does for unmapped attributes.
		final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(ReleaseGanttChartWidget.Attribute.RELEASE_IDS, releaseListAttributeValueProvider);
		valueProviders.put(ReleaseGanttChartWidget.Attribute.HEIGHT, heightAttributeValueProvider);

		return valueProviders;
	}
}

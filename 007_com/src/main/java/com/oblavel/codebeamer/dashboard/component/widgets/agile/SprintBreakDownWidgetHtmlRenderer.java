/*
 * Renders the sprint breakdown widget as HTML through the sprint breakdown wiki plugin, which the
 * base class obtains from the injected ObjectFactory. This class lists the widget's attributes and
 * maps each one to its value provider bean, chosen by qualifier.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.SprintBreakDownPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("sprintBreakDownWidgetHtmlRenderer")
public class SprintBreakDownWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<SprintBreakDownWidget, SprintBreakDownPlugin> {

	/**
	 * Providers are field-injected after construction, so they stay null until Spring has finished
	 * wiring this bean.
	 */
	@Autowired
	@Qualifier("sprintBreakDownProjectListAttributeValueProvider")
	private WidgetAttributeValueProvider sprintBreakDownProjectListAttributeValueProvider;

	/**
	 * Requested under the same bean name as the remaining-time renderer's release provider.
	 */
	@Autowired
	@Qualifier("releaseListAttributeValueProvider")
	private WidgetAttributeValueProvider releaseListAttributeValueProvider;

	/**
	 * The qualifier name lines up with the team attribute's TeamListAttributeWithAll default.
	 */
	@Autowired
	@Qualifier("teamListAttributeWithAllValueProvider")
	private WidgetAttributeValueProvider teamListAttributeWithAllValueProvider;

	@Autowired
	public SprintBreakDownWidgetHtmlRenderer(ObjectFactory<SprintBreakDownPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
			PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	/**
	 * Returns the enum values in declaration order; each one has an entry in getValueProviders.
	 */
	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return SprintBreakDownWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// Builds a fresh HashMap keyed by the enum constants, so each call yields an independent
		// map with three entries.
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(SprintBreakDownWidget.Attribute.PROJECT_ID, sprintBreakDownProjectListAttributeValueProvider);
		valueProviders.put(SprintBreakDownWidget.Attribute.RELEASE_ID, releaseListAttributeValueProvider);
		valueProviders.put(SprintBreakDownWidget.Attribute.TEAM, teamListAttributeWithAllValueProvider);

		return valueProviders;
	}
}

package com.oblavel.codebeamer.dashboard.component.widgets.tracker;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.TrackerClassDiagramPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders the widget showing the class diagram of trackers in a web page, through the wiki plugin TrackerClassDiagramPlugin.
 */
@Component
@Qualifier("trackerClassDiagramWidgetHtmlRenderer")
public class TrackerClassDiagramWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<TrackerClassDiagramWidget, TrackerClassDiagramPlugin> {

	/**
	 * These providers are injected into fields after the constructor has run. They are still null
	 * during construction and can only be used in later calls such as getValueProviders.
	 */
	@Autowired
	@Qualifier("projectListAttributeValueProvider")
	private WidgetAttributeValueProvider projectListAttributeValueProvider;

	@Autowired
	@Qualifier("trackerListAttributeValueProvider")
	private WidgetAttributeValueProvider trackerListAttributeValueProvider;

	/**
	 * The plugin comes through an ObjectFactory, so an instance is requested from Spring when it
	 * is needed.
	 */
	@Autowired
	public TrackerClassDiagramWidgetHtmlRenderer(ObjectFactory<TrackerClassDiagramPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
			PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		// The widget's attribute enum decides which attributes the base class handles.
		return TrackerClassDiagramWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// A new map on each call links PROJECT_ID to the project list provider and TRACKER_ID to
		// the tracker list provider. Other attributes get no provider.
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(TrackerClassDiagramWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
		valueProviders.put(TrackerClassDiagramWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
		return valueProviders;
	}
}

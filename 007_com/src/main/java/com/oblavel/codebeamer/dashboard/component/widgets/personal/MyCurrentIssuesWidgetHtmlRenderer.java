/*
 * Renders MyCurrentIssuesWidget to HTML through AbstractDefaultWidgetHtmlRenderer, which receives
 * an ObjectFactory for MyCurrentIssuesPlugin objects. The class contributes the widget's attribute
 * list and a map from each attribute to the value provider that resolves it. The four providers
 * are field-injected by qualifier after construction, so they are not yet set while the
 * constructor runs. The constructor passes the localised-text retriever and the pinned-widget
 * model populator to the base class.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.mycurrentissues.MyCurrentIssuesPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("myCurrentIssuesWidgetHtmlRenderer")
public class MyCurrentIssuesWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<MyCurrentIssuesWidget, MyCurrentIssuesPlugin> {

	/**
	 * Field injection: this provider and the three below are set by Spring after the constructor
	 * has run.
	 */
	@Autowired
	@Qualifier("myCurrentIssuesProjectListAttributeValueProvider")
	private WidgetAttributeValueProvider projectListAttributeValueProvider;

	@Autowired
	@Qualifier("myCurrentIssuesTrackerListAttributeValueProvider")
	private WidgetAttributeValueProvider trackerListAttributeValueProvider;

	/**
	 * The project and tracker providers use qualifiers specific to this widget, whereas the
	 * release provider uses a general one.
	 */
	@Autowired
	@Qualifier("releaseListAttributeValueProvider")
	private WidgetAttributeValueProvider releaseListAttributeValueProvider;

	@Autowired
	@Qualifier("onlyIssuesAssignedToMeBooleanValueProvider")
	private WidgetAttributeValueProvider onlyIssuesAssignedToMeBooleanValueProvider;

	@Autowired
	public MyCurrentIssuesWidgetHtmlRenderer(ObjectFactory<MyCurrentIssuesPlugin> objectFactory,
											 @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
											 PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		// Uses the same enum as the widget's descriptor, so the attribute set and its order match.
		return MyCurrentIssuesWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// A new map is built on each call, and each of the four enum constants gets one provider;
		// for example, PROJECT_ID resolves through projectListAttributeValueProvider. A constant
		// later added to the enum has no provider here until an entry is put for it.
		final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(MyCurrentIssuesWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
		valueProviders.put(MyCurrentIssuesWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
		valueProviders.put(MyCurrentIssuesWidget.Attribute.RELEASE_ID, releaseListAttributeValueProvider);
		valueProviders.put(MyCurrentIssuesWidget.Attribute.ONLY_ISSUES_ASSIGNED_TO_ME, onlyIssuesAssignedToMeBooleanValueProvider);
		return valueProviders;
	}

}

/*
 * Renders a project list widget as HTML through the default widget HTML renderer, which is typed
 * with ProjectListPlugin and receives plugin instances from the injected ObjectFactory. This class
 * names which widget attributes exist and pairs four of them with value providers that Spring
 * injects by qualifier. The providers arrive by field injection, which happens after the
 * constructor runs, so they are still null inside the constructor and only usable from later calls
 * such as getValueProviders.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.ProjectListPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("projectListWidgetHtmlRenderer")
public class ProjectListWidgetHtmlRenderer
		extends AbstractDefaultWidgetHtmlRenderer<ProjectListWidget, ProjectListPlugin> {

	/**
	 * Each qualifier must match a registered WidgetAttributeValueProvider bean name; if one is
	 * missing, the Spring context fails to start.
	 */
	@Autowired
	@Qualifier("projectListProjectListAttributeValueProvider")
	private WidgetAttributeValueProvider projectListProjectListAttributeValueProvider;

	@Autowired
	@Qualifier("fixedChoiceFormatValueProvider")
	private WidgetAttributeValueProvider fixedChoiceFormatValueProvider;

	@Autowired
	@Qualifier("categoryStringValueProvider")
	private WidgetAttributeValueProvider categoryStringValueProvider;

	@Autowired
	@Qualifier("nameStringValueProvider")
	private WidgetAttributeValueProvider nameStringValueProvider;

	@Autowired
	public ProjectListWidgetHtmlRenderer(final ObjectFactory<ProjectListPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
			final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	/**
	 * Returns every constant of ProjectListWidget.Attribute, so a constant added there shows up
	 * here without any change.
	 */
	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return ProjectListWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// A new map is built on each call, keyed by the enum constants. An attribute without an
		// entry here gets no value provider from this class, so a new attribute that needs one
		// must be added below.
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		valueProviders.put(ProjectListWidget.Attribute.PROJECT_ID, projectListProjectListAttributeValueProvider);
		valueProviders.put(ProjectListWidget.Attribute.FORMAT, fixedChoiceFormatValueProvider);
		valueProviders.put(ProjectListWidget.Attribute.CATEGORY, categoryStringValueProvider);
		valueProviders.put(ProjectListWidget.Attribute.NAME, nameStringValueProvider);
		return valueProviders;
	}

}

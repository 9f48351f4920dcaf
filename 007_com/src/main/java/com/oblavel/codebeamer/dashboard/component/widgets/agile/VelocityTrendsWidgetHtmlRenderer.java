package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.VelocityTrendsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * {@link VelocityTrendsWidget} HTML renderer.
 *
 */
@Component
@Qualifier("velocityTrendsWidgetHtmlRenderer")
public class VelocityTrendsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<VelocityTrendsWidget, VelocityTrendsPlugin> {

	/** {@link WidgetAttributeValueProvider} to format the value of the respective widget attribute. */
	@Autowired
	@Qualifier("velocityTrendsProjectListAttributeValueProvider")
	private WidgetAttributeValueProvider velocityTrendsProjectListAttributeValueProvider;

	/** {@link WidgetAttributeValueProvider} to format the value of the respective widget attribute. */
	@Autowired
	@Qualifier("releaseListAttributeValueProvider")
	private WidgetAttributeValueProvider releaseListAttributeValueProvider;

	/** {@link WidgetAttributeValueProvider} to format the value of the respective widget attribute. */
	@Autowired
	@Qualifier("teamListAttributeWithNoValueProvider")
	private WidgetAttributeValueProvider teamListAttributeWithNoValueProvider;

	/** {@link WidgetAttributeValueProvider} to format the value of the respective widget attribute. */
	@Autowired
	@Qualifier("burnDownDataSourceValueProvider")
	private WidgetAttributeValueProvider burnDownDataSourceValueProvider;

	/** {@link WidgetAttributeValueProvider} to format the value of the respective widget attribute. */
	@Autowired
	@Qualifier("widthIntegerValueProvider")
	private WidgetAttributeValueProvider widthIntegerValueProvider;

	/** {@link WidgetAttributeValueProvider} to format the value of the respective widget attribute. */
	@Autowired
	@Qualifier("heightIntegerValueProvider")
	private WidgetAttributeValueProvider heightIntegerValueProvider;

	/**
	 * Creates a new {@link VelocityTrendsWidgetHtmlRenderer} instance.
	 * @param objectFactory {@link ObjectFactory} used to get a new instance of a {@link VelocityTrendsPlugin}.
	 * @param localizedTextRetriever {@link LocalizedTextRetriever} to localize text within the underlying Velocity Trends plugin.
	 * @param pinnedWidgetModelPopulator {@link PinnedWidgetModelPopulator} to render the pin-unpin button.
	 */
	@Autowired
	public VelocityTrendsWidgetHtmlRenderer(@Qualifier("velocityTrendsPlugin") final ObjectFactory<VelocityTrendsPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
			final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		// The plugin comes from an ObjectFactory, so each render can obtain a fresh plugin
		// instance instead of sharing one.
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		// Passes every enum constant, so an attribute added to the widget must also get a value
		// provider below.
		return VelocityTrendsWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// Built anew on every call, so the map holds the currently injected provider beans.
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
		// Each attribute from getWidgetAttributes needs an entry here; an attribute left out has
		// no provider to format its value for the plugin.
		valueProviders.put(VelocityTrendsWidget.Attribute.PROJECT_ID, velocityTrendsProjectListAttributeValueProvider);
		valueProviders.put(VelocityTrendsWidget.Attribute.RELEASE_ID, releaseListAttributeValueProvider);
		valueProviders.put(VelocityTrendsWidget.Attribute.TEAM, teamListAttributeWithNoValueProvider);
		valueProviders.put(VelocityTrendsWidget.Attribute.SOURCE_DATA, burnDownDataSourceValueProvider);
		valueProviders.put(VelocityTrendsWidget.Attribute.WIDTH, widthIntegerValueProvider);
		valueProviders.put(VelocityTrendsWidget.Attribute.HEIGHT, heightIntegerValueProvider);
		return valueProviders;
	}

}

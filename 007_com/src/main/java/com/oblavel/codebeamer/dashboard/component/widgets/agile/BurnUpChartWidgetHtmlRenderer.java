/*
 * A Spring component that renders the burn-up chart widget as HTML through a BurnUpChartPlugin
 * obtained from an injected object factory. The subclass tells the base renderer which attributes
 * the widget has and which value provider handles each one. Every provider is a separate bean
 * picked by qualifier name and injected into a field. Localized text retrieval and pinned-widget
 * model population are handed straight to the base class.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Represents the HTML renderer of the Burn Up Chart widget.
 *
 * Note: this class can be singleton since its members are immutable
 */
@Component
@Qualifier("burnUpChartWidgetHtmlRenderer")
public class BurnUpChartWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<BurnUpChartWidget, BurnUpChartPlugin> {

	/**
	 * Project and data source values go through beans whose qualifier names refer to the burn-down
	 * chart.
	 */
	@Autowired
	@Qualifier("burnDownChartProjectListAttributeValueProvider")
	private WidgetAttributeValueProvider burnDownChartProjectListAttributeValueProvider;

	@Autowired
	@Qualifier("burnDownDataSourceValueProvider")
	private WidgetAttributeValueProvider burnDownDataSourceValueProvider;

	@Autowired
	@Qualifier("releaseListAttributeValueProvider")
	private WidgetAttributeValueProvider releaseListAttributeValueProvider;

	@Autowired
	@Qualifier("teamListAttributeWithNoValueProvider")
	private WidgetAttributeValueProvider teamListAttributeWithNoValueProvider;

    /**
     * These fields are field-injected, so they are set only after the constructor returns; calling
     * getValueProviders before injection completes would map attributes to null.
     */
    @Autowired
    @Qualifier("widthIntegerValueProvider")
    private WidgetAttributeValueProvider widthIntegerValueProvider;

	@Autowired
	@Qualifier("heightIntegerValueProvider")
	private WidgetAttributeValueProvider heightIntegerValueProvider;

	@Autowired
	@Qualifier("fixedChoiceTestRunValueProvider")
	private WidgetAttributeValueProvider fixedChoiceTestRunValueProvider;

	@Autowired
	@Qualifier("applyProjectCalendarBooleanValueProvider")
	private WidgetAttributeValueProvider applyProjectCalendarBooleanValueProvider;

	@Autowired
	public BurnUpChartWidgetHtmlRenderer(@Qualifier("burnUpChartPlugin") ObjectFactory<BurnUpChartPlugin> factory,
										 @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
										 PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		// Receives an ObjectFactory rather than a plugin, so the base class can ask for a plugin
		// when it needs one.
		super(factory, localizedTextRetriever, pinnedWidgetModelPopulator);
		// no NULL guards required
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		// All eight Attribute constants, in declaration order.
		return BurnUpChartWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// A new map is built on every call, keyed by the enum constants, with exactly one provider
		// for each of the eight attributes, so it covers the full array returned by
		// getWidgetAttributes.
		Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<WidgetAttributeWrapper, WidgetAttributeValueProvider>();
		valueProviders.put(BurnUpChartWidget.Attribute.PROJECT_ID, this.burnDownChartProjectListAttributeValueProvider);
		valueProviders.put(BurnUpChartWidget.Attribute.RELEASE_ID, this.releaseListAttributeValueProvider);
		valueProviders.put(BurnUpChartWidget.Attribute.TEST_RUN, this.fixedChoiceTestRunValueProvider);
		valueProviders.put(BurnUpChartWidget.Attribute.TEAM, this.teamListAttributeWithNoValueProvider);
		valueProviders.put(BurnUpChartWidget.Attribute.APPLY_PROJECT_CALENDAR, this.applyProjectCalendarBooleanValueProvider);
		valueProviders.put(BurnUpChartWidget.Attribute.SOURCE_DATA, this.burnDownDataSourceValueProvider);

        // Width and height use the shared integer providers named for those dimensions.
        valueProviders.put(BurnUpChartWidget.Attribute.WIDTH, this.widthIntegerValueProvider);
		valueProviders.put(BurnUpChartWidget.Attribute.HEIGHT, this.heightIntegerValueProvider);
		return valueProviders;
	}
}

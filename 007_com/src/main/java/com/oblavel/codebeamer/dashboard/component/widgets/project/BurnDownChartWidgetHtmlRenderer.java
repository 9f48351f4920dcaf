/*
 * Renders a burn down chart widget for viewing by letting the base renderer drive a
 * BurnDownChartPlugin, fetched through an ObjectFactory, with the widget's attributes. The base
 * class asks getWidgetAttributes for the attribute list and getValueProviders for the component
 * that resolves each attribute's value. The providers are field-injected by bean name, so they are
 * set only once Spring has finished wiring the instance, after the constructor has returned.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders the HTML code for {@link BurnDownChartWidget} in the viewing mode.
 */
@Component
@Qualifier("burnDownChartWidgetHtmlRenderer")
public class BurnDownChartWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<BurnDownChartWidget, BurnDownChartPlugin> {

    @Autowired
    @Qualifier("burnDownChartProjectListAttributeValueProvider")
    private WidgetAttributeValueProvider burnDownChartProjectListAttributeValueProvider;

    @Autowired
    @Qualifier("burnDownDataSourceValueProvider")
    private WidgetAttributeValueProvider burnDownDataSourceValueProvider;

    @Autowired
    @Qualifier("releaseListAttributeValueProvider")
    private WidgetAttributeValueProvider releaseListAttributeValueProvider;

    /**
     * Serves TEAM. The other list providers serve RELEASE_ID and SOURCE_DATA, and the boolean and
     * integer providers serve the show flags and the chart size.
     */
    @Autowired
    @Qualifier("teamListAttributeWithNoValueProvider")
    private WidgetAttributeValueProvider teamListAttributeWithNoValueProvider;

    @Autowired
    @Qualifier("showBurnDownBooleanValueProvider")
    private WidgetAttributeValueProvider showBurnDownBooleanValueProvider;

    @Autowired
    @Qualifier("showVelocityBooleanValueProvider")
    private WidgetAttributeValueProvider showVelocityBooleanValueProvider;

    @Autowired
    @Qualifier("showNewBooleanValueProvider")
    private WidgetAttributeValueProvider showNewBooleanValueProvider;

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
    @Qualifier("showIdealLineBooleanValueProvider")
    private WidgetAttributeValueProvider showIdealLineBooleanValueProvider;

    /**
     * APPLY_PROJECT_CALENDAR is resolved like the show flags, through a boolean provider of its
     * own.
     */
    @Autowired
    @Qualifier("applyProjectCalendarBooleanValueProvider")
    private WidgetAttributeValueProvider applyProjectCalendarBooleanValueProvider;

    /**
     * Construct a new instance.
     *
     * @param objectFactory supplies the burn down chart plugin instances
     * @param localizedTextRetriever retrieves the text defined by its key
     * @param pinnedWidgetModelPopulator set the model attributes specific to the given widget
     */
    @Autowired
    public BurnDownChartWidgetHtmlRenderer(@Qualifier("burnDownChartPlugin") ObjectFactory<BurnDownChartPlugin> objectFactory,
                                           @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
                                           PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        // The plugin comes through an ObjectFactory rather than as one injected instance, so the
        // base class can ask for an instance when it renders.
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // Returns every constant of BurnDownChartWidget.Attribute. This list grows with the enum
        // on its own, while the provider map below has to be extended by hand.
        return BurnDownChartWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new HashMap is built on each call, so changing the returned map does not affect what
        // later calls return. Its keys are the enum constants themselves, not their string keys.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

        // Twelve attributes get a provider here. An attribute that is added to the enum but not
        // put into this map has no entry, and get on this map returns null for it.
        valueProviders.put(BurnDownChartWidget.Attribute.PROJECT_ID, this.burnDownChartProjectListAttributeValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.RELEASE_ID, this.releaseListAttributeValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.TEST_RUN, this.fixedChoiceTestRunValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.TEAM, this.teamListAttributeWithNoValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.SHOW_BURN_DOWN, this.showBurnDownBooleanValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.SHOW_VELOCITY, this.showVelocityBooleanValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.SHOW_NEW, this.showNewBooleanValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.SHOW_IDEAL_LINE, this.showIdealLineBooleanValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.APPLY_PROJECT_CALENDAR, this.applyProjectCalendarBooleanValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.SOURCE_DATA, this.burnDownDataSourceValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.WIDTH, this.widthIntegerValueProvider);
        valueProviders.put(BurnDownChartWidget.Attribute.HEIGHT, this.heightIntegerValueProvider);

        return valueProviders;
    }

}

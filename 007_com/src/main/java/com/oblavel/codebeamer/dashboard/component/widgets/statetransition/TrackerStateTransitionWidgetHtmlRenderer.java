/*
 * Spring-managed HTML renderer for the tracker state transition widget, built on the default
 * widget HTML renderer. That base class drives the rendering through a chart plugin. It asks this
 * class for the widget's attribute list and a value provider per attribute, which supply the
 * values it needs for each setting. The four providers are field-injected by qualifier. The
 * constructor supplies the plugin factory, text retriever and pinned-widget model populator.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.statetransition;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.TrackerStateTransitionChartPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This qualifier is the name the factory and the widget constructor use to locate this renderer.
 */
@Component
@Qualifier("trackerStateTransitionWidgetHtmlRenderer")
public class TrackerStateTransitionWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<TrackerStateTransitionWidget, TrackerStateTransitionChartPlugin> {

    /**
     * Field injection happens after construction, so these providers are still null inside the
     * constructor and only usable once Spring has finished wiring the bean.
     */
    @Autowired
    @Qualifier("projectListAttributeValueProvider")
    private WidgetAttributeValueProvider projectListAttributeValueProvider;

    @Autowired
    @Qualifier("trackerListAttributeValueProvider")
    private WidgetAttributeValueProvider trackerListAttributeValueProvider;

    @Autowired
    @Qualifier("distanceIntegerValueProvider")
    private WidgetAttributeValueProvider distanceIntegerValueProvider;

    @Autowired
    @Qualifier("showObsoleteBooleanValueProvider")
    private WidgetAttributeValueProvider showObsoleteBooleanValueProvider;


    /**
     * The ObjectFactory gives the base class a way to obtain chart plugin instances on demand
     * rather than holding one fixed instance.
     */
    @Autowired
    public TrackerStateTransitionWidgetHtmlRenderer(ObjectFactory<TrackerStateTransitionChartPlugin> objectFactory,
                                                    @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
                                                    PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // Returns every Attribute constant, so the attributes the renderer processes always match
        // the widget's enum.
        return TrackerStateTransitionWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // Builds a new map on each call with exactly one provider per Attribute constant. A
        // constant added to the enum without an entry here would have no provider.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(TrackerStateTransitionWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
        valueProviders.put(TrackerStateTransitionWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
        valueProviders.put(TrackerStateTransitionWidget.Attribute.DISTANCE, distanceIntegerValueProvider);
        valueProviders.put(TrackerStateTransitionWidget.Attribute.SHOW_OBSOLETE, showObsoleteBooleanValueProvider);

        return valueProviders;
    }
}

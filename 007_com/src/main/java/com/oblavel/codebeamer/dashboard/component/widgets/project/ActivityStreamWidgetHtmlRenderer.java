/*
 * Renders the Activity Stream widget's HTML by plugging widget-specific pieces into the shared
 * default HTML renderer. The plugin factory, text retriever and pinned-widget populator go to the
 * base constructor. This class supplies the widget's attribute list and one value provider per
 * attribute. The four providers are injected into fields by qualifier, so they are set only after
 * construction finishes.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ActivityStreamPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Responsible for rendering the HTML for Activity Stream widget.
 */
@Component
@Qualifier("activityStreamWidgetHtmlRenderer")
public class ActivityStreamWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<ActivityStreamWidget, ActivityStreamPlugin> {
    /**
     * Because these are injected into fields, they are still null while this constructor and the
     * base constructor run. getValueProviders reads them only when it is called.
     */
    @Autowired
    @Qualifier("projectListAttributeValueProvider")
    private WidgetAttributeValueProvider projectListAttributeValueProvider;

    @Autowired
    @Qualifier("fixedChoiceLimitedPeriodValueProvider")
    private WidgetAttributeValueProvider fixedChoiceLimitedPeriodValueProvider;

    @Autowired
    @Qualifier("multiChoiceFilterValueProvider")
    private WidgetAttributeValueProvider multiChoiceFilterValueProvider;

    @Autowired
    @Qualifier("maxIntegerValueProvider")
    private WidgetAttributeValueProvider maxIntegerValueProvider;

    @Autowired
    public ActivityStreamWidgetHtmlRenderer(ObjectFactory<ActivityStreamPlugin> objectFactory,
                                            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
                                            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    /**
     * values() returns a fresh array on every call, so the caller cannot change the enum's own
     * order.
     */
    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return ActivityStreamWidget.Attribute.values();
    }

    /**
     * Builds a new map on each call from the current field values, covering all four Attribute
     * constants. An attribute added to the enum without a matching entry here would have no
     * provider in the returned map.
     */
    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

        valueProviders.put(ActivityStreamWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
        valueProviders.put(ActivityStreamWidget.Attribute.LIMITED_PERIOD, fixedChoiceLimitedPeriodValueProvider);
        valueProviders.put(ActivityStreamWidget.Attribute.FILTER, multiChoiceFilterValueProvider);
        valueProviders.put(ActivityStreamWidget.Attribute.MAX, maxIntegerValueProvider);

        return valueProviders;
    }
}

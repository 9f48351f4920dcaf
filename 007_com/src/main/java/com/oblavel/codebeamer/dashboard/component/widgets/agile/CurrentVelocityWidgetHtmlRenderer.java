/*
 * Renders the HTML content of the current velocity widget through the shared default widget HTML
 * renderer. The base class is built with an ObjectFactory for CurrentVelocityPlugin, a localized
 * text retriever and a pinned widget model populator. Four attribute value providers are injected
 * into fields by bean name, and getValueProviders pairs each of them with one widget attribute:
 * project, release, team and data source. getWidgetAttributes gives the base class the widget's
 * whole Attribute enum.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.CurrentVelocityPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * An implementation of the {@link com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer} interface that is able to render the HTML that
 * represents the content of the {@link CurrentVelocityWidget}.
 *
 */
@Component
@Qualifier("currentVelocityWidgetHtmlRenderer")
public class CurrentVelocityWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<CurrentVelocityWidget, CurrentVelocityPlugin> {

    /**
     * Spring fills these fields after the constructor has run, so they are still null during
     * construction; they are read only in getValueProviders.
     */
    @Autowired
    @Qualifier("currentVelocityProjectListAttributeValueProvider")
    private WidgetAttributeValueProvider currentVelocityProjectListAttributeValueProvider;

    /**
     * The same releaseListAttributeValueProvider bean is also wired into the release stats
     * renderer for its release attribute.
     */
    @Autowired
    @Qualifier("releaseListAttributeValueProvider")
    private WidgetAttributeValueProvider releaseListAttributeValueProvider;

    @Autowired
    @Qualifier("teamListAttributeWithNoValueProvider")
    private WidgetAttributeValueProvider teamListAttributeWithNoValueProvider;

    @Autowired
    @Qualifier("currentVelocityDataSourceValueProvider")
    private WidgetAttributeValueProvider currentVelocityDataSourceValueProvider;

    /**
     * The constructor.
     *
     * @param objectFactory
     *            The {@link ObjectFactory} instance that provides {@link CurrentVelocityPlugin} instances.
     * @param localizedTextRetriever
     *            The {@link LocalizedTextRetriever} instance.
     * @param pinnedWidgetModelPopulator
     *            The {@link PinnedWidgetModelPopulator} instance.
     */
    @Autowired
    public CurrentVelocityWidgetHtmlRenderer(final ObjectFactory<CurrentVelocityPlugin> objectFactory, @Qualifier("defaultLocalizedTextRetriever")
    final LocalizedTextRetriever localizedTextRetriever, final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        // All three arguments go to the base class; nothing is stored in this subclass.
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // Returns every constant of the widget's Attribute enum in declaration order, as values()
        // does.
        return CurrentVelocityWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new HashMap is built on each call, so a caller that changes it does not affect later
        // calls. An Attribute constant with no entry here gets no provider from this map.
        final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(CurrentVelocityWidget.Attribute.PROJECT_ID, currentVelocityProjectListAttributeValueProvider);
        valueProviders.put(CurrentVelocityWidget.Attribute.RELEASE_ID, releaseListAttributeValueProvider);
        valueProviders.put(CurrentVelocityWidget.Attribute.TEAM, teamListAttributeWithNoValueProvider);
        valueProviders.put(CurrentVelocityWidget.Attribute.SOURCE_DATA, currentVelocityDataSourceValueProvider);
        return valueProviders;
    }
}

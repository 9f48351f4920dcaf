/*
 * Renders the HTML content of the release stats widget through the shared default widget HTML
 * renderer. The base class is built with an ObjectFactory for ReleaseStatsPlugin, a localized text
 * retriever and a pinned widget model populator. Two value providers, injected by bean name, are
 * mapped to the projectId and releaseId attributes. removePluginTitle is overridden so the HTML is
 * returned without change.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.ReleaseStatsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * An implementation of the {@link com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer} interface that is able to render the HTML that
 * represents the content of the {@link ReleaseStatsWidget}.
 *
 */
@Component
@Qualifier("releaseStatsWidgetHtmlRenderer")
public class ReleaseStatsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<ReleaseStatsWidget, ReleaseStatsPlugin> {

    /**
     * Filled by Spring after construction; getValueProviders reads it for the projectId attribute.
     */
    @Autowired
    @Qualifier("releaseStatsProjectListAttributeValueProvider")
    private WidgetAttributeValueProvider releaseStatsProjectListAttributeValueProvider;

    /**
     * The same bean also serves the current velocity renderer's release attribute.
     */
    @Autowired
    @Qualifier("releaseListAttributeValueProvider")
    private WidgetAttributeValueProvider releaseListAttributeValueProvider;

    /**
     * The constructor.
     *
     * @param objectFactory
     *            The {@link ObjectFactory} instance that provides {@link ReleaseStatsPlugin} instances.
     * @param localizedTextRetriever
     *            The {@link LocalizedTextRetriever} instance.
     * @param pinnedWidgetModelPopulator
     *            The {@link PinnedWidgetModelPopulator} instance.
     */
    @Autowired
    public ReleaseStatsWidgetHtmlRenderer(final ObjectFactory<ReleaseStatsPlugin> objectFactory, @Qualifier("defaultLocalizedTextRetriever")
    final LocalizedTextRetriever localizedTextRetriever, final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        // All three arguments go to the base class; this subclass keeps only the field-injected
        // providers.
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        // Returns both Attribute constants, projectId and releaseId, in declaration order.
        return ReleaseStatsWidget.Attribute.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A fresh HashMap on each call with one entry per Attribute constant, so every attribute
        // of this widget has a provider.
        final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(ReleaseStatsWidget.Attribute.PROJECT_ID, releaseStatsProjectListAttributeValueProvider);
        valueProviders.put(ReleaseStatsWidget.Attribute.RELEASE_ID, releaseListAttributeValueProvider);
        return valueProviders;
    }

    /**
     * Returns the input HTML as it is, whatever showChartControls is, so the plugin title is kept.
     */
    @Override
    protected String removePluginTitle(String html, boolean showChartControls) {
        return html;
    }
}

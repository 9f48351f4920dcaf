/*
 * Abstract base for HTML renderers of test-related widgets, layered on the default widget HTML
 * renderer. It takes three value providers through its constructor: project list, tracker list and
 * fixed-choice display. It rejects a null for any of them, then keeps them for getValueProviders
 * and for subclasses through protected getters. The provider map it builds is keyed by
 * TestCaseByLastRunResultWidget.Attribute constants, so subclasses whose widgets use other keys or
 * more attributes must extend or replace it.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * U is the widget type being rendered and Z the wiki plugin type that the object factory produces
 * for it.
 */
public abstract class AbstractTestWidgetHtmlRenderer<U extends Widget, Z extends AbstractCodeBeamerWikiPlugin> extends AbstractDefaultWidgetHtmlRenderer<U, Z> {

    /**
     * The %s is filled with the argument name, e.g. "The value trackerListAttributeValueProvider
     * must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private final WidgetAttributeValueProvider projectListAttributeValueProvider;
    private final WidgetAttributeValueProvider trackerListAttributeValueProvider;
    private final WidgetAttributeValueProvider fixedChoiceDisplayValueProvider;

    /**
     * Java requires the super call first, so the base class is set up before the null checks run.
     * A failing check throws before any field here is assigned.
     */
    public AbstractTestWidgetHtmlRenderer(ObjectFactory<Z> objectFactory,
                                          @Qualifier("projectListAttributeValueProvider") WidgetAttributeValueProvider projectListAttributeValueProvider,
                                          @Qualifier("trackerListAttributeValueProvider") WidgetAttributeValueProvider trackerListAttributeValueProvider,
                                          @Qualifier("fixedChoiceDisplayValueProvider") WidgetAttributeValueProvider fixedChoiceDisplayValueProvider,
                                          @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
                                          PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);

        //check values
        Validate.notNull(projectListAttributeValueProvider, NULL_MESSAGE_FORMAT, "projectListAttributeValueProvider");
        // Validate.notNull throws NullPointerException with the formatted message when the
        // provider is null.
        Validate.notNull(trackerListAttributeValueProvider, NULL_MESSAGE_FORMAT, "trackerListAttributeValueProvider");
        Validate.notNull(fixedChoiceDisplayValueProvider, NULL_MESSAGE_FORMAT, "fixedChoiceDisplayValueProvider");

        this.projectListAttributeValueProvider = projectListAttributeValueProvider;
        this.trackerListAttributeValueProvider = trackerListAttributeValueProvider;
        this.fixedChoiceDisplayValueProvider = fixedChoiceDisplayValueProvider;
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new map on each call holds three entries, all keyed by
        // TestCaseByLastRunResultWidget.Attribute constants whatever U is.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

        valueProviders.put(TestCaseByLastRunResultWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
        valueProviders.put(TestCaseByLastRunResultWidget.Attribute.TRACKER_ID, trackerListAttributeValueProvider);
        valueProviders.put(TestCaseByLastRunResultWidget.Attribute.DISPLAY, fixedChoiceDisplayValueProvider);

        return valueProviders;
    }

    /**
     * These getters let subclasses reuse the validated providers when they build their own
     * provider maps.
     */
    protected WidgetAttributeValueProvider getProjectListAttributeValueProvider() {
        return projectListAttributeValueProvider;
    }

    protected WidgetAttributeValueProvider getTrackerListAttributeValueProvider() {
        return trackerListAttributeValueProvider;
    }

    protected WidgetAttributeValueProvider getFixedChoiceDisplayValueProvider() {
        return fixedChoiceDisplayValueProvider;
    }
}

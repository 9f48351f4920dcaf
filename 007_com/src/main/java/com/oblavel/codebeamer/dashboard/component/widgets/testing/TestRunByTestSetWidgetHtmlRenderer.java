/*
 * Produces the view HTML of the test-runs-by-test-set widget through the test widget base
 * renderer. That base receives the plugin object factory, three value providers, a localized text
 * retriever and a pinned-widget model populator, and exposes the providers through getters. This
 * class only states which attributes exist, namely every constant of TestRunWidgetAttributes.
 * getValueProviders pairs each of those constants with one of the base's providers.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByTestSetPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("testRunByTestSetWidgetHtmlRenderer")
public class TestRunByTestSetWidgetHtmlRenderer extends AbstractTestWidgetHtmlRenderer<TestRunByTestSetWidget, TestRunsByTestSetPlugin> {

    /**
     * All parameters are handed to the base constructor, and this class stores nothing itself.
     * getValueProviders reads the providers back through the base getters.
     */
    @Autowired
    public TestRunByTestSetWidgetHtmlRenderer(final ObjectFactory<TestRunsByTestSetPlugin> objectFactory,
                                              @Qualifier("projectListAttributeValueProvider") final WidgetAttributeValueProvider projectListAttributeValueProvider,
                                              @Qualifier("trackerListAttributeValueProvider") final WidgetAttributeValueProvider trackerListAttributeValueProvider,
                                              @Qualifier("fixedChoiceDisplayValueProvider") final WidgetAttributeValueProvider fixedChoiceDisplayValueProvider,
                                              @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
                                              final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, projectListAttributeValueProvider, trackerListAttributeValueProvider,
                fixedChoiceDisplayValueProvider, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    /**
     * The list is every constant of the shared enum in declaration order: PROJECT_ID, TRACKER_ID,
     * DISPLAY.
     */
    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return TestRunWidgetAttributes.values();
    }

    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        // A new map is built per call. The enum has three constants and each is put below, so
        // every attribute from getWidgetAttributes has a provider.
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(TestRunWidgetAttributes.PROJECT_ID, getProjectListAttributeValueProvider());
        // The tracker attribute uses the tracker list provider. The enum's default for this
        // attribute names only the test set tracker type id.
        valueProviders.put(TestRunWidgetAttributes.TRACKER_ID, getTrackerListAttributeValueProvider());
        valueProviders.put(TestRunWidgetAttributes.DISPLAY, getFixedChoiceDisplayValueProvider());
        return valueProviders;
    }
}

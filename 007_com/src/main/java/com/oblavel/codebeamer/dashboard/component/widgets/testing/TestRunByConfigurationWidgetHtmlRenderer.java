/*
 * Produces the view HTML of the test-runs-by-configuration widget through a plugin-backed base
 * renderer. The base receives an ObjectFactory for TestRunsByConfigurationPlugin, a localized text
 * retriever and a pinned-widget model populator. This class keeps three attribute value providers.
 * getValueProviders maps the widget's project, test run tracker and display attributes to them.
 * getWidgetAttributes supplies the widget's full attribute list to go with that map.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByConfigurationPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("testRunByConfigurationWidgetHtmlRenderer")
public class TestRunByConfigurationWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<TestRunByConfigurationWidget, TestRunsByConfigurationPlugin> {

    /**
     * Message format for Validate. The %s receives the parameter name. For example, a null project
     * provider yields "The value projectListAttributeValueProvider must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    /**
     * Provider for the project attribute. It is checked non-null at construction.
     */
    private final WidgetAttributeValueProvider projectListAttributeValueProvider;
    /**
     * Provider for the display attribute. It is checked non-null at construction.
     */
    private final WidgetAttributeValueProvider fixedChoiceDisplayValueProvider;
    /**
     * Provider for the test run tracker attribute.
     */
    private final WidgetAttributeValueProvider testRunTrackerValueProvider;

    /**
     * The base constructor runs first. The checks that follow then make construction fail if a
     * checked provider is null.
     */
    @Autowired
    public TestRunByConfigurationWidgetHtmlRenderer(final ObjectFactory<TestRunsByConfigurationPlugin> objectFactory,
                                                    @Qualifier("projectListAttributeValueProvider") final WidgetAttributeValueProvider projectListAttributeValueProvider,
                                                    @Qualifier("fixedChoiceDisplayValueProvider") final WidgetAttributeValueProvider fixedChoiceDisplayValueProvider,
                                                    @Qualifier("testRunTrackerValueProvider") final WidgetAttributeValueProvider testRunTrackerValueProvider,
                                                    @Qualifier("defaultLocalizedTextRetriever") final LocalizedTextRetriever localizedTextRetriever,
                                                    final PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
        // Validate.notNull throws a NullPointerException with the formatted message, so a missing
        // bean shows up when the component is created rather than on the first render.
        Validate.notNull(projectListAttributeValueProvider, NULL_MESSAGE_FORMAT, "projectListAttributeValueProvider");
        Validate.notNull(fixedChoiceDisplayValueProvider, NULL_MESSAGE_FORMAT, "fixedChoiceDisplayValueProvider");

        this.projectListAttributeValueProvider = projectListAttributeValueProvider;
        this.fixedChoiceDisplayValueProvider = fixedChoiceDisplayValueProvider;
        this.testRunTrackerValueProvider = testRunTrackerValueProvider;
    }

    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return TestRunByConfigurationWidget.Attribute.values();
    }

    /**
     * A new HashMap is built on each call, so a caller changing it does not affect later calls. An
     * attribute that is not put here has no entry, and get returns null for it.
     */
    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        // Keys are the widget's own Attribute constants, the same type returned by
        // getWidgetAttributes, rather than the shared TestRunWidgetAttributes enum.
        valueProviders.put(TestRunByConfigurationWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
        valueProviders.put(TestRunByConfigurationWidget.Attribute.TEST_RUN_TRACKER_ID, testRunTrackerValueProvider);
        valueProviders.put(TestRunByConfigurationWidget.Attribute.DISPLAY, fixedChoiceDisplayValueProvider);

        return valueProviders;
    }

}

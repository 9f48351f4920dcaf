/*
 * Renders the test-runs-by-assignee widget as HTML through the plugin type given as the second
 * type argument. It extends the default renderer base directly and passes that base only the
 * plugin factory, text retriever and pinned-widget populator. The four attribute value providers
 * are kept in this subclass. The base class walks the attributes from getWidgetAttributes and
 * resolves each one with the provider found in getValueProviders.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByAssigneePlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Test run by assignee widget renderer.
 */
@Component
@Qualifier("testRunByAssigneeWidgetHtmlRenderer")
public class TestRunByAssigneeWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<TestRunByAssigneeWidget, TestRunsByAssigneePlugin> {

    /**
     * Resolves PROJECT_ID.
     */
    private final WidgetAttributeValueProvider projectListAttributeValueProvider;

    /**
     * Resolves DISPLAY.
     */
    private final WidgetAttributeValueProvider fixedChoiceDisplayValueProvider;

    /**
     * Resolves SHOW_INACTIVE_USERS.
     */
    private final WidgetAttributeValueProvider showInactiveUsersValueProvider;

    /**
     * Resolves TEST_RUN_TRACKER_ID.
     */
    private final WidgetAttributeValueProvider testRunTrackerValueProvider;

    /**
     * Providers are matched by Spring qualifier, not by parameter position, so the order of
     * parameters here has no effect on which bean lands in which field.
     */
    @Autowired
    public TestRunByAssigneeWidgetHtmlRenderer(ObjectFactory<TestRunsByAssigneePlugin> objectFactory,
            @Qualifier("projectListAttributeValueProvider") WidgetAttributeValueProvider projectListAttributeValueProvider,
            @Qualifier("fixedChoiceDisplayValueProvider") WidgetAttributeValueProvider fixedChoiceDisplayValueProvider,
            @Qualifier("testRunTrackerValueProvider") WidgetAttributeValueProvider testRunTrackerValueProvider,
            @Qualifier("showInactiveUsersValueProvider") WidgetAttributeValueProvider showInactiveUsersValueProvider,
            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
        this.projectListAttributeValueProvider = projectListAttributeValueProvider;
        this.fixedChoiceDisplayValueProvider = fixedChoiceDisplayValueProvider;
        this.showInactiveUsersValueProvider = showInactiveUsersValueProvider;
        this.testRunTrackerValueProvider = testRunTrackerValueProvider;
    }

    /**
     * The attribute set comes from the widget's own enum, so a constant added there also needs an
     * entry in getValueProviders.
     */
    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return TestRunByAssigneeWidget.Attribute.values();
    }

    /**
     * Builds a new HashMap on each call with one provider for each of the four Attribute
     * constants. None of them is inherited from a base mapping, unlike the last-run-result
     * renderer.
     */
    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();
        valueProviders.put(TestRunByAssigneeWidget.Attribute.PROJECT_ID, projectListAttributeValueProvider);
        valueProviders.put(TestRunByAssigneeWidget.Attribute.DISPLAY, fixedChoiceDisplayValueProvider);
        valueProviders.put(TestRunByAssigneeWidget.Attribute.TEST_RUN_TRACKER_ID, testRunTrackerValueProvider);
        valueProviders.put(TestRunByAssigneeWidget.Attribute.SHOW_INACTIVE_USERS, showInactiveUsersValueProvider);
        return valueProviders;
    }
}

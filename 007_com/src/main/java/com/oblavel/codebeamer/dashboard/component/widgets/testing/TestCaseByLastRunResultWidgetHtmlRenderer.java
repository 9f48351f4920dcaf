/*
 * Wires the last-run-result test case widget's attributes to the value providers that turn stored
 * settings into plugin parameters, and renders the widget's HTML through the plugin type given as
 * the second type argument. Spring builds it as a named component and passes the shared project,
 * tracker, display, localization and pinning helpers straight to the test-widget base class. The
 * subclass keeps only the three providers specific to this widget. It overlays them onto the base
 * class's provider map, which the base consults for each attribute returned by
 * getWidgetAttributes.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.TestCasesByLastRunResultPlugin;

import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * HTML renderer for TestCaseByLastRunResultWidget which uses a {@link TestCasesByLastRunResultPlugin} plugin
 * for rendering the output.
 */
@Component
@Qualifier("testCaseByLastRunResultWidgetHtmlRenderer")
public class TestCaseByLastRunResultWidgetHtmlRenderer extends
        AbstractTestWidgetHtmlRenderer<TestCaseByLastRunResultWidget, TestCasesByLastRunResultPlugin> {

    /**
     * Resolves the TEST_CASE_STATUS attribute; registered under that key in getValueProviders.
     */
    private final WidgetAttributeValueProvider testCaseStatusValueProvider;

    /**
     * Resolves the BUILD attribute; registered under that key in getValueProviders.
     */
    private final WidgetAttributeValueProvider buildValueProvider;

    /**
     * Resolves the RELEASE_ID attribute; registered under that key in getValueProviders.
     */
    private WidgetAttributeValueProvider releaseListAttributeValueProvider;

    /**
     * Each provider is picked by its Spring qualifier, so renaming a provider bean means changing
     * the matching string here as well.
     */
    @Autowired
    public TestCaseByLastRunResultWidgetHtmlRenderer(ObjectFactory<TestCasesByLastRunResultPlugin> objectFactory,
            @Qualifier("projectListAttributeValueProvider") WidgetAttributeValueProvider projectListAttributeValueProvider,
            @Qualifier("trackerListAttributeValueProvider") WidgetAttributeValueProvider trackerListAttributeValueProvider,
            @Qualifier("fixedChoiceDisplayValueProvider") WidgetAttributeValueProvider fixedChoiceDisplayValueProvider,
            @Qualifier("testCaseStatusValueProvider") WidgetAttributeValueProvider testCaseStatusValueProvider,
            @Qualifier("buildValueProvider") WidgetAttributeValueProvider buildValueProvider,
            @Qualifier("releaseListAttributeValueProvider") WidgetAttributeValueProvider releaseListAttributeValueProvider,
            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        // The project, tracker and display providers, together with the text retriever and
        // pinned-widget populator, belong to the base class; only the remaining three are kept by
        // this subclass.
        super(objectFactory, projectListAttributeValueProvider, trackerListAttributeValueProvider,
                fixedChoiceDisplayValueProvider, localizedTextRetriever, pinnedWidgetModelPopulator);

        this.testCaseStatusValueProvider = testCaseStatusValueProvider;
        this.buildValueProvider = buildValueProvider;
        this.releaseListAttributeValueProvider = releaseListAttributeValueProvider;
    }

    /**
     * Starts from the base class's mapping and adds this widget's three attributes on top. Map.put
     * replaces any entry already present for the same key, so these three providers win over
     * anything the base registered for those attributes.
     */
    @Override
    protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
        Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> result = super.getValueProviders();
        result.put(TestCaseByLastRunResultWidget.Attribute.TEST_CASE_STATUS, testCaseStatusValueProvider);
        result.put(TestCaseByLastRunResultWidget.Attribute.BUILD, buildValueProvider);
        result.put(TestCaseByLastRunResultWidget.Attribute.RELEASE_ID, releaseListAttributeValueProvider);
        return result;
    }

    /**
     * Hands the base class every constant of the widget's own Attribute enum, so each of them is
     * the attribute set the renderer walks when building the plugin call.
     */
    @Override
    protected WidgetAttributeWrapper[] getWidgetAttributes() {
        return TestCaseByLastRunResultWidget.Attribute.values();
    }

}

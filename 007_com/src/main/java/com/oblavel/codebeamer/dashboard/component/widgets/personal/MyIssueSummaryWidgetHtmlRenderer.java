/*
 * Spring component that renders MyIssueSummaryWidget as HTML through the generic base renderer.
 * The constructor gives the base a factory for the wiki plugin, a localized text retriever and a
 * pinned widget model populator. This subclass adds only two things: the list of the widget's
 * attributes and, for each attribute, the value provider bean injected for it.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.MyIssueSummaryPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * {@link Renderer} of {@link MyIssueSummaryWidget} for rendering in a web
 * page.
 */
@Component
@Qualifier("myIssueSummaryWidgetHtmlRenderer")
public class MyIssueSummaryWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<MyIssueSummaryWidget, MyIssueSummaryPlugin> {

    /**
     * Injected by field after construction, so these providers are still null while the
     * constructor runs and can be read only afterwards.
     */
    @Autowired
    @Qualifier("fixedChoiceShowValueProvider")
    private WidgetAttributeValueProvider fixedChoiceShowValueProvider;

    @Autowired
    @Qualifier("onlyDirectUserItemsBooleanValueProvider")
    private WidgetAttributeValueProvider onlyDirectUserItemsBooleanValueProvider;

    @Autowired
    @Qualifier("showNewIssueBooleanValueProvider")
    private WidgetAttributeValueProvider showNewIssueBooleanValueProvider;

    @Autowired
    public MyIssueSummaryWidgetHtmlRenderer(@Qualifier("myIssueSummaryPlugin") ObjectFactory<MyIssueSummaryPlugin> objectFactory,
                                            @Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
                                            PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
        super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
    }

    @Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		// Returns every Attribute constant; this list and the keys of getValueProviders cover the
		// same three constants.
		return MyIssueSummaryWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		// Builds a new map on each call, keyed by enum constant; a constant added to Attribute
		// without an entry here has no provider in this map.
		final Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> valueProviders = new HashMap<>();

		valueProviders.put(MyIssueSummaryWidget.Attribute.SHOW, this.fixedChoiceShowValueProvider);
		valueProviders.put(MyIssueSummaryWidget.Attribute.ONLY_DIRECT_USER_ITEMS, this.onlyDirectUserItemsBooleanValueProvider);
		valueProviders.put(MyIssueSummaryWidget.Attribute.SHOW_NEW_ISSUE, this.showNewIssueBooleanValueProvider);

		return valueProviders;
	}

}

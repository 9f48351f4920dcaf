package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.WidgetAttributeValueProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.MySubscriptionsPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders the widget showing the user's subscriptions in a web page, through the wiki plugin MySubscriptionsPlugin.
 */
@Component
@Qualifier("mySubscriptionsWidgetHtmlRenderer")
public class MySubscriptionsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<MySubscriptionsWidget, MySubscriptionsPlugin> {

	@Autowired
	public MySubscriptionsWidgetHtmlRenderer(ObjectFactory<MySubscriptionsPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
			PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
	}

	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return MySubscriptionsWidget.Attribute.values();
	}

	@Override
	protected Map<WidgetAttributeWrapper, WidgetAttributeValueProvider> getValueProviders() {
		return new HashMap<>();
	}
}

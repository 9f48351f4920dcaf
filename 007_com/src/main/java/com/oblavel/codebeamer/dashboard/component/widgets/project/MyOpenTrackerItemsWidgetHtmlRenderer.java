/*
 * Renders MyOpenTrackerItemsWidget as HTML through the shared default renderer base, which obtains
 * plugin instances from the object factory along with localized text and pinned-widget model data.
 * This class adds two hooks. One reports the widget's attribute list, which is empty. The other
 * copies a usable title from the widget's attributes into the plugin parameters.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractDefaultWidgetHtmlRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.PinnedWidgetModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.MyOpenTrackerItemsPlugin;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("myOpenTrackerItemsWidgetHtmlRenderer")
public class MyOpenTrackerItemsWidgetHtmlRenderer extends AbstractDefaultWidgetHtmlRenderer<MyOpenTrackerItemsWidget, MyOpenTrackerItemsPlugin>  {
	
	@Autowired
	public MyOpenTrackerItemsWidgetHtmlRenderer(@Qualifier("myOpenTrackerItemsPlugin") ObjectFactory<MyOpenTrackerItemsPlugin> objectFactory,
			@Qualifier("defaultLocalizedTextRetriever") LocalizedTextRetriever localizedTextRetriever,
			PinnedWidgetModelPopulator<VelocityContext> pinnedWidgetModelPopulator) {
		
		super(objectFactory, localizedTextRetriever, pinnedWidgetModelPopulator);
		
	}

	/**
	 * Returns the constants of the widget's attribute enum, which is an empty array.
	 */
	@Override
	protected WidgetAttributeWrapper[] getWidgetAttributes() {
		return MyOpenTrackerItemsWidget.Attribute.values();
	}

	/**
	 * Only a StringAttribute under "title" with non-blank text is copied. A missing entry, another
	 * attribute type, or a value such as "" or "   " adds nothing and leaves any existing "title"
	 * parameter untouched.
	 */
	@Override
	protected void createAdditionalParameters(Map<String, WidgetAttribute> attributes, Map<String, String> parameters) {

		WidgetAttribute widgetAttribute = attributes.get("title");
		if (widgetAttribute != null && widgetAttribute instanceof StringAttribute) {
			String title = ((StringAttribute) widgetAttribute).getValue();
			if (StringUtils.isNotBlank(title)) {
				parameters.put("title", title);
			}
		}

	}
	
}

/*
 * Describes the wiki markup widget for the dashboard's widget list. It is listed under the OTHER
 * category and gives a preview image path, a vendor, and message keys for its name and short
 * description. Its type is the widget's canonical class name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wiki;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class WikiMarkupWidgetInformation implements WidgetInformation {

	@Override
	public String getCategory() {
		return WidgetCategory.OTHER.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_wiki_markup.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		// An empty string rather than null, so callers get a non-null value that holds no link.
		return "";
	}

	@Override
	public String getVendor() {
		return "Examplesoft";
	}

	@Override
	public String getName() {
		return "dashboard.wiki.markup.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.wiki.markup.widget.short.description";
	}

	/**
	 * @return A strongly-typed specific factory for this custom widget, not needed for Wiki Widget
	 */
	@Override
	public WikiMarkupWidgetFactory getFactory() {
		return null;
	}

	@Override
	public String getType() {
		// Same form of type string as the other widget descriptions: the fully qualified class
		// name of the widget.
		return WikiMarkupWidget.class.getCanonicalName();
	}
}

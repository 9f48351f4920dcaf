/*
 * Describes MyOpenTrackerItemsWidget to the dashboard as a Spring component. It identifies the
 * widget by its class's canonical name and places it in the project category. It also supplies a
 * preview image path, a help link, a vendor label and message keys for the name and short
 * description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class MyOpenTrackerItemsWidgetInformation implements WidgetInformation {

	/**
	 * A fully qualified class name, so renaming or moving the widget class changes this type
	 * string.
	 */
	@Override
	public String getType() {
		return MyOpenTrackerItemsWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.PROJECT.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_item.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://docs.example/wiki/8730#section-My+Open+Tracker+Items+Plugin";
	}

	@Override
	public String getVendor() {
		return "Example Vendor";
	}

	/**
	 * The widget's getDefaultTitleKey returns this same message key.
	 */
	@Override
	public String getName() {
		return "dashboard.my.open.tracker.items.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.my.open.tracker.items.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

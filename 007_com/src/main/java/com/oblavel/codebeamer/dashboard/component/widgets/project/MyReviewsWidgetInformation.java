/*
 * Describes MyReviewsWidget to the dashboard as a Spring component. The type is the widget class's
 * canonical name and the category is project. It also supplies a preview image path, a help link,
 * a vendor label and message keys for the name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class MyReviewsWidgetInformation implements WidgetInformation {

	/**
	 * A fully qualified class name, so renaming or moving MyReviewsWidget changes this value.
	 */
	@Override
	public String getType() {
		return MyReviewsWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.PROJECT.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_my_reviews.png";
	}
	
	@Override
	public String getKnowledgeBaseUrl() {
		return "https://docs.example/wiki/8730#section-My+Reviews+Plugin";
	}

	@Override
	public String getVendor() {
		return "Example Vendor";
	}

	/**
	 * Matches the key returned by MyReviewsWidget.getDefaultTitleKey.
	 */
	@Override
	public String getName() {
		return "dashboard.myreviews.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.myreviews.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

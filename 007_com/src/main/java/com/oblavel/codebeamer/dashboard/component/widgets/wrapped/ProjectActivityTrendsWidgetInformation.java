/*
 * Supplies the dashboard's catalog metadata for the project activity trends widget: its type name,
 * category, preview image, help link, vendor, and message keys for the name and the short
 * description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wrapped;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class ProjectActivityTrendsWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		return ProjectActivityTrendsWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.PROJECT.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_porject_activity_trends.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/wiki/8730#section-Project+Activity+Trends+Plugin";
	}

	@Override
	public String getVendor() {
		return "Example Vendor";
	}

	@Override
	public String getName() {
		return "dashboard.projectActivityTrends.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.projectActivityTrends.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}
}

/*
 * Describes the query widget for the dashboard widget catalogue: its type is the canonical name of
 * QueryWidget, it sits in the chart category, and its name and description are message keys. It
 * gives a fixed thumbnail path, an empty knowledge base link and no factory.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class QueryWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		return QueryWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.CHART.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_query.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "";
	}

	@Override
	public String getVendor() {
		return "Vendorco";
	}

	@Override
	public String getName() {
		return "dashboard.query.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.query.widget.short.description";
	}

	/**
	 * Returns null, so no factory is obtained through this descriptor.
	 */
	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}
}

/*
 * Supplies descriptive metadata for the stacked bar chart widget, identified by the canonical name
 * of StackedBarChartWidget and placed in the chart category. getName returns the same key that
 * StackedBarChartWidget.getDefaultTitleKey uses, and the short description is another dotted key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

public class StackedBarChartWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		return StackedBarChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.CHART.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_barchart_stacked.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://knowledgebase.example/wiki/8730#section-Bar+Chart";
	}

	@Override
	public String getVendor() {
		return "Example Vendor";
	}

	@Override
	public String getName() {
		return "dashboard.stacked.barchart.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.stacked.barchart.widget.short.description";
	}

	/**
	 * Returns null for every T, so no factory is obtained through this class.
	 */
	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		// The element factory must be instantiated by the container
		return null;
	}
}

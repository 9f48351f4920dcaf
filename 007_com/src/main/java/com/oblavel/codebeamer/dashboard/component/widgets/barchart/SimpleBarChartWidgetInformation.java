/*
 * Supplies descriptive metadata for the simple bar chart widget. Its type is the canonical name of
 * SimpleBarChartWidget and it sits in the chart category. Its name and short description are
 * returned as dotted keys, not display text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

public class SimpleBarChartWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		return SimpleBarChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.CHART.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_barchart.png";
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
		return "dashboard.simple.barchart.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.simple.barchart.widget.short.description";
	}

	/**
	 * Returns null for every T, so this class hands out no factory to whoever asks for one.
	 */
	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		// The element factory must be instantiated by the container
		return null;
	}
}

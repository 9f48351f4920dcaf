/*
 * Supplies the metadata for the gauge widget. Its type is GaugeChartWidget's canonical class name,
 * it belongs to the chart category, and its name and short description are message keys rather
 * than display text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.gaugechart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

/**
 * @see WidgetInformation
 */
public class GaugeChartWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		return GaugeChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.CHART.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_gauge.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "";
	}

	@Override
	public String getVendor() {
		return "Oblavel";
	}

	@Override
	public String getName() {
		// Uses the same key as GaugeChartWidget.getDefaultTitleKey, so the listed name and the
		// widget's default title match.
		return "dashboard.gaugechart.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.gaugechart.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

/*
 * Describes the pie chart widget for listing. Its type is the widget class's canonical name, and
 * it belongs to the chart category. Its name and short description are message keys, not display
 * text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.piechart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

/**
 * Definitions for PieChartWidget
 *
 */
public class PieChartWidgetInformation implements WidgetInformation{

	@Override
	public String getType() {
		return PieChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.CHART.getName();
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_piechart.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://codebeamer.com/cb/wiki/8730#section-Pie+Chart";
	}

	@Override
	public String getVendor() {
		return "Oblavel";
	}

	/**
	 * Same key as PieChartWidget.getDefaultTitleKey, so the listing name and a new widget's
	 * default title resolve to the same text.
	 */
	@Override
	public String getName() {
		return "dashboard.piechart.widget.name";		
	}

	@Override
	public String getShortDescription() {
		return "dashboard.piechart.widget.short.description";
	}

}

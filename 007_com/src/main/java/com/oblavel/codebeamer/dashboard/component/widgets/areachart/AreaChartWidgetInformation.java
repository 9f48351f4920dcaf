/*
 * Describes the area chart widget for the widget catalogue. It gives the widget's type as
 * AreaChartWidget's canonical class name and its category as the chart category name. It also
 * supplies a preview image path, a help page address, a vendor string, and message keys for the
 * name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.areachart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

/**
 *
 * @see WidgetInformation
 */
public class AreaChartWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The type string comes from the class itself, so renaming or moving AreaChartWidget
		// changes this value.
		return AreaChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.CHART.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_areachart.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://knowledge.example/wiki/8730#section-Area+Chart";
	}

	@Override
	public String getVendor() {
		return "Acme";
	}

	@Override
	public String getName() {
		// This key equals AreaChartWidget.getDefaultTitleKey, so the catalogue name and the
		// default widget title match.
		return "dashboard.areachart.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.areachart.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}
}

/*
 * Describes the multi bar chart widget for the widget catalogue: its type, chart category, preview
 * image, knowledge base page, vendor, and message keys for its name and short description. It
 * supplies no factory, since getFactory returns null.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

public class MultiBarChartWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The type is the canonical class name, and the name key equals the widget's default title
		// key.
		return MultiBarChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.CHART.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_barchart_multi.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/wiki/8730#section-Bar+Chart";
	}

	@Override
	public String getVendor() {
		return "Acme";
	}

	@Override
	public String getName() {
		return "dashboard.multi.barchart.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.multi.barchart.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

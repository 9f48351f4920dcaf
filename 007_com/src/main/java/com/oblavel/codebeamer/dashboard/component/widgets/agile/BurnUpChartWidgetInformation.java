/*
 * Fixed metadata that lists the burn-up chart widget in the agile category, gives its preview
 * image, and names its localized name and description keys; the widget is identified by its
 * class's canonical name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Stores the widget's information.
 */
@Component
public class BurnUpChartWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The canonical class name serves as the widget type string, so renaming or moving
		// BurnUpChartWidget changes this value.
		return BurnUpChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.AGILE.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_burnup.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/wiki/8730#section-Burn+Up+Chart+Plugin";
	}

	@Override
	public String getVendor() {
		return "Examplesoft";
	}

	@Override
	public String getName() {
		return "dashboard.burnUpChart.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.burnUpChart.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		// Returns null, so no factory can be obtained through this object.
		return null;
	}
}

/*
 * Supplies fixed metadata that identifies and describes the release Gantt chart widget: its type
 * name, category, preview image path, knowledge-base link, vendor, and localization keys for the
 * name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Information provider for Gantt chart widget.
 */
@Component
public class ReleaseGanttChartWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The type string is the widget's canonical class name, so moving or renaming
		// ReleaseGanttChartWidget changes this identifier.
		return ReleaseGanttChartWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.AGILE.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_gantt.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/wiki/8730#section-Release+Gantt+Chart+Plugin";
	}

	@Override
	public String getVendor() {
		return "Acme";
	}

	@Override
	public String getName() {
		// Same key as ReleaseGanttChartWidget.getDefaultTitleKey, so both resolve to one localized
		// title.
		return "dashboard.release.gantt.chart.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.release.gantt.chart.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

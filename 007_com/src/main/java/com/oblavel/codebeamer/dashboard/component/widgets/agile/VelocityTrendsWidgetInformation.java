/*
 * Supplies the fixed catalogue metadata for the Velocity Trends dashboard widget as a Spring
 * component. The type is the canonical name of VelocityTrendsWidget, and the category comes from
 * WidgetCategory.AGILE. The name and short description are dotted message keys, and a constant
 * preview image path and knowledge base link complete the entry.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Provides information about the Velocity Trends widget.
 *
 *
 */
@Component
public class VelocityTrendsWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The canonical name ties this entry to VelocityTrendsWidget, so moving or renaming that
		// class changes this string.
		return VelocityTrendsWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.AGILE.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/action/icon_velocity_trends.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/cb/wiki/8730#section-Velocity+Trends+Plugin";
	}

	@Override
	public String getVendor() {
		return "Acme";
	}

	@Override
	public String getName() {
		return "dashboard.velocityTrends.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.velocityTrends.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}
}

/*
 * Supplies the fixed catalogue metadata for the Sprint Break Down dashboard widget as a Spring
 * component. The type is the widget class's canonical name, and the category comes from
 * WidgetCategory.AGILE. The name and short description are returned as dotted message keys, next
 * to a constant preview image path and a knowledge base link.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Provides information about the Sprint Break Down widget.
 *
 *
 */
@Component
public class SprintBreakDownWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The canonical name links this metadata to SprintBreakDownWidget, so renaming or moving
		// that class changes the type string returned here.
		return SprintBreakDownWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.AGILE.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_sprint_breakdown.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/cb/wiki/8730#section-Sprint+Break+Down+Plugin";
	}

	@Override
	public String getVendor() {
		return "Acme";
	}

	@Override
	public String getName() {
		return "dashboard.sprintBreakDown.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.sprintBreakDown.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}
}

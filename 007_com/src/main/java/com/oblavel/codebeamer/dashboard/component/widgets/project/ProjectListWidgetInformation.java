/*
 * Describes the project list widget for the widget catalogue: its type name, category, preview
 * image, help link, vendor and the keys for its name and short description. Every value is a
 * constant, with no state or dependencies.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class ProjectListWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// Uses the fully qualified class name of ProjectListWidget, so this string changes by
		// itself if that class is renamed or moved, and anything matching on the old string would
		// no longer match.
		return ProjectListWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.PROJECT.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_project_list.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/wiki/8730#section-Project+List+Plugin";
	}

	@Override
	public String getVendor() {
		return "Example Vendor";
	}

	@Override
	public String getName() {
		// This and getShortDescription return dotted keys, in the same style as QueryWidget's
		// default title key, not finished display text.
		return "dashboard.projectList.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.projectList.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

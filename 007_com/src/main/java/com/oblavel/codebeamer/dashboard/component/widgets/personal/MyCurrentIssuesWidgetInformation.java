/*
 * Supplies catalogue metadata for MyCurrentIssuesWidget: its type identifier, personal-content
 * category, preview image path, help link, vendor, and message keys for its name and short
 * description. Spring creates it as a component.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * <p>
 * Data class to provide information about a {@link MyCurrentIssuesWidget} like name, thumbnail etc.
 * </p>
 *
 */
@Component
public class MyCurrentIssuesWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The canonical class name identifies the widget type, in the same form that
		// NoteWidgetFactory.getTypeName uses.
		return MyCurrentIssuesWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		// Listed under the PERSONAL_CONTENT category, unlike the note widget, which is under
		// OTHER.
		return WidgetCategory.PERSONAL_CONTENT.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_my_current_issues.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/cb/wiki/8730#section-My+Current+Issues+Plugin";
	}

	@Override
	public String getVendor() {
		return "Example Vendor";
	}

	@Override
	public String getName() {
		// Returns message keys rather than text; the name key is the same as
		// MyCurrentIssuesWidget.getDefaultTitleKey.
		return "dashboard.myCurrentIssues.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.myCurrentIssues.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

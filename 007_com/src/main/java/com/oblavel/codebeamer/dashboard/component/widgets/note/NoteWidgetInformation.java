/*
 * Supplies fixed catalogue metadata for the note widget: its type identifier, category, preview
 * image path, vendor, and message keys for its name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.note;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

/**
 * <p>
 *     Data class to provide information about a {@link NoteWidget} like
 *     name, thumbnail etc
 * </p>
 */
public class NoteWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// Equal to NoteWidgetFactory.getTypeName, so the metadata and the factory identify the
		// same widget type.
		return NoteWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		// The note widget is listed under the OTHER category.
		return WidgetCategory.OTHER.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_notes.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "";
	}

	@Override
	public String getVendor() {
		return "Example Vendor";
	}

	@Override
	public String getName() {
		// Returns message keys rather than text; the name key is the same as
		// NoteWidget.getDefaultTitleKey.
		return "dashboard.note.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.note.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}

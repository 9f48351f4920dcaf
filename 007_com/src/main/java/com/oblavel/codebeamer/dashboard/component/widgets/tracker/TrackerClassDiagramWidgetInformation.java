/*
 * Describes the tracker class diagram widget for the dashboard's widget list. It gives the
 * widget's type name, its PROJECT category, a preview image path, a help page, a vendor, and
 * message keys for the widget's name and short description. The name key is the same key the
 * widget returns as its default title key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.tracker;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class TrackerClassDiagramWidgetInformation implements WidgetInformation {

	@Override
	public String getType() {
		// The canonical class name ties this description to the widget class, so the type string
		// changes if the class is moved or renamed.
		return TrackerClassDiagramWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.PROJECT.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_class_diagram.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://kb.example/wiki/8730#section-Tracker+Class+Diagram+Plugin";
	}

	@Override
	public String getVendor() {
		return "Examplesoft";
	}

	@Override
	public String getName() {
		return "dashboard.trackerClassDiagram.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.trackerClassDiagram.widget.short.description";
	}

	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}
}

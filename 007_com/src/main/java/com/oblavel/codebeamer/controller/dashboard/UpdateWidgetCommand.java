/*
 * Carries the request values for updating an existing widget: the widget id as a string and a
 * pinned layout string, next to the fields of its base command.
 */
package com.oblavel.codebeamer.controller.dashboard;

public class UpdateWidgetCommand extends AddUpdateWidgetCommand {

	private String widgetId;
	private String pinnedLayout;

	public String getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}

	public String getPinnedLayout() {
		return pinnedLayout;
	}

	public void setPinnedLayout(String pinnedLayout) {
		this.pinnedLayout = pinnedLayout;
	}
}

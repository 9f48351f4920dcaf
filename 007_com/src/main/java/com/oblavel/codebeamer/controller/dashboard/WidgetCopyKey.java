package com.oblavel.codebeamer.controller.dashboard;

/**
 * Keys used in session to store the data about the copied widget.
 */
public enum WidgetCopyKey {
	/**
	 * Each constant's name string equals its enum name, so getName() returns the same text as
	 * name().
	 */
	WIDGET_TO_COPY_KEY("WIDGET_TO_COPY_KEY"),
	WIDGET_CUT_KEY("WIDGET_CUT_KEY"),
	WIDGET_ORIGIN_PERSISTENCE_MANAGER_KEY("WIDGET_ORIGIN_PERSISTENCE_MANAGER_KEY"),
	WIDGET_ORIGIN_DASHBOARD_ID_KEY("WIDGET_ORIGIN_DASHBOARD_ID_KEY");

	private String name;

	private WidgetCopyKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.common.Position;

import java.util.List;

/**
 * Layout container that contains widgets, e.g. a layout is a vertical ordered set of rows of horizontal ordered widgets
 */
public interface WidgetContainer extends LayoutContainer {

	/**
	 * Finds a widget by ID anywhere in this container.
	 */
	public Widget getWidgetById(String id);

	/**
	 * Moves an existing widget, identified by ID, to the given position.
	 */
	public void moveWidget(String id, Position newPosition);

	public void addWidget(Widget widget, Position position);

	public void removeWidget(String id);

	/**
	 * Swaps in newWidget for the existing widget with the same ID.
	 */
	public void replaceWidget(Widget newWidget);

	/**
	 * Outer list holds the rows in vertical order; each inner list holds that row's widgets from
	 * left to right.
	 */
	public List<List<Widget>> getWidgets();

}

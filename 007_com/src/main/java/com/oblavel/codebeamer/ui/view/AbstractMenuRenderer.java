package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the menu renderers: the configured menu items and the CSS class of the rendered items.
 */
public abstract class AbstractMenuRenderer {

	/**
	 * The items are rendered from this field. The setter stores the given list itself, so later
	 * changes the caller makes to that list appear in the following renderings.
	 */
	protected List<ActionItem> actionItems;

	/**
	 * Used unless render's argument overrides it. It is null until set.
	 */
	protected String styleClass;

	public void setActionItems(List<ActionItem> actionItems) {
		this.actionItems = actionItems;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	/**
	 * Renders the menu for the request.
	 *
	 * @param request the request
	 * @param argument the renderer's argument: the selected item, or the CSS class that overrides the configured one
	 * @return the HTML of the menu
	 */
	public abstract String render(HttpServletRequest request, String argument);
}

package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;

/**
 * LayoutComponent interface for general layout items on a page, like a layout container
 * for layout items or a widget inside a layout item.
 */
public interface LayoutComponent {

	/**
	 * The ID is the lookup key for getChildById and the widget container methods.
	 */
	public String getId();

	/**
	 * Produces the component's HTML for the page, using the given rendering context.
	 */
	public String renderToHtml(RenderingContext renderingContext);

}

package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;

/**
 * Interface for a renderer that can render an item to HTML and that requires only a Context
 */
public interface Renderer<T> {

	/**
	 * Unlike ErrorRenderer, this takes no error list; only the context and the item are needed.
	 */
	public String render(RenderingContext renderingContext, T componentToRender);

}

/*
 * Renders a component together with its list of error messages into a string, using the given
 * rendering context.
 */
package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;

import java.util.List;

public interface ErrorRenderer<T> {

	public String render(RenderingContext renderingContext, T componentToRender, List<String> errors);

}

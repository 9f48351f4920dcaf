/*
 * Shared behavior that links the stylesheet packaged beside this class into the page header of any
 * component it is added to. The private constructor leaves INSTANCE as its only instance.
 */
package com.oblavel.codebeamer.wicket.components.tabs;

import org.apache.wicket.ResourceReference;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.markup.html.IHeaderResponse;

/**
 * Adds the common tab stylesheet to the page header
 */
public class WicketTabStyle extends AbstractBehavior {

	private ResourceReference cssRef = new ResourceReference(WicketTabStyle.class, "WicketTabStyle.css");

	public static final WicketTabStyle INSTANCE = new WicketTabStyle();

	private WicketTabStyle() {

	}

	@Override
	public void renderHead(IHeaderResponse response) {
		response.renderCSSReference(cssRef);
	}
}

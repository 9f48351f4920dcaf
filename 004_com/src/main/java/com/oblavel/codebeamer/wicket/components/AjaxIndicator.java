package com.oblavel.codebeamer.wicket.components;

import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.image.Image;

/**
 * The busy indicator image of AJAX calls: hidden until Wicket shows it while a call of an
 * IAjaxIndicatorAware page or component runs.
 */
public class AjaxIndicator extends Image {

	public AjaxIndicator(String id) {
		// The image of Wicket's own busy-indicator resource.
		super(id, AbstractDefaultAjaxBehavior.INDICATOR);
		// Hidden on first render; Wicket's AJAX script switches display while a call runs.
		add(new SimpleAttributeModifier("style", "display:none"));
	}
}

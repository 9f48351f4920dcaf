package com.oblavel.codebeamer.ui.view.table.renderer;

import com.oblavel.codebeamer.controller.support.UserAgent;

import java.util.Locale;

/**
 * A set of common rendering method for UI.
 */
public interface HotkeyTooltipRenderer {
	
	/**
	 * Renders the possible hotkeys for shortcut action.
	 * 
	 * @param key String, the key for the message
	 * @param locale Locale, the current locale
	 * @param modifierKey ModifierKey enummerator, whether the action based on Ctrl or Alt key
	 * @param userAgent UserAgent, the userAgent to decide which operating system we are working on
	 * @return String, the tooltip with the possible values for tooltip
	 */
	String renderTooltip(String key, Locale locale, ModifierKey modifierKey, UserAgent userAgent);

}

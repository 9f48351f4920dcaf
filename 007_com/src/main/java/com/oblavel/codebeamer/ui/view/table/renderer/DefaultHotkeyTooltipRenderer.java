/*
 * Produces a localized hotkey hint by looking up a message key and passing the platform's modifier
 * label as the message argument. Mac clients get the command or option symbol, while all others
 * get "Ctrl" or "Alt". Key, locale and modifier are validated first, and the user agent picks the
 * branch.
 */
package com.oblavel.codebeamer.ui.view.table.renderer;

import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.Locale;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultHotkeyTooltipRenderer implements HotkeyTooltipRenderer {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	private final LocalizedTextRetriever localizedTextRetriever;

	private static final String CTRL_KEY = "Ctrl";
	/**
	 * Unicode command-key symbol, shown to Mac clients for the CTRL modifier.
	 */
	private static final String COMMAND_KEY_MAC = "\u2318";
	/**
	 * Unicode option-key symbol, shown to Mac clients for ALT.
	 */
	private static final String ALT_KEY_MAC = "\u2325";
	private static final String ALT_KEY_WINDOWS = "Alt";

	@Autowired
	public DefaultHotkeyTooltipRenderer(LocalizedTextRetriever localizedTextRetriever) {
		this.localizedTextRetriever = localizedTextRetriever;
	}

	@Override
	public String renderTooltip(String key, Locale locale, ModifierKey modifierKey, UserAgent userAgent) {
		Validate.notNull(key,NULL_MESSAGE_FORMAT, "key");
		Validate.notNull(locale,NULL_MESSAGE_FORMAT, "locale");
		Validate.notNull(modifierKey,NULL_MESSAGE_FORMAT, "modifierKey");
		String result = "";
		if(userAgent.isMac()){
			// Only ALT takes the option branch; CTRL falls through to the command symbol.
			if(modifierKey.equals(ModifierKey.ALT)){
				result = localizedTextRetriever.getText(locale, key, "", ALT_KEY_MAC);  
			}else{
				result = localizedTextRetriever.getText(locale, key, "", COMMAND_KEY_MAC);
			}

		}else{
			// Non-Mac clients get the plain text labels "Alt" or "Ctrl".
			if(modifierKey.equals(ModifierKey.ALT)){
				result = localizedTextRetriever.getText(locale, key, "", ALT_KEY_WINDOWS);  
			}else{
				result = localizedTextRetriever.getText(locale, key, "", CTRL_KEY); 
			}
		}
		return result;
	}
}

package com.oblavel.codebeamer.ui.view.table.renderer;

import java.util.Locale;

/**
 * A renderer for reference limit warnings.
 * */
public interface ReferenceLimitWarningRenderer {
	
	/**
	 * Returns an HTML image fragment whose title carries the message.
	 */
	String renderWarningFragment(Locale locale, String contextPath, String message);
}

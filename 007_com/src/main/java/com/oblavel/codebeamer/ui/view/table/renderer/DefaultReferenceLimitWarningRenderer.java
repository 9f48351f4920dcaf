/*
 * Builds an img fragment for a permission-alert icon, using the given message as its title
 * attribute so that it shows on hover.
 */
package com.oblavel.codebeamer.ui.view.table.renderer;

import com.oblavel.codebeamer.taglib.UrlVersioned;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class DefaultReferenceLimitWarningRenderer implements ReferenceLimitWarningRenderer {
	
	@Override
	public String renderWarningFragment(Locale locale, String contextPath, String message){
		final StringBuilder builder = new StringBuilder();

		builder.append("<img class=\"reference-summary-warning-image\" src=\"");
		// The image path is versioned by UrlVersioned first, and the context path is then put in
		// front of it.
		builder.append(contextPath + UrlVersioned.buildUrl("/images/newskin/action/permission-alert.png"));
		builder.append("\" title=\"");
		builder.append(message);
		builder.append("\"></img>");
		
		return builder.toString();
	}
}

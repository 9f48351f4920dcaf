/*
 * Returns a fixed HTML warning box saying that tracker item dependency graphs are not supported.
 * The text comes from the request's message source in the request locale, and params are ignored.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.plugin.WikiPlugin;
import com.oblavel.codebeamer.controller.ControllerUtils;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

@Deprecated
public class TrackerItemDependencyGraphPlugin implements WikiPlugin {

	@Override
	public String execute(WikiContext context, Map params) throws PluginException {
		// we can't do anything without request here
		HttpServletRequest request = context.getHttpRequest();
		
		// Without a request neither the message source nor the locale can be found, so nothing is
		// rendered.
		if (request == null) {
			return "";
		}

		MessageSource messageSource = ControllerUtils.getMessageSource(context.getHttpRequest());
		Locale locale = ControllerUtils.getLocale(context.getHttpRequest());
		String message = "";
		
		// When there is no message source the box is still returned, but with empty text.
		if (messageSource != null) {
			message =  messageSource.getMessage("tracker.item.dependency.plugin.not.supported", null, locale);
		}
		
		return String.format("<div class='infoMessages'><div title='Warning' class='warning'>%s</div></div>", message);
	}
}

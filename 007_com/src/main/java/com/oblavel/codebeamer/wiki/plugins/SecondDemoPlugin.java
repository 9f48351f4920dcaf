/*
 * Renders the seconddemo-plugin.vm Velocity template with the current time, formatted by the
 * user's own date-time format, and a flag telling whether the user owns the current page.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.Date;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Demo plugin that renders its output with a Velocity template.
 */
public class SecondDemoPlugin extends AbstractCodeBeamerWikiPlugin {
	@Override
	public String execute(WikiContext context, Map params) {
		UserDto user = getUserFromContext(context); // Fetch user from context
		WikiPageDto page = getPageFromContext(context);

		VelocityContext velocityContext = getDefaultVelocityContextFromContext(context);
		velocityContext.put("currentTime", user.getDateTimeFormat().format(new Date()));
		// Ownership is decided by equal user ids, not object identity; the template receives the
		// string yes or no.
		velocityContext.put("owner", page.getOwner().getId().equals(user.getId()) ? "yes" : "no");

		return renderPluginTemplate("seconddemo-plugin.vm", velocityContext);
	}
}

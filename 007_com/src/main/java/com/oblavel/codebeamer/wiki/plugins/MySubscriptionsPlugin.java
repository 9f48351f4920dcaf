package com.oblavel.codebeamer.wiki.plugins;

import java.util.Map;

import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;

/**
 * Lists the trackers the current user is subscribed to.
 */
public class MySubscriptionsPlugin extends AutoWiringCodeBeamerPlugin {

	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		// Only the tracker list goes to the template; no parameters are read.
		velocityContext.put("trackers", TrackerManager.getInstance().findByUser(getUser(), true));
	}

	@Override
	protected String getTemplateFilename() {
		return "mySubscriptions-plugin.vm";
	}
}

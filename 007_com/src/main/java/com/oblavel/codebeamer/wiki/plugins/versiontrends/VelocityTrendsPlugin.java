package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import com.calsanix.jspwiki.plugin.PluginException;

/**
 * The burn trends chart of a release that shows its velocity (items or story points resolved per day) in place of the burn down line.
 */
public class VelocityTrendsPlugin extends BurnDownChartPlugin {

	@Override
	public BurnDownChartCommand createCommand() throws PluginException {
		// Starts from the burn down chart's settings and only switches which lines are drawn:
		// velocity replaces both burn down lines.
		BurnDownChartCommand command = super.createCommand();
		command.setShowBurnDown(false);
		command.setShowIdealLine(false);
		command.setShowVelocity(true);
		return command;
	}
}

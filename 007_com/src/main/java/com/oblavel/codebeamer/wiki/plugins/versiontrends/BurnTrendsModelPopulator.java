package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import java.util.Map;

/**
 * Builds the model map that the burn trends view renders.
 */
public interface BurnTrendsModelPopulator {
	/**
	 * Populates the model used for rendering the burn trends
	 */
	Map populate(BurnTrendsContext burnTrendsContext);
}

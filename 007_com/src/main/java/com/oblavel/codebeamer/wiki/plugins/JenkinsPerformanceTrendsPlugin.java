/*
 * Supplies the performance-trend chart plugin, built the same way as the build-trend one. Only the
 * title and the renderer differ. populateModel returns a new map holding the chart support, title,
 * command, document id and all supported time intervals and groupings.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsPluginSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.JenkinsPerformanceTrendsChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.command.JenkinsTrendsCommand;

import java.util.HashMap;
import java.util.Map;

import org.springframework.validation.DataBinder;

public class JenkinsPerformanceTrendsPlugin extends AbstractJenkinsTrendsPlugin {

	public JenkinsPerformanceTrendsPlugin() {
		super.chartTitle = "Jenkins Performance Trends";
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Map populateModel(DataBinder binder, JenkinsTrendsCommand command, Map params) throws PluginException {
		Map model = new HashMap();
		// A new performance-trend renderer is made on each call and handed, with this plugin and
		// the command, to the chart support the view uses.
		model.put("chartSupport", new HighchartsPluginSupport<JenkinsTrendsCommand>(this, command, new JenkinsPerformanceTrendsChartRenderer()));
		model.put("chartTitle", chartTitle);
		model.put("command", command);
		// The HTTP request used to derive the document id is read from the inherited wiki context.
		model.put("docId", getWikiId(command, super.getWikiContext().getHttpRequest()));

		model.put("standardTimeIntervalsAndGrouping", SuppertedTimeIntervalsAndGrouping.values());

		return model;
	}
}

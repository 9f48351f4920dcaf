/*
 * Wiki plugin that draws a release burn-up chart by building a BurnTrendsContext from the bound
 * command and the current user, and handing it to BurnTrendsModelPopulator for the model map. It
 * then adds the command, a Highcharts support object, message keys and flags to that map for the
 * template. Its validate override resolves the release named in the command and writes back the
 * release's id before the parent validation runs. A single renderer from the factory serves both
 * as the chart renderer inside HighchartsPluginSupport and as the model's notification provider.
 */
package com.oblavel.codebeamer.wiki.plugins.burnup;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.NamedPluginException;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsPluginSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.BurnUpChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnUpChartRendererFactory;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsContext;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsModelPopulator;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

/**
 * A Wiki Plugin that renders a BurnUp chart for a release in codeBeamer.
 */
public class BurnUpChartPlugin extends AbstractAjaxRefreshingWikiPlugin<BurnUpChartCommand> implements ImportableWikiPlugin {

	@Autowired
	private BurnTrendsModelPopulator burnTrendsModelPopulator;
	@Autowired
	private BurnUpChartRendererFactory burnUpChartRendererFactory;

	@Override
	public Map<String, Integer> getReferenceParameterMappings() {
		// Anonymous HashMap subclass filled by an instance initializer; both the releaseId and
		// team parameters are declared as tracker item references.
		Map<String, Integer> params = new HashMap<String, Integer>() {
			{
				put("releaseId", EntityCache.TRACKER_ITEM_TYPE);
				put("team", EntityCache.TRACKER_ITEM_TYPE);
			}
		};

		return params;
	}

	@Override
	public BurnUpChartCommand createCommand() throws PluginException {
		return new BurnUpChartCommand();
	}

	@Override
	protected String getTemplateFilename() {
		return "burn-down-chart-plugin.vm";
	}

	/**
	 * The context takes the user, the command's release id, the release filter looked up from the
	 * tracker types, the team resolved for the user, and a generateData flag that is true whenever
	 * that key is present in the wiki parameters, whatever its value; the populator's map is then
	 * extended in place.
	 */
	@Override
	protected Map populateModelInternal(DataBinder binder, BurnUpChartCommand command, Map params) throws PluginException {
		// Setup BurnTrendsContext
		BurnTrendsContext burnTrendsContext = new BurnTrendsContext(getUser(), command.getReleaseId(),
				ReleaseFilterByTrackerTypes.lookup(command.getTrackerTypes()), getTeam(getUser(), command.getTeam()),
				params.containsKey("generateData"));

		// Populate the model
		Map result = burnTrendsModelPopulator.populate(burnTrendsContext);

		// Parameters
		result.put("command", command);
		// One renderer is created per call and shared, so the chart support and the notification
		// provider refer to the same object.
		BurnUpChartRenderer burnUpChartRenderer = burnUpChartRendererFactory.createInstance();
		result.put("chartSupport", new HighchartsPluginSupport<BurnUpChartCommand>(this, command, burnUpChartRenderer));
		result.put("notificationProvider", burnUpChartRenderer);
		// Message keys rather than texts; the no-data key is for a chart without enough data
		// points.
		result.put("titleKey", "cmdb.release.stats.burnup.chart.title");
		result.put("noDataKey", "cmdb.release.stats.burnup.chart.not_enough_data");
		result.put("showTip", Boolean.FALSE);

		return result;
	}

	/**
	 * discoverRelease gets the binder along with the raw release id; only when it finds a release
	 * is the command's id replaced with that release's id, and on null the command is passed on
	 * unchanged.
	 */
	@Override
	protected void validate(DataBinder binder, BurnUpChartCommand command, Map params) throws NamedPluginException {
		TrackerItemDto release = discoverRelease(getUser(), command.getReleaseId(), binder);

		if (release != null) {
			command.setReleaseId(release.getId());
		}

		super.validate(binder, command, params);
	}
}

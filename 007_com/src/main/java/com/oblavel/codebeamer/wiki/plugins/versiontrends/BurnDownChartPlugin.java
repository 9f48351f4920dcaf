package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.NamedPluginException;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsPluginSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.BurnDownChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnDownChartRendererFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

/**
 * A Wiki Plugin that renders a BurnDown chart for a release in codeBeamer.
 */
public class BurnDownChartPlugin extends AbstractAjaxRefreshingWikiPlugin<BurnDownChartCommand> implements ImportableWikiPlugin {

	@Autowired
	private BurnTrendsModelPopulator burnTrendsModelPopulator;
	@Autowired
	private BurnDownChartRendererFactory burnDownChartRendererFactory;

	/**
	 * Tells the import which parameters hold references: releaseId and team both name tracker
	 * items.
	 */
	@Override
	public Map<String, Integer> getReferenceParameterMappings() {
		Map<String, Integer> params = new HashMap<String, Integer>();
		params.put("releaseId", EntityCache.TRACKER_ITEM_TYPE);
		params.put("team", EntityCache.TRACKER_ITEM_TYPE);
		return params;
	}

	@Override
	public BurnDownChartCommand createCommand() throws PluginException {
		return new BurnDownChartCommand();
	}

	@Override
	protected String getTemplateFilename() {
		return "burn-down-chart-plugin.vm";
	}

	@Override
	protected Map populateModelInternal(DataBinder binder, BurnDownChartCommand command, Map params) throws PluginException {
		// closed or resolved items count only for the velocity and new items lines
		BurnTrendsContext burnTrendsContext = new BurnTrendsContext(getUser(), command.getReleaseId(),
				ReleaseFilterByTrackerTypes.lookup(command.getTrackerTypes()), getTeam(getUser(), command.getTeam()),
				params.containsKey("generateData"), command.isShowVelocity() || command.isShowNew());

		// generateData is turned on by the key's presence alone, whatever its value. The
		// populator's map becomes the model, and the entries put below replace any of its values
		// under the same keys.
		Map result = burnTrendsModelPopulator.populate(burnTrendsContext);

		result.put("command", command);
		BurnDownChartRenderer burnDownChartRenderer = burnDownChartRendererFactory.createInstance();
		result.put("chartSupport", new HighchartsPluginSupport<BurnDownChartCommand>(this, command, burnDownChartRenderer));
		// The same renderer object draws the chart and serves as the notification provider.
		result.put("notificationProvider", burnDownChartRenderer);
		result.put("titleKey", "cmdb.release.stats.burndown.chart.title");
		result.put("noDataKey", "cmdb.release.stats.burndown.chart.not_enough_data");
		result.put("showTip", Boolean.TRUE);

		return result;
	}

	@Override
	protected void validate(DataBinder binder, BurnDownChartCommand command, Map params) throws NamedPluginException {
		// The release is looked up first, and when found, the command takes that release's id.
		TrackerItemDto release = discoverRelease(getUser(), command.getReleaseId(), binder);

		if (release != null) {
			command.setReleaseId(release.getId());
		}

		// The base validation runs last, so it sees the release id set above.
		super.validate(binder, command, params);
	}
}

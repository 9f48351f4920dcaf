/*
 * Wiki plugin that shows issue statistics for one version tracker item. createCommand supplies an
 * empty command, which is bound through the time-interval binding initializer. validate then
 * checks that the id names a version-category item and forces both chart and table display.
 * populateModelInternal loads the version and its dated issue stats and fills the model for the
 * versionTrends-plugin.vm template. A chart is offered only once at least two dated entries exist.
 */
package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.chart.renderer.VersionTrendsRenderer;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTimeIntervalCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ChartSupport;
import com.oblavel.codebeamer.wiki.plugins.base.NamedPluginException;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;
import com.oblavel.codebeamer.wiki.plugins.command.enums.DisplayType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;
import org.springframework.validation.ObjectError;

/**
 * VersionTrendsPlugin. User can display statistics and progress of a specific version/milestone.
 * 
 */
public class VersionTrendsPlugin extends AbstractAjaxRefreshingWikiPlugin<VersionTrendsCommand> {

	/**
	 * Installed by the constructor so the command is bound the same way as in other time-interval
	 * plugins.
	 */
	public static class VersionTrendsPluginBindingInitializer extends AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer {
		// empty
	}

	/**
	 * Both services are injected by Spring and are read in validate and populateModelInternal.
	 */
	@Autowired
	ChartDataCalculator chartDataCalculator;

	@Autowired
	TrackerItemManager trackerItemManager;

	public VersionTrendsPlugin() {
		super();
		super.setWebBindingInitializer(new VersionTrendsPluginBindingInitializer());
	}

	@Override
	protected void validate(final DataBinder binder, VersionTrendsCommand command, Map params) throws NamedPluginException {
		// Each failed check records one error on the binding result and returns at once. Later
		// checks and super.validate therefore run only for an existing version-category item.
		if (command.getId() == null) {
			binder.getBindingResult().addError(new ObjectError("command", "Version ID is missing."));
			return;
		}

		final TrackerItemDto version = trackerItemManager.findById(getUser(), command.getId());
		if (version == null) {
			binder.getBindingResult().addError(new ObjectError("command", "Version ID " + command.getId() + " is not available"));
			return;
		}

		if (version.getTracker() == null || !version.getTracker().isVersionCategory()) {
			binder.getBindingResult().addError(new ObjectError("command", "Unsupported tracker of version " + command.getId()));
			return;
		}

		// The requested display is overwritten with BOTH before super.validate runs, so the parent
		// validation sees BOTH.
		command.setDisplay(DisplayType.BOTH);

		super.validate(binder, command, params);
	}

	/**
	 * Create plugin specific command.
	 */
	@Override
	public VersionTrendsCommand createCommand() throws PluginException {
		return new VersionTrendsCommand();
	}

	@Override
	protected Map populateModelInternal(final DataBinder binder, final VersionTrendsCommand command, final Map params) throws PluginException {
		UserDto user = getUser();

		// The version is loaded again here; validate has already checked that this id resolves to
		// a version-category item.
		TrackerItemDto version = trackerItemManager.findById(getUser(), command.getId());

		SortedMap<Date, TrackerItemStatsDto> data = chartDataCalculator.getVersionIssueStats(user, version, null);

		// The command and version are always in the model. Either the chart entries or daysToWait
		// is added, never both.
		Map model = new HashMap();
		model.put("command", command);
		model.put("version", version);

		// Render only if there are at least two data showable as chart column
		if (data.size() >= 2) {
			// With data.size() of 2 or more, the interval choices and a ChartSupport for the
			// renderer are added. Otherwise daysToWait is 2 minus the size, so 0 entries gives 2
			// and 1 entry gives 1.
			model.put("standardTimeIntervalsAndGrouping", AbstractTimeIntervalDisplayOptionCommand.StandardTimeIntervalsAndGrouping.values());
			model.put("chartSupport",
					new ChartSupport<VersionTrendsCommand>(this, command, new VersionTrendsRenderer()));
		} else {
			// Inform user about the missing data - two days are needed to draw a chart-column
			model.put("daysToWait", 2 - data.size());
		}

		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "versionTrends-plugin.vm";
	}

	@Override
	public String toString() {
		// Reflection lists every field, including the injected services.
		return ReflectionToStringBuilder.toString(this);
	}
}

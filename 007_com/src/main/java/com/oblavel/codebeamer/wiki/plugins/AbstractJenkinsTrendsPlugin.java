/*
 * Base for wiki plugins that render Jenkins trend charts from the "jenkinstrends-plugin.vm"
 * template, using a JenkinsTrendsCommand as the bound command object. The constructor installs a
 * binding initializer that adds the time-interval property editor registrar. getWikiId takes the
 * id set on the command, or else derives it from the current request. The nested enum lists the
 * offered intervals and turns each one into URL query parameters.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.CalendarUnit;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTimeIntervalCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.DefaultWebBindingInitializer;
import com.oblavel.codebeamer.wiki.plugins.command.JenkinsTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractJenkinsTrendsPlugin extends AbstractTimeIntervalCommandWikiPlugin<JenkinsTrendsCommand> {

	protected String chartTitle;

	public AbstractJenkinsTrendsPlugin() {
		// Installed at construction, so every subclass binds its command with the time-interval
		// property editors registered.
		setWebBindingInitializer(new JenkinsTrendsBindingInitializer());
	}

	public static class JenkinsTrendsBindingInitializer extends DefaultWebBindingInitializer {

		public JenkinsTrendsBindingInitializer() {
			addPropertyEditorRegistrar(new AbstractTimeIntervalCommandWikiPlugin.TimeIntervalPropertyEditorRegistrar());
		}
	}

	@Override
	public JenkinsTrendsCommand createCommand() throws PluginException {
		return new JenkinsTrendsCommand();
	}

	protected Integer getWikiId(JenkinsTrendsCommand command, HttpServletRequest request) {

		Integer result = null;

		// A wikiId of zero or below counts as not set. For example, wikiId=0 falls back to the
		// request lookup.
		if (command.getWikiId() > 0) {
			result = new Integer(command.getWikiId());
		} else {
			// no wikiId specified in the Plugin
			// use the Wiki where the user is currently on
			result = getWikiIdFromRequest(request);
		}
		return result;
	}

	@Override
	protected String getTemplateFilename() {
		return "jenkinstrends-plugin.vm";
	}

	private Integer getWikiIdFromRequest(HttpServletRequest request) {

		String docId = null;
		// The lookup order is path info, then the doc_id parameter, then the referer. replace
		// strips every slash, so "/12/34" becomes "12/34" and then "1234".
		if (request.getPathInfo() != null) {
			// PathInfo
			docId = request.getPathInfo().replace("/", "");
		} else if (request.getParameterMap().get("doc_id") != null) {
			// doc_id request parameter
			docId = request.getParameterMap().get("doc_id")[0];
		} else {
			// fall back to the doc_id in the referer's query string
			String referer = request.getHeader("referer");
			// If the referer has no '?', indexOf returns -1 and substring(0) keeps the whole
			// referer.
			String queryPart = referer.substring(referer.indexOf("?") + 1);
			String[] params = queryPart.split("&");
			for (String param : params) {
				int separatorIndex = param.indexOf('=');
				if (separatorIndex < 0) {
					continue;
				}
				String key = param.substring(0, separatorIndex);
				if (key.equals("doc_id")) {
					// If the query holds several doc_id pairs, the last one wins.
					docId = param.substring(separatorIndex + 1);
				}
			}
		}
		// Integer.valueOf throws NumberFormatException when docId is still null or is not numeric.
		return Integer.valueOf(docId);
	}

	/**
	 * Time intervals offered by the Jenkins trends plugin, all grouped daily.
	 */
	public enum SuppertedTimeIntervalsAndGrouping {

		/**
		 * Each constant pairs a period anchored at the last N days with its display label.
		 */
		ALL_BUILDS(new AnchoredPeriod(AnchoredPeriod.Anchor.Last, 1, CalendarUnit.Day), "all builds"),
		LAST_10_BUILDS(new AnchoredPeriod(AnchoredPeriod.Anchor.Last, 10, CalendarUnit.Day), "last 10 builds"),
		LAST_50_BUILDS(new AnchoredPeriod(AnchoredPeriod.Anchor.Last, 50, CalendarUnit.Day), "last 50 builds"), LAST_100_BUILDS(new AnchoredPeriod(AnchoredPeriod.Anchor.Last, 100, CalendarUnit.Day), "last 100 builds");

		private AnchoredPeriod period;
		private String decription;

		private SuppertedTimeIntervalsAndGrouping(AnchoredPeriod period, String decription) {
			this.period = period;
			this.decription = decription;
		}

		public AnchoredPeriod getPeriod() {
			return this.period;
		}

		public AbstractTimeIntervalDisplayOptionCommand.TimePeriodGrouping getGrouping() {
			return AbstractTimeIntervalDisplayOptionCommand.TimePeriodGrouping.DAILY;
		}

		public String getDecription() {
			return decription;
		}

		public String getUrlParams() {
			// Joins the period's text and the grouping's text into a query-string fragment.
			return "period=" + period + "&grouping=" + getGrouping().toString();
		}
	}

}

/*
 * Builds a wiki plugin that draws releases as a Gantt chart, or a teaser page when the manager
 * reports that the chart is not allowed. Plugin parameters are bound into a
 * ReleaseGanttChartCommand. populateModelInternal then asks the manager for the release rows and
 * release methods and fills a Velocity model. getTemplateFilename repeats the same allowed check
 * and export check, so the template and the model always agree. In export mode the rendered HTML
 * is turned into an image tag by the exporter; otherwise the HTML is returned as rendered.
 */
package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTimeIntervalCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

@Component
public class ReleaseGanttChartPlugin extends AbstractAjaxRefreshingWikiPlugin<ReleaseGanttChartCommand> implements ImportableWikiPlugin {
	public static final String GANTT_TEASER_CSS = "/stylesheet/gantt-teaser.css";
	
	public static final String GANTT_TEASER_VM = "releaseGanttChart-plugin-teaser.vm";
	
	private static final String JQUERY_LIB_FILENAME = "/js/jquery/jquery.js";
	private static final String JQUERY_STORE_LIB_FILENAME = "/js/jquery/jquery-storage/jquery.jstore-all.js";
	private static final String CALENDAR_POPUP_LIB_FILENAME = "/js/calendarPopup.js";
	private static final String I18N_LIB_FILENAME = "/js/i18n.js";
	private static final String DATE_LIB_FILENAME = "/menu/date.js";

	private static final String SKIN_CSS_LIB_FILENAME = "/wro/newskin.css";	

	private static final String JS_LIB_FILENAME = "/js/dhtmlxgantt/dhtmlxgantt.js";
	private static final String JS_LIB_MARKER_EXT_FILENAME = "/js/dhtmlxgantt/ext/dhtmlxgantt_marker.js";
	private static final String JS_LIB_TOOLTIP_EXT_FILENAME = "/js/dhtmlxgantt/ext/dhtmlxgantt_tooltip.js";
	private static final String JS_PLUGIN_SCRIPT_URL = "/js/dhtmlxgantt/gantt_plugin.js";
	private static final String CSS_LIB_FILENAME = "/js/dhtmlxgantt/dhtmlxgantt.css";
	private static final String GANTT_LESS_NAME = "/stylesheet/gantt.less";
	
	public static final String RELEASE_IDS_PARAM = "releaseIds";
	
	
	@Autowired
	private ReleaseGanttChartManager manager;
	
	@Autowired
	private ReleaseGanttChartExporter releaseGanttChartExporter;

	/**
	 * Adds to the time-interval editors one more editor, registered only for the List-typed
	 * releaseIds property, which reads the comma-separated parameter into Integers.
	 */
	public static class ReleaseGanttChartPluginBindingInitializer extends AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer {
		public ReleaseGanttChartPluginBindingInitializer() {
			addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
				@Override
				public void registerCustomEditors(PropertyEditorRegistry registry) {
					registry.registerCustomEditor(List.class, RELEASE_IDS_PARAM, new CommaStringToIntegerListPropertyEditor());
				}
			});
		}
	}


	/**
	 * CTOR.
	 */
	public ReleaseGanttChartPlugin() {
		// Installed once per plugin instance, so every command binding for this plugin goes
		// through the releaseIds editor.
		setWebBindingInitializer(new ReleaseGanttChartPluginBindingInitializer());
	}

	@Override
	public ReleaseGanttChartCommand createCommand() throws PluginException {
		return new ReleaseGanttChartCommand();
	}

	@Override
	protected Map populateModelInternal(DataBinder binder, ReleaseGanttChartCommand command, Map params) throws PluginException {
		UserDto user = getUser();
		HttpServletRequest request = getWikiContext().getHttpRequest();
		Locale locale = request.getLocale();
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		
		boolean isGanttChartAllowed = manager.isGanttChartAllowed();
		Map model = new HashMap();
		
		if (isGanttChartAllowed) {
			// List.equals matches any empty list, whatever its type. This check runs only when the
			// chart is allowed, and it stops rendering with a localized warning.
			if (command.getReleaseIds().equals(Collections.EMPTY_LIST)) {
				throw new PluginException(messageSource.getMessage("release.gantt.chart.provide.id.warning", null, locale));
			}	
			
			// The release ids and tracker types from the command decide which rows come back. The
			// same list feeds both result and releasesWithNoDates.
			List<ReleaseGanttChartRelease>  result = manager.getResult(request, user, command.getReleaseIds(), command.getTrackerTypes());
	
			model.put("command", command);
			model.put("contextPath", getContextPath());
			// This containerHeight is always overwritten later by the dynamic or static branch.
			model.put("containerHeight", command.getHeight());
			model.put("result", result);
			model.put("releasesWithNoDates", findReleasesWithVirtualDates(result));
	
			// generate a unique id for each plugin instance
			model.put("pluginId", UUID.randomUUID());
			
			// Release methods are looked up for the same user and release ids as the rows.
			model.put("releaseMethods", manager.getReleaseMethods(user, command.getReleaseIds()));
			
			CodeBeamerWikiContext codeBeamerWikiContext = (CodeBeamerWikiContext) getWikiContext();
			
			// The export template is rendered and then turned into an image on the server. For
			// that, the script and CSS entries below are paths on disk under the web app root from
			// getRealPath. The LESS and skin CSS entries are full URLs instead.
			if (codeBeamerWikiContext.isExportMode()) {
				ServletContext servletContext = codeBeamerWikiContext.getHttpRequest().getSession().getServletContext();
				
				StringBuilder builder = new StringBuilder();
				
				builder.append(codeBeamerWikiContext.getHttpRequest().getScheme()); // http
				builder.append("://");
				builder.append(codeBeamerWikiContext.getHttpRequest().getServerName());
				builder.append(':');
				builder.append(codeBeamerWikiContext.getHttpRequest().getServerPort());
				builder.append(codeBeamerWikiContext.getHttpRequest().getContextPath()); 

				
				String applicationAddress = builder.toString();
				String contaxtPathOnDisk = servletContext.getRealPath("/");
				
				model.put("jsLibUrl", contaxtPathOnDisk + JS_LIB_FILENAME);
				model.put("jsExtLibUrl", contaxtPathOnDisk + JS_LIB_MARKER_EXT_FILENAME);
				model.put("jsTooltipExtLibUrl", contaxtPathOnDisk + JS_LIB_TOOLTIP_EXT_FILENAME);
				model.put("jsPluginScriptUrl", contaxtPathOnDisk + JS_PLUGIN_SCRIPT_URL);
				model.put("cssLibUrl", contaxtPathOnDisk + CSS_LIB_FILENAME);
				model.put("ganttLess", applicationAddress + GANTT_LESS_NAME);
				model.put("jqueryLibUrl", contaxtPathOnDisk + JQUERY_LIB_FILENAME);
				model.put("jqueryStoreLibUrl", contaxtPathOnDisk + JQUERY_STORE_LIB_FILENAME);
				model.put("calendarLibUrl", contaxtPathOnDisk + CALENDAR_POPUP_LIB_FILENAME);
				model.put("i18nLibUrl", contaxtPathOnDisk + I18N_LIB_FILENAME);
				model.put("dateLibUrl", contaxtPathOnDisk + DATE_LIB_FILENAME);
				model.put("skinCss", applicationAddress + SKIN_CSS_LIB_FILENAME);
				// The export page gets the user's date pattern, the request language and the
				// server start time in epoch milliseconds. It has no live session to ask for
				// these.
				model.put("userDateFormat", user.getDateFormatPattern());
				
				model.put("language", ControllerUtils.getLocale(codeBeamerWikiContext.getHttpRequest()).getLanguage());
				model.put("serverStartupTime", Config.getStartDate().getTime());
				
				// Replaces the relative contextPath put above with the same absolute address as
				// applicationAddress.
				model.put("contextPath", codeBeamerWikiContext.getHttpRequest().getScheme() + "://" + codeBeamerWikiContext.getHttpRequest().getServerName() 
						+ ":" + codeBeamerWikiContext.getHttpRequest().getServerPort() 
						+ codeBeamerWikiContext.getHttpRequest().getContextPath());
				
			} else {
				// In normal rendering, only the Gantt library, its extensions, the plugin script,
				// the CSS and the LESS file are added, as context-relative URLs passed through
				// UrlVersioned.buildUrl.
				model.put("jsLibUrl", getContextPath() + UrlVersioned.buildUrl(JS_LIB_FILENAME));
				model.put("jsExtLibUrl", getContextPath() + UrlVersioned.buildUrl(JS_LIB_MARKER_EXT_FILENAME));
				model.put("jsTooltipExtLibUrl", getContextPath() + UrlVersioned.buildUrl(JS_LIB_TOOLTIP_EXT_FILENAME));
				model.put("jsPluginScriptUrl", getContextPath() + UrlVersioned.buildUrl(JS_PLUGIN_SCRIPT_URL));
				model.put("cssLibUrl", getContextPath() + UrlVersioned.buildUrl(CSS_LIB_FILENAME));
				model.put("ganttLess", getContextPath() + UrlVersioned.buildUrl(GANTT_LESS_NAME));
			}

			// Exactly one of the two heights carries the command height, and the other is 0. For
			// example, a dynamic chart with height 400 gives containerHeight 400 and
			// ganttChartHeight 0, with modification allowed. A static chart gives containerHeight
			// 0 and ganttChartHeight 400, with modification prevented.
			if (command.isDynamic()) {
				model.put("containerHeight", command.getHeight());
				model.put("ganttChartHeight", 0);
				
				model.put("preventModification", Boolean.FALSE);
			} else {
				model.put("containerHeight", 0);
				model.put("ganttChartHeight", command.getHeight());
				
				model.put("preventModification", Boolean.TRUE);
			}
		} else {
			// The teaser model holds only the context path and the teaser stylesheet URL, which is
			// what GANTT_TEASER_VM is rendered with.
			model.put("contextPath", getContextPath());
			model.put("css", getContextPath() + UrlVersioned.buildUrl(GANTT_TEASER_CSS));
		}

		return model;
	}

	@Override
	protected String getTemplateFilename() {
		// The same branches as populateModelInternal. If either one changes, the other must change
		// too, or a template will be rendered without the keys it reads.
		boolean isGanttChartAllowed = manager.isGanttChartAllowed();
		String templateFile;
		if (isGanttChartAllowed) {
			CodeBeamerWikiContext codeBeamerWikiContext = (CodeBeamerWikiContext) getWikiContext();
			
			if (codeBeamerWikiContext.isExportMode()) {
				templateFile = "releaseGanttChart-export-plugin.vm";
			} else {
				templateFile = "releaseGanttChart-plugin.vm";
			}		
		} else {
			templateFile = GANTT_TEASER_VM;
		}
		
		return templateFile;
	}

	@Override
	protected String renderPluginTemplate(String templateFilename, VelocityContext context) {
		
		CodeBeamerWikiContext codeBeamerWikiContext = (CodeBeamerWikiContext) getWikiContext();
		
		String result = null;
		
		// Both branches render the template first. Only export mode then replaces the output.
		if (codeBeamerWikiContext.isExportMode()) {
			result = super.renderPluginTemplate(templateFilename, context);
			
			// The exporter receives the full rendered HTML and returns a path. The plugin output
			// becomes just an img tag whose src is the request context path plus that path.
			String imageURL = releaseGanttChartExporter.exportAsImage(getHttpRequest(), result);
			result = String.format("<img alt='Chart' border='0' src='%s'></img>", codeBeamerWikiContext.getHttpRequest().getContextPath() + imageURL);
		} else {
			result = super.renderPluginTemplate(templateFilename, context);
		}
		
		return result;
	}
	
	/**
	 * Returns a new list of the releases flagged with virtual length, in their original order. An
	 * empty input gives an empty list.
	 */
	private List<ReleaseGanttChartRelease>  findReleasesWithVirtualDates(List<ReleaseGanttChartRelease> releases) {
		List<ReleaseGanttChartRelease>  result = new ArrayList<ReleaseGanttChartRelease>();
		
		for (ReleaseGanttChartRelease release : releases) {
			if (release.isVirtualLength()) {
				result.add(release);
			}
		}
		
		return result;
	}
	
	@Override
	public Map<String, Integer> getReferenceParameterMappings() {
		// Tells importers that the releaseIds parameter holds references of the tracker item
		// entity type.
		return Collections.singletonMap(RELEASE_IDS_PARAM,  EntityCache.TRACKER_ITEM_TYPE);
	}
}

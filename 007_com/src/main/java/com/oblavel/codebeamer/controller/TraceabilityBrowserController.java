/*
 * Serves the Traceability Browser: a GET builds the page model (the current tracker, its table
 * views and the tracker types the user can pick), a second GET returns JSON rows built by
 * TraceabilityBrowserSupport, and a POST turns JSON rows and trackers sent back by the page into
 * an XLS download. The controller is session scoped, so user, contextPath and currentTrackerDto
 * stay in fields between requests. getTrackers is the only method that sets currentTrackerDto, and
 * export reads it for the file name, so the page request must come before an export in the same
 * session.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.TraceabilityBrowserSupport;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This class controls the Traceability Browser Controller calls.
 *
 */
@Controller
@Scope("session")
public class TraceabilityBrowserController extends AbstractJsonController {

	/**
	 * Returned by getLogger for the logging done in AbstractJsonController.
	 */
	public static final Logger logger = Logger.getLogger(TraceabilityBrowserController.class);

	@Autowired
	private TrackerViewManager trackerViewManager;
	@Autowired
	private TraceabilityBrowserSupport traceabilityBrowserSupport;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;
	@Autowired
	private MessageSource messageSource;
	/**
	 * Refreshed from the request at the start of every handler, so it always holds the caller of
	 * the latest request.
	 */
	private UserDto user;
	/**
	 * Set only in getTrackers and read by getExportFileName during a later export.
	 */
	private TrackerDto currentTrackerDto;
	/**
	 * Prefix for every image and endpoint URL; the inner Tracker class reads it when constructed.
	 */
	private String contextPath;
	/**
	 * Tracker types that are never offered in the type list, even when the user can see trackers
	 * of that type.
	 */
	private final List<TrackerTypeDto> excludedTrackerTypes = new ArrayList<TrackerTypeDto>() {
		{
			add(TrackerTypeDto.PULL);
		}
	};

	/**
	 * Returns trackers, views and top level JSP elements in order to be able to render
	 * the Traceability Browser page.
	 *
	 * @param request
	 * @param trackerId details will be listed
	 * @param viewId
	 * @param model
	 * @return the JSP of the Traceability Browser page
	 */
	@RequestMapping(value = "/proj/tracker/traceabilitybrowser.spr", method = RequestMethod.GET)
	public String getTrackers(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
			@RequestParam("view_id") Integer viewId, Model model) {
		user = ControllerUtils.getCurrentUser(request);
		// Must be assigned before the Tracker at 111 is built, because its constructor prefixes
		// the icon URL with this field.
		contextPath = request.getContextPath();
		Locale locale = ControllerUtils.getLocale(request);

		TrackerDto tracker = trackerManager.findById(user, trackerId);

		// Tracker views
		List<ReadOnlyNamedDto> defaultViews = TrackerViewManager.DEFAULT_TRACKER_VIEWS;

		// Only views with the table layout are passed to the page; other layouts are dropped.
		List<TrackerViewDto> trackerViews = trackerViewManager.findByTracker(user, trackerId);
		// only table views
		List<TrackerViewDto> tableViews = new ArrayList<TrackerViewDto>();
		for (TrackerViewDto trackerViewDto : trackerViews) {
			if (trackerViewDto.getLayout().equals(TrackerViewDto.TABLE_LAYOUT)) {
				tableViews.add(trackerViewDto);
			}
		}
		trackerViews.clear();

		currentTrackerDto = tracker;
		// The final false marks a concrete tracker, unlike the type entries built below; the label
		// comes from getTrackerMessageLabel.
		Tracker currentTracker = new Tracker(trackerId, getTrackerMessageLabel(tracker, locale), coloredEntityIconProvider.getIconUrl(tracker), coloredEntityIconProvider.getIconBgColor(tracker), false);
		projectManager.findAll(user);

		// Sorted by TrackerTypeDto's natural order, which fixes the order of the type entries in
		// the page list.
		List<TrackerTypeDto> trackerTypes = trackerManager.findTrackerTypes(null);
		Collections.sort(trackerTypes);

		// Distinct types of the trackers visible to the user, kept in first-seen order, e.g.
		// trackers typed A, B, A give [A, B].
		List<TrackerDto> availableTrackers = trackerManager.findAll(user);
		List<TrackerTypeDto> availableTrackerTypes = new ArrayList<TrackerTypeDto>();
		for (TrackerDto availableTracker : availableTrackers) {
			TrackerTypeDto trackerType = availableTracker.getType();
			if (!availableTrackerTypes.contains(trackerType)) {
				availableTrackerTypes.add(trackerType);
			}
		}

		List<Tracker> trackers = new ArrayList<Tracker>();
		for (TrackerTypeDto trackerType : trackerTypes) {
			String iconUrl = coloredEntityIconProvider.getIconUrl(trackerType);
			// A type is listed only when it is not excluded and the user has at least one tracker
			// of it; a visible PULL tracker still leaves PULL out.
			if (!excludedTrackerTypes.contains(trackerType) && availableTrackerTypes.contains(trackerType)) {
				// The label key is "tracker.type.<name>.plural" and falls back to the raw type
				// name; true marks the entry as a type.
				trackers.add(new Tracker(trackerType.getId(), messageSource.getMessage("tracker.type." + trackerType.getName() + ".plural", null, trackerType.getName(), locale), iconUrl, coloredEntityIconProvider.getIconBgColor(trackerType), true));
			}
		}

		model.addAttribute("currentTracker", currentTracker);
		model.addAttribute("currentViewId", viewId);
		model.addAttribute("defaultViews", defaultViews);
		model.addAttribute("trackerViews", tableViews);
		model.addAttribute("trackers", trackers);
		// Image URLs are absolute within the web application because contextPath is prepended.
		model.addAttribute("exportToExcelImgUrl", contextPath + "/images/newskin/action/icon_excel_export_blue.png");
		model.addAttribute("browserArrowImgUrl", contextPath + "/images/newskin/action/tr_browser_arrow.png");
		model.addAttribute("copyOfAssocImgUrl", contextPath + "/images/newskin/action/copy.png");
		model.addAttribute("dependsAssocImgUrl", contextPath + "/images/newskin/action/depends-on-association.png");
		model.addAttribute("assocRefTypeImgUrl", contextPath + "/images/newskin/action/ref_type_assoc.png");
		model.addAttribute("relationRefTypeImgUrl", contextPath + "/images/newskin/action/ref_type_relation.png");
		// showUrl and exportUrl point at the show and export handlers of this controller.
		model.addAttribute("showUrl", contextPath + "/proj/tracker/traceabilitybrowser_show.spr");
		model.addAttribute("exportUrl", contextPath + "/proj/tracker/traceabilitybrowser_export.spr");

		return "/bugs/tracker/traceabilityBrowser/traceabilityBrowser.jsp";
	}

	/**
	 * Provides item list data in JSON format, based on the list of associations and relations.
	 *
	 * @param request
	 * @param trackerList - comma separated list of the selected tracker (type) ids
	 * @param trackerId - tracker id of the default tracker selected before opening Traceability Browser page
	 * @param viewId - view id of the default tracker selected before opening Traceability Browser page
	 * @param showAssociations -true if association references required
	 * @param showRelations -true if relations required
	 * @return JSON data that contains the rows and trackers listed
	 */
	@RequestMapping(value = "/proj/tracker/traceabilitybrowser_show.spr", method = RequestMethod.GET)
	@ResponseView
	public String show(HttpServletRequest request, @RequestParam("tracker_list") String trackerList,
			@RequestParam("tracker_id") Integer trackerId, @RequestParam("view_id") Integer viewId,
			@RequestParam("show_associations") String showAssociations,
			@RequestParam("show_relations") String showRelations) {
		// The show and export handlers refresh user each time; only show also refreshes
		// contextPath, which getRows then passes on.
		user = ControllerUtils.getCurrentUser(request);
		contextPath = request.getContextPath();
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
		// null included, turns the option off.
		traceabilityBrowserSupport.setShowAssociations(Boolean.parseBoolean(showAssociations));
		traceabilityBrowserSupport.setShowRelations(Boolean.parseBoolean(showRelations));

		Locale locale = ControllerUtils.getLocale(request);
		Map<String, Object> params = new HashMap<String, Object>();
		// getRows runs first; the two entries after it are read from the same support object once
		// it has built the rows.
		params.put("rows", getRows(trackerId, viewId, trackerList, locale));
		params.put("trackers", traceabilityBrowserSupport.getParameters());
		params.put("ignoredList", traceabilityBrowserSupport.getOriginalParamItemsCount().values());
		// Serialised by AbstractJsonController and written as the response body.
		return toJSONString(params);
	}

	/**
	 * Export to excel from the rows and trackers provided as JSON.
	 *
	 * @param request
	 * @param response
	 * @param rows array of JSON objects
	 * @param trackers array of JSON objects
	 * @throws IOException if any error occurs while the file is created
	 */
	@RequestMapping(value = "proj/tracker/traceabilitybrowser_export.spr", method = RequestMethod.POST)
	public void export(HttpServletRequest request, HttpServletResponse response, @RequestParam("rows") String rows, @RequestParam("trackers") String trackers) throws IOException {
		user = ControllerUtils.getCurrentUser(request);

		Locale locale = ControllerUtils.getLocale(request);
		// Falls back to "Created by" when the locale has no translation.
		String createdByLabel = messageSource.getMessage("tracker.createdBy.label", null, "Created by", locale);

		JsonNode rowsJson = parseJSON(rows);
		JsonNode trackersJson = parseJSON(trackers);
		// The exporter takes its column count from the trackers array, five columns for each
		// tracker.
		TraceabilityBrowserExcelExporter exporter = new TraceabilityBrowserExcelExporter(request, rowsJson, trackersJson);
		exporter.setAuthorInfo(createdByLabel + " " + user.getRealName());
		exporter.setDateTime(Calendar.getInstance(locale));

		// The workbook goes to a temporary file first, so its length is known when the download
		// headers are sent.
		File file = exporter.createTempFile();
		OutputStream output = exporter.getOutputStream(file);
		// The finally block closes and flushes the file stream even when building the workbook
		// fails.
		try {
			exporter.createWorkbook(output);
		} finally {
			output.close();
		}
		// ready to downloadBinaryContent
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		String fileName = getExportFileName();
		// The MIME type is looked up by the servlet container from the lower-cased ".xls" file
		// name.
		String mimeType = request.getSession().getServletContext().getMimeType(fileName.toLowerCase());
		DownloadUtils.downloadBinaryContent(request, response, fileName, file.length(), mimeType, in);
	}

	/**
	 * Gets file name
	 *
	 * @return the export file name built from the project key, tracker name and tracker id
	 */
	private String getExportFileName() {
		// Project key "PRJ", tracker name "Bugs" and id 12 give
		// "TraceabilityBrowser-PRJ-Bugs-12.xls"; trimToEmpty turns a null key or name into an
		// empty part.
		return "TraceabilityBrowser-" + String.format("%s-%s-%s",
			StringUtils.trimToEmpty(this.currentTrackerDto.getProject().getKeyName()),
			StringUtils.trimToEmpty(this.currentTrackerDto.getName()),
			StringUtils.trimToEmpty(this.currentTrackerDto.getId().toString())) + ".xls";
	}

	/**
	 * Gets row list based on selected reference type.
	 *
	 * @param trackerId - first column is filled with the items
	 * @param viewId
	 * @param trackerList - comma separated list of tracker (type) ids
	 * @param locale
	 * @return item row list
	 */
	private List<TraceabilityBrowserSupport.HtmlRow> getRows(Integer trackerId, Integer viewId, String trackerList, Locale locale) {
		// The support object is a shared collaborator, so user, context path and locale are set on
		// it before every getHtmlRows call.
		traceabilityBrowserSupport.setUser(user);

		// add tracker parameters first
		List<TraceabilityBrowserSupport.TrackerParameter> parameters = new ArrayList<TraceabilityBrowserSupport.TrackerParameter>();
		// The originating tracker with its view always comes first and fills the first column.
		parameters.add(new TraceabilityBrowserSupport.TrackerParameter(trackerId, viewId));
		// StringUtils.split drops empty tokens, so "3,,5" yields 3 and 5, and an empty list leaves
		// only the first parameter.
		List<String> trackers = Arrays.asList(StringUtils.split(trackerList, ","));
		for (String tracker : trackers) {
			// Tokens must be plain integers; a token with a space, as in "3, 5", makes parseInt
			// throw NumberFormatException.
			parameters.add(new TraceabilityBrowserSupport.TrackerParameter(Integer.parseInt(tracker), true));
		}

		traceabilityBrowserSupport.setContextPath(contextPath);
		traceabilityBrowserSupport.setLocale(locale);
		traceabilityBrowserSupport.setEmptyColumnsCleanup(true);
		// The second argument is the total parameter count, e.g. a tracker list "3,5" gives 3.
		return traceabilityBrowserSupport.getHtmlRows(parameters, parameters.size());
	}

	/**
	 * Gets Tracker label with a fall back mechanism.
	 *
	 * @param tracker
	 * @param locale
	 * @return message key's translation, if not, the fall back value.
	 */
	private String getTrackerMessageLabel(TrackerDto tracker, Locale locale) {
		// Looks up "tracker.<shortDescription>.label" and falls back to the tracker's name when no
		// message exists.
		return messageSource.getMessage("tracker." + tracker.getShortDescription() + ".label", null, tracker.getName(), locale);
	}

	/**
	 * Defines a Tracker that can be displayed.
	 */
	public class Tracker {
		private final Integer id;
		private final String name;
		private final String iconUrl;
		private final String iconBgColor;
		/**
		 * True for tracker type entries, false for the single concrete tracker.
		 */
		private final boolean trackerType;

		public Tracker(Integer id, String name, String iconUrl, String iconBgColor, boolean trackerType) {
			this.id = id;
			this.name = name;
			// As a non-static inner class, Tracker reads the enclosing controller's current
			// contextPath, so the icon path is stored already prefixed.
			this.iconUrl = contextPath + iconUrl;
			this.iconBgColor = iconBgColor;
			this.trackerType = trackerType;
		}

		public Integer getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public String getIconBgColor() {
			return iconBgColor;
		}

		public boolean getTrackerType() {
			return trackerType;
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}

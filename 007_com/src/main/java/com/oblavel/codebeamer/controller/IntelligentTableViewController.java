/*
 * Spring MVC controller for the configuration of a table view stored on a CbQL report.
 * showConfiguration builds the model for the configuration JSP. It combines the tracker's details,
 * the entities that support offers for the tracker's project, any configuration JSON the report
 * already holds, and the layout fields parsed from the request. saveReport loads the report,
 * applies the optional query and the configuration JSON through support, and persists the result.
 * getCustomTrackerInfo returns one tracker's display data as JSON, and getDataForExport turns a
 * configuration JSON into comma-joined level strings.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.IntelligentTableViewSupport;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityEntity;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLIntelligentTableViewConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyCbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class IntelligentTableViewController {

	/**
	 * View rendered by showConfiguration; the page receives every value as an entry of the model
	 * map built there.
	 */
	public static final String CONFIGURATION_JSP = "/bugs/intelligentTableView/configuration.jsp";

	/**
	 * Selected by qualifier; it supplies the available entities and writes the configuration JSON
	 * into a report.
	 */
	@Autowired
	@Qualifier("IntelligentTableView")
	private IntelligentTableViewSupport support;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private CbQLManager cbQLManager;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private QueryConditionWidgetSupport queryConditionWidgetSupport;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private TraceabilityController traceabilityController;

	@RequestMapping(value = "/intelligentTableView/showConfiguration.spr", method = RequestMethod.GET)
	public ModelAndView showConfiguration(HttpServletRequest request, @RequestParam (required = false) Integer trackerId, @RequestParam (required = false) Integer reportId, @RequestParam (required = false) String fields) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Locale locale = request.getLocale();

		TrackerDto tracker = trackerManager.findById(user, trackerId);

		// Keyed by "trackerTypes" and "trackers", the two entries copied into the model further
		// down.
		Map<String, List<TraceabilityEntity>> availableEntities = support.getAvailableEntities(user, tracker.getProject(), locale);

		Map<String, Object> model = new HashMap<>();

		// When reportId is given, "existing" is always put, holding null if the report is not
		// found, so the page can tell "no report requested" from "nothing saved yet".
		if (reportId != null) {
			CbQLDto report = cbQLManager.findById(user, reportId);
			String existing = null;
			if (report != null) {
				existing = report.getIntelligentTableViewConfigJson();
			}
			model.put("existing", existing);
		}

		if (fields != null) {
			try {
				// An IOException from parsing is swallowed, which simply leaves "layoutList" out
				// of the model.
				List<TrackerLayoutLabelDto> layoutList = queryConditionWidgetSupport.parseLayout(request, fields, user, request.getLocale(), trackerId);

				// Removal goes through the iterator so the list can shrink while it is walked;
				// user reference and user-defined choice fields are never offered on the page.
				Iterator<TrackerLayoutLabelDto> it = layoutList.iterator();
				while (it.hasNext()) {
					TrackerLayoutLabelDto field = it.next();
					if (field.isUserReferenceField() || field.isUserDefinedChoiceField()) {
						it.remove();
					}
				}

				model.put("layoutList", layoutList);

			} catch (IOException ignore) {

			}
		}

		// This entry is replaced at the later put of "trackerId", which stores the raw request
		// parameter instead.
		model.put("trackerId", tracker.getId());
		model.put("trackerName", trackerManager.getName(locale, tracker));
		// The icon provider's URL lacks the web application's context path, so it is prefixed
		// here.
		model.put("trackerIcon", request.getContextPath() + coloredEntityIconProvider.getIconUrl(tracker));
		model.put("excludePreviousLevelTypes", PersistenceUtils.grabIds(TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES));

		model.put("trackerTypeEntities", availableEntities.get("trackerTypes"));
		model.put("trackerEntities", availableEntities.get("trackers"));

		model.put("contextPath", request.getContextPath());
		model.put("trackerId", trackerId);
		model.put("reportId", reportId);

		return new ModelAndView(CONFIGURATION_JSP, model);
	}

	/**
	 * Answers with JSON holding "success", plus "errorMessage" when anything fails.
	 */
	@RequestMapping(value = "/intelligentTableView/saveConfiguration.spr", method = RequestMethod.POST)
	public JsonView saveReport(HttpServletRequest request, @RequestParam Integer reportId, @RequestParam (required = false) String cbQL, @RequestParam String configuration) throws JsonProcessingException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> result = new HashMap<>();

		try {
			CbQLDto report = cbQLManager.findById(user, reportId);
			if (report == null) {
				throw new Exception(messageSource.getMessage("intelligent.table.view.report.error", null, request.getLocale()));
			}

			// A read-only report is copied into a plain CbQLDto before any setter is called on it.
			if (report instanceof ReadOnlyCbQLDto) {
				report = new CbQLDto(report);
			}

			// A null cbQL keeps the query already stored on the report.
			if (cbQL != null) {
				report.setQuery(cbQL);
			}

			support.saveConfiguration(report, configuration);

			// Every save switches resizeable columns off before the update.
			report.setResizeableColumns(Boolean.FALSE);
			cbQLManager.update(user, report, request);

		} catch (Throwable e) {
			result.put("errorMessage", e.getMessage());
			result.put("success", Boolean.FALSE);
		}

		result.putIfAbsent("success", Boolean.TRUE);

		return new JsonView(mapper.writeValueAsString(result));
	}

	@RequestMapping(value = "/intelligentTableView/getCustomTrackerInfo.spr", method = RequestMethod.GET)
	public JsonView getCustomTrackerInfo(HttpServletRequest request, @RequestParam Integer trackerId) throws JsonProcessingException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> result = new HashMap<>();

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker != null) {
			result.put("id", trackerId);
			// The label comes from the message key "tracker.<name>.label" and falls back to the
			// raw tracker name; the result is "Project → Label".
			result.put("name", tracker.getProject().getName() + " \u2192 " + messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), request.getLocale()));
			result.put("iconUrl", request.getContextPath() + coloredEntityIconProvider.getIconUrl(tracker));

		} else {
			// Only the missing-tracker case sets "success"; a found tracker yields id, name and
			// iconUrl with no success key.
			result.put("success", Boolean.FALSE);
		}

		return new JsonView(mapper.writeValueAsString(result));
	}

	/**
	 * Example: settings {1: ids [5, 7], downstream; 2: ids [9], upstream} give levels "5 7,9",
	 * levelReferenceTypes "1-001000,2-000100" and depth "3".
	 */
	@RequestMapping(value = "/intelligentTableView/getDataForExport.spr", method = RequestMethod.POST)
	public JsonView getDataForExport(HttpServletRequest request, @RequestParam String configuration) throws Exception {
		ObjectMapper mapper = new ObjectMapper();

		CbQLIntelligentTableViewConfigurationDto config = mapper.readValue(configuration, new TypeReference<CbQLIntelligentTableViewConfigurationDto>() {});

		Map<String, String> result = new HashMap<>();

		List<String> levels = new ArrayList<>();
		List<String> levelReferenceTypes = new ArrayList<>();

		Map<Integer, CbQLIntelligentTableViewConfigurationDto.LevelSetting> levelSettings = config.getLevelSettings();

		for (Map.Entry<Integer, CbQLIntelligentTableViewConfigurationDto.LevelSetting> entry : levelSettings.entrySet()) {
			int level = entry.getKey();

			List<Integer> entityIds = entry.getValue().getEntityIds();
			// Inserting at index level-1 requires the keys to arrive in the order 1, 2, 3…, each
			// equal to the current list size plus one.
			levels.add(level - 1, StringUtils.join(entityIds, " "));

			boolean downstream = entry.getValue().isDownstream();
			boolean upstream = entry.getValue().isUpstream();

			// Built from "<level>-00", then one digit for downstream and one for upstream, then
			// "00"; level 3 downstream only gives "3-001000".
			levelReferenceTypes.add(level + "-00" + (downstream ? "1" : "0") + (upstream ? "1" : "0") + "00");
		}

		result.put("levels", StringUtils.join(levels, ","));
		result.put("levelReferenceTypes", StringUtils.join(levelReferenceTypes, ","));
		// Depth counts one more than the number of configured levels.
		result.put("depth", Integer.valueOf(levels.size() + 1).toString());

		return new JsonView(mapper.writeValueAsString(result));
	}

}

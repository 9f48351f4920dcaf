/*
 * Serves the report selector's AJAX endpoints: saving a CbQL report, listing a tracker's reports,
 * fetching a predefined query, setting or clearing the user's default tracker view, deleting a
 * report and storing one column width. Every handler resolves the current user from the request
 * and passes it to the managers. A release id can stand in for a tracker id by taking the tracker
 * of that release item. Read-only reports are copied into a plain CbQLDto before any change, and
 * the copy is what gets updated.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.ReportSelectorSupport;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyCbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.DefaultTrackerViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ReportSelectorController {
	
	@Autowired
	private CbQLManager cbQLManager;
	
	@Autowired
	private DefaultTrackerViewManager defaultTrackerViewManager;
	
	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Returns a JSON object that holds reportId after a save, errorMessage after a failure, or
	 * both. The tracker comes from trackerId first, otherwise from the tracker of the release
	 * item.
	 */
	@RequestMapping(value = "/reportselector/saveReport.spr", method = RequestMethod.POST)
	public JsonView saveReport(HttpServletRequest request, 
			@RequestParam(required = false) String name, 
			@RequestParam(required = false) String description, 
			@RequestParam(required = false) Boolean isPublic,
			@RequestParam(required = false) String cbQL, 
			@RequestParam(required = false) Integer reportId, 
			@RequestParam(required = false) Integer projectId,
			@RequestParam(required = false) Integer trackerId,
			@RequestParam(required = false) Integer releaseId,
			@RequestParam(required = false) String fields,
			@RequestParam(required = false) String columnWidths,
			@RequestParam(required = false) Boolean sprintHistory) throws JsonProcessingException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ReportSelectorSupport support = ReportSelectorSupport.getInstance();
		ObjectMapper mapper = new ObjectMapper();

		Map<String, Object> result = new HashMap<String, Object>();
		// A missing isPublic counts as false, which avoids a NullPointerException when the Boolean
		// is unboxed.
		boolean publicReport = isPublic == null ? false : isPublic; 
		
		TrackerDto tracker = null;
		if (trackerId != null) {
			tracker = trackerManager.findById(user, trackerId);
		} else if (releaseId != null) {
			TrackerItemDto release = trackerItemManager.findById(user, releaseId);
			if (release != null) {
				tracker = release.getTracker();
			}
		}
		if (tracker == null) {
			result.put("errorMessage", "Not supported operation.");
		}
		// These filter strings are read straight from the request rather than bound as arguments;
		// blank ones are dropped later in setCbQLFilterAttributes.
		String filter = request.getParameter("filter");
		String ratingFilters = request.getParameter("ratingFilters");
		String referenceFilter = request.getParameter("referenceFilter");
		String branchStatusFilters = request.getParameter("branchStatusFilters");

		// A non-blank name selects creation. A blank or missing name means an update of reportId,
		// where name is not applied, so the report keeps its stored name.
		boolean isNew = StringUtils.isNotBlank(name);
		if (isNew) {
			CbQLDto report = new CbQLDto();
			report.setQuery(cbQL);
			report.setName(name);
			
			if (description != null)
				report.setDescription(description);
			
			// Called after the query has been set, so createAndSetCbQlFromSlices receives a report
			// that already holds the submitted cbQL.
			setLogic(request, report, user, request.getParameter("logicString") , request.getParameter("logicSlicesString"), request.getParameter("extraInfoString"));
			
			setCbQLFilterAttributes(report, filter, ratingFilters, referenceFilter, branchStatusFilters);
			
			// A null sprintHistory is stored as given.
			report.setSprintHistory(sprintHistory);
			try {
				// Blank fields leave the result fields as they were.
				if (StringUtils.isNotBlank(fields)) {
					report.setResultField(support.getParsedFields(mapper, fields));
				}
				// Any columnWidths value, even an empty one, turns resizable columns on; only a
				// missing value turns them off.
				if (columnWidths != null) {
					report.setResizeableColumns(Boolean.TRUE);
					report.setFieldWidths(support.getParsedColumnWidths(mapper, columnWidths));
				} else {
					report.setResizeableColumns(Boolean.FALSE);
				}
				// reportId is read from the report object after create returns.
				cbQLManager.create(user, report, request, tracker, publicReport);
				result.put("reportId", report.getId());
			} catch (Throwable e) {
				// Falls back to a localized save error when the exception carries no message.
				result.put("errorMessage", e.getMessage() != null ? e.getMessage() : messageSource.getMessage("report.selector.save.error", null, request.getLocale()));
			}
		} else {
			// When findById returns null, nothing is saved and no reportId is added to the result.
			CbQLDto existing = cbQLManager.findById(user, reportId);
			// Read-only instances are copied into a mutable CbQLDto before any setter runs; update
			// receives the copy.
			if (existing instanceof ReadOnlyCbQLDto) {
				existing = new CbQLDto(existing);
			}
			if (existing != null) {
				existing.setQuery(cbQL);
				
				if (description != null)
					existing.setDescription(description);
				
				setLogic(request, existing, user, request.getParameter("logicString") , request.getParameter("logicSlicesString"), request.getParameter("extraInfoString"));
				
				setCbQLFilterAttributes(existing, filter, ratingFilters, referenceFilter, branchStatusFilters);
				
				existing.setSprintHistory(sprintHistory);
				try {
					if (StringUtils.isNotBlank(fields)) {
						existing.setResultField(support.getParsedFields(mapper, fields));
					}
					if (columnWidths != null) {
						existing.setResizeableColumns(Boolean.TRUE);
						existing.setFieldWidths(support.getParsedColumnWidths(mapper, columnWidths));
					} else {
						existing.setResizeableColumns(Boolean.FALSE);
					}
					// An intelligent table view configuration overrides the column choice made
					// above and always switches resizable columns off.
					if(request.getParameter("intelligentTableViewConfiguration") != null){
						existing.setIntelligentTableViewConfigJson(request.getParameter("intelligentTableViewConfiguration"));
						existing.setResizeableColumns(Boolean.FALSE);					
					}

					cbQLManager.update(user, existing, request);
					// Echoes the requested reportId instead of reading it back from the report.
					result.put("reportId", reportId);
				} catch (Throwable e) {
					// Unlike the create branch, there is no localized fallback here, so
					// errorMessage can be null.
					result.put("errorMessage", e.getMessage());
				}
			}
		}
		
		return new JsonView(mapper.writeValueAsString(result));
	}

	/**
	 * Sets logic and slices from JSON request strings when logicString is non-empty, and clears
	 * both otherwise. Every failure is swallowed. A parse error in logicSlicesString or
	 * extraInfoString leaves both fields as they were, while a failure inside
	 * createAndSetCbQlFromSlices leaves them already set.
	 */
	private void setLogic(HttpServletRequest request, CbQLDto report, UserDto user, String logicString, String logicSlicesString, String extraInfoString) {
		try {
			if (logicString != null && !logicString.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				// Each slice key maps to its raw JSON node; for example, the input {"a":{...}}
				// becomes one entry keyed "a".
				Map<String, JsonNode> logicSlices = mapper.readValue(logicSlicesString, new TypeReference<Map<String, JsonNode>>() {});
				ObjectNode extraInfoJson = mapper.readValue(extraInfoString, new TypeReference<ObjectNode>() {});
				
				report.setLogic(logicString);
				report.setLogicSlices(logicSlices);
				
				cbQLManager.createAndSetCbQlFromSlices(report, user, extraInfoJson, request);
			} else {
				report.setLogic(null);
				report.setLogicSlices(null);
			}
		} catch (Throwable e) {
			// have not parsed
		}
	}

	/**
	 * Stores only non-blank filter strings, each under its parameter name. When all four are
	 * blank, the attribute is left untouched, so an updated report keeps any filterAttributes it
	 * already had.
	 */
	private void setCbQLFilterAttributes(CbQLDto report, String filter, String ratingFilters, String referenceFilter, String branchStatusFilters) {
		Map<String, String> filterAttributes = new HashMap<>();
		
		if (StringUtils.isNotBlank(filter))
			filterAttributes.put("filter", filter);
		if (StringUtils.isNotBlank(ratingFilters))
			filterAttributes.put("ratingFilters", ratingFilters);
		if (StringUtils.isNotBlank(referenceFilter))
			filterAttributes.put("referenceFilter", referenceFilter);
		if (StringUtils.isNotBlank(branchStatusFilters))
			filterAttributes.put("branchStatusFilters", branchStatusFilters);
		
		if (!filterAttributes.isEmpty())
			report.setAttribute("filterAttributes", filterAttributes);
	}

	/**
	 * Lists the reports under a tracker, split into "own" and "public" lists. A releaseId takes
	 * priority over trackerId; if the release is not found, trackerId is used as passed, which may
	 * be null. When neither id is given, the handler returns null.
	 */
	@RequestMapping(value = "/reportselector/loadReports.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> loadReports(HttpServletRequest request, 
			@RequestParam(required = false) Integer projectId, 
			@RequestParam(required = false) Integer trackerId,
			@RequestParam(required = false) Integer releaseId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (releaseId != null) {
			TrackerItemDto release = trackerItemManager.findById(user, releaseId);
			if (release != null) {
				trackerId = release.getTracker().getId();
			}
		} else if (trackerId == null) {
			return null;
		}
		List<ArtifactDto> artifacts = cbQLManager.findQueryByParent(user, trackerId);
		List<Map<String, Object>> ownReports = new ArrayList<>();
		List<Map<String, Object>> publicReports = new ArrayList<>();
		// A report counts as public when its status equals this PUBLIC_QUERY status; every other
		// report goes into the own list.
		ArtifactStatusDto publicStatus = new ArtifactStatusDto(CbQLDto.PUBLIC_QUERY, null); 
		for (ArtifactDto artifact : artifacts) {
			try {
				// An artifact that cannot be narrowed or read is skipped, so one bad entry does
				// not fail the whole listing.
				CbQLDto report = CbQLManager.narrow(artifact);
				if (publicStatus.equals(report.getStatus())) { 
					publicReports.add(getReportProperties(report));
				} else {
					ownReports.add(getReportProperties(report));
				}
			} catch (Exception ex) {
				// error, skip
			}
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("own", ownReports);
		result.put("public", publicReports);
		return result;
	}
	
	@RequestMapping(value = "/reportselector/getPredefinedReport.spr", method = RequestMethod.GET)
	@ResponseView
	public String getPredefinedReport(HttpServletRequest request, @RequestParam Integer trackerId, @RequestParam Integer reportId ) {
		ReportSelectorSupport support = ReportSelectorSupport.getInstance();
		return support.getPredefinedQueryString(trackerId, reportId);
	}
	
	@RequestMapping(value = "/reportselector/setDefaultReport.spr", method = RequestMethod.GET)
	@ResponseView
	public void setDefaultTrackerReport(HttpServletRequest request, @RequestParam Integer trackerId, @RequestParam Integer reportId, @RequestParam(required = false) Integer releaseId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (trackerId == null && releaseId != null) {
			trackerId = getReleaseTrackerId(user, releaseId);
		}
		defaultTrackerViewManager.storeDefaultTrackerViewSetting(user, trackerId, reportId);
	}

	@RequestMapping(value = "/reportselector/removeDefaultReport.spr", method = RequestMethod.GET)
	@ResponseView
	public void removeDefaultTrackerReport(HttpServletRequest request, @RequestParam Integer trackerId, @RequestParam(required = false) Integer releaseId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (trackerId == null && releaseId != null) {
			trackerId = getReleaseTrackerId(user, releaseId);
		}
		defaultTrackerViewManager.removeDefaultTrackerViewSetting(user, trackerId);
	}

	/**
	 * Returns null when the release item is not found.
	 */
	private Integer getReleaseTrackerId(UserDto user, Integer releaseId) {
		TrackerItemDto release = trackerItemManager.findById(user, releaseId);
		if (release != null) {
			return release.getTracker().getId();
		}
		return null;
	}
	
	@RequestMapping(value = "/reportselector/deleteReport.spr", method = RequestMethod.GET)
	@ResponseView
	public void deleteReport(HttpServletRequest request, @RequestParam Integer reportId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		try {
			cbQLManager.delete(user, reportId, request);
		} catch (Throwable e) {
			// could not delete report 
		}
	}
	
	@RequestMapping(value = "/reportselector/setFieldWidth.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> setFieldWidth(HttpServletRequest request
			                                               , @RequestParam Integer reportId
			                                               , @RequestParam Integer fieldId
			                                               , @RequestParam(required = false) Integer customFieldTrackerId
			                                               , @RequestParam Double width) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		CbQLDto report = cbQLManager.findById(user, reportId);
		if (report instanceof ReadOnlyCbQLDto) {
			report = new CbQLDto(report);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (report != null) {
				report.setFieldWidth(fieldId, width);
				cbQLManager.update(user, report, request);
				result.put("success", Boolean.TRUE);
			}
		} catch (Throwable e) {
			result.put("error", e.getMessage());
		}
		return result;
	}
	
	/**
	 * Copies only the properties the listing needs. logicSlices is taken in its JSON form, and
	 * filterAttributes is the map set by setCbQLFilterAttributes, or null when no filter was ever
	 * stored.
	 */
	private Map<String, Object> getReportProperties(CbQLDto report) {
		Map<String, Object> properties = new HashMap<String, Object>();
		// we only need the following properties
		properties.put("id", report.getId());
		properties.put("name", report.getName());
		properties.put("cbQL", report.getQuery());
		properties.put("logic", report.getLogic());
		properties.put("logicSlices", report.getLogicSlicesJSON());
		properties.put("filterAttributes", report.getAttribute("filterAttributes"));
		properties.put("resizeableColumns", report.getResizeableColumns());
		return properties;
	}

}

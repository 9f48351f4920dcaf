/*
 * Serves the AJAX calls of the reference setting dialog: it lists a tracker item's baselines per
 * revision, maps a chosen baseline to a revision for several items, clears a suspected link, and
 * renders a baseline tooltip. The two version endpoints share one rule. The first key of the
 * revision map from ReferenceSettingManager, or the item's own version when that map is empty,
 * counts as the latest revision, and id 0 stands for its "current head".
 * getTrackerItemVersionByBaseline resolves the ids that getTrackerItemVersions hands out, so both
 * must keep this rule in step.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.ReferenceSettingManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ReferenceSettingController {

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ReferenceSettingManager referenceSettingManager;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private AssociationManager associationManager;

	@Autowired
	private TemplateRenderer templateRenderer;

	/**
	 * Returns the baselines of the given tracker item for the reference setting dialog.<br/>
	 * return both the baselines by version and all baselines
	 *
	 * @return the data structure at "baselinesByRevision" containing the baselines and the "current head"
	 *         is mapped in the form of "{ versionId : [(id, name)] }
	 *         and the baselines key contains the following
	 *         {"name1": versionId1,
	 *          "name2": versionId2, ...}
	 */
	@RequestMapping(value = "/ajax/referenceSetting/getTrackerItemVersions.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerItemVersions(HttpServletRequest request, @RequestParam Integer trackerItemId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Locale locale = request.getLocale();

		TrackerItemDto item = trackerItemManager.findById(user, trackerItemId);
		Map<Integer, List<ArtifactDto>> baselinesByRevisionMap = referenceSettingManager.getBaselinesByRevision(request, user, item, null);

		// The latest revision defaults to the item's version and is replaced by the first key the
		// map iterates, so a map iterating 12, 9, 4 gives 12 whatever the item's own version is.
		Integer lastRevision = item.getVersion();
		if (!baselinesByRevisionMap.isEmpty()) {
			lastRevision = baselinesByRevisionMap.entrySet().iterator().next().getKey();
		}

		// LinkedHashMap keeps the revisions in the order the manager's map iterated them when they
		// reach the JSON.
		Map<Integer, Object> baselinesByRevision = new LinkedHashMap<>(baselinesByRevisionMap.size());
		for (Map.Entry<Integer, List<ArtifactDto>> entry : baselinesByRevisionMap.entrySet()) {
			Integer revision = entry.getKey();
			List<ArtifactDto> baselines = entry.getValue();

			List<Object> baselineList = new ArrayList<>();
			// Only the latest revision gets the synthetic id 0 "current head" row, placed before
			// its real baselines; with an empty map nothing is added and baselinesByRevision stays
			// empty.
			if (revision.equals(lastRevision)) {
				Map<String, Object> baselineProps = new HashMap<>();
				baselineProps.put("id", 0);
				baselineProps.put("name", messageSource.getMessage("reference.setting.current.head", null, locale));
				baselineList.add(baselineProps);
			}
			for (ArtifactDto baseline : baselines) {
				Map<String, Object> baselineProps = new HashMap<>();
				baselineProps.put("id", baseline.getId());
				baselineProps.put("name", baseline.getName());
				baselineList.add(baselineProps);
			}
			baselinesByRevision.put(revision, baselineList);
		}

		// Keys are display labels and values are revisions, and insertion order fixes the option
		// order: head (0) first, then current head, then each baseline. Two baselines with the
		// same name and revision give the same label, so the later one overwrites the earlier in
		// place.
		Map<String, Integer> baselinesMap = new LinkedHashMap<>();
		String versionAbbr = messageSource.getMessage("reference.setting.version.abbr", null, locale);
		baselinesMap.put(messageSource.getMessage("reference.setting.head", null, locale), 0);
		// With a latest revision of 7, the key is the current-head text, then " (", the version
		// abbreviation and " 7)", and it maps to 7.
		baselinesMap.put(messageSource.getMessage("reference.setting.current.head", null, locale) + " (" + versionAbbr + " "
				+ lastRevision.toString() + ")", lastRevision);
		for (Map.Entry<Integer, List<ArtifactDto>> entry : baselinesByRevisionMap.entrySet()) {
			Integer revision = entry.getKey();
			List<ArtifactDto> baselines = entry.getValue();
			for (ArtifactDto baseline : baselines) {
				baselinesMap.put(baseline.getName() + " (" + versionAbbr + " " + revision.toString() + ")", revision);
			}
		}

		Map<String, Object> result = new HashMap<>();
		result.put("baselinesByRevision", baselinesByRevision);
		result.put("baselines", baselinesMap);

		return result;
	}

	@RequestMapping(value = "/ajax/referenceSetting/getTrackerItemVersionByBaseline.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerItemVersionByBaseline(HttpServletRequest request,
			@RequestParam Integer baselineId, @RequestParam String trackerItemIdList) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<Integer> trackerItemIds = convertIdStringList(trackerItemIdList);

		Map<Integer, Integer> versionByItemId = new HashMap<>();
		for (Integer trackerItemId : trackerItemIds) {
			// Without a baseline every listed item maps to 0, the head, and no item is looked up.
			if (baselineId == null) {
				versionByItemId.put(trackerItemId, 0);
				continue;
			}

			TrackerItemDto item = trackerItemManager.findById(user, trackerItemId);
			Map<Integer, List<ArtifactDto>> baselinesByRevisionMap = referenceSettingManager.getBaselinesByRevision(request, user, item, null);

			// Id 0 is the "current head" entry built by getTrackerItemVersions, so it resolves to
			// the first key of the revision map, or to the item's own version when the map is empty.
			if (baselineId.equals(0)) {
				// need the first version which is the last one
				Integer lastRevision = item.getVersion();
				if (!baselinesByRevisionMap.isEmpty()) {
					lastRevision = baselinesByRevisionMap.entrySet().iterator().next().getKey();
				}
				versionByItemId.put(trackerItemId, lastRevision);
				continue;
			}

			// Scans every baseline of every revision. If one id appears under several revisions,
			// the last one scanned wins. An item with no matching baseline is left out of
			// versionByItemId.
			for (Map.Entry<Integer, List<ArtifactDto>> entry : baselinesByRevisionMap.entrySet()) {
				Integer revision = entry.getKey();
				List<ArtifactDto> baselines = entry.getValue();
				for (ArtifactDto baseline : baselines) {
					if ((baseline.getId() != null) && baseline.getId().equals(baselineId)) {
						versionByItemId.put(trackerItemId, revision);
					}
				}
			}
		}

		Map<String, Object> result = new HashMap<>();
		result.put("versionByItemId", versionByItemId);

		return result;
	}

	@RequestMapping(value = "/ajax/referenceSetting/clearSuspectedReference.spr", method = RequestMethod.DELETE)
	@ResponseBody
	public ResponseEntity<String> clearSuspectedLink(HttpServletRequest request, @RequestParam(value = "association_id") Integer associationId) {
		// Starts as 200 with no body and is replaced only by the failure branches or the flag
		// check below.
		ResponseEntity<String> response = new ResponseEntity<String>(HttpStatus.OK);

		UserDto user = ControllerUtils.getCurrentUser(request);
		// The flag attribute is set before clearSuspectedLinks runs and the success attribute is
		// read after it, so these steps must keep this order.
		addclearSuspectedLinksFieldId(request);
		try {
			associationManager.clearSuspectedLinks(user, associationId, request);
		}
		catch (AccessRightsException e) {
			response = new ResponseEntity<String>("permission.suspected.error", HttpStatus.FORBIDDEN);
		}
		catch (Exception e) {
			response = new ResponseEntity<String>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		// The flag check runs even after an exception, so a false success attribute turns a 500
		// into a 403.
		response = checkClearSuspectedLinksFieldId(request, response);

		return response;
	}

	@RequestMapping(value = "/ajax/referenceSetting/getBaselinesForTrackerItemVersion.spr", method = RequestMethod.GET)
	@ResponseBody
	public String getBaselinesForTrackerItemVersion(HttpServletRequest request, @RequestParam Integer trackerItemId, @RequestParam Integer versionId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Locale locale = request.getLocale();

		TrackerItemDto trackerItem = trackerItemManager.findById(user, trackerItemId);
		List<ArtifactDto> baselines = referenceSettingManager.getBaselinesForVersion(request, user, trackerItem, versionId);
		VelocityContext velocityContext = new VelocityContext();

		String response = null;
		// A null or empty list renders the empty-baselines template with the localized no-baseline
		// message.
		if (CollectionUtils.isEmpty(baselines)) {
			velocityContext.put("message", messageSource.getMessage("reference.setting.no.baseline", null, locale));
			response = templateRenderer.renderTemplateOnPath("reference/empty-baselines.vm", velocityContext,
					new TemplateRenderer.Parameters(locale, false));
		}
		else {
			// At most 20 baselines reach the template: with 35, subList(0, 20) passes a view of
			// the first 20.
			velocityContext.put("baselines", baselines.size() > 20 ? baselines.subList(0, 20) : baselines);
			velocityContext.put("header", messageSource.getMessage("reference.setting.baseline.tooltip.label", null, locale));
			velocityContext.put("contextPath", request.getContextPath());

			response = templateRenderer.renderTemplateOnPath("reference/baselines.vm", velocityContext, new TemplateRenderer.Parameters(
					locale, false));
		}

		return response;
	}

	/**
	 * Boolean.valueOf of the attribute's string form is true only for "true" in any letter case.
	 * Any other non-null value, such as "false" or "0", gives 403, while a missing attribute
	 * leaves the response unchanged.
	 */
	private ResponseEntity<String> checkClearSuspectedLinksFieldId(HttpServletRequest request,
			ResponseEntity<String> response) {
		if (request != null) {
			Object success = request.getAttribute("clearSuspectedLinksFieldIdSuccess");

			if (success != null && Boolean.valueOf(String.valueOf(success)) == false) {
				response = new ResponseEntity<String>("permission.suspected.error", HttpStatus.FORBIDDEN);
			}
		}
		return response;
	}

	private void addclearSuspectedLinksFieldId(HttpServletRequest request) {
		if (request != null) {
			// Stores field id 0 on the request before clearSuspectedLinks is called; a null
			// request is skipped here and in the check.
			request.setAttribute("clearSuspectedLinksFieldId", 0);
		}
	}

	/**
	 * Splits on commas with StringUtils.split, which drops empty tokens, and keeps only the tokens
	 * Integer.valueOf accepts. For example, "3,,x, 4,5" yields [3, 5], because " 4" carries a
	 * space. A null string yields an empty list, and duplicates are kept, so an id listed twice is
	 * looked up twice.
	 */
	private List<Integer> convertIdStringList(String idList) {
		List<Integer> ids = new ArrayList<>();
		if (idList != null) {
			List<String> idStringList = Arrays.asList(StringUtils.split(idList, ","));
			for (String idString : idStringList) {
				try {
					ids.add(Integer.valueOf(idString));
				}
				catch (NumberFormatException e) {
				}
			}
		}
		return ids;
	}

}

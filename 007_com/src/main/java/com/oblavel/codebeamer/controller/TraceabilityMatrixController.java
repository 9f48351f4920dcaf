/*
 * Serves the traceability matrix pages: a tracker and view selector, a matrix showing the
 * dependency links between two lists of tracker items, an Excel export built from several tracker
 * and view lists, and JSON endpoints that read or change the link for one pair of items. Each list
 * is built the same way: the view is resolved (predefined for negative ids, stored otherwise), its
 * criteria are run against one tracker, and the items are sorted in outline order and capped at
 * the maximum size with a warning. populateModel then adds a dependency map keyed by vertical item
 * id and then horizontal item id, plus a suspected-link lookup. Editing one cell creates, updates
 * or deletes DEPENDS associations and then re-reads the pair, so the JSON reply shows the stored
 * state.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.TraceabilityMatrixController.DependencyMapEntry.Direction;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineOrdering;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;

@Controller
public class TraceabilityMatrixController
{
	private static final Logger logger = Logger.getLogger(TraceabilityMatrixController.class);
	/**
	 * Upper bound on the items kept from one tracker and view. The export applies it to each pair
	 * separately, so an export of several pairs can hold more rows than this in total.
	 */
	public static final int TRACEABILITY_MATRIX_MAX_SIZE = 100;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private AssociationManager associationManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Shared mapper used only by dependencyToJson to turn the per-pair property map into JSON
	 * text.
	 */
	private ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Page that renders the matrix. It expects the model attributes set by showMatrix, including
	 * the entries from populateModel.
	 */
	public static final String TRACEABILITY_MATRIX_VIEW = "/bugs/tracker/traceabilityMatrix/traceabilityMatrixPage.jsp";

	@RequestMapping(value = "/proj/tracker/traceabilitymatrix.spr", method = RequestMethod.GET)
	public String showTrackerSelector(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, Model model)
	{
		// The selector page needs only the project id; the chosen trackers and views come back as
		// the parameters of showMatrix.
		model.addAttribute("projectId", projectId);

		return "/bugs/tracker/traceabilityMatrix/selectTrackerAndView.jsp";
	}

	/**
	 * Shows the matrix for exactly one horizontal and one vertical tracker and view. Both lists go
	 * through the same view lookup and the same size cap, so either list may be cut to
	 * TRACEABILITY_MATRIX_MAX_SIZE items with a warning message.
	 */
	@RequestMapping(value = "/proj/tracker/traceabilitymatrix2.spr", method = RequestMethod.GET)
	public String showMatrix(HttpServletRequest request,
							 @RequestParam("tracker_id") Integer horizontalTrackerId,
							 @RequestParam("h_view_id") Integer horizontalTrackerViewId,
							 @RequestParam("v_tracker_id") Integer verticalTrackerId,
							 @RequestParam("v_view_id") Integer verticalTrackerViewId,
							 Model model)
	{
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		TrackerDto horizontalTracker = cache.getTracker(horizontalTrackerId);
		TrackerViewDto horizontalTrackerView = findTrackerAndView(request, horizontalTracker, horizontalTrackerViewId, user);
		List<TrackerItemDto> horizontalTrackerItems = findTraceableTrackerItemsWithMax(user, horizontalTrackerId, horizontalTrackerView, request);

		TrackerDto verticalTracker = cache.getTracker(verticalTrackerId);
		TrackerViewDto verticalTrackerView = findTrackerAndView(request, verticalTracker, verticalTrackerViewId, user);
		List<TrackerItemDto> verticalTrackerItems = findTraceableTrackerItemsWithMax(user, verticalTrackerId, verticalTrackerView, request);

		// Cells can be edited only when the user may add items in both trackers; lacking the right
		// in either one makes the whole matrix read-only.
		model.addAttribute("editable", cache.hasAccess(horizontalTracker, TrackerPermission.issue_add.bit()) && cache.hasAccess(verticalTracker, TrackerPermission.issue_add.bit()));

		model.addAttribute("horizontalTrackerView", horizontalTrackerView);
		model.addAttribute("verticalTrackerView", verticalTrackerView);
		model.addAttribute("horizontalTracker", horizontalTracker);
		model.addAttribute("verticalTracker", verticalTracker);
		// The project id for the page is taken from the horizontal tracker, not from a request
		// parameter.
		ProjectDto project = horizontalTracker.getProject();
		model.addAttribute("projectId", project.getId());
		// Suspected links are not computed for this page, so the suspects lookup answers false for
		// every pair.
		model.addAllAttributes(populateModel(user, horizontalTrackerItems, verticalTrackerItems, false));
		model.addAttribute("allowEditingTraceabilityMatrix", Boolean.TRUE);

		// Builds the export URL in the "trackerId/viewId" form that parseTrackerAndViewList reads,
		// one pair per axis. For example, tracker 12 with view 5 becomes
		// horizontalTrackersAndViews=12/5.
		model.addAttribute("exportLink", request.getContextPath() + "/proj/tracker/traceabilitymatrix_export.spr" +
			"?horizontalTrackersAndViews=" + horizontalTrackerId + "/" + horizontalTrackerViewId +
			"&verticalTrackersAndViews=" + verticalTrackerId + "/" + verticalTrackerViewId);

		return TRACEABILITY_MATRIX_VIEW;
	}

	/**
	 * Unlike showMatrix, each axis may list several tracker/view pairs. The items of all pairs on
	 * an axis are joined in the order the pairs were given, and each pair is capped on its own.
	 */
	@RequestMapping(value = "proj/tracker/traceabilitymatrix_export.spr", method = RequestMethod.GET)
	public void export(HttpServletRequest request, HttpServletResponse response,
	                   @RequestParam("horizontalTrackersAndViews") String horizontalTrackerAndViewIds,
					   @RequestParam("verticalTrackersAndViews") String verticalTrackerAndViewIds) throws Exception
	{
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The current project from the request limits which tracker key names the parameter parser
		// can resolve.
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		EntityCache cache = EntityCache.getInstance(user);
		Locale locale = ControllerUtils.getLocale(request);

		// Falls back to the text "Created by" when the locale has no message for the key.
		String createdByLabel = messageSource.getMessage("tracker.createdBy.label", null, "Created by", locale);

		List<Pair<Integer, Integer>> horizontalTrackersAndViews = parseTrackerAndViewList(horizontalTrackerAndViewIds, user, project);
		List<Pair<Integer, Integer>> verticalTrackersAndViews = parseTrackerAndViewList(verticalTrackerAndViewIds, user, project);

		List<TrackerItemDto> horizontalTrackerItems = new ArrayList<TrackerItemDto>();

		for (Pair<Integer, Integer> horizontalTrackerAndView : horizontalTrackersAndViews)
		{
			TrackerDto horizontalTracker = cache.getTracker(horizontalTrackerAndView.getLeft());
			TrackerViewDto horizontalTrackerView = findTrackerAndView(request, horizontalTracker, horizontalTrackerAndView.getRight(), user);

			horizontalTrackerItems.addAll(findTraceableTrackerItemsWithMax(user, horizontalTrackerAndView.getLeft(), horizontalTrackerView, request));
		}

		List<TrackerItemDto> verticalTrackerItems = new ArrayList<TrackerItemDto>();

		for (Pair<Integer, Integer> verticalTrackerAndView : verticalTrackersAndViews)
		{
			TrackerDto verticalTracker = cache.getTracker(verticalTrackerAndView.getLeft());
			TrackerViewDto verticalTrackerView = findTrackerAndView(request, verticalTracker, verticalTrackerAndView.getRight(), user);

			verticalTrackerItems.addAll(findTraceableTrackerItemsWithMax(user, verticalTrackerAndView.getLeft(), verticalTrackerView, request));
		}

		// Builds the same model entries as the page, without suspected links, and passes them to
		// the exporter.
		TraceabilityMatrixExcelExporter exporter = new TraceabilityMatrixExcelExporter(populateModel(user, horizontalTrackerItems, verticalTrackerItems, false), request);
		exporter.setAuthorInfo(createdByLabel + " " + user.getRealName());
		exporter.setDateTime(Calendar.getInstance(locale));

		// The workbook is first written to a temporary file. The stream is closed in finally, so
		// the file is complete before its length is read for the download headers below.
		File file = exporter.createTempFile();
		OutputStream output = exporter.getOutputStream(file);
		try
		{
			exporter.createWorkbook(output);
		}
		finally
		{
			output.close();
		}

		InputStream in = new BufferedInputStream(new FileInputStream(file));
		String fileName = getExportFileName();
		// Streams the finished file to the client under a fixed name, passing the file length read
		// after the workbook was written.
		DownloadUtils.downloadBinaryContent(request, response, fileName, file.length(), in);
	}

	private String getExportFileName()
	{
		return "TraceabilityMatrix.xlsx";
	}

	/**
	 * Parses the list of trackers and their view definition.
	 *
	 * The format of trackerAndViewIds is the following:
	 * $TrackerIdOrKey/$ViewId,$TrackerIdOrKey/$ViewId,...
	 *
	 * @param trackerAndViewParameter The trackers and view string.
	 * @return The parsed list of tracker id and view id pairs.
	 */
	public List<Pair<Integer, Integer>> parseTrackerAndViewList(String trackerAndViewParameter, UserDto user, ProjectDto project)
	{
		List<Pair<Integer, Integer>> trackerAndViewIds = new ArrayList<Pair<Integer, Integer>>();
		// A missing parameter yields an empty list, so that axis of the export gets no items.
		if (trackerAndViewParameter == null)
		{
			return trackerAndViewIds;
		}

		// Only trackers of the given project can be named by key. Trackers without a key are left
		// out, and when two trackers share a key the one that comes later in the list wins.
		List<TrackerDto> trackers = trackerManager.findByProject(user, project);
		Map<String, TrackerDto> trackersByKey = new HashMap<String, TrackerDto>();
		for (TrackerDto tracker : trackers)
		{
			String key = tracker.getKeyName();
			if (key != null)
			{
				trackersByKey.put(key, tracker);
			}
		}

		// Each comma-separated part is handled on its own. For "12/5,KEY" the result is (12, 5)
		// followed by (id of the tracker keyed KEY, ATV_ALL_ITEMS). An empty part splits into no
		// pieces and is skipped.
		for (String trackerIdAndViewId : Splitter.on(",").split(trackerAndViewParameter))
		{
			String[] parts = StringUtils.split(trackerIdAndViewId, "/");

			Integer trackerId = null;
			Integer viewId = null;

			if (parts.length > 0)
			{
				// Whitespace around the tracker part is trimmed. A blank part becomes null and
				// ends in the IllegalArgumentException thrown by getTrackerIdByIdOrKey.
				String part1 = StringUtils.trimToNull(parts[0]);
				trackerId = getTrackerIdByIdOrKey(part1, trackersByKey);
			}

			if (parts.length > 1)
			{
				// A view part that is not a number, or is blank, makes Integer.valueOf throw
				// NumberFormatException, which ends the whole parse.
				viewId = Integer.valueOf(StringUtils.trimToNull(parts[1]));
			}

			if (trackerId != null)
			{
				if (viewId == null)
				{
					// A tracker given without a view falls back to the predefined all-items view.
					viewId = TrackerViewManager.ATV_ALL_ITEMS;
				}

				trackerAndViewIds.add(Pair.of(trackerId, viewId));
			}
		}

		return trackerAndViewIds;
	}

	/**
	 * A numeric string is returned as the tracker id as it stands, with no lookup in the map. Only
	 * text that fails to parse as a number is looked up as a key, and an unknown key throws
	 * IllegalArgumentException.
	 */
	private Integer getTrackerIdByIdOrKey(String trackerIdOrKey, Map<String, TrackerDto> trackersByKey) throws IllegalArgumentException
	{
		try
		{
			return Integer.valueOf(trackerIdOrKey);
		}
		catch (NumberFormatException ex)
		{
			if (trackersByKey.containsKey(trackerIdOrKey))
			{
				TrackerDto tracker = trackersByKey.get(trackerIdOrKey);
				return tracker.getId();
			}
			throw new IllegalArgumentException("Could not find tracker by trackerKey '"+trackerIdOrKey+"'!");
		}
	}

	/**
	 * Answers whether two items are joined by a suspected link. Both maps are keyed by an item id
	 * and hold the ids linked to it; a null map counts as having no links.
	 */
	public static class HasSuspectedLinks
	{
		Map<Integer, Set<Integer>> incomingSuspected;

		Map<Integer, Set<Integer>> outgoingSuspected;

		/**
		 * When the pair itself is null both maps stay null, so every query answers false.
		 * populateModel relies on this when suspected links are not requested.
		 */
		public HasSuspectedLinks(Pair<Map<Integer, Set<Integer>>, Map<Integer, Set<Integer>>> incomingAndOutgoingSuspected)
		{
			if (incomingAndOutgoingSuspected != null)
			{
				this.incomingSuspected = incomingAndOutgoingSuspected.getLeft();
				this.outgoingSuspected = incomingAndOutgoingSuspected.getRight();
			}
		}

		public HasSuspectedLinks(Map<Integer, Set<Integer>> incomingSuspected, Map<Integer, Set<Integer>> outgoingSuspected)
		{
			this.incomingSuspected = incomingSuspected;
			this.outgoingSuspected = outgoingSuspected;
		}

		/**
		 * Returns true if there is a suspected link from 'id1' to 'id2' and vice versa.
		 *
		 * @param id1 first item id
		 * @param id2 second item id
		 * @return true if there is a suspected link between the two items, false otherwise
		 */
		public boolean hasSuspectedLink(Integer id1, Integer id2)
		{
			if (id1 == null || id2 == null)
			{
				return false;
			}

			// Checks both orders in both maps, four lookups in all. For example, outgoing {7: {9}}
			// makes both (7, 9) and (9, 7) answer true.
			return hasLinkBetween(id1, id2) || hasLinkBetween(id2, id1);
		}

		private boolean hasLinkBetween(Integer id1, Integer id2)
		{
			return hasLinkBetween(incomingSuspected, id1, id2) || hasLinkBetween(outgoingSuspected, id1, id2);
		}

		private boolean hasLinkBetween(Map<Integer, Set<Integer>> links, Integer from, Integer to)
		{
			if (links == null)
			{
				return false;
			}

			Set<Integer> target = links.get(from);
			return target != null && target.contains(to);
		}
	}

	/**
	 * Populates the model with some basic attributes.
	 */
	public Map<String, Object> populateModel(
			UserDto user, 
			List<TrackerItemDto> horizontalTrackerItems,
			List<TrackerItemDto> verticalTrackerItems, 
			boolean showSuspected)
	{
		// Fills a fresh map that the page copies into its model and the exporter receives
		// directly. The two item lists are stored as given, already ordered and capped.
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("horizontalTrackerItems", horizontalTrackerItems);
		model.put("verticalTrackerItems", verticalTrackerItems);

		// Only ids are passed on. The map returned keeps just the pairs that have at least one
		// DEPENDS link.
		Map<Integer, Map<Integer, DependencyMapEntry>> dependencyMap = computeDependencyMap(user, 
				PersistenceUtils.grabIds(horizontalTrackerItems), 
				PersistenceUtils.grabIds(verticalTrackerItems));
		
		model.put("dependencyMap", dependencyMap);

		Pair<Map<Integer, Set<Integer>>,Map<Integer, Set<Integer>>> incomingAndOutgoingSuspected = null;
		if (showSuspected) {
			// The set removes items that appear in both lists before the suspect-link lookup.
			Set<TrackerItemDto> all = new HashSet<TrackerItemDto>();
			all.addAll(horizontalTrackerItems);
			all.addAll(verticalTrackerItems);
			
			incomingAndOutgoingSuspected = associationManager.findSuspectLinks(user, all);
		}
		
		model.put("suspects", new HasSuspectedLinks(incomingAndOutgoingSuspected));

		return model;
	}

	/**
	 * Negative ids name predefined views. One is built for this tracker and given the predefined
	 * definition's name, and an unknown negative id returns null. Non-negative ids are loaded as
	 * stored views. A null view later gives an empty item list.
	 */
	public TrackerViewDto findTrackerAndView(HttpServletRequest request, TrackerDto tracker, Integer viewId, UserDto user) {
		TrackerViewDto view = null;

		if (viewId < 0) {
			ReadOnlyNamedDto defaultView = TrackerViewManager.findDefaultTrackerViewDefinitionById(viewId);
			if (defaultView != null) {
				view = TrackerViewManager.createPredefinedTrackerView(user, tracker, viewId, request);
				view.setName(defaultView.getName());
			}
		} else {
			view = trackerViewManager.findById(user, viewId);
		}

		return view;
	}

	/**
	 * Gets the JSON containing dependency information from the server according to the task IDs on the request.
	 * @param request The HTTP request
	 * @param horizontalTrackerItemId horizontal task ID
	 * @param verticalTrackerItemId vertical task ID
	 * @return json view with dependency information, with similar form as {@link TraceabilityMatrixController#dependencyToJson}
	 */
	@RequestMapping(value = "/proj/tracker/getdependency.spr", method = RequestMethod.GET)
	public View getDependecy(HttpServletRequest request,
							 @RequestParam("task_id") Integer horizontalTrackerItemId,
							 @RequestParam("v_task_id") Integer verticalTrackerItemId
							 ) throws JsonProcessingException, IOException
	{
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto horizontalTrackerItem = trackerItemManager.findById(user, horizontalTrackerItemId);
		TrackerItemDto verticalTrackerItem = trackerItemManager.findById(user, verticalTrackerItemId);

		String json = "";

		// If either item cannot be found, the reply body stays empty instead of holding a
		// dependency object.
		if (horizontalTrackerItem != null && verticalTrackerItem != null) {
			Map<Integer, Map<Integer, DependencyMapEntry>> dependencyMap = computeDependencyMap(user,
					Collections.singleton(horizontalTrackerItemId), Collections.singleton(verticalTrackerItemId));

			json = dependencyToJson(horizontalTrackerItem, verticalTrackerItem,
					!dependencyMap.isEmpty() ? dependencyMap.values().iterator().next().values().iterator().next() : null);
		}

		return new JsonView(json);
	}

	/**
	 * Updates the dependency between tasks and returns the new dependency information.
	 *
	 * @param request                 The HTTP request
	 * @param horizontalTrackerItemId id horizontal task ID
	 * @param verticalTrackerItemId   vertical task ID
	 * @param directionParam          the new state of the dependency, for possible values see {@link com.oblavel.codebeamer.controller.TraceabilityMatrixController.DependencyMapEntry.Direction}
	 * @return json view with dependency information, with similar form as {@link TraceabilityMatrixController#dependencyToJson}
	 */
	@RequestMapping(value = "/proj/tracker/updatedependency.spr", method = RequestMethod.POST)
	public View updateDependency(HttpServletRequest request,
									   @RequestParam("task_id") Integer horizontalTrackerItemId,
									   @RequestParam("v_task_id") Integer verticalTrackerItemId,
									   @RequestParam("direction") String directionParam,
									   @RequestParam("propagateSuspected") boolean propagateSuspected
									   ) throws JsonProcessingException, IOException
	{
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto horizontalTrackerItem = trackerItemManager.findById(user, horizontalTrackerItemId);
		TrackerItemDto verticalTrackerItem = trackerItemManager.findById(user, verticalTrackerItemId);

		//find existing associations
		List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, Collections.singleton(horizontalTrackerItemId), EntityCache.TRACKER_ITEM_TYPE, Collections.singleton(AssociationTypeDto.DEPENDS), null, null, true);
		AssociationDto<?,?> associationH2V = null;
		AssociationDto<?,?> associationV2H = null;
		// Only the first association found in each direction is kept for the create-or-update
		// steps below. Further associations between the same two items are touched only in the
		// NONE case.
		for (AssociationDto<?, ?> association : associations) {
			if (associationH2V == null && horizontalTrackerItemId.equals(association.getFrom().getId()) && verticalTrackerItemId.equals(association.getTo().getId())) {
				associationH2V = association;
			} else if (associationV2H == null && verticalTrackerItemId.equals(association.getFrom().getId()) && horizontalTrackerItemId.equals(association.getTo().getId())) {
				associationV2H = association;
			}
		}

		// The parameter is matched case-insensitively against the Direction names, so "h2v" gives
		// H2V. An unknown value makes valueOf throw IllegalArgumentException before anything is
		// changed.
		DependencyMapEntry.Direction direction = DependencyMapEntry.Direction.valueOf(directionParam.toUpperCase());

		// H2V and V2H each ensure the link in the chosen direction and remove the first one in the
		// opposite direction. BI ensures both and deletes nothing.
		if (direction == Direction.H2V)
		{
			createOrUpdateDependencyAssociation(user, associations, horizontalTrackerItem, verticalTrackerItem, associationH2V, propagateSuspected);
			deleteDependencyAssociation(user, associationV2H);
		}
		else if (direction == Direction.V2H)
		{
			createOrUpdateDependencyAssociation(user, associations, verticalTrackerItem, horizontalTrackerItem, associationV2H, propagateSuspected);
			deleteDependencyAssociation(user, associationH2V);
		}
		else if (direction == Direction.BI)
		{
			createOrUpdateDependencyAssociation(user, associations, horizontalTrackerItem, verticalTrackerItem, associationH2V, propagateSuspected);
			createOrUpdateDependencyAssociation(user, associations, verticalTrackerItem, horizontalTrackerItem, associationV2H, propagateSuspected);
		}
		else if (direction == Direction.NONE) {
			// NONE deletes every DEPENDS association between the two items in either direction,
			// not only the first one found in each direction.
			for (AssociationDto association : associations) {
				if ((horizontalTrackerItemId.equals(association.getFrom().getId()) && verticalTrackerItemId.equals(association.getTo().getId()))
						|| (verticalTrackerItemId.equals(association.getFrom().getId()) && horizontalTrackerItemId.equals(association.getTo().getId()))) {
					deleteDependencyAssociation(user, association);
				}
			}
		}

		// The pair is read again after the changes, so the reply shows the stored direction and
		// flag rather than the values requested.
		return getDependecy(request, horizontalTrackerItemId, verticalTrackerItemId);
	}

	private void createOrUpdateDependencyAssociation(UserDto user, List<AssociationDto<?, ?>> associations, TrackerItemDto from, TrackerItemDto to, AssociationDto<?, ?> association, boolean propagateSuspected)
	{
		// A missing association in this direction is created with the requested flag. An existing
		// one only has its propagate-suspected flag brought in line.
		if (association == null) {
			createDependencyAssociation(user, from, to, propagateSuspected);
		} else {
			updateDependencyAssociation(user, association, propagateSuspected);
		}
	}

	private List<TrackerItemDto> findTraceableTrackerItemsWithMax(UserDto user, Integer trackerId, TrackerViewDto trackerView, HttpServletRequest request) {
		List<TrackerItemDto> trackerItems = findTraceableTrackerItems(user, trackerId, trackerView, request);

		// Items past the limit are cut off after warning the user. For example, 150 matches give a
		// warning quoting 150 and 100, and the first 100 items in sorted order are kept. Stored
		// views (positive id) get a warning that links to their edit page; predefined views cannot
		// be edited, so they get the plain warning.
		if (trackerItems.size() > TRACEABILITY_MATRIX_MAX_SIZE) {
			GlobalMessages gm = GlobalMessages.getInstance(request);
			if (trackerView.getId() != null && trackerView.getId() > 0) {
				String editViewUrl = request.getContextPath() + "/proj/tracker/editTrackerView.do?view_id=" + trackerView.getId() + "&tracker_id=" + trackerId;
				gm.warn("tracker.traceability.too.many.results.editable", trackerView.getName(), trackerItems.size(), TRACEABILITY_MATRIX_MAX_SIZE, editViewUrl);
			} else {
				gm.warn("tracker.traceability.too.many.results", trackerView.getName(), trackerItems.size(), TRACEABILITY_MATRIX_MAX_SIZE);
			}

			trackerItems = trackerItems.subList(0, TRACEABILITY_MATRIX_MAX_SIZE);
		}

		return trackerItems;
	}

	/**
	 * Find the tracker items to display in a traceability matrix.
	 * 
	 * @param user The user for which the query is made.
	 * @param trackerId The id of the tracker from which the tracker items will be fetched.
	 * @param trackerView A additional configuration for the query, such as the criteria to apply for the search.
	 * @param request Optional request object.
	 * @return The found tracker items, in outline order.
	 */
	public List<TrackerItemDto> findTraceableTrackerItems(UserDto user, Integer trackerId, TrackerViewDto trackerView, HttpServletRequest request)
	{
		List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();

		// A null view or a view without criteria yields an empty list, never null.
		if (trackerView != null)
		{
			Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, trackerView, null, null);
			if (criteria != null)
			{
				TrackerLayoutDto basicLayout = trackerItemManager.getTrackerManager().getBasicLayout(trackerId);
				TrackerItemFieldComparator orderBy = trackerViewManager.getTrackerViewOrderBy(trackerView, basicLayout, criteria);

				PaginatedDtoList<TrackerItemDto> trackerItemsPage = trackerItemDao.findByCriteria(user, Collections.singleton(trackerId), criteria, null, 0, -1);

				// Records the view's sort field and direction on the page object returned by the
				// query.
				if (orderBy != null)
				{
					trackerItemsPage.setSortCriterion(orderBy.getField().getSortProperty());
					trackerItemsPage.setSortDirection(orderBy.isAscending() ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING);
				}

				trackerItems.addAll(trackerItemsPage.getList());

				if (!trackerItems.isEmpty())
				{
					// Outline position is the main sort key. The view's own order only decides
					// between items at the same outline position, and the natural order of the
					// items breaks any ties left.
					TrackerOutlineOrdering outlineOrdering = TrackerOutlineOrdering.getParagraphsWithoutBaseline(trackerItemDao, trackerId);
					Ordering<TrackerItemDto> ordering = Ordering.from(outlineOrdering.getTrackerItemComparator());

					if (orderBy != null) {
						ordering = ordering.compound(orderBy);
					}

					ordering = ordering.compound(Ordering.natural());

					Collections.sort(trackerItems, ordering);
				}
			}
		}

		return trackerItems;
	}

	/**
	 * Dependency between two tracker items.
	 */
	public static class DependencyMapEntry
	{
		/**
		 * Possible directions of a dependency.
		 * <ul>
		 *     <li>NONE - never occurs, just for passing around direction, meaning there is no association</li>
		 *     <li>H2V - horizontal to vertical - arrow pointing down in traceability matrix</li>
		 *     <li>V2H - vertical to horizontal - arrow pointing right in traceability matrix</li>
		 *     <li>BI - both - arrow pointing down and right in traceability matrix</li>
		 * </ul>
		 */
		public enum Direction {
			NONE,
			H2V,
			V2H,
			BI
		};

		/**
		 * Which way the DEPENDS links between the pair point, as worked out in
		 * computeDependencyMap.
		 */
		private Direction direction;

		/**
		 * True when at least one of the pair's DEPENDS associations propagates suspects.
		 */
		private boolean propagateSuspected;

		public DependencyMapEntry(Direction direction, boolean propagateSuspected) {
			this.direction = direction;
			this.propagateSuspected = propagateSuspected;
		}

		public Direction getDirection() {
			return direction;
		}

		public boolean isPropagateSuspected() {
			return propagateSuspected;
		}

		public String toString() {
			return "Dependency[" + direction + ", propagateSuspected=" + propagateSuspected + "]";
		}
	}

	/**
	 * Computes the dependency map for how the dependencies that exist between the tasks of the different trackers.
	 *
	 * @param user                          The user that's responsible for accessing data.
	 * @param horizontalTrackerItemIds            horizontal tracker items ids (in HTTP request, a list of task ids in their default order)
	 * @param verticalTrackerItemsIds             vertical tracker items ids (in HTTP request, a list of task ids in their default order)
	 * @return The computed dependency map.
	 */
	@SuppressWarnings("unchecked")
	protected Map<Integer, Map<Integer, DependencyMapEntry>> computeDependencyMap(UserDto user,
																				  Collection<Integer> horizontalTrackerItemIds, 
																				  Collection<Integer> verticalTrackerItemsIds)
	{
		// One query covers both axes. The union means an item present in both lists is asked for
		// only once.
		Set<Integer> allTrackerItems = Sets.union(new HashSet<Integer>(horizontalTrackerItemIds), new HashSet<Integer>(verticalTrackerItemsIds));
		Table<Integer, Integer, Set<AssociationDto<?, ?>>> associations = associationManager.findLinksOfTypeBetween(user, allTrackerItems, AssociationTypeDto.DEPENDS);
		
		// Outer key is the vertical item id and inner key the horizontal item id. Pairs without
		// any link get no entry, and vertical items with no linked pair get no row, so a missing
		// entry means "no dependency".
		Map<Integer, Map<Integer, DependencyMapEntry>> dependencyMap = new HashMap<Integer, Map<Integer, DependencyMapEntry>>(verticalTrackerItemsIds.size());

		for (Integer verticalTrackerItemId : verticalTrackerItemsIds)
		{
			Map<Integer, DependencyMapEntry> horizontalMap = new HashMap<Integer, DependencyMapEntry>(horizontalTrackerItemIds.size());

			for (Integer horizontalTrackerItemId : horizontalTrackerItemIds)
			{
				// The table is read with the source item as row and the target item as column, so
				// (horizontal, vertical) gives the links pointing from the horizontal item to the
				// vertical one.
				Set<AssociationDto<?, ?>> associationH2V = associations.get(horizontalTrackerItemId, verticalTrackerItemId);
				Set<AssociationDto<?, ?>> associationV2H = associations.get(verticalTrackerItemId, horizontalTrackerItemId);

				if (CollectionUtils.isEmpty(associationH2V) && CollectionUtils.isEmpty(associationV2H)) {
					continue;
				}

				// Links in both directions give BI, and links in one direction give H2V or V2H.
				// Pairs with no links were already skipped, so one of the first three arms always
				// applies. For example, a link from horizontal item 3 to vertical item 8 and none
				// back gives H2V at dependencyMap[8][3].
				Direction direction = (!CollectionUtils.isEmpty(associationH2V) && !CollectionUtils.isEmpty(associationV2H)) ? Direction.BI :
						(!CollectionUtils.isEmpty(associationH2V)) ? Direction.H2V :
								(!CollectionUtils.isEmpty(associationV2H)) ? Direction.V2H :
										Direction.NONE;

				// The flag is true if any association in either direction propagates suspects.
				boolean propagateSuspected = isPropagateSuspected(associationH2V) || isPropagateSuspected(associationV2H);

				horizontalMap.put(horizontalTrackerItemId, new DependencyMapEntry(direction, propagateSuspected));
			}

			if (!horizontalMap.isEmpty())
			{
				dependencyMap.put(verticalTrackerItemId, horizontalMap);
			}
		}

		return dependencyMap;
	}

	protected static boolean isPropagateSuspected(Collection<AssociationDto<?, ?>>  associations) {
		// A null or empty collection counts as not propagating.
		if (!CollectionUtils.isEmpty(associations)) {
			for (AssociationDto<?, ?> association : associations) {
				if (association.isPropagatingSuspects()) {
					return true;
				}
			}
		}

		return false;
	}

	protected String dependencyToJson(TrackerItemDto horizontalTrackerItem, TrackerItemDto verticalTrackerItem, DependencyMapEntry dependency) throws JsonProcessingException, IOException {
		// For example, with an H2V entry whose flag is set, the result is
		// {"dependency":{...,"direction":"h2v","propagateSuspected":true}}. Property order follows
		// the HashMap and is not fixed.
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("horizontalTrackerItemName", horizontalTrackerItem.getName());
		props.put("verticalTrackerItemName", verticalTrackerItem.getName());
		// A null entry is reported as direction "none" with the flag false, the same as a pair
		// without links.
		DependencyMapEntry.Direction direction = (dependency != null) ? dependency.getDirection() : DependencyMapEntry.Direction.NONE;
		props.put("direction", direction.name().toLowerCase());
		props.put("propagateSuspected", (dependency != null) ? dependency.isPropagateSuspected() : false);

		return "{\"dependency\":" + jsonMapper.writeValueAsString(props) + "}";
	}

	protected void createDependencyAssociation(UserDto user, TrackerItemDto from, TrackerItemDto to, boolean propagateSuspected)
	{
		// Builds a new DEPENDS association from one item to the other, with an empty description,
		// the given flag and the current user as submitter.
		AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
		association.setTypeId(AssociationTypeDto.DEPENDS);
		association.setFrom(new VersionReferenceDto(from, null));
		association.setTo(new VersionReferenceDto(to, null));
		association.setDescription("");
		association.setDescriptionFormat("W");
		association.setPropagatingSuspects(propagateSuspected);
		association.setSubmitter(user);

		associationDao.create(association);
	}

	protected void updateDependencyAssociation(UserDto user, AssociationDto<?, ?> association, boolean propagateSuspected)
	{
		//update association only if flag is changed
		if (association.isPropagatingSuspects() != propagateSuspected) {
			AssociationDto<?, ?> updatable = association.clone();
			updatable.setPropagatingSuspects(propagateSuspected);
			associationDao.update(updatable);
		}
	}

	private void deleteDependencyAssociation(UserDto user, AssociationDto<?, ?> association) {
		// A null association, meaning there was nothing in that direction, is ignored.
		if (association != null) {
			associationDao.delete(user, association.getId());
		}
	}
}

/*
 * Builds a traceability matrix between two trackers and lets users read and edit the dependency
 * link behind each cell. show2 resolves a view for each axis, loads up to
 * TRACEABILITY_MATRIX_MAX_SIZE items per axis through findTraceableTrackerItems, and hands both
 * lists plus a dependency map from computeDependencyMap to the JSP. getDependecy and
 * updateDependency serve single cells as JSON. updateDependency first finds the existing DEPENDS
 * links in each direction, then creates, updates or deletes them to match the requested direction,
 * and finally re-reads the cell so the reply shows the stored state.
 */
package com.oblavel.codebeamer.controller;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;

@Controller
public class TraceabilityMatrixController {
	/**
	 * Shared by all instances; nothing in the methods below writes to it.
	 */
	private static final Logger logger = Logger.getLogger(TraceabilityMatrixController.class);

	/**
	 * Filled once in the static block and only read afterwards; it tells show2 which negative view
	 * ids are predefined views and supplies their display names.
	 */
	private static final Map<Integer, ReadOnlyNamedDto> defaultViewMap = new HashMap<Integer, ReadOnlyNamedDto>();
	/**
	 * Row and column cap, so one rendered matrix holds at most 100 × 100 cells.
	 */
	private static final int TRACEABILITY_MATRIX_MAX_SIZE = 100;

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
	private TrackerManager trackerManager;

	/**
	 * One mapper per controller instance, reused by dependencyToJson on every request.
	 */
	private ObjectMapper jsonMapper = new ObjectMapper();

	static {
		// Keys each predefined view by its id, so a lookup with a request's view id replaces a
		// scan of the list.
		for (ReadOnlyNamedDto reference: TrackerViewManager.DEFAULT_TRACKER_VIEWS) {
			defaultViewMap.put(reference.getId(), reference);
		}
	}

	/**
	 * Entry page: sets only the project id and an uninitialized flag, so the JSP is rendered
	 * without views, items or a dependency map.
	 */
	@RequestMapping(value="/proj/tracker/traceabilitymatrix.spr", method=RequestMethod.GET)
	public String show1(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, Model model) {
		model.addAttribute("projectId", projectId);
		model.addAttribute("uninitalized", Boolean.TRUE);

		return "/bugs/tracker/traceabilityMatrix.jsp";
	}

	@RequestMapping(value="/proj/tracker/traceabilitymatrix2.spr", method=RequestMethod.GET)
	public String show2(HttpServletRequest request, @RequestParam("tracker_id") Integer horizontalTrackerId, @RequestParam("h_view_id") Integer horizontalTrackerViewId,
			@RequestParam("v_tracker_id") Integer verticalTrackerId, @RequestParam("v_view_id") Integer verticalTrackerViewId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerViewDto horizontalTrackerView = null;
		// A negative id names a predefined view, which is built for this tracker instead of
		// loaded; a negative id absent from defaultViewMap leaves the view null, and that axis
		// then gets an empty item list.
		if (horizontalTrackerViewId < 0) {
			if (defaultViewMap.containsKey(horizontalTrackerViewId)) {
				horizontalTrackerView = TrackerViewManager.createPredefinedTrackerView(user, horizontalTrackerId, horizontalTrackerViewId, request);
				// The freshly built predefined view takes the display name stored in
				// defaultViewMap for its id.
				horizontalTrackerView.setName(defaultViewMap.get(horizontalTrackerViewId).getName());
			}
		} else {
			horizontalTrackerView = trackerViewManager.findById(user, horizontalTrackerViewId);
		}
		List<TrackerItemDto> horizontalTrackerItems = findTraceableTrackerItems(user, horizontalTrackerId, horizontalTrackerView, request);

		TrackerViewDto verticalTrackerView = null;
		// Same resolution as the horizontal axis, applied to the vertical tracker and its view id.
		if (verticalTrackerViewId < 0) {
			if (defaultViewMap.containsKey(verticalTrackerViewId)) {
				verticalTrackerView = TrackerViewManager.createPredefinedTrackerView(user, verticalTrackerId, verticalTrackerViewId, request);
				verticalTrackerView.setName(defaultViewMap.get(verticalTrackerViewId).getName());
			}
		} else {
			verticalTrackerView = trackerViewManager.findById(user, verticalTrackerViewId);
		}
		List<TrackerItemDto> verticalTrackerItems = findTraceableTrackerItems(user, verticalTrackerId, verticalTrackerView, request);

		TrackerDto horizontalTracker = trackerManager.findById(user, horizontalTrackerId);
		TrackerDto verticalTracker = trackerManager.findById(user, verticalTrackerId);
		// Cells are editable only when the user holds issue_add on both trackers; permission on
		// just one of them gives a read-only matrix.
		model.addAttribute("editable", trackerManager.hasPermission(user, horizontalTracker, "issue_add") && trackerManager.hasPermission(user, verticalTracker, "issue_add"));
		model.addAttribute("horizontalTrackerView", horizontalTrackerView);
		model.addAttribute("horizontalTrackerItems", horizontalTrackerItems);
		model.addAttribute("verticalTrackerView", verticalTrackerView);
		model.addAttribute("verticalTrackerItems", verticalTrackerItems);
		// The project id comes from the horizontal tracker, even though the request carries no
		// project parameter.
		model.addAttribute("projectId", horizontalTracker.getProject().getId());

		// Only the already clipped item lists are passed on, so the dependency lookup never covers
		// more than the displayed rows and columns.
		Map<Integer, Map<Integer, DependencyMapEntry>> dependencyMap = computeDependencyMap(user,
				PersistenceUtils.grabIds(horizontalTrackerItems),
				PersistenceUtils.grabIds(verticalTrackerItems));
		model.addAttribute("dependencyMap", dependencyMap);

		return "/bugs/tracker/traceabilityMatrix.jsp";
	}

	/**
	 * Returns one cell as JSON. If either item is not found for this user, the response body is an
	 * empty string and not an object.
	 */
	@RequestMapping(value="/proj/tracker/getdependency.spr", method=RequestMethod.GET)
	public View getDependecy(HttpServletRequest request, @RequestParam("task_id") Integer horizontalTrackerItemId, @RequestParam("v_task_id") Integer verticalTrackerItemId)
			throws JsonProcessingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto horizontalTrackerItem = trackerItemManager.findById(user, horizontalTrackerItemId);
		TrackerItemDto verticalTrackerItem = trackerItemManager.findById(user, verticalTrackerItemId);
		String json = "";
		if (horizontalTrackerItem != null && verticalTrackerItem != null) {
			// Both id sets have one element, so the map holds at most one row with one entry; an
			// empty map means no DEPENDS link exists either way, and null then makes
			// dependencyToJson report "none".
			Map<Integer, Map<Integer, DependencyMapEntry>> dependencyMap = computeDependencyMap(user,
					Collections.singleton(horizontalTrackerItemId), Collections.singleton(verticalTrackerItemId));

			json = dependencyToJson(horizontalTrackerItem, verticalTrackerItem,
					!dependencyMap.isEmpty() ? dependencyMap.values().iterator().next().values().iterator().next() : null);
		}

		return new JsonView(json);
	}

	@RequestMapping(value="/proj/tracker/updatedependency.spr", method=RequestMethod.POST)
	public View updateDependency(HttpServletRequest request, @RequestParam("task_id") Integer horizontalTrackerItemId,
			@RequestParam("v_task_id") Integer verticalTrackerItemId,
			@RequestParam("direction") String directionName, @RequestParam("propagateSuspected") boolean propagateSuspected)
			throws JsonProcessingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto horizontalTrackerItem = trackerItemManager.findById(user, horizontalTrackerItemId);
		TrackerItemDto verticalTrackerItem = trackerItemManager.findById(user, verticalTrackerItemId);

		// Loads the DEPENDS associations touching the horizontal item; the loop below keeps only
		// those whose other end is the vertical item.
		List<AssociationDto<?, ?>> associations = AssociationDaoImpl.getInstance().findByItems(user,
				Collections.singleton(horizontalTrackerItemId),
				9,
				Collections.singleton(AssociationTypeDto.DEPENDS),
				null, null, true);
		AssociationDto<?, ?> associationH2V = null;
		AssociationDto<?, ?> associationV2H = null;
		for (AssociationDto<?, ?> association: associations) {
			// Only the first match in each direction is kept. Any further duplicates are ignored
			// by the H2V, V2H and BI branches, and only the NONE branch removes them.
			if (associationH2V == null && horizontalTrackerItemId.equals(association.getFrom().getId()) && verticalTrackerItemId.equals(association.getTo().getId())) {
				associationH2V = association;
			} else if (associationV2H == null && verticalTrackerItemId.equals(association.getFrom().getId()) && horizontalTrackerItemId.equals(association.getTo().getId())) {
				associationV2H = association;
			}
		}

		// The request value is upper-cased, so "h2v" and "H2V" both work; a name that is not a
		// Direction constant makes valueOf throw IllegalArgumentException.
		DependencyMapEntry.Direction direction = DependencyMapEntry.Direction.valueOf(directionName.toUpperCase());
		// H2V keeps or creates the horizontal-to-vertical link, then drops the reverse link so
		// that exactly one direction remains.
		if (direction == DependencyMapEntry.Direction.H2V) {
			if (associationH2V == null) {
				createDependencyAssociation(user, horizontalTrackerItem, verticalTrackerItem, propagateSuspected);
			} else {
				updateDependencyAssociation(user, associationH2V, propagateSuspected);
			}
			if (associationV2H != null) {
				deleteDependencyAssociation(user, associationV2H.getId());
			}
		} else if (direction == DependencyMapEntry.Direction.V2H) {
			if (associationV2H == null) {
				createDependencyAssociation(user, verticalTrackerItem, horizontalTrackerItem, propagateSuspected);
			} else {
				updateDependencyAssociation(user, associationV2H, propagateSuspected);
			}
			if (associationH2V != null) {
				deleteDependencyAssociation(user, associationH2V.getId());
			}
		} else if (direction == DependencyMapEntry.Direction.BI) {
			if (associationH2V == null) {
				createDependencyAssociation(user, horizontalTrackerItem, verticalTrackerItem, propagateSuspected);
			} else {
				updateDependencyAssociation(user, associationH2V, propagateSuspected);
			}
			if (associationV2H == null) {
				createDependencyAssociation(user, verticalTrackerItem, horizontalTrackerItem, propagateSuspected);
			} else {
				updateDependencyAssociation(user, associationV2H, propagateSuspected);
			}
		} else if (direction == DependencyMapEntry.Direction.NONE) {
			for (AssociationDto association: associations) {
				if ((horizontalTrackerItemId.equals(association.getFrom().getId()) && verticalTrackerItemId.equals(association.getTo().getId()))
						|| (verticalTrackerItemId.equals(association.getFrom().getId()) && horizontalTrackerItemId.equals(association.getTo().getId()))) {
					deleteDependencyAssociation(user, association.getId());
				}
			}
		}

		// Re-reads the stored links rather than echoing the request, so the client sees the state
		// after the writes.
		return getDependecy(request, horizontalTrackerItemId, verticalTrackerItemId);
	}

	/**
	 * Returns the items a view selects for one axis, clipped to TRACEABILITY_MATRIX_MAX_SIZE. The
	 * result is a new list, and it is empty when the view or its criteria are null.
	 */
	protected List<TrackerItemDto> findTraceableTrackerItems(final UserDto user, final Integer trackerId, final TrackerViewDto trackerView, HttpServletRequest request) {
		List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();
		if (trackerView == null) {
			return trackerItems;
		}

		Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, trackerView, null, null);
		if (criteria == null) {
			return trackerItems;
		}

		// The tracker's basic layout is needed to turn the view's order-by setting into a field
		// comparator.
		TrackerLayoutDto basicLayout = trackerItemManager.getTrackerManager().getBasicLayout(trackerId);
		TrackerItemFieldComparator orderBy = trackerViewManager.getTrackerViewOrderBy(trackerView, basicLayout, criteria);

		// Loads every matching item in one call, with 0 and -1 meaning no paging; clipping happens
		// afterwards in memory.
		PaginatedDtoList<TrackerItemDto> trackerItemsPage = trackerItemDao.findByCriteria(user, Collections.singleton(trackerId), criteria, null, 0, -1 /* no pagination */);
		if (orderBy != null) {
			// Stores the view's sort field and direction on the returned page before its list is
			// read.
			trackerItemsPage.setSortCriterion(orderBy.getField().getSortProperty());
			trackerItemsPage.setSortDirection(orderBy.isAscending() ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING);
		}

		List<TrackerItemDto> issues = trackerItemsPage.getList();
		// Example: a view matching 250 items shows a warning with 250 and 100 and keeps the first
		// 100.
		if (issues.size() > TRACEABILITY_MATRIX_MAX_SIZE) {
			// matrix is too big to display => clipping
			if (trackerView.getId() != null && trackerView.getId() > 0) {
				String editViewUrl = request.getContextPath() + "/proj/tracker/editTrackerView.do?view_id=" + trackerView.getId() + "&tracker_id=" + trackerId;
				GlobalMessages.getInstance(request).warn(
						"tracker.traceability.too.many.results.editable", trackerView.getName(), issues.size(), TRACEABILITY_MATRIX_MAX_SIZE, editViewUrl);
			} else {
				GlobalMessages.getInstance(request).warn(
						"tracker.traceability.too.many.results", trackerView.getName(), issues.size(), TRACEABILITY_MATRIX_MAX_SIZE);
			}
			// subList is a view of the page's list; the addAll below copies those elements into
			// the returned list.
			issues = issues.subList(0, TRACEABILITY_MATRIX_MAX_SIZE);
		}
		trackerItems.addAll(issues);

		return trackerItems;
	}

	/**
	 * The value of one matrix cell: which way the DEPENDS links run between the two items and
	 * whether either of them propagates suspects.
	 */
	public static class DependencyMapEntry {
		public enum Direction {
			/**
			 * H2V means a link from the horizontal item to the vertical one, V2H the reverse, BI
			 * both directions, and NONE no link.
			 */
			NONE, H2V, V2H, BI
		}

		private Direction direction;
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
	}

	/**
	 * Result is keyed first by vertical item id, then by horizontal item id. Pairs with no link in
	 * either direction get no entry, and a vertical item with no linked pair gets no row. Example:
	 * a single link from horizontal 5 to vertical 7 yields {7: {5: H2V}}; adding a link from 7 to
	 * 5 turns that entry into BI.
	 */
	protected Map<Integer, Map<Integer, DependencyMapEntry>> computeDependencyMap(UserDto user,
			Collection<Integer> horizontalTrackerItemIds,
			Collection<Integer> verticalTrackerItemsIds) {
		// One lookup covers both axes; the union also holds items that appear on both axes only
		// once.
		Set<Integer> allTrackerItemIds = Sets.union(new HashSet<Integer>(horizontalTrackerItemIds), new HashSet<Integer>(verticalTrackerItemsIds));
		Table<Integer, Integer, Set<AssociationDto<?, ?>>> associations = associationManager.findLinksOfTypeBetween(user,
				allTrackerItemIds,
				AssociationTypeDto.DEPENDS);

		Map<Integer, Map<Integer, DependencyMapEntry>> dependencyMap = new HashMap<Integer, Map<Integer,DependencyMapEntry>>(verticalTrackerItemsIds.size());
		for (Integer verticalTrackerItemId: verticalTrackerItemsIds) {
			Map<Integer, DependencyMapEntry> horizontalMap = new HashMap<Integer, DependencyMapEntry>(horizontalTrackerItemIds.size());
			for (Integer horizontalTrackerItemId: horizontalTrackerItemIds) {
				// The table is keyed by from-id then to-id, so the swapped get finds the reverse
				// link. A missing pair gives null, which CollectionUtils.isEmpty treats as empty.
				Set<AssociationDto<?, ?>> associationH2V = associations.get(horizontalTrackerItemId, verticalTrackerItemId);
				Set<AssociationDto<?, ?>> associationV2H = associations.get(verticalTrackerItemId, horizontalTrackerItemId);
				if (CollectionUtils.isEmpty(associationH2V) && CollectionUtils.isEmpty(associationV2H)) {
					continue;
				}

				DependencyMapEntry.Direction direction = !CollectionUtils.isEmpty(associationH2V) && !CollectionUtils.isEmpty(associationV2H)
						? DependencyMapEntry.Direction.BI
								: !CollectionUtils.isEmpty(associationH2V)
								? DependencyMapEntry.Direction.H2V : DependencyMapEntry.Direction.V2H;

				// True when any link in either direction propagates suspects, so a BI cell reports
				// true even if only one side does.
				boolean propagateSuspected = isPropagateSuspected(associationH2V) || isPropagateSuspected(associationV2H);

				horizontalMap.put(horizontalTrackerItemId, new DependencyMapEntry(direction, propagateSuspected));
			}
			if (!horizontalMap.isEmpty()) {
				dependencyMap.put(verticalTrackerItemId, horizontalMap);
			}
		}
		return dependencyMap;
	}

	/**
	 * Returns false for a null or empty collection, and true as soon as one association propagates
	 * suspects.
	 */
	protected static boolean isPropagateSuspected(Collection<AssociationDto<?, ?>> associations) {
		if (!CollectionUtils.isEmpty(associations)) {
			for (AssociationDto<?, ?> association: associations) {
				if (association.isPropagatingSuspects()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Produces a body such as {"dependency":{"direction":"h2v",...}}. A null dependency reports
	 * "none" and false, so the client always gets the same four keys.
	 */
	protected String dependencyToJson(TrackerItemDto horizontalTrackerItem, TrackerItemDto verticalTrackerItem,
			DependencyMapEntry dependency)
			throws JsonProcessingException, IOException {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("horizontalTrackerItemName", horizontalTrackerItem.getName());
		props.put("verticalTrackerItemName", verticalTrackerItem.getName());
		// Direction names are lower-cased here, and updateDependency upper-cases them again, so
		// values round-trip between client and server.
		props.put("direction", dependency != null ? dependency.getDirection().name().toLowerCase() : DependencyMapEntry.Direction.NONE.name().toLowerCase());
		props.put("propagateSuspected", dependency != null ? dependency.isPropagateSuspected() : Boolean.FALSE);

		String json = "{\"dependency\":" + jsonMapper.writeValueAsString(props) + "}";
		return json;
	}

	/**
	 * Stores a new DEPENDS link from from to to. Both ends are version references with a null
	 * version, and the description is set to an empty string.
	 */
	protected void createDependencyAssociation(UserDto user, TrackerItemDto from, TrackerItemDto to,
			boolean propagateSuspected) {
		AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
		association.setTypeId(AssociationTypeDto.DEPENDS);
		association.setFrom(new VersionReferenceDto<TrackerItemDto>(from, null));
		association.setTo(new VersionReferenceDto<TrackerItemDto>(to, null));
		association.setDescription("");
		association.setDescriptionFormat("W");

		association.setPropagatingSuspects(propagateSuspected);

		// The current user is recorded as the submitter before create.
		association.setSubmitter(user);
		associationDao.create(association);
	}

	protected void updateDependencyAssociation(UserDto user, AssociationDto<?, ?> association,
			boolean propagateSuspected) {
		// Writes only when the flag actually changes, so re-sending the current state causes no
		// update.
		if (association.isPropagatingSuspects() != propagateSuspected) {
			association.setPropagatingSuspects(propagateSuspected);
			associationDao.update(association);
		}
	}

	/**
	 * Deletes by id alone; the user argument does not reach the DAO call.
	 */
	protected void deleteDependencyAssociation(UserDto user, Integer associationId) {
		associationDao.delete(associationId);
	}
}

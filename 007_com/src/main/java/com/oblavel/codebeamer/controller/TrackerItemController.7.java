package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.MatrixVariable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("trackerItemController")
public class TrackerItemController extends AbstractJsonController {

	/**
	 * Tracker, project-tracker, view and category lookups all go through this controller, so its
	 * resolution rules apply to every route here.
	 */
	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Returns the possible new value of a reference field with data source computed from the current values of the edited TrackerItem
	 */
	@RequestMapping(value = "/tracker/{trackerId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.POST)
	@ResponseView
	public List<?> getPossibleNewTrackerItemFieldValues(HttpServletRequest request,
			@PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName,
			@RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {
		// A fresh new-item context is built on every call, and the tracker and transition are then
		// read from it rather than from trackerId. The options are therefore computed against the
		// same default item a new-item form starts with.
		TrackerItemEditingContext context = initializeNewTrackerItem(request, trackerId);
		return getPossibleTrackerItemFieldValues(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, dependsOn);
	}

	/**
	 * An alias for all closed and opened items' count
	 */
	@RequestMapping(value = "/tracker/{trackerId}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemStatsDto getTrackerItemStats(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) {
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// The false flag is passed on every stats call from this controller, and both the
		// tracker-ID and project/tracker routes use it.
		return getTrackerItemStats(request, tracker, false);
	}

	/**
	 * Returns the outline of the tracker's items
	 */
	@RequestMapping(value = "/tracker/{trackerId}/outline", method = RequestMethod.GET)
	@ResponseView("TrackerOutline")
	public List<OutlineNode> getTrackerOutline(HttpServletRequest request, 
	        @PathVariable("trackerId") Integer trackerId, 
	        @RequestParam(value = "paragraph", required = false) Boolean paragraph,
	        @RequestParam(value = "flat", required = false) Boolean flat,
	        @RequestParam(value = "depth", required = false) Integer depth) {
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// Boolean.TRUE.equals treats a missing paragraph or flat parameter as false. depth is
		// passed through unchanged, including null when it is omitted.
		return getTrackerOutline(tracker, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
	}

	/**
	 * An alias for all closed and opened items
	 */
	@RequestMapping(value = "/tracker/{trackerId}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getTrackerItems(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen) {
		// The unpaged alias always returns the first page with 500 items. A tracker with more
		// items is cut at 500 here, and callers must use the paged URL to get the rest.
		return getTrackerItemsPage(request, trackerId, 1, Integer.valueOf(500), status, newerThen);
	}

	/**
	 * An alias for all closed and opened items
	 */
	@RequestMapping(value = "/tracker/{trackerId}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getTrackerItemsPage(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId,
			@PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// Page number and page size are passed through unchanged here. A null pageSize is left for
		// the helper to handle.
		return getTrackerItemsPage(request, tracker, status, newerThen, pageNo, pageSize);
	}

	/**
	 * A helper method to call dynamic finder.
	 *
	 * @param criteria is merged into the WHERE parts with AND operator.
	 */
	@RequestMapping(value = "/tracker/{trackerId}/items/and/{criteria}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> findTrackerItemsByAndCriteria(HttpServletRequest request,
																   @PathVariable("trackerId") Integer trackerId, @MatrixVariable(pathVar = "criteria") Map<String, List<String>> criteria,
																   @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
																   @RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// Only AND criteria are given, and the OR side is null. The matrix variables come from the
		// {criteria} path segment.
		return findTrackerItemsByFilters(request, tracker, criteria, null, newerThen, pageNo, pageSize);
	}

	/**
	 * A helper method to call dynamic finder.
	 *
	 * @param criteria is merged into the WHERE parts with OR operator.
	 */
	@RequestMapping(value = "/tracker/{trackerId}/items/or/{criteria}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> findTrackerItemsByOrCriteria(HttpServletRequest request,
																  @PathVariable("trackerId") Integer trackerId, @MatrixVariable(pathVar = "criteria") Map<String, List<String>> criteria,
																  @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
																  @RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// Only OR criteria are given, and the AND side is null. The same finder as the AND route
		// is used with the arguments swapped.
		return findTrackerItemsByFilters(request, tracker, null, criteria, newerThen, pageNo, pageSize);
	}

	/**
	 * A helper method to call dynamic finder.
	 *
	 * @param andCriteria is merged into the WHERE parts with AND operator.
	 * @param orCriteria is merged into the WHERE parts with OR operator.
	 */
	@RequestMapping(value = "/tracker/{trackerId}/items/and/{andCriteria}/or/{orCriteria}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> findTrackerItemsByCriteria(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId,
			@MatrixVariable(pathVar = "andCriteria") Map<String, List<String>> andCriteria,
			@MatrixVariable(pathVar = "orCriteria") Map<String, List<String>> orCriteria, @PathVariable("pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// Both criteria maps are passed to the same finder, so one request can combine AND and OR
		// conditions.
		return findTrackerItemsByFilters(request, tracker, andCriteria, orCriteria, newerThen, pageNo, pageSize);
	}

	@RequestMapping(value = "/tracker/{trackerId}/view/{viewIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getTrackerViewItems(HttpServletRequest request,
			@PathVariable("trackerId") Integer trackerId, @PathVariable("viewIdOrName") String viewIdOrName) {
		// The current user is passed to the finder together with the tracker and view, so the
		// result depends on who is asking.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		TrackerViewDto view = trackerController.getTrackerView(request, tracker, viewIdOrName);
		// This route has no page parameters, so the finder's unpaged overload returns every item
		// of the view the user can see through it.
		return trackerItemManager.findByTrackerAndView(user, tracker, view);
	}

	@RequestMapping(value = "/tracker/{trackerId}/view/{viewIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getTrackerViewItemsPage(HttpServletRequest request,
			@PathVariable("trackerId") Integer trackerId, @PathVariable("viewIdOrName") String viewIdOrName,
			@PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		TrackerViewDto view = trackerController.getTrackerView(request, tracker, viewIdOrName);
		PaginatedDtoList<TrackerItemDto> result = trackerItemManager.findByTrackerAndView(user, tracker, view,
				new PaginatedDtoList<>(pageNo, pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
		return result;
	}

	/**
	 * Returns the possible values of a reference field
	 * with data source specified by a project ID, Tracker ID, and the Field ID
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
	@ResponseView
	public List<NamedDto> getProjectTrackerFieldChoiceOptions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter
	) throws AccessRightsException {
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		// No item or transition is given, so the options reflect the field's data source only,
		// narrowed by the optional filter.
		return getTrackerItemFieldChoiceOptions(request, tracker, null, null, fieldIdOrName, filter);
	}

	/**
	 * Returns the possible new value of a reference field with data source computed from the current values of the edited TrackerItem
	 * with data source specified by a project ID, Tracker ID, and the Field ID
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleProjectTrackerFieldValues(HttpServletRequest request,
        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
        @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context
    ) throws AccessRightsException {
        TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
        // Unlike the newItem variant, no item or transition is given here. The options are
        // computed from the posted item values and the tracker alone.
        return getPossibleTrackerItemFieldValues(request, tracker, null, null, fieldIdOrName, context);
    }

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/newItem", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemEditingContext initializeNewProjectTrackerItem(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName)
			throws IllegalArgumentException, AccessRightsException {
	    UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
        // The attribute is set before delegating and holds the tracker's numeric ID, not the name
        // or ID from the path. This way the editing-context URL is the same whichever project or
        // tracker form the caller used.
        request.setAttribute("TrackerItemEditingContextURL", "/tracker/" + tracker.getId() + "/newItem");
        return initializeNewTrackerItem(request, user, tracker, null);
	}
	
	/**
	 * Returns the possible values of a reference field of a specific TrackerItem with data source specified by a project ID, Tracker ID, and the Field ID.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.GET)
	@ResponseView
	public List<NamedDto> getNewProjectTrackerItemFieldChoiceOptions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter
	) throws AccessRightsException {
		// Reusing the public new-item handler also repeats its request attribute side effect. Each
		// options call builds a new editing context; nothing is cached between calls.
		TrackerItemEditingContext context = initializeNewProjectTrackerItem(request, projIdOrName, trackerIdOrName);
		return getTrackerItemFieldChoiceOptions(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, filter);
	}
	
	/**
	 * Returns the possible values of a reference field of a specific TrackerItem with data source specified by a project ID, Tracker ID, and the Field ID.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.POST)
	@ResponseView
	public List<?> getPossibleNewProjectTrackerItemFieldValues(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto dependsOn
	) throws AccessRightsException {
		// The item, tracker and transition come from a freshly initialised new item. The posted
		// dependsOn values are passed separately, so the options can depend on what the user has
		// typed so far.
		TrackerItemEditingContext context = initializeNewProjectTrackerItem(request, projIdOrName, trackerIdOrName);
		return getPossibleTrackerItemFieldValues(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, dependsOn);
	}

	/**
	 * Returns the outline of the tracker's items
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/outline", method = RequestMethod.GET)
	@ResponseView("TrackerOutline")
	public List<OutlineNode> getProjectTrackerOutline(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
	        @RequestParam(value = "paragraph", required = false) Boolean paragraph,
	        @RequestParam(value = "flat", required = false) Boolean flat,
	        @RequestParam(value = "depth", required = false) Integer depth) {
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		// A missing paragraph or flat parameter counts as false. depth may be null.
		return getTrackerOutline(tracker, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
	}

	/**
	 * An alias for all closed and opened items' count
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemStatsDto getProjectTrackerItemStats(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName) {
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		return getTrackerItemStats(request, tracker, false);
	}

	/**
	 * An alias for all closed and opened items
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectTrackerItems(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen) {
		// This matches the tracker-ID alias: it always returns page 1 with a page size of 500.
		return getProjectTrackerItemsPage(request, projIdOrName, trackerIdOrName, 1, 500, status, newerThen);
	}

	/**
	 * An alias for all closed and opened items
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectTrackerItemsPage(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		// This shares the paging helper with the tracker-ID route, so both forms page the same
		// way.
		return getTrackerItemsPage(request, tracker, status, newerThen, pageNo, pageSize);
	}

	/**
	 * A helper method to call dynamic finder.
	 *
	 * @param criteria is merged into the WHERE parts with AND operator.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/items/and/{criteria}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> findProjectTrackerItemsByAndCriteria(HttpServletRequest request,
																	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
																	   @MatrixVariable(pathVar = "criteria") Map<String, List<String>> criteria,
																	   @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
																	   @RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		// This is the project/tracker form of the AND-only search, with the OR side null.
		return findTrackerItemsByFilters(request, tracker, criteria, null, newerThen, pageNo, pageSize);
	}

	/**
	 * A helper method to call dynamic finder.
	 *
	 * @param criteria is merged into the WHERE parts with OR operator.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/items/or/{criteria}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> findProjectTrackerItemsByOrCriteria(HttpServletRequest request,
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
																  @MatrixVariable(pathVar = "criteria") Map<String, List<String>> criteria,
																  @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
																  @RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		// This is the project/tracker form of the OR-only search, with the AND side null.
		return findTrackerItemsByFilters(request, tracker, null, criteria, newerThen, pageNo, pageSize);
	}

	/**
	 * A helper method to call dynamic finder.
	 *
	 * @param andCriteria is merged into the WHERE parts with AND operator.
	 * @param orCriteria is merged into the WHERE parts with OR operator.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/items/and/{andCriteria}/or/{orCriteria}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> findProjectTrackerItemsByCriteria(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@MatrixVariable(pathVar = "andCriteria") Map<String, List<String>> andCriteria,
			@MatrixVariable(pathVar = "orCriteria") Map<String, List<String>> orCriteria, @PathVariable("pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "newerThen", required = false) String newerThen) {
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		return findTrackerItemsByFilters(request, tracker, andCriteria, orCriteria, newerThen, pageNo, pageSize);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/view/{viewIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getProjectTrackerViewItems(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("viewIdOrName") String viewIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		TrackerViewDto view = trackerController.getTrackerView(request, tracker, viewIdOrName);
		// This is unpaged, like the tracker-ID variant. Use the /page/{pageNo} route to bound the
		// result size.
		return trackerItemManager.findByTrackerAndView(user, tracker, view);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/view/{viewIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectTrackerViewItemsPage(HttpServletRequest request, 
	        @PathVariable("projIdOrName") String projIdOrName, @PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("viewIdOrName") String viewIdOrName,
			@PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		TrackerViewDto view = trackerController.getTrackerView(request, tracker, viewIdOrName);
		PaginatedDtoList<TrackerItemDto> result = trackerItemManager.findByTrackerAndView(user, tracker, view,
				new PaginatedDtoList<>(pageNo, pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
		return result;
	}
	
	/**
	 * Returns the possible values of a reference field
	 * with data source specified by a category ID, and the Field ID
	 */
	@RequestMapping(value = "/category/{categoryId}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
	@ResponseView
	public List<NamedDto> getCategoryFieldChoiceOptions(HttpServletRequest request,
			@PathVariable("categoryId") Integer categoryId, @PathVariable("fieldIdOrName") String fieldIdOrName,
			@RequestParam(value = "filter", required = false) String filter
	) throws AccessRightsException {
		// A category is looked up by the tracker controller as a TrackerDto, so the same
		// field-options helper serves categories and trackers alike.
		TrackerDto category = trackerController.getCategory(request, categoryId);
		return getTrackerItemFieldChoiceOptions(request, category, null, null, fieldIdOrName, filter);
	}

}

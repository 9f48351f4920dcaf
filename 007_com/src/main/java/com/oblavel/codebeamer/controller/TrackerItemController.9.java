package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This is a REST controller for tracker item listings and per-user item statistics. Most routes
 * resolve a subject user and an optional project, tracker or category, then delegate to one of
 * three shared helpers: stats, list or paged list.
 */
@Controller
public class TrackerItemController extends AbstractJsonController {
	/**
	 * Used to resolve the userIdOrName path segment into the subject user whose items are
	 * reported.
	 */
	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	/**
	 * Used to resolve project, tracker, category and view path segments into DTOs before querying.
	 */
	@Autowired
	private TrackerController trackerController;

	/**
	 * Used only by the category view paging route. The other routes go through the shared helpers.
	 */
	@Autowired
	private TrackerItemManager trackerItemManager;

	@RequestMapping(value = { "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName}/items/page/{pageNo}" }, method = { RequestMethod.GET })
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectCategoryViewItemsPage(HttpServletRequest request,
																			@PathVariable("projIdOrName") String projIdOrName,
																			@PathVariable("categoryIdOrName") String categoryIdOrName,
																			@PathVariable("viewIdOrName") String viewIdOrName,
																			@PathVariable("pageNo") int pageNo,
																			@RequestParam(value = "pagesize", required = false) Integer pageSize) {
		// This is the caller making the request, not a user named in the path. It is passed to the
		// manager along with the category and view.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto category = trackerController.getProjectCategory(request, projIdOrName, categoryIdOrName);
		// The view is looked up relative to the category resolved on the line before, so the
		// category lookup has to run first.
		TrackerViewDto view = trackerController.getTrackerView(request, category, viewIdOrName);

		// Clamp the requested page size to 1..500, default 100
		final int maxPageSize = 500;
		// pagesize is an Integer, so an absent parameter arrives as null and falls to the default
		// of 100. Otherwise the value is clamped, for example 0 becomes 1, -7 becomes 1, 250 stays
		// 250 and 1000 becomes 500.
		pageSize = (pageSize != null) ? Math.max(1, Math.min(pageSize.intValue(), maxPageSize)) : 100;

		// pageNo is passed on exactly as it came from the path. This method does no range check on
		// it, unlike the clamp applied to the page size above.
		PaginatedDtoList<TrackerItemDto> result = trackerItemManager.findByTrackerAndView(user, category, view, new PaginatedDtoList<TrackerItemDto>(pageNo, pageSize, null, 0));
		return result;
	}

	@RequestMapping(value = "/user/{userIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getUserItemStats(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName,
														  @RequestParam(value = "role", required = false) String role,
														  @RequestParam(value = "type", required = false) String type,
														  @RequestParam(value = "status", required = false) String status,
														  @RequestParam(value = "newerThen", required = false) String newerThen,
														  @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// This is the unscoped form: project and tracker are both null, so only the role, type,
		// status, newerThen and onlyDirect filters narrow the result.
		return getUserItemStats(request, subject, null, null, role, type, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetails")
	public List<TrackerItemDto> getUserItems(HttpServletRequest request,
												  @PathVariable("userIdOrName") String userIdOrName,
												  @RequestParam(value = "role", required = false) String role,
												  @RequestParam(value = "type", required = false) String type,
												  @RequestParam(value = "status", required = false) String status,
												  @RequestParam(value = "newerThen", required = false) String newerThen,
												  @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// This is the unscoped list that matches the summary route above, with the same null
		// project and tracker.
		return getUserItems(request, subject, null, null, role, type, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetailsPage")
	public PaginatedDtoList<TrackerItemDto> getUserItemsPage(HttpServletRequest request,
															 @PathVariable("userIdOrName") String userIdOrName,
															 @PathVariable("pageNo") int pageNo,
															 @RequestParam(value = "pagesize", required = false) Integer pageSize,
															 @RequestParam(value = "role", required = false) String role,
															 @RequestParam(value = "type", required = false) String type,
															 @RequestParam(value = "status", required = false) String status,
															 @RequestParam(value = "newerThen", required = false) String newerThen,
															 @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// This is the unscoped paged list. pageSize may be null here because the pagesize
		// parameter is optional.
		return getUserItemsPage(request, subject, null, null, role, type, status, newerThen, onlyDirect, pageNo, pageSize);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/item/summary", method = RequestMethod.GET)
	@ResponseView("UserItemStatsPerProject")
	public Set<Map.Entry<ProjectDto, Map<String, UserItemStatsDto>>> getUserItemStatsPerProject(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName,
																								@RequestParam(value = "role", required = false) String role,
																								@RequestParam(value = "type", required = false) String type,
																								@RequestParam(value = "status", required = false) String status,
																								@RequestParam(value = "newerThen", required = false) String newerThen,
																								@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// The per-project map is exposed as its entry set, so the response is a set of (project,
		// stats-by-key) pairs rendered by the UserItemStatsPerProject view.
		return getUserItemStatsByProjectAndField(request, subject, role, type, status, newerThen, onlyDirect).entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getUserProjectItemStats(HttpServletRequest request,
																 @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName,
																 @RequestParam(value = "role", required = false) String role,
																 @RequestParam(value = "type", required = false) String type,
																 @RequestParam(value = "status", required = false) String status,
																 @RequestParam(value = "newerThen", required = false) String newerThen,
																 @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// Project scope is passed as the raw id-or-name string in the project slot, with the
		// tracker slot null. This is the reverse of the tracker routes, where the project is null.
		return getUserItemStats(request, subject, projIdOrName, null, role, type, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetails")
	public List<TrackerItemDto> getUserProjectItems(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName,
													  @RequestParam(value = "role", required = false) String role,
													  @RequestParam(value = "type", required = false) String type,
													  @RequestParam(value = "status", required = false) String status,
													  @RequestParam(value = "newerThen", required = false) String newerThen,
													  @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// This uses the same project scoping as the project summary route. Here type is forwarded
		// because project routes accept it.
		return getUserItems(request, subject, projIdOrName, null, role, type, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetailsPage")
	public PaginatedDtoList<TrackerItemDto> getUserProjectItemsPage(HttpServletRequest request,
																	@PathVariable("userIdOrName") String userIdOrName,
																	@PathVariable("projIdOrName") String projIdOrName,
																	@PathVariable("pageNo") int pageNo,
																	@RequestParam(value = "pagesize", required = false) Integer pageSize,
																	@RequestParam(value = "role", required = false) String role,
																	@RequestParam(value = "type", required = false) String type,
																	@RequestParam(value = "status", required = false) String status,
																	@RequestParam(value = "newerThen", required = false) String newerThen,
																	@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// Project-scoped paged list. pageNo and pageSize go to the helper unchanged.
		return getUserItemsPage(request, subject, projIdOrName, null, role, type, status, newerThen, onlyDirect, pageNo, pageSize);
	}

	@RequestMapping(value = "/user/{userIdOrName}/tracker/{trackerId}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getUserTrackerItemStats(HttpServletRequest request,
																 @PathVariable("userIdOrName") String userIdOrName, @PathVariable("trackerId") Integer trackerId,
																 @RequestParam(value = "role", required = false) String role,
																 @RequestParam(value = "status", required = false) String status,
																 @RequestParam(value = "newerThen", required = false) String newerThen,
																 @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// When a single tracker fixes the scope, type is passed as null and the project argument
		// is null. Tracker-scoped routes take no type request parameter at all.
		return getUserItemStats(request, subject, null, tracker, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/tracker/{trackerId}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getUserTrackerItems(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName,
													@PathVariable("trackerId") Integer trackerId,
													@RequestParam(value = "role", required = false) String role,
													@RequestParam(value = "status", required = false) String status,
													@RequestParam(value = "newerThen", required = false) String newerThen,
													@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// This uses the same scoping as the tracker summary route: no project and no type, and the
		// resolved tracker carries the scope.
		return getUserItems(request, subject, null, tracker, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/tracker/{trackerId}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getUserTrackerItemsPage(HttpServletRequest request,
																	@PathVariable("userIdOrName") String userIdOrName,
																	@PathVariable("trackerId") Integer trackerId,
																	@PathVariable("pageNo") int pageNo,
																	@RequestParam(value = "pagesize", required = false) Integer pageSize,
																	@RequestParam(value = "role", required = false) String role,
																	@RequestParam(value = "status", required = false) String status,
																	@RequestParam(value = "newerThen", required = false) String newerThen,
																	@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// Paged variant of the tracker item list. pageNo and pageSize are forwarded unchanged to
		// the shared paging helper. The 1..500 clamp used by the category view route is not
		// applied in this method.
		return getUserItemsPage(request, subject, null, tracker, role, null, status, newerThen, onlyDirect, pageNo, pageSize);
	}

	@RequestMapping(value = "/user/{userIdOrName}/category/{categoryId}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getUserCategoryItemStats(HttpServletRequest request,
																  @PathVariable("userIdOrName") String userIdOrName, @PathVariable("categoryId") Integer categoryId,
																  @RequestParam(value = "role", required = false) String role,
																  @RequestParam(value = "status", required = false) String status,
																  @RequestParam(value = "newerThen", required = false) String newerThen,
																  @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// The category is resolved by numeric id alone. The project/category routes further down
		// resolve it by project plus id or name instead.
		TrackerDto category = trackerController.getCategory(request, categoryId);
		// A category is passed in the same tracker slot that a plain tracker uses, again with no
		// project and no type.
		return getUserItemStats(request, subject, null, category, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/category/{categoryId}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getUserCategoryItems(HttpServletRequest request,
													 @PathVariable("userIdOrName") String userIdOrName, @PathVariable("categoryId") Integer categoryId,
													 @RequestParam(value = "role", required = false) String role,
													 @RequestParam(value = "status", required = false) String status,
													 @RequestParam(value = "newerThen", required = false) String newerThen,
													 @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto category = trackerController.getCategory(request, categoryId);
		return getUserItems(request, subject, null, category, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/category/{categoryId}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getUserCategoryItemsPage(HttpServletRequest request,
																	 @PathVariable("userIdOrName") String userIdOrName,
																	 @PathVariable("categoryId") Integer categoryId,
																	 @PathVariable("pageNo") int pageNo,
																	 @RequestParam(value = "pagesize", required = false) Integer pageSize,
																	 @RequestParam(value = "role", required = false) String role,
																	 @RequestParam(value = "status", required = false) String status,
																	 @RequestParam(value = "newerThen", required = false) String newerThen,
																	 @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto category = trackerController.getCategory(request, categoryId);
		return getUserItemsPage(request, subject, null, category, role, null, status, newerThen, onlyDirect, pageNo, pageSize);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getUserProjectTrackerItemStats(HttpServletRequest request,
																		@PathVariable("userIdOrName") String userIdOrName,
																		@PathVariable("projIdOrName") String projIdOrName,
																		@PathVariable("trackerIdOrName") String trackerIdOrName,
																		@RequestParam(value = "role", required = false) String role,
																		@RequestParam(value = "status", required = false) String status,
																		@RequestParam(value = "newerThen", required = false) String newerThen,
																		@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// The tracker is resolved within the named project. Once resolved it is passed in the
		// tracker slot, and the project slot stays null.
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		return getUserItemStats(request, subject, null, tracker, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getUserProjectTrackerItems(HttpServletRequest request,
														   @PathVariable("userIdOrName") String userIdOrName,
														   @PathVariable("projIdOrName") String projIdOrName,
														   @PathVariable("trackerIdOrName") String trackerIdOrName,
														   @RequestParam(value = "role", required = false) String role,
														   @RequestParam(value = "status", required = false) String status,
														   @RequestParam(value = "newerThen", required = false) String newerThen,
														   @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		return getUserItems(request, subject, null, tracker, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getUserProjectTrackerItemsPage(HttpServletRequest request,
																		   @PathVariable("userIdOrName") String userIdOrName,
																		   @PathVariable("projIdOrName") String projIdOrName,
																		   @PathVariable("trackerIdOrName") String trackerIdOrName,
																		   @PathVariable("pageNo") int pageNo,
																		   @RequestParam(value = "pagesize", required = false) Integer pageSize,
																		   @RequestParam(value = "role", required = false) String role,
																		   @RequestParam(value = "status", required = false) String status,
																		   @RequestParam(value = "newerThen", required = false) String newerThen,
																		   @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		return getUserItemsPage(request, subject, null, tracker, role, null, status, newerThen, onlyDirect, pageNo, pageSize);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getUserProjectCategoryItemStats(HttpServletRequest request,
																		 @PathVariable("userIdOrName") String userIdOrName,
																		 @PathVariable("projIdOrName") String projIdOrName,
																		 @PathVariable("categoryIdOrName") String categoryIdOrName,
																		 @RequestParam(value = "role", required = false) String role,
																		 @RequestParam(value = "status", required = false) String status,
																		 @RequestParam(value = "newerThen", required = false) String newerThen,
																		 @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// The category is resolved within the named project and then treated like any other
		// tracker argument, with project and type null.
		TrackerDto category = trackerController.getProjectCategory(request, projIdOrName, categoryIdOrName);
		return getUserItemStats(request, subject, null, category, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getUserProjectCategoryItems(HttpServletRequest request,
															@PathVariable("userIdOrName") String userIdOrName,
															@PathVariable("projIdOrName") String projIdOrName,
															@PathVariable("categoryIdOrName") String categoryIdOrName,
															@RequestParam(value = "role", required = false) String role,
															@RequestParam(value = "status", required = false) String status,
															@RequestParam(value = "newerThen", required = false) String newerThen,
															@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto category = trackerController.getProjectCategory(request, projIdOrName, categoryIdOrName);
		return getUserItems(request, subject, null, category, role, null, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getUserProjectCategoryItemsPage(HttpServletRequest request,
																		   @PathVariable("userIdOrName") String userIdOrName,
																		   @PathVariable("projIdOrName") String projIdOrName,
																		   @PathVariable("categoryIdOrName") String categoryIdOrName,
																		   @PathVariable("pageNo") int pageNo,
																		   @RequestParam(value = "pagesize", required = false) Integer pageSize,
																		   @RequestParam(value = "role", required = false) String role,
																		   @RequestParam(value = "status", required = false) String status,
																		   @RequestParam(value = "newerThen", required = false) String newerThen,
																		   @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		TrackerDto category = trackerController.getProjectCategory(request, projIdOrName, categoryIdOrName);
		return getUserItemsPage(request, subject, null, category, role, null, status, newerThen, onlyDirect, pageNo, pageSize);
	}

	@RequestMapping(value = "/tracker/{trackerId}/user/{userIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getTrackerUserItemStats(HttpServletRequest request,
																 @PathVariable("trackerId") Integer trackerId, @PathVariable("userIdOrName") String userIdOrName,
																 @RequestParam(value = "role", required = false) String role,
																 @RequestParam(value = "status", required = false) String status,
																 @RequestParam(value = "newerThen", required = false) String newerThen,
																 @RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		// This is an alias route with tracker and user swapped in the path. It forwards to
		// getUserTrackerItemStats with the arguments put back in that method's order (userIdOrName
		// before trackerId). Keep the two in step if either signature changes.
		return getUserTrackerItemStats(request, userIdOrName, trackerId, role, status, newerThen, onlyDirect);
	}

}

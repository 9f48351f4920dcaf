package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorResults;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerItemController extends AbstractJsonController {

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private UserSelectorController userSelectorController;

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	@RequestMapping(value = "/tracker/{trackerId}/user/{userIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getTrackerUserItems(HttpServletRequest request,
			@PathVariable(value = "trackerId") Integer trackerId,
			@PathVariable(value = "userIdOrName") String userIdOrName, @RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		// Optional parameters, including onlyDirect, arrive as null when absent and are passed on
		// unchanged; any defaulting happens in the delegate.
		return getUserTrackerItems(request, userIdOrName, trackerId, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/tracker/{trackerId}/user/{userIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getTrackerUserItemsPage(HttpServletRequest request,
			@PathVariable(value = "trackerId") Integer trackerId, @PathVariable(value = "userIdOrName") String userIdOrName,
			@PathVariable(value = "pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		// pageSize may be null when the pagesize parameter is omitted.
		return getUserTrackerItemsPage(request, userIdOrName, trackerId, pageNo, pageSize, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/category/{categoryId}/user/{userIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getCategoryUserItemStats(HttpServletRequest request,
			@PathVariable(value = "categoryId") Integer categoryId, @PathVariable(value = "userIdOrName") String userIdOrName,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserCategoryItemStats(request, userIdOrName, categoryId, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/category/{categoryId}/user/{userIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getCategoryUserItems(HttpServletRequest request,
			@PathVariable(value = "categoryId") Integer categoryId, @PathVariable(value = "userIdOrName") String userIdOrName,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserCategoryItems(request, userIdOrName, categoryId, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/category/{categoryId}/user/{userIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getCategoryUserItemsPage(HttpServletRequest request,
			@PathVariable(value = "categoryId") Integer categoryId, @PathVariable(value = "userIdOrName") String userIdOrName,
			@PathVariable(value = "pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserCategoryItemsPage(request, userIdOrName, categoryId, pageNo, pageSize, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getProjectUserItemStats(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName, @PathVariable(value = "userIdOrName") String userIdOrName,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserProjectItemStats(request, userIdOrName, projIdOrName, role, type, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetails")
	public List<TrackerItemDto> getProjectUserItems(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName, @PathVariable(value = "userIdOrName") String userIdOrName,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		// The user is resolved here, unlike the other endpoints, because getUserItems takes a
		// UserDto rather than the raw id or name.
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// A null is passed for the tracker argument, so items are gathered across the whole
		// project; type narrows them instead.
		return getUserItems(request, subject, projIdOrName, null, role, type, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetailsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectUserItemsPage(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName, @PathVariable(value = "userIdOrName") String userIdOrName,
			@PathVariable(value = "pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// Same as the list endpoint, but paged; pageNo and pageSize pass through unchecked, and
		// pageSize may be null.
		return getUserItemsPage(request, subject, projIdOrName, null, role, type, status, newerThen, onlyDirect, pageNo, pageSize);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/user/{userIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getProjectTrackerUserItemStats(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName,
			@PathVariable(value = "trackerIdOrName") String trackerIdOrName,
			@PathVariable(value = "userIdOrName") String userIdOrName, @RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserProjectTrackerItemStats(request, userIdOrName, projIdOrName, trackerIdOrName, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/user/{userIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getProjectTrackerUserItems(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName,
			@PathVariable(value = "trackerIdOrName") String trackerIdOrName,
			@PathVariable(value = "userIdOrName") String userIdOrName, @RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserProjectTrackerItems(request, userIdOrName, projIdOrName, trackerIdOrName, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/user/{userIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectTrackerUserItemsPage(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName,
			@PathVariable(value = "trackerIdOrName") String trackerIdOrName,
			@PathVariable(value = "userIdOrName") String userIdOrName, @PathVariable(value = "pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserProjectTrackerItemsPage(request, userIdOrName, projIdOrName, trackerIdOrName, pageNo, pageSize, role, status,
				newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/user/{userIdOrName}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserItemStatsDto> getProjectCategoryUserItemStats(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName,
			@PathVariable(value = "categoryIdOrName") String categoryIdOrName,
			@PathVariable(value = "userIdOrName") String userIdOrName, @RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserProjectCategoryItemStats(request, userIdOrName, projIdOrName, categoryIdOrName, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/user/{userIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getProjectCategoryUserItems(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName,
			@PathVariable(value = "categoryIdOrName") String categoryIdOrName,
			@PathVariable(value = "userIdOrName") String userIdOrName, @RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserProjectCategoryItems(request, userIdOrName, projIdOrName, categoryIdOrName, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/user/{userIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectCategoryUserItemsPage(HttpServletRequest request,
			@PathVariable(value = "projIdOrName") String projIdOrName,
			@PathVariable(value = "categoryIdOrName") String categoryIdOrName,
			@PathVariable(value = "userIdOrName") String userIdOrName, @PathVariable(value = "pageNo") int pageNo,
			@RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		return getUserProjectCategoryItemsPage(request, userIdOrName, projIdOrName, categoryIdOrName, pageNo, pageSize, role, status,
				newerThen, onlyDirect);
	}

	@RequestMapping(value = "/trackers/ajax/getClipboardStatus.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getClipboardStatus(HttpServletRequest request) throws Exception {
		// This reads only the request's clipboard state and never changes it.
		boolean empty = Clipboard.isEmpty(request);
		// The cast makes singletonMap infer Map<String, Object>, matching the return type. The
		// boolean is autoboxed.
		return Collections.singletonMap("empty", (Object)empty);
	}

	public TrackerItemEditingContext initializeNewTrackerItem(HttpServletRequest request, UserDto user, TrackerDto tracker,
			TrackerItemDto parent) throws IllegalArgumentException, AccessRightsException {
		// The permission check runs before any item is built, so a refused user never triggers
		// initialization.
		if (!trackerItemManager.canCreateNewItem(request, user, tracker)) {
			throw new AccessRightsException("User cannot create items in tracker " + tracker);
		}

		// The parent may be null for a top-level item. The tracker, parent and submitter are set
		// before initialization so that the manager sees them while filling defaults.
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setParent(parent);
		item.setSubmitter(user);
		return trackerItemManager.initializeNewItem(request, user, item, true);
	}

	public List<?> getPossibleTrackerItemFieldValues(final HttpServletRequest request, final TrackerDto tracker,
			final TrackerItemDto item, final WorkflowTransitionDto transition, final String fieldIdOrName,
			final TrackerItemDto context) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// The layout is chosen in a fixed order: the transition layout first, then the item's own
		// layout, then the tracker's basic layout for a new item. The field is resolved against
		// that layout, so changing the order changes which field definition and access rules
		// apply.
		TrackerLayoutDto layout = transition != null ? resolver.getTransitionLayout(tracker.getId(), transition) : item != null ? resolver.getItemLayout(item) : resolver.getBasicLayout(tracker.getId());
		TrackerLayoutLabelDto field = trackerController.getTrackerField(request, tracker, layout, fieldIdOrName);
		// Access is checked only for an existing item. With no item, anyone who can reach this
		// method gets the values for the resolved layout.
		if (item != null && !resolver.hasAccess(item, layout, field, 3)) {
			throw new AccessRightsException("User has no permission to edit field:" + field + ", so querying possible values is also not possible!");
		}
		// A field whose dependsOn resolves to a field in this layout takes its values from the
		// manager, which sees the dependent values. The context item is used when given, so
		// callers can pass unsaved edits; otherwise the stored item is used.
		TrackerLayoutLabelDto dependsOn = layout.getField(field.getDependsOn());
		if (dependsOn != null) { // complex dependency with a dependent field
			return trackerItemManager.getPossibleTrackerItemFieldValues(user, tracker, layout, context != null ? context : item, field);
		} else {
			// Without a dependency, this delegates with a null filter, so every option is
			// returned. The delegate resolves the layout and field again and repeats its own
			// access check, which may throw AccessRightsException.
			return getTrackerItemFieldChoiceOptions(request, tracker, item, transition, fieldIdOrName, null);
		}
	}

	public List<NamedDto> getTrackerItemFieldChoiceOptions(final HttpServletRequest request, final TrackerDto tracker,
			final TrackerItemDto item, final WorkflowTransitionDto transition, final String fieldIdOrName, String filter)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = transition != null ? resolver.getTransitionLayout(tracker.getId(), transition) : item != null ? resolver.getItemLayout(item) : resolver.getBasicLayout(tracker.getId());
		TrackerLayoutLabelDto field = trackerController.getTrackerField(request, tracker, layout, fieldIdOrName);

		// This default is an immutable empty list, returned whenever no branch finds candidates.
		// Callers must not add to the returned list without copying it first.
		List<NamedDto> result = Collections.emptyList();

		// The && binds tighter than ||, so the access check is skipped only when both item and
		// transition are null, which means a new item on the basic layout. A transition with a
		// null item still goes through hasAccess, with a null item.
		if (item == null && transition == null || resolver.hasAccess(item, layout, field, 3)) {
			// trimToNull turns a blank or whitespace-only filter into null, so it is handled the
			// same as no filter at all.
			filter = StringUtils.trimToNull(filter);
			// Gathering the reference values (users and roles)
			if (field.isUserReferenceField()) {
				UserSelectorCommand command = new UserSelectorCommand();
				command.setTracker_id(tracker.getId());
				// For a new item the task id is null, so the selector works from the tracker and
				// field alone.
				command.setTask_id(item != null ? item.getId() : null);
				command.setLabelId(field.getId());
				// Candidates are limited to users and roles with permissions on this tracker.
				command.setOnlyUsersAndRolesWithPermissionsOnTracker(true);
				command.setMemberType(field.getMemberType());
				// override status with transition
				if (transition != null) {
					command.setTransition_id(transition.getId());
				} else if (item != null && item.getStatus() != null) {
					command.setStatus_id(item.getStatus().getId());
				}
				UserSelectorResults results = userSelectorController.getResults(user, request.getLocale(), command);
				// Roles are offered only when the command allows role selection; otherwise they
				// are dropped even if results hold some. Null sets from the selector are replaced
				// by empty ones, so the sizes below are always safe to read.
				Set<RoleDto> roles = (command.isAllowRoleSelection() && results.getRoles() != null) ? results.getRoles() : Collections.EMPTY_SET;
				Set<UserDto> users = (results.getUsers() != null) ? results.getUsers() : Collections.EMPTY_SET;
				// Roles are added before users, so roles always come first in the result. The
				// capacity is the combined count before filtering.
				result = new ArrayList<NamedDto>(roles.size() + users.size());
				addCandidates(result, roles, filter, request.getLocale());
				addCandidates(result, users, filter, request.getLocale());
			} else if (field.isDynamicChoice()) {
				// A non-blank field filter takes priority over the reference filters. When the
				// decoded list is null or empty, the result stays empty rather than falling back
				// to the reference filters.
				if (StringUtils.isNotBlank(field.getFilter())) {
					List<? extends NamedDto> filterList = resolver.decodeChoiceValues(field, field.getFilter());
					if (filterList != null && filterList.size() > 0) {
						result = new ArrayList<NamedDto>(filterList.size());
						this.addCandidates(result, filterList, filter, request.getLocale());
					}
				} else {
					// Without a filter, the dynamic choice values come from evaluating the field's
					// reference filters for the current user.
					List<? extends ReferableDto> possibleReferences = entityReferenceManager.evaluate(user, field.getReferenceFilters());
					if (possibleReferences != null && possibleReferences.size() > 0) {
						result = new ArrayList<NamedDto>(possibleReferences.size());
						this.addCandidates(result, possibleReferences, filter, request.getLocale());
					}
				}
			} else if (field.isChoiceField()) {
				// Choice fields follow the same rule: explicit filter values, if present, replace
				// the tracker's configured options entirely.
				if (StringUtils.isNotBlank(field.getFilter())) {
					List<? extends NamedDto> filterList = resolver.decodeChoiceValues(field, field.getFilter());
					if (filterList != null && filterList.size() > 0) {
						result = new ArrayList<NamedDto>(filterList.size());
						this.addCandidates(result, filterList, filter, request.getLocale());
					}
				} else {
					Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker,	field.getId());
					if (optionMap != null && optionMap.size() > 0) {
						// Only entries with Integer keys become candidates, so the capacity is a
						// guess that about half the map qualifies. For example, 10 entries gives
						// an initial capacity of 5. It is only a sizing hint, and the list grows
						// if more keys are Integers.
						result = new ArrayList<NamedDto>(optionMap.size() / 2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
							// Entries with keys of any other type are ignored, so each option is
							// added at most once for its Integer key.
							if (entry.getKey() instanceof Integer) {
								addCandidate(result, entry.getValue(), filter, request.getLocale());
							}
						}
					}
				}
			}
		} else {
			// This is reached only when there is an item or a transition and hasAccess refused, so
			// the caller learns of the missing edit permission rather than receiving an empty
			// list.
			throw new AccessRightsException("User has no permission to edit field:" + field + ", so querying possible values is also not possible!");
		}
		return result;
	}

	/**
	 * Adds the named candidates to the result if the filter matches
	 */
	protected void addCandidates(final List<NamedDto> result, final Collection<?> candidates, final String filter, final Locale locale) {
		// A null or empty collection adds nothing. Entries that are not NamedDto are skipped
		// silently, which is why the reference lists from the manager can be passed in directly.
		if (candidates != null && candidates.size() > 0) {
			for (Object object : candidates) {
				if (object instanceof NamedDto) {
					addCandidate(result, (NamedDto)object, filter, locale);
				}
			}
		}
	}

}

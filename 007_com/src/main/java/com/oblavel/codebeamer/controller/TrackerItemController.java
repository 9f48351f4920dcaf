package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.MassCreateException;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.TrackerItemcontrollerSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.tracker.BaselineCreationData;
import com.oblavel.codebeamer.controller.tracker.BaselineCreationDataParser;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.datatransfer.Transferable;
import com.oblavel.codebeamer.event.impl.BaselineCreator;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemCopyOpts;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DefaultRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowActionDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReferringIssueStats;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TestResultContextDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewSpecification;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorResults;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerTreeTableLayoutDecorator;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.arquillian.smart.testing.parser.junit.JUnitTestResultParser;
import org.arquillian.smart.testing.spi.TestResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.MatrixVariable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.util.WebUtils;

/**
 * CRUD operations and properties of tracker items
 * <p>
 * REST API Controller for {@link TrackerItemDto}s.
 * <p>
 * This is a REST controller for tracker item listings and per-user item statistics. Most routes
 * resolve a subject user and an optional project, tracker or category, then delegate to one of
 * three shared helpers: stats, list or paged list.
 */
@Controller
@SuppressWarnings("ucd")
public class TrackerItemController extends AbstractJsonController {

	/**
	 * Shared class logger; getLogger hands it to the base controller, and the test result upload
	 * and field mapping code log skipped or failed input through it instead of failing the whole
	 * request.
	 */
	private static Logger logger = Logger.getLogger(TrackerItemController.class);

	/**
	 * Upper bound on the children rendered by getTrackerItemChildrenTable; when the page holds
	 * more rows the list is cut to this many and the view is given the tooManyChildren and
	 * itemLink attributes to point at the full children tab.
	 */
	private static final int SIZE_OF_SUBITEMS = 300;

	/**
	 * Maps English role words to the built-in member field ids for getFieldIds, which falls back
	 * to it when a role token is neither a number nor a known property name. Being a TreeMap it is
	 * scanned in sorted key order, which decides prefix matches: "Sup" skips "Submitted by" and
	 * lands on "Supervisor", while "Su" stops at "Submitted by" first.
	 */
	private static final Map<String, Integer> defaultRoleFields = new TreeMap<String, Integer>();

	/**
	 * View type id under which getReminderPredicate stores and looks up each user's reminder view;
	 * assigned exactly once in the static block below.
	 */
	public static final Integer REMINDER_PREDICATE_TYPE;
	/**
	 * Name of the reminder view; getReminderPredicate spells the same name as a literal instead of
	 * using this constant, so both must stay identical for existing views to be found.
	 */
	public static final String REMINDER_PREDICATE_NAME = "Reminder";
	/**
	 * Reminder units offered to clients as id and display name pairs, built from the escalation
	 * rule constants that calculateDueDate branches on when it converts an offset into a due date.
	 */
	public static final List<ReadOnlyNamedDto> REMINDER_UNITS;

	static {
		// Three spellings each for the submitter, the assignee and the supervisor field; the map
		// itself is case-sensitive, but getFieldIds compares tokens against these keys ignoring
		// case.
		defaultRoleFields.put("Created by", TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
		defaultRoleFields.put("Submitted by", TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
		defaultRoleFields.put("Submitter", TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
		defaultRoleFields.put("Assigned", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		defaultRoleFields.put("Assigned to", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		defaultRoleFields.put("Assignees", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		defaultRoleFields.put("Owner", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		defaultRoleFields.put("Supervisor", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		defaultRoleFields.put("Supervisors", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);

		REMINDER_PREDICATE_TYPE = 3;
		// Wrapped as unmodifiable so the shared static list cannot be altered by any caller;
		// supporting another unit means adding an entry here.
		REMINDER_UNITS = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto[] {
				new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.DAYS, "days"),
				new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.HOURS, "hours"),
				new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.MINUTES, "minutes") }));
	}

	/**
	 * Resolves user path segments given as id or name for the user routes, and authenticates the
	 * signature password submitted with an AJAX review vote.
	 */
	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	/**
	 * Supplies the user and role candidates for user reference fields in
	 * getTrackerItemFieldChoiceOptions.
	 */
	@Autowired
	private UserSelectorController userSelectorController;

	/**
	 * Resolves trackers, categories, project trackers, views and fields by id or name, and
	 * supplies the updatable fields and field update decoding used by the mass edit handlers.
	 */
	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Carries most writes and workflow work: create, update, remove, lock, copy, move, applying
	 * field updates and finding transitions.
	 */
	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private TrackerViewDao trackerViewDao;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;

	/**
	 * Persists the item reminders created, updated and deleted by crudReminder.
	 */
	@Autowired
	private TrackerItemEscalationDao trackerItemEscalationDao;

	/**
	 * Stores review votes, review configurations and review statistics for all review routes.
	 */
	@Autowired
	private TrackerItemReviewDao trackerItemReviewDao;

	@Autowired
	private WorkflowActionDao workflowActionDao;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * Creates the baseline artifact after a mass edit when the request body asks for one.
	 */
	@Autowired
	private ArtifactController artifactController;

	@Autowired
	private ArtifactControllerSupport artifactControllerSupport;

	/**
	 * Turns the "baseline" part of a mass-edit body into BaselineCreationData before the update
	 * transaction starts.
	 */
	@Autowired
	private BaselineCreationDataParser baselineCreationDataParser;

	/**
	 * Receives the parsed test results of an xUnit upload in batches, together with the request
	 * and the test result context parsed from the upload parameters.
	 */
	@Autowired
	private XUnitUploader xUnitUploader;

	/**
	 * Unpacks the uploaded test result files into a temporary directory that createTestResult
	 * deletes afterwards.
	 */
	@Autowired
	private TrackerItemcontrollerSupport trackerItemcontrollerSupport;

	/**
	 * Finds the copy of an item on a given branch for getTrackerItemOnBranch.
	 */
	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Returns the DTO class itself rather than an instance; the response view named in the
	 * annotation decides how the class is rendered. The other schema routes in this controller
	 * follow the same pattern.
	 */
	@RequestMapping(value = "/transition/schema", method = RequestMethod.GET)
	@ResponseView("WorkflowTransitionDetails")
	public Class<WorkflowTransitionDto> describeTransition(HttpServletRequest request) {
		return WorkflowTransitionDto.class;
	}

	@RequestMapping(value = "/transition/{transitionId}", method = RequestMethod.GET)
	@ResponseView("WorkflowTransitionDetails")
	public WorkflowTransitionDto getTransition(HttpServletRequest request, @PathVariable("transitionId") Integer transitionId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The lookup is made as the current user; a null result becomes ResourceNotFoundException
		// carrying the request path, so the response never contains a null transition.
		WorkflowTransitionDto transition = workflowTransitionDao.findById(user, transitionId);
		if (transition == null) {
			throw new ResourceNotFoundException("/transition/" + transitionId);
		}
		return transition;
	}

	@RequestMapping(value = "/action/schema", method = RequestMethod.GET)
	@ResponseView("WorkflowActionDetails")
	public Class<WorkflowActionDto> describeWorkflowAction(HttpServletRequest request) {
		return WorkflowActionDto.class;
	}

	@RequestMapping(value = "/action/{actionId}", method = RequestMethod.GET)
	@ResponseView("WorkflowActionDetails")
	public WorkflowActionDto getWorkflowAction(HttpServletRequest request, @PathVariable("actionId") Integer actionId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Same pattern as getTransition: a null lookup is reported as a missing resource with the
		// action path.
		WorkflowActionDto action = workflowActionDao.findById(user, actionId);
		if (action == null) {
			throw new ResourceNotFoundException("/action/" + actionId);
		}
		return action;
	}

	@RequestMapping(value = "/item/history/schema", method = RequestMethod.GET)
	@ResponseView("TrackerItemRevisionHistory")
	public Class<TrackerItemRevisionDto> describeTrackerItemRevision(HttpServletRequest request) {
		return TrackerItemRevisionDto.class;
	}

	@RequestMapping(value = "/item", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TrackerItemDto createTrackerItem(HttpServletRequest request, @RequestView("TrackerItemDto") TrackerItemDto item)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The same instance passed to the manager is returned, so whatever the manager sets on it
		// during create appears in the 201 response.
		trackerItemManager.create(user, item, new ActionData<TrackerItemDto>(request));
		return item;
	}

	@RequestMapping(value = "/items", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public List<TrackerItemDto> createTrackerItems(HttpServletRequest request, @RequestView("TrackerItemDto") List<TrackerItemDto> items)
			throws MassCreateException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Items are created one by one with a fresh ActionData each; the first failure stops the
		// loop and is wrapped with the list created so far, so for three items with the second
		// failing the exception carries one item, and that item is not removed again here.
		List<TrackerItemDto> createdItems = new ArrayList<TrackerItemDto>(items.size());
		try {
			for (TrackerItemDto item : items) {
				trackerItemManager.create(user, item, new ActionData<TrackerItemDto>(request));
				createdItems.add(item);
			}

			return createdItems;
		} catch (Exception e) {
			throw new MassCreateException(e, createdItems);
		}
	}

	@RequestMapping(value = "/item", method = RequestMethod.PUT)
	@ResponseView
	public void updateTrackerItems(HttpServletRequest request, @RequestView("TrackerItemDto") List<TrackerItemDto> items)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// A null or empty list makes the PUT a no-op. All items share one ActionData, and a
		// failure on one item stops the loop, leaving the earlier updates as they are as far as
		// this method is concerned.
		if (items != null && items.size() > 0) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			ActionData<TrackerItemDto> info = new ActionData<TrackerItemDto>(request);
			for (TrackerItemDto item : items) {
				trackerItemManager.update(user, item, info);
			}
		}
	}

	@RequestMapping(value = "/item/{itemId}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerItem(HttpServletRequest request, @PathVariable("itemId") Integer itemId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Loading through getTrackerItem first turns an id the user cannot load into
		// ResourceNotFoundException before remove is attempted.
		TrackerItemDto item = this.getTrackerItem(request, itemId);
		trackerItemManager.remove(user, item.getId(), new ActionData<TrackerItemDto>(request));
	}

	@RequestMapping(value = "/item/{itemId}", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetails")
	public TrackerItemDto getTrackerItem(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Standard item loader reused by most handlers below; a null from the DAO becomes
		// ResourceNotFoundException, so callers of this method never receive a null item.
		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		if (item == null) {
			throw new ResourceNotFoundException("/item/" + itemId);
		}
		return item;
	}

	@RequestMapping(value = "/item/{itemId}/branch/{branchId}", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetails")
	public TrackerItemDto getTrackerItemOnBranch(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("branchId") Integer branchId)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Checks run in a fixed order: branch tracker loadable, branch_view on its project, item
		// loadable, then a copy on the branch exists. The first three failures raise
		// AccessRightsException, only the last one is reported as not found.
		TrackerDto branch = trackerManager.findById(user, branchId);
		if (branch == null) {
			throw new AccessRightsException("User <" + user + "> has no permission for accessing the branch with id <" + branchId + ">");
		}
		
		if (!(EntityCache.getInstance(user).hasPermission(branch.getProject(), ProjectPermission.branch_view))) {
			throw new AccessRightsException("User <" + user + "> has no branch_view permission on the project with id <" + branch.getProject().getId() + ">");
		}

		TrackerItemDto item = trackerItemManager.findById(user, itemId);
		if (item == null) {
			throw new AccessRightsException("User <" + user + "> has no permission for accessing the tracker item with id <" + itemId + ">");
		}

		TrackerItemDto branchItem = branchSupport.findBranchItemForItem(user, item, BranchDto.narrow(branch));
		if (branchItem == null) {
			throw new ResourceNotFoundException("/item/" + itemId + "/branch/" + branchId);
		}

		return branchItem;
	}

	@RequestMapping(value = "/item/{itemId}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeTrackerItem(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The layout is filtered for this item and user before it is returned, and the item URL is
		// recorded under TrackerItemEditingContextURL for the code that renders the response.
		TrackerItemDto item = this.getTrackerItem(request, itemId);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.filterFields(resolver.getItemLayout(item), item, 1);
		request.setAttribute("TrackerItemEditingContextURL", "/item/" + item.getId());
		return layout;
	}

	@RequestMapping(value = "/item/{itemId}/history", method = RequestMethod.GET)
	@ResponseView("TrackerItemRevisionHistory")
	public List<TrackerItemRevisionDto> getTrackerItemRevisionHistory(HttpServletRequest request, @PathVariable("itemId") Integer itemId)
			throws IllegalArgumentException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = this.getTrackerItem(request, itemId);
		// Revision history needs the issue_history_view permission on this specific item; without
		// it AccessRightsException is raised even though the item itself could be loaded above.
		if (!TrackerItemFieldHandler.getInstance(user).checkUserItemPermission(item, TrackerPermission.issue_history_view)) {
			throw new AccessRightsException(user + " has not permission to see /item/" + itemId + "/history");
		}

		return trackerItemManager.getRevisionHistory(user, item, false, true);
	}

	@RequestMapping(value = "/item/{itemId}/version/{version}", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemRevisionDto getTrackerItemRevision(HttpServletRequest request, @PathVariable("itemId") Integer itemId,
			@PathVariable("version") Integer version) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// A revision whose DTO is null counts as missing, the same as no revision at all, and both
		// end in ResourceNotFoundException.
		TrackerItemRevisionDto item = trackerItemDao.findRevision(user, itemId, version);
		if (item != null && item.getDto() != null) {
			// Without a SessionCache the revision is still returned and only an error is logged;
			// the handler call is made for its side effect and its return value is discarded.
			if (SessionCache.getInstance() != null) {
				TrackerItemFieldHandler.getInstance(EntityCache.getInstance(user), item);
			} else {
				logger.error("Cannot show historically correct tracker item revisions without a SessionCache !");
			}
			return item;
		}

		throw new ResourceNotFoundException("/item/" + itemId + "/version/" + version);
	}

	@RequestMapping(value = "/item/{itemId}/version/{version}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeTrackerItemRevision(HttpServletRequest request, @PathVariable("itemId") Integer itemId,
			@PathVariable("version") Integer version) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Goes through getTrackerItemRevision so a missing version fails as not found before any
		// layout work; the layout is that of the revision's DTO, but the recorded URL is the plain
		// item path.
		TrackerItemDto item = this.getTrackerItemRevision(request, itemId, version).getDto();
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.filterFields(resolver.getItemLayout(item), item, 1);
		request.setAttribute("TrackerItemEditingContextURL", "/item/" + item.getId());
		return layout;
	}

	@RequestMapping(value = "/item/{itemId}/version/{version}/history", method = RequestMethod.GET)
	@ResponseView("TrackerItemRevisionHistory")
	public List<TrackerItemRevisionDto> getTrackerItemRevisionHistory(HttpServletRequest request, @PathVariable("itemId") Integer itemId,
			@PathVariable("version") Integer version) throws IllegalArgumentException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemRevisionDto item = this.getTrackerItemRevision(request, itemId, version);
		// Same permission check as the current item history, but evaluated against the DTO of the
		// requested revision instead of the latest item.
		if (!TrackerItemFieldHandler.getInstance(user).checkUserItemPermission(item.getDto(), TrackerPermission.issue_history_view)) {
			throw new AccessRightsException(user + " has not permission to see /item/" + itemId + "/version/" + version + "/history");
		}

		return trackerItemManager.getRevisionHistory(user, item, false, true);
	}

	@RequestMapping(value = "/item/{itemId}/comment", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TrackerItemAttachmentGroup addTrackerItemComment(HttpServletRequest request, @PathVariable("itemId") Integer itemId,
			@RequestView("TrackerItemComment") ArtifactDto comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Loading the item first makes an unknown item fail before any attachment is read from the
		// request.
		TrackerItemDto item = this.getTrackerItem(request, itemId);

		// link the comment to the parent attachment
		if (comment != null && comment.getParent() != null) {
			// A client-supplied parent is replaced by the matching attachment of this item, so a
			// reply can only hang under an existing attachment; an unknown parent id raises
			// ResourceNotFoundException.
			comment.setParent(getTrackerItemAttachment(item, comment.getParent().getId()));
		}

		// detect attachments
		List<ArtifactPlusContent> attachments = getAttachments(request);

		// copy the comment to each attachment
		if (comment != null && StringUtils.isNotBlank(comment.getDescription())) {
			// With uploaded files the comment text, format and parent go onto each file, so one
			// comment with two files becomes two attachments sharing one description; with no
			// files the comment itself becomes a single attachment without content. A blank
			// comment leaves the uploads unchanged.
			if (attachments != null && attachments.size() > 0) {
				for (ArtifactPlusContent attachment : attachments) {
					ArtifactDto metaData = attachment.getArtifact();
					metaData.setParent(comment.getParent());
					metaData.setDescription(comment.getDescription());
					metaData.setDescriptionFormat(comment.getDescriptionFormat());
				}
			} else {
				attachments = Collections.singletonList(new ArtifactPlusContent(comment, null));
			}
		}

		// All resulting attachments are stored with one addAttachments call against the item id,
		// and the group returned by the manager is the response.
		return trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<TrackerItemDto>(request));
	}

	/**
	 * Read-only view of one outline Directory node: its depth relative to rootDepth, an optional
	 * paragraph number, and either nested children in tree mode or a parent id in flat mode. Every
	 * node built from one call shares that call's paragraphs map, rootDepth, limit and mode.
	 */
	public static class OutlineNode implements BaseDto {

		/**
		 * The wrapped outline node; ids, names, depth and children all come from it.
		 */
		private Directory.Node node;
		/**
		 * Paragraph numbers keyed by item id, or null when the caller did not ask for paragraphs.
		 */
		private Map<Integer, ReleaseId> paragraphs;
		/**
		 * Subtracted from the node's own depth so that the listed top nodes report depth 0.
		 */
		private int rootDepth;
		/**
		 * Highest relative depth whose nodes still list children in tree mode; null means no
		 * limit.
		 */
		private Integer maxDepth;
		/**
		 * Flat mode: children are not nested and the parent id is exposed instead.
		 */
		private boolean flat;

		public OutlineNode(Directory.Node node, Map<Integer, ReleaseId> paragraphs, int rootDepth, Integer maxDepth, boolean flat) {
			this.node = node;
			this.paragraphs = paragraphs;
			this.rootDepth = rootDepth;
			this.maxDepth = maxDepth;
			this.flat = flat;
		}

		public Integer getId() {
			return node.getId();
		}

		public ReleaseId getParagraph() {
			// Null both when paragraphs were not loaded and when the map holds no entry for this
			// node.
			return paragraphs != null ? paragraphs.get(node.getId()) : null;
		}

		public String getChapter() {
			ReleaseId paragraph = getParagraph();
			return paragraph != null ? paragraph.toString() : null;
		}

		public String getName() {
			return node.getName();
		}

		/**
		 * For an item outline rootDepth is the item's depth plus one, so a child at Directory
		 * depth 4 under an item at depth 3 reports 0 and its own child reports 1.
		 */
		public int getDepth() {
			// With rootDepth set to the depth of the listed top nodes, these report depth 0, so
			// maxDepth is counted from them.
			return node.getDepth() - rootDepth;
		}

		public Integer getParentId() {
			// Parent ids are given only in flat mode, where nesting no longer shows the parent; in
			// tree mode the value is null.
			return flat ? node.getParentId() : null;
		}

		public boolean isLeaf() {
			// Leaf status comes from the underlying node, so a node whose children are cut off by
			// maxDepth or omitted in flat mode still reports itself as non-leaf.
			return !hasChildren();
		}

		public boolean hasChildren() {
			return node.getChildren().size() > 0;
		}

		public List<OutlineNode> getChildren() {
			List<OutlineNode> result = null;
			// Returns null rather than an empty list when flat, when the depth limit is reached or
			// when there are no children. With maxDepth 1 a top node at depth 0 lists its
			// children, but those children at depth 1 list none, so depths 0 to maxDepth appear.
			if (!flat && (maxDepth == null || getDepth() < maxDepth)) {
				List<Directory.Node> children = node.getChildren();
				if (children.size() > 0) {
					result = new ArrayList<OutlineNode>(children.size());
					for (Directory.Node child : children) {
						// Child wrappers are created anew on every call with the same paragraphs,
						// rootDepth, limit and mode, rather than being stored in the node.
						result.add(new OutlineNode(child, paragraphs, rootDepth, maxDepth, flat));
					}
				}
			}
			return result;
		}
	}

	@RequestMapping(value = "/item/{itemId}/comment", method = RequestMethod.PUT)
	@ResponseView
	public void updateTrackerItemComment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@RequestView("TrackerItemComment") final ArtifactDto comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,
			IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		// The comment id must name an attachment of this item, otherwise
		// ResourceNotFoundException; its group is every attachment sharing owner, creation time
		// and description, which is how the files stored with one comment are recognized.
		ArtifactDto attachment = getTrackerItemAttachment(item, (comment != null) ? comment.getId() : null);
		List<ArtifactDto> group = getTrackerItemAttachmentGroup(item, attachment);

		List<ArtifactPlusContent> attachments = getAttachments(request);
		// Uploaded files are matched by name against the group: a match replaces that file under
		// its existing metadata, an unmatched upload joins the group by copying parent, owner and
		// creation time from the edited attachment. With group {a.txt, b.txt} and uploads a.txt
		// and c.txt, a.txt gets new content, c.txt is added and b.txt only gets the new
		// description.
		if (attachments != null && attachments.size() > 0) {
			Map<String, ArtifactDto> lookup = NamedDto.createLookupMap(group);
			for (ArtifactPlusContent uploaded : attachments) {
				ArtifactDto metadata = uploaded.getArtifact();

				// Removing the match from the lookup keeps it out of the description loop below,
				// so it is not sent a second time.
				ArtifactDto existing = lookup.remove(metadata.getName());
				if (existing != null) { //update existing attachment
					// The clone of the existing attachment replaces the upload's own metadata, so
					// the new content is sent with the existing attachment's id and other fields.
					metadata = existing.clone();
					uploaded.setArtifact(metadata);
				} else { //upload as new attachment
					metadata.setParent(attachment.getParent());
					metadata.setOwner(attachment.getOwner());
					metadata.setCreatedAt(attachment.getCreatedAt());
				}

				// Every upload, whether new or replacing, receives the edited comment's
				// description and format, which keeps it inside the group after the update.
				metadata.setDescription(comment.getDescription());
				metadata.setDescriptionFormat(comment.getDescriptionFormat());
				metadata.setComment(null);
			}
			// From here the group holds only the members that no upload replaced.
			group = new ArrayList<>(lookup.values());
		} else {
			//update description of the existing attachment group
			attachments = new ArrayList<>(group.size());
		}

		//update description of the existing attachment(s)
		for (ArtifactDto artifact : group) {
			// A clone is changed instead of the DTO held in the item's attachment list; no content
			// is attached, so only the metadata of these members is sent.
			artifact = artifact.clone();
			artifact.setDescription(comment.getDescription());
			artifact.setDescriptionFormat(comment.getDescriptionFormat());
			artifact.setComment(null);

			attachments.add(new ArtifactPlusContent(artifact, null));
		}

		// Replacements, new files and description-only changes reach the manager in a single call.
		trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/comment/{artifactId}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerItemComment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		final ArtifactDto attachment = getTrackerItemAttachment(item, artifactId);
		// Deletes the whole group, so removing a comment that came with three files removes all
		// three, not only the artifact named in the path.
		final List<ArtifactDto> group = getTrackerItemAttachmentGroup(item, attachment);

		trackerItemManager.removeAttachments(user, item.getId(), group, new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/comment/{artifactId}", method = RequestMethod.GET)
	@ResponseView(value = "DescribeableDto")
	public ArtifactDto getTrackerItemComment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException {
		final TrackerItemDto item = getTrackerItem(request, itemId);

		// Returns only the named attachment; an id not attached to this item raises
		// ResourceNotFoundException.
		return getTrackerItemAttachment(item, artifactId);
	}

	@RequestMapping(value = "/item/{itemId}/attachment", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TrackerItemAttachmentGroup addTrackerItemAttachments(final HttpServletRequest request,
			@PathVariable("itemId") final Integer itemId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		// All files found in the request are added to the item in one call, and the resulting
		// group is returned with status 201.
		List<ArtifactPlusContent> attachments = getAttachments(request);
		return trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<>(request));
	}

	/**
	 * The ".+" pattern keeps dots in the path segment, so a file name with an extension arrives
	 * whole; the segment may be an attachment id or a file name.
	 */
	@RequestMapping(value = "/item/{itemId}/attachment/{artifactId:.+}", method = RequestMethod.GET)
	public String getTrackerItemAttachmentContent(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final String artifactIdOrName) throws IllegalArgumentException {
		final TrackerItemDto item = getTrackerItem(request, itemId);
		// Matched by the id's string form or by the trimmed name; the first hit in attachment
		// order wins.
		final ArtifactDto attachment = getTrackerItemAttachment(item, artifactIdOrName);

		// Forwards to the document display URL built from the attachment name, passing the item
		// and artifact ids as query parameters.
		return "forward:" + DisplayDocument.buildUrl(attachment.getName()) + "?task_id=" + item.getId() + "&artifact_id=" + attachment.getId();
	}

	@RequestMapping(value = "/item/{itemId}/attachment/{artifactId}", method = RequestMethod.PUT)
	@ResponseView
	public void updateTrackerItemAttachmentContent(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException, IOException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		ArtifactDto attachment = getTrackerItemAttachment(item, artifactId);
		BinaryStreamDto content = null;
		// Works on a clone so the attachment held by the loaded item is not changed.
		attachment = attachment.clone();
		attachment.setComment(null);

		final List<ArtifactPlusContent> uploads = getAttachments(request);
		// Two upload styles: a multipart request uses only its first file and renames the
		// attachment to that file's name; otherwise the raw request body becomes the content and
		// keeps the current name.
		if (uploads != null && uploads.size() > 0) {
			final ArtifactPlusContent update = uploads.get(0);
			content = update.getContent();
			attachment.setName(update.getArtifact().getName());
		} else { //content sent as the raw request body
			content = BinaryStreamDtoHelper.createFromStream(request.getInputStream());
			content.setFileName(attachment.getName());
		}

		trackerItemManager.addAttachments(user, item.getId(), Collections.singletonList(new ArtifactPlusContent(attachment, content)), null,
				new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/attachment/{artifactId}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerItemAttachment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		final ArtifactDto attachment = getTrackerItemAttachment(item, artifactId);
		// Removes only the named artifact, unlike comment deletion, which removes the whole group
		// of files stored with the comment.
		trackerItemManager.removeAttachments(user, item.getId(), Collections.singletonList(attachment), new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/children", method = RequestMethod.GET)
	@ResponseView
	public List<TrackerItemDto> getTrackerItemChildren(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);
		return trackerItemDao.findSubItems(user, item, null);
	}

	@RequestMapping(value = "/item/{itemId}/children/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView(value = "TrackerItemDetailsPage")
	public PaginatedDtoList<TrackerItemDto> getTrackerItemChildrenPage(final HttpServletRequest request,
			@PathVariable("itemId") final Integer itemId, @PathVariable("pageNo") final int pageNo,
			@RequestParam(value = "pagesize", required = false) final Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);
		// Page numbers below 1 become 1, and the page size is clamped to 1..500 with 100 as
		// default: pagesize 1000 gives 500, 0 gives 1, an absent value gives 100.
		final PaginatedDtoList<?> page = new PaginatedDtoList<>(Math.max(1, pageNo),
				(pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100), null, 0);
		return trackerItemDao.getChildrenPage(user, item, null, null, null, page);
	}

	@RequestMapping(value = "/item/{itemId}/outline", method = RequestMethod.GET)
	@ResponseView(value = "TrackerOutline")
	public List<OutlineNode> getTrackerItemOutline(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@RequestParam(value = "paragraph", required = false) final Boolean paragraph, @RequestParam(value = "flat", required = false) final Boolean flat,
			@RequestParam(value = "depth", required = false) final Integer depth) {
		final TrackerItemDto item = getTrackerItem(request, itemId);
		// The flags count only when explicitly true; an absent or false parameter means a tree
		// without paragraphs.
		return getTrackerItemOutline(item, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
	}

	@RequestMapping(value = "/item/{itemId}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockTrackerItem(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId, @RequestBody String howLong)
			throws ParseException, IllegalArgumentException, AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		// The body may arrive as a JSON string, so surrounding double quotes are stripped: the
		// body "\"30min\"" is parsed as 30min.
		if (StringUtils.startsWith(howLong, "\"") && StringUtils.endsWith(howLong, "\"")) {
			howLong = StringUtils.substring(howLong, 1, -1);
		}

		// An empty body falls back to ten minutes; the duration parsed for the request locale is
		// handed to the lock as milliseconds.
		final Number duration = new DurationFormat(request.getLocale()).parse(StringUtils.defaultIfEmpty(howLong, "10min"));
		// A false result means the lock was not obtained; checkLockedByAnotherUser then receives
		// the request, user and item to handle that case.
		if (!trackerItemManager.lock(user, itemId, duration.longValue(), TimeUnit.MILLISECONDS)) {
			trackerItemManager.checkLockedByAnotherUser(request, user, item);
		}
	}

	@RequestMapping(value = "/item/{itemId}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerItemLock(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		// An empty map means the item is unlocked; a lock yields lockedBy with the resolved user
		// and temporary, in that order since a LinkedHashMap keeps insertion order.
		Map<String, Object> result = Collections.<String, Object> emptyMap(); //not locked

		final ArtifactManager.LockInfo lock = trackerItemManager.getLock(user, item.getId());
		if (lock != null) { //locked
			result = new LinkedHashMap<>(4);
			result.put("lockedBy", EntityCache.getInstance(user).getUser(lock.getUserId()));
			result.put("temporary", lock.isTemporary());
		}
		return result;
	}

	@RequestMapping(value = "/item/{itemId}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockTrackerItem(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId)
			throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);
		// Same fallback as locking: a failed unlock is passed on to checkLockedByAnotherUser.
		if (!trackerItemManager.unlock(user, item.getId())) {
			trackerItemManager.checkLockedByAnotherUser(request, user, item);
		}
	}

	@RequestMapping(value = "/xunitresults", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TestResultContextDto createTestResult(final HttpServletRequest request) throws IOException, IllegalArgumentException {
		// The request must be multipart, because both the context parameters and the result files
		// come from its parts.
		if (WebUtils.getNativeRequest(request, MultipartRequest.class) == null) {
			throw new IllegalArgumentException("Request must be a multipart request.");
		}

		// The context is parsed before unpacking, so an invalid configuration fails before any
		// temporary files are written.
		TestResultContextDto context = getTestResultContextFromMultipartRequest(request);

		final File directory = trackerItemcontrollerSupport.unZipFiles(request);
		try {
			// No directory, a directory that no longer exists and an empty directory all count as
			// an upload without files.
			if (directory == null || !directory.exists() || ArrayUtils.isEmpty(directory.listFiles())) {
				throw new IllegalArgumentException("Request must contain at least one file.");
			}
			final List<File> uploadedFiles = Arrays.asList(directory.listFiles());

			// One parser instance handles all files, so its buffer and iteration counter carry
			// over between files: files with 1500 and 700 test cases give batches of 1000 at
			// iteration 1 and 1000 at iteration 2 while parsing, and the remaining 200 go out
			// after the loop as iteration 3.
			CustomJUnitTestResultParser parser = new CustomJUnitTestResultParser() {
				@Override
				public void processElements(final List<TestResult> testResults, final int iteration) {
					xUnitUploader.processElements(testResults, iteration, request, context);
				}
			};

			for (File uploadedFile : uploadedFiles) {
				// Zero-length files are skipped with a debug log rather than failing the upload.
				if (uploadedFile.length() == 0) {
					logger.debug(String.format("Skipping empty file: %s", uploadedFile.getName()));
					continue;
				}

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(uploadedFile);
					parser.parse(fis);
				} catch (IOException ex) {
					// A file that cannot be opened is logged and skipped; the remaining files are
					// still parsed.
					logger.error(String.format("Could not parse Test Result from file: %s", uploadedFile.getName()), ex);
				} finally {
					IOUtils.closeQuietly(fis);
				}
			}

			// Hands over the last partial batch, possibly empty, which the anonymous subclass
			// never receives because parse only flushes full batches.
			xUnitUploader.processElements(parser.getTestResults(), parser.getIteration(), request, context);

		} finally {
			// The temporary directory is removed even when parsing fails; a failed delete is only
			// logged, so it cannot replace the outcome of the upload.
			if (directory != null && directory.exists()) {
				try {
					FileUtils.deleteDirectory(directory);
				} catch (Exception ex) {
					logger.error("Error occurred when tried to delete temporary xunit uploader zip folder.", ex);
				}
			}
		}

		return context;
	}

	private TestResultContextDto getTestResultContextFromMultipartRequest(final HttpServletRequest request) throws IOException {
		if (WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class) == null) {
			throw new IllegalArgumentException("request must be a multipart request");
		}

		// Each parameter's first value is read as a JSON TestResultContextDto; the one parsed last
		// in map order is returned, and a value that is not valid JSON aborts the upload with the
		// IOException.
		Map<String, String[]> parameters = request.getParameterMap();
		if (parameters == null || parameters.size() == 0) {
			throw new IllegalArgumentException("request must contain test result context configuration");
		}

		TestResultContextDto context = new TestResultContextDto();
		for (Iterator<Map.Entry<String, String[]>> it = parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String[]> param = it.next();

			ObjectMapper mapper = new ObjectMapper();
			try {
				context = mapper.readValue(param.getValue()[0], TestResultContextDto.class);
			} catch (IOException e) {
				logger.error("could not parse request");
				throw e;
			}
		}

		return context;
	}

	/**
	 * JUnit parser that hands over the parsed test cases in batches of {@link #MAX_ELEMENTS} instead of keeping all of them in memory.
	 */
	private static abstract class CustomJUnitTestResultParser extends JUnitTestResultParser {
		/**
		 * Batch size at which parse hands the buffered results to processElements.
		 */
		private static final int MAX_ELEMENTS = 1000;
		/**
		 * Number of the next batch, starting at 1 and increased after each full batch;
		 * createTestResult reads it to number the final partial batch.
		 */
		private int iteration = 1;
		/**
		 * Replaced with a new list after every flush rather than cleared, so a list already handed
		 * to processElements keeps its contents.
		 */
		private List<TestResult> testResultsBuffer = new ArrayList<>();

		public int getIteration() {
			return iteration;
		}

		@Override
		public Set<TestResult> parse(InputStream junitInputStream) {
			XMLEventReader eventReader = null;
			try {
				// Each call builds its own StAX reader; DTD support and external entities are
				// switched off, so the report cannot pull in content from outside the stream.
				XMLInputFactory inputFactory = XMLInputFactory.newInstance();
				inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				eventReader = inputFactory.createXMLEventReader(junitInputStream);

				// Holds the test case being read; nested outcome elements update it until its end
				// tag adds it to the buffer.
				TestResult currentTestResult = null;
				while (eventReader.hasNext()) {
					XMLEvent event = eventReader.nextEvent();

					if (event.isStartElement()) {
						StartElement startElement = event.asStartElement();

						// Element names are compared case-insensitively on the local part, so
						// prefixed or differently cased testcase elements are accepted as well.
						if ("testcase".equalsIgnoreCase(startElement.getName().getLocalPart())) {

							String name = null;
							String classname = null;
							String duration = null;
							Iterator<Attribute> attributes = startElement.getAttributes();

							while (attributes.hasNext()) {
								Attribute attribute = attributes.next();
								String attr = attribute.getName().toString();

								if ("classname".equalsIgnoreCase(attr)) {
									classname = attribute.getValue();
								}
								if ("name".equalsIgnoreCase(attr)) {
									name = attribute.getValue();
								}
								if ("time".equalsIgnoreCase(attr)) {
									duration = attribute.getValue();
								}
							}
							Float durationInSeconds = Float.parseFloat(duration);

							// The duration is the time attribute as written in the report, in
							// seconds: time="0.25" gives 0.25.
							currentTestResult = new TestResult(classname, name, durationInSeconds);
						}

						// Called for every start element, including the testcase itself; only the
						// failure, error, skipped and rerunFailure names change the current
						// result.
						setCurrentTestResult(currentTestResult, startElement);
					}

					if (event.isEndElement()) {
						EndElement endElementElement = event.asEndElement();
						if ("testcase".equalsIgnoreCase(endElementElement.getName().getLocalPart())) {
							testResultsBuffer.add(currentTestResult);

							// Flushes exactly at MAX_ELEMENTS and starts a fresh buffer, so the
							// 1000th test case triggers processElements with the current iteration
							// and the next case counts toward the following batch.
							if (testResultsBuffer.size() == MAX_ELEMENTS) {
								processElements(testResultsBuffer, iteration++);
								testResultsBuffer = new ArrayList<TestResult>();
							}
						}
					}
				}
			} catch (XMLStreamException e) {
				// Malformed XML ends the upload with IllegalStateException; batches flushed before
				// that point have already been handed on.
				throw new IllegalStateException("Error parsing JUnit Test Result", e);
			} finally {
				if (eventReader != null) {
					try {
						eventReader.close();
					} catch (XMLStreamException e) {
						throw new RuntimeException(e);
					}
				}
			}
			// Callers here ignore the return value; results leave the parser only through
			// processElements and getTestResults.
			return null;
		}

		public List<TestResult> getTestResults() {
			// Returns the live buffer of results not yet flushed, meant to be read after the last
			// parse call.
			return testResultsBuffer;
		}

		/**
		 * Receives each full batch with its iteration number; createTestResult forwards it to
		 * xUnitUploader together with the request and context.
		 */
		public abstract void processElements(List<TestResult> testResults, int iteration);

		private void setCurrentTestResult(TestResult currentTestResult, StartElement startElement) {

			// A later outcome element overrides an earlier one: a testcase with failure followed
			// by rerunFailure ends as RE_RUN_FAILURE, while a testcase without outcome elements
			// keeps whatever result TestResult starts with.
			String elName = startElement.getName().getLocalPart();

			if ("failure".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.FAILURE);
			}
			if ("error".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.ERROR);
			}
			if ("skipped".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.SKIPPED);
			}
			if ("rerunFailure".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.RE_RUN_FAILURE);
			}
		}
	}

	@RequestMapping(value = "/trackers/ajax/getChildren.spr", method = RequestMethod.GET)
	public String getTrackerItemChildrenTable(final HttpServletRequest request, @RequestParam("parent") String parent, @RequestParam("columns") String columns,
			@RequestParam(value = "browse", required = false) Boolean browse,
			@RequestParam(value = "selection", required = false) Boolean selection,
			@RequestParam(value = "multiSelect", required = false) Boolean multiSelect,
			@RequestParam(value = "selectName", required = false) String selectName) {
		// The parent parameter is "itemId" or "itemId/version": "42/3" loads revision 3 of item
		// 42, while "42" passes a null version.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemRevisionDto item = null;
		int vSep = StringUtils.indexOf(parent, '/');
		if (vSep > 0) {
			item = trackerItemDao.findRevision(user,
					NumberUtils.createInteger(StringUtils.trimToNull(parent.substring(0, vSep))),
					NumberUtils.createInteger(StringUtils.trimToNull(parent.substring(vSep+1))));
		} else {
			item = trackerItemDao.findRevision(user,
					NumberUtils.createInteger(StringUtils.trimToNull(parent)),
					null);
		}
		// Children come as a page of revisions; the truncation below only takes effect when this
		// page yields more than SIZE_OF_SUBITEMS rows.
		PaginatedDtoList<TrackerItemRevisionDto> childrenRevisions = trackerItemDao.getChildrenRevisionsPage(user, item, ControllerUtils.getCurrentPage(request, null, 301));

		List<TrackerItemRevisionDto> children = childrenRevisions.getList();
		if (children != null && children.size() > 0) {
			// More than 300 children are cut to 300, and the view gets the item URL with
			// childrenTab=true so the rest can be opened there.
			if (children.size() > SIZE_OF_SUBITEMS) {
				children = children.subList(0, SIZE_OF_SUBITEMS);
				request.setAttribute("tooManyChildren", Boolean.TRUE);
				request.setAttribute("itemLink", String.format("%s?childrenTab=true", item.getUrlLink()));
			}

			// Requested columns are resolved against the basic layout of the parent's tracker.
			TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(item.getDto().getTracker().getId());
			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>();
			// preserve the order of the columns as requested
			StringTokenizer parser = new StringTokenizer(columns, ", ");
			while (parser.hasMoreTokens()) {
				// Tokens are split on commas and spaces and kept in request order, so "3, 7,12"
				// yields the fields 3, 7 and 12 in that order.
				Integer fieldId = NumberUtils.createInteger(StringUtils.trimToNull(parser.nextToken()));
				TrackerLayoutLabelDto field = layout.getField(fieldId);
				if (field != null) {
					fields.add(field);
				} else if (fieldId != null) {
					field = new TrackerLayoutLabelDto(fieldId.intValue());
					field.setListable(Boolean.TRUE);
					fields.add(field);
				}
			}
			if (children.size() > 1) {
				// sort the children
				PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request);
				// Sort order comes from the current page settings of the request combined with the
				// chosen columns; a single child is left as it is.
				TrackerItemFieldComparator order = trackerItemManager.getOrderBy(page, fields);
				children = TrackerItemFieldComparator.sortReferences(children, order);
			}
			TrackerTreeTableLayoutDecorator childrenDecorator = new TrackerTreeTableLayoutDecorator(request) {
				// Parent ids are emitted only for children whose parent reference carries an id.
				protected boolean addParentId(TrackerItemDto _item) {
					return _item != null && _item.getParent() != null && _item.getParent().getId() != null;
				}
			};
			// All kept children are wrapped as one page whose size equals their count, so the view
			// receives them without further paging.
			request.setAttribute("children", PaginatedDtoList.getPage(children, null));
			request.setAttribute("decorator", childrenDecorator);
			request.setAttribute("pagesize", children.size());
			request.setAttribute("columns", fields);
			request.setAttribute("browse", browse);
			request.setAttribute("selection", selection);
			request.setAttribute("multiSelect", multiSelect);
			request.setAttribute("selectName", selectName);
			request.setAttribute("showIndent", Boolean.TRUE);
		}
		// The same JSP is returned when there are no children; in that case it gets none of the
		// attributes set above.
		return "/bugs/renderChildren.jsp";
	}

	@RequestMapping(value = "/trackers/ajax/childrenSelector.spr", method = RequestMethod.GET)
	public String getTrackerItemChildrenSelector(final HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("field_id") Integer fieldId,
			@RequestParam("item_id") Integer itemId,
			@RequestParam(value = "showID", required = false) Boolean showID,
			@RequestParam(value = "selectType", required = false) String selectType,
			@RequestParam(value = "selectedItems", required = false) String selectedItems) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		// Starts with the empty selector, so an unknown item or a list emptied by filtering
		// renders an empty selector.
		String jsp = "/bugs/tracker/dynchoices/emptySelector.jsp";
		if (item != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);
			// An unknown tracker leaves layout and field null, and then the children are offered
			// without reference filtering.
			TrackerLayoutDto layout = (tracker != null) ? resolver.getBasicLayout(trackerId) : null;
			TrackerLayoutLabelDto field = (layout != null) ? layout.getField(fieldId) : null;
			List<TrackerItemDto> children = trackerItemDao.findSubItems(user, item, null);
			if (children != null && children.size() > 0) {
					// keep only the children accepted by the field's reference filters
					if (field != null) {
						// Children rejected by the field's reference filters are removed in place,
						// so only allowed targets are offered in the selector.
						Predicate<TrackerItemDto> filter = trackerItemManager.getPredicate(field.getReferenceFilters(), true);
						Iterator<TrackerItemDto> it = children.iterator();
						while (it.hasNext()){
							if (!filter.apply(it.next())) {
								it.remove();
							}
						}
					}
					if (children.size() > 0) {
						if (children.size() > 1) {
							// sort the values
							TrackerItemFieldComparator orderBy = new TrackerItemFieldComparator(layout.getField(TrackerLayoutLabelDto.NAME_LABEL_ID), true);
							// Remaining children are sorted with a comparator on the layout's name
							// field.
							TrackerItemFieldComparator.sort(children, orderBy);
						}

						TrackerSimpleLayoutDecorator childrenDecorator = new TrackerSimpleLayoutDecorator(request) {
							protected boolean addParentId(TrackerItemDto _item) {
								return _item != null && _item.getParent() != null && _item.getParent().getId() != null;
							}
						};
						// The selected ids become a map keyed by each trimmed token, e.g. "4, 9"
						// gives {4=4, 9=9}; a blank parameter leaves an empty map.
						Map<String, String> selectedItemMap = Collections.emptyMap();
						if (StringUtils.isNotBlank(selectedItems)) {
							selectedItemMap = new HashMap<String, String>();
							StringTokenizer parser = new StringTokenizer(selectedItems, ", ");
							while (parser.hasMoreTokens()) {
								String token = StringUtils.trimToNull(parser.nextToken());
								if (token != null) {
									selectedItemMap.put(token, token);
								}
							}
						}
						request.setAttribute("filterResult", PaginatedDtoList.getPage(children, null));
						request.setAttribute("decorator", childrenDecorator);
						request.setAttribute("selectInputType", selectType);
						request.setAttribute("selectedItems", selectedItemMap);
						request.setAttribute("showID", showID);
						// Switches to the item selector only when at least one child survived
						// filtering.
						jsp = "/bugs/tracker/dynchoices/itemSelector.jsp";
					}
			}
		}
		return jsp;
	}

	@RequestMapping(value = "/trackers/ajax/validateEmbeddedTableRow.spr", method = RequestMethod.POST)
	@ResponseView
	public Object[] validateEmbeddedTableRow(final HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "task_id", required = false) Integer taskId,
			@RequestParam(value = "status_id", required = false) Integer statusId,
			@RequestParam(value = "transition_id", required = false) Integer transitionId,
			@RequestBody JsonNode columnsAndValues) throws IllegalArgumentException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerItemDto item = trackerItemDao.findById(user, taskId);
		WorkflowTransitionDto transition = workflowTransitionDao.findById(user, transitionId);
		// The layout comes from the transition when one is given, otherwise from the status; the
		// field ids in the body are looked up in it.
		TrackerLayoutDto layout = (transition != null) ? resolver.getTransitionLayout(trackerId, transition) : resolver.getStatusLayout(trackerId, statusId);
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		Object[] values = null;
		// An existing item is cloned so decoding cannot alter the loaded DTO; a task_id that loads
		// nothing is treated as missing edit permission; without task_id a fresh item of the
		// tracker submitted by the current user is used.
		if (item != null) {
			// work on a clone of the item
			item = item.clone();
		} else if (taskId != null) {
			throw new AccessRightsException("User has no edit permission for task_id=" + taskId);
		} else {
			item = new TrackerItemDto();
			item.setTracker(tracker);
			item.setSubmitter(user);
		}
		// Expects {"fields":[ids],"values":[...]}: only integer entries of fields count, and
		// values must have at least as many entries as fields, extra values being ignored.
		if (columnsAndValues != null && columnsAndValues.isObject()) {
			JsonNode fieldsNode = columnsAndValues.get("fields");
			if (fieldsNode != null && fieldsNode.isArray() && fieldsNode.size() > 0) {
				fields = new ArrayList<TrackerLayoutLabelDto>(fieldsNode.size());
				Iterator<JsonNode> it = fieldsNode.iterator();
				while (it.hasNext()) {
					JsonNode fieldNode = it.next();
					if (fieldNode != null && fieldNode.isInt()) {
						TrackerLayoutLabelDto field = layout.getField(fieldNode.asInt());
						fields.add(field);
					}
				}
			}
			JsonNode valuesNode = columnsAndValues.get("values");
			if (valuesNode != null && valuesNode.isArray() && valuesNode.size() >= fields.size()) {
				TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
				List<String> errors = null;
				// One decoded value per field, stored in field order.
				values = new Object[fields.size()];

				// The decorator is bound to the working item before decoding, so every value is
				// decoded in the context of that item.
				decorator.initForTrackerItem(item);
				int i = 0;
				for (TrackerLayoutLabelDto field : fields) {
					// The raw JSON text is kept first so the error message can still show the
					// input when encodeFieldValue itself fails.
					String encoded = valuesNode.get(i).toString();
					Object value = null;
					try {
						encoded = encodeFieldValue(valuesNode.get(i));
						value = decorator.decodeFieldValue(field, encoded);
					} catch (Throwable ex) {
						logger.info("Could not decode " + field + "=" + encoded + " : " + ex.toString());
						if (errors == null) {
							errors = new ArrayList<String>(fields.size());
						}
						errors.add(trackerManager.getText(request, "errors.invalid.field.value", "{0}: \"{1}\" is not a valid value", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel()), encoded));
					}
					values[i++] = value;
				}
				// All collected messages are thrown together, one per line, before anything is
				// rendered.
				if (errors != null) {
					throw new IllegalArgumentException(StringUtils.join(errors, "\n"));
				}

				// The decoded row is rendered as editable table cells and that single rendered row
				// is returned; without a usable body or enough values the response is null.
				values = decorator.renderEditableTableCells(fields, new Object[][] { values })[0];
			}
		}
		return values;
	}

	@RequestMapping(value = "/trackers/ajax/addReminder.spr", method = RequestMethod.POST)
	@ResponseView
	public void crudReminder(HttpServletRequest request, @RequestParam("task_id") Integer taskId,
			@RequestBody JsonNode when) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Nothing happens unless user, item and an object body are all present.
		TrackerItemDto item = trackerItemManager.findById(user, taskId);
		if (user != null && item != null && when != null && when.isObject()) {
			// The user's "Reminder" view lives under the personal wiki page, which /user makes on first use.
			if (user.getWikiHomepageId() == null) {
				wikiPageManager.findOrCreateUserHomePage(user, user, request);
			}
			// The reminder is tied to the user's reminder view, with its due time computed from
			// "in" and "unit" when both are sent; e.g. {"in":2,"unit":{"id":<days unit
			// id>},"level":0} asks for a new reminder two days ahead, counted in working days when
			// the tracker has a work calendar.
			TrackerItemEscalationScheduleDto reminder = new TrackerItemEscalationScheduleDto(taskId, getReminderPredicate(user), 0, calculateDueDate(item, when) , false);
			reminder.setLevel(getInt(when.get("level"), null));
			if (reminder.getDueAt() == null) {
				// Without in and unit, the "at" text is parsed as a date for this user and locale.
				String at = getString(when.get("at"), null);
				if (at != null) {
					reminder.setDueAt(FancyDate.getInstance(at, user, request.getLocale()));
				}
			}
			// The level selects the action: 0 creates, a negative level updates, and a negative
			// level without any due time deletes. A due time that is not in the future is
			// rejected; a positive level with a future time changes nothing.
			if (reminder.getDueAt() != null) {
				if (reminder.getDueAt().after(new Date())) {
					if (reminder.getLevel() == 0) {
						trackerItemEscalationDao.createReminder(reminder);
					} else if (reminder.getLevel() < 0) {
						trackerItemEscalationDao.update(reminder);
					}
				} else {
					throw new IllegalArgumentException("Reminder date and time must not be in the past");
				}
			} else if (reminder.getLevel() < 0) {
				trackerItemEscalationDao.delete(reminder);
			}
		}
	}

	/**
	 * Handles the save operation during the inline project staff edit.
	 *
	 * @param request to get current user and its model
	 * @param taskId for the work item, whose staff is edited
	 * @param model the UI model
	 * @return the redirect address to the issue page on "Staff" tab
	 * @throws Exception in case of any error
	 */
	@RequestMapping(value = "/proj/tracker/itemStaff.spr", method = RequestMethod.POST)
	public String setItemStaff(HttpServletRequest request, @RequestParam("task_id") Integer taskId, Model model) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// The task comes from the user's entity cache; an unknown task leads to a null return
		// below.
		TrackerItemDto task = resolver.getEntityCache().getTrackerItem(taskId);
		if (task != null) {
			TrackerLayoutDto layout = resolver.getItemLayout(task);
			// Saving requires access to the staff field as checked by hasAccess; without it
			// nothing is stored, but the user is still redirected to the item.
			if (resolver.hasAccess(task, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 2)) {
				// process the HTTP request with its reference parameters
				ReferenceHandlerSupport referenceHandler = new ReferenceHandlerSupport();
				// Parses the reference parameters of the request so each role's selection can be
				// read under the key "role-" followed by the role id.
				referenceHandler.processRequest(request);

				// write the access permission per role from the HTTP request into a List
				List<AccessPermissionDto> roleStaff = new ArrayList<AccessPermissionDto>();
				// Every role of the item's project is read; roles with a missing or blank
				// parameter get no members.
				Set<Integer> roleIds = projectDao.getProjectRoles(task.getProject().getId()).keySet();
				for (Integer roleId : roleIds) {
					String memberIds = referenceHandler.getFieldReferenceData().get("role-" + roleId);
					if (StringUtils.isNotBlank(memberIds)) {
						// Values are resolved as assigned-to references and only users are kept,
						// each becoming one permission entry holding the role id and the user id
						// in its field id; role 5 with two selected users gives two entries for
						// role 5.
						List<NamedDto> memberList = resolver.resolveFieldValues(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, memberIds);
						for (NamedDto member : memberList) {
							if (member instanceof UserDto) {
								AccessPermissionDto roleMember = new AccessPermissionDto(roleId, null, 0);
								roleMember.setFieldId(member.getId());
								roleStaff.add(roleMember);
							}
						}
					}
				}
				// store new set of members per each role
				artifactDao.setAccessPermissions(task.getTracker().getId(), task.getId(), roleStaff);
			}
			// Redirects to the item page with the staff tab selected; an unknown task returns
			// null.
			return "redirect:" + task.getUrlLink() + "?orgDitchnetTabPaneId=task-details-staff";
		}
		return null;
	}

	/**
	 * Returns the fields that the user can update on all the given work items of the tracker.
	 *
	 * @param user who makes the mass-edit
	 * @param locale of the user
	 * @param tracker of the work items
	 * @param workItemIds, that the user selected for the mass-edit
	 * @param removed if not null then the labels of the fields removed because of aggregation or distribution rules are inserted herein
	 * @return the list of {@link TrackerLayoutLabelDto} that the user can edit.
	 */
	public List<TrackerLayoutLabelDto> getMassEditFields(UserDto user, Locale locale, TrackerDto tracker, Set<Integer> workItemIds, Set<String> removed) {
		// resolve the TrackerItemDto for the given Ids
		List<TrackerItemDto> items = trackerItemDao.findById(user, workItemIds);
		// Starts null, is seeded by the first item of the tracker and narrowed by each later item.
		// With items A and B, where A allows x, y and z while B denies z and requires y, the
		// result is x plus y marked required.
		List<TrackerLayoutLabelDto> fields = null;
		if (tracker != null && tracker.getId() != null && items != null && items.size() > 0) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// Set when a selected item has an ancestor that is also selected; then inherited
			// fields need the extra rule checks after the loop.
			boolean mixedParentsAndChilds = false;
			// iterate over the items of the given tracker
			for (TrackerItemDto item : items) {
				// Items of other trackers are skipped; for a branch tracker, membership is decided
				// by the item's branch.
				if (item != null && isSameTracker(tracker, item)) {
					// retrieve the item's layout
					TrackerLayoutDto itemLayout = resolver.getItemLayout(item);
					if (fields == null) {
						// The first item's updatable fields form the starting set that later items
						// can only shrink.
						fields = trackerController.getUpdateableFields(locale, item, itemLayout, resolver);
					} else {
						// filter away all fields the user has no access right for on this item
						ListIterator<TrackerLayoutLabelDto> it = fields.listIterator();
						while (it.hasNext()) {
							TrackerLayoutLabelDto field = it.next();
							TrackerLayoutLabelDto check = itemLayout.getField(field.getId());
							// A field kept for this item but required only here is wrapped in an
							// overlay marking it required, so the mass edit demands it for all
							// selected items.
							if (resolver.hasAccess(item, itemLayout, check, 3)) {
								if (Boolean.TRUE.equals(check.getRequired()) && !Boolean.TRUE.equals(field.getRequired())) {
									TrackerLayoutLabelDto overlay = new TrackerLayoutLabelDto();
									overlay.setRequired(Boolean.TRUE);
									it.set(new LinkedLayoutLabelDto(overlay, field));
								}
							} else {
								it.remove();
							}
						}
					}
					// The ancestor check only runs for more than one item and stops once a single
					// mixed pair has been found.
					if (!mixedParentsAndChilds && items.size() > 1) {
						TrackerItemDto parent = item.getParentItem();
						// Walks up the parent chain through the entity cache until the top; any
						// selected ancestor marks the selection as mixed.
						while ((parent = resolver.getEntityCache().getTrackerItem(parent)) != null) {
							if (workItemIds.contains(parent.getId())) {
								mixedParentsAndChilds = true;
								break;
							}
							parent = parent.getParentItem();
						}
					}
				}
			}
			if (mixedParentsAndChilds) {
				// if one of the selected items has its parent also among the selected items, then
				// fields with aggregation or distribution are not able to update!
				RuleEngine ruleEngine = RuleEngine.getInstance();
				Iterator<TrackerLayoutLabelDto> it = fields.iterator();
				while (it.hasNext()) {
					TrackerLayoutLabelDto field = it.next();
					// Each field's distribution and aggregation rules are fetched from the rule
					// engine by the rule ids stored on the field.
					DistributionRule distribute = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
					AggregationRule aggregate = ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId());
					if (distribute instanceof DefaultRule && aggregate == null) {
						// but default distribution is not a problem, unless a selected item with empty value
						// has a parent among the selected items
						boolean emptyChildValue = false;
						Iterator<TrackerItemDto> childError = items.iterator();
						while (!emptyChildValue && childError.hasNext()) {
							TrackerItemDto item = childError.next();
							Object fieldValue = field.getValue(item);
							// A value comparing equal to null counts as empty for this check.
							if (DtoComparator.CaseSensitive.compare(fieldValue, null) == 0) {
								TrackerItemDto parent = item.getParentItem();
								while ((parent = resolver.getEntityCache().getTrackerItem(parent)) != null) {
									if (workItemIds.contains(parent.getId())) {
										emptyChildValue = true;
										break;
									}
									parent = parent.getParentItem();
								}
							}
						}
						if (!emptyChildValue) {
							distribute = null;
						}
					}
					// Any aggregation rule, or a distribution rule still set after the
					// default-rule check, removes the field and records its label for the caller.
					if (aggregate != null || distribute != null) {
						// inherited field can not be mass-updated in this case
						it.remove();
						if (removed != null) {
							removed.add(field.getLabel());
						}
					}
				}
			}
		}
		// Returns an empty list rather than null when no item of the tracker was found.
		return fields != null ? fields : Collections.<TrackerLayoutLabelDto>emptyList();
	}

	/**
	 * Displays mass edit dialog
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId id of the tracker
	 * @param body JSON with the items to edit
	 * @return Map with the configuration and the fields for the dlg
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/initMassEdit.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> initMassEdit(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody final JsonNode body) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		// An unknown or inaccessible tracker is reported as denied access with a localized
		// message; the mass edit, transfer and paste handlers below repeat this check.
		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
							"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
							trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		// The body is a JSON array of {"id":n} objects; a missing or empty array fails in
		// getItemIds.
		final Set<Integer> itemIds = getItemIds(body);
		final Set<String> removed = new TreeSet<String>();
		// Tells the dialog whether the user holds baseline_admin on the tracker's project.
		final boolean isBaselineAdmin = EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.baseline_admin);

		// Labels of fields dropped because of aggregation or distribution rules collect in
		// removed.
		final List<TrackerLayoutLabelDto> fields = getMassEditFields(user, request.getLocale(), tracker, itemIds, removed);

		// Dialog settings: mass edit flags, the URLs of related AJAX endpoints, field update
		// operations and localized date, country and language options.
		final Map<String, Object> config = new LinkedHashMap<String, Object>(8);
		config.put("isMassEdit", Boolean.TRUE);
		config.put("editable", Boolean.TRUE);
		config.put("isBaselineAdmin", isBaselineAdmin);
		config.put("exprValidationUrl", request.getContextPath() + "/trackers/ajax/validateFieldConfiguration.spr?tracker_id=" + tracker.getId());
		config.put("fieldOptionsUrl", request.getContextPath() + "/trackers/ajax/choiceOptions.spr");
		config.put("baselineWorkflowActionCheckingUrl", request.getContextPath() + "/trackers/ajax/hasBaselineWorkflowAction.spr");
		config.put("baselineAdminCheckingUrl", request.getContextPath() + "/trackers/ajax/isBaselineAdmin.spr");
		config.put("fieldUpdateOps",  trackerController.describeFieldUpdateOps(request));
		config.put("dateOptions", ResponseViewHandler.prepare(trackerController.getDateOptions(request.getLocale(), "", "--").entrySet(), "DateOptions", user, request, request.getLocale(), trackerItemManager.getMessageSource()));
		config.put("countryOptions", ResponseViewHandler.prepare(CountryOptions.getCountries(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerItemManager.getMessageSource()));
		config.put("languageOptions", ResponseViewHandler.prepare(CountryOptions.getLanguages(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerItemManager.getMessageSource()));

		final Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("config", config);
		// Fields are serialized through the FieldsUpdatableOnTransition view for the current user
		// and locale.
		result.put("fields", ResponseViewHandler.prepare(fields, "FieldsUpdatableOnTransition", user, request, request.getLocale(), trackerItemManager.getMessageSource()));
		// Dropped labels are joined into one localized text and added only when at least one field
		// was dropped.
		if (removed.size() > 0) {
			result.put("removed", trackerItemManager.joinNames(request.getLocale(), removed, true));
			removed.clear();
		}
		return result;
	}

	/**
	 * Checking the field values and returns with whether a transition has baseline action
	 *
	 * @param request the HTTP Servlet request
	 * @param trackerId the tracker id related to the tracker item
	 * @param trackerItemId the tracker item id (if there is)
	 * @param fieldValues the field values to check
	 * @return true if the tracker item has a baseline action, false otherwise
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/hasBaselineWorkflowAction.spr", method = RequestMethod.POST)
	@ResponseView
	public boolean hasBaselineWorkflowAction(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestParam("tracker_item_id") Integer trackerItemId, @RequestBody JsonNode fieldValues) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		// Defaults to false; only a request with an item id and exactly one decoded field update
		// is evaluated, and an IllegalArgumentException anywhere in the evaluation also yields
		// false.
		boolean result = false;
		try {
			if (trackerItemId != null) {
				final TrackerItemDto item = trackerItemManager.findById(user, trackerItemId);

				final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				final List<TrackerLayoutLabelDto> updates = trackerController.decodeFieldUpdates(request, user, tracker, null, fieldValues, resolver, new TrackerItemFieldValueDecorator(request));

				if (updates != null && updates.size() == 1) {
					final TrackerLayoutDto layout = resolver.getItemLayout(item);
					// apply updates on item
					final TrackerItemDto modifiedItem = trackerItemManager.applyFieldUpdates(user, null, null, item, layout, item, layout, updates, resolver, null, null);

					// The single update is applied to the item, then the transition this change
					// would trigger is determined; without a transition there is nothing to check.
					final WorkflowTransitionDto transition = trackerItemManager.getTransitionToExecute(request, user, tracker, modifiedItem, item, resolver, null);
					if (transition == null) {
						// no transition -> exit now
						return result;
					}

					final TrackerLayoutDto transitionLayout = resolver.getTransitionLayout(tracker.getId(), transition);
					// Changes are computed over the transition layout fields between the modified
					// and the original item, forming the update that the workflow action calls are
					// derived from.
					final List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(transitionLayout.getFields(), modifiedItem, item);
					final TrackerItemUpdateDto update = new TrackerItemUpdateDto(transitionLayout, item, modifiedItem, transition, changes);

					final List<TrackerItemManager.WorkflowActionCall> actions = trackerItemManager.getActionCalls(user, update, resolver);
					if (CollectionUtils.isNotEmpty(actions)) {
						for(final TrackerItemManager.WorkflowActionCall workflowActionCall : actions) {
							// True as soon as one action call of that transition uses the
							// BaselineCreator plugin.
							if (workflowActionCall.getPlugin().getPlugin() instanceof BaselineCreator) {
								result = true;
								return result;
							}
						}
					}
				}
			}
		} catch(IllegalArgumentException ex) {
			result = false;
		}

		return result;
	}

	/**
	 * Update a release of a set of tracker items
	 * @param request the HTTP Servlet request
	 * @param currentReleaseId the current Release ID
	 * @param newReleaseId the new Release ID
	 * @return true if the update was successful, false otherwise
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/trackers/ajax/massUpdateRelease.spr", method = RequestMethod.POST, produces = "application/json")
	public JsonView massUpdateRelease(HttpServletRequest request, @RequestParam("currentReleaseId") Integer currentReleaseId, @RequestParam("newReleaseId") Integer newReleaseId) throws AccessRightsException {
		// Defaults to FALSE; nothing is done when either release cannot be loaded or both ids are
		// the same.
		JsonView result = JsonView.FALSE;
		final UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto currentRelease = trackerItemManager.findById(user, currentReleaseId);
		TrackerItemDto newRelease = trackerItemManager.findById(user, newReleaseId);

		if (currentRelease != null && newRelease != null && !currentReleaseId.equals(newReleaseId)) {
			// The current release's tracker must load for the user, otherwise access is denied
			// with a localized message.
			TrackerDto tracker = trackerManager.findById(user, currentRelease.getTracker().getId());

			if (tracker == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
								"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
								trackerManager.getText(request, "tracker.label", "Tracker"), currentRelease.getTracker().getId()));
			}

			// All items tied to the current release are loaded and handed to the manager with the
			// new release; the manager's result is the response.
			List<TrackerItemDto> allItems = trackerItemManager.findTrackerItemsByRelease(user, currentReleaseId, false, null, false, false);
			result = trackerItemManager.massUpdateRelease(request, user, allItems, newRelease);
		}

		return result;
	}

	/**
	 * Mass update of tracker items
	 * @param request the HTTP Servlet request
	 * @param trackerId tracker's ID
	 * @return true if the update was successful, false otherwise
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/massEditTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public boolean massEditTrackerItems(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestBody final JsonNode body) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		boolean result = false;

		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
							"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
							trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		// The body must be an object of the form {"updates":..., "items":[{"id":n}],
		// "baseline":...}; anything else is rejected.
		if (body != null && body.isObject()) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final List<TrackerLayoutLabelDto> updates = trackerController.decodeFieldUpdates(request, user, tracker, null, body.get("updates"), resolver, new TrackerItemFieldValueDecorator(request));

			// Error messages present in the request-local messages at this point abort the edit,
			// joined one per line.
			final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
			if (!errors.isEmpty()) {
				throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), " \n"));
			}

			// Creating additional baseline
			final BaselineCreationData baselineCreationData = baselineCreationDataParser.parse(body.get("baseline"));

			// Without decoded updates the method returns false and creates no baseline.
			if (updates != null && updates.size() > 0) {
				// do the update within one transaction
				result = trackerItemManager.doInTransaction(new TransactionCallback<Boolean>() {
					@Override
					public Boolean doInTransaction(TransactionStatus transaction) throws Exception {
						boolean itemsChanged = false;

						// Items are loaded inside the transaction callback; the item list must be
						// non-empty, as getItemIds demands.
						final List<TrackerItemDto> items = trackerItemManager.findById(user, getItemIds(body.get("items")));
						if (items != null && items.size() > 0) {
							// Every item update shares one context with the DONT_INDEX and
							// MASS_EDIT options.
							final ActionData<Set<TrackerItemManager.ActionOptions>> context = new ActionData<Set<TrackerItemManager.ActionOptions>>(request,
											EnumSet.of(TrackerItemManager.ActionOptions.DONT_INDEX, TrackerItemManager.ActionOptions.MASS_EDIT));

							// Marks the request with ignoreMissingFieldValues before any item is
							// updated.
							request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);

							for (final TrackerItemDto item : items) {
								final TrackerLayoutDto layout = resolver.getItemLayout(item);

								// Add the additional setting in the case when the automatic reference modification is updated
								final List<TrackerLayoutLabelDto> newUpdates = trackerItemManager.updateAutomaticReferenceModifications(layout, updates);

								// Updates are first adapted to each item's own layout, then
								// applied; only a non-null result is saved.
								final TrackerItemDto modified = trackerItemManager.applyFieldUpdates(user, null, null, item, layout, item, layout, newUpdates, resolver, null, null);
								if (modified != null) {
									trackerItemManager.update(user, modified, context);
									itemsChanged = true;
								}
							}
						}

						// The baseline is created after all item updates, inside the same
						// transaction callback.
						if (!baselineCreationData.isEmpty()) {
							final ArtifactDto baseline = artifactControllerSupport.createBaseline(baselineCreationData.getName(), baselineCreationData.getDescription(),
									tracker.getProject(), user, baselineCreationData.isTrackerBaseline() ? tracker : null);
							artifactController.createArtifact(request, user, tracker.getProject(), baseline, baselineCreationData.getSignature());
						}

						// True when at least one item was saved.
						return itemsChanged;
					}
				}).booleanValue();
			}
			return result;
		}
		throw new IllegalArgumentException("transferTrackerItems: transfer specification missing or invalid");
	}

	/**
	 * Copies tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param transfer transfer specification
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/copyTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> copyTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode transfer) throws Exception {
		// Marks the request so that the status of the copied items is reset
		request.setAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE", Boolean.TRUE);
		// Delegates to the generic transfer route with copy set to true.
		return transferTrackerItems(request, trackerId, true, transfer);
	}

	/**
	 * Moves tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param transfer transfer specification
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/moveTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> moveTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode transfer) throws Exception {
		// A move is the same transfer with copy false and without the status reset marker.
		return transferTrackerItems(request, trackerId, false, transfer);
	}

	/**
	 * Moves or copies tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param copy if true then tracker items are copied
	 * @param transfer transfer specification
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/transferTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> transferTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestParam("copy") boolean copy,
					@RequestBody JsonNode transfer) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		// The transfer body is validated before the tracker check, so a malformed body fails with
		// IllegalArgumentException even for an unknown tracker.
		final Map.Entry<Baseline, Set<Integer>> items = getItemsToTransfer(transfer);

		if (copy) {
			// Marks the request so that the status of the copied items is reset
			request.setAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE", Boolean.TRUE);
		}

		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
							"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
							trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}
		// The source tracker is the one named by tracker_id; the destination comes from the
		// transfer body.
		return transferTrackerItems(request, tracker, items.getValue(), items.getKey(), copy, transfer);
	}

	/**
	 * Pastes tracker item(s) from the clipboard
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param destination JSON object with the destination
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/pasteTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> pasteTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode destination) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final Clipboard clipboard = Clipboard.getInstance(request, false);
		final Transferable selection = clipboard != null ? clipboard.getContents() : null;

		// Only a tracker item selection can be pasted; anything else, including a missing or empty
		// clipboard, is rejected.
		if (selection instanceof TrackerSelection) {
			final TrackerSelection trackerItems = (TrackerSelection)selection;
			// The source is the tracker recorded on the clipboard, not tracker_id, which only
			// appears in the error text.
			final TrackerDto tracker = trackerManager.findById(user, trackerItems.getTrackerId());
			// The clipboard's revision is resolved to a baseline that is passed along with the
			// items.
			final Baseline baseline = artifactDao.getBaseline(trackerItems.getRevision());

			if (tracker == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
								"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
								trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
			}

			// A transfer body is assembled around the posted destination: a copied, not cut,
			// selection is marked checkOnly, and clearClipboard is always set.
			final ObjectNode transfer = jsonMapper.createObjectNode();
			transfer.set("destination", destination);
			transfer.put("checkOnly", Boolean.valueOf(!clipboard.isCut()));
			transfer.put("clearClipboard", Boolean.TRUE);

			// A cut selection is moved and a copied one copied; with checkOnly set and a lossless
			// field mapping the copy stops after the check and returns its summary.
			return transferTrackerItems(request, tracker, trackerItems.getItemIds(), baseline, !clipboard.isCut(), transfer);
		}
		throw new IllegalArgumentException("pasteTrackerItems: There are no tracker items to paste on the clipboard");
	}

	/**
	 * Removes tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param items JSON object with the attribute ids
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/removeTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public void removeTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode items) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final Set<Integer> itemIds = getItemIds(items);
		// Removal goes to the manager as one set of ids.
		trackerItemManager.remove(user, itemIds, new ActionData<Void>(request));

		// Removed ids are also taken off the clipboard, so a later paste does not include them.
		Clipboard.removeFromClipboard(request, itemIds);
	}

	/**
	 * Restores tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param items JSON object with the attribute ids
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/restoreTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public void restoreTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode items) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final Set<Integer> itemIds = getItemIds(items);
		// Restored ids are taken off the clipboard as well, like removed ones.
		trackerItemManager.restore(user, itemIds, new ActionData<Void>(request));

		Clipboard.removeFromClipboard(request, itemIds);
	}

	@RequestMapping(value = "/item/review/schema", method = RequestMethod.GET)
	@ResponseView("TrackerItemReviewSpecification")
	public Class<TrackerItemReviewSpecification> describeTrackerItemReview(HttpServletRequest request) {
		return TrackerItemReviewSpecification.class;
	}

	@RequestMapping(value = "/item/review", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView("TrackerItemReviewInfo")
	public TrackerItemReviewStats startTrackerItemReview(HttpServletRequest request, @RequestView("TrackerItemReviewSpecification") TrackerItemReviewSpecification review) throws ActionWarning {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		if (review != null) {
			// startReview returns the number of voters; with at least one, the specification is
			// returned as fresh statistics for the item's current version with no votes yet.
			final int voters = trackerItemReviewDao.startReview(user, review.getTrackerItem(), review.getReviewers(), review.getConfig());
			if (voters>0) {
				review.setVersion(review.getTrackerItem().getVersion());
				review.setVoters(voters);
				review.setVotes(0);
				review.setApprovals(0);
				review.setLastReview(null);
			} else {
				// Zero voters means no review was started and the response body is null.
				review = null;
			}
		}
		return review;
	}

	@RequestMapping(value = "/item/review", method = RequestMethod.PUT)
	@ResponseView
	public TrackerItemEditingContext updateTrackerItemReview(HttpServletRequest request, @RequestView("TrackerItemReviewInfo") TrackerItemReviewStats review) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Needs an item and a version; otherwise nothing is stored and the response is null.
		if (review != null && review.getTrackerItem() != null && review.getVersion() != null) {
			trackerItemReviewDao.setReviewConfig(user, review, review.getConfig());
			// After storing the configuration the review may already be decided, so the status
			// follow-up is computed immediately.
			return closeTrackerItemReview(request, user, review);
		}
		return null;
	}

	/**
	 * Helper following the review process, i.e. transitioning the work item to the proper status.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param reviewer
	 *        {@link UserDto} who submitted the new review (never null)
	 * @param review
	 * 		{@link VersionReferenceDto} of the reviewed (work) item version (never null)
	 * @return null ok, otherwise the {@link TrackerItemEditingContext} to change the item status
	 * @throws Exception
	 * 		for error
	 */
	protected TrackerItemEditingContext closeTrackerItemReview(HttpServletRequest request, UserDto reviewer, VersionReferenceDto<TrackerItemDto> review) throws Exception {
		TrackerItemDto item = review.getDto();

		TrackerItemReviewStats result = trackerItemReviewDao.getReviewStats(reviewer, review);

		TrackerItemReviewConfig config = null;

		TrackerItemEditingContext context = null;

		// Nothing to do without statistics or when the review configuration is closed.
		if (result != null && !(config = result.getConfig()).isClosed()) {
			// Rejection takes precedence over approval; neither outcome gives no target status.
			NamedDto status = result.isRejected() ? config.getRejected() : (result.isApproved() ? config.getApproved() : null);

			// Only a target status different from the current status leads to an editing context.
			if (status != null && !IdentifiableDto.equals(status, item.getStatus())) {
				if (item.getTracker().isUsingWorkflow()) {
					// With workflow, the first available transition into the target status is
					// initialized; if none leads there the result stays null.
					for (WorkflowTransitionDto transition : trackerItemManager.getAvailableTransitions(request, reviewer, item)) {
						if (IdentifiableDto.equals(status, transition.getToStatus())) {
							context = initializeTrackerItemTransition(request, item.getId(), transition.getId());

							break;
						}
					}
				} else {
					// Without workflow an ordinary editing context is returned with the target
					// status preset on its item copy.
					context = initializeTrackerItemEditing(request, item.getId());

					context.getItem().setStatus(status);
				}
			}
		}

		return context;
	}

	/**
	 * Retrieves the review stats for the logged in user and the specified (work) item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @return the review stats for the logged in user and the specified (work) item
	 */
	@RequestMapping(value = "/item/{itemId}/reviews", method = RequestMethod.GET)
	@ResponseView
	public List<TrackerItemReviewStats> getTrackerItemReviewStats2(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
		// Alias of the AJAX statistics route with the item id taken from the path.
		return getTrackerItemReviewStats(request, itemId);
	}

	/**
	 * Retrieves all review votes for the specified (work) item and user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param userId
	 * 		ID or name of an existing user
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return all review votes for the specified (work) item and user
	 */
	@RequestMapping(value = "/item/{itemId}/user/{userIdOrName}/reviews", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public List<TrackerItemReviewDto> getTrackerItemUserReviews(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("userIdOrName") String userId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		// The path values are passed to the user-first route in that route's parameter order.
		return getUserTrackerItemReviews(request, userId, itemId, voted);
	}

	/**
	 * Retrieves the review stats for a specific (work) item in a specific version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @return the review stats of the (work) item, version
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/review", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemReviewStats getTrackerItemRevisionReview(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		// The version reference is built from ids alone, and the statistics are computed for the
		// current user.
		return trackerItemReviewDao.getReviewStats(reviewer, new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, itemId, itemVersion));
	}

	/**
	 * Submits the rating for a specific (work) item in a specific version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item to submit the review for
	 * @param vote
	 * 		{@link TrackerItemReviewDto} the submitted vote
	 * @return how to change the item status
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/review", method = RequestMethod.POST)
	@ResponseView
	public TrackerItemEditingContext submitTrackerItemReview(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion, @RequestView TrackerItemReviewDto vote) throws Exception {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		// The review reference combines the loaded item with the requested version.
		VersionReferenceDto<TrackerItemDto> review = new VersionReferenceDto<TrackerItemDto>(item, itemVersion);

		TrackerItemReviewDto result = null;

		// Find the stored vote for the specific version (No latest version allowed here)
		if (review.getVersion() != null) {
			// Looks up the current user's own vote slot for that version, with the user as both
			// viewer and reviewer.
			List<TrackerItemReviewDto> results = trackerItemReviewDao.getReviews(reviewer, review, reviewer, null);

			if (results != null && results.size() > 0) {
				result = results.get(0);
			}
		}

		// Rejects in this order: no slot for this user and version, a slot already answered, or a
		// vote without rating.
		if (result == null) {
			throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.notFound", "User {0} is not allowed to review {1}", reviewer.getName(), review.toString()));
		} else if (result.getReviewedAt() != null) {
			throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.duplicate", "User {0} had already submitted a review for {1}", reviewer.getName(), review.toString()));
		} else if (vote == null || vote.getRating() == null) {
			throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.rating.required", "Please enter your rating for the (work) item"));
		}

		// The stored vote is cloned before being changed.
		result = result.clone();

		result.setReviewedAt(new Date());
		// The rating is clamped to 0..1: 5 becomes 1 and -3 becomes 0.
		result.setRating(Math.max(0, Math.min(vote.getRating().intValue(), 1)));

		trackerItemReviewDao.update(result);

		// Saving the vote may complete the review, so the status follow-up is computed right away.
		TrackerItemEditingContext context = closeTrackerItemReview(request, reviewer, review);

		return context;
	}

	/**
	 * Retrieves all review votes for the (work) item in the specified version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @return all review votes for all users who may vote on the (work) item
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/reviewers", method = RequestMethod.GET)
	@ResponseView
	public List<TrackerItemReviewDto> getTrackerItemRevisionReviewers(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion) {
		// Alias delegating to the AJAX reviews route.
		return getTrackerItemReviews(request, itemId, itemVersion);
	}

	/**
	 * Retrieves the vote for the (work) item, version from the user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @param userId
	 * 		ID or name of an existing user
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return {@link TrackerItemReviewDto} the vote for the (work) item
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/user/{userIdOrName}/review", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemReviewDto getTrackerItemRevisionUserReview(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion, @PathVariable("userIdOrName") String userId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		// Alias delegating to the user-first single review route.
		return getUserTrackerItemRevisionReview(request, userId, itemId, itemVersion, voted);
	}

	/**
	 * Retrieves all review votes of the specified user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param userId
	 * 		ID or name of an existing user
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return all review votes of the specified user
	 */
	@RequestMapping(value = "/user/{userIdOrName}/item/reviews", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public List<TrackerItemReviewDto> getAllUserTrackerItemReviews(HttpServletRequest request, @PathVariable("userIdOrName") String userId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		// The current user is the viewer deciding what may be seen, the path user the reviewer
		// whose votes are listed; no item reference is passed.
		UserDto consumer = ControllerUtils.getCurrentUser(request);

		UserDto reviewer = usersAndGroupsController.getUser(request, userId);

		return trackerItemReviewDao.getReviews(consumer, null, reviewer, voted);
	}

	/**
	 * Retrieves all review votes of the specified user for the specified (work) item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param userId
	 * 		ID or name of an existing user
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return all review votes of the user for the (work) item
	 */
	@RequestMapping(value = "/user/{userIdOrName}/item/{itemId}/reviews", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public List<TrackerItemReviewDto> getUserTrackerItemReviews(HttpServletRequest request, @PathVariable("userIdOrName") String userId, @PathVariable("itemId") Integer itemId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		UserDto consumer = ControllerUtils.getCurrentUser(request);

		UserDto reviewer = usersAndGroupsController.getUser(request, userId);

		TrackerItemDto item = getTrackerItem(request, itemId);

		// The item reference carries no version.
		return trackerItemReviewDao.getReviews(consumer, new VersionReferenceDto<TrackerItemDto>(item, null), reviewer, voted);
	}

	/**
	 * Retrieves the vote for the (work) item, version from the user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param userId
	 * 		ID or name of an existing user
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return {@link TrackerItemReviewDto} the vote for the (work) item
	 * @throws ResourceNotFoundException
	 * 		if there is no such vote
	 */
	@RequestMapping(value = "/user/{userIdOrName}/item/{itemId}/version/{version}/review", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public TrackerItemReviewDto getUserTrackerItemRevisionReview(HttpServletRequest request, @PathVariable("userIdOrName") String userId, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		UserDto consumer = ControllerUtils.getCurrentUser(request);

		UserDto reviewer = usersAndGroupsController.getUser(request, userId);

		TrackerItemDto item = getTrackerItem(request, itemId);

		// Only an explicit version is looked up; the first matching vote is returned.
		if (itemVersion != null) {
			List<TrackerItemReviewDto> results = trackerItemReviewDao.getReviews(consumer, new VersionReferenceDto<TrackerItemDto>(item, itemVersion), reviewer, voted);

			if (results != null && results.size() > 0) {
				return results.get(0);
			}
		}

		// The not-found path repeats the request, including the reviewed filter when given.
		throw new ResourceNotFoundException("/item/" + itemId + "/version/" + itemVersion + "/user/" + userId + "/review" + (voted != null ? "?reviewed=" + voted : ""));
	}

	/**
	 * Re-renders the current vote stats for the specified (work) item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param itemId
	 * 		the ID of the (work) item to render the review data of (never null)
	 * @return the review data
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviewStats.spr", method = RequestMethod.GET)
	@ResponseView(value = "TrackerItemReviewStatsDisplay")
	public List<TrackerItemReviewStats> getTrackerItemReviewStats(HttpServletRequest request, @RequestParam("task_id") Integer itemId) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		// Returns the statistics of the loaded item as seen by the current user.
		return trackerItemReviewDao.getReviewStats(reviewer, item);
	}

	/**
	 * Returns the list of all reviews visible to the current user on the specified item at the specified revision.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param revision
	 * 		version of an existing (work) item
	 * @return all reviews of the (work) item, version
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviews.spr", method = RequestMethod.GET)
	@ResponseView(value = "TrackerItemReviewDisplay")
	public List<TrackerItemReviewDto> getTrackerItemReviews(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestParam("revision") Integer revision) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		// Built from ids only, so the item is not loaded or checked first.
		VersionReferenceDto<TrackerItemDto> item = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, itemId, revision);

		// No reviewer and no voted filter, so every visible vote of that version is listed.
		List<TrackerItemReviewDto> result = trackerItemReviewDao.getReviews(reviewer, item, null, null);

		return result;
	}

	/**
	 * Returns the {@link TrackerItemReviewConfig} for the (work) item, version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param revision
	 * 		version of an existing (work) item
	 * @return {@link TrackerItemReviewConfig} of the (work) item, version
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviewConfig.spr", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemReviewConfig getTrackerItemReviewConfig(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestParam("revision") Integer revision) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		VersionReferenceDto<TrackerItemDto> item = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, itemId, revision);

		TrackerItemReviewStats stats = trackerItemReviewDao.getReviewStats(reviewer, item);

		// Null when there are no statistics for that version.
		TrackerItemReviewConfig result = stats != null ? stats.getConfig() : null;

		return result;
	}

	/**
	 * Updates the passed {@link TrackerItemReviewConfig} for the (work) item, version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param revision
	 * 		version of an existing (work) item
	 * @param config
	 * 		the new {@link TrackerItemReviewConfig} of the (work) item, version
	 * @return {@link ActionItem} to change the item status, or NULL if none
	 * @throws Exception
	 * 		for error
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviewConfig.spr", method = RequestMethod.PUT)
	@ResponseView
	public ActionItem setTrackerItemReviewConfig(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestParam("revision") Integer revision, @RequestView TrackerItemReviewConfig config) throws Exception {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);
		VersionReferenceDto<TrackerItemDto> review = new VersionReferenceDto<TrackerItemDto>(item, revision);

		// Stores the configuration, then offers the status change as an action item if the review
		// is now decided.
		trackerItemReviewDao.setReviewConfig(reviewer, review, config);

		return closeTrackerItemReviewInteractively(request, reviewer, review);
	}

	/**
	 * Submits the TrackerItemReview vote from the user calculated from the request rating body against the {@link TrackerItemReviewConfig}.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param body
	 * 		{@link JsonNode} containing the {@link TrackerItemReviewDto}
	 * @return {@link ActionItem} describing the TrackerItem new status change
	 * @throws Exception
	 * 		for error
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReview.spr", method = RequestMethod.POST)
	@ResponseView
	public ActionItem submitTrackerItemReview(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestBody JsonNode body) throws Exception {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		ActionItem result = null;

		// A body that is not a JSON object yields a null response without changes.
		if (body != null && body.isObject()) {
			// The body carries id, version, rating and a reviewer object with id, name and
			// optional password.
			VersionReferenceDto<TrackerItemDto> review = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, getInteger(body, "id"), getInteger(body, "version"));

			UserDto user = null;
			TrackerItemReviewDto voted = null;

			Integer rating = getInteger(body, "rating");

			JsonNode field = body.get("reviewer");

			// Basic parameter validation
			if (field != null && field.isObject()) {
				// The reviewer from the body is rebuilt from id and name and carries the password
				// for the signature check.
				user = new UserDto(getInteger(field, "id"), getString(field, "name"));
				user.setPassword(getString(field, "password"));
			}

			// The body must refer to the item from the path and to the current user; mismatches
			// are rejected before any vote lookup.
			if (!IdentifiableDto.equals(review, item)) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.item.mismatch", "The item id in the request ({0}) does not match the item to review ({1})", itemId, (review != null ? review.getId() : null)));
			} else if (!IdentifiableDto.equals(user, reviewer)) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.user.mismatch", "User {0} cannot review items for {1}", reviewer.getName(), (user != null ? user.getName() : null)));
			}

			// Find the stored vote for the specific version (No latest version allowed here)
			if (review.getVersion() != null) {
				List<TrackerItemReviewDto> results = trackerItemReviewDao.getReviews(reviewer, review, user, null);

				if (results != null && results.size() > 0) {
					voted = results.get(0);
				}
			}

			// Same three checks as the REST submit: a pending slot must exist, must not be
			// answered yet, and a rating must be present.
			if (voted == null) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.notFound", "User {0} is not allowed to review {1}", reviewer.getName(), item.toString()));
			} else if (voted.getReviewedAt() != null) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.duplicate", "User {0} had already submitted a review for {1}", reviewer.getName(), item.toString()));
			} else if (rating == null) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.rating.required", "Please enter your rating for the (work) item"));
			}

			TrackerItemReviewConfig config = trackerItemReviewDao.getReviewConfig(reviewer, voted);

			// A positive signature setting requires re-entering credentials; above 1 the username
			// comes from the body, otherwise the current user's name is used.
			if (config != null && config.getSignature() > 0) {
				String username = (config.getSignature() > 1 ? user.getName() : reviewer.getName());

				// A missing username or password raises the matching login exception before
				// authentication is tried.
				if (StringUtils.isBlank(username)) {
					throw new AccountNotFoundException(trackerItemManager.getText(request, "user.signature.username.required", "In order to verify your identity, please enter your account/login username"));
				} else if (StringUtils.isBlank(user.getPassword())) {
					throw new CredentialNotFoundException(trackerItemManager.getText(request, "user.signature.password.required", "In order to verify your identity, please enter your account/login password"));
				}

				// The credentials must authenticate and belong to the current user; otherwise
				// FailedLoginException is raised.
				UserDto authentication = usersAndGroupsController.authenticate(username, user.getPassword());

				if (authentication == null || !authentication.isAuthenticated()) {
					throw new FailedLoginException(trackerItemManager.getText(request, "user.signature.invalid", "The signature of the user is invalid"));
				} else if (!IdentifiableDto.equals(authentication, reviewer)) {
					throw new FailedLoginException(trackerItemManager.getText(request, "login.error.username.invalid", "The entered username is invalid!"));
				}
			}

			voted = voted.clone();

			voted.setReviewedAt(new Date());
			// Same 0..1 clamp as the REST submit.
			voted.setRating(Math.max(0, Math.min(rating.intValue(), 1)));

			trackerItemReviewDao.update(voted);

			// When no status change is offered, a success message is returned instead, so an
			// object body always gets an action item back.
			if ((result = closeTrackerItemReviewInteractively(request, reviewer, new VersionReferenceDto<TrackerItemDto>(item, voted.getVersion()))) == null) {
				result = new ActionItem(trackerItemManager.getText(request, "issue.review.sucess", "Your review was submitted successfully"), null);
			}
		}

		return result;
	}

	/**
	 * Helper following the review process, i.e. offering to move the work item to the proper status.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param reviewer
	 *        {@link UserDto} who submitted the new review (never null)
	 * @param review
	 * 		{@link VersionReferenceDto} of the reviewed (work) item version (never null)
	 * @return null ok, otherwise the {@link ActionItem} to change the item status
	 */
	protected ActionItem closeTrackerItemReviewInteractively(HttpServletRequest request, UserDto reviewer, VersionReferenceDto<TrackerItemDto> review) {
		TrackerItemDto item = review.getDto();

		TrackerItemReviewStats result = trackerItemReviewDao.getReviewStats(reviewer, review);

		TrackerItemReviewConfig config = null;

		ActionItem action = null;

		// Same decision as closeTrackerItemReview, but the outcome is offered as a confirmation
		// link instead of an editing context.
		if (result != null && !(config = result.getConfig()).isClosed()) {
			NamedDto status = result.isRejected() ? config.getRejected() : (result.isApproved() ? config.getApproved() : null);

			if (status != null && !IdentifiableDto.equals(status, item.getStatus())) {
				if (item.getTracker().isUsingWorkflow()) {
					// The first transition into the target status becomes a link to the item's
					// update page with transition_id set.
					for (WorkflowTransitionDto transition : trackerItemManager.getAvailableTransitions(request, reviewer, item)) {
						if (IdentifiableDto.equals(status, transition.getToStatus())) {
							String message = trackerItemManager.getText(request, "tracker.transition.confirm", "Do you want to {0} the item now ?", trackerItemManager.getName(request, transition));

							action = new ActionItem(message, request.getContextPath() + item.getUpdateUrlLink() + "?transition_id=" + transition.getId());
							action.setCssClass("transition");

							if (StringUtils.isNotBlank(transition.getDescription())) {
								// The tooltip is the first line of the transition description, cut
								// to 128 characters and XML-escaped.
								action.setToolTip(StringEscapeUtils.escapeXml(StringUtils.abbreviate(StringUtils.substringBefore(transition.getDescription(), "\n"), 128)));
							}

							break;
						}
					}
				} else {
					String message = trackerItemManager.getText(request, "issue.status.update.confirm", "Do you want to update the item status to {0} now ?", trackerItemManager.getName(request, status));

					// Without workflow the link preselects the status field value; %5B and %5D are
					// the URL-encoded brackets of fieldValues[id].
					action = new ActionItem(message, request.getContextPath() + item.getUpdateUrlLink() + "?fieldValues%5B" + TrackerItemFieldHandler.STATUS_LABEL_ID + "%5D.choiceFieldValues=" + status.getId());
					action.setCssClass("status");
				}

				if (action != null) {
					// The approved or declined text prefixes the label with a trailing period
					// turned into a colon: a text "Review approved." makes the label "Review
					// approved:" followed by a new line and the question.
					String label = trackerItemManager.getText(request, (result.isRejected() ? "issue.declined.tooltip" : "issue.approved.tooltip"), "");

					if (StringUtils.isNotEmpty(label)) {
						if (StringUtils.endsWith(label, ".")) {
							label = label.substring(0, label.length() - 1);
						}

						action.setLabel(label + ":\n" + action.getLabel());
					}
				}
			}
		}

		return action;
	}

	/**
	 * Transform a markup text to HTML
	 *
	 * @param request
	 * 		the HTTP request to resolve the actual page coming from the client side
	 * @param itemId
	 * 		ID of the item where {@link WikiMarkupProcessor} should resolve the actual context page
	 * @param markup
	 * 		a markup text
	 * @return the markup's HTML representation
	 */
	@RequestMapping(value = "/item/{itemId}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String transformToHtml(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @RequestBody String markup) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		// Markup is rendered with the item and its project as context, in the request locale.
		return wikiMarkupProcessor.transformToHtml(request, markup, "W", false, false, item.getProject(), item, user, request.getLocale());
	}

	/**
	 * Retrieves the complete available options for the specified choice field in the context of the specified item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param itemId
	 * 		the item context to render the choice field values for (never null)
	 * @param fieldIdOrName
	 * 		name and/or ID of field to render the options of (never null)
	 * @param options
	 * 		option ID/name filter (may be null)
	 * @return all available options for the specified choice field in the context of the specified item
	 * @throws AccessRightsException
	 * 		if insufficient rights
	 */
	@RequestMapping(value = "/item/{itemId}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
	@ResponseView
	public List<NamedDto> getTrackerItemFieldChoiceOptions(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String options) throws AccessRightsException {
		TrackerItemDto item = getTrackerItem(request, itemId);

		// Options are computed for the item's tracker and layout without a transition.
		return getTrackerItemFieldChoiceOptions(request, item.getTracker(), item, null, fieldIdOrName, options);
	}

    /**
     * Retrieves the possible values for a choice field of the specified tracker item.
     */
    @RequestMapping(value = "/item/{itemId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerItemFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        final TrackerItemDto item = getTrackerItem(request, itemId);
        // Fields depending on other fields are evaluated against the values posted in the body.
        return getPossibleTrackerItemFieldValues(request, item.getTracker(), item, null, fieldIdOrName, context);
    }

    /**
     * Returns the summary of the issues referring to the specified item, grouped by issue type and referring field.
     * The statistics of all referring items are returned first, followed by the statistics per issue type.
     */
    @RequestMapping(value = "/item/{itemId}/references/summary", method = RequestMethod.GET)
    @ResponseView
    public Map<String, List<ReferringIssueStats>> getTrackerItemReferringIssueStats(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "status", required = false) String status) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);
        // The type parameter narrows the referring issues to tracker types.
        final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, type);

        Criteria criteria = null;
        // Status names a flags option: its includes become a criterion, its excludes are passed
        // separately.
        final TrackerItemFlagsOption flags = getTrackerItemFlagsOption(status, request.getLocale());
        if (flags != null && flags.getIncludes() != null && flags.getIncludes().size() > 0) {
            criteria = new Criteria();
            criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
        }

        Map<String, List<ReferringIssueStats>> result = Collections.emptyMap();

        // The DAO groups referring item statistics by referring field and then by tracker type;
        // only this item's entry is used.
        final Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> found
                = trackerItemStatisticsDao
                    .getReferringIssueStatsGroupedByFieldAndIssueType(
                            user,
                            Collections.singletonList(item),
                            null, typeIds,
                            /*flagsToExclude*/flags != null ? flags.getExcludes() : null, criteria,
                            true)
                    .get(item.getId());
        if (found != null && found.size() > 0) {
            // Regrouped by type, then field name: {"Release": {BugType: s1, ITEM: s2}} becomes
            // {BugType: {"Release": s1}, ITEM: {"Release": s2}}.
            final Map<TrackerTypeDto, Map<String, TrackerItemStatsDto>> regrouped = new HashMap<>();
            for (Map.Entry<String, Map<TrackerTypeDto, TrackerItemStatsDto>> fieldStats : found.entrySet()) {
                for (Map.Entry<TrackerTypeDto, TrackerItemStatsDto> typeStats : fieldStats.getValue().entrySet()) {
                    Map<String, TrackerItemStatsDto> group = regrouped.get(typeStats.getKey());
                    if (group == null) {
                        regrouped.put(typeStats.getKey(), group = new TreeMap<>());
                    }
                    group.put(fieldStats.getKey(), typeStats.getValue());
                }
            }

            result = new LinkedHashMap<String, List<ReferringIssueStats>>(regrouped.size());

            // The ITEM type entry holds the totals over all types and is taken out first, so it is
            // listed once, under the localized "All" label.
            final List<ReferringIssueStats> totalStats = localize(regrouped.remove(TrackerTypeDto.ITEM), request.getLocale());
            if (totalStats != null) {
                result.put(trackerItemManager.getText(request.getLocale(), "issue.references.all.label", "All"), totalStats);
            }

            // Remaining types are keyed by their localized plural names and sorted with the
            // locale's collator; the default text passed is the type name plus "s".
            final Map<String, List<ReferringIssueStats>> localized = new TreeMap<>(Collator.getInstance(request.getLocale()));
            for (Map.Entry<TrackerTypeDto, Map<String, TrackerItemStatsDto>> typeStats : regrouped.entrySet()) {
                final List<ReferringIssueStats> fieldStats = localize(typeStats.getValue(), request.getLocale());
                if (fieldStats != null) {
                    localized.put(
                            trackerItemManager.getText(request.getLocale(), "tracker.type."
                                    + typeStats.getKey().getName() + ".plural", typeStats.getKey().getName()
                                    + "s"), fieldStats);
                }
            }

            // The LinkedHashMap keeps the "All" entry in front of the sorted types.
            result.putAll(localized);
        }

        return result;
    }

    /**
     * Returns the list of issues referring to the specified issue via the field specified by name.
     * If no field name is supplied, then returns all issues that reference the specified issue.
     * The referring issues can be further filtered by issue type and status.
     */
    @RequestMapping(value = "/item/{itemId}/references", method = RequestMethod.GET)
    @ResponseView("TrackerItemReferringIssues")
    public List<TrackerItemDto> getTrackerItemReferringIssues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @RequestParam(value = "field", required = false) String field, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "status", required = false) String status) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);
        final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, type);

        Criteria criteria = null;
        final TrackerItemFlagsOption flags = getTrackerItemFlagsOption(status, request.getLocale());
        if (flags != null && flags.getIncludes() != null && flags.getIncludes().size() > 0) {
            criteria = new Criteria();
            criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
        }

        Map<Integer, List<Integer>> refFieldsInTrackers = null;
        // A blank field name means referring issues through any field.
        if ((field = StringUtils.trimToNull(field)) != null) {
            // Otherwise the named field is resolved to the referencing fields in each tracker.
            refFieldsInTrackers = trackerLayoutDao.findReferencingFields(item.getTracker().getId()).get(field);
        }

        return trackerItemDao.getReferringIssues(
                user,
                item.getId(),
                refFieldsInTrackers,
                typeIds,
                /*flagsToExclude*/flags != null ? flags.getExcludes() : null, criteria, 0);
    }

    /**
     * Returns the paginated list of issues referring to the specified issue via the field specified by name.
     * If no field name is supplied, then returns all issues that reference the specified issue.
     * The referring issues can be further filtered by issue type and status.
     */
    @RequestMapping(value = "/item/{itemId}/references/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemDetailsPage")
    public PaginatedDtoList<TrackerItemDto> getTrackerItemReferringIssuesPage(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize, @RequestParam(value = "field", required = false) String field, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "status", required = false) String status) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);
        final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, type);

        Criteria criteria = null;
        final TrackerItemFlagsOption flags = getTrackerItemFlagsOption(status, request.getLocale());
        if (flags != null && flags.getIncludes() != null && flags.getIncludes().size() > 0) {
            criteria = new Criteria();
            criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
        }

        Map<Integer, List<Integer>> refFieldsInTrackers = null;
        if ((field = StringUtils.trimToNull(field)) != null) {
            refFieldsInTrackers = trackerLayoutDao.findReferencingFields(item.getTracker().getId()).get(field);
        }

        // Same page clamping as the other paged routes.
        final PaginatedDtoList<?> page = new PaginatedDtoList<TrackerItemDto>(
                Math.max(1, pageNo),
                (pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100),
                null,
                0);

        return trackerItemDao.getReferringIssuesPage(
                user,
                item,
                refFieldsInTrackers,
                typeIds,
                /*flagsToExclude*/flags != null ? flags.getExcludes() : null, criteria, 0,
                true,
                (PaginatedDtoList<TrackerItemDto>) page);
    }

    /**
     * Returns the list of related issues of the issue specified by ID.
     */
    @RequestMapping(value = "/item/{itemId}/relatedIssues", method = RequestMethod.GET)
    @ResponseView("TrackerItemDetails")
    public List<TrackerItemDto> getTrackerItemRelatedIssues(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        // Related issues are found by item id without paging.
        return trackerItemDao.findRelatedIssues(user, item.getId(), null);
    }

    /**
     * Returns the paginated list of related issues of the issue specified by ID.
     */
    @RequestMapping(value = "/item/{itemId}/relatedIssues/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemDetailsPage")
    public PaginatedDtoList<TrackerItemDto> getTrackerItemRelatedIssuesPage(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        // Paging happens in memory: the full list is loaded and the requested slice cut from it.
        final List<TrackerItemDto> relatedIssues = getTrackerItemRelatedIssues(request, itemId);
        final PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<TrackerItemDto>(
            Math.max(1, pageNo),
            (pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100),
            null,
            0);
        return PaginatedDtoList.getPage(relatedIssues, page);
    }

    /**
     * Returns the list of workflow transitions available for an issue.
     */
    @RequestMapping(value = "/item/{itemId}/transitions", method = RequestMethod.GET)
    @ResponseView("WorkflowTransitionOverview")
    public List<WorkflowTransitionDto> getTrackerItemTransitions(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        return trackerItemManager.getAvailableTransitions(request, user, item);
    }

    /**
     * Returns a context data for the selected workflow transition to the specified tracker item.
     * The item fields of the transition layout are returned in the context data.
     */
    @RequestMapping(value = "/item/{itemId}/transition/{transitionId}", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeTrackerItemTransition(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("transitionId") Integer transitionId) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        // The transition is looked up within the item's tracker, so a transition of another
        // tracker is not found.
        final WorkflowTransitionDto transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
        if (transition == null) {
            throw new ResourceNotFoundException("/transition/" + transitionId);
        }

        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

        // Select the fields specified in the workflow transition layout
        final TrackerLayoutDto layout = resolver.filterFields(resolver.getTransitionLayout(item.getTracker().getId(), transition), item, 1);

        // Initialize a copy of the item for the workflow transition
        final TrackerItemDto initialized = item.clone();
        // The manager initializes a clone for the transition, leaving the loaded item unchanged.
        trackerItemManager.initialize(request, user, initialized, layout.getFields(), transition, null);

        // Records the URL of this transition context for the response.
        request.setAttribute("TrackerItemEditingContextURL", "/item/" + initialized.getId() + "/transition/" + transition.getId());

        // The context holds the initialized copy, the transition, the filtered layout and the
        // user's field permissions on the copy.
        return new TrackerItemEditingContext(initialized, transition, layout, resolver.getFieldAccessPermissions(user, initialized, layout));
    }

    /**
     * Retrieves the choice options of a selection field if a workflow transition is selected.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param transitionId the id of the chosen workflow transition
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, Integer, String, String)
     */
    @RequestMapping(value = "/item/{itemId}/transition/{transitionId}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getTrackerItemTransitionFieldChoiceOptions(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("transitionId") Integer transitionId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        final TrackerItemDto item = getTrackerItem(request, itemId);
        // Same tracker-scoped transition lookup as in initializeTrackerItemTransition.
        final WorkflowTransitionDto transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
        if (transition == null) {
            throw new ResourceNotFoundException("/transition/" + transitionId);
        }

        return getTrackerItemFieldChoiceOptions(request, item.getTracker(), item, transition, fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field if a workflow transition is applied to an item.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param transitionId the id of the chosen workflow transition
     * @param fieldIdOrName the ID or name of the choice field
     * @param context the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/transition/{transitionId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerItemTransitionFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("transitionId") Integer transitionId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        final TrackerItemDto item = getTrackerItem(request, itemId);
        final WorkflowTransitionDto transition = workflowTransitionDao.findById(item.getTracker().getId(), transitionId);
        if (transition == null) {
            throw new ResourceNotFoundException("/transition/" + transitionId);
        }

        return getPossibleTrackerItemFieldValues(request, item.getTracker(), item, transition, fieldIdOrName, context);
    }

    /**
     * Checks that the current user may edit the specified tracker item and retrieves its editing context.
     * The item fields specified in the item's tracker layout are returned in the context data.
     */
    @RequestMapping(value = "/item/{itemId}/edit", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeTrackerItemEditing(HttpServletRequest request, @PathVariable("itemId") Integer itemId) throws IllegalArgumentException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = getTrackerItem(request, itemId);

        // Editing is refused with AccessRightsException unless the manager reports the item
        // editable for this user.
        final boolean isEditable = trackerItemManager.isEditable(request, user, item);
        if (!isEditable) {
            throw new AccessRightsException("User has no edit permission for " + item);
        }

        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

        // Select the fields specified in the tracker layout
        final TrackerLayoutDto layout = resolver.filterFields(resolver.getItemLayout(item), item, 1);

        request.setAttribute("TrackerItemEditingContextURL", "/item/" + item.getId() + "/edit");

        // The context carries a clone rather than the loaded item.
        return new TrackerItemEditingContext(item.clone(), null, layout, resolver.getFieldAccessPermissions(user, item, layout));
    }

    /**
     * Retrieves the choice options of a selection field if a tracker item is being edited.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, Integer, String, String)
     */
    @RequestMapping(value = "/item/{itemId}/edit/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getTrackerItemEditFieldChoiceOptions(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        // Edit mode uses the same option lookup as the plain item route.
        return getTrackerItemFieldChoiceOptions(request, itemId, fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field if a tracker item is being edited.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the modified tracker item
     * @param fieldIdOrName the ID or name of the choice field
     * @param context the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, Integer, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/edit/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerItemEditFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        return getPossibleTrackerItemFieldValues(request, itemId, fieldIdOrName, context);
    }

    /**
     * Retrieves a context data with the initial values of a new child item of the specified tracker item.
     */
    @RequestMapping(value = "/item/{itemId}/newChild", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewChildItem(HttpServletRequest request, @PathVariable("itemId") Integer itemId) throws IllegalArgumentException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto parent = getTrackerItem(request, itemId);

        request.setAttribute("TrackerItemEditingContextURL", "/item/" + parent.getId() + "/newChild");

        // The new child is created in the parent's tracker with the parent preset.
        return initializeNewTrackerItem(request, user, parent.getTracker(), parent);
    }

    /**
     * Retrieves the choice options for a selection field if a new child item is created.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the parent item
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, Integer, String, String)
     * @see #getPossibleNewChildItemFieldValues(HttpServletRequest, Integer, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/newChild/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewChildItemReferenceFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        // initialize
        final TrackerItemEditingContext context = initializeNewChildItem(request, itemId);

        // A new child context is built on every call so the options reflect its initial values.
        return getTrackerItemFieldChoiceOptions(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field if a new child item is created.
     * 
     * @param request the current HttpServletRequest instance
     * @param itemId the id of the parent item
     * @param fieldIdOrName the ID or name of the choice field
     * @param dependsOn the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, TrackerItemDto)
     */
    @RequestMapping(value = "/item/{itemId}/newChild/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleNewChildItemFieldValues(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {
        // initialize
        final TrackerItemEditingContext context = initializeNewChildItem(request, itemId);

        // Dependent values are computed for a fresh child context using the posted item.
        return getPossibleTrackerItemFieldValues(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, dependsOn);
    }

    /**
     * Retrieves the choice options for a selection field of the specified tracker.
     * 
     * @param request the current HttpServletRequest instance
     * @param trackerId the id of the tracker
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, String)
     */
    @RequestMapping(value = "/tracker/{trackerId}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getTrackerFieldChoiceOptions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        final TrackerDto tracker = trackerController.getTracker(request, trackerId);

        // No item and no transition: the tracker's basic layout is used and no per-item access
        // check is made.
        return getTrackerItemFieldChoiceOptions(request, tracker, /*item*/null, /*transition*/null, fieldIdOrName, filter);
    }

    /**
     * Retrieves the possible values for a choice field of the specified tracker.
     * 
     * @param request the current HttpServletRequest instance
     * @param trackerId the id of the tracker
     * @param fieldIdOrName the ID or name of the choice field
     * @param context the modified field values sent to the server as JSON data
     * @return the possible values of the choice field
     * @see #getPossibleTrackerItemFieldValues(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, TrackerItemDto)
     */
    @RequestMapping(value = "/tracker/{trackerId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleTrackerFieldValues(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        final TrackerDto tracker = trackerController.getTracker(request, trackerId);

        return getPossibleTrackerItemFieldValues(request, tracker, /*item*/null, /*transition*/null, fieldIdOrName, context);
    }

    /**
     * Retrieves a context data with the initial values of a new item in the specified tracker.
     */
    @RequestMapping(value = "/tracker/{trackerId}/newItem", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewTrackerItem(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) throws IllegalArgumentException, AccessRightsException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerDto tracker = trackerController.getTracker(request, trackerId);

        request.setAttribute("TrackerItemEditingContextURL", "/tracker/" + tracker.getId() + "/newItem");

        // A new top-level item without a parent.
        return initializeNewTrackerItem(request, user, tracker, null);
    }

    /**
     * Retrieves the choice options for a selection field if a new item is created in the specified tracker.
     * 
     * @param request the current HttpServletRequest instance
     * @param trackerId the id of the tracker where the item is being added
     * @param fieldIdOrName the ID or name of the choice field
     * @param filter filter text to select the options with
     * @return the matching choice options
     * @see #getTrackerItemFieldChoiceOptions(HttpServletRequest, TrackerDto, TrackerItemDto, WorkflowTransitionDto, String, String)
     * @see #getPossibleTrackerFieldValues(HttpServletRequest, Integer, String, TrackerItemDto)
     */
    @RequestMapping(value = "/tracker/{trackerId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewTrackerItemFieldChoiceOptions(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        // initialize
        final TrackerItemEditingContext context = initializeNewTrackerItem(request, trackerId);

        // Options are computed for a freshly initialized new item of the tracker.
        return getTrackerItemFieldChoiceOptions(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, filter);
    }

	/**
	 * Returns the possible new value of a reference field with data source computed from the current values of the edited TrackerItem
	 */
	@RequestMapping(value = "/tracker/{trackerId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.POST)
	@ResponseView
	public List<?> getPossibleNewTrackerItemFieldValues(HttpServletRequest request,
			@PathVariable("trackerId") Integer trackerId, @PathVariable("fieldIdOrName") String fieldIdOrName,
			@RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {
		TrackerItemEditingContext context = initializeNewTrackerItem(request, trackerId);
		// Dependent values for a freshly initialized new item, using the posted values.
		return getPossibleTrackerItemFieldValues(request, context.getItem().getTracker(), context.getItem(), context.getTransition(), fieldIdOrName, dependsOn);
	}

	/**
	 * An alias for all closed and opened items' count
	 */
	@RequestMapping(value = "/tracker/{trackerId}/item/summary", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemStatsDto getTrackerItemStats(HttpServletRequest request, @PathVariable("trackerId") Integer trackerId) {
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		// Full statistics, not only the total and open counts.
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
		// Absent flags mean a tree without paragraphs and without a depth limit unless depth is
		// given.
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
		// First page with 500 items.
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
		// Shared paging helper with status and newerThen filters.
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
		// Matrix variables carry the criteria: /items/and/status=Open;priority=High/page/1 yields
		// {status:[Open], priority:[High]}, combined with AND.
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
		// The same matrix criteria combined with OR.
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
		// AND and OR criteria from separate path segments.
		return findTrackerItemsByFilters(request, tracker, andCriteria, orCriteria, newerThen, pageNo, pageSize);
	}

	@RequestMapping(value = "/tracker/{trackerId}/view/{viewIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getTrackerViewItems(HttpServletRequest request,
			@PathVariable("trackerId") Integer trackerId, @PathVariable("viewIdOrName") String viewIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerController.getTracker(request, trackerId);
		TrackerViewDto view = trackerController.getTrackerView(request, tracker, viewIdOrName);
		// Unpaged items of the named view.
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
		// The page number is used as given while the size is clamped to 1..500 with 100 as
		// default.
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
		// Project-scoped tracker, no item and no transition.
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
        // Project-scoped dependent values without an item.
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
        // The recorded URL is the tracker-id form of the new item route.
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
		TrackerItemEditingContext context = initializeNewProjectTrackerItem(request, projIdOrName, trackerIdOrName);
		// Options for a freshly initialized new item of the project tracker.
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
		TrackerItemEditingContext context = initializeNewProjectTrackerItem(request, projIdOrName, trackerIdOrName);
		// Dependent values for a freshly initialized new item of the project tracker.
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
		// Project-scoped outline with the same flag handling as the tracker route.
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
		// Project-scoped full statistics.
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
		// First page with 500 items, project-scoped.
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
		// Project-scoped paging through the shared helper.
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
		// Project-scoped AND criteria.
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
		// Project-scoped OR criteria.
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
		// Project-scoped AND and OR criteria.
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
		// Project-scoped unpaged view items.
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
		// Page number as given, size clamped.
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
		TrackerDto category = trackerController.getCategory(request, categoryId);
		// Categories are handled exactly like trackers from here on.
		return getTrackerItemFieldChoiceOptions(request, category, null, null, fieldIdOrName, filter);
	}

    /**
     * Returns available options for a category field.
     * @param httpServletRequest
     * @param categoryId - category ID
     * @param fieldIdOrName
     * @param context - item (base) with the field values the options depend on
     * @throws AccessRightsException
     */
    @RequestMapping(value = "/category/{categoryId}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleCategoryFieldValues(
            HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Category dependent values without an item.
        return getPossibleTrackerItemFieldValues(httpServletRequest, category, null, null, fieldIdOrName, context);
    }

    @RequestMapping(value = "/category/{categoryId}/newItem", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewCategoryItem(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId) throws IllegalArgumentException, AccessRightsException {
        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Records the category form of the new item URL.
        httpServletRequest.setAttribute("TrackerItemEditingContextURL", "/category/"+category.getId()+"/newItem");
        return initializeNewTrackerItem(httpServletRequest, currentUser, category, null);
    }

    @RequestMapping(value = "/category/{categoryId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewCategoryItemFieldChoiceOptions(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {

        TrackerItemEditingContext context = initializeNewCategoryItem(httpServletRequest, categoryId);
        // Options for a freshly initialized new category item.
        return getTrackerItemFieldChoiceOptions(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, filter);
    }

    @RequestMapping(value = "/category/{categoryId}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleNewCategoryItemFieldValues(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {

        TrackerItemEditingContext context = initializeNewCategoryItem(httpServletRequest, categoryId);
        // Dependent values for a freshly initialized new category item.
        return getPossibleTrackerItemFieldValues(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, dependsOn);
    }

    @RequestMapping(value = "/category/{categoryId}/outline", method = RequestMethod.GET)
    @ResponseView("TrackerOutline")
    public List<OutlineNode> getCategoryOutline(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId, @RequestParam(value = "paragraph", required = false) Boolean paragraph,
            @RequestParam(value = "flat", required = false) Boolean flat,
            @RequestParam(value = "depth", required = false) Integer depth) {
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Category outline with the same flag handling.
        return getTrackerOutline(category, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
    }

    @RequestMapping(value = "/category/{categoryId}/item/summary", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemStatsDto getCategoryItemStats(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Category full statistics.
        return getTrackerItemStats(httpServletRequest, category, false);
    }

    @RequestMapping(value = "/category/{categoryId}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getCategoryItems(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        // First page with 500 items of the category.
        return getCategoryItemsPage(httpServletRequest, categoryId, 1, 500, status, newerThen);
    }

    @RequestMapping(value = "/category/{categoryId}/items/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getCategoryItemsPage(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Category paging through the shared helper.
        return getTrackerItemsPage(httpServletRequest, category, status, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/items/and/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findCategoryItemsByAndCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Category AND criteria.
        return findTrackerItemsByFilters(httpServletRequest, category, criteria, null, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/items/or/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findCategoryItemsByOrCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Category OR criteria.
        return findTrackerItemsByFilters(httpServletRequest, category, null, criteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/items/and/{andCriteria}/or/{orCriteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findCategoryItemsByCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @MatrixVariable(pathVar="andCriteria") Map<String, List<String>> andCriteria,
            @MatrixVariable(pathVar="orCriteria") Map<String, List<String>> orCriteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        // Category AND and OR criteria.
        return findTrackerItemsByFilters(httpServletRequest, category, andCriteria, orCriteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemDto")
    public List<TrackerItemDto> getCategoryViewItems(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("viewIdOrName") String viewIdOrName) {

        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        TrackerViewDto view = trackerController.getTrackerView(httpServletRequest, category, viewIdOrName);
        // Category unpaged view items.
        return trackerItemManager.findByTrackerAndView(currentUser, category, view);
    }

    @RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getCategoryViewItemsPage(HttpServletRequest httpServletRequest,
            @PathVariable("categoryId") Integer categoryId,
            @PathVariable("viewIdOrName") String viewIdOrName,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize) {

        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getCategory(httpServletRequest, categoryId);
        TrackerViewDto view = trackerController.getTrackerView(httpServletRequest, category, viewIdOrName);
        // page size is clamped to 1..500, defaulting to 100
        PaginatedDtoList<TrackerItemDto> searchResult = new PaginatedDtoList<TrackerItemDto>(pageNo, pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100, null, 0);
        // Page number as given, size already clamped above.
        searchResult = trackerItemManager.findByTrackerAndView(currentUser, category, view, searchResult);
        return searchResult;
    }

    /**
     * Returns available options for a project[/category] field.
     * @param httpServletRequest
     * @param projIdOrName - project ID or name
     * @param categoryIdOrName - category ID or name
     * @param fieldIdOrName
     * @throws AccessRightsException
     */
    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getProjectCategoryFieldChoiceOptions(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
                                                               @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category options without an item.
        return getTrackerItemFieldChoiceOptions(httpServletRequest, category, null, null, fieldIdOrName, filter);
    }

    /**
     * Returns available options for a project[/category] field.
     * @param httpServletRequest
     * @param projIdOrName - project ID or name
     * @param categoryIdOrName - category ID or name
     * @param fieldIdOrName
     * @param context - item (base) with the field values the options depend on
     * @throws AccessRightsException
     */
    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleProjectCategoryFieldValues(
            HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto context) throws AccessRightsException {
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category dependent values without an item.
        return getPossibleTrackerItemFieldValues(httpServletRequest, category, null, null, fieldIdOrName, context);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/newItem", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemEditingContext initializeNewProjectCategoryItem(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName) throws IllegalArgumentException, AccessRightsException {
        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Even when reached through the project route, the recorded URL is the category-id form.
        httpServletRequest.setAttribute("TrackerItemEditingContextURL", "/category/"+category.getId()+"/newItem");
        return initializeNewTrackerItem(httpServletRequest, currentUser, category, null);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.GET)
    @ResponseView
    public List<NamedDto> getNewProjectCategoryItemFieldChoiceOptions(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestParam(value = "filter", required = false) String filter) throws AccessRightsException {

        TrackerItemEditingContext context = initializeNewProjectCategoryItem(httpServletRequest, projIdOrName, categoryIdOrName);
        // Options for a freshly initialized new project category item.
        return getTrackerItemFieldChoiceOptions(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, filter);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/newItem/field/{fieldIdOrName}/options", method = RequestMethod.POST)
    @ResponseView
    public List<?> getPossibleNewProjectCategoryItemFieldValues(
            HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("fieldIdOrName") String fieldIdOrName,
            @RequestView("TrackerItemDto") TrackerItemDto dependsOn) throws AccessRightsException {
        TrackerItemEditingContext context = initializeNewProjectCategoryItem(httpServletRequest, projIdOrName, categoryIdOrName);
        // Dependent values for a freshly initialized new project category item.
        return getPossibleTrackerItemFieldValues(httpServletRequest, context.getItem().getTracker(), context.getItem(), context.getTransition(),
                fieldIdOrName, dependsOn);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/outline", method = RequestMethod.GET)
    @ResponseView("TrackerOutline")
    public List<OutlineNode> getProjectCategoryOutline(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @RequestParam(value = "paragraph", required = false) Boolean paragraph,
            @RequestParam(value = "flat", required = false) Boolean flat,
            @RequestParam(value = "depth", required = false) Integer depth) {
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category outline.
        return getTrackerOutline(category, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/item/summary", method = RequestMethod.GET)
    @ResponseView
    public TrackerItemStatsDto getProjectCategoryItemStats(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category full statistics.
        return getTrackerItemStats(httpServletRequest, category, false);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getProjectCategoryItems(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        // First page with 500 items of the project category.
        return getProjectCategoryItemsPage(httpServletRequest, projIdOrName, categoryIdOrName, 1, 500, status, newerThen);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> getProjectCategoryItemsPage(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category paging through the shared helper.
        return getTrackerItemsPage(httpServletRequest, category, status, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/and/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findProjectCategoryItemsByAndCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category AND criteria.
        return findTrackerItemsByFilters(httpServletRequest, category, criteria, null, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/or/{criteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findProjectCategoryItemsByOrCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @MatrixVariable(pathVar="criteria") Map<String, List<String>> criteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category OR criteria.
        return findTrackerItemsByFilters(httpServletRequest, category, null, criteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/items/and/{andCriteria}/or/{orCriteria}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView("TrackerItemsPage")
    public PaginatedDtoList<TrackerItemDto> findProjectCategoryItemsByCriteria(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName,
            @PathVariable("categoryIdOrName") String categoryIdOrName,
            @MatrixVariable(pathVar="andCriteria") Map<String, List<String>> andCriteria,
            @MatrixVariable(pathVar="orCriteria") Map<String, List<String>> orCriteria,
            @PathVariable("pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize,
            @RequestParam(value = "newerThen", required = false) String newerThen) {

        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        // Project category AND and OR criteria.
        return findTrackerItemsByFilters(httpServletRequest, category, andCriteria, orCriteria, newerThen, pageNo, pageSize);
    }

    @RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName}/items", method = RequestMethod.GET)
    @ResponseView("TrackerItemDto")
    public List<TrackerItemDto> getProjectCategoryViewItems(HttpServletRequest httpServletRequest,
            @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName,
            @PathVariable("viewIdOrName") String viewIdOrName) {

        UserDto currentUser = ControllerUtils.getCurrentUser(httpServletRequest);
        TrackerDto category = trackerController.getProjectCategory(httpServletRequest, projIdOrName, categoryIdOrName);
        TrackerViewDto view = trackerController.getTrackerView(httpServletRequest, category, viewIdOrName);
        // Project category unpaged view items.
        return trackerItemManager.findByTrackerAndView(currentUser, category, view);
    }

	@RequestMapping(value = { "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName}/items/page/{pageNo}" }, method = { RequestMethod.GET })
	@ResponseView("TrackerItemsPage")
	public PaginatedDtoList<TrackerItemDto> getProjectCategoryViewItemsPage(HttpServletRequest request,
																			@PathVariable("projIdOrName") String projIdOrName,
																			@PathVariable("categoryIdOrName") String categoryIdOrName,
																			@PathVariable("viewIdOrName") String viewIdOrName,
																			@PathVariable("pageNo") int pageNo,
																			@RequestParam(value = "pagesize", required = false) Integer pageSize) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto category = trackerController.getProjectCategory(request, projIdOrName, categoryIdOrName);
		TrackerViewDto view = trackerController.getTrackerView(request, category, viewIdOrName);

		// Clamp the requested page size to 1..500, default 100
		final int maxPageSize = 500;
		pageSize = (pageSize != null) ? Math.max(1, Math.min(pageSize.intValue(), maxPageSize)) : 100;

		// Page number as given with the clamped size.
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
		// The path user is whose items are counted; role, type, status, newerThen and onlyDirect
		// are passed on to getUserItemStats unchanged.
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// No project or tracker, so the scope is narrowed only by the type parameter.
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
		// Listing across all projects; without a status option deleted, closed and resolved items
		// are left out.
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
		// Paged variant of the user listing.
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
		// Per-project statistics returned as map entries for the UserItemStatsPerProject view.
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
		// The project is passed on by id or name; the helper finds its trackers of the requested
		// types.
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
		// Project-scoped item listing for the path user.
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
		// Project-scoped paged listing for the path user.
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
		// Tracker-scoped statistics pass no type filter.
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
		// Tracker-scoped listing without a type filter.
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
		// Tracker-scoped paged listing.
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
		TrackerDto category = trackerController.getCategory(request, categoryId);
		// Category statistics without a type filter.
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
		// Category listing without a type filter.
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
		// Category paged listing.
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
		TrackerDto tracker = trackerController.getProjectTracker(request, projIdOrName, trackerIdOrName);
		// Project tracker statistics.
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
		// Project tracker listing.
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
		// Project tracker paged listing.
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
		TrackerDto category = trackerController.getProjectCategory(request, projIdOrName, categoryIdOrName);
		// Project category statistics.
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
		// Project category listing.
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
		// Project category paged listing.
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
		// Tracker-first alias of the user-first tracker statistics route.
		return getUserTrackerItemStats(request, userIdOrName, trackerId, role, status, newerThen, onlyDirect);
	}

	@RequestMapping(value = "/tracker/{trackerId}/user/{userIdOrName}/items", method = RequestMethod.GET)
	@ResponseView("TrackerItemDto")
	public List<TrackerItemDto> getTrackerUserItems(HttpServletRequest request,
			@PathVariable(value = "trackerId") Integer trackerId,
			@PathVariable(value = "userIdOrName") String userIdOrName, @RequestParam(value = "role", required = false) String role,
			@RequestParam(value = "status", required = false) String status,
			@RequestParam(value = "newerThen", required = false) String newerThen,
			@RequestParam(value = "onlyDirect", required = false) Boolean onlyDirect) {
		// Tracker-first alias of the user-first tracker listing.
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
		// Tracker-first alias of the paged user listing.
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
		// Category-first alias of the user-first category statistics.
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
		// Category-first alias of the user-first category listing.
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
		// Category-first alias of the paged category listing.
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
		// Project-first alias of the user-first project statistics.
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
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);
		// Calls the shared helper directly with the same arguments as the user-first project
		// listing.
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
		// Calls the shared paged helper directly with the project reference.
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
		// Project-tracker-first alias of the user-first statistics route.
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
		// Project-tracker-first alias of the user-first listing.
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
		// Project-tracker-first alias of the paged listing.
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
		// Project-category-first alias of the statistics route.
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
		// Project-category-first alias of the listing.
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
		// Project-category-first alias of the paged listing.
		return getUserProjectCategoryItemsPage(request, userIdOrName, projIdOrName, categoryIdOrName, pageNo, pageSize, role, status,
				newerThen, onlyDirect);
	}

	@RequestMapping(value = "/trackers/ajax/getClipboardStatus.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getClipboardStatus(HttpServletRequest request) throws Exception {
		// Reports only whether the clipboard is empty, as {"empty": true} or {"empty": false}.
		boolean empty = Clipboard.isEmpty(request);
		return Collections.singletonMap("empty", (Object)empty);
	}

	public TrackerItemEditingContext initializeNewTrackerItem(HttpServletRequest request, UserDto user, TrackerDto tracker,
			TrackerItemDto parent) throws IllegalArgumentException, AccessRightsException {
		// Creation permission on the tracker is checked before anything is built.
		if (!trackerItemManager.canCreateNewItem(request, user, tracker)) {
			throw new AccessRightsException("User cannot create items in tracker " + tracker);
		}

		// The new item gets its tracker, an optional parent and the current user as submitter
		// before the manager fills in initial values.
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
		// Layout precedence: the transition layout, else the item's layout, else the tracker's
		// basic layout.
		TrackerLayoutDto layout = transition != null ? resolver.getTransitionLayout(tracker.getId(), transition) : item != null ? resolver.getItemLayout(item) : resolver.getBasicLayout(tracker.getId());
		// The field is resolved by id or name within that layout.
		TrackerLayoutLabelDto field = trackerController.getTrackerField(request, tracker, layout, fieldIdOrName);
		// With an item, edit access to the field is required before any values are computed.
		if (item != null && !resolver.hasAccess(item, layout, field, 3)) {
			throw new AccessRightsException("User has no permission to edit field:" + field + ", so querying possible values is also not possible!");
		}
		TrackerLayoutLabelDto dependsOn = layout.getField(field.getDependsOn());
		// A field depending on another field of the layout gets its values from the manager,
		// evaluated against the posted context or, without one, the item; other fields fall back
		// to unfiltered choice options.
		if (dependsOn != null) { // complex dependency with a dependent field
			return trackerItemManager.getPossibleTrackerItemFieldValues(user, tracker, layout, context != null ? context : item, field);
		} else {
			return getTrackerItemFieldChoiceOptions(request, tracker, item, transition, fieldIdOrName, null);
		}
	}

	public List<NamedDto> getTrackerItemFieldChoiceOptions(final HttpServletRequest request, final TrackerDto tracker,
			final TrackerItemDto item, final WorkflowTransitionDto transition, final String fieldIdOrName, String filter)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// Same layout precedence as getPossibleTrackerItemFieldValues.
		TrackerLayoutDto layout = transition != null ? resolver.getTransitionLayout(tracker.getId(), transition) : item != null ? resolver.getItemLayout(item) : resolver.getBasicLayout(tracker.getId());
		TrackerLayoutLabelDto field = trackerController.getTrackerField(request, tracker, layout, fieldIdOrName);

		// Fields that are neither user references, dynamic choices nor choice fields yield an
		// empty list.
		List<NamedDto> result = Collections.emptyList();

		// Reads as (item == null && transition == null) || hasAccess(...): tracker-level queries
		// skip the access check, all others need access to the field.
		if (item == null && transition == null || resolver.hasAccess(item, layout, field, 3)) {
			// A blank filter becomes null, which means no filtering.
			filter = StringUtils.trimToNull(filter);
			// Gathering the reference values (users and roles)
			if (field.isUserReferenceField()) {
				// User references are answered by the user selector, limited to users and roles
				// with permissions on the tracker.
				UserSelectorCommand command = new UserSelectorCommand();
				command.setTracker_id(tracker.getId());
				command.setTask_id(item != null ? item.getId() : null);
				command.setLabelId(field.getId());
				command.setOnlyUsersAndRolesWithPermissionsOnTracker(true);
				command.setMemberType(field.getMemberType());
				// override status with transition
				if (transition != null) {
					// A transition takes precedence over the item's current status for the
					// selector.
					command.setTransition_id(transition.getId());
				} else if (item != null && item.getStatus() != null) {
					command.setStatus_id(item.getStatus().getId());
				}
				UserSelectorResults results = userSelectorController.getResults(user, request.getLocale(), command);
				// Roles are offered only when the command allows role selection, and they come
				// before the users in the result.
				Set<RoleDto> roles = (command.isAllowRoleSelection() && results.getRoles() != null) ? results.getRoles() : Collections.EMPTY_SET;
				Set<UserDto> users = (results.getUsers() != null) ? results.getUsers() : Collections.EMPTY_SET;
				result = new ArrayList<NamedDto>(roles.size() + users.size());
				addCandidates(result, roles, filter, request.getLocale());
				addCandidates(result, users, filter, request.getLocale());
			} else if (field.isDynamicChoice()) {
				// A field with a static filter text offers exactly the values decoded from it;
				// otherwise its reference filters are evaluated.
				if (StringUtils.isNotBlank(field.getFilter())) {
					List<? extends NamedDto> filterList = resolver.decodeChoiceValues(field, field.getFilter());
					if (filterList != null && filterList.size() > 0) {
						result = new ArrayList<NamedDto>(filterList.size());
						this.addCandidates(result, filterList, filter, request.getLocale());
					}
				} else {
					List<? extends ReferableDto> possibleReferences = entityReferenceManager.evaluate(user, field.getReferenceFilters());
					if (possibleReferences != null && possibleReferences.size() > 0) {
						result = new ArrayList<NamedDto>(possibleReferences.size());
						this.addCandidates(result, possibleReferences, filter, request.getLocale());
					}
				}
			} else if (field.isChoiceField()) {
				// Same rule for choice fields; without a static filter the tracker's option map is
				// used.
				if (StringUtils.isNotBlank(field.getFilter())) {
					List<? extends NamedDto> filterList = resolver.decodeChoiceValues(field, field.getFilter());
					if (filterList != null && filterList.size() > 0) {
						result = new ArrayList<NamedDto>(filterList.size());
						this.addCandidates(result, filterList, filter, request.getLocale());
					}
				} else {
					Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker,	field.getId());
					if (optionMap != null && optionMap.size() > 0) {
						result = new ArrayList<NamedDto>(optionMap.size() / 2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
							// Only entries with Integer keys are turned into candidates.
							if (entry.getKey() instanceof Integer) {
								addCandidate(result, entry.getValue(), filter, request.getLocale());
							}
						}
					}
				}
			}
		} else {
			throw new AccessRightsException("User has no permission to edit field:" + field + ", so querying possible values is also not possible!");
		}
		return result;
	}

	/**
	 * Adds the named candidates to the result if the filter matches
	 */
	protected void addCandidates(final List<NamedDto> result, final Collection<?> candidates, final String filter, final Locale locale) {
		// Null or empty collections add nothing, and objects that are not NamedDto are skipped.
		if (candidates != null && candidates.size() > 0) {
			for (Object object : candidates) {
				if (object instanceof NamedDto) {
					addCandidate(result, (NamedDto)object, filter, locale);
				}
			}
		}
	}

	protected void addCandidate(List<NamedDto> result, NamedDto candidate, String filter, Locale locale) {
		// Candidates without id or name are never offered.
		if (candidate == null || candidate.getId() == null || candidate.getName() == null) {
			return;
		}

		if (filter != null) {
			final String localName = localize(candidate, locale);
			// Case-insensitive substring match on the raw or the localized name: filter "dev"
			// keeps a role named "Developer" and also one whose translated label contains "dev".
			if (StringUtils.containsIgnoreCase(candidate.getName(), filter) || StringUtils.containsIgnoreCase(localName, filter)) {
				result.add(candidate);
			}
		} else {
			result.add(candidate);
		}
	}

	protected String localize(NamedDto dto, final Locale locale) {
		String result = dto.getName();
		// Roles use the key "role.<name>.label", trackers the manager's localized name, choice
		// options "tracker.choice.<name>.label"; other DTOs keep their raw name.
		if (dto instanceof RoleDto) {
			result = trackerItemManager.getText(locale, "role." + result + ".label", result);
		} else if (dto instanceof TrackerDto) {
			result = trackerManager.getName(locale, (TrackerDto) dto);
		} else if (dto instanceof TrackerChoiceOptionDto) {
			result = trackerItemManager.getText(locale, "tracker.choice." + result + ".label", result);
		}
		return result;
	}

	public TrackerItemFlagsOption getTrackerItemFlagsOption(String name, Locale locale) {
		TrackerItemFlagsOption result = null;

		name = StringUtils.trimToNull(name);
		if (name != null) {
			// A direct decode is tried first; otherwise each option is matched by English name or
			// localized label ignoring case. Blank or unmatched input gives null, meaning no
			// status filter.
			result = TrackerItemFlagsOption.decode(name);
			if (result == null) {
				for (TrackerItemFlagsOption candidate : TrackerItemFlagsOption.LIST) {
					final String localName = trackerItemManager.getText(locale, "issue.flags." + candidate.getName() + ".label", candidate.getName());
					if (name.equalsIgnoreCase(candidate.getName()) || name.equalsIgnoreCase(localName)) {
						result = candidate;
						break;
					}
				}
			}
		}

		return result;
	}

	public Set<Integer> getFieldIds(String roleFields, final Locale locale) {
		// The TreeSet removes duplicate ids and keeps them sorted.
		final Set<Integer> result = new TreeSet<Integer>();

		roleFields = StringUtils.trimToNull(roleFields);
		if (roleFields != null) {
			// Tokens are comma-separated; a number is taken as field id, otherwise the property
			// translator and then defaultRoleFields are tried. For "17,Sup,foo": 17 stays, "Sup"
			// matches the Supervisor entry if the translator does not know it, and "foo" is
			// dropped.
			final StringTokenizer parser = new StringTokenizer(roleFields, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					Integer fieldId = null;
					try {
						fieldId = Integer.valueOf(token);
					} catch (NumberFormatException e) {
						fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(token);
						if (fieldId == null) {
							for (Map.Entry<String, Integer> roleField : defaultRoleFields.entrySet()) {
								final String localeFieldName = trackerItemManager.getText(locale, "tracker.field." + roleField.getKey() + ".label", roleField.getKey());
								// A key matches when it starts with the token ignoring case, or
								// when the token equals the key's localized label.
								if (StringUtils.startsWithIgnoreCase(roleField.getKey(), token) || StringUtils.equalsIgnoreCase(token, localeFieldName)) {
									fieldId = roleField.getValue();
									break;
								}
							}
						}
					}
					if (fieldId != null) {
						result.add(fieldId);
					}
				}
			}
		}

		// No usable token, including a blank parameter, means the DAO's default member fields.
		if (result.isEmpty()) {
			result.addAll(TrackerItemDao.DEFAULT_MEMBER_FIELDS);
		}

		return result;
	}

	public TrackerItemStatsDto getTrackerItemStats(HttpServletRequest request, TrackerDto tracker, boolean loadOnlyTotalAndOpened) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Statistics for this single tracker; the first entry or null.
		final List<TrackerStatsDto> found = trackerItemManager.getTrackerManager().getTrackerItemStatsByTracker(user, Collections.singletonList(tracker.getId()), false, false, false, loadOnlyTotalAndOpened);
		return found != null && found.size() > 0 ? found.get(0) : null;
	}

	public List<TrackerItemDto> getTrackerItems(HttpServletRequest request, TrackerDto tracker, String flags, String newerThen) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		final Date newer = getNewerThen(newerThen, user, request.getLocale());

		final List<TrackerItemDto> result;
		// Include flags or a newerThen date switch to a criteria query restricted to this tracker;
		// otherwise a plain listing by tracker. Exclude flags apply in both cases.
		if ((flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) || newer != null) {
			final Criteria criteria = new Criteria();
			criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
			if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
				criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
			}
			TrackerItemManager.addNewerThenCriteria(criteria, newer);

			result = trackerItemDao.findByCriteria(user, criteria, flagsOption != null ? flagsOption.getExcludes() : null);
		} else {
			result = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker), flagsOption != null ? flagsOption.getExcludes() : null);
		}

		return result;
	}

	public PaginatedDtoList<TrackerItemDto> getTrackerItemsPage(HttpServletRequest request, TrackerDto tracker, String flags, String newerThen, int pageNo, Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		final Date newer = getNewerThen(newerThen, user, request.getLocale());

		PaginatedDtoList<TrackerItemDto> result;
		// Same choice between criteria query and plain listing as getTrackerItems.
		if ((flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) || newer != null) {
			final Criteria criteria = new Criteria();
			criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
			if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
				criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
			}
			TrackerItemManager.addNewerThenCriteria(criteria, newer);

			// The criteria path takes a zero-based page index: pageNo 3 with size 50 asks for
			// index 2 of 50. The other path takes a one-based PaginatedDtoList.
			result = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flagsOption != null ? flagsOption.getExcludes() : null, Math.max(1, pageNo) - 1, pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100);
		} else {
			result = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker), flagsOption != null ? flagsOption.getExcludes() : null, new PaginatedDtoList<TrackerItemDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
		}

		return result;
	}

	public Map<ProjectDto, Map<String, UserItemStatsDto>> getUserItemStatsByProjectAndField(HttpServletRequest request, UserDto owner, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Role fields from the role parameter, defaulting to the member fields.
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		// Type names restrict tracker types through the criteria.
		final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
		if (typeIds != null) {
			criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		// newerThen, parsed for the user and locale, is added as a further criterion.
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		Map<ProjectDto, Map<String, UserItemStatsDto>> result = Collections.emptyMap();
		// A null owner means the current user; results come grouped by project and then field id.
		final Map<ProjectDto, Map<Integer, UserItemStatsDto>> stats = trackerItemStatisticsDao.getUserItemStatsByProjectAndField(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, null, flagsOption != null ? flagsOption.getExcludes() : null, criteria);
		if (stats != null && stats.size() > 0) {
			// Projects are collected in a TreeMap, so they follow ProjectDto's natural ordering.
			result = new TreeMap<ProjectDto, Map<String, UserItemStatsDto>>();
			for (Map.Entry<ProjectDto, Map<Integer, UserItemStatsDto>> project : stats.entrySet()) {
				final Map<String, UserItemStatsDto> projectStats = new TreeMap<String, UserItemStatsDto>();
				for (Map.Entry<Integer, UserItemStatsDto> entry : project.getValue().entrySet()) {
					// Field ids become property names; a null or non-positive key is the "Total"
					// row, and ids without a property name are dropped.
					String property = entry.getKey() != null && entry.getKey() > 0 ? TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(entry.getKey()) : "Total";
					if (property != null) {
						projectStats.put(property, entry.getValue());
					}
				}
				result.put(project.getKey(), projectStats);
			}
		}

		return result;
	}

	public Map<String, UserItemStatsDto> getUserItemStats(HttpServletRequest request, UserDto owner, String project, TrackerDto tracker, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerDto> trackers = null;
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		// Scope precedence: a given tracker, else the project's trackers of the requested types,
		// else a type restriction in the criteria.
		if (tracker != null) {
			trackers = Collections.singletonList(tracker);
		} else if (project != null) {
			trackers = trackerController.findTrackers(request, project, null, summaryChart, null, null);
		} else {
			final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
			if (typeIds != null) {
				criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
			}
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		Map<String, UserItemStatsDto> result = Collections.emptyMap();
		// Statistics by field for the owner, defaulting to the current user.
		final Map<Integer, UserItemStatsDto> stats = trackerItemStatisticsDao.getUserItemStatsByField(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, trackers, null, flagsOption != null ? flagsOption.getExcludes() : null, criteria);
		if (stats != null && stats.size() > 0) {
			result = new TreeMap<String, UserItemStatsDto>();
			for (Map.Entry<Integer, UserItemStatsDto> entry : stats.entrySet()) {
				// Same key translation as in getUserItemStatsByProjectAndField.
				String property = entry.getKey() != null && entry.getKey() > 0 ? TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(entry.getKey()) : "Total";
				if (property != null) {
					result.put(property, entry.getValue());
				}
			}
		}

		return result;
	}

	public List<TrackerItemDto> getUserItems(HttpServletRequest request, UserDto owner, String project, TrackerDto tracker, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerDto> trackers = null;
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		if (tracker != null) {
			trackers = Collections.singletonList(tracker);
		} else if (project != null) {
			trackers = trackerController.findTrackers(request, project, null, summaryChart, null, null);
		} else {
			final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
			if (typeIds != null) {
				criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
			}
		}

		// Without an explicit type, SCM repositories and test runs are left out
		if (StringUtils.isBlank(summaryChart)) {
			// All known tracker types minus those are turned into an id restriction on the tracker
			// type.
			final Set<TrackerTypeDto> types = new HashSet<TrackerTypeDto>(TrackerTypeDto.TYPES);
			types.removeAll(TrackerTypeDto.SCMRepositoryTypes);
			types.remove(TrackerTypeDto.TESTRUN);
			criteria.add(Restrictions.in("TRACKER.desc_id", PersistenceUtils.grabIds(new Collection[] {types})));
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		// Without a status option deleted, closed and resolved items are excluded.
		return trackerItemManager.findByOwner(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, trackers, null, flagsOption != null ? flagsOption.getExcludes() : EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved), criteria, 0);
	}

	public PaginatedDtoList<TrackerItemDto> getUserItemsPage(HttpServletRequest request, UserDto owner, String project, TrackerDto tracker, String roleProperties, String summaryChart, String flags, String newerThen, Boolean directLink, int pageNo, Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerDto> trackers = null;
		final Set<Integer> fieldIds = getFieldIds(roleProperties, request.getLocale());
		final Criteria criteria = new Criteria();

		if (tracker != null) {
			trackers = Collections.singletonList(tracker);
		} else if (project != null) {
			trackers = trackerController.findTrackers(request, project, null, summaryChart, null, null);
		} else {
			final Set<Integer> typeIds = trackerController.findTrackerTypeIds(request, null, summaryChart);
			if (typeIds != null) {
				criteria.add(Restrictions.in("TRACKER.desc_id", typeIds));
			}
		}

		final TrackerItemFlagsOption flagsOption = getTrackerItemFlagsOption(flags, request.getLocale());
		if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
		}
		TrackerItemManager.addNewerThenCriteria(criteria, getNewerThen(newerThen, user, request.getLocale()));

		// Same default exclusions, with the clamped page.
		return trackerItemManager.findByOwner(user, fieldIds, owner != null ? owner : user, Boolean.TRUE.equals(directLink), null, trackers, null, flagsOption != null ? flagsOption.getExcludes() : EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved), criteria, 0, new PaginatedDtoList<TrackerItemDto>(Math.max(1, pageNo), pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
	}

	public PaginatedDtoList<TrackerItemDto> findTrackerItemsByFilters(HttpServletRequest request, TrackerDto tracker, Map<String, List<String>> andCriteria, Map<String, List<String>> orCriteria, String newerThen, int pageNo, Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Date newer = getNewerThen(newerThen, user, request.getLocale());
		// Filter names are resolved against the tracker's basic layout.
		final TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());

		// Both filter maps are translated from field names or ids to field ids.
		final Map<Integer, Collection<String>> orFilters = prepareCriteria(request, tracker, layout, orCriteria);
		final Map<Integer, Collection<String>> andFilters = prepareCriteria(request, tracker, layout, andCriteria);

		// Zero-based page index and clamped size, as elsewhere.
		return trackerItemManager.findByFilters(user, Collections.singletonList(tracker.getId()), orFilters, andFilters, newer, Math.max(1, pageNo) - 1, pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100);
	}

	protected Map<Integer, Collection<String>> prepareCriteria(HttpServletRequest request, TrackerDto tracker, TrackerLayoutDto layout, Map<String, List<String>> filters) {
		// Null when no filters were given.
		Map<Integer, Collection<String>> result = null;
		if (filters != null && filters.size() > 0) {
			result = new HashMap<Integer, Collection<String>>(filters.size());
			for (Map.Entry<String, List<String>> category : filters.entrySet()) {
				// Keys resolving to no field are left out; {"Status":["Open"]} becomes the Status
				// field's id mapped to ["Open"].
				final TrackerLayoutLabelDto field = trackerController.getTrackerField(request, tracker, layout, category.getKey());
				if (field != null) {
					result.put(field.getId(), category.getValue());
				}
			}
		}
		return result;
	}

	public static ArtifactDto getTrackerItemAttachment(TrackerItemDto item, final Integer artifactId) {
		return getTrackerItemAttachment(item, new Predicate<ArtifactDto>() {

			@Override
			public boolean apply(ArtifactDto input) {
				// Compares ids; toString supplies the id for the not-found path.
				return input.getId().equals(artifactId);
			}

			@Override
			public String toString() {
				return String.valueOf(artifactId);
			}
		});
	}

	public static ArtifactDto getTrackerItemAttachment(TrackerItemDto item, final String artifactIdOrName) {
		// The argument is trimmed once and matched against the id's string form or the trimmed
		// name: "12" finds id 12, "report.pdf" finds one named " report.pdf ".
		final String _artifactIdOrName = StringUtils.trimToNull(artifactIdOrName);
		return getTrackerItemAttachment(item, new Predicate<ArtifactDto>() {

			@Override
			public boolean apply(ArtifactDto input) {
				return String.valueOf(input.getId()).equals(_artifactIdOrName) || (input.getName() != null && input.getName().trim().equals(_artifactIdOrName));
			}

			@Override
			public String toString() {
				return _artifactIdOrName;
			}
		});
	}

	public static ArtifactDto getTrackerItemAttachment(TrackerItemDto item, Predicate<ArtifactDto> attachmentFilter) {
		if (item != null && attachmentFilter != null) {
			// The first attachment in list order that passes the filter is returned.
			final List<? extends ArtifactDto> attachments = item.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				for (ArtifactDto attachment : attachments) {
					if (attachment != null && attachmentFilter.apply(attachment)) {
						return attachment;
					}
				}
			}
		}

		// Never returns null: no match, no item or no filter all end in ResourceNotFoundException
		// whose path shows the filter's toString.
		throw new ResourceNotFoundException("/item/" + (item != null ? item.getId() : null) + "/attachment/" + attachmentFilter);
	}

	public static List<ArtifactDto> getTrackerItemAttachmentGroup(final TrackerItemDto item, final ArtifactDto attachment) {
		// Empty when item or attachment is null.
		List<ArtifactDto> result = Collections.emptyList();
		if (item != null && attachment != null) {
			final List<? extends ArtifactDto> attachements = item.getAttachments();
			if (attachements != null && attachements.size() > 0) {
				result = new ArrayList<>(attachements.size());
				for (final ArtifactDto artifact : attachements) {
					// Group membership: same owner, same creation time and same description; an
					// attachment taken from the item's own list always qualifies, so a lone file
					// forms a group of one.
					if (artifact != null &&
						IdentifiableDto.equals(artifact.getOwner(), attachment.getOwner()) &&
						artifact.getCreatedAt().equals(attachment.getCreatedAt()) &&
						StringUtils.equals(artifact.getDescription(), attachment.getDescription()))
					{
						result.add(artifact);
					}
				}
			}
		}
		return result;
	}

	protected List<ReferringIssueStats> localize(final Map<String, TrackerItemStatsDto> statsPerField, final Locale locale) {
		// Null for a missing or empty map.
		List<ReferringIssueStats> result = null;
		if (statsPerField != null && statsPerField.size() > 0) {
			result = new ArrayList<ReferringIssueStats>(statsPerField.size());
			// The "Total" entry comes first under its localized label; the other fields follow,
			// sorted by localized label with the locale's collator.
			final TrackerItemStatsDto itemsStats = statsPerField.get("Total");
			if (itemsStats != null) {
				result.add(new ReferringIssueStats("Total", trackerItemManager.getText(locale, "tracker.allItems.label", "Total"), itemsStats));
			}
			final Map<String, ReferringIssueStats> localized = new TreeMap<String, ReferringIssueStats>(Collator.getInstance(locale));
			for (final Map.Entry<String, TrackerItemStatsDto> field : statsPerField.entrySet()) {
				if (!"Total".equals(field.getKey())) {
					final String label = trackerItemManager.getText(locale, "tracker.field." + field.getKey() + ".label", field.getKey());
					localized.put(label, new ReferringIssueStats(field.getKey(), label, field.getValue()));
				}
			}
			result.addAll(localized.values());
		}
		return result;
	}

	public TrackerViewDto getReminderPredicate(final UserDto user) {
		// Looked up by owner, wiki home page, name and view type; crudReminder makes sure the home
		// page exists first.
		TrackerViewDto predicate = trackerViewDao.findByName(user, user.getWikiHomepageId(), "Reminder", REMINDER_PREDICATE_TYPE);
		// When missing, a private view under the user's home page is created and stored.
		if (predicate == null) {
			predicate = new TrackerViewDto();
			predicate.setOwner(user);
			predicate.setCreatedAt(new Date());
			predicate.setParent(new ArtifactDto(user.getWikiHomepageId(), null));
			predicate.setViewTypeId(REMINDER_PREDICATE_TYPE);
			predicate.setName("Reminder");
			predicate.setPublic(false);
			trackerViewDao.create(predicate);
		}
		return predicate;
	}

	protected Date calculateDueDate(final TrackerItemDto issue, final JsonNode when) {
		Date result = null;
		if (issue != null && issue.getTracker() != null &&
			when != null && when.isObject())
		{
			// Both "in" as a number and "unit.id" are needed, e.g. {"in":1.5,"unit":{"id":<hours
			// unit id>}}.
			final JsonNode in = when.get("in");
			final Integer unit = getInteger(when.get("unit"), "id");
			if (in != null && in.isNumber() && unit != null) {
				result = calculateDueDate(issue, new Double(in.asDouble(0.0)), unit);
			}
		}
		return result;
	}

	protected Date calculateDueDate(final TrackerItemDto issue, final Number offset, final Integer unit) {
		Date result = null;
		// Only a positive offset with a unit produces a date; otherwise the result is null.
		if (issue != null && issue.getTracker() != null &&
			offset != null && offset.floatValue() > 0.0F &&
			unit != null)
		{
			// The tracker's work time calendar, when present, makes offsets count working time.
			final WorkTimeCalendar worktime = trackerManager.getWorkTimeCalender(null, issue.getTracker().getId());
			// Counting starts from the current time.
			final Calendar calendar = Calendar.getInstance();
			if (TrackerItemEscalationRuleDto.DAYS.equals(unit)) {
				// Days are rounded to whole days: 2.4 gives 2, 0.3 gives 0. With a calendar, 0
				// days calls scrollToHours and other values scroll by working days; without one,
				// calendar days are added.
				final int days = Math.abs(Math.round(offset.floatValue()));
				if (worktime != null) {
					if (days == 0) {
						worktime.scrollToHours(calendar, true);
					}
					else {
						worktime.scrollWorkdays(calendar, days);
					}
				}
				else if (days != 0) {
					calendar.add(Calendar.DAY_OF_MONTH, days);
				}
			}
			else {
				// Other units are converted to seconds, so 1.5 hours gives 5400, then scrolled
				// through working time or, without a calendar, added as plain seconds.
				final long secs = TrackerItemEscalationRuleDto.getOffset(offset, unit, TimeUnit.SECONDS);
				if (worktime != null) {
					if (secs == 0L) {
						worktime.scrollToHours(calendar, true);
					}
					else {
						worktime.scroll(calendar, secs, TimeUnit.SECONDS);
					}
				}
				else if (secs != 0L) {
					calendar.add(Calendar.SECOND, (int)secs);
				}
			}
			result = calendar.getTime();
		}
		return result;
	}

	protected Set<Integer> getItemIds(final JsonNode items) {
		// Requires a non-empty JSON array; entries without an id are skipped and duplicates
		// collapse, so [{"id":5},{"id":3},{"id":5},{}] gives {3, 5}.
		if (items == null || !items.isArray() || items.size() == 0) {
			throw new IllegalArgumentException("No items specified");
		}
		final Set<Integer> itemIds = new TreeSet<Integer>();
		for (Iterator<JsonNode> it = items.iterator(); it.hasNext();) {
			final Integer itemId = getInteger(it.next(), "id");
			if (itemId != null) {
				itemIds.add(itemId);
			}
		}
		return itemIds;
	}

	protected Map.Entry<Baseline, Set<Integer>> getItemsToTransfer(final JsonNode transfer) {
		// The body must be an object with a non-empty items array.
		if (transfer == null || !transfer.isObject()) {
			throw new IllegalArgumentException("transferTrackerItems: transfer specification missing or invalid");
		}
		final Set<Integer> itemIds = getItemIds(transfer.get("items"));
		if (itemIds == null || itemIds.isEmpty()) {
			throw new IllegalArgumentException("transferTrackerItems: No items to transfer specified");
		}
		// The optional baseline id is read from baseline.id.
		final Baseline baseline = artifactDao.getBaseline(getInteger(transfer.get("baseline"), "id"));
		// Returns the baseline and the ids together as one map entry.
		return Collections.singletonMap(baseline, itemIds).entrySet().iterator().next();
	}

	protected Map<String, Object> transferTrackerItems(final HttpServletRequest request, TrackerDto tracker, final Set<Integer> items, final Baseline baseline, final boolean copy, final JsonNode transfer) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = request.getLocale();
		Map<String, Object> result = Collections.emptyMap();

		if (transfer != null && transfer.isObject()) {
			// The destination must be a JSON object.
			final JsonNode destinationNode = transfer.get("destination");
			if (destinationNode != null && destinationNode.isObject()) {
				final JsonNode ignoreEmptyFieldsNode = transfer.get("ignoreEmptyFields");
				// A missing flag or a non-boolean JSON value counts as false.
				final boolean ignoreEmptyFields = ignoreEmptyFieldsNode == null ? false : ignoreEmptyFieldsNode.booleanValue();

				// An absent or non-boolean node gives false.
				final boolean transferToClipboard = getBoolean(destinationNode.get("clipboard"), null);
				// A clipboard destination only records the selection on the clipboard, as cut when
				// moving, and returns an empty result.
				if (transferToClipboard) {
					Clipboard.copyToClipboard(request, tracker.getId(), items, baseline != null ? baseline.getId() : null, !copy);
				} else {
					// The destination item comes from destination.id, its tracker from
					// destination.tracker.id, and the position text is stored in its name.
					final TrackerItemDto destination = new TrackerItemDto(getInteger(destinationNode, "id"));
					destination.setTracker(trackerManager.findById(user, getInteger(destinationNode.get("tracker"), "id")));
					destination.setName(getString(destinationNode.get("position"), (String)null));

					// With a destination item, its tracker fills a missing tracker or must equal
					// the given one.
					if (destination.getId() != null) {
						final TrackerItemDto destItem = trackerItemManager.findById(user, destination.getId());
						if (destItem == null) {
							throw new IllegalArgumentException("transferTrackerItems: transfer destination id is invalid");
						}
						if (destination.getTracker() == null) {
							destination.setTracker(destItem.getTracker());
						} else if (!IdentifiableDto.equals(destination.getTracker(), destItem.getTracker())) {
							throw new IllegalArgumentException("transferTrackerItems: transfer destination id and tracker are inconsistent");
						}
					}

					// An item or a tracker must identify where the items go.
					if (destination.getTracker() == null) {
						throw new IllegalArgumentException("transferTrackerItems: transfer destination id and tracker are missing");
					}

					tracker = trackerManager.localize(locale, tracker);
					destination.setTracker(trackerManager.localize(locale, destination.getTracker()));
					// Type compatibility is checked on localized copies of both trackers, so the
					// error names them in the user's language.
					if (!TrackerTypeDto.isCompatible(tracker.getType(), destination.getTracker().getType())) {
						throw new IllegalArgumentException(trackerItemManager.getText(locale, "issue.copy.move.target.incompatible", "{0} cannot be copied/moved to {1}: Types incompatible", tracker.getName(), destination.getTracker().getName()));
					}

					// The summary names copy or move, the origin tracker, the item ids, the
					// baseline root if any and the destination.
					result = new LinkedHashMap<String, Object>(8);
					result.put("copy", copy);
					result.put("origin", ResponseViewHandler.prepare(tracker, "TrackerInfo", user, request, locale, trackerItemManager.getMessageSource()));
					result.put("items", items);
					if (baseline != null) {
						result.put("baseline", ResponseViewHandler.prepare(baseline.getRoot(), "NamedDto", user, request, locale, trackerItemManager.getMessageSource()));
					}
					result.put("destination", ResponseViewHandler.prepare(destination, "TransferDestination", user, request, locale, trackerItemManager.getMessageSource()));

					final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					// Starts from the default mapping between source and destination tracker
					// fields.
					final TrackerItemFieldMapping fieldMapping = resolver.getDefaultFieldMapping(tracker.getId(), destination.getTracker().getId());
					final JsonNode mapping = transfer.get("mapping");
					// An explicit mapping {"sourceFieldId":{"id":targetFieldId}} overrides
					// entries; non-numeric keys and target ids below 1 are ignored, and failing
					// entries are logged and skipped.
					if (mapping != null && mapping.isObject()) {
						for (final Iterator<Map.Entry<String, JsonNode>> it = mapping.fields(); it.hasNext();) {
							final Map.Entry<String, JsonNode> field = it.next();
							final Integer targetFieldId = getInteger(field.getValue(), "id");
							if (StringUtils.isNumeric(field.getKey()) && targetFieldId != null && targetFieldId.intValue() > 0) {
								try {
									fieldMapping.resolveMapping(NumberUtils.createInteger(field.getKey()), targetFieldId);
								} catch (final Throwable ex) {
									logger.warn("Invalid field mapping: " + field, ex);
								}
							}
						}
					} else if (!fieldMapping.isLossless()) {
						// Without explicit mapping, a lossy default mapping is reported back
						// instead of transferring: "possible" alternatives and "lost" fields.
						final Map<String, Object> fields = new HashMap<String, Object>(4);
						if (fieldMapping.getPossible() != null && fieldMapping.getPossible().size() > 0) {
							fields.put("possible", ResponseViewHandler.prepare(fieldMapping.getPossible().entrySet(), "PossibleFieldMapping", user, request, locale, trackerItemManager.getMessageSource()));
						}
						// With ignoreEmptyFields, lost fields that are empty on every selected
						// item are pruned from the lost list.
						if (ignoreEmptyFields && fieldMapping.getLost() != null && fieldMapping.getLost().size() > 0) {
							final List<TrackerItemDto> dtos = trackerItemDao.findById(items);
							for (Iterator<TrackerLayoutLabelDto> it = fieldMapping.getLost().iterator(); it.hasNext();) {
								final TrackerLayoutLabelDto field = it.next();
								boolean emptyInAllItems = true;
								for (final TrackerItemDto item : dtos) {
									if (field.getValue(item) != null) {
										emptyInAllItems = false;
										break;
									}
								}
								if (emptyInAllItems) {
									it.remove();
								}
							}
						}
						if (fieldMapping.getLost() != null && fieldMapping.getLost().size() > 0) {
							fields.put("lost", ResponseViewHandler.prepare(fieldMapping.getLost(), "EmbeddedTableColumn", user, request, locale, trackerItemManager.getMessageSource()));
						}

						// If pruning made the mapping lossless the transfer goes ahead; otherwise
						// the client receives the mapping to confirm.
						if (!fieldMapping.isLossless()) {
							result.put("mapping", fields);
							return result;
						}
					} else if (getBoolean(transfer.get("checkOnly"), null)) {
						return result;
					}

					Map<TrackerItemDto, TrackerItemDto> transferred = Collections.emptyMap();
					if (copy) {
						AssociationDto<TrackerItemDto, TrackerItemDto> association = null;
						// With an association spec of a known type, an association template with
						// description, format and suspect propagation is passed to the copy
						// options.
						final JsonNode assocSpec = transfer.get("association");
						if (assocSpec != null && assocSpec.isObject()) {
							final AssociationTypeDto type = associationDao.getTypeById(getInteger(assocSpec.get("type"), "id"));
							if (type != null) {
								association = new AssociationDto<>();
								association.setType(type);
								association.setDescription(getString(assocSpec.get("description"), (String)null));
								association.setDescriptionFormat(getString(assocSpec.get("descFormat"), (String)null));
								association.setPropagatingSuspects(getBoolean(assocSpec.get("propagatingSuspects"), null));
							}
						}
						// Copies with the resolved field mapping and baseline; copied children are
						// not added to the result.
						transferred = trackerItemManager.copy(request, user, items, destination, baseline, fieldMapping.getMapping(), new TrackerItemCopyOpts().setLinkCopiedItems(association).setAddCopiedChildrenToResult(false));
					} else {
						// Moving uses the field mapping but no baseline.
						transferred = trackerItemManager.move(request, user, items, destination, fieldMapping.getMapping());
					}

					// The clipboard is cleared only after an actual transfer; pasting always sets
					// this flag.
					final boolean clearClipboard = getBoolean(transfer.get("clearClipboard"), null);
					if (clearClipboard) {
						Clipboard.clearClipboard(request);
					}

					// The items entry is overwritten: first the ids, now pairs of original and
					// transferred item.
					result.put("items", ResponseViewHandler.prepare(transferred.entrySet(), "TransferredTrackerItem", user, request, locale, trackerItemManager.getMessageSource()));
				}
			} else {
				throw new IllegalArgumentException("transferTrackerItems: transfer destination missing or invalid");
			}
		} else {
			throw new IllegalArgumentException("transferTrackerItems: transfer specification missing or invalid");
		}
		return result;
	}

	protected List<OutlineNode> getTrackerOutline(TrackerDto tracker, final boolean inclParagraphs, final boolean flat, final Integer maxDepth) {
		List<OutlineNode> result = Collections.emptyList();
		// Only trackers with an outline produce nodes; otherwise an empty list.
		if (tracker != null && trackerManager.hasOutline(tracker.getId())) {
			final Directory outline = trackerItemDao.getTrackerOutline(tracker.getId());
			if (outline != null) {
				final List<Directory.Node> roots = outline.getRoot().getChildren();
				if (roots.size() > 0) {
					// Paragraph numbers are loaded only on request.
					final Map<Integer, ReleaseId> paragraphs = inclParagraphs ? trackerItemDao.getTrackerItemParagraphs(tracker.getId()) : null;
					// Initial capacity: the whole outline when flat, the roots otherwise.
					result = new ArrayList<TrackerItemController.OutlineNode>(flat ? outline.size() : roots.size());
					// The roots are listed with rootDepth 0.
					addNodes(0, roots, paragraphs, result, flat, maxDepth, 0);
				}
			}
		}
		return result;
	}

	/**
	 * Lists the subtree below item. The depth of its children is passed as rootDepth, so they
	 * report depth 0 like the top-level nodes of the tracker outline.
	 */
	protected List<OutlineNode> getTrackerItemOutline(final TrackerItemDto item, final boolean inclParagraphs, final boolean flat, final Integer maxDepth) {
		List<OutlineNode> result = Collections.emptyList();
		if (item != null && trackerManager.hasOutline(item.getTracker().getId())) {
			final Directory outline = trackerItemDao.getTrackerOutline(item.getTracker().getId());
			if (outline != null) {
				// The item's node in the tracker outline; an item outside the outline yields an
				// empty list.
				final Directory.Node node = outline.getNode(item);
				if (node != null) {
					final List<Directory.Node> children = node.getChildren();
					if (children.size() > 0) {
						final Map<Integer, ReleaseId> paragraphs = inclParagraphs ? trackerItemDao.getTrackerItemParagraphs(item.getTracker().getId()) : null;
						result = new ArrayList<TrackerItemController.OutlineNode>(flat ? 40 : children.size());
						// The children's depth is passed as rootDepth.
						addNodes(0, children, paragraphs, result, flat, maxDepth, node.getDepth() + 1);
					}
				}
			}
		}
		return result;
	}

	protected void addNodes(final int depth, final List<Directory.Node> nodes, final Map<Integer, ReleaseId> paragraphs, final List<OutlineNode> result, final boolean flat, final Integer maxDepth, final int rootDepth) {
		// depth counts recursion levels from 0; nodes are added while depth does not exceed
		// maxDepth.
		if (nodes != null && nodes.size() > 0 && (maxDepth == null || depth <= maxDepth)) {
			for (final Directory.Node node : nodes) {
				if (node != null) {
					result.add(new OutlineNode(node, paragraphs, rootDepth, maxDepth, flat));
					// Flat mode recurses depth-first so each parent precedes its descendants; tree
					// mode adds only the top level and OutlineNode supplies the rest. With
					// maxDepth 1 in flat mode the roots and their children are listed,
					// grandchildren are not.
					if (flat) {
						addNodes(depth + 1, node.getChildren(), paragraphs, result, flat, maxDepth, rootDepth);
					}
				}
			}
		}
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	private boolean isSameTracker(final TrackerDto tracker, final TrackerItemDto trackerItem) {
		boolean result;
		// A branch tracker matches items by their branch, any other tracker by the item's tracker.
		if (tracker.isBranch()) {
			result = IdentifiableDto.equals(tracker, trackerItem.getBranch());
		} else {
			result = IdentifiableDto.equals(tracker, trackerItem.getTracker());
		}
		return result;
	}

}

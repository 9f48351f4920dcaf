package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.controller.support.MassCreateException;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.TrackerItemcontrollerSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.tracker.BaselineCreationDataParser;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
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
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * CRUD operations and properties of tracker items
 */
@Controller
@SuppressWarnings("ucd")
public class TrackerItemController extends AbstractJsonController {

	private static Logger logger = Logger.getLogger(TrackerItemController.class);

	private static final int SIZE_OF_SUBITEMS = 300;

	private static final Map<String, Integer> defaultRoleFields = new TreeMap<String, Integer>();

	public static final Integer REMINDER_PREDICATE_TYPE;
	public static final String REMINDER_PREDICATE_NAME = "Reminder";
	public static final List<ReadOnlyNamedDto> REMINDER_UNITS;

	static {
		// Maps several role labels to the same built-in field id. The labels are case-sensitive
		// keys in a sorted map, so "Created by", "Submitted by" and "Submitter" all resolve to the
		// submitter field.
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
		// The unit list is unmodifiable, so a caller that tries to change it gets an exception
		// instead of a change to the shared constant.
		REMINDER_UNITS = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto[] {
				new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.DAYS, "days"),
				new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.HOURS, "hours"),
				new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.MINUTES, "minutes") }));
	}

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private UserSelectorController userSelectorController;

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private TrackerViewDao trackerViewDao;

	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;

	@Autowired
	private TrackerItemEscalationDao trackerItemEscalationDao;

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

	@Autowired
	private ArtifactController artifactController;

	@Autowired
	private ArtifactControllerSupport artifactControllerSupport;

	@Autowired
	private BaselineCreationDataParser baselineCreationDataParser;

	@Autowired
	private XUnitUploader xUnitUploader;

	@Autowired
	private TrackerItemcontrollerSupport trackerItemcontrollerSupport;

	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Schema endpoints return the class itself, and the named view decides how it is described.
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
		// create fills in the passed DTO, such as its id, and that same object is returned as the
		// created resource.
		trackerItemManager.create(user, item, new ActionData<TrackerItemDto>(request));
		return item;
	}

	@RequestMapping(value = "/items", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public List<TrackerItemDto> createTrackerItems(HttpServletRequest request, @RequestView("TrackerItemDto") List<TrackerItemDto> items)
			throws MassCreateException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Holds the items created so far, so a failure part way through can still report which
		// items were created.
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
		// An empty or null body does nothing. It does not resolve a user or throw an error.
		if (items != null && items.size() > 0) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			// One ActionData instance is shared by every update in this request, unlike the create
			// loop, which builds a new one for each item.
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
		// Loads the item first, so an unknown or unreadable id raises ResourceNotFoundException
		// before any removal is attempted.
		TrackerItemDto item = this.getTrackerItem(request, itemId);
		trackerItemManager.remove(user, item.getId(), new ActionData<TrackerItemDto>(request));
	}

	@RequestMapping(value = "/item/{itemId}", method = RequestMethod.GET)
	@ResponseView("TrackerItemDetails")
	public TrackerItemDto getTrackerItem(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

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

		// A branch that is missing or not visible is reported as an access error, not as
		// not-found, so the response does not show whether the branch exists.
		TrackerDto branch = trackerManager.findById(user, branchId);
		if (branch == null) {
			throw new AccessRightsException("User <" + user + "> has no permission for accessing the branch with id <" + branchId + ">");
		}
		
		// Seeing the branch tracker is not enough. The user also needs branch_view permission on
		// the branch's project.
		if (!(EntityCache.getInstance(user).hasPermission(branch.getProject(), ProjectPermission.branch_view))) {
			throw new AccessRightsException("User <" + user + "> has no branch_view permission on the project with id <" + branch.getProject().getId() + ">");
		}

		TrackerItemDto item = trackerItemManager.findById(user, itemId);
		if (item == null) {
			throw new AccessRightsException("User <" + user + "> has no permission for accessing the tracker item with id <" + itemId + ">");
		}

		TrackerItemDto branchItem = branchSupport.findBranchItemForItem(user, item, BranchDto.narrow(branch));
		// Only when both the branch and the item are accessible does a missing branch counterpart
		// become a not-found.
		if (branchItem == null) {
			throw new ResourceNotFoundException("/item/" + itemId + "/branch/" + branchId);
		}

		return branchItem;
	}

	@RequestMapping(value = "/item/{itemId}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeTrackerItem(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = this.getTrackerItem(request, itemId);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// Passing 1 to filterFields limits the layout to the fields that apply to this particular
		// item. The editing-context URL set below is read later when the response is written.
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
		// Reading the item is not enough to see its history. issue_history_view must also be
		// checked for this item.
		if (!TrackerItemFieldHandler.getInstance(user).checkUserItemPermission(item, TrackerPermission.issue_history_view)) {
			throw new AccessRightsException(user + " has not permission to see /item/" + itemId + "/history");
		}

		List<TrackerItemRevisionDto> result = trackerItemManager.getRevisionHistory(user, item, false, true);
		return result;
	}

	@RequestMapping(value = "/item/{itemId}/version/{version}", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemRevisionDto getTrackerItemRevision(HttpServletRequest request, @PathVariable("itemId") Integer itemId,
			@PathVariable("version") Integer version) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemRevisionDto item = trackerItemDao.findRevision(user, itemId, version);
		// A revision whose DTO is null is treated like a missing revision and ends in
		// ResourceNotFoundException.
		if (item != null && item.getDto() != null) {
			// Building a field handler for the revision requires a SessionCache. Without one, the
			// revision is still returned, but only an error is logged.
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

		// Goes through getTrackerItemRevision, so a missing revision throws before getDto is
		// called and never yields null here.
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
		if (!TrackerItemFieldHandler.getInstance(user).checkUserItemPermission(item.getDto(), TrackerPermission.issue_history_view)) {
			throw new AccessRightsException(user + " has not permission to see /item/" + itemId + "/version/" + version + "/history");
		}

		List<TrackerItemRevisionDto> result = trackerItemManager.getRevisionHistory(user, item, false, true);
		return result;
	}

	@RequestMapping(value = "/item/{itemId}/comment", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TrackerItemAttachmentGroup addTrackerItemComment(HttpServletRequest request, @PathVariable("itemId") Integer itemId,
			@RequestView("TrackerItemComment") ArtifactDto comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = this.getTrackerItem(request, itemId);

		// link the comment to the parent attachment
		if (comment != null && comment.getParent() != null) {
			comment.setParent(getTrackerItemAttachment(item, comment.getParent().getId()));
		}

		// detect attachments
		List<ArtifactPlusContent> attachments = getAttachments(request);

		// copy the comment to each attachment
		if (comment != null && StringUtils.isNotBlank(comment.getDescription())) {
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

		return trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<TrackerItemDto>(request));
	}

	/**
	 * Read-only view of a Directory.Node for outline output. Depth is relative to rootDepth,
	 * chapter numbers come from the paragraphs map, and flat decides whether the tree is sent as
	 * nested children or as a list linked by parent ids.
	 */
	public static class OutlineNode implements BaseDto {

		private Directory.Node node;
		private Map<Integer, ReleaseId> paragraphs;
		private int rootDepth;
		private Integer maxDepth;
		private boolean flat;

		public OutlineNode(Directory.Node node, Map<Integer, ReleaseId> paragraphs, int rootDepth, Integer maxDepth, boolean flat) {
			this.node = node;
			this.paragraphs = paragraphs;
			this.rootDepth = rootDepth;
			this.maxDepth = maxDepth;
			this.flat = flat;
		}

		@Override
		public Integer getId() {
			return node.getId();
		}

		public ReleaseId getParagraph() {
			// A missing paragraphs map or a node with no entry both give null, and getChapter then
			// gives null too.
			return paragraphs != null ? paragraphs.get(node.getId()) : null;
		}

		public String getChapter() {
			ReleaseId paragraph = getParagraph();
			return paragraph != null ? paragraph.toString() : null;
		}

		public String getName() {
			return node.getName();
		}

		public int getDepth() {
			// With rootDepth set to the depth of the outline root, the root's children report
			// depth 1, so maxDepth is counted from the root.
			return node.getDepth() - rootDepth;
		}

		/**
		 * The parent id is given only in flat mode, where it is the sole link between nodes. In
		 * nested mode the structure already shows the parent, so null is returned.
		 */
		public Integer getParentId() {
			return flat ? node.getParentId() : null;
		}

		public boolean isLeaf() {
			return !hasChildren();
		}

		/**
		 * This reports the real children of the node even when getChildren returns null because of
		 * flat mode or maxDepth. A node can therefore be a non-leaf yet show no nested children.
		 */
		public boolean hasChildren() {
			return node.getChildren().size() > 0;
		}

		public List<OutlineNode> getChildren() {
			List<OutlineNode> result = null;
			// Children are expanded only in nested mode and only while the relative depth is below
			// maxDepth. A null maxDepth means no limit. With rootDepth 2, maxDepth 1 and a node at
			// absolute depth 3, the relative depth is 1, so the recursion stops there.
			if (!flat && (maxDepth == null || getDepth() < maxDepth)) {
				List<Directory.Node> children = node.getChildren();
				if (children.size() > 0) {
					result = new ArrayList<OutlineNode>(children.size());
					for (Directory.Node child : children) {
						result.add(new OutlineNode(child, paragraphs, rootDepth, maxDepth, flat));
					}
				}
			}
			// Returns null, not an empty list, when there are no children, when the output is flat
			// or when the depth limit is reached. Callers must treat null as "no nested children".
			return result;
		}
	}

}

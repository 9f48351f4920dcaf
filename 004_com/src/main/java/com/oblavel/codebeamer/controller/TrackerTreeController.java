/*
 * Spring MVC controller that serves the AJAX calls of a tracker tree and the tree settings popup.
 * The read endpoints return JSON: getNodes builds tree nodes through TrackerTreeBuilder, and the
 * item endpoints return small name/id/description maps. The write endpoints move items, add
 * RELATED associations and copy to or paste from a clipboard kept in the HTTP session.
 * copyToClipboard fills that clipboard, and pasteFromClipboard later reads it, either directly or
 * through CopyMoveSupport. The settings form is bound under the name "command" and checked by the
 * validator that initBinder installs.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.trackertree.TrackerTreeBuilder;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.servlet.bugs.BrowseTrackerAction;
import com.oblavel.codebeamer.servlet.bugs.CopyToClipboard;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveStatus;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller to support AJAX requests for/by the Tree Control.
 */
@Controller
public class TrackerTreeController
{
	/**
	 * Used only to log the CopyMoveStatus of paste operations at debug level.
	 */
	private static Logger logger = Logger.getLogger(TrackerTreeController.class);
	
	@Autowired
	private TrackerItemDao trackerItemDao;
	
	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@Autowired
	private TrackerManager trackerManager;
	
	@Autowired
	private TreeControllerSupport treeControllerSupport;
	
	@Autowired 
	private ProjectManager projectManager;
	
	@Autowired
	private WikiPageManager wikiPageManager;
	
	@Autowired
	private TrackerViewManager trackerViewManager;
	
	@Autowired
	private UserDao userDao;
	
	@Autowired 
	private AssociationDao associationDao;
	
	@Autowired
	private TrackerTreeSettingsValidator validator;
	
	/**
	 * Position keyword that the tree client may send; moveTrackerItem replaces it with
	 * Position.Child before positioning.
	 */
	private static final String LAST = "last";
	

	/**
	 * The other client keyword, also replaced with Position.Child in moveTrackerItem.
	 */
	private static final String FIRST = "first";
	
	@InitBinder
	protected void initBinder(WebDataBinder binder) 
	{
		binder.setValidator(validator);
	}
	
	
	/**
	 * The tracker_id parameter picks one of two modes. Without it, nodes are built for every
	 * tracker of the project, optionally grouped. With it, the builder returns the sub nodes of
	 * nodeId. The display flags come from the current user's settings through
	 * treeControllerSupport.
	 */
	@RequestMapping(value="/trackers/ajax/tree.spr", method = RequestMethod.GET )
	public JsonView getNodes(HttpServletRequest request, @RequestParam("project_id") Integer projectId, @RequestParam("nodeId") String nodeId, 
			@RequestParam(value="type", required=false) String type,
			@RequestParam(value="listViews", required=false) boolean listViews, @RequestParam(value="onlyTopLevel", required=false) boolean onlyTopLevel, 
			@RequestParam(value="onlyOpen", required=false) boolean onlyOpen, Model model) 
					throws JsonGenerationException, JsonMappingException, IOException {

		TrackerTreeBuilder builder = new TrackerTreeBuilder(projectId, request.getContextPath(), request);
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		builder.setShowIssueIds(treeControllerSupport.getShowIssueIds(user));
		builder.setShowParagraphIds(treeControllerSupport.getShowParagraphId(user));
		builder.setMarkSuspectedLinks(treeControllerSupport.getMarkSuspectedLinks(user));
		builder.setOnlyOpen(onlyOpen);
		
		// A blank nodeId is turned into null here, so it counts as missing in the refresh check
		// below.
		nodeId = StringUtils.trimToNull(nodeId);
		
		// refresh root nodes if this is a "refresh" operation
		String trackerId = StringUtils.trimToNull(request.getParameter("tracker_id"));
		// On refresh the tracker itself becomes the node to expand, with type forced to "tracker".
		// If tracker_id is missing as well, nodeId stays null, but the project branch below does
		// not use it.
		if (nodeId == null) {
			nodeId = trackerId;
			type = "tracker";
		}
		
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		
		List<TreeNode> categoryTrackerNodes = new ArrayList<TreeNode>();
		List<TreeNode> issueTrackerNodes = new ArrayList<TreeNode>();
		
		// No tracker_id means whole-project mode; only this mode applies onlyTopLevel and
		// listViews.
		if (trackerId == null) {
			
			builder.setOnlyTopLevel(onlyTopLevel);
			builder.setListViews(listViews);
			
			if (projectId != null) {
				// The result is used only when exactly one project comes back; otherwise the empty
				// node list is serialized.
				List<ProjectDto> projects = projectManager.findById(user, Collections.singletonList(projectId));
				if (projects!=null && projects.size() == 1) {
					ProjectDto project = projects.get(0);

					List<TrackerDto> trackers = trackerManager.findByProject(user, project);			
					// Trackers are sorted by type id so that trackers of the same type end up next
					// to each other in the output.
					Collections.sort(trackers, new TrackerByTypeComparator());
					for (TrackerDto tracker : trackers) {

						// Each tracker is expanded as a "tracker" node through the same builder; a
						// null result adds nothing.
						List<TreeNode> nodesForTracker = builder.getSubNodes(tracker.getId().toString(), "tracker");
						if (nodesForTracker != null) {
							// With listViews false the nodes go into one flat list; with it true
							// they are split into category and issue lists for the groups below.
							if (!listViews) {
								nodes.addAll(nodesForTracker);
							} else if (tracker.isCategory()) {
								categoryTrackerNodes.addAll(nodesForTracker);
							} else {
								issueTrackerNodes.addAll(nodesForTracker);
							}
		                }
					}
					
					// Two synthetic group nodes with fixed ids "categoryRoot" and "issueRoot" wrap
					// the split lists, and the issue group is added first.
					if (listViews) {
						SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
						JsTreeNode categoryRootNode = new JsTreeNode("categoryRoot", resolver.getMessage("cmdb.categories.label"));
						categoryRootNode.setChildren(categoryTrackerNodes);
						categoryRootNode.setTypeName("group");
						
						JsTreeNode issueRootNode = new JsTreeNode("issueRoot", resolver.getMessage("Trackers"));
						issueRootNode.setChildren(issueTrackerNodes);
						issueRootNode.setTypeName("group");
						
						nodes.add(issueRootNode);
						nodes.add(categoryRootNode);
					}
				}
			}
		} else {
			// Expand or refresh: the builder's list is returned as is; a null list is written by
			// Jackson as JSON null.
			nodes = builder.getSubNodes(nodeId, type);
		}
		
		ObjectMapper  jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);
		return new JsonView(json);
	}

	/**
	 * Loads one item through trackerItemManager with the current user. An empty or null result
	 * gives an empty view; otherwise the item's name/id/description map is returned.
	 */
	@RequestMapping(value="/trackers/ajax/getTrackerItem.spr", method = RequestMethod.GET)
	public JsonView getTrackerItem(HttpServletRequest request, @RequestParam("trackerItemId") Integer trackerItemId,
			Model model) 
					throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> found = trackerItemManager.findById(user, Collections.singletonList(trackerItemId));
		TrackerItemDto dto = (found != null && !found.isEmpty()) ? found.get(0) : null;
		if (dto == null) {
			return new JsonView("");
		}
		ObjectMapper  jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(getMapForTrackerItem(dto));
		return new JsonView(json);			
	}

	@RequestMapping(value="/trackers/ajax/getTrackerItemsForTracker.spr", method = RequestMethod.GET)
	public JsonView getTrackerItemsForTracker(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId,
			Model model) 
					throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		List<TrackerItemDto> trackerItems = null;
		if (tracker != null) {
			// The tracker's items come from the DAO by tracker id. They are then passed through
			// trackerItemManager.findById with the user, and only the ids that come back are kept,
			// in DAO order. For example, DAO ids 3, 5, 7 and manager ids 7, 5 give output 3? no:
			// 5, 7.
			trackerItems = trackerItemDao.findByTracker(tracker.getId());
			if (trackerItems != null && !trackerItems.isEmpty()) {
				List<Integer> ids = new ArrayList<Integer>();
				for (TrackerItemDto item : trackerItems) {
					ids.add(item.getId());
				}
				List<TrackerItemDto> accessible = trackerItemManager.findById(user, ids);
				Set<Integer> accessibleIds = new HashSet<Integer>();
				if (accessible != null) {
					for (TrackerItemDto item : accessible) {
						accessibleIds.add(item.getId());
					}
				}
				List<TrackerItemDto> visible = new ArrayList<TrackerItemDto>();
				for (TrackerItemDto item : trackerItems) {
					if (accessibleIds.contains(item.getId())) {
						visible.add(item);
					}
				}
				trackerItems = visible;
			}
		}
		// An unknown tracker or an empty tracker yields "[]".
		List<Map<String,String>> maps = new ArrayList<Map<String,String>>();		
		if (trackerItems != null) {
			for (TrackerItemDto item : trackerItems) {
				maps.add(getMapForTrackerItem(item));
			}
		}
		ObjectMapper  jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(maps);
		return new JsonView(json);			
	}

	
	/**
	 * Needs an existing tracker and issue_add permission on it. Each found item is positioned
	 * relative to referenceNodeId, and it gets a new parent when the parent changes. All changed
	 * items are saved with one update; ids that are not found are skipped.
	 */
	@RequestMapping(value="/trackers/ajax/moveTrackerItem.spr", method = RequestMethod.POST)
	public JsonView moveTrackerItem(HttpServletRequest request, 
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("trackerItemIds") Integer[] trackerItemIds,
			@RequestParam("newParentId") Integer newParentId,
			@RequestParam("position") String position,
			@RequestParam(value="referenceNodeId", required=false) Integer referenceNodeId,
			Model model) 
				throws AccessRightsException, IllegalArgumentException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			throw new IllegalArgumentException("Invalid tracker id <" + trackerId + ">");
		}
		if (!trackerManager.hasPermission(user, tracker, "issue_add")) {
			throw new AccessRightsException("User " + user + " has no permission to move items in tracker " + tracker);
		}
		
		List<TrackerItemDto> updated = new ArrayList<TrackerItemDto>();
		// Duplicate ids are removed through a HashSet, so the items are processed in the set's
		// order, not the request order.
		Set<Integer> unique = new HashSet<Integer>(Arrays.asList(trackerItemIds));
		trackerItemIds = unique.toArray(new Integer[]{});
				
		for (Integer trackerItemId : trackerItemIds) {
			TrackerItemDto trackerItem = trackerItemDao.findById(trackerItemId);
			
			if (trackerItem != null) {
				
				// newParentId -1 stands for the root. The flag is true when the item already sits
				// at the root and the target is the root, or when its parent id equals
				// newParentId. Example: parent 12 and newParentId 12 give true; no parent and
				// newParentId 12 give false.
				boolean onlyPositionChanged = (newParentId == -1 
					&& trackerItem.getParent() == null) 
					|| (trackerItem.getParent() != null
					&& trackerItem.getParent().getId().equals(newParentId));
				
				// position is a method parameter and is reassigned inside the loop. After the
				// first item it holds "Child", so later items reuse that value.
				if (LAST.equals(position)) {
					position = Position.Child.name();
				} else if (FIRST.equals(position)) {
					position = Position.Child.name();
				}
				
				// Positioning runs before any parent change is prepared.
				treeControllerSupport.moveIssueToPosition(user, tracker, trackerItem, position, referenceNodeId);
				
				// re-assign parent
				if (!onlyPositionChanged) {
					TrackerItemDto newParent = null;
					// The -1 sentinel leaves newParent null, and that null is what prepareMove
					// receives.
					if (!Integer.valueOf(-1).equals(newParentId)) {
						newParent = trackerItemDao.findById(newParentId);
					}
					trackerItemManager.prepareMove(user, tracker, newParent, Collections.singletonList(trackerItem));
				}
				
				
				updated.add(trackerItem);
			}			 
		}
		
		trackerItemDao.update(updated);
		
		return new JsonView("");
	}
	
	/**
	 * Creates one RELATED association from each referring item to the target, after checking
	 * issue_add on the target's tracker. An unknown target does nothing and still returns an empty
	 * view.
	 */
	@RequestMapping(value="/trackers/ajax/addReferences.spr", method = RequestMethod.POST)
	public JsonView addReferenceToTrackerItem(HttpServletRequest request, 
			@RequestParam("trackerItemId") Integer trackerItemId, @RequestParam("referringIds") Integer[] referringIds, 
			Model model) 
				throws AccessRightsException {		
		UserDto user = ControllerUtils.getCurrentUser(request);

		// obj links item with referringId
		TrackerItemDto target = trackerItemDao.findById(trackerItemId);
		if (target != null) {
			TrackerDto tracker = target.getTracker();
			if (!trackerManager.hasPermission(user, tracker, "issue_add")) {
				throw new AccessRightsException("User " + user + " has no permission to add new references to " + target);
			}
			// Referring items are loaded through the manager with the user, and the equality check
			// skips the target itself.
			List<TrackerItemDto> associatedIssues =  trackerItemManager.findById(user, Arrays.asList(referringIds));
			for (TrackerItemDto issue : associatedIssues) {
				// prevent self link :-) ...
				if (!issue.equals(target)) {
					AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
					association.setTypeId(AssociationTypeDto.RELATED);
					association.setFrom(new VersionReferenceDto(issue, null));
					association.setTo(new VersionReferenceDto(target, null));
					association.setDescription("");
					association.setDescriptionFormat("W");
					association.setSubmitter(user);
					associationDao.create(association);
				}
			}
		}
		
		return new JsonView("");
	}

	/**
	 * Three paths. A position parameter delegates to pasteBeforeOrAfter. A tracker id pastes
	 * through CopyMoveSupport with no target item and Position.After. An item id either rebuilds a
	 * copied revision under the target or pastes the clipboard as children of the target.
	 */
	@RequestMapping(value="/trackers/ajax/paste.spr", method = RequestMethod.POST)
	public JsonView pasteFromClipboard(HttpServletRequest request, 
			@RequestParam("id") Integer id,
			@RequestParam("isTracker") Boolean isTracker,
			@RequestParam(value="position", required=false) String where,
			Model model) 
				throws AccessRightsException {		
		UserDto user = ControllerUtils.getCurrentUser(request);
	
		if (where != null) {
			return pasteBeforeOrAfter(request, id, where, model);
		}
		
		
		if (Boolean.TRUE.equals(isTracker)) {
			TrackerDto tracker = trackerManager.findById(user, id);
			if (tracker != null) {
				CopyMoveSupport copyMoveSupport = CopyMoveSupport.getInstance();
				CopyMoveStatus status = copyMoveSupport.doPasteFromClipboard(request, tracker.getId(), null, Position.After, null);
				if (logger.isDebugEnabled()) {
					logger.debug("copy status: " + status);
				}
			}
		} else {
			TrackerItemDto target = trackerItemDao.findById(id);			
			if (target != null) {
				
				TrackerDto tracker = target.getTracker();
				if (!trackerManager.hasPermission(user, tracker, "issue_add")) {
					throw new AccessRightsException("User " + user + " has no permission to add new references to " + target);
				}
				
				String revision = null;
				String copiedId = null;
				// getSession(false) does not create a session; without one, the revision path is
				// skipped and CopyMoveSupport handles the paste.
				HttpSession session = request.getSession(false);
				if (session != null) {
					Clipboard clipboard = Clipboard.getInstance(session);
					if (clipboard != null && clipboard.getContents() != null) { 
						// The clipboard contents are treated as a TrackerSelection, and only its
						// first item id is used by the revision path.
						revision = ((TrackerSelection)clipboard.getContents()).getRevision();
						copiedId = ((TrackerSelection)clipboard.getContents()).getItems()[0];
					}
					// A revision of "-1" means head, so it is cleared and the CopyMoveSupport path
					// is used instead.
					if (revision != null && revision.equals("-1")) {
						// ==> head 
						revision = null;
					}
					if (revision != null) {
						// The revision path loads the copied item as of that revision and rebuilds
						// its hierarchy from the tracker's paragraphs at that revision. Every node
						// is created through storeInDb, and the top-level nodes are then attached
						// under the target.
						TrackerItemRevisionDto rev = trackerItemDao.findRevision(Integer.valueOf(copiedId), Integer.valueOf(revision));
						if (rev != null) {
							TrackerItemDto copied = rev.getDto();
							// compute hierarchy
							List<TrackerItemDto> structure = computeHierarchyForItem(request, Integer.valueOf(revision), copied);
							
							storeInDb(structure);
							
							// Each top-level node gets the target as parent and is appended to the
							// target's children, and that list is created when absent.
							for (TrackerItemDto item : structure) {
								item.setParent(target);
								if (target.getChildren() == null) {
									List<TrackerItemDto> c = new ArrayList<TrackerItemDto>();
									target.setChildren(c);
								}
								target.getChildren().add(item);
							}
							// Any exception from these two updates is caught, and the empty view
							// below is still returned.
							try {
								// update computed hierarchy and target item
								trackerItemDao.update(target);																
								trackerItemDao.update(structure);
							} catch (Exception e) {
							}
						}
						// Once a revision is set, this path always ends here, including when the
						// revision is not found.
						return new JsonView("");
					}
				}
				
				CopyMoveSupport copyMoveSupport = CopyMoveSupport.getInstance();
				// Head path: CopyMoveSupport pastes the clipboard contents as children of the
				// target item.
				CopyMoveStatus status = copyMoveSupport.doPasteFromClipboard(request, tracker.getId(), target.getId(), Position.Child, null);
				if (logger.isDebugEnabled()) {
					logger.debug("copy status: " + status);
				}
				// A status other than SUCCESSFUL is reported as a JSON object whose errorCode is
				// the status message code; if building it throws IOException, the empty view is
				// returned.
				if (!status.getStatus().equals(CopyMoveStatus.Status.SUCCESSFUL)) {
					JsonView view = new JsonView();
					try {
						view.setJsonObject("errorCode", status.getMessageCode());
						return view;
					} catch (IOException e) {
						// just ignore as the view is set to ""
					}				
				}
			}
		}
		
		return new JsonView("");
	}

	/**
	 * where is capitalized to match a Position constant, for example "before" becomes "Before". A
	 * name with no matching constant makes Position.valueOf throw IllegalArgumentException. An
	 * unknown target id does nothing.
	 */
	private JsonView pasteBeforeOrAfter(HttpServletRequest request, Integer id, String where, Model model) {		
		TrackerItemDto target = trackerItemDao.findById(id);
		if (target != null) {
			CopyMoveSupport copyMoveSupport = CopyMoveSupport.getInstance();
			Position position = Position.valueOf(StringUtils.capitalize(where));
			copyMoveSupport.doPasteFromClipboard(request, target.getTracker().getId(), id, position, null);
		}
		return new JsonView("");
	}
	
	/**
	 * Depth-first: each item is created before its children are handled recursively, and a null
	 * child list ends the recursion.
	 */
	private void storeInDb(List<TrackerItemDto> structure) {
		if (structure != null) {
			for (TrackerItemDto item : structure) {
				trackerItemDao.create(item);
				storeInDb(item.getChildren());
			}
		}
	}

	/**
	 * A tracker id copies the ids of all its items, with revision passed through. An item id with
	 * revision -1 copies the current item and clears the revision. Any other revision loads that
	 * revision of the item for the user. issue_add on the tracker is checked before
	 * CopyToClipboard stores the selection in the session.
	 */
	@RequestMapping(value="/trackers/ajax/copyToClipboard.spr", method = RequestMethod.POST)
	public JsonView copyToClipboard(HttpServletRequest request, 
			@RequestParam("id") Integer id,
			@RequestParam("isTracker") Boolean isTracker,
			@RequestParam("revision") Integer revision,
			Model model) 
				throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		String[] itemIdsAsString = null;

		TrackerDto tracker = null;
		if (Boolean.TRUE.equals(isTracker)) {
			tracker = trackerManager.findById(user, id);
			List<TrackerItemDto> allItems = trackerItemDao.findByTracker(tracker.getId());
			// An empty tracker leaves the id array null, so the permission is checked but nothing
			// is copied.
			if (!allItems.isEmpty()) {
				itemIdsAsString = new String[allItems.size()];
				for (int i=0; i<allItems.size(); i++) {
					itemIdsAsString[i] = allItems.get(i).getId().toString();
				}
			}
			
		} else {
			
			TrackerItemDto item=null;
			// Because revision is an Integer, -1 is boxed, so this is a value comparison.
			if (revision.equals(-1)) {
				item = trackerItemDao.findById(id);
				revision = null;
			} else{
				TrackerItemRevisionDto rev = trackerItemDao.findRevision(user, id, revision);
				if (rev != null) {
					item = rev.getDto();
				}
			}
			if (item != null) {
				tracker = item.getTracker();
				itemIdsAsString = new String[]{item.getId().toString()};
			}
			
		}
		if (tracker != null) {
			if (!trackerManager.hasPermission(user, tracker, "issue_add")) {
				throw new AccessRightsException("User " + user + " has no permission to copy issues from " + tracker);
			}
			
			if (tracker != null && itemIdsAsString != null) {
				CopyToClipboard.copyToClipboard(request, 
						tracker.getId().toString(), 
						itemIdsAsString, 
						revision == null ? null : revision.toString(), 
						false
				);
			}
		}
		return new JsonView("");
	}
	
	/**
	 * The "revision" request attribute is set before BrowseTrackerAction.getParagraphs reads the
	 * request. treeControllerSupport then turns the paragraph map into item trees for the given
	 * item.
	 */
	private List<TrackerItemDto> computeHierarchyForItem(HttpServletRequest request, Integer revision, TrackerItemDto item) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		request.setAttribute("revision", revision);
		Map<ReleaseId, TrackerItemDto> paragraphs = BrowseTrackerAction.getParagraphs(item.getTracker(), request, wikiPageManager, 
				trackerViewManager, revision, false);		
		List<TrackerItemDto> structure = treeControllerSupport.buildTreeFromParagraphs(paragraphs, item, user);
		return structure;
	}
	
	
	
	/**
	 * A new form is filled from all of the user's preferences and exposed as "command", with
	 * trackerId, to the settings JSP.
	 */
	@RequestMapping(value="/trackers/viewTreeConfig.spr", method=RequestMethod.GET)
	public String viewTrackerTreeConfig(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId, Model model) {
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		TrackerTreeSettingsForm form = new TrackerTreeSettingsForm();
		model.addAttribute("command", form);
		model.addAttribute("trackerId", trackerId);
		
		Map<Integer, String> preferences = userDao.getUserPreferences(user.getId(), null);
		form.initializeFromPreferences(preferences);
		
		return "/bugs/treeSettings.jsp";
	}

	
	/**
	 * Validation errors redisplay the form with its values. On success the form writes its
	 * settings into the user's preferences, which are saved. The popup-closing page then gets the
	 * tracker's URL as targetURL.
	 */
	@RequestMapping(value="/trackers/updateTreeConfig.spr", method=RequestMethod.POST)
	public String saveTrackerConfig(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId, @Valid @ModelAttribute("command") TrackerTreeSettingsForm form, BindingResult result, Model model) {
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		if (result.hasErrors()) {
			model.addAttribute("command", form);
			model.addAttribute("trackerId", trackerId);
			return "/bugs/treeSettings.jsp";
		}
		
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		
		// The DAO's map is copied into a new HashMap, so the form writes into a map owned by this
		// method.
		Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
		preferences = form.storeToPreferences(preferences);
		
		userDao.setUserPreferences(user.getId(), preferences);
		
		String url = tracker.getUrlLink();
		return "/menu/closeInlinePopup.jsp?targetURL=" + url;
		
	}
	
	/**
	 * params="_cancel" makes Spring route a cancel submission here instead of to
	 * saveTrackerConfig; the binding result is ignored and no preferences are saved.
	 */
	@RequestMapping(value="/trackers/updateTreeConfig.spr", method=RequestMethod.POST, params="_cancel")
	public String cancel(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId, @Valid @ModelAttribute("command") TrackerTreeSettingsForm form, BindingResult result, Model model) {
		TrackerDto tracker = trackerManager.findById(ControllerUtils.getCurrentUser(request), trackerId);
		String url = tracker.getUrlLink();
		return "/menu/closeInlinePopup.jsp?targetURL=" + url;
	}
	
	/**
	 * Orders trackers by ascending type id, with null trackers placed first.
	 */
	class TrackerByTypeComparator implements Comparator<TrackerDto>
	{
		@Override
		public int compare(TrackerDto t1, TrackerDto t2) {
			if (t1 == null && t2 == null) {
		        return 0;
		    }
		    if (t1 == null) {
		        return -1;
		    }
		    if (t2 == null) {
		        return 1;
		    }
		    // The sign of the difference gives the order: type ids 3 and 5 give -2, so the type 3
		    // tracker comes first.
		    return t1.getType().getId() - t2.getType().getId();
		}
}
	
	/**
	 * Both item endpoints use this map. Its three keys are serialized as a JSON object, with the
	 * id turned into a string.
	 */
	private Map<String, String> getMapForTrackerItem(TrackerItemDto item) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", item.getName());
		map.put("id", item.getId().toString());
		map.put("description", item.getDescription());
		return map;
	}
}

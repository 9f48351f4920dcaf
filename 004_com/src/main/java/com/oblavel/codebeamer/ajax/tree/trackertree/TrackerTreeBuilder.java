/*
 * Builds the nodes of an AJAX tree showing a project's trackers, their items and, optionally,
 * their views. getSubNodes is the entry point: with no node id it lists each tracker of the
 * project with its top-level items; with a non-item type it returns one tracker node, holding
 * either its items nested by paragraph numbering or its views; otherwise it loads the children of
 * one tracker item by parent id. Item nodes built with the recursive flag call getSubNodes again,
 * so a whole item subtree is loaded depth-first. Setter flags must be set before calling
 * getSubNodes, because they are read while nodes are built.
 */
package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.servlet.bugs.BrowseTrackerAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * A class to build tree of tracker.
 */
public class TrackerTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {

	/**
	 * Node type names; getSubNodes treats any non-null type other than TRACKER_ITEM_TYPE as
	 * meaning the node id is a tracker id.
	 */
	public static final String TRACKER_TYPE = "tracker";
	public static final String TRACKER_ITEM_TYPE = "tracker_item";
	public static final String TRACKER_VIEW_TYPE = "tracker_view";

	/**
	 * Appended to contextPath to form the icon URL of view nodes.
	 */
	public static final String TRACKER_VIEW_ICON = "/images/view.png";

	/**
	 * Shared singleton DAOs and managers used for every lookup; all of them receive the user
	 * captured in the constructor.
	 */
	private TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	private TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	private Integer projectId;
	private String contextPath;
	private UserDto user;
	private HttpServletRequest request;
	private boolean onlyTopLevel;
	private boolean listViews;
	/**
	 * Unboxed in getPrefixForTrackerItem and buildTreeFromParagraphs, so setting any of these to
	 * null makes those methods throw NullPointerException.
	 */
	private Boolean showParagraphIds = Boolean.FALSE;
	private Boolean showIssueIds = Boolean.FALSE;
	private Boolean markSuspectedLinks  = Boolean.FALSE;
	/**
	 * When true, buildTreeFromParagraphs drops items that are resolved or closed before nesting
	 * them.
	 */
	private boolean onlyOpen;
	private TrackerViewManager trackerViewManager = TrackerViewManager.getInstance();
	private AssociationManager associationManager = AssociationManager.getInstance();
	/**
	 * Per-tracker view cache keyed by tracker id, consulted before asking trackerViewManager for
	 * the selected view.
	 */
	private Map<Integer, TrackerViewDto> views = new HashMap<Integer,TrackerViewDto>();

	/**
	 * The user is read from the request once here; the request is kept for later view_id reads,
	 * view selection and localized labels.
	 */
	public TrackerTreeBuilder(Integer projectId, final String contextPath, final HttpServletRequest request) {
		this.projectId = projectId;
		this.contextPath = contextPath;
		this.user = ControllerUtils.getCurrentUser(request);
		this.request = request;
	}

	public List<TreeNode> getSubNodes(String nodeId) {
		// A null type makes a non-empty id be treated as a tracker item id.
		return getSubNodes(nodeId, null);
	}

	@Override
	public List<TreeNode> getSubNodes(String nodeId, String type) {
		// Trimming turns blank strings into null, so "" and "  " behave like a missing id or type.
		nodeId = StringUtils.trimToNull(nodeId);
		type = StringUtils.trimToNull(type);

		if (nodeId == null) {
			return buildSubTreesForAllTrackers();
		} else {
			List<TrackerItemDto> children = null;
			List<TreeNode> subNodes = new ArrayList<TreeNode>();
			if (type != null && !type.equals(TRACKER_ITEM_TYPE)) {
				// Integer.valueOf throws NumberFormatException for a non-numeric id; a tracker not
				// found makes the next line fail on null.
				TrackerDto tracker = trackerDao.findById(user, Integer.valueOf(nodeId));
				// The label is the localized text for key "tracker.<name>.label", falling back to
				// the plain tracker name.
				JsTreeNode trackerNode = new JsTreeNode(tracker.getId().toString(),
						trackerViewManager.getText(request, "tracker." + tracker.getName() + ".label", tracker.getName()));
				trackerNode.setTypeName(TRACKER_TYPE)
					.setTrackerId(tracker.getId())
					.setEntityTypeId(EntityCache.TRACKER_TYPE)
					.setIcon(this.contextPath + getIconUrlForTracker(tracker)); // TODO: what about tracker icons pointing to external sites?

				boolean ignore=false;

				// ignore becomes true when view_id is missing, blank or negative: view_id=-1 gives
				// true, view_id=5 gives false. A non-numeric value throws here.
				if( StringUtils.trimToNull(request.getParameter("view_id"))==null||Integer.valueOf(request.getParameter("view_id"))<0){
					ignore=true;
				}
				if (!isOnlyTopLevel()) {
					// getParagraphs returns items keyed by paragraph ReleaseId; the nesting below
					// depends on the key iteration order of that map.
					Map<ReleaseId, TrackerItemDto> paragraphs = BrowseTrackerAction.getParagraphs(tracker, request, wikiPageManager, trackerViewManager, null, ignore);
					List<TreeNode> topLevelNodes = buildTreeFromParagraphs(paragraphs);
					trackerNode.setChildren(topLevelNodes);
				} else {
					if (isListViews()) {
						String viewIconUrl = this.contextPath + TRACKER_VIEW_ICON;
						List<TreeNode> viewNodes = new ArrayList<TreeNode>(views.size());
						// Views are skipped when their name starts with "----", when they use the
						// dashboard layout, or when they are the document view.
						List<? extends NamedDto> trackerViews = trackerViewManager.getViewSelection(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE);
						for (NamedDto dto : trackerViews) {
							if (!dto.getName().startsWith("----")  && !isDashboard(dto.getId()) && !TrackerViewManager.ATV_DOCUMENT_VIEW.equals(dto.getId())) {
								final JsTreeNode node = getNodeForView(tracker, viewIconUrl, dto);
								viewNodes.add(node);
							}
						}
						// With no qualifying views, the tracker node keeps whatever children it
						// had and is returned without view children.
						if (viewNodes.size() > 0) {
							trackerNode.setChildren(viewNodes);
						}
					}
				}
				return Collections.<TreeNode>singletonList(trackerNode);
			} else {
				// An unknown item id yields an empty list, because children stays null.
				TrackerItemDto dto = trackerItemDao.findById(user, Integer.valueOf(nodeId));
				if (dto != null) {
					children = getChildrenForTracker(dto.getTracker(), dto.getId(), findViewForTracker(dto.getTracker()));
				}
				if (children != null) {
					for (TrackerItemDto child : children) {
						// Passing true makes each child node fetch its own children through
						// getSubNodes, recursing down the whole subtree.
						subNodes.add(getTreeNodeForTrackerItem(child, getPrefixForTrackerItem(child, null), true));
					}
				}
				return subNodes;
			}
		}
	}

	private boolean isDashboard(final Integer id) {
		// Null or negative ids (such as pseudo views) are never looked up and count as
		// non-dashboard.
		if (id == null || id < 0) {
			return false;
		}
		TrackerViewDto view = trackerViewManager.findById(user, id);
		if (view != null && view.getLayoutId() != null && view.getLayoutId().equals(TrackerViewDto.DASHBOARD_LAYOUT.getId())) {
			return true;
		}
		return false;
	}

	public JsTreeNode getNodeForView(final TrackerDto tracker, final String viewIconUrl, NamedDto dto) {
		// The node id joins tracker and view ids, e.g. tracker 12 and view 3 give "12-3"; unlike
		// tracker nodes, no tracker id or entity type is set.
		final JsTreeNode node = new JsTreeNode(tracker.getId() + "-" + dto.getId(), dto.getName());
		node.setTypeName(TRACKER_VIEW_TYPE)
		   .setIcon(viewIconUrl);
		return node;
	}

	/**
	 * Builds a tree of tracker item nodes from their paragraph numbering.
	 */
	private List<TreeNode> buildTreeFromParagraphs(Map<ReleaseId, TrackerItemDto> paragraphs) {
		List<TreeNode> topLevel = new ArrayList<TreeNode>();
		Map<Integer, JsTreeNode> idsToNodes = new HashMap<Integer, JsTreeNode>();

		// Holds the ids of items that have suspect links in either direction; only whether an item
		// id is present as a key matters when marking nodes.
		Map<Integer, Set<Integer>> allSuspectLinks = new HashMap<Integer, Set<Integer>>();
		if (markSuspectedLinks) {
			Map<Integer, Map<String, List<TrackerItemDto>>> incomingReferencesByIssue = new HashMap<Integer, Map<String, List<TrackerItemDto>>>(paragraphs.size());
			Map<Integer, Map<String, List<TrackerItemDto>>> outgoingReferencesByIssue = new HashMap<Integer, Map<String, List<TrackerItemDto>>>(paragraphs.size());
			associationManager.findReferences(user, paragraphs.values(), incomingReferencesByIssue, outgoingReferencesByIssue);

			Map<Integer, Set<Integer>> incomingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>();
			Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>();
			associationManager.findSuspectLinks(user, paragraphs.values(), incomingSuspectLinksByIssue, outgoingSuspectLinksByIssue);

			if (incomingReferencesByIssue != null) {
				allSuspectLinks.putAll(incomingSuspectLinksByIssue);
			}
			if (outgoingReferencesByIssue != null) {
				allSuspectLinks.putAll(outgoingSuspectLinksByIssue);
			}
		}

		if (onlyOpen) {
			Map<ReleaseId, TrackerItemDto> filtered = new HashMap<ReleaseId, TrackerItemDto>();
			for (Map.Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
				TrackerItemDto dto = entry.getValue();
				if (!dto.isResolvedOrClosed()) {
					filtered.put(entry.getKey(), entry.getValue());
				}
			}
			paragraphs = filtered;
		}

		// Each key's depth is its number count: depth 1 goes to the top level, one level deeper
		// nests under the previous node (which is pushed), shallower pops back, and equal depth
		// joins the stack top. Trace for 1, 1.1, 1.1.1, 1.2: 1 is top level; 1.1 pushes 1 and
		// nests under it; 1.1.1 pushes 1.1 and nests under it; 1.2 pops once and nests under 1.
		Stack<JsTreeNode> levelStack = new Stack<JsTreeNode>();
		int numberCount = 0;
		JsTreeNode previousNode = null;
		List<Integer> previousNumbers = null;
		for (ReleaseId releaseId : paragraphs.keySet()) {
			TrackerItemDto item = paragraphs.get(releaseId);
			JsTreeNode node = getTreeNodeForTrackerItem(item, getPrefixForTrackerItem(item, releaseId), false);
			// A node is flagged as suspected when its item id appears in allSuspectLinks.
			if (allSuspectLinks.containsKey(item.getId())) {
				node.setSuspected(true);
			}

			int numbers = releaseId.getNumbers().size();
			if (numbers == 1) {
				// A new top-level paragraph first flushes any nodes left on the stack.
				addRemainingOrphans(topLevel, levelStack);
				topLevel.add(node);
			} else if (numbers > numberCount && (previousNumbers == null || releaseId.getNumbers().get(0).equals(previousNumbers.get(0)))) {
				// new level
				if (numbers - numberCount == 1) {
					levelStack.push(previousNode);
					if (previousNode != null) {
						// Relies on every earlier node having a non-null children list, which the
						// end of each iteration guarantees.
						previousNode.getChildren().add(node);
					} else {
						topLevel.add(node);
					}
				} else {
					// Skipping more than one level, for example from depth 1 straight to depth 3,
					// puts the node at the top level instead of nesting it.
					topLevel.add(node);
				}
			} else if (numbers < numberCount) {
				// top level again
				int pops = numberCount - numbers;
				for (int i = 0; i < pops; i++) {
					if (!levelStack.isEmpty()) {
						levelStack.pop();
					}
				}
				if (!levelStack.isEmpty()) {
					levelStack.peek().getChildren().add(node);
				} else {
					if (!topLevel.contains(node)) {
						topLevel.add(node);
					}
				}
			} else {
				// add to the last parsed node level
				if (!levelStack.isEmpty()) {
					levelStack.peek().getChildren().add(node);
				} else {
					topLevel.add(node);
				}
			}
			// Gives every node a mutable children list, so a later, deeper paragraph can be
			// appended to it.
			if (node.getChildren() == null) {
				node.setChildren(new ArrayList<TreeNode>());
			}
			idsToNodes.put(item.getId(), node);
			// Remembers the depth, the node and the numbers, which the next iteration compares
			// against.
			numberCount = numbers;
			previousNode = node;
			previousNumbers = releaseId.getNumbers();
		}

		addRemainingOrphans(topLevel, levelStack);

		return topLevel;
	}

	/**
	 * Adds orphan nodes from the stack to the top level.
	 */
	public void addRemainingOrphans(List<TreeNode> topLevel, Stack<JsTreeNode> levelStack) {
		// Only the bottom stack element is checked; when it is missing from the top level, it is
		// added and the stack is cleared.
		if (!levelStack.isEmpty()) {
			JsTreeNode n = levelStack.get(0);
			if (!topLevel.contains(n)) {
				topLevel.add(levelStack.get(0));
				levelStack.removeAllElements();
			}
		}
	}

	private TrackerViewDto findViewForTracker(TrackerDto tracker) {
		TrackerViewDto view = views.get(tracker.getId());
		if (view == null) {
			// Falls back to the view the manager selects for this user and request.
			view = trackerViewManager.findSelected(user, tracker.getId(), request);
		}
		return view;
	}

	/**
	 * Builds the tree for all trackers in the given project.
	 */
	private List<TreeNode> buildSubTreesForAllTrackers() {
		List<TrackerDto> trackers = trackerDao.findByProjectIds(user, Collections.singletonList(projectId));
		// A null tracker list gives an empty, immutable list.
		if (trackers == null) {
			return Collections.emptyList();
		}
		List<TreeNode> result = new ArrayList<TreeNode>();
		for (TrackerDto tracker : trackers) {
			TrackerViewDto view = findViewForTracker(tracker);
			JsTreeNode trackerNode = new JsTreeNode(tracker.getId().toString(),
					trackerViewManager.getText(request, "tracker." + tracker.getName() + ".label", tracker.getName()));
			trackerNode.setTypeName(TRACKER_TYPE).setTrackerId(tracker.getId()).setEntityTypeId(EntityCache.TRACKER_TYPE)
				.setIcon(this.contextPath + getIconUrlForTracker(tracker)); // TODO: what about tracker icons pointing to external sites?
			// A null parent id asks for top-level items only; their descendants come from the
			// recursive node building below.
			List<TrackerItemDto> childIssues = getChildrenForTracker(tracker, null, view);
			List<TreeNode> children = new ArrayList<TreeNode>();
			for (TrackerItemDto child : childIssues) {
				JsTreeNode trackerItemNode = getTreeNodeForTrackerItem(child, getPrefixForTrackerItem(child, null), true);
				children.add(trackerItemNode);
			}
			trackerNode.setChildren(children);
			result.add(trackerNode);
		}
		return result;
	}

	/**
	 * Returns the tracker items of the tracker whose parent id equals nodeId, ordered by paragraph id
	 * and filtered by the view if one is given.
	 */
	private List<TrackerItemDto> getChildrenForTracker(TrackerDto tracker, Integer nodeId, TrackerViewDto view) {
		Criteria criteria = new Criteria();
		// The tracker restriction always sits at position 0, and the parent restriction at
		// position 1 only when a parent id is given.
		criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
		if (nodeId != null) {
			criteria.add(1, Restrictions.eq("TASK.parent_id", nodeId));
		}
		List<TrackerItemDto> items = trackerItemDao.findByCriteria(user, criteria);

		List<TrackerItemDto> itemsOrdered = new ArrayList<TrackerItemDto>();

		if (items != null && items.size() > 0) {
			// Items without a paragraph id get ReleaseId [0]; the TreeMap then orders the items by
			// ReleaseId.
			Map<Integer, ReleaseId> paragraphIds = trackerItemDao.getTrackerItemParagraphs(tracker.getId());
			Map<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
			for (TrackerItemDto item : items) {
				ReleaseId paragraphId = paragraphIds.get(item.getId());
				if (paragraphId == null) {
					paragraphId = new ReleaseId(Collections.singletonList(0));
				}
				if (view != null) {
					// With a view, only items the view's evaluate accepts are kept.
					if (view.evaluate(item)) {
						paragraphs.put(paragraphId, item);
					};
				} else {
					paragraphs.put(paragraphId, item);
				}
			}
			itemsOrdered.addAll(paragraphs.values());
		}
		if (nodeId == null) { // this is the top-level, keep only the items that appear at the top-level
			List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
			for (TrackerItemDto ti : itemsOrdered) {
				if (ti.getParent() == null) {
					result.add(ti);
				}
			}
			// If no item is parentless, every ordered item is returned instead of an empty list.
			if (result.isEmpty()) {
				return itemsOrdered;
			}
			return result;
		} else {
			return itemsOrdered;
		}
	}

	private JsTreeNode getTreeNodeForTrackerItem(TrackerItemDto ti, String prefix, boolean recursive) {
		// The label is the prefix (if any) followed by the item name; with recursive set, the
		// children are loaded before the node's other attributes are set.
		JsTreeNode node = new JsTreeNode(ti.getId().toString(), ((StringUtils.isEmpty(prefix)) ? "" : prefix) + ti.getName());
		if (recursive) {
			node.setChildren(getSubNodes(ti.getId().toString()));
		}
		node.setTypeName(TRACKER_ITEM_TYPE)
			.setTrackerId(ti.getTracker().getId())
			.setPrefix(prefix)
			.setEntityTypeId(EntityCache.TRACKER_ITEM_TYPE)
			.setIcon(this.contextPath + ti.getIconUrl());
		return node;
	}

	private String getIconUrlForTracker(TrackerDto tracker) {
		if (tracker == null) {
			return null;
		}
		// A default tracker type's icon takes precedence over the tracker's own icon URL.
		TrackerTypeDto.DefaultTypes[] types = TrackerTypeDto.DefaultTypes.values();
		Integer typeId = tracker.getType().getId();
		for (TrackerTypeDto.DefaultTypes type : types) {
			if (type.getId() == typeId.intValue()) {
				return type.getIconUrl();
			}
		}
		return tracker.getIconUrl();
	}

	private String getPrefixForTrackerItem(TrackerItemDto item, ReleaseId releaseId) {
		if (item != null) {
			// With both flags on, item 42 gets "<release> - [42] - "; a null releaseId, as used
			// for child lists, leaves out the paragraph part.
			return
					((showParagraphIds && releaseId != null) ? releaseId.getRelease() + " - " : "") +
					((showIssueIds) ? "[" + item.getId() + "] - " : "");
		} else {
			return "";
		}
	}

	@Override
	public String getParentNodeId(String nodeId) {
		// Returns null for every node id.
		return null;
	}

	/**
	 * Makes tracker-node requests return view nodes (when listViews is set) instead of the
	 * paragraph-nested item tree.
	 */
	public void setOnlyTopLevel(boolean onlyTopLevel) {
		this.onlyTopLevel = onlyTopLevel;
	}

	public boolean isOnlyTopLevel() {
		return onlyTopLevel;
	}

	public void setOnlyOpen(boolean onlyOpen) {
	}

	/**
	 * Only consulted when onlyTopLevel is true.
	 */
	public void setListViews(boolean listViews) {
		this.listViews = listViews;
	}

	public boolean isListViews() {
		return listViews;
	}

	/**
	 * Read while node labels are built, so it must be set before getSubNodes is called.
	 */
	public void setShowParagraphIds(Boolean showParagraphIds) {
		this.showParagraphIds = showParagraphIds;
	}

	public Boolean getShowParagraphIds() {
		return showParagraphIds;
	}

	public void setShowIssueIds(Boolean showIssueIds) {
		this.showIssueIds = showIssueIds;
	}

	public Boolean getShowIssueIds() {
		return showIssueIds;
	}

	/**
	 * When true, each paragraph tree build makes two extra association lookups covering all of its
	 * items.
	 */
	public void setMarkSuspectedLinks(Boolean markSuspectedLinks) {
		this.markSuspectedLinks = markSuspectedLinks;
	}

	public Boolean getMarkSuspectedLinks() {
		return markSuspectedLinks;
	}
}

package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.NodeState;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineBuilder;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class for building the tracker tree for a project.
 */
public class TrackerTreeBuilder extends AbstractTrackerTreeBuilder {

	private static final Logger logger = Logger.getLogger(TrackerTreeBuilder.class);

	public static final int MAX_SUMMARY_LENGTH_REQIF = 25;

	private boolean onlyTopLevel;

	private boolean listViews;

	//////////////////////////////////////////////////////////////////////////

	private Boolean showParagraphIds = Boolean.FALSE;
    private Boolean showIssueIds = Boolean.FALSE;
	private Boolean markSuspectedLinks = Boolean.FALSE;
	private Boolean markUnresolvedDependencies = Boolean.FALSE;

	/**
	 * The IDs of the excluded items
	 */
	private List<Integer> excludedIds = Collections.emptyList();

	private SimpleMessageResolver messageResolver;

	private Integer viewId;

	private boolean buildSubtree;

	/** The ID of the item whose subtree is displayed only */
	private Integer pinnedItemId;

	private boolean reqifMode;

    private boolean showSubitemCounts;

	@Override
	public List<TreeNode> getSubNodes(String nodeId) {
		return getSubNodes(nodeId, null, null);
	}

    public String getCbQL() {
        return cbQL;
    }


    public void setCbQL(String cbQL) {
        this.cbQL = cbQL;
    }

    private String cbQL = null;

    private List<TreeParagraphFilter> treeParagraphFilters = new ArrayList<>();

    public TrackerTreeBuilder(Integer projectId, String contextPath, HttpServletRequest request) {
		super(projectId, contextPath, request);
		this.messageResolver = SimpleMessageResolver.getInstance(request);
	}

	/**
	 * Returns the sub-nodes of the node with the given ID.
	 */
	public List<TreeNode> getSubNodes(String nodeId, String type) {
		return getSubNodes(nodeId, type, null);
	}

	/**
	 * Returns the sub-nodes of the node with the given ID.
	 */
	public List<TreeNode> getSubNodes(String nodeId, String type, Predicate<TrackerItemDto> issueFilter) {
		nodeId = StringUtils.trimToNull(nodeId);
		type = StringUtils.trimToNull(type);

		final String itemPath = nodeId;

		if (nodeId == null) {
			// Return tracker trees for all trackers of the project
			return buildSubTreesForAllTrackers();
		}

		List<TrackerItemDto> children = null;

		// A null type is treated as an item ID. Only a non-item type makes nodeId a tracker ID.
		boolean isSubtree = (type == null || type.equals("tracker_item") || type.equals("folder"));
		TrackerDto tracker = null;

		if (isSubtree) {
			TrackerItemDto dto = trackerItemDao.findById(getUser(), Integer.valueOf(nodeId));
			if (dto == null) {
				return Collections.emptyList();
			}
			tracker = dto.getTracker();
		} else {
			tracker = trackerDao.findById(getUser(), Integer.valueOf(nodeId));
		}

		boolean ignoreViewCriteria = false;
		// A missing or negative view ID makes the outline ignore view criteria.
		if (viewId == null || viewId < 0) {
			ignoreViewCriteria = true;
		}

		// In top-level-only mode, no items are loaded. Views are listed under the tracker when
		// listViews is set; otherwise the result is empty.
		if(!isOnlyTopLevel()) {
            Integer revisionId = getRevision();

            // Test case trackers get a full fetch; all others get a minimal one.
            boolean minimalFetch = ! tracker.isTestCase();
            TrackerOutlineBuilder trackerOutlineBuilder = new TrackerOutlineBuilder(getRequest(), minimalFetch);
            trackerOutlineBuilder.setLoadParents(true);

            if (isSubtree) {
                trackerOutlineBuilder.setSubTreeRoot(Common.tryToCreateInteger(itemPath));
            }

            Map<ReleaseId, TrackerItemDto> paragraphs;

            // When a cbQL query is set, it replaces the revision and view based outline. The
            // outline cache is used only when the request parameter parses to true.
            if(this.cbQL != null){
                boolean useOutlineCache = Boolean.TRUE ==
                        Common.tryToCreateBoolean(
                                this.getRequest().getParameter("useOutlineCache"));

                paragraphs = trackerOutlineBuilder.getParagraphsWithoutBaseline(tracker.getId(), false,
                        null, this.cbQL ,useOutlineCache);
            } else {
                paragraphs = trackerOutlineBuilder.getParagraphs(tracker.getId(), revisionId, viewId, ignoreViewCriteria, isReqifMode(), null);
            }



            if (isSubtree) {
                TrackerItemDto dto = trackerItemDao.findById(getUser(), Common.tryToCreateInteger(itemPath));
                if (dto != null) {
                    children = new ArrayList<TrackerItemDto>();
                    ReleaseId rootItemReleaseId = null;
                    // This relies on paragraphs being in outline order. Entries before the root
                    // are skipped, because rootItemReleaseId is still null for them. After the
                    // root, every entry with a larger level is a descendant. The first entry at
                    // the same or a higher level ends the subtree.
                    for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
                        if (entry.getValue().equals(dto)) {
                            rootItemReleaseId = entry.getKey();
                            continue;
                        }

                        //
                        // If the entry is a descendant of the 'root' item then assign subItems = subItems + {entry.value};
                        //
                        if (rootItemReleaseId != null && entry.getKey().getLevelWithoutLimit() > rootItemReleaseId.getLevelWithoutLimit()) {
                            children.add(entry.getValue());
                        } else if (rootItemReleaseId != null && entry.getKey().getLevelWithoutLimit() <= rootItemReleaseId.getLevelWithoutLimit()) {
                            //
                            // it's not a descendant (but is after the root item). No need to search further.
                            //
                            break;
                        }
                    }
                    // The root itself is added last, so the filter below keeps both the root and
                    // its descendants.
                    children.add(dto);
                }
            }


            if (children != null) {
                final List<TrackerItemDto> subItems = children;
                // Maps.filterEntries returns a live filtered view, not a copy. Each further filter
                // wraps the previous one, and contains() on a list makes this linear per entry.
                paragraphs = Maps.filterEntries(paragraphs, new Predicate<Entry<ReleaseId, TrackerItemDto>>() {
                    @Override
                    public boolean apply(Entry<ReleaseId, TrackerItemDto> entry) {
                        return subItems.contains(entry.getValue());
                    }
                });
            }

            if (excludedIds != null && !excludedIds.isEmpty()) {
                paragraphs = Maps.filterEntries(paragraphs, new Predicate<Entry<ReleaseId, TrackerItemDto>>() {
                    @Override
                    public boolean apply(Entry<ReleaseId, TrackerItemDto> entry) {
                        return ! excludedIds.contains(entry.getValue().getId());
                    }
                });
            }

            // ensure the remaining issues satisfy the filter
            if (issueFilter != null) {
                paragraphs = Maps.filterEntries(paragraphs, new Predicate<Entry<ReleaseId, TrackerItemDto>>() {
                    @Override
                    public boolean apply(Entry<ReleaseId, TrackerItemDto> entry) {
                        return issueFilter.apply(entry.getValue());
                    }
                });
            }

            if (CollectionUtils.isNotEmpty(this.treeParagraphFilters)){
                for (final TreeParagraphFilter  filter : treeParagraphFilters){
                    // A failing custom filter is logged and skipped. The map from before that
                    // filter is kept, and the next filters still run.
                    try {
                        paragraphs = filter.apply(paragraphs);
                    } catch (Exception e) {
                        logger.warn("couldn't filter items", e);
                    }
                }
            }

            // Filters are applied before building, so filtered-out ancestors turn their
            // descendants into root nodes there.
            List<TreeNode> topLevelNodes = buildTreeFromParagraphs(paragraphs, tracker);
            if (buildSubtree && !topLevelNodes.isEmpty()) {
                JsTreeNode subtreeRoot = (JsTreeNode) topLevelNodes.get(0);
                subtreeRoot.addCssClass("subtree-root");
            }
            // For an item subtree, the first top-level node is the requested item. Unless
            // buildSubtree is set, only its children are returned, and no tracker node wraps the
            // result.
            if (isSubtree) {
                if (!buildSubtree && !topLevelNodes.isEmpty()) {
                    topLevelNodes = topLevelNodes.get(0).getChildren();
                }
                return topLevelNodes;
            }
            JsTreeNode trackerNode = createTrackerNode(tracker);
            trackerNode.setChildren(topLevelNodes);
            return Collections.singletonList((TreeNode) trackerNode);

        } else {
            // We need the views as the child-nodes (Views)
            if (isListViews()) {
                JsTreeNode trackerNode = createTrackerNode(tracker);
                addTrackerViews(tracker, trackerNode);

                return Collections.singletonList((TreeNode) trackerNode);
            } else {
                return Collections.emptyList();
            }
        }
    }

	/**
	 * Adds the views for the tracker.
	 */
	private void addTrackerViews(TrackerDto tracker, JsTreeNode trackerNode) {
		String viewIconUrl = getContextPath() + "/images/view.png";
		List<TreeNode> viewNodes = new ArrayList<TreeNode>(getViews().size());

		List<? extends NamedDto> trackerViews = trackerViewManager.getViewSelection(getUser(), tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE);
		for (NamedDto dto : trackerViews) {
			// filter by dashboard layouts
			// filter by Document View
			if(dto.getName().startsWith("----") || isDashboard(dto.getId()) || TrackerViewManager.ATV_DOCUMENT_VIEW.equals(dto.getId())) {
				continue;
			}

			JsTreeNode node = getNodeForView(tracker, viewIconUrl, dto);
			viewNodes.add((TreeNode) node);
		}

		if (viewNodes.size() > 0) {
			trackerNode.setChildren(viewNodes);
		}
	}

	public JsTreeNode createTrackerNode(TrackerDto tracker) {
		// Gets the branch name with the tracker name
		String trackerName = KeyAndIdUtils.getBranchNameWithTrackerName(getRequest(), getUser(), tracker, false);
		// prepare and return JSON node
		JsTreeNode trackerNode = new JsTreeNode(String.valueOf(tracker.getId()), trackerName);
		trackerNode.setState(NodeState.openedState);

		setupTrackerNode(trackerNode, getUser(), getRequest(), tracker, this.messageResolver, this.coloredEntityIconProvider, getContextPath());
		// the node ID is prefixed with the tracker type ID
		trackerNode.setId(tracker.getTypeId() + "-" + String.valueOf(tracker.getId()));
		trackerNode.getAttr().put("trackerId", String.valueOf(tracker.getId()));
		return trackerNode;
	}

	private boolean isDashboard(Integer id) {
		// Null or negative IDs are never looked up; they count as non-dashboard entries.
		if (id == null || id < 0) {
			// top entries
			return false;
		}
		TrackerViewDto view = trackerViewManager.findById(getUser(), id);
		if (view != null && view.getLayoutId()!=null && view.getLayoutId().equals(TrackerViewDto.DASHBOARD_LAYOUT.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a view node.
	 *
	 * @param viewIconUrl the URL of the icon for the view nodes.
	 */
	public JsTreeNode getNodeForView(TrackerDto tracker, String viewIconUrl, NamedDto dto) {
		// A view node ID joins the tracker ID and the view ID, for example "12-3".
		JsTreeNode node = new JsTreeNode(tracker.getId() + "-" + dto.getId(), dto.getName());
		node.setTypeName("tracker_view").setIcon(viewIconUrl);
		return node;
	}

	public JsTreeNode getNodeForNewItem(TrackerItemDto item, ReleaseId paragraphId) {
		String prefix = getPrefixForTrackerItem(item, paragraphId);
        String rawPostfix = getPostfixForTrackerItem(item, 0);
        // The count postfix is passed as 0, so a new item never shows a count.
        String postfix = StringUtils.isEmpty(rawPostfix) ? "" : (" " + rawPostfix);
		JsTreeNode node = getTreeNodeForTrackerItem(item, prefix, postfix, false);
		if (item.isGroupingItem()) {
			node.setGroupingNode(true);
		}
		if (item.getParent() != null) {
			node.getAttr().put("parent_id", item.getParent().getId().toString());
		}
		if (item.getId().equals(pinnedItemId)) {
			node.addClass("pinned");
		}
		node.setChildren(Collections.<TreeNode>emptyList());
		return node;
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Builds up the outline tree from the specified paragraph ID - Tracker item association.
	 * We build the hierarchy of the tracker items based on their paragraph IDs.
	 *
	 * @param paragraphs the paragraphs and their items
     */
	private List<TreeNode> buildTreeFromParagraphs(Map<ReleaseId, TrackerItemDto> paragraphs, TrackerDto tracker) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		Map<Integer, JsTreeNode> idsToNodes = new HashMap<Integer, JsTreeNode>();

		Collection<TrackerItemDto> issues = paragraphs.values();
		Map<Integer, TrackerItemDto> issuesMap = new HashMap<Integer, TrackerItemDto>(issues.size());
		for (TrackerItemDto issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}

		// create a reversed map to look up the parent by id
		Map<Integer, ReleaseId> invertedParagraphs = new HashMap<Integer, ReleaseId>();
		for(Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
			invertedParagraphs.put(entry.getValue().getId(), entry.getKey());
		}

		// gather the outgoing associations for the issues

		Set<Integer> assocTypes = new HashSet<Integer>();
		assocTypes.add(AssociationTypeDto.COPY_OF); // needed only for copied issues
		if (markSuspectedLinks) {
			assocTypes.add(AssociationTypeDto.DEPENDS); // needed only for suspected links
		}

		List<Integer> excludeTrackerTypes = new ArrayList<Integer>(Arrays.asList(TrackerTypeDto.TESTRUN.getId(), TrackerTypeDto.TESTSET.getId(), TrackerTypeDto.WORKLOG.getId()));
		excludeTrackerTypes.addAll(PersistenceUtils.grabIds(TrackerTypeDto.SCMRepositoryTypes));

		Map<Integer, Set<Integer>> suspectedLinks = new HashMap<Integer, Set<Integer>>(); // key - suspect issue ID, value - suspect issue IDs
		Set<Integer> copiedIssues = new HashSet<Integer>();
		List<AssociationDto<?, ?>> associations = new ArrayList<AssociationDto<?, ?>>();

		// List associations in case of any association relation can be true (suspected or copied relation)
		if (markSuspectedLinks) {
			associations = associationDao.findByTracker(getUser(), tracker.getId(), null, assocTypes, null, null, false, true, true, excludeTrackerTypes);
			suspectedLinks = findOutgoingSuspectedLinks(issues, associations);
			copiedIssues = findCopiedIssues(issuesMap, associations);
		}

		// Closed items are removed after issuesMap and invertedParagraphs were built, so those
		// maps still hold closed items. The TreeMap re-sorts the entries by ReleaseId.
		if (isOnlyOpen()) {
			paragraphs = filterClosed(paragraphs);
		}

		Stack<JsTreeNode> levelStack = new Stack<JsTreeNode>();

		int previousDepth = 0;
		JsTreeNode previousNode = null;
		List<Integer> previousNumbers = null;
		TrackerItemDto previousItem = null;
		List<TrackerItemDto> targets = new ArrayList<TrackerItemDto>();

		//
		// In case a reference item is set only add nodes from the subtree
		//
		if (pinnedItemId != null) {
			// The pinned subtree is kept in a LinkedHashMap so its iteration order is preserved
			// for the depth walk.
			LinkedHashSet<Entry<ReleaseId, TrackerItemDto>> subtree = TreeControllerSupport.filterItemsForSubtreeRoot(paragraphs.entrySet(), pinnedItemId);
			Map<ReleaseId, TrackerItemDto> subtreeParagraphs = new LinkedHashMap<ReleaseId, TrackerItemDto>();
			for (Entry<ReleaseId, TrackerItemDto> entry : subtree) {
				subtreeParagraphs.put(entry.getKey(), entry.getValue());
			}
			paragraphs = subtreeParagraphs;
		}

        // Compute the children counts if needed

        Map<Integer, Integer> childCounts = computeSubItemCounts(paragraphs, issuesMap);

		for (ReleaseId releaseId : paragraphs.keySet()) {
			TrackerItemDto item = paragraphs.get(releaseId);
			String prefix = getPrefixForTrackerItem(item, releaseId);

            String rawPostfix = getPostfixForTrackerItem(item, childCounts.get(item.getId()));
            String postfix = StringUtils.isEmpty(rawPostfix) ? "" : (" " + rawPostfix);

			JsTreeNode node = getTreeNodeForTrackerItem(item, prefix, postfix, false);

			if (isReqifMode()) {
				// In ReqIF mode, an item without a name is labelled with its description,
				// abbreviated to at most 25 characters including the ellipsis. "--" is used when
				// the description is empty.
				if(item.getName() == null) {
					String description = item.getDescription();
					String name = StringUtils.abbreviate(description, MAX_SUMMARY_LENGTH_REQIF);
					if(StringUtils.isEmpty(name)) {
						name = "--";
					}
					node.setText((StringUtils.isEmpty(prefix) ? "" : prefix) + name + postfix);
				}
			}

			if (markSuspectedLinks && hasSuspectedLinks(item, suspectedLinks)) {
				node.setSuspected(true);
				node.appendToTitle(messageResolver.getMessage("association.suspected.label"));
			}

			if (markUnresolvedDependencies && item.getHasUnresolvedDependency()) {
				node.setUnresolvedDependencies(true);
				node.appendToTitle(messageResolver.getMessage("association.unresolved.dependencies.label"));
			}

			if (copiedIssues.contains(item.getId())) {
				node.getAttr().put("copy", "true");
				node.appendToTitle(messageResolver.getMessage("issue.copied.label"));
				node.addCssClass("copy-node");
			}

			if (item.isGroupingItem()) {
				node.setGroupingNode(true);
			}
			if (item.getParent() != null) {
				node.getAttr().put("parent_id", item.getParent().getId().toString());
			}
			if (item.getId().equals(pinnedItemId)) {
				node.addClass("pinned");
			}

			// Only the items in the paragraphs are walked through; if any
			// ancestor of a node is missing, we add that node as a root node.

			int depth = releaseId.getNumbers().size();

			// depth == 1 means root element probably, though we cannot be sure here without checking the ID
			if (depth == 1) {

				// At level 1, it can be added directly to the nodes list, but we need to make sure the previous node's children
				// are added too, because those were not closed yet by an add. This can happen when the first nodes of an
				// outline are at the same level and all of them are not in the paragraph list
				addRemainingOrphans(nodes, levelStack);

				nodes.add(node);
			} else if (depth > previousDepth && (previousNumbers == null || releaseId.getNumbers().get(0).equals(previousNumbers.get(0)))) {

				// we're in the middle of the tree, and we're a child or sibling.
				// if we're a child, the first number in the paragraph IDs are equal to our parent's
				// if we're a sibling, then the one of our parent's ancestor (for deeper nested elements)
				// or the parent itself (for the same or one more depth)

				if (depth - previousDepth == 1) {

					// one level deeper than parent.
					// previousNode may be null, but with depth != 1
					levelStack.push(previousNode);
					if (previousNode != null) {
						previousNode.getChildren().add(node);
					} else {
						nodes.add(node);
					}
				} else {

					// One could be deeper than one, so one item of the nesting levels have been left out.
					// also, it's a distinct node, without prior siblings, so it goes into the root node list.
					nodes.add(node);
				}
			} else if (depth < previousDepth) {

				// going up a level
				if(previousItem != null) {
					targets.add(previousItem);
				}

				// Pops once per level climbed, for example from depth 4 to depth 2 = 2 pops. The
				// isEmpty guard covers the levels that were never pushed because of a skipped or
				// orphaned ancestor.
				int pops = previousDepth - depth;
				for (int i = 0; i < pops; ++i) {
					if (!levelStack.isEmpty()) {
						levelStack.pop();
					}
				}
				if (!levelStack.isEmpty()) {
					levelStack.peek().getChildren().add(node);
				} else {
					// at the first level, it can happen that we encounter a node with no parent at all
					if(!nodes.contains(node)){
						nodes.add(node);
					}
				}
			} else {

				// same levels. this node added to the level stack's node's child list.
				// unless the level stack is empty, which is the case when the first element of the list is at level 2 and safely assumed to be the first sibling
				// elements of this depth.
				if (!levelStack.isEmpty()) {
					JsTreeNode peeked = levelStack.peek();
					// Node IDs of item nodes hold the item ID, so the ID is parsed back and looked
					// up in invertedParagraphs to recover the peeked node's paragraph. When it is
					// not a paragraph item, the lookup gives null and the node goes to the root
					// list.
					Integer peekedId = Common.tryToCreateInteger(peeked.getId());
					ReleaseId peekedReleaseId = invertedParagraphs.get(peekedId);
					if(peekedReleaseId != null && peekedReleaseId.isChild(releaseId)) {

						// only add to the parent. the items at the beginning do not have all the
						// depths filled, so the hierarcy needs to be checked
						peeked.getChildren().add(node);
					} else {

						// not a child one level below. add to the root element list
						nodes.add(node);
					}
				} else {
					nodes.add(node);
				}
			}

			// Every node gets a mutable child list, so later entries can add to it through the
			// stack.
			if(node.getChildren() == null){
				node.setChildren(new ArrayList<TreeNode>());
			}
			idsToNodes.put(item.getId(), node);
			previousDepth = depth;
			previousNode = node;
			previousNumbers = releaseId.getNumbers();
			previousItem = item;
		}

		// like in the loop: we need to make sure the previous node's children
        // are added too, because those were not closed yet by an add. This can happen when the first nodes of an
        // outline are at the same level and all of them are not in the paragraph list
		addRemainingOrphans(nodes, levelStack);

		Map<Integer, Set<Integer>> suspectedAssociationByFrom = new HashMap<Integer, Set<Integer>>();
		Map<Integer, Set<Integer>> suspectedAssociationByTo = new HashMap<Integer, Set<Integer>>();
		associationManager.findSuspectLinks(getUser(), associations, null, suspectedAssociationByTo, suspectedAssociationByFrom);
		return nodes;
	}

    private Map<Integer, Integer> computeSubItemCounts(Map<ReleaseId, TrackerItemDto> paragraphs, Map<Integer, TrackerItemDto> issuesMap) {
        Map<Integer, Integer> childCounts = new HashMap<Integer, Integer>();

        if(this.showSubitemCounts) {
            // Walk up the parents of each item and increase their children counts
            for (ReleaseId releaseId : paragraphs.keySet()) {
                TrackerItemDto item = paragraphs.get(releaseId);

                while (item != null) {
                    if (item.getParent() != null) {
                        Integer parentId = item.getParent().getId();

                        Integer currentCount = childCounts.containsKey(parentId) ? childCounts.get(parentId) : 0;
                        currentCount += 1;

                        childCounts.put(parentId, currentCount);
                        item = issuesMap.get(parentId);
                    } else {
                        item = null;
                    }
                }
            }
        }

        return childCounts;
    }

    /**
	 * @return the set of IDs of the issues which are the source of a copy association
	 */
	private Set<Integer> findCopiedIssues(Map<Integer, TrackerItemDto> issues, List<AssociationDto<?, ?>> associations) {
		Set<Integer> copiedIssues = new HashSet<Integer>();
		// Only the source side of a COPY_OF association is marked, and only when that item is in
		// the current outline.
		for(AssociationDto<?, ?> association : associations) {
			if(AssociationTypeDto.COPY_OF.equals(association.getTypeId())) {
				if (association.getFrom() != null) {
					if (issues.containsKey(association.getFrom().getId())) {
						copiedIssues.add(association.getFrom().getId());
					}
				}
			}
		}
		return copiedIssues;
	}

	/**
	 * Removes closed items from the item map using their paragrpahs as keys and returns the reduced map.
	 */
	private Map<ReleaseId, TrackerItemDto> filterClosed(Map<ReleaseId, TrackerItemDto> paragraphs) {
		Map<ReleaseId, TrackerItemDto> filtered = new TreeMap<ReleaseId, TrackerItemDto>();

		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
			TrackerItemDto dto = entry.getValue();
			if (!dto.isResolvedOrClosed()) {
				filtered.put(entry.getKey(), entry.getValue());
			}
		}
		paragraphs = filtered;
		return paragraphs;
	}

	/**
	 * Finds the outgoing suspected links of the issues.
	 */
	private Map<Integer, Set<Integer>> findOutgoingSuspectedLinks(Collection<TrackerItemDto> issues, List<AssociationDto<?, ?>> associations) {
		Map<Integer, Set<Integer>> suspectedLinks = new HashMap<Integer, Set<Integer>>();
		// Returns an empty map unless suspected links are being marked. The keys are the issues
		// with outgoing suspected links.
		if (markSuspectedLinks) {
			Map<Integer, Set<Integer>> incomingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>();
			Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>();
			associationManager.findSuspectLinks(getUser(), associations, null, incomingSuspectLinksByIssue, outgoingSuspectLinksByIssue);
			suspectedLinks.putAll(outgoingSuspectLinksByIssue);
		}
		return suspectedLinks;
	}

	/**
	 * Returns whether the given item has suspected links in the given collection of suspected links.
	 */
	private boolean hasSuspectedLinks(TrackerItemDto item, Map<Integer, Set<Integer>> suspectedLinks) {
		return suspectedLinks.containsKey(item.getId());
	}

	/**
	 * Adds the bottom node of the {@code levelStack} to the {@code nodes} list and clears the stack,
	 * unless that node is already in the list.
	 */
	public void addRemainingOrphans(List<TreeNode> nodes, Stack<JsTreeNode> levelStack) {
		// Only the bottom of the stack is added, because the nodes above it already hang under it
		// as children. The stack is cleared only when that node was not yet in the list; otherwise
		// it is left unchanged.
		if (!levelStack.isEmpty()) {
			JsTreeNode n = levelStack.get(0);
			if(!nodes.contains(n)) {
				nodes.add(levelStack.get(0));
				levelStack.removeAllElements();
			}
		}
	}

	/**
	 * Builds the trees of all the trackers of the project.
	 */
	private List<TreeNode> buildSubTreesForAllTrackers() {
		List<TrackerDto> trackers = trackerDao.findByProjectIds(getUser(), Collections.singletonList(getProjectId()));
		// Each tracker of the project gets its own tree, in the order the DAO returns them.
		if (trackers == null) {
			return Collections.emptyList();
		}

		List<TreeNode> result = new ArrayList<TreeNode>();
		for (TrackerDto tracker : trackers) {
			//Build tree for the tracker
			JsTreeNode trackerNode = buildTrackerTree(tracker);
			result.add(trackerNode);
		}
		return result;
	}

	@Override
	protected String getPrefixForTrackerItem(TrackerItemDto item, ReleaseId releaseId) {
		if (item != null) {
			// For example, with both flags set: "1.2 - [42] - ". The paragraph part also needs a
			// non-null releaseId.
			return
					(showParagraphIds && releaseId != null ? (releaseId.getRelease() + " - ") : "") +
					(showIssueIds ? ("[" + item.getId() + "] - ") : "");
		}
		return "";
	}

	protected String getPostfixForTrackerItem(TrackerItemDto item, Integer childCount) {
		if(item != null) {
			// Null or zero counts give an empty postfix; otherwise the result looks like "(3)".
			return childCount == null || childCount == 0 ? "" : "(" + childCount.toString() + ")";
		}
		return "";
	}

	@Override
	public String getParentNodeId(String nodeId) {
		return null;
	}

	public void setOnlyTopLevel(boolean onlyTopLevel) {
		this.onlyTopLevel = onlyTopLevel;
	}

	public boolean isOnlyTopLevel() {
		return onlyTopLevel;
	}

	public void setListViews(boolean listViews) {
		this.listViews = listViews;
	}

	public boolean isListViews() {
		return listViews;
	}

	public void setShowParagraphIds(Boolean showParagraphIds) {
		this.showParagraphIds = showParagraphIds;
	}

	public Boolean getShowParagraphIds() {
		return this.showParagraphIds;
	}

    public void setShowIssueIds(Boolean showIssueIds) {
        this.showIssueIds = showIssueIds;
    }

    public Boolean getShowIssueIds() {
        return showIssueIds;
    }

	public void setMarkSuspectedLinks(Boolean markSuspectedLinks) {
		this.markSuspectedLinks = markSuspectedLinks;
	}

	public Boolean getMarkSuspectedLinks() {
		return this.markSuspectedLinks;
	}

	public void setMarkUnresolvedDependencies(Boolean markUnresolvedDependencies) {
		this.markUnresolvedDependencies = markUnresolvedDependencies;
	}

	public Boolean getMarkUnresolvedDependencies() {
		return this.markUnresolvedDependencies;
	}

	public List<Integer> getExcludedIds() {
		return excludedIds;
	}

	public void setExcludedIds(List<Integer> excludedIds) {
		this.excludedIds = excludedIds;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	public boolean isBuildSubtree() {
		return buildSubtree;
	}

	public void setBuildSubtree(boolean buildSubtree) {
		this.buildSubtree = buildSubtree;
	}

	public Integer getPinnedItemId() {
		return pinnedItemId;
	}

	public void setPinnedItemId(Integer pinnedItemId) {
		this.pinnedItemId = pinnedItemId;
	}

	public boolean isReqifMode() {
		return reqifMode;
	}

	public void setReqifMode(boolean reqifMode) {
		this.reqifMode = reqifMode;
	}

    public boolean isShowSubitemCounts() {
        return showSubitemCounts;
    }

    public void setShowSubitemCounts(boolean showSubitemCounts) {
        this.showSubitemCounts = showSubitemCounts;
    }

    public void addTreeParagraphFilter(TreeParagraphFilter filter){
        this.treeParagraphFilters.add(filter);
    }
}

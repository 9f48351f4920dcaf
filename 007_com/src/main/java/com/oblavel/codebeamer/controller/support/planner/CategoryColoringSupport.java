package com.oblavel.codebeamer.controller.support.planner;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dao.PlannerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.utils.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Helper class for calculating item coloring according to the entities implementing the
 * "category" concept. Use caching whenever you can!
 *
 */
@Service
public class CategoryColoringSupport {

    private static final TrackerTypeDto parentTrackerType = TrackerTypeDto.USERSTORY;
    private static final TrackerTypeDto grandParentTrackerType = TrackerTypeDto.REQUIREMENT;
    /** ID for a "fake" item, to be used as the root parent for coloring categories, which have no user stories at all (so that they don't disappear from the list of swimlanes!) */
    private static final Integer UNCATEGORIZED_ID = -1;

    @Autowired
    private TrackerLayoutDao trackerLayoutDao;
    @Autowired
    private TrackerItemDao trackerItemDao;
    @Autowired
    private MessageSource messageSource;
	@Autowired
	private PlannerDao plannerDao;

    /** @return the color of the specified tracker item, without following the hierarchy (or null if it cannot be found or resolved). */
	public String getSelfColor(TrackerItemDto item) {
        // Errors are swallowed on purpose. A tracker with no color field makes getField throw, and
        // the method returns null instead.
        try {
            TrackerLayoutLabelDto field = getColorField(item);
            Object value = field.getValue(item);
            return value != null ? value.toString() : null;
        }
        catch (Exception ex) {
            // ignored
        }
        return null;
    }

	/** Convenience method wrapping {@link #resolveColors(Collection)}. */
	public String resolveColor(TrackerItemDto item) {
		return resolveColors(Collections.singleton(item)).get(item);
	}

    /** @return for each item from the collection, resolve the tracker item which carries the color, and return its color; e.g. for items having a "parent", resolve the color of the parent instead. */
	public Map<TrackerItemDto, String> resolveColors(Collection<TrackerItemDto> items) {
        return resolveColors(items, null);
    }

	/**
	 * @param alreadyResolvedColors
	 *            (optional) if we already have the hierarchies resolved for some items, this is the map of hierarchies of the already resolved items / or null.
	 * @return for each item from the collection, resolve the tracker item which carries the color, and return its color; e.g. for items having a "parent", resolve
	 *         the color of the parent instead.
	 */
	public Map<TrackerItemDto, String> resolveColors(Collection<TrackerItemDto> items, Map<TrackerItemDto, String> alreadyResolvedColors) {
        // When the caller passes a map, new colors are written into that same map and it is
        // returned; it is not copied. Items already in the map are not looked up again.
        Map<TrackerItemDto, String> result = alreadyResolvedColors != null ? alreadyResolvedColors : buildHierarchy(null, items).toColorMap();
        ArrayList<TrackerItemDto> itemsNoColor = new ArrayList<>(items);
        // Items that the hierarchy did not place, for example items with neither a parent nor a
        // grandparent, fall back to their own color, which can be null.
        itemsNoColor.removeAll(result.keySet());
        for (TrackerItemDto item : itemsNoColor) {
            result.put(item, getSelfColor(item));
        }
        return result;
    }

    /** @return the first superior of the specified item, which carries the color. */
	public TrackerItemDto getCategoryParent(TrackerItemDto item) {
        // The hierarchy is built for this one item. The map then gives its nearest ancestor node:
        // the parent, the grandparent, or the uncategorized placeholder.
        Node node = buildHierarchy(null, Collections.singleton(item));
		Map<TrackerItemDto, TrackerItemDto> map = node.toParentMap();
        return map.get(item);
    }

    /** @return the referenced parent tracker item, of type parentTrackerType. */
    public TrackerItemDto getReferencedParent(TrackerItemDto item) {
        try {
            TrackerLayoutLabelDto field = getAncestorField(item, parentTrackerType);
            // Only the first value of the matching reference field is used. Any failure, such as
            // no matching field, an empty list or a missing item, results in null.
            Integer itemId = ((TrackerItemDto) ((List) field.getValue(item)).get(0)).getId();
            return trackerItemDao.findById(itemId);
        }
        catch (Exception ex) {
            // ignored
        }
        return null;
    }

    /** @return the referenced parent tracker item, of type parentTrackerType. And it's not fully loaded. */
    public TrackerItemDto getReferencedNotFullyLoadParent(TrackerItemDto item) {
        try {
            TrackerLayoutLabelDto field = getAncestorField(item, parentTrackerType);
            return (TrackerItemDto) ((List) field.getValue(item)).get(0);
        }
        catch (Exception ex) {
            // ignored
        }
        return null;
    }

    /** @return the referenced "grand"parent tracker item, of type grandParentTrackerType. */
    public TrackerItemDto getReferencedGrandParent(TrackerItemDto item) {
        try {
            TrackerLayoutLabelDto field = getAncestorField(item, grandParentTrackerType);
            Integer itemId = ((TrackerItemDto) ((List) field.getValue(item)).get(0)).getId();
            return trackerItemDao.findById(itemId);
        }
        catch (Exception ex) {
        	// ignored
        }
        return null;
    }

    /** @return the referenced "grand"parent tracker item, of type grandParentTrackerType. And the "grand"parent tracker item is not fully loaded. */
    public TrackerItemDto getReferencedGrandParentNotFullyLoad(TrackerItemDto item) {
        try {
            TrackerLayoutLabelDto field = getAncestorField(item, grandParentTrackerType);
            return (TrackerItemDto) ((List) field.getValue(item)).get(0);
        } catch (Exception ex) {
        	// ignored
        }
        return null;
    }
    
    /**
     * Category hierarchy built from the coloring items of the given releases.
     * <br>
     * {@code Root -> Category grandparent -> {Category parent -> Item}}
     *
     * @param requestLocale for i18n - {code}null{code} if not available
     * @return the root of the category structure
     */
    public Node buildHierarchyFromRelease(final UserDto user, final Locale requestLocale, final List<TrackerItemDto> releases) {
        final Node root = new Node();
        if (releases == null || releases.isEmpty()) {
        	return root;
        }

		final List<TrackerItemDto> coloringItems = plannerDao.getColoringItems(user, releases);
        final HashMap<Integer, Node> nodes = new HashMap<>();
		for (TrackerItemDto item : coloringItems) {
        	if (!item.isFolder()) {
        		final Node currentNode = new Node(item);
        		nodes.put(item.getId(), currentNode);
        	}
        }

        // In this method the uncategorized node is always created, even when it ends up with no
        // children.
        final Node uncategorizedNode = new Node(getUncategorizedItem(requestLocale), root);
        final HashMap<Integer, Node> requirementNodes = new HashMap<>();
        for (Node currentNode : nodes.values()) {
        	
            // user stories go under Uncategorized unless they reference a Requirement (done below)
            Node parent = currentNode.getItem().getTracker().isA(TrackerTypeDto.USERSTORY) ? uncategorizedNode : root;

			if (currentNode.getItem().getTracker().isA(TrackerTypeDto.USERSTORY)) {
            	final TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
            	collector.add(currentNode.getItem());

            	final List<EntityReferenceDto<TrackerItemDto, ?>> references = collector.getReferences();
            	if (references != null) {
            	    for (EntityReferenceDto<TrackerItemDto, ?> reference : references) {
            	        if (EntityCache.TRACKER_ITEM_TYPE.equals(reference.getTo().getTypeId())) {
            	            final VersionReferenceDto to = reference.getTo();
            	            final TrackerItemDto referredItem = (TrackerItemDto) to.getDto();

            	            if (referredItem.getTracker().isA(TrackerTypeDto.REQUIREMENT)) {
            	                // Lookup is by id, so a requirement that is already among the
            	                // coloring items reuses its existing node.
            	                parent = nodes.get(referredItem.getId());
            	                if (parent == null) {
            	                    parent = requirementNodes.get(referredItem.getId());
            	                }
            	                if (parent == null) {
                                    // despite being a Req. it is not among the coloring items, so we create a new node
                                    parent = new Node(referredItem);
                                    requirementNodes.put(referredItem.getId(), parent);
            	                }
            	                // add Req under the root node
            	                root.children.add(parent);
                                // Only the first referenced requirement counts. A user story with
                                // no requirement stays under the uncategorized node.
                                break;
            	            }
            	        }
            	    }
            	}

                // add US to tree
            	parent.children.add(currentNode);
            }

        }
    	return root;
    }

    /**
     * Category hierarchy sorted by relation to the provided set of items.
     * Built from bottom-up navigation like this: item => parent => grand parent.
     * <br>
     * {@code Root -> Category grandparent -> {Category parent -> Item}}
     *
     * @param requestLocale for i18n - {code}null{code} if not available
     * @param items the coloring items taken (task, feature, epics, etc ...)
     * @return the root of the category structure
     */
    public Node buildHierarchy(final Locale requestLocale, Collection<TrackerItemDto> items) {
        Node root = new Node();
        Map<TrackerItemDto, Node> parents = new HashMap<TrackerItemDto, CategoryColoringSupport.Node>();
        Map<TrackerItemDto, Node> grandParents = new HashMap<TrackerItemDto, CategoryColoringSupport.Node>();
        Node uncategorizedNode = null;
        // work on a copy instead of modifying the parameter
        items = new HashSet<TrackerItemDto>(items);
        
        Set<Integer> preLoad = new HashSet<Integer>();
        Set<TrackerItemDto> noParents = new HashSet<TrackerItemDto>();
        // Collect the itemIds to preload the parent
        for (TrackerItemDto item : items) {
            // A user story that has its own color acts as a parent category itself, instead of
            // being listed under the user story it references.
            boolean isItselfColoredAndOfParentType = parentTrackerType.equals(item.getTracker().getType()) && getSelfColor(item) != null;
            
            // This first pass reads only the references without loading them, so all parent ids
            // can be loaded in one batch before the findById calls in the next loop. The same
            // pattern repeats for grandparents further down.
            final TrackerItemDto itemToStore = checkFolder(isItselfColoredAndOfParentType ? item : getReferencedNotFullyLoadParent(item));
            if (itemToStore != null) {
            	preLoad.add(itemToStore.getId());
            }
        }
        EntityCache.getInstance(null).load(EntityCache.TRACKER_ITEM_TYPE, preLoad);
        
        // Collect the parents and at the same time link the items under their parents
        for (TrackerItemDto item : items) {
            // user story special case: colored self gets parent position
            boolean isItselfColoredAndOfParentType = parentTrackerType.equals(item.getTracker().getType()) && getSelfColor(item) != null;
            // Folders are never used as categories; checkFolder turns them into null, and the item
            // is then handled as if it had no parent.
            final TrackerItemDto itemToStore = checkFolder(isItselfColoredAndOfParentType ? item : getReferencedParent(item));
            if (itemToStore != null) {
                Node parentNode;
                if (parents.containsKey(itemToStore)) {
                    parentNode = parents.get(itemToStore);
                } else {
                    parentNode = new Node(itemToStore);
                    parents.put(itemToStore, parentNode);
                }
                if (!isItselfColoredAndOfParentType) {
                    // link this category item with its parent, if it's different from its parent
                    new Node(item, parentNode, true);
                }
            } else {
            	noParents.add(item);
            }
        }

        // The preload set is cleared and reused for the grandparent ids.
        preLoad.clear();
        // Collect the grand parent id for preload
        for (TrackerItemDto parent : parents.keySet()) {
        	final TrackerItemDto grandParent = getReferencedGrandParentNotFullyLoad(parent);
        	if (grandParent != null) {
        		preLoad.add(grandParent.getId());
        	}
        }
        EntityCache.getInstance(null).load(EntityCache.TRACKER_ITEM_TYPE, preLoad);
        
        // for each parent, locate grand-parents and attach all parents
        for (TrackerItemDto parent : parents.keySet()) {
            Node parentNode = parents.get(parent);
            final TrackerItemDto grandParent = checkFolder(getReferencedGrandParent(parent));
            Node gpNode;
            if (grandParent != null) {
                if (grandParents.containsKey(grandParent)) {
                    gpNode = grandParents.get(grandParent);
                } else {
                    gpNode = new Node(grandParent, root);
                    grandParents.put(grandParent, gpNode);
                }
            } else {
                // The uncategorized node is created only when some parent has no grandparent.
                // Because of that, an empty input gives a root with no children.
                if (uncategorizedNode == null) {
                    uncategorizedNode = new Node(getUncategorizedItem(requestLocale), root);
                }
                gpNode = uncategorizedNode;
            }
            gpNode.getChildren().add(parentNode);
            // Parent nodes are created without a parent, so the back-link is set here by hand.
            // Adding to the children set alone would not set it.
            parentNode.setParent(gpNode);
            
        }
        preLoad.clear();
        // Collect the grand parent id for preload
        for (TrackerItemDto item : noParents) {
        	final TrackerItemDto grandParent = checkFolder(getReferencedGrandParentNotFullyLoad(item));
            if (grandParent != null) {
                preLoad.add(grandParent.getId());
            }        	
        }
        EntityCache.getInstance(null).load(EntityCache.TRACKER_ITEM_TYPE, preLoad);
        
        // Items with no parent attach straight to a grandparent when they have one. If they have
        // none, they are not added to the tree at all, and resolveColors then falls back to their
        // own color.
        for (TrackerItemDto item : noParents) {
        	final TrackerItemDto grandParent = checkFolder(getReferencedGrandParent(item));
            if (grandParent != null) {
                Node gpNode;
                if (grandParents.containsKey(grandParent)) {
                    gpNode = grandParents.get(grandParent);
                } else {
                    gpNode = new Node(grandParent, root);
                    grandParents.put(grandParent, gpNode);
                }
                new Node(item, gpNode, true);
            }
        }
        
        return root;
    }

	private TrackerItemDto checkFolder(final TrackerItemDto item) {
		if (item == null) {
			return null;
		}
		return item.isFolder() ? null : item;
	}
    
    /** @return true if candidate is in the specified item's color category hierarchy (or equal to the specified item), false otherwise. */
    public boolean isRelated(TrackerItemDto item, TrackerItemDto candidate) {
        if (item != null && item.equals(candidate)) {
            return true;
        }
        // candidate must not be null, because its tracker is read here. A null item is allowed:
        // the ancestor lookups below then return null.
        boolean isParentType = parentTrackerType.equals(candidate.getTracker().getType());
        boolean isGrandParentType = grandParentTrackerType.equals(candidate.getTracker().getType());
        TrackerItemDto parent = getReferencedParent(item);
        boolean isParent = candidate.equals(parent);
        // This handles both the item's direct grandparent reference and the grandparent reached
        // through its parent.
        boolean isGrandParent = candidate.equals(getReferencedGrandParent(item)) || candidate.equals(getReferencedGrandParent(parent));
        return (isParentType && isParent) || (isGrandParentType && isGrandParent);
    }

    /** @return The first field of the item's tracker, which holds a color. Used to get the self-color of an item. */
    public TrackerLayoutLabelDto getColorField(TrackerItemDto item) throws Exception {
        return getField(item, new Predicate<TrackerLayoutLabelDto>() {
            @Override
            public boolean apply(@Nullable TrackerLayoutLabelDto field) {
                return field != null && field.isColorField();
            }
        });
    }

    private TrackerItemDto getUncategorizedItem(Locale requestLocale) {
        TrackerItemDto item = new TrackerItemDto();
        item.setId(UNCATEGORIZED_ID);
        String name = "(User stories)";
        // Without a MessageSource or a locale, the fixed fallback label is used.
        if (messageSource != null && requestLocale != null) {
            name = "(" + messageSource.getMessage("planner.colorCategories.noParentCategory", null, requestLocale) + ")";
        }
        item.setName(name);
        return item;
    }

	private TrackerLayoutLabelDto getAncestorField(final TrackerItemDto item,
			final TrackerTypeDto trackerType) throws Exception {
        return getField(item, new Predicate<TrackerLayoutLabelDto>() {
            @Override
            public boolean apply(@Nullable TrackerLayoutLabelDto field) {
            	// A field matches only when its current value for this item holds a tracker item
            	// of the wanted tracker type. So the chosen field depends on the item, not just
            	// the tracker.
            	if (field != null && field.isDynamicChoice()) {
            		Object value = field.getValue(item);
                    if (value != null && value instanceof List) {
                        @SuppressWarnings("unchecked")
						List<ReferableDto> values = (List<ReferableDto>) value;
                        for (Object referredItem : values) {
                            if (referredItem instanceof TrackerItemDto) {
                                TrackerItemDto candidate = (TrackerItemDto) referredItem;
                                TrackerDto tracker = candidate.getTracker();
                                if (tracker != null && trackerType.equals(tracker.getType())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    private TrackerLayoutLabelDto getField(TrackerItemDto item, Predicate<TrackerLayoutLabelDto> predicate) throws Exception {
        Integer trackerId = item.getTracker().getId();
        TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
        for (TrackerLayoutLabelDto field : layout.getFields()) {
        	if (predicate.apply(field)) {
                return field;
            }
        }
        // Callers rely on this exception to mean "no such field" and turn it into null.
        throw new Exception("Could not find appropriate field on tracker " + trackerId.toString());
    }

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	/**
     * Holder for the hierarchical structure built from category-colored tracker items.
     */
    public final class Node implements Comparable<Node> {

        private TrackerItemDto item;
        private Node parent;
        // Note: this is set so the order is fixed for the peers (children)
        private SortedSet<Node> children;
		private boolean leafNode;

		public Node() {
			this(null, null, Collections.<Node> emptyList(), false);
		}

		public Node(TrackerItemDto item, Node parent, Collection<Node> children) {
			this(item, parent, children, false);
		}

		public Node(TrackerItemDto item, Node parent) {
			this(item, parent, Collections.<Node> emptyList(), false);
		}

		public Node(TrackerItemDto item, Node parent, boolean leafNode) {
			this(item, parent, Collections.<Node> emptyList(), leafNode);
		}

		public Node(TrackerItemDto item) {
			this(item, null, Collections.<Node> emptyList(), false);
		}

        private Node(TrackerItemDto item, Node parent, Collection<Node> children, boolean leafNode) {
            this.item = item;
            this.parent = parent;
            // Children sit in a TreeSet ordered by compareTo, so two siblings that compare as 0
            // collapse into one; compareTo returns 0 only for the same name and id, or for two
            // uncategorized nodes.
            this.children = new TreeSet<Node>(children);
        	this.leafNode = leafNode;
            if (this.parent != null) {
                // A node registers itself with its parent while it is being built. The child's
                // item must already be set here, because TreeSet.add calls compareTo on it.
                this.parent.children.add(this);
            }
        }

        public TrackerItemDto getItem() {
            return item;
        }

        public Node getParent() {
            return parent;
        }

        public Collection<Node> getChildren() {
            return children;
        }

		public void setItem(TrackerItemDto item) {
			this.item = item;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}

		public void setChildren(Collection<Node> children) {
			this.children = new TreeSet<Node>(children);
		}

		public boolean isLeafNode() {
			return leafNode;
		}

		public void setLeafNode(boolean leafNode) {
			this.leafNode = leafNode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Node)) {
				return false;
			}
			Node node = (Node) o;
			// This dereferences item, so calling equals on the root node (null item) throws a
			// NullPointerException. hashCode has the same rule.
			return item.equals(node.item) && item.getId().equals(node.item.getId());
		}

		@Override
		public int hashCode() {
			return item.hashCode();
		}

        /**
         * Transform this into an HTML tree markup.
         */
        public String renderToHtml() {
            return renderToHtml(0);
        }

        /** @return The hexadecimal color of this categories set, or the first color in the ancestor list, if not specified. */
        public String getColor() {
            String color = item != null ? getSelfColor(item) : null;
            if (color == null) {
                // getSelfColor swallows the failure when the parent lookup returns null, so the
                // chain falls through to the grandparent. The result is never null; it is "" when
                // no color is found.
                color = getSelfColor(getReferencedParent(item));
            }
            if (color == null) {
                color = getSelfColor(getReferencedGrandParent(item));
            }
            return StringUtils.trimToEmpty(color);
        }

        /** @return a map of item -> hexadecimal color of the items inside this tree, or inheriting the color from the nearest ancestor */
        public Map<TrackerItemDto, String> toColorMap() {
            Map<TrackerItemDto, String> result = new HashMap<TrackerItemDto, String>();
            if (item != null) {
                result.put(item, getColor());
            }
            for (Node child : children) {
                result.putAll(child.toColorMap());
            }
            return result;
        }

        /** @return a map of item -> the closest ancestor item in this tree */
		public Map<TrackerItemDto, TrackerItemDto> toParentMap() {
		    Map<TrackerItemDto, TrackerItemDto> result = new HashMap<TrackerItemDto, TrackerItemDto>();
            if (item != null) {
				// Every node that holds an item is expected to have a parent. A node made with new
				// Node(item) and never attached has a null parent, and this line then throws a
				// NullPointerException. In buildHierarchyFromRelease, attachment goes through
				// children.add and parent is never set, so toParentMap fails on that tree.
				result.put(item, getParent().getItem());
            }
            for (Node child : children) {
                result.putAll(child.toParentMap());
            }
            return result;
        }

        /**
         * @return the nodes marked as ancestor (but eliminates non-colored items from the result) in task hierarchies.
         */
		public Set<TrackerItemDto> getColoredAncestors() {
			Set<TrackerItemDto> result = new HashSet<TrackerItemDto>();
			if (item != null && !leafNode) {
				// it's an ancestor item, and has some color set
				if (StringUtils.trimToNull(getColor()) != null) {
					result.add(item);
				}
			}
			for (Node child : children) {
				result.addAll(child.getColoredAncestors());
			}
			return result;
		}

		/**
         * @return the number of nodes, which has items marked as ancestor in task hierarchies.
         */
		public int countAncestorItems() {
			int result = 0;
			if (item != null) {
				if (!leafNode) {
					// it's an ancestor item
					++result;
				}
			}
			for (Node child : children) {
				result += child.countAncestorItems();
			}
		    return result;
		}

        private String renderToHtml(int level) {
            if (item == null && children.isEmpty()) {
                return "";
            }
            StringBuilder result = new StringBuilder();
			// Leaf nodes produce no markup, and neither do their children.
			if (!leafNode) {
				if (item != null) {
					String color;
					boolean dark;
					try {
						color = getSelfColor(item);
						// A missing or unparsable color is expected to throw here. The node is
						// then rendered without a color instead of failing the whole tree.
						dark = new Color(color).isDark();
					} catch (RuntimeException ex) {
						color = null;
						dark = false;
					}
					result.append("<li class=\"").append(color != null ? "colored " : "").append(dark ? "dark " : "")
							.append("level-").append(Integer.toString(level)).append(" ui-droppable relation")
							.append("\"").append(" data-id=\"").append(item.getId());
					if (item.getTracker() != null) {
						result.append("\"").append(" data-tracker-id=\"").append(item.getTracker().getId());
					}
					result.append("\"");
					if (color != null) {
						result.append(" style=\"background-color: ").append(StringEscapeUtils.escapeHtml(color)).append("\"");
					}
					result.append(">");
					// for user stories, add a dropdown for planning
					if (level == 2) {
						result.append("<span class=\"simpleDropdownMenu\"><span class=\"menuArrowDown\"></span></span>");
					}
					result.append("<span title=\"").append(StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(item.getName()))).append("\" class=\"item-name\">")
							.append(StringEscapeUtils.escapeHtml(item.getName())).append("</span>");
					result.append("<span class=\"context-menu-anchor\"></span>");
					result.append("</li>");
				}
				if (!children.isEmpty()) {
					for (Node child : children) {
						result.append(child.renderToHtml(level + 1));
					}
				}
			}
            return result.toString();
        }

        @Override
        public int compareTo(Node o) {
            if (o == this) {
                return 0;
            }
            // The root node has a null item, so it must never be compared; calling compareTo on it
            // throws a NullPointerException. Nodes are only ever added as children, and the root
            // is never a child.
            boolean isThisUncategorized = getItem().getId().equals(UNCATEGORIZED_ID);
            boolean isOtherUncategorized = o.getItem().getId().equals(UNCATEGORIZED_ID);
            if (isThisUncategorized && isOtherUncategorized) {
                return 0;
            } else if (isThisUncategorized) {
                // The uncategorized node always sorts after every named sibling, so it is the last
                // swimlane.
                return 1;
            } else if (isOtherUncategorized) {
                return -1;
            } else {
                String thisName = getItem().getName();
                String otherName = o.getItem().getName();
                // This reference check covers the case where both names are null. Two different
                // names that both equal null return 0 here, and the TreeSet keeps only one of
                // those siblings.
                if (thisName == otherName) {
                    return 0;
                }
                if (thisName == null) {
                    return -1;
                }
                if (otherName == null) {
                    return 1;
                }
                // Names that are equal ignoring case fall back to comparing ids. Without this,
                // items such as "Epic" and "epic" would compare as equal and one would be dropped
                // from the TreeSet.
                if (getItem().getName().equalsIgnoreCase(o.getItem().getName())) {
                    return getItem().getId().compareTo(o.getItem().getId());
                }
                return getItem().getName().compareToIgnoreCase(o.getItem().getName());
            }
        }
    }
}

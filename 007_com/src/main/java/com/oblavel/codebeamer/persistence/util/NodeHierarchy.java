package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.NodeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.collections.Predicate;

/**
 * Map of {@link Node}, indexed by the node ID. The structure defined by the parent/child relationship
 * and provides facility for traversal along these relationships. For faster reference the structure
 * may be set up by calling the {@link #setup()} method.
 */
public class NodeHierarchy extends HashMap<Integer, NodeDto> {
	/**
	 * Hierarchical node of {@link NodeDto}.
	 */
	public class Node extends NodeDto {
		/**
		 * Path to the root Node. This list also contains <code>this</code> Node all the way to the root.
		 */
		private volatile List<Node> path = null;
		
		/**
		 * The Nodes underneath this Node.
		 */
		private List<Node> children = null;
		
		/**
		 * Constructs a new Node object.
		 */
		public Node(NodeDto obj) {
			super(obj);
		}
		
		/**
		 * Uneditable operation.
		 */
		public void setId(Integer id) {
			throw new UnsupportedOperationException(Node.class.getSimpleName() + ".setId() not allowed");
		}
		
		/**
		 * Uneditable operation.
		 */
		public void setParentId(Integer parentId) {
			throw new UnsupportedOperationException(Node.class.getSimpleName() + ".setParentId() not allowed");
		}
		
		/**
		 * Uneditable operation.
		 */
		public void setProjectId(Integer projectId) {
			throw new UnsupportedOperationException(Node.class.getSimpleName() + ".setProjectId() not allowed");
		}
		
		/**
		 * Returns the parent Node of this Node.
		 *  
		 * @return the parent Node of this Node.
		 */
		public Node getParent() {
			return getNode(getParentId());
		}
		
		/**
		 * Returns the level of this Node. The root node has level 1.
		 * 
		 * @return the level of this Node. The root node has level 1.
		 */
		public int getLevel() {
			return getPath().size();
		}
		
		/**
		 * Returns the Nodes between the {@link #getRoot() root} Node and <code>this</code> Node,
		 * starting with this Node.
		 * 
		 * @return the Nodes between the {@link #getRoot() root} Node and <code>this</code> Node, starting with this Node.
		 */
		public List<Node> getPath() {
			if (path == null) {
				// The path is computed lazily with double-checked locking. It is cached for the
				// life of the node, so parent links must be final before getPath() is first
				// called.
				synchronized (this) {
					if (path == null) {
						// A node with a parent walks up through getParent() until a parent ID is
						// not found in this map. A parent that is missing from the map therefore
						// ends the path early, and the level is counted from there.
						List<Node> result;
						if (getParentId() != null) {
							result = new ArrayList<Node>();
							// The path is built from this node upwards, so index 0 is this node
							// and the last element is the root. For example, a grandchild gives
							// [grandchild, child, root] and has level 3.
							for (Node node = this; node != null; node = node.getParent()) {
								result.add(node);
							}
						} else {
							result = PersistenceUtils.createSingleItemList(this);
						}
						path = Collections.unmodifiableList(result);
					}
				}
			}
			return path;
		}
		
		/**
		 * Returns the root Node of this Node.
		 * 
		 * @return the root Node of this Node.
		 */
		public Node getRoot() {
			List<Node> branch = getPath();
			return branch.get(branch.size() - 1);
		}
		
		/**
		 * Returns <code>true</code> if this Node has a children, i.e. Nodes underneath this Node.
		 * 
		 * @return <code>true</code> if this Node has a children, i.e. Nodes underneath this Node.
		 */
		public boolean hasChildren() {
			return (children != null) && !children.isEmpty();
		}
		
		/**
		 * Returns the children of this Node.
		 * 
		 * @see #descendantEnumerator()
		 * @see #getDescendants(boolean)
		 * @return the immediate children of this Node.
		 */
		public Collection<Node> getChildren() {
			if (children == null) {
				children = Collections.emptyList();
			}
			else if (children instanceof ArrayList<?>) {
				children = Collections.unmodifiableList(children);
			}
			return children;
		}
		
		/**
		 * Returns a list of the child/descendant Nodes of this Node in their Enumeration sequence order.
		 * If the list of children/descendants is not needed for long, use {@link #descendantEnumerator()} instead.
		 * 
		 * @param includingThis if <code>true</code> then this Node it also added to the list.
		 * @return the list of descendant Nodes, preceded by <code>this</code> Node if <code>includingThis</code> is <code>true</code>.
		 * @see #getChildren()
		 * @see #descendantEnumerator()
		 */
		public List<Node> getDescendants(boolean includingThis) {
			if (hasChildren()) {
				List<Node> descendants = new ArrayList<Node>();
				if (includingThis) {
					descendants.add(this);
				}
				for (Enumerator it = descendantEnumerator(); it.hasMoreElements();) {
					descendants.add(it.nextElement());
				}
				return descendants;
			}
			return (includingThis ? PersistenceUtils.createSingleItemList(this) : Collections.<Node>emptyList());
		}
		
		/**
		 * The pseudo-enumerator version of {@link #getDescendants(boolean)}.
		 * 
		 * @return enumerator about the Nodes in the same sequence as they are in {@link #getDescendants(boolean)}.
		 */
		public Enumerator descendantEnumerator() {
			return new NodeEnumerator(this);
		}
		
		/**
		 * Visits <code>this</code> Node and each of its ancestors up to the {@link #getRoot() root}.
		 * 
		 * @param visitor the {@link Visitor} object to visit each (ancestor) Node.
		 */
		public void traverseUp(Visitor visitor) {
			if (visitor != null) {
				for (Iterator<Node> it = getPath().iterator(); it.hasNext();) {
					if (visitor.visit(it.next()) == Visitor.ABANDON_TRAVERSAL) {
						break;
					}
				}
			}
		}
		
		/**
		 * Visits <code>this</code> Node and/or each descendant of the Node in depth-first fashion.
		 * 
		 * @param visitor the {@link Visitor} object to visit each Node.
		 * @param includingThis whether to visit <code>this</code> Node too.
		 */
		public void traverseDown(Visitor visitor, boolean includingThis) {
			if (visitor != null) {
				// Any result other than CONTINUE_TRAVERSAL from visiting this node ends the walk,
				// so SKIP_DESCENDANTS on the start node skips the whole subtree.
				if (includingThis && (visitor.visit(this) != Visitor.CONTINUE_TRAVERSAL)) {
					return;
				}
				if (hasChildren()) {
					for (Enumerator it = descendantEnumerator(); it.hasMoreElements();) {
						Node node = it.nextElement();
						switch (visitor.visit(node)) {
							case Visitor.ABANDON_TRAVERSAL:
								return;
							case Visitor.SKIP_DESCENDANTS:
								// Skipping takes effect on the next nextElement() call, which
								// moves to a sibling instead of descending into the node just
								// returned.
								it.skipSubtree();
								break;
							default:
								break;
						}
					}
				}
			}
		}
		
		/**
		 * Adds a child to this Node.
		 * <p>If {@link #getChildSorter()} is set, then the list of children is sorted against it.</p>
		 *  
		 * @param child the child to add.
		 */
		protected void addChild(Node child) {
			if (child != null) {
				if (children == null) {
					children = new ArrayList<Node>();
				}
				children.add(child);
				// Sorting happens on every insertion once there are two or more children, so the
				// list stays ordered by the hierarchy's child sorter. That sorter has to be set
				// before setup() runs.
				if ((children.size() > 1) && (getChildSorter() != null)) {
					Collections.sort(children, getChildSorter());
				}
			}
		}
	} //Node
	
	/**
	 * Maps DTOs to their IDs.
	 */
	public interface IdMapper {
		/**
		 * Returns the unique ID of the DTO.
		 * 
		 * @param obj the DTO to get the ID of.
		 * @return the ID of the DTO, or <code>null</code> if it has none.
		 */
		public Integer getId(NodeDto obj);
	}
	
	/**
	 * Generic {@link IdMapper} implementation that returns the <code>ID</code> field of {@link NodeDto} objects.
	 */
	public static class NodeIdMapper implements IdMapper {
		/**
		 * Returns the <code>ID</code> of the DTO.
		 * 
		 * @param obj the DTO to get the <code>ID</code> of.
		 * @return the <code>ID</code> of <code>obj</code>, or <code>null</code> if <code>obj</code> is <code>null</code> or has no <code>ID</code> assigned yet.
		 */
		public Integer getId(NodeDto obj) {
			return (obj != null) ? obj.getId() : null;
		}
	}
	
	/**
	 * Simple interface for walking through the the Nodes during a tree traversal.
	 */
	public interface Visitor {
		/**
		 * Flag value to continue traversal.
		 */
		public static final int CONTINUE_TRAVERSAL = 0;
		
		/**
		 * Flag value to completely stop the traversal.
		 */
		public static final int ABANDON_TRAVERSAL = 1;
		
		/**
		 * Flag value to continue traversal, but skip the current Node descendant trees to be traversd.
		 */
		public static final int SKIP_DESCENDANTS = 2;
		
		/**
		 * The Node that is being visited in the tree.
		 * 
		 * @param node the current Node in traversal.
		 * @return {@link #CONTINUE_TRAVERSAL} to continue the traversal, <br/>{@link #ABANDON_TRAVERSAL} to stop traversal completely, <br/>or {@link #SKIP_DESCENDANTS}
		 * to continue traversal, but skip the current Node descendant trees.
		 * @see #CONTINUE_TRAVERSAL
		 * @see #ABANDON_TRAVERSAL
		 * @see #SKIP_DESCENDANTS
		 */
		public int visit(Node node);
	}
	
	/**
	 * Enumerator of the children/descendant Nodes.
	 * 
	 * @see Node#descendantEnumerator()
	 */
	public interface Enumerator extends Enumeration<Node> {
		/**
		 * Skips the current Node and its children/descendants, so they not part of the {@link #nextElement() next} Node to be returned.
		 * 
		 * @see #nextElement()
		 */
		public void skipSubtree();
	}
	
	/**
	 * Default implementation of {@link Enumerator}.
	 */
	public static class NodeEnumerator implements Enumerator {
		/**
		 * This is a stack of child iterators, one for each level below the start node. The top
		 * iterator is the level of the node returned last.
		 */
		private List<Iterator<Node>> path = new ArrayList<Iterator<Node>>();
		private Node last = null;
		private boolean skip = false;
		
		/**
		 * Constructs the Enumerator to use in {@link Node#descendantEnumerator()}.
		 * 
		 * @param node the Node used in the enumeration of its children/descendants.
		 */
		public NodeEnumerator(Node node) {
			last = node;
		}
		
		/**
		 * @see Enumerator#skipSubtree()
		 */
		public void skipSubtree() {
			skip = true;
		}
		
		/**
		 * Returns <code>true</code> if there is at least one Node left to enumerate.
		 * 
		 * @see Enumeration#hasMoreElements()
		 */
		public boolean hasMoreElements() {
			if (last != null) {
				// If the last node has children, the next element is its first child (pre-order
				// depth first). Otherwise the stack is unwound to the nearest level that still has
				// siblings.
				if (!skip && last.hasChildren()) {
					return true;
				}
				for (int i = path.size() - 1; i >= 0; i--) {
					if (path.get(i).hasNext()) {
						return true;
					}
					// Exhausted iterators are popped here too, so hasMoreElements() changes the
					// state while keeping the result of nextElement() the same.
					path.remove(i);
				}
			}
			return false;
		}
		
		/**
		 * Returns the next {@link Node} of the enumeration.
		 * 
		 * @throws NoSuchElementException if no Node is available in the queue.
		 * @see Enumeration#nextElement()
		 */
		public Node nextElement() {
			if (last != null) {
				if (!skip && last.hasChildren()) {
					Iterator<Node> it = last.getChildren().iterator();
					path.add(it);
					last = it.next();
				}
				else {
					last = null;
					// This loop pops exhausted levels until an iterator yields a sibling. If the
					// stack empties, last stays null and NoSuchElementException is thrown below.
					for (int i = path.size() - 1; (i >= 0) && (last == null); i--) {
						Iterator<Node> it = path.get(i);
						if (it.hasNext()) {
							last = it.next();
						}
						else {
							path.remove(i);
						}
					}
				}
			}
			// The skip flag covers only the single step that follows skipSubtree().
			skip = false;
			if (last == null) {
				throw new NoSuchElementException();
			}
			return last;
		}
	} //NodeEnumerator
	
	/**
	 * The {@link IdMapper} to use when calculating the ID of a DTO.
	 */
	private IdMapper idMapper;
	
	/**
	 * The sorter of {@link List}s of children {@link Node}s of parent Nodes.
	 */
	private Comparator<? super Node> childSorter;
	
	/**
	 * Constructs a new NodeHierarchy object.
	 */
	public NodeHierarchy() {
		this(null);
	}
	
	/**
	 * Constructs a new NodeHierarchy object.
	 * 
	 * @param idMapper the {@link IdMapper} to use.
	 */
	public NodeHierarchy(IdMapper idMapper) {
		setIdMapper(idMapper);
	}
	
	/**
	 * Constructs a new NodeHierarchy object.
	 * 
	 * @param initialCapacity the initial capacity of the underlying {@link HashMap}.
	 */
	public NodeHierarchy(int initialCapacity) {
		this(initialCapacity, null);
	}
	
	/**
	 * Constructs a new NodeHierarchy object.
	 * 
	 * @param initialCapacity the initial capacity of the underlying {@link HashMap}.
	 * @param idMapper the {@link IdMapper} to use.
	 */
	public NodeHierarchy(int initialCapacity, IdMapper idMapper) {
		super(initialCapacity);
		setIdMapper(idMapper);
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param base the Map to copy.
	 * @param idMapper the {@link IdMapper} to use.
	 */
	public NodeHierarchy(NodeHierarchy base, IdMapper idMapper) {
		super((base != null) ? base.size() : 16);
		setIdMapper(idMapper);
		if ((base != null) && !base.isEmpty()) {
			for (Iterator<NodeDto> it = base.values().iterator(); it.hasNext();) {
				// Values are re-put with a null key so that this hierarchy's IdMapper, which may
				// differ from the one in base, computes the keys. The same Node objects are shared
				// with base, children lists included.
				put(null, it.next());
			}
		}
	}
	
	/**
	 * Sets the {@link IdMapper} to use to the specified value. Use <code>null</code> to to use the default
	 * {@link NodeIdMapper}.
	 * 
	 * @param idMapper the {@link IdMapper} to use.
	 */
	protected void setIdMapper(IdMapper idMapper) {
		this.idMapper = (idMapper != null) ? idMapper : new NodeIdMapper();
	}
	
	/**
	 * Returns the {@link IdMapper} set to use with {@link #put(Integer, NodeDto)} operations.
	 * 
	 * @return the {@link IdMapper} set to use with {@link #put(Integer, NodeDto)} operations.
	 * @see #setIdMapper(IdMapper)
	 */
	public IdMapper getIdMapper() {
		return idMapper;
	}
	
	/**
	 * Returns the {@link Comparator} to sort each list of children against in {@link #setup()}. By default
	 * it is <code>null</code>, i.e. no sorting.
	 * 
	 * @return the sorter to sort children against when the hierarchy is set up.
	 */
	public Comparator<? super Node> getChildSorter() {
		return childSorter;
	}
	
	/**
	 * Sets the {@link Comparator} to sort each list of children against in {@link #setup()}.
	 * 
	 * @param sorter the sorter to sort children against when the hierarchy is set up.
	 */
	protected void setChildSorter(Comparator<? super Node> sorter) {
		this.childSorter = sorter;
	}
	
	/**
	 * Puts a new Node to this hierarchy/map. The {@link IdMapper} set for <code>this</code> hierarchy
	 * will be used to calculate the key of the node. Values that are not {@link Node}s or have no ID are ignored.
	 * 
	 * @param key the key is not used.
	 * @param value the Node to add.
	 * @return the previous value stored under the calculated key, or <code>null</code>.
	 */
	@Override
	public NodeDto put(Integer key, NodeDto value) {
		// The key argument is overwritten by the ID from the IdMapper, so callers can pass null;
		// plain NodeDto values and values without an ID are dropped, and null is returned as if
		// nothing was there before.
		if ((value instanceof Node) && ((key = idMapper.getId(value)) != null)) {
			return super.put(key, value);
		}
		return null;
	}
	
	/**
	 * Adds the specified Node to this Map. Unlike {@link #put(Integer, NodeDto) put()}, however,
	 * it returns the ID of the node.
	 * 
	 * @param node the Node to add.
	 * @return the ID of the Node, or <code>null</code> if it has none (in which case it was not added).
	 * @see #put(Integer, NodeDto)
	 */
	public Integer add(Node node) {
		put(null, node);
		return idMapper.getId(node);
	}
	
	/**
	 * Returns the Node with the specified ID.
	 */
	public Node getNode(Integer id) {
		return (id != null) ? (Node) get(id) : null;
	}
	
	/**
	 * Returns the Node with the specified DTO's ID.
	 */
	public Node getNode(IdentifiableDto obj) {
		return (obj != null) ? getNode(obj.getId()) : null;
	}
	
	/**
	 * Returns the Node with the specified DTO's ID.
	 */
	public Node getNode(NodeDto obj) {
		return getNode(idMapper.getId(obj));
	}
	
	/**
	 * Sets up the hierarchy structure by adding each {@link Node} to the children of its parent Node.
	 * It should be called once after all Nodes have been added into the map.
	 * <p>
	 * Each child item in {@link Node#getChildren() Node.children} is sorted against {@link #getChildSorter()},
	 * if one is set.
	 * </p>
	 */
	protected void setup() {
		if (!isEmpty()) {
			for (Iterator<NodeDto> it = values().iterator(); it.hasNext();) {
				// This cast assumes every value is a Node, which put() enforces. Calling setup()
				// twice would add each child to its parent a second time.
				Node node = (Node) it.next();
				Node parent = node.getParent();
				if (parent != null) {
					parent.addChild(node);
				}
			}
		}
	}
	
	/**
	 * Deletes the content.
	 * 
	 * @see java.util.AbstractMap#clear()
	 */
	@Override
	public void clear() {
		super.clear();
	}
	
	/**
	 * Calls {@link #clear()} to release the contained Nodes.
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}
	
	public static class IdPredicate implements Predicate {
		private Collection<Integer> ids;
		
		public IdPredicate(Collection<Integer> ids) {
			this.ids = ids;
		}
		
		public Integer getId(Object obj) {
			return (obj instanceof IdentifiableDto) ? ((IdentifiableDto) obj).getId() : ((obj instanceof Integer) ? (Integer) obj : null);
		}
		
		public boolean evaluate(Object object) {
			if (ids != null) {
				Integer id = getId(object);
				return (id != null) && ids.contains(id);
			}
			// With no ID collection set, every object passes.
			return true;
		}
	}
	
	public static class ProjectIdPredicate extends IdPredicate {
		public ProjectIdPredicate(Collection<Integer> ids) {
			super(ids);
		}
		
		@Override
		public Integer getId(Object obj) {
			// Nodes and projects are excluded here so that they fall through to their own ID rules
			// below, even if they also implement ProjectAwareDto.
			if (obj instanceof ProjectAwareDto && !(obj instanceof NodeDto) && !(obj instanceof ProjectDto)) {
				ProjectDto proj = ((ProjectAwareDto) obj).getProject();
				return (proj != null) ? proj.getId() : null;
			}
			return (obj instanceof NodeDto) ?
				((NodeDto) obj).getProjectId() : ((obj instanceof ProjectDto) ?
				((ProjectDto) obj).getId() : ((obj instanceof Integer) ? (Integer) obj : null));
		}
	}
	
	public static class IdCollector extends ArrayList<Integer> implements Visitor, Predicate {
		/**
		 * Default constructor
		 */
		public IdCollector() {
		}
		
		public IdCollector(int initialCapacity) {
			super(initialCapacity);
		}
		
		public IdCollector(Collection<?> c) {
			super((c != null) ? c.size() : 10);
			addAll(c);
		}
		
		@Override
		public boolean addAll(Collection c) {
			boolean changed = false;
			if ((c != null) && !c.isEmpty()) {
				ensureCapacity(size() + c.size());
				for (Object obj : c) {
					boolean added = addId(obj);
					if (!changed && added) {
						changed = true;
					}
				}
			}
			return changed;
		}
		
		public boolean addId(Object obj) {
			return add(getId(obj));
		}
		
		@Override
		public boolean add(Integer id) {
			// Null IDs and duplicates are rejected, so the list acts as an ordered set. contains()
			// is a linear scan, so adding n IDs costs O(n²).
			return ((id != null) && !contains(id)) ? super.add(id) : false;
		}
		
		@Override
		public int visit(Node node) {
			addId(node);
			return Visitor.CONTINUE_TRAVERSAL;
		}
		
		public boolean evaluate(Object object) {
			Integer objId = getId(object);
			return (objId != null) && contains(objId);
		}
		
		public Integer getId(Object obj) {
			return (obj instanceof IdentifiableDto) ? ((IdentifiableDto) obj).getId() : ((obj instanceof Integer) ? (Integer) obj : null);
		}
	}
	
	public static class NodeIdCollector extends IdCollector {
		public NodeIdCollector() {
		}
		
		public NodeIdCollector(int initialCapacity) {
			super(initialCapacity);
		}
		
		public NodeIdCollector(Collection<?> c) {
			super(c);
		}
		
		@Override
		public Integer getId(Object obj) {
			return (obj instanceof NodeDto) ? ((NodeDto) obj).getId() : ((obj instanceof Integer) ? (Integer) obj : null);
		}
	}
	
	public static class ProjectIdCollector extends IdCollector {
		public ProjectIdCollector() {
		}
		
		public ProjectIdCollector(int initialCapacity) {
			super(initialCapacity);
		}
		
		public ProjectIdCollector(Collection<?> c) {
			super(c);
		}
		
		@Override
		public Integer getId(Object obj) {
			if (obj == null) {
				return null;
			}
			if (obj instanceof NodeDto) {
				return ((NodeDto) obj).getProjectId();
			}
			if (obj instanceof ProjectDto) {
				return ((ProjectDto) obj).getId();
			}
			if (obj instanceof ProjectAwareDto) {
				ProjectDto proj = ((ProjectAwareDto) obj).getProject();
				return (proj != null) ? proj.getId() : null;
			}
			// References are unwrapped recursively and take the project ID of the DTO they refer
			// to.
			return (obj instanceof ReferenceDto) ? getId(((ReferenceDto) obj).getDto())
					: ((obj instanceof Integer) ? (Integer) obj : null);
		}
	}
	
	public static class NodeLevelComparator implements Comparator<Object> {
		private NodeHierarchy hierarchy;
		
		public NodeLevelComparator(NodeHierarchy hierarchy) {
			this.hierarchy = hierarchy;
		}
		
		/*
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object n1, Object n2) {
			// Objects that are not found in the hierarchy count as level 0 and sort before roots,
			// which are level 1.
			return (getLevel(n1) - getLevel(n2));
		}
		
		protected int getLevel(Object obj) {
			Node node = null;
			if (obj instanceof Node) {
				node = (Node) obj;
			}
			else if (obj instanceof IdentifiableDto) {
				node = hierarchy.getNode((IdentifiableDto) obj);
			}
			else if (obj instanceof Integer) {
				node = hierarchy.getNode((Integer) obj);
			}
			return (node != null) ? node.getLevel() : 0;
		}
	}
}

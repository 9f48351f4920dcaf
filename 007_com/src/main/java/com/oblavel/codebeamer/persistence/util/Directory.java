package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * An object-graph representing the directory hierarchy
 *
 */
public class Directory {

    public static final Logger logger = Logger.getLogger(Directory.class);

	/**
	 * Orders directories by name and deleted status and eventually
	 * by artifact-id descending
	 *
	 */
	public static class Comparator implements java.util.Comparator<DirectoryDto> {

		@Override
		public int compare(DirectoryDto dir1, DirectoryDto dir2) {
			// Ordering: name first, then non-deleted before deleted, then higher IDs first among
			// equal names and status.
			int result = -1;
			if (dir1 == dir2) {
				result = 0;
			} else if ((result = NamedDto.compareString(dir1.getName(), dir2.getName())) == 0) {
				// Runs only when the names compare equal; result is 0 at this point, so it stays 0
				// when both or neither are deleted.
				if (dir1.isDeleted()) {
					result = dir2.isDeleted() ? 0 : 1; // deleted ones last
				} else if (dir2.isDeleted()) {
					result = -1; // non-deleted ones first
				}
				if (result == 0) {
					// reverse order: higher ids first
					result = IdentifiableDto.compare(dir2, dir1);
				}
			}
			return result;
		}
	}

	/**
	 * An inner class representing directory nodes
	 *
	 */
	public class Node extends DirectoryDto {
		/**
		 * Hierarchy of nodes: from the topmost ancestor down to this node
		 */
		private List<Node> ancestors = Collections.emptyList();

		/**
		 * Child nodes belonging to the same root ordered by the directory comparator
		 */
		protected List<Node> children = Collections.emptyList();

		protected Node() {
			super();
		}

		/**
		 * @param id
		 * @param name
		 */
		public Node(Integer id, String name) {
			super(id, name);
		}

		/**
		 * @param dto
		 */
		public Node(NamedDto dto) {
			super(dto);
		}

        /**
         * Wraps the passed directory into a node
         *
         * @param dir
		 */
		public Node(DirectoryDto dir) {
			super(dir);
		}

		/**
		 * @return the parent node or null if not found
		 */
		public Node getParent() {
			return Directory.this.getNode(getParentId());
		}

		/**
		 * @return the referenced nodes in the right order from the topmost ancestor
		 * down to this node; contains this node as the last element
		 */
		public List<Node> getAncestors() {
			// Double-checked lazy build: the first call walks the parent chain once, later calls
			// return the cached unmodifiable list.
			if (ancestors.isEmpty()) {
				synchronized (this) {
					if (ancestors.isEmpty()) {
						List<Node> stack = new ArrayList<Node>();
						Node node = this;
						while (node != null) {
							// A parent chain that loops back stops here, so the list ends at the
							// first repeated node instead of looping forever.
							if (stack.contains(node)) {
								logger.error("Cycle in directory hierarchy of project #" + root.getId()
										+ " detected: node=" + stack.get(0) + ", parent=" + node);
								break; // stop here
							}
							// Inserting at the front turns the upward walk into top-down order,
							// for example root child A, then B, then this node.
							stack.add(0, node);

							node = getNode(node.getParentId()); // raise up
						}
						ancestors = Collections.unmodifiableList(stack);
					}
				}
			}
			return ancestors;
		}

		/**
		 * @return the number of ancestors of this node: 0 for the top-level nodes
		 */
		public int getDepth() {
			return getAncestors().size() - 1;
		}

		@Override
		public String getPath() {
			String path = super.getPath();
			// The path is built once from the ancestor names and cached through setPath; later
			// changes to names are not reflected.
			if (path == null) {
				List<Node> ancNodes = getAncestors();

				// Capacity estimate of 25 characters per path segment; three ancestors give an
				// initial capacity of 75.
				StringBuilder buf = new StringBuilder(ancNodes.size() * 25);

				for (Iterator<Node> i = ancNodes.iterator(); i.hasNext(); ) {
					buf.append(i.next().getName());

					if (i.hasNext()) {
						buf.append("/");
					}
				}

				setPath(path = buf.toString());
			}
			return path;
		}

		/**
		 * Cuts down the path of the node to a relative part
		 * @param roots specifies the root nodes to be cut down from path
		 * @param inclRoot specifies if root nodes should be
		 * part of the result path or should be excluded fully
		 * @return cut down path of the node or null;
		 * if inclRoot is false and the node is one of the roots, then it returns null
		 */
		public String getRelativePath(Collection<Integer> roots, boolean inclRoot) {
			String relPath = getPath();
			if (roots != null && !roots.isEmpty()) {
				if (roots.contains(getId())) {
					relPath = inclRoot ? getName() : null; // exclude 'first'/included root
				} else if (getParentId() != null) { // not root
					// Walks top-down, so the first listed root found is the outermost one and the
					// path is cut below it.
					for (Node node : getAncestors()) {
						if (roots.contains(node.getId())) {
							if (node == this) {
								relPath = inclRoot ? getName() : null; // exclude 'first'/included root
							} else {
								if (inclRoot) {
									// With inclRoot the cut moves up one level so that the root's
									// own name stays in the result.
									node = getNode(node.getParentId());
								}
								if (node != null) {
									// The +1 drops the separating slash; for example "a/b/c" cut
									// at "a" gives "b/c".
									relPath = getPath().substring(node.getPath().length() + 1);
								}
							}
							break;
						}
					}
				}
			}
			return relPath;
		}

		/**
		 * @return the child nodes belonging to the same root ordered by the directory comparator.
		 * The result may include both deleted and non-deleted children!
		 */
		public List<Node> getChildren() {
			enableRefs();

			return children;
		}

		/**
		 * @return the child nodes belonging to the same root ordered by the directory comparator
		 * @param deleted if null then ignored otherwise deleted (true) and non-deleted (false)
		 * directories will be matched
		 */
		public List<Node> getChildren(Boolean deleted) {
			List<Node> result = getChildren();

			if (deleted != null && !result.isEmpty()) {
				List<Node> filtered = new ArrayList<Node>(result.size());
				for (Node child : result) {
					if (child.isDeleted() == deleted.booleanValue()) {
						filtered.add(child);
					}
				}
				result = filtered;
			}
			return result;
		}

		/**
		 * @param name
		 * @param deleted matches only the deleted ones if deleted is true otherwise
		 * only the non-deleted ones
		 * @return the first child (ordered) with the given name and deleted status or
		 * null if not found
		 * @see #getChildren(Boolean)
		 */
		public Node getChild(String name, Boolean deleted) {
			return getChild(name, null, deleted);
		}

		/**
		 * @param name
		 * @param types lists the accepted artifact types. If null, then ignored otherwise
		 * only the listed types will be accepted, thus others will be not
		 * @param deleted matches only the deleted ones if deleted is true otherwise
		 * only the non-deleted ones. Null will be ignored ie. both deleted and non-deleted
		 * children will be matched
		 * @return the first child (ordered) with the given name and deleted status or
		 * null if not found
		 * @see #getChildren(Boolean)
		 */
		public Node getChild(String name, Collection<Integer> types, Boolean deleted) {
			Node dir = null;

			enableRefs();

			// Returns the first match in comparator order, so for duplicate names a non-deleted
			// node or a higher ID wins.
			if (name != null && children != null && children.size() > 0) {
				for (Iterator<Node> i = children.iterator(); dir == null && i.hasNext(); ) {
					Node node = i.next();
					if ((deleted == null || node.isDeleted() == deleted.booleanValue())
							&& (types == null || types.contains(node.getType()))
							&& name.equals(node.getName())) {
						dir = node;
					}
				}
			}

			return dir;
		}

		/**
		 * @param deleted if null then ignored otherwise only matching deleted status is accepted
		 * @param types if null then ignored otherwise only the listed types are accepted
		 * @return this node followed by its matching descendants (breadth-first);
		 * the root node itself is excluded
		 */
		public List<Node> getDescendants(Boolean deleted, Collection<Integer> types) {
			List<Node> result = Collections.emptyList();

			// Descendants of the directory root are always collected regardless of the root's own
			// deleted status or type, and the root itself is dropped at the end.
			boolean excludeRoot = (this == Directory.this.getRoot()); // special case
			if (excludeRoot || ((deleted == null || isDeleted() == deleted.booleanValue())
					&& (types == null || types.contains(getType())))) {
				// The pool guards against visiting a child twice, which keeps the breadth-first
				// walk finite even if a node is reached by more than one path.
				Set<Node> pool = new HashSet<Node>();

				result = new ArrayList<Node>();
				result.add(this);

				// The list grows while being iterated, which makes it both the BFS queue and the
				// result; a non-matching child is not added, so its subtree is skipped too.
				for (int i = 0; i < result.size(); i++) {
					Node node = result.get(i);
					for (Node child : node.getChildren()) {
						if (pool.add(child) &&
								(deleted == null || child.isDeleted() == deleted.booleanValue())
								&& (types == null || types.contains(child.getType()))) {
							result.add(child);
						}
					}
				}
				if (excludeRoot) {
					// Returns a view backed by the list, not a copy.
					result = result.subList(1, result.size());
				}
			}
			return result;
		}

		public List<Node> getDescendants(Boolean deleted) {
			return getDescendants(deleted, null);
		}

		public List<Node> getDescendants() {
			return getDescendants((Boolean)null, null);
		}

		/**
		 * @param path
		 * @return the first non-deleted node with the specified path, otherwise
		 * the first node with that path regardless of deleted status, or null
		 * if not found; String.trim() is always done on each token
		 */
		public Node resolve(String path) {
			// Non-deleted matches are preferred; only if none exists is any node with that path
			// accepted.
			Node found = resolve(path, false);
			if (found == null) {
				found = resolve(path, null);
			}
			return found;
		}

		/**
		 * @param path
		 * @param deleted if null then does not match deleted status, if true then matches deleted
		 * nodes, otherwise matches non-deleted nodes
		 * @return the first node with the specified path or null if not found;
		 * String.trim() is always done on each token
		 */
		public Node resolve(String path, Boolean deleted) {
			Node node = this; // current node during children traverse
			if (path != null) {
				// Both slash and backslash separate path items; empty tokens after trimming are
				// skipped.
				for (StringTokenizer parser = new StringTokenizer(path, "/\\");
						node != null && parser.hasMoreTokens(); ) {
					String name = parser.nextToken().trim();
					if (name.length() > 0) {
						node = node.getChild(name, deleted); // find path item
					}
				}
			}
			// An empty path or one made only of separators stays at the start node; the directory
			// root is reported as null rather than as a match.
			return node == root ? null : node;
		}

		/**
		 * @see #children
		 *
		 * @param child will be skipped if null
		 */
		protected void addChild(Node child) {
			if (child != null) {
				// Children start as a shared immutable empty list, so a real list is created on
				// the first add.
				if (children.isEmpty()) {
					children = new ArrayList<Node>();
				}

				children.add(child);
			}
		}

		/**
		 * sorts and makes read-only/unmodifiable the children only if it is not empty
		 * @param sorter
		 */
		protected void sortChildren(java.util.Comparator<? super Node> sorter) {
			if (children.size() > 0) { // not empty
				if (children.size() > 1 // more than one
						&& sorter != null) { // with custom sorter
					Collections.sort(children, sorter);
				}

				// Children are frozen after sorting, so addChild must not run after enableRefs has
				// finalized this node.
				children = Collections.unmodifiableList(children);
			}
		}
	}

	/**
	 * Root node
	 */
	protected Node root;

	/**
	 * false: <code>nodes</code> contains relationless (flat) nodes ie.
	 * relations and thus hierarchy is not constructed yet; true:
	 * hierarchy is already constructed
	 */
	private volatile boolean refs;

	/**
	 * Flat collection of nodes which represents the full list of the directory structure
	 */
	protected Map<Integer, Node> nodes = Collections.emptyMap();

	/**
	 * Compares two children while constructing the directory tree
	 */
	protected java.util.Comparator<DirectoryDto> comparator;

	/**
	 * @param rootId
	 * @param dirs
	 */
	public Directory(Integer rootId, Collection<DirectoryDto> dirs) {
		this(rootId, dirs, null);
	}

	/**
	 * Creates a directory with an unnamed root node of the given id
	 *
	 * @param rootId
	 * @param dirs
	 * @param comp if null, then the default Comparator is used
	 */
	public Directory(Integer rootId, Collection<DirectoryDto> dirs, java.util.Comparator<DirectoryDto> comp) {
		super();

		this.root = new Node(rootId, null);
		// The default Comparator makes getChild prefer non-deleted and newer directories among
		// equal names.
		this.comparator = comp != null ? comp : new Comparator();
		rebuild(rootId, dirs);
	}

	/**
	 * Creates the directory object from the root and the children directories only
	 *
	 * @param contentRoot this is the root node
	 * @param dirs
	 */
	public Directory(NamedDto contentRoot, Collection<DirectoryDto> dirs) {
		super();

		this.root = new Node(contentRoot);
		this.comparator = new Comparator();
		// A null content root gives a root node with null ID; directories are then assigned a null
		// project ID.
		rebuild(contentRoot != null ? contentRoot.getId() : null, dirs);
	}

	public Node getRoot() {
		return this.root;
	}

	/**
	 * @param artifactId
	 * @return the specified node or null if no-id or not found
	 */
	public Node getNode(Integer artifactId) {
		return artifactId != null ? this.nodes.get(artifactId) : null;
	}

	public Node getNode(IdentifiableDto dto) {
		return dto != null ? getNode(dto.getId()) : null;
	}

	/**
	 * @param artifact
	 * @return the path of the artifact in this hierarchy: the node path of a directory, else the
	 * path of its parent directory and its name; null if no artifact
	 */
	public String getPath(ArtifactDto artifact) {
		Node node = getNode(artifact);
		if (node != null) {
			return node.getPath();
		}
		if (artifact != null) {
			Node parent = getNode(artifact.getParent());
			return parent != null ? parent.getPath() + '/' + artifact.getName() : artifact.getName();
		}
		return null;
	}

	/**
	 * @return the number of nodes (without the root)
	 */
	public int size() {
		return nodes.size();
	}

	/**
	 * @return set of node identifiers
	 */
	public Set<Integer> getNodeIds() {
		return Collections.unmodifiableSet(nodes.keySet());
	}

	/**
	 * @return collection of nodes
	 */
	public Collection<Node> getNodes() {
		return Collections.unmodifiableCollection(nodes.values());
	}

	/**
	 * Considers two objects equal if underlying root-ids are equal
	 *
	 * @param obj
	 * @return true if the objects considered as equal
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = (obj == this);
		if (!result) {
			if (obj instanceof Directory) {
				final Directory other = (Directory)obj;

				result = IdentifiableDto.equals(this.root, other.getRoot());
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the root IDs.
		return root.getId() != null ? root.getId().intValue() : 0;
	}

	/**
	 * Updates the scope name of the passed artifact; NOTE if the specified
	 * artifact is a ReadOnlyDto, then the scope name cannot be updated;
	 * an issue will be logged with DEBUG level though
	 *
	 * @param artifact
	 */
	public void setScope(ArtifactDto artifact) {
		if (artifact != null) {
			ArtifactDto parent = artifact.getParent();
			if (parent != null) {
				Node parentNode = getNode(parent);
				if (parentNode != null) {
					// Read-only artifacts keep their scope name; only a debug message is written.
					if (!(artifact instanceof ReadOnlyDto)) {
						artifact.setScopeName(parentNode.getPath());
					} else if (logger.isDebugEnabled()) {
						Integer parentId = artifact.getParent() == null ? null : artifact.getParent().getId();
						logger.debug(artifact + " is ReadOnlyDto with parent-id " + parentId
								+ " thus parent-id " + parentNode.getId() + " cannot be set");
					}

					// update parent
					if (!(parent instanceof ReadOnlyDto)) {
						parent.setTypeId(parentNode.getType());
						parent.setName(parentNode.getName());
					}
				} else {
					artifact.setScopeName((String)null);
				}
			}
		}
	}

	/**
	 * applies setScope for each element
	 * @param artifacts as collection
	 */
	public void setScope(Collection<? extends ArtifactDto> artifacts) {
		if (artifacts != null && !artifacts.isEmpty()) {
			for (ArtifactDto artifact : artifacts) {
				setScope(artifact);
			}
		}
	}

	/**
	 * Sets the scope name of the passed artifact to the path of its parent
	 * relative to the given roots; null if the artifact itself is one of the roots
	 *
	 * @param artifact
	 * @param roots specifies the root nodes to be cut down from path
	 * @param inclRoot specifies if root nodes should be part of the result path
	 * @see Node#getRelativePath(Collection, boolean)
	 */
	public void setRelative(ArtifactDto artifact, Collection<Integer> roots, boolean inclRoot) {
		if (artifact != null && roots != null) {
			String scope = null;
			// An artifact that is itself one of the roots always gets a null scope name.
			if (!roots.contains(artifact.getId())) {
				Node parent = getNode(artifact.getParent());
				if (parent != null) {
					scope = parent.getRelativePath(roots, inclRoot);
				}
			}

			artifact.setScopeName(scope);
		}
	}

	/**
	 * @param artifacts
	 * @param roots
	 * @param inclRoot
	 * @see #setRelative(ArtifactDto, Collection, boolean)
	 */
	public void setRelative(Collection<? extends ArtifactDto> artifacts, Collection<Integer> roots, boolean inclRoot) {
		if (artifacts != null && !artifacts.isEmpty()) {
			for (ArtifactDto artifact : artifacts) {
				setRelative(artifact, roots, inclRoot);
			}
		}
	}

	/**
	 * Removes all nodes and resets hierarchy
	 */
	protected void clear() {
		nodes.clear();
		refs = false;
	}

	/**
	 * Replaces all nodes with new ones built from the passed directories
	 * and assigns them to the given project.
	 *
	 * @param dirs is ignored if null or empty
	 */
	protected void rebuild(Integer projId, Collection<DirectoryDto> dirs) {
		// With null or empty input, nodes stays the immutable empty map.
		if (dirs != null && dirs.size() > 0) {
			this.nodes = new HashMap<Integer, Node>(dirs.size());
			for (DirectoryDto dir : dirs) {
				// Every directory DTO passed in is modified to belong to the given project.
				dir.setProjectId(projId);
				this.nodes.put(dir.getId(), new Node(dir));
			}
		}
	}

	/**
	 * (Re)builds the parent-child relations
	 */
	public void enableRefs() {
		// Double-checked under the instance lock, so the hierarchy is linked only once even with
		// concurrent callers.
		if (!refs) {
			synchronized (this) {
				if (!refs) {
					for (Node node : nodes.values()) {
						Node parent = getNode(node.getParentId());

						// Nodes whose parent ID points to an absent node are attached nowhere;
						// only nodes with a null parent ID go under the root.
						if (parent != null) {
							parent.addChild(node);
						} else if (node.getParentId() == null) {
							root.addChild(node);
						}
					}

					// finalize sorting and make children unmodifiable
					root.sortChildren(comparator);
					for (Node node : nodes.values()) {
						node.sortChildren(comparator);
					}

					refs = true;
				}
			}
		}
	}

	/**
	 * @param path slash separated path; null will be ignored
	 * @return the first node matched in the specified path
	 * @see Node#resolve(String)
	 */
	public Node resolve(String path) {
		return getRoot().resolve(path);
	}

	@Override
	protected void finalize() throws Throwable {
		clear();

		super.finalize();
	}

}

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
 * Cache of directory entries for the specified tracker/project.
 */
public class Directory {

	/** The Constant logger. */
	public final static Logger logger = Logger.getLogger(Directory.class);

	/**
	 * Compares two directory entries by their name, then non-deleted before
	 * deleted, and by reversed ID if everything else is equal.
	 */
	public static class Comparator implements java.util.Comparator<DirectoryDto> {
		public int compare(DirectoryDto dir1, DirectoryDto dir2) {
			// If the names differ, this holds the name comparison; a non-deleted entry sorts
			// before a deleted one.
			int result = -1;
			if (dir1 == dir2) {
				result = 0;
			} else if (( result = NamedDto.compareString(dir1.getName(), dir2.getName()) ) == 0) {
				if (dir1.isDeleted()) {
					result = dir2.isDeleted() ? 0 : 1;
				} else if (dir2.isDeleted()) {
					result = -1;
				}
					
				if (result == 0) {
					// reversed ID order: compare(x, y) = - compare(y, x)
					result = IdentifiableDto.compare(dir2, dir1);
				}
			}
			return result;
		}
	}

	public class Node extends DirectoryDto {
		/**
		 * The shared empty list means "not yet computed". A node with no chain would be recomputed
		 * on every call.
		 */
		private List<Node> ancestors = Collections.emptyList();
		private List<Node> children = Collections.emptyList();

		protected Node() {
		}

		public Node(Integer id, String name) {
			super(id, name);
		}

		public Node(NamedDto dto) {
			super(dto);
		}

		public Node(DirectoryDto dir) {
			super(dir);
		}

		public Node getParent() {
			return Directory.this.getNode(getParentId());
		}

		public List<Node> getAncestors() {
			if (ancestors.isEmpty()) {
				synchronized (this) {
					if (ancestors.isEmpty()) {
						List<Node> stack = new ArrayList<Node>();
						// Walks up through the parent IDs and inserts at the front, so the list
						// runs from the top ancestor down to this node.
						for (Node node = this; node != null; node = Directory.this.getNode(node.getParentId())) {
							// A cycle stops the walk and is logged, so the path is cut short
							// rather than looping forever.
							if (stack.contains(node)) {
								logger.error("Cycle in directory hierarchy of project #" + root.getId() + " detected: node=" + stack.get(0)
										+ ", parent=" + node);
								break;
							}
							stack.add(0, node);
						}
						this.ancestors = Collections.unmodifiableList(stack);
					}
				}
			}
			return ancestors;
		}

		/**
		 * The path is computed once from the names of the ancestors, joined with "/", and then
		 * kept in the DTO.
		 */
		public String getPath() {
			String path = super.getPath();
			if (path == null) {
				List<Node> pathNodes = getAncestors();
				StringBuilder buf = new StringBuilder(pathNodes.size() * 25);
				
				for (Iterator<Node> it = pathNodes.iterator(); it.hasNext(); ) {
					buf.append(it.next().getName());
					if (it.hasNext()) {
						buf.append("/");
					}
				}
				setPath( path = buf.toString() );
			}
			return path;
		}
		
		public String getRelativePath(Collection<Integer> roots, boolean inclRoot) {
			String relPath = getPath();
			if (roots != null && !roots.isEmpty()) {
				if (roots.contains(getId())) {
					relPath = (inclRoot) ? getName() : null;
				} else if (getParentId() != null) {
					for (Iterator it = getAncestors().iterator(); it.hasNext(); ) {
						Node node = (Node) it.next();
						if (roots.contains(node.getId())) {
							// The current node is in its own ancestor list, so this case matches
							// when it is a root itself.
							if (node == this) {
								relPath = (inclRoot) ? getName() : null;
							} else {
								if (inclRoot) {
									// cut the path at the parent of the root, so the root itself is included
									node = Directory.this.getNode(node.getParentId());
								}
								if (node != null) {
									// Removes the root's path plus the "/" after it. For "a/b/c"
									// with root path "a", this gives "b/c".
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
		public List<Node> getChildren() {
			// Child lists exist only after enableRefs has linked the whole directory.
			enableRefs();
			return children;
		}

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
			
		public Node getChild(String name, Boolean deleted) {
			return getChild(name, null, deleted);
		}
		
		public Node getChild(String name, Collection<Integer> types, Boolean deleted) {
			enableRefs();
			if (name != null && children != null && children.size() > 0) {
				for (Node child : children) {
					if ((deleted == null || child.isDeleted() == deleted.booleanValue())	
								&& (types == null || types.contains(child.getType()))
								&& name.equals(child.getName())) {
						return child;
					}
				}
			}
			return null;
		}
		
		public List<Node> getDescendants(Boolean deleted, Collection<Integer> types) {
			// The root is always walked, even if it fails the filters, and is then left out of the
			// result.
			boolean excludeRoot = (this == Directory.this.getRoot()); 
			List<Node> descendants = Collections.emptyList();
			if (excludeRoot
					|| ((deleted == null || this.isDeleted() == deleted.booleanValue()) && (types == null || types.contains(this.getType())))) {

				Set<Node> alreadySeen = new HashSet<Node>();
				descendants = new ArrayList<Node>();
				descendants.add(this);
				// breadth-first traversal: the list grows while iterating
				for (int i = 0; i < descendants.size(); i++) {
					for (Iterator<Node> it = descendants.get(i).getChildren().iterator(); it.hasNext();) {
						Node child = it.next();
						// alreadySeen keeps a node that shows up twice from being listed twice. A
						// child that fails the filters is not walked further.
						if (alreadySeen.add(child)
								&& (deleted == null || child.isDeleted() == deleted.booleanValue())
									&& (types == null || types.contains(child.getType()))) {
							descendants.add(child);
						}
					}
				}
				if (excludeRoot) {
					descendants = descendants.subList(1, descendants.size());
				}
			}

			return descendants;
		}

		
		public List<Node> getDescendants(Boolean deleted) {
			return getDescendants(deleted, null);
		}

		public List<Node> getDescendants() {
			return getDescendants(null, null);
		}

		public Node resolve(String path) {
			// Tries non-deleted entries first and looks at deleted ones only when nothing is
			// found.
			Node found = resolve(path, Boolean.FALSE);
			if (found == null) {
				found = resolve(path, null);
			}
			return found;
		}
		
		public Node resolve(String path, Boolean deleted) {
			Node node = this;
			if (path != null) {
				StringTokenizer parser = new StringTokenizer(path, "/\\");
				while (node != null && parser.hasMoreTokens()) {
					String name = parser.nextToken().trim();
					// Empty tokens such as those from "a//b" are skipped. The separators are "/"
					// and "\".
					if (name.length() > 0) {
						node = node.getChild(name, deleted);
					}
				}
			}
			// rootFolder is fake, return null if rootFolder equals to node.
			return node == root ? null : node;
		}
		
		protected void addChild(Node child) {
			if (child != null) {
				// Replaces the shared empty list before the first add, since that list cannot be
				// changed.
				if (children.isEmpty()) {
					children = new ArrayList<Node>();
				}
				children.add(child);
			}
		}

		protected void sortChildren(java.util.Comparator<? super Node> sorter) {
			if (children.size() > 0) {
				if (children.size() > 1 && sorter != null) {
					Collections.sort(children, sorter);
				}
				// The list is made read-only only when it has children, so enableRefs must sort
				// once, after all adds.
				children = Collections.unmodifiableList(children);
			}
		}
		
	}
	
	 private volatile boolean refs;

	/** The root node of the directory hierarchy. */
	private Node root;

	/** The cache of directory entries, accessible by ID. */
	private Map<Integer, Node> nodes = Collections.emptyMap();

	/** The sorter to reconstruct the directory hierarchy. */
	private java.util.Comparator<DirectoryDto> comparator;
	
	/**
	 * Initializes the directory cache for the specified tracker and directory
	 * entries loaded from the DB.
	 *
	 * @param rootId the ID of the root node of directory.
	 * @param dirs the list of directory entries; they are not locked.
	 * @see ArtifactDao#getDirectory(Integer)
	 */
	public Directory(Integer rootId, Collection<DirectoryDto> dirs, java.util.Comparator<DirectoryDto> comparator) {
		// The root is built separately and is not in nodes, so getNode(rootId) does not find it.
		this.root = new Node(rootId, null);
		this.comparator = (comparator != null) ? comparator : new Directory.Comparator();
		rebuild(dirs);
	}

	/**
	 * Instantiates a new directory tree for the specified root node and DTOs of folder item.
	 *
	 * @param rootId the root ID
	 * @param dirs list of DTOs of folder items.
	 */
	public Directory(Integer rootId, Collection<DirectoryDto> dirs) {
		this(rootId, dirs, null);
	}

	public Directory(NamedDto root, Collection<DirectoryDto> dirs) {
		this.root = new Node( root );
		this.comparator = new Directory.Comparator();
		rebuild(dirs);
	}
	
	/**
	 * Gets the root entry of the directory hierarchy.
	 * 
	 * @return the root entry of the directory hierarchy.
	 */
	public Node getRoot() {
		return root;
	}

	/**
	 * Gets the node that corresponds to the ID.
	 *
	 * @param id the ID of the directory entry to get.
	 *
	 * @return the directory node that corresponds to the ID.
	 */
	public Node getNode(Integer id) {
		// Before rebuild fills the map, nodes is an empty map that cannot be changed.
		return (id != null) ? nodes.get(id) : null;
	}

	/**
	 * Gets the node that corresponds to the directory ID of the specified item.
	 *
	 * @param dto the item to determine directory to.
	 *
	 * @return the node that corresponds to the directory ID of the specified
	 *         item.
	 */
	public Node getNode(IdentifiableDto dto) {
		return (dto != null) ? getNode(dto.getId()) : null;
	}

	/**
	 * Gets IDs of all directory nodes.
	 *
	 * @return IDs of all directory nodes.
	 */
	public Set<Integer> getNodeIds() {
		return Collections.unmodifiableSet(nodes.keySet());
	}

	/**
	 * Gets all directory nodes.
	 *
	 * @return all directory nodes.
	 */
	public Collection<Node> getNodes() {
		return Collections.unmodifiableCollection(nodes.values());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof Directory) {
			Directory other = (Directory) obj;
			return IdentifiableDto.equals(root, other.getRoot());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return (root.getId() != null) ? root.getId().intValue() : 0;
	}

	/**
	 * Sets the folder path of the specified item from cached directory
	 * information.
	 * 
	 * @param artifact
	 *            the item to set folder path for.
	 */
	public void setScope(ArtifactDto artifact) {
		if (artifact != null) {
			ArtifactDto parent = artifact.getParent();
			if (parent != null) {
				Node parentNode = getNode(parent);
				if (parentNode != null) {
					if (!(artifact instanceof ReadOnlyDto)) {
						// set directory path
						artifact.setScopeName(parentNode.getPath());
					} else if (logger.isDebugEnabled())
					{
						Integer parentId = (artifact.getParent() == null) ? null : artifact.getParent().getId();
						logger.debug(artifact + " is ReadOnlyDto with parent-id " + parentId + " thus parent-id " + parentNode.getId() + " cannot be set");
					}

					// update [label] of the parent item
					if (!(parent instanceof ReadOnlyDto)) {
						parent.setTypeId(parentNode.getType());
						parent.setName(parentNode.getName());
					}

				} else {
					// unknown parent directory: clear the directory path
					artifact.setScopeName(null);
				}
			}
		}
	}

	/**
	 * Sets the folder path of the specified items from cached directory
	 * information.
	 * 
	 * @param artifacts
	 *            the items to set folder path for.
	 */
	public void setScope(Collection<? extends ArtifactDto> artifacts) {
		if (artifacts != null && !artifacts.isEmpty()) {
			for (ArtifactDto artifact : artifacts) {
				setScope(artifact);
			}
		}
	}

	public void setRelative(ArtifactDto artifact, Collection<Integer> roots, boolean inclRoot) {
		if (artifact != null && roots != null) {
			String scope = null;
			if (!roots.contains(artifact.getId())) {
				Node parent = getNode(artifact.getParent());
				if (parent != null) {
					scope = parent.getRelativePath(roots, inclRoot);
				}
			}
			artifact.setScopeName(scope);
		}
	}
		
	public void setRelative(Collection<? extends ArtifactDto> artifacts, Collection<Integer> roots, boolean inclRoot) {
		if (artifacts != null && !artifacts.isEmpty()) {
			for (ArtifactDto artifact : artifacts) {
				setRelative(artifact, roots, inclRoot);
			}
		}
	}
	
	/**
	 * Lazily builds and sorts the child lists of the nodes.
	 */
	public void enableRefs() {
		if (!refs) {
			synchronized(this) {
				if (!refs) {
		
					for (Node node : nodes.values()) {
						// A node whose parent ID is missing from the map but not null is left out
						// of the tree. Only nodes with a null parent ID hang under the root.
						Node parent = getNode(node.getParentId());
						if (parent != null) {
							parent.addChild(node);
						} else if (node.getParentId() == null) {
							root.addChild(node);
						}
					}
		
					root.sortChildren(comparator);
		
					for (Node node : nodes.values()) {
						node.sortChildren(comparator);
					}
		
					// The flag is set last, inside the lock, so the unlocked check at the top sees
					// true only after every list is built and sorted.
					refs = true;
				}
			}
		}
	}
	
	/**
	 * Converts specified local path into Node within _this_ Directory
	 * 
	 * @param path
	 *            mixed path
	 * @return the node found for the path, or null
	 */
	public Node resolve(String path) {
		return getRoot().resolve(path);
	}

	/**
	 * Removes all directory entries from cache.
	 */
	protected void clear() {
		// This throws if nodes is still the empty map made by Collections.emptyMap(), because no
		// rebuild ever ran.
		nodes.clear();
		refs = false;
	}

	/**
	 * Rebuilds directory cache.
	 *
	 * @param dirs the list of directory entries; they are not locked.
	 */
	protected void rebuild(Collection<DirectoryDto> dirs) {
		if (dirs != null && !dirs.isEmpty()) {
			// An empty or null dirs keeps the earlier map, so a directory can never be rebuilt to
			// empty.
			nodes = new HashMap<Integer, Node>(dirs.size());
			for (DirectoryDto dir : dirs) {
				nodes.put(dir.getId(), new Node(dir));
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}
	
}

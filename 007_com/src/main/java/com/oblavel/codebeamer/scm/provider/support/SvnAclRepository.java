package com.oblavel.codebeamer.scm.provider.support;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * SVN ACL repository definition.
 */
public class SvnAclRepository implements Comparable, Serializable, Cloneable {

	private String name;
	private SortedMap<String, SvnAclDirectory> dirs = new TreeMap<String, SvnAclDirectory>();

	/**
	 * Creates an empty repository definition
	 */
	public SvnAclRepository(String name) {
		this.name = StringUtils.defaultString(name);
	}

	/**
	 * Copy constructor, overrides and filters some declarations
	 */
	public SvnAclRepository(String name, SvnAclRepository repo, SvnAclNameMapper names) {
		this.name = StringUtils.defaultString(name);
		copyDirectories(repo, names);
	}

	/**
	 * Clones the object
	 */
	@Override
	public SvnAclRepository clone() {
		try {
			SvnAclRepository r = (SvnAclRepository)super.clone();
			// The directory map is rebuilt and each directory cloned, so changes to the copy do
			// not reach this instance.
			r.dirs = new TreeMap<>();
			if (dirs.size() > 0) {
				for (Map.Entry<String, SvnAclDirectory> e : dirs.entrySet())
					r.dirs.put(e.getKey(), e.getValue().clone()); 
			}
			return r;
		} catch (CloneNotSupportedException ex){}
		return this;
	}

	/**
	 * Gets the name
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets a new name
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Adds a new directory definition
	 */
	public void addDirectory(SvnAclDirectory dir) {
		// A directory naming another repository is ignored; one with no repository is adopted by
		// this one.
		if (dir != null && (StringUtils.isBlank(dir.getRepo()) || name.equals(dir.getRepo()))) {
			dir.setRepo(name);
			dirs.put(dir.getPath(), dir);
		}
	}
	/**
	 * Copies all directory definition
	 */
	public void copyDirectories(SvnAclRepository repo, SvnAclNameMapper names) {
		// Copying from itself or from a repository with the same name is skipped.
		if (repo != null && repo != this && !StringUtils.equals(name, repo.getName())) {
			for (SvnAclDirectory d : repo.dirs.values()) {
				if (d != null && d.getPath() != null) {
					d = new SvnAclDirectory(d, names);
					d.setRepo(name);
					dirs.put(d.getPath(), d);
				}
			}
		}
	}

	/**
	 * Removes a previously defined directory 
	 */
	public void removeDirectory(String path) {
		dirs.remove(path);
	}
	/**
	 * Removes a previously defined directory 
	 */
	public void removeDirectory(SvnAclDirectory dir) {
		dirs.remove((dir != null ? dir.getPath() : null));
	}

	/**
	 * All defined directory paths 
	 */
	public Set<String> getDirPaths() {
		return Collections.unmodifiableSet(dirs.keySet());
	}
	/**
	 * All defined directories 
	 */
	public Collection<SvnAclDirectory> getDirectories() {
		return Collections.unmodifiableCollection(dirs.values());
	}
	/**
	 * Gets a directory definition for a path
	 */
	public SvnAclDirectory getDirectory(String path) {
		// Only the root is created on demand; other missing paths return null.
		SvnAclDirectory dir = dirs.get(path);
		// create the root on demand
		if (dir == null && "/".equals(path)) {
			addDirectory(dir = new SvnAclDirectory("/"));
		}
		return dir;
	}
	/**
	 * Renames all paths that may contain the old name
	 */
	public boolean renameDirectory(String old, String name) {
		// The directory itself and all paths below it match; each match is removed and added
		// again because the map key is the path.
		List<SvnAclDirectory> dirs = findChildrenDirectories(old);
		if (dirs.isEmpty())
			return false;
		for (SvnAclDirectory dir : dirs) {
			removeDirectory(dir);
			dir.rename(old, name);
			addDirectory(dir);
		}
		return true;
	}

	/**
	 * Gets a permission definition for a granted group (recursively)
	 */
	public SvnAclPermission findGroupPermission(String group, String path) {
		SvnAclPermission perm = null;
		SvnAclDirectory dir = findDirectory(path);
		// The search walks up to the nearest defined ancestor and returns NONE if none grants the
		// group.
		while(dir != null) {
			perm = dir.findGroupPermission(group);
			if (perm != null)
				return perm;
			dir = findParentDirectory(dir.getPath());
		}
		return SvnAclPermission.NONE;
	} 

	/**
	 * Add/modify/remove permission to the directories
	 */
	public void setGroupPermission(String group, String path, SvnAclPermission perm, boolean desc) {
		if (StringUtils.isBlank(path))
			path = "/";
		SvnAclDirectory dir = getDirectory(path);
		// A null permission on a path with no definition creates nothing.
		if (dir != null || perm != null) {
			SvnAclName grp = new SvnAclName(group, true);
			if (dir == null)
				addDirectory(dir = new SvnAclDirectory(path));
			dir.setPermission(grp, perm);
			// Process also all children until the permissions become equal
			if (desc) {
				// The result also contains the directory itself, which is removed from the list so
				// it is not cleared.
				List<SvnAclDirectory> dirs = findChildrenDirectories(path);
				dirs.remove(dir); // do not process us twice
				for (SvnAclDirectory child : dirs) {
					child.removePermission(grp);
					// Children left with no rules, or whose rules now match this directory, are
					// dropped as redundant.
					if (!child.hasPermissions() || child.hasSamePermissions(dir)) {
						removeDirectory(child); // optimize it directly
					}
				}
			}
		}
	}
	/**
	 * Copy permission of one group to another by path
	 */
	public void copyGroupPermissions(String group, String template, String path, SvnAclPermission perm, boolean desc) {
		setGroupPermission(group, path, perm, desc);
		// Every directory where the template group has a permission gets the same permission for
		// the new group.
		if (template != null && dirs.size() > 0) {
			SvnAclName grp = new SvnAclName(group, true);
			SvnAclName tpl = new SvnAclName(template, true);
			for (SvnAclDirectory dir : dirs.values()) {
				SvnAclPermission prm = dir.getPermission(tpl);
				if (prm != null)
					dir.setPermission(grp, prm);
			}
		}
	}
	/**
	 * Check if any folder has permission to named names 
	 */
	public boolean hasPermissions(Collection<SvnAclName> names) {
		if (dirs.size() > 0 && names != null && names.size() > 0) {
			for (SvnAclDirectory dir : dirs.values()) {
				if (dir.hasPermissions(names))
					return true;
			}
		}
		return false;
	}
	/**
	 * All permitted names 
	 */
	public SortedSet<SvnAclName> getPermitted() {
		SortedSet<SvnAclName> permitted = new TreeSet<SvnAclName>();
		for (SvnAclDirectory d : dirs.values()) {
			permitted.addAll(d.getPermitted());
		}
		return permitted;
	}
	/**
	 * All permitted named groups
	 */
	public Set<String> getPermittedGroups() {
		// The first directory's set is used as the accumulator and later sets are added into it.
		Set<String> groups = Collections.emptySet();
		for (SvnAclDirectory d : dirs.values()) {
			if (groups.isEmpty())
				groups = d.getPermittedGroups();
			else
				groups.addAll(d.getPermittedGroups());
		}
		return groups;
	}
	/**
	 * Removes the redundant rules
	 */
	public void optimize(Collection<String> allGroups, Map<String, SvnAclPermission> authorizedGroups) {
		Iterator<SvnAclDirectory> iter = dirs.values().iterator();
		while(iter.hasNext()) {
			SvnAclDirectory dir = iter.next();
			dir.optimize(allGroups);
			// Rules that are empty or the same as the nearest parent's are removed while
			// iterating, through the iterator.
			if (!dir.hasPermissions() || dir.hasSamePermissions(findParentDirectory(dir.getPath())))
				iter.remove();
		}
		// By definition, give grants for all authorized SCM groups to root folder, if no any defined.
		SvnAclDirectory root = getDirectory("/");
		Set<String> grps = root.getPermittedGroups();
		for (String groupName : authorizedGroups.keySet()) {
			if (!grps.contains(groupName)) {
				SvnAclPermission perm = authorizedGroups.get(groupName);
				root.setPermission(new SvnAclName(groupName, true), perm);
			}
		}
	}
	/**
	 * Lists all children directories recursively
	 */
	private List<SvnAclDirectory> findChildrenDirectories(String path) {
		List<SvnAclDirectory> result = new ArrayList<>(dirs.size());
		if (StringUtils.isBlank(path))
			path = "/";
		for (Map.Entry<String, SvnAclDirectory> dir : dirs.entrySet()) {
			if (isSameOrBelow(path, dir.getKey()))
				result.add(dir.getValue());
		}
		return result;
	}

	/**
	 * Return true, if path equals parent or lies below it in the directory hierarchy.
	 */
	private static boolean isSameOrBelow(String parent, String path) {
		return path.equals(parent) || path.startsWith(parent.endsWith("/") ? parent : parent + "/");
	}

	/**
	 * Finds the directory definition of a path or of its nearest parent
	 */
	private SvnAclDirectory findDirectory(String path) {
		if (StringUtils.isBlank(path))
			path = "/";
		SvnAclDirectory dir = getDirectory(path);
		if (dir == null) {
			dir = findParentDirectory(path);
		}
		return dir;
	}

	/**
	 * Find parent directory. Works also for non-existing directories.
	 */
	private SvnAclDirectory findParentDirectory(String path) {
		SvnAclDirectory p = null;
		if (StringUtils.isBlank(path))
			path = "/";
		if (!path.equals("/")) {
			int len = 0;
			for (Map.Entry<String, SvnAclDirectory> dir : dirs.entrySet()) {
				// The longest key that is a proper parent path of the path wins.
				if (!path.equals(dir.getKey()) && isSameOrBelow(dir.getKey(), path) && dir.getKey().length() >= len) {
					p = dir.getValue();
					len = dir.getKey().length();
				}
			}
		}
		return p;
	}

	/**
	 * Writes the definition onto a stream
	 */
	public void write(Writer out) throws IOException {
		for (SvnAclDirectory dir : dirs.values()) {
			// Directories with no rules are not written.
			if (dir != null && dir.hasPermissions()) {
				out.write(SvnAclCache.LINE_SEPARATOR);
				dir.write(out);
			}
		}
	}

	/**
	 * Object toString
	 */
	@Override
	public String toString() {
		StringWriter out = new StringWriter(120);
		try {
			write(out);
		} catch (IOException ex) {
			// Ignore it
		}
		return out.toString();
	}

	/**
	 * Object equals
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality uses the name only and is consistent with hashCode; a non-repository object is
		// compared by its toString.
		return compareTo(obj) == 0;
	}

	/**
	 * Sorting
	 */
	public int compareTo(Object obj) {
		if (obj == this)
			return 0; // fast path
		if (obj != null)
			return this.getName().compareTo(obj instanceof SvnAclRepository ? ((SvnAclRepository)obj).getName() : obj.toString());
		return -1;
	}

	/**
	 * Object hashCode
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

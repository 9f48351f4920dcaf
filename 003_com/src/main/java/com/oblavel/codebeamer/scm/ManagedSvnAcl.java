/*
 * Holds an in-memory model of a Subversion path-based authorization file: named groups and, per
 * repository, directories with permissions per user or group. It parses the file into sorted maps
 * with readFrom, and mutators change groups, repositories, directories and permissions, each
 * marking the affected repositories as dirty. The writers serialize either the whole model or a
 * single repository together with the groups it reaches, and writing a single repository clears
 * its dirty mark. A single read/write lock guards all maps and the dirty set; the protected
 * helpers take no lock and expect the caller to hold it.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.scm.provider.support.SvnAclDirectory;
import com.oblavel.codebeamer.scm.provider.support.SvnAclGroup;
import com.oblavel.codebeamer.scm.provider.support.SvnAclName;
import com.oblavel.codebeamer.scm.provider.support.SvnAclNameMapper;
import com.oblavel.codebeamer.scm.provider.support.SvnAclPermission;
import com.oblavel.codebeamer.scm.provider.support.SvnAclRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * An object representing the SVN ACL configuration.
 */
public class ManagedSvnAcl implements Serializable, Cloneable {

	//-----------------------------------------------------------------------
	// Static members
	//-----------------------------------------------------------------------

	private static final transient Logger logger = Logger.getLogger(ManagedSvnAcl.class);

	/**
	 * Key in each role's attribute map whose value holds the group's members; it is passed
	 * unchanged to the SvnAclGroup constructor.
	 */
	public static final String MEMBERS = "members";
	/**
	 * Key in each role's attribute map whose value is cast to SvnAclPermission and applied to the
	 * repository root "/".
	 */
	public static final String PERMISSIONS = "permissions";
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Capacity of the pushback buffer used while parsing, so a pushed-back section header longer
	 * than this is cut down first; also the initial size of the toString buffer.
	 */
	private static final int READ_BUFFER_SIZE = 2048;
	
	//-----------------------------------------------------------------------
	// Members
	//-----------------------------------------------------------------------

	private final int MODE_NONE = 0;
	/**
	 * Parser states: outside any section, inside "[groups]", or inside a repository or directory
	 * section.
	 */
	private final int MODE_GROUP = 1;
	private final int MODE_REPO = 2;

	/**
	 * File last read or written, and its lastModified value at that time; the timestamp is 0 after
	 * clear or when no file is set.
	 */
	private File file;
	private long timestamp;

	/**
	 * Groups keyed by plain name without the "@" prefix; both maps are sorted, so output follows
	 * name order.
	 */
	private SortedMap<String, SvnAclGroup> groups = new TreeMap<>();
	private SortedMap<String, SvnAclRepository> repos = new TreeMap<>();
	
	/**
	 * Names of repositories changed since they were last written by write(repo, out) or handed
	 * over by clone(false).
	 */
	private Set<String> dirty = new HashSet<>();

	/**
	 * Guards the maps, the dirty set and the timestamp; also handed out through getLock so callers
	 * can hold it across several calls.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();


	//-----------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------

	public ManagedSvnAcl() {
	}

	/**
	 * Parses the given file at once; a null or missing file leaves an empty model that remembers
	 * the file.
	 */
	public ManagedSvnAcl(File acl) throws IOException {
		readFrom(acl);
	}
	
	//-----------------------------------------------------------------------
	// Special methods and properties
	//-----------------------------------------------------------------------

	public ManagedSvnAcl clone(boolean full) {
		// With full set, the clone gets an empty dirty set and a deep copy of every repository.
		// Without it, super.clone makes the clone share the current dirty set while this instance
		// gets a fresh one; each repository whose name is removed from that shared set is copied.
		// The clone then holds only the repositories that were dirty, and their marks move out of
		// this instance. Example: repos {a, b}, dirty {b}; clone(false) yields a clone with repos
		// {b} and dirty {}, and this instance is left with dirty {}.
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			final ManagedSvnAcl clone = (ManagedSvnAcl) super.clone();
			if (full)
				clone.dirty = new HashSet<>();
			else
				dirty = new HashSet<>();
			clone.lock = new ReentrantReadWriteLock();

			// The map is new but holds the same group objects, so groups are shared with the
			// original.
			clone.groups = new TreeMap<>(this.groups);

			clone.repos = new TreeMap<>();
			for (Entry<String, SvnAclRepository> e : this.repos.entrySet())
				if (full || clone.dirty.remove(e.getKey()))
					clone.repos.put(e.getKey(), e.getValue().clone());
			
			return clone;
		} catch (CloneNotSupportedException e) {
			// Only reachable if Cloneable were missing; it then returns this instance unchanged.
			return this;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return the lock
	 */
	public ReadWriteLock getLock() {
		return lock;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return timestamp;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @param file the file whose modification time becomes the timestamp
	 */
	protected void setTimestamp(File file) {
		this.file = file;
		// Called after writeTo without taking the lock.
		this.timestamp = file != null ? file.lastModified(): 0;
	}

	public boolean isDirty(String repo) {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return dirty.contains(repo);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Takes no lock, so the caller must already hold the write lock.
	 */
	protected void setDirty(String repo) {
		if (repo != null)
			dirty.add(repo);
	}
	
	/**
	 * Marks every repository for which hasPermissions reports true for the given names. A null or
	 * empty collection, or an empty model, marks nothing.
	 */
	protected void setDirty(Collection<SvnAclName> names) {
		if (names != null && names.size() > 0 && repos.size() > 0) {
			for (SvnAclRepository repo: repos.values()) {
				if (repo.hasPermissions(names)) {
					dirty.add(repo.getName());
				}
			}
		}
	}

	//-----------------------------------------------------------------------
	// Group-related methods
	//-----------------------------------------------------------------------

	public void addGroup(final SvnAclGroup group) {
		if (group != null && StringUtils.isNotBlank(group.getName())) {
			final Lock lock = this.lock.writeLock();
			lock.lock();
			try {
				groups.put(group.getName(), group);
			} finally {
				lock.unlock();
			}
		}
	}
	
	protected SvnAclGroup checkGroup(String name, boolean required) {
		SvnAclGroup group = null;
		if (name != null) {
			// A leading "@" is stripped, so "@dev" and "dev" find the same group.
			group = groups.get(name.startsWith("@") ? name.substring(1) : name);
		}
		if (null == group && required)
			logger.warn("Group not found <" + name + ">");
		return group;
	}

	public SvnAclGroup getGroup(final String name) {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return checkGroup(name, false);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Logs itself rather than passing required down, so the warning is issued after the read lock
	 * is released.
	 */
	public SvnAclGroup getGroup(final String name, final boolean required) {
		final SvnAclGroup g = getGroup(name);
		if (g == null && required)
			logger.warn("Group not found <" + name + ">");
		return g;
	}

	public Set<String> getGroupNames() {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			// The returned set is a read-only view of the live key set, so it reflects later
			// changes and is read outside the lock.
			return Collections.unmodifiableSet(groups.keySet());
		} finally {
			lock.unlock();
		}
	}
	
	public Collection<SvnAclGroup> getGroups() {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return Collections.unmodifiableCollection(groups.values());
		} finally {
			lock.unlock();
		}
	}
	
	public void removeGroup(final String group) {
		if (group != null) {
			final Lock lock = this.lock.writeLock();
			lock.lock();
			try {
				groups.remove(group);
			} finally {
				lock.unlock();
			}
		}
	}

	//-----------------------------------------------------------------------
	// Repository-related methods
	//-----------------------------------------------------------------------
	
	public void addRepository(final ProjectDto project, final String repo, final Map<RoleDto, Map<String, Object>> roles, final String template, final RoleMapper mapper) {
		// Reuses an existing repository of that name or creates one. Each role becomes a group
		// from the project, the role and its MEMBERS value, and it gets the PERMISSIONS value on
		// "/" when one is present. Directories are then copied from the template repository, with
		// group names translated through the mapper. The nested addGroup call takes the write lock
		// again, which the reentrant lock allows.
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			SvnAclRepository repo1 = checkRepository(repo, false);
			if (repo1 == null)
				repos.put(repo, repo1 = new SvnAclRepository(repo));

			if (roles != null) {
				for (Entry<RoleDto, Map<String, Object>> item: roles.entrySet()) {
					final SvnAclGroup group = new SvnAclGroup(project, item.getKey(), item.getValue().get(MEMBERS));
					addGroup(group);
					final SvnAclPermission perm = (SvnAclPermission) item.getValue().get(PERMISSIONS);
					if (perm != null) {
						repo1.setGroupPermission(group.getName(), "/", perm, false);
					}
				}
			}

			if (StringUtils.isNotBlank(template)) {
				repo1.copyDirectories(checkRepository(template, true), new SvnAclNameMapper(groups, mapper));
			}
			
			setDirty(repo1.getName());
		} finally {
			lock.unlock();
		}
	}

	public boolean deleteRepository(final String repo) {
		if (StringUtils.isNotBlank(repo)) {
			final Lock lock = this.lock.writeLock();
			lock.lock();
			try {
				// After removing the repository, the group map keeps only the groups still
				// reachable from the remaining repositories, including nested member groups.
				// getPermittedGroups takes the read lock while this thread holds the write lock,
				// which a ReentrantReadWriteLock permits.
				final SvnAclRepository repo1 = repos.remove(repo);
				if (repo1 != null) {
					// Remove unnecessary groups
					final List<String> usedGroups = getPermittedGroups();
					groups.keySet().retainAll(usedGroups);

					dirty.remove(repo1.getName());
					
					return true;
				} else {
					logger.warn("Repository not found <" + repo + ">");
					return false;
				}
			} finally {
				lock.unlock();
			}
		} else
			return false;
	}
	
	public boolean repositoryExists(final String repo) {
		return getRepository(repo) != null;
	}
	
	public Set<String> getRepositoryNames() {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return Collections.unmodifiableSet(repos.keySet());
		} finally {
			lock.unlock();
		}
	}
	
	public Collection<SvnAclRepository> getRepositories() {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return Collections.unmodifiableCollection(repos.values());
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Looks up without locking; required only adds a warning when the repository is missing.
	 */
	protected SvnAclRepository checkRepository(String name, boolean required) {
		SvnAclRepository repo = repos.get(name);
		if (required && repo == null) {
			logger.warn("Repository not found <" + name + ">");
		}
		return repo; 
	}
	
	public SvnAclRepository getRepository(String name) {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return checkRepository(name, false);
		} finally {
			lock.unlock();
		}
	}

	public SvnAclRepository getRepository(String name, boolean required) {
		final SvnAclRepository r = getRepository(name);
		if (r == null && required) {
			logger.warn("Repository not found <" + name + ">");
		}
		return r; 
	}

	//-----------------------------------------------------------------------
	// Directory-related methods
	//-----------------------------------------------------------------------

	public SvnAclDirectory addDirectory(final String repo, final String directory) {
		// The directory object is built before the lock is taken; the repository is created on
		// demand and the result is marked dirty under the name the directory reports.
		SvnAclDirectory dir = new SvnAclDirectory(directory);
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			dir = addDirectory(repo, dir);
			setDirty(dir.getRepo());
		} finally {
			lock.unlock();
		}
		return dir;
	}

	public boolean renameDirectory(final String repo, final String old, final String path) {
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			// The repository is marked dirty only when it exists and its renameDirectory reports
			// success.
			final SvnAclRepository repo1 = checkRepository(repo, true);
			if (repo1 != null && repo1.renameDirectory(old, path)) {
				setDirty(repo1.getName());
				return true;
			} else
				return false;
		} finally {
			lock.unlock();
		}
	}

	//-----------------------------------------------------------------------
	// Group manipulation methods
	//-----------------------------------------------------------------------
	
	public void addGroup(final ProjectDto project, final String repo, final RoleDto role, final Collection<?> members, final SvnAclPermission perm) {
		// Replaces any group of the same name with one built from project, role and members. Given
		// a repository, the group gets perm on "/" when perm is not null, and that repository is
		// marked dirty. Without one, every group that lists the qualified name among its members
		// is collected. Each repository that grants permissions to any of those containing groups
		// is then marked dirty, because their effective members changed.
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			final SvnAclGroup group = new SvnAclGroup(project, role, members);
			groups.put(group.getName(), group);
			
			if (StringUtils.isNotBlank(repo)) {
				final SvnAclRepository repo1 = checkRepository(repo, true);
				if (repo1 != null) {
					if (perm != null)
						repo1.setGroupPermission(group.getName(), "/", perm, false);
					setDirty(repo1.getName());
				}
			} else { // add group as a normal group
				final SvnAclName qname = new SvnAclName(group.getName(), true);
				final List<SvnAclName> roles = new ArrayList<>(32);
				for (SvnAclGroup g: groups.values()) {
					if (g.getMembers().contains(qname.getName())) {
						roles.add(new SvnAclName(g.getName(), true));
					}
				}
				setDirty(roles);
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void deleteGroup(final String repo, final String name) {
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			// The name goes through SvnAclName so both the plain group key and the qualified
			// member form can be used below.
			final SvnAclName qname = new SvnAclName(name, true);
			groups.remove(qname.getGroup());
			
			if (StringUtils.isNotBlank(repo)) {
				// With a repository, the group's permissions are removed from every directory of
				// that repository only.
				final SvnAclRepository repo1 = checkRepository(repo, true);
				if (repo1 != null) {
					for (SvnAclDirectory dir: repo1.getDirectories()) {
						dir.removePermission(qname);
					}
					setDirty(repo1.getName());
				}
			} else { // remove group from upper level groups
				final List<SvnAclName> roles = new ArrayList<>(32);
				for (SvnAclGroup g: groups.values()) {
					// Without a repository, the group is removed in place from every other group's
					// member list, and each repository that grants permissions to an affected
					// group is marked dirty.
					if (g.getMembers().remove(qname.getName())) {
						roles.add(new SvnAclName(g.getName(), true));
					}
				}
				setDirty(roles);
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void updateGroupMembers(final ProjectDto project, final String repo, final RoleDto role, final Collection<?> members) {
		// Same as addGroup without a permission, so existing root permissions are left untouched.
		addGroup(project, repo, role, members, null);
	}
	
	public void updateGroupPermission(String repo, String role, SvnAclPermission perm) {
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			final SvnAclRepository repo1 = checkRepository(repo, true);
			// The role may carry a leading "@"; the permission is stored under the group's own
			// name.
			final SvnAclGroup group = checkGroup(role, true);
			if (repo1 != null && group != null) {
				repo1.setGroupPermission(group.getName(), "/", perm, false);
				setDirty(repo1.getName());
			}
		} finally {
			lock.unlock();
		}
	}
	
	//-----------------------------------------------------------------------
	// Permission-related methods
	//-----------------------------------------------------------------------

	public void setGroupPermission(final String repo, final String dir, final Map<String, String> roles, final boolean create) {
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			// Each map entry pairs a group name with a permission string parsed by
			// SvnAclPermission.getInstance. Unknown groups are skipped with a warning, and the
			// repository is marked dirty whether or not any entry was applied.
			final SvnAclRepository repo1 = checkRepository(repo, true);
			if (repo1 != null) {
				for (Entry<String, String> e: roles.entrySet()) {
					final SvnAclGroup group = checkGroup(e.getKey(), true);
					if (group != null) {
						repo1.setGroupPermission(e.getKey(), dir, SvnAclPermission.getInstance(e.getValue()), create);
					}
				}
				setDirty(repo1.getName());
			}
		} finally {
			lock.unlock();
		}
	}

	public SvnAclPermission findGroupPermission(final String repo, final String role, final String path) {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			final SvnAclRepository repo1 = checkRepository(repo, true);
			// A missing repository yields SvnAclPermission.NONE instead of null.
			return repo1 != null ? repo1.findGroupPermission(role, path) : SvnAclPermission.NONE;
		} finally {
			lock.unlock();
		}
	}
	
	//-----------------------------------------------------------------------
	// Group- and name search related methods
	//-----------------------------------------------------------------------

	public List<String> getPermittedGroups(SvnAclRepository repo1) {
		// A null repository yields an immutable empty list; otherwise each directly permitted
		// group is appended together with its nested member groups.
		List<String> names = Collections.emptyList();
		if (repo1 != null) {
			final Lock lock = this.lock.readLock();
			lock.lock();
			try {
				names = new ArrayList<>();
				for (String g: repo1.getPermittedGroups())
					addPermittedGroup(g, names, names.size());
			} finally {
				lock.unlock();
			}
		}
		return names;
	}

	public List<String> getPermittedGroups() {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			// Collects groups across all repositories into one list, each name at most once.
			final List<String> names = new ArrayList<>(groups.size());
			for (SvnAclRepository repo: repos.values()) 
				for (String name: repo.getPermittedGroups())
					addPermittedGroup(name, names, names.size());
			return names;
		} finally {
			lock.unlock();
		}
	}
	
	public List<String> getPermittedGroups(String repo) {
		return getPermittedGroups(getRepository(repo, true));
	}

	/**
	 * Add a group to an ordered group list, and recursively add its member groups.
	 * 
	 * @param name The name of the group to add
	 * @param names The list of group name to extend
	 * @param index The index to insert the group at
	 */
	protected void addPermittedGroup(final String name, final List<String> names, int index) {
		// The contains check keeps each name once and stops recursion on cyclic memberships,
		// because a name is inserted before its members are visited. Member groups go to index 0,
		// ahead of their containers. Example: "dev" has members "@core" and "alice", and "core"
		// has member "bob"; starting from [] this gives [dev], then [core, dev].
		if (!names.contains(name)) {
			names.add(index, name);
			final SvnAclGroup g = checkGroup(name, true);
			if (g != null && g.getMembers() != null && !g.getMembers().isEmpty()) {
				for (String m: g.getMembers()) {
					if (m.startsWith("@")) {
						// If member is a group, add it at the beginning
						addPermittedGroup(m.substring(1), names, 0);
					}
				}
			}
		}
	}
	
	public Collection<SvnAclGroup> getGroups(SvnAclRepository repo1) {
		// Resolves the ordered names from addPermittedGroup to group objects; names with no
		// defined group are skipped with a warning.
		List<SvnAclGroup> result = Collections.emptyList();
		if (repo1 != null) {
			final Lock lock = this.lock.readLock();
			lock.lock();
			try {
				List<String> names = new ArrayList<>();
				for (String g: repo1.getPermittedGroups())
					addPermittedGroup(g, names, names.size());
				if (!names.isEmpty()) {
					result = new ArrayList<>(names.size());
					for (String name: names) {
						final SvnAclGroup g = checkGroup(name, true);
						if (g != null)
							result.add(g);
					}
				}
			} finally {
				lock.unlock();
			}
		}
		return result;
	}
	
	public Set<String> getUserNames(SvnAclGroup g) {
		// Expands nested groups recursively into a sorted set of plain user names; a null group or
		// one without members gives an immutable empty set.
		Set<String> users = Collections.emptySet();
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			if (g != null && g.getMembers() != null && !g.getMembers().isEmpty()) {
				users = new TreeSet<>();
				for (String m: g.getMembers()) {
					if (m.startsWith("@")) {
						// add current group members, if not already present
						users.addAll(getUserNames(checkGroup(m.substring(1), true)));
					} else {
						// add user
						users.add(m);
					}
				}
			}
		} finally {
			lock.unlock();
		}
		return users;
	}

	
	public Set<String> getUserNames(SvnAclRepository repo1) {
		Set<String> users = Collections.emptySet();
		if (repo1 != null) {
			final Lock lock = this.lock.readLock();
			lock.lock();
			try {
				users = new TreeSet<>();
				// Permitted names that are groups are expanded to their users, and the others are
				// taken as user names directly.
				for (SvnAclName n: repo1.getPermitted()) {
					if (n.isGroup()) {
						// add current group members, if not already present
						users.addAll(getUserNames(checkGroup(n.getGroup(), true)));
					} else {
						// add user
						users.add(n.getName());
					}
				}
			} finally {
				lock.unlock();
			}
		}
		return users;
	}
	
	public Set<String> getUserNames(String repo) {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			// A null name means the union of users over all repositories; an unknown name gives an
			// empty set.
			if (repo != null) {
				return getUserNames(checkRepository(repo, true));
			} else {
				final Set<String> users = new TreeSet<>();
				for (SvnAclRepository repo1: repos.values()) {
					users.addAll(getUserNames(repo1));
				}
				return users;
			}
		} finally {
			lock.unlock();
		}
	}

	
	//-----------------------------------------------------------------------
	// Other methods
	//-----------------------------------------------------------------------

	public void repair(Map<ProjectDto, Map<RoleDto, Map<String, Object>>> roles) {
		// Projects are keyed by mount point, which must equal the repository name; projects with a
		// blank mount point are left out of this map.
		final Map<String, ProjectDto> projects = new HashMap<>(roles.size());
		for (ProjectDto p: roles.keySet()) {
			if (StringUtils.isNotBlank(p.getMountPoint()))
				projects.put(p.getMountPoint(), p);
		}
			
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			// All dirty marks are dropped first; every repository that survives is marked again at
			// the end.
			dirty.clear();
			// Repositories without a matching project are discarded.
			for (Iterator<String> i = repos.keySet().iterator(); i.hasNext();) {
				final String repo = i.next();
				if (!projects.containsKey(repo)) {
					i.remove();
				}
			}
			
			// Groups are rebuilt from the roles. A project whose mount point has no repository yet
			// gets a new one with root permissions. Any other project, including one with a blank
			// mount point, only contributes its groups.
			groups.clear();
			// Add roles as groups/repositories
			for (Entry<ProjectDto, Map<RoleDto, Map<String, Object>>> p : roles.entrySet()) {
				final ProjectDto project = p.getKey();
				final String repo = project.getMountPoint();
				if (StringUtils.isNotBlank(repo) && !repos.containsKey(repo)) { // create new project
					addRepository(project, repo, p.getValue(), null, null);
				} else { // add all groups
					for (Entry<RoleDto, Map<String, Object>> e: p.getValue().entrySet()) {
						addGroup(new SvnAclGroup(project, e.getKey(), e.getValue().get(MEMBERS)));
					}
				}
			}

			// Optimize repositories
			for (SvnAclRepository repo1 : repos.values()) {
				// Each repository is optimized against all current group names and a map from
				// "role" plus the role id to that role's permission. Example: a role with id 7 and
				// permission read maps as "role7" to read.
				final ProjectDto project = projects.get(repo1.getName());
				final Map<String, SvnAclPermission> authorizedGroups = new HashMap<>();
				if (project != null) {
					for (Entry<RoleDto, Map<String, Object>> role : roles.get(project).entrySet()) {
						final String group = "role" + role.getKey().getId();
						final SvnAclPermission permissions = (SvnAclPermission) role.getValue().get(PERMISSIONS);
						authorizedGroups.put(group, permissions);
					}
				}
				repo1.optimize(groups.keySet(), authorizedGroups);
				setDirty(repo1.getName());
			}
		} finally {
			lock.unlock();
		}
	}

	//-----------------------------------------------------------------------
	// Helper methods
	//-----------------------------------------------------------------------

	private SvnAclDirectory addDirectory(final String repository, final SvnAclDirectory directory) {
		// Takes no lock; the public callers and readFrom hold the write lock. The repository is
		// created on demand.
		SvnAclRepository repo = checkRepository(repository, false);
		if (repo == null)
			repos.put(repository, repo = new SvnAclRepository(repository));

		repo.addDirectory(directory);

		return directory;
	}

	public void clear() {
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			file = null;
			timestamp = 0;

			groups.clear();

			repos.clear();
			
			dirty.clear();
		} finally {
			lock.unlock();
		}
	}
	

	//-----------------------------------------------------------------------
	// Read/write methods
	//-----------------------------------------------------------------------

	public void readFrom(final File source) throws IOException {
		// clear runs inside the held write lock because the lock is reentrant, and the file is set
		// again after clear nulled it.
		final Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			clear();
			
			this.file = source;
			if (source != null && source.exists()) {
				final PushbackReader in = new PushbackReader(new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8")), READ_BUFFER_SIZE);
				// PushbackReader allows a section header line to be pushed back and read again
				int mode = MODE_NONE;
	
				try {
					SvnAclDirectory currentDir = null;
					String lastComment = null;
					String srcLine;
					String line;
					// Lines are read one by one. Blank lines are skipped, and comment lines are
					// kept only inside "[groups]", where they attach to the next group.
					int count = 1;
					while (in.ready()) {
						// Read line, strip crlf
						srcLine = readLine(in);
						line = StringUtils.chomp(srcLine);
						count++;
						if (line.length() == 0)
							continue;
	
						// Level 0 elements
						if (line.startsWith("#")) { // comment
							if (mode == MODE_GROUP)
								lastComment = line;
							continue;
						} else if (line.startsWith("[")) {
							// A header seen while inside a section closes that section and is
							// pushed back whole, so the next loop pass reads it again in MODE_NONE
							// and opens the new section. The pushback buffer holds
							// READ_BUFFER_SIZE characters, so a longer line is cut and a separator
							// is appended.
							if (mode != MODE_NONE) {
								// signal end of current section, and push back current line	
								mode = MODE_NONE;
								currentDir = null;
								lastComment = null;
								if (srcLine.length() > READ_BUFFER_SIZE) {
									logger.warn("Too long section name <" + srcLine + ">");
									srcLine = srcLine.substring(0, READ_BUFFER_SIZE) + LINE_SEPARATOR;
								}
								in.unread(srcLine.toCharArray());
							} else {
								// The brackets are stripped and the name is trimmed; a header
								// without a closing "]" is still accepted.
								final String name = (line.endsWith("]") ? line.substring(1, line.length() - 1) : line.substring(1)).trim();
								// Level 1 elements
								if ("groups".equals(name)) {
									mode = MODE_GROUP;
									continue;
								} else {
									mode = MODE_REPO;
									String rep = null;
									SvnAclDirectory dir = null;
									// The name is split at the first colon. Example:
									// "[proj:/trunk]" gives repository "proj" and directory
									// "/trunk", while "[proj]" gives directory "/".
									final int p = name.indexOf(':');
									if (p != -1) { // repo:dir
										rep = name.substring(0, p).trim();
										dir = new SvnAclDirectory(name.substring(p + 1).trim());
									} else { // repo
										rep = name;
										dir = new SvnAclDirectory("/"); // root
									}
									if (logger.isTraceEnabled()) {
										logger.trace("Directory parsed: " + dir.toString());
									}
									addDirectory(rep, dir);
									if (currentDir != null)
										logger.warn("Wrong state: current directory defined!");
									currentDir = dir;
									continue;
								}	
							}
						}
	
						switch (mode) {
	
						case MODE_GROUP:
							// Each line in "[groups]" becomes a group, carrying the comment line
							// just before it, which is then dropped.
							SvnAclGroup group = new SvnAclGroup(line, lastComment);
							if (logger.isTraceEnabled()) {
								logger.trace("Group parsed: " + group.toString());
							}
							addGroup(group);
							lastComment = null;
							break;
						case MODE_REPO:
							// Split at the first "=", so "@dev = rw" gives name "@dev " and
							// permission " rw" as passed to the constructors; lines without "="
							// are ignored.
							int p = line.indexOf('=');
							if (p != -1) {
								final SvnAclName name = new SvnAclName(line.substring(0, p));
								final SvnAclPermission perm = SvnAclPermission.getInstance(line.substring(p + 1));
								currentDir.setPermission(name, perm);
							}
						}
					}
				} finally {
					in.close();
					// The timestamp is taken even when parsing fails, since it runs in the finally
					// block.
					timestamp = source.lastModified();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Drops every carriage return and stops at a newline or end of input, keeping the newline.
	 * Example: "abc\r\n" gives "abc\n". The kept newline is what a pushed-back header needs in
	 * order to be read again as its own line.
	 */
	private String readLine(final Reader in) throws IOException {
		final StringBuilder result = new StringBuilder();
		int c;
		while (true) {
			c = in.read();
			if (c == '\r')
				continue;
			if (c == -1 || c == '\n')
				break;
			result.append((char) c);
		}
		if (c == '\n')
			result.append((char) c);
		return result.toString();
	}

	private void writeAcl(final Writer out, final Collection<SvnAclGroup> groups, final Collection<SvnAclRepository> repos) throws IOException {
		// The "[groups]" header is always written first, then each group, then each repository
		// section.
		out.write("[groups]");
		out.write(LINE_SEPARATOR);

		for (SvnAclGroup group: groups) {
			if (group != null)
				group.write(out);
		}
		for (SvnAclRepository repo: repos) {
			repo.write(out);
		}
	}

	@Override
	public String toString() {
		// Writing to a StringWriter does not throw, so the catch block stays empty.
		final StringWriter buf = new StringWriter(READ_BUFFER_SIZE);
		try {
			write(buf);
		} catch (IOException ex) {
			// impossible
		}
		return buf.toString();
	}

	public void write(final Writer out) throws IOException {
		final Lock lock = this.lock.readLock();
		lock.lock();
		try {
			writeAcl(out, groups.values(), repos.values());
		} finally {
			lock.unlock();
		}
	}

	public void write(final SvnAclRepository repo, final Writer out) throws IOException {
		if (repo != null) {
			// Takes the write lock, not the read lock, because the dirty set is changed. Only the
			// groups reachable from this repository are written, nested groups before their
			// containers.
			final Lock lock = this.lock.writeLock();
			lock.lock();
			try {
				writeAcl(out, getGroups(repo), PersistenceUtils.createSingleItemList(repo));
				// Clears the dirty mark only after the write succeeded.
				dirty.remove(repo.getName());
			} finally {
				lock.unlock();
			}
		}
	}
	
	public void writeTo(final File target) throws IOException {
		if (target != null) {
			// The temporary file is created in the target's directory so it can be renamed onto
			// the target. The target is deleted and replaced only after the full write succeeded;
			// otherwise done stays false and the target is left as it was.
			final File temp = File.createTempFile("cbsvnacl", null, target.getParentFile());
			boolean done = false;
			final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
			try {
				out.write("#CodeBeamer");
				out.newLine();
				out.write("#" + new Date());
				out.newLine();
				write(out);
				done = true;
			} finally {
				out.close();
			}
			
			if (done) { // write ok
				target.delete();
				temp.renameTo(target);
				// Records the target's new modification time, so the timestamp matches the file
				// just written.
				setTimestamp(target);
			}
		}
	}

}

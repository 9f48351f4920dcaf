package com.oblavel.codebeamer.scm.provider.support;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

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
 * SVN ACL (Subversion Apache HTTP Server authorization) synchronization cache.
 * Thread-safe implementation.
 */
public class SvnAclCache implements Serializable, Cloneable {
    private static final transient Logger logger = Logger.getLogger(SvnAclCache.class);

    /** ACL files written by earlier releases need their group names converted while reading. */
    public static final ReleaseId RELEASE_6_2 = new ReleaseId("6.2");

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final int READ_BUFFER_SIZE = 2048;
    
    private final int MODE_NONE = 0; 
    private final int MODE_GROUP = 1; 
    private final int MODE_REPO = 2;

    private File file;
    private long timestamp;
    private SortedMap<String, SvnAclGroup> groups;
    private SortedMap<String, SvnAclRepository> repos;
    private Set<String> dirty;

    private ReadWriteLock lock;

    public SvnAclCache(File file) throws IOException {
        groups = new TreeMap<String, SvnAclGroup>();
        repos = new TreeMap<String, SvnAclRepository>();
        dirty = new HashSet<String>();
        lock = new ReentrantReadWriteLock();

        readFrom(file);
    }

    public SvnAclCache() {
        groups = new TreeMap<String, SvnAclGroup>();
        repos = new TreeMap<String, SvnAclRepository>();
        dirty = new HashSet<String>();
        lock = new ReentrantReadWriteLock();
    }

    /**
     * Clones this instance or the modified items of this instance after clear the dirty sign.
     * @param all all the items must be copied to the returned instance and the state of dirty items is ignored
     * @return cloned ACL cache
     */
    public SvnAclCache clone(boolean all) {
        Lock read = lock.readLock();
        read.lock();
        try {
            // super.clone() is shallow; the lock and both maps are replaced below so the copy
            // shares no mutable state with this instance. Group objects are shared and only
            // repositories are cloned.
            SvnAclCache copy;
            // Callers may hold the read lock, so the dirty set is swapped under this monitor
            // (the write lock cannot be taken while a read lock is held).
            synchronized (this) {
                copy = (SvnAclCache) super.clone();
                // With all set, the copy gets an empty dirty set and every repository is copied.
                // Otherwise the copy keeps this dirty set while this instance gets a fresh one, so the
                // dirty marks pass to the copy and are cleared here.
                if (all) {
                    copy.dirty = new HashSet<String>();
                }
                else {
                    dirty = new HashSet<String>();
                }
            }
            copy.lock = new ReentrantReadWriteLock();
            copy.groups = new TreeMap<String, SvnAclGroup>(this.groups);
            copy.repos = new TreeMap<String, SvnAclRepository>();
            for (Map.Entry<String, SvnAclRepository> entry : this.repos.entrySet()) {
                // In partial mode each copied name is taken out of the copy's dirty set, so only
                // repositories modified since the last write are copied. The dirty field is
                // swapped under this instance's monitor.
                if (all || copy.dirty.remove(entry.getKey())) {
                    copy.repos.put(entry.getKey(), entry.getValue().clone());
                }
            }
            return copy;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen because this class implements Cloneable.
            return this; // impossible
        }
        finally {
            read.unlock();
        }
    }

    /**
     * @return ACL file of this cache
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the lock object of this cache
     */
    public ReadWriteLock getLock() {
        return lock;
    }

    /**
     * @return the last write or read time stamp of the ACL file of this cache in a thread-safe manner
     */
    public long getTimestamp() {
        Lock read = lock.readLock();
        read.lock();
        try {
            return timestamp;
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Callers must hold the write lock; it reads lastModified so the stored value matches the file
     * on disk, and 0 when there is no file.
     */
    protected void setTimestamp(File target) {
        file = target;
        timestamp = (target != null ? target.lastModified() : 0L);
    }

    /**
     * Check the dirty sign of an item (repository).
     * 
     * @param repoName name of the repository
     * @return true if an item (repository) of this cache was modified since loaded from or written to disk
     */
    public boolean isDirty(String repoName) {
        Lock read = lock.readLock();
        read.lock();
        try {
            return dirty.contains(repoName);
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Callers must hold the write lock; a null name is ignored.
     */
    protected void setDirty(String repoName) {
        if (repoName != null) {
            dirty.add(repoName);
        }
    }

    /**
     * Marks every repository that grants a permission to any of the given names. Nothing happens
     * for a null or empty list or when no repositories are cached.
     */
    protected void setDirty(Collection<SvnAclName> names) {
        if (names != null && names.size() > 0 && repos.size() > 0) {
            for (SvnAclRepository repo : repos.values()) {
                if (repo.hasPermissions(names)) {
                    dirty.add(repo.getName());
                }
            }
        }
    }

    /**
     * Add a new group to this cache.
     * 
     * @param group the new group to add
     */
    public void addGroup(SvnAclGroup group) {
        if (group != null && StringUtils.isNotBlank(group.getName())) {
            Lock write = lock.writeLock();
            write.lock();
            try {
                groups.put(group.getName(), group);
            }
            finally {
                write.unlock();
            }
        }
    }

    protected SvnAclGroup checkGroup(String name, boolean shouldExist) throws SvnAclNoSuchGroupException {
        SvnAclGroup group = null;
        if (name != null) {
            group = groups.get(name.startsWith("@") ? name.substring(1) : name);
        }
        if (group == null && shouldExist) {
            throw new SvnAclNoSuchGroupException(
                    "Group not found <" + name + ">");
        }
        return group;
    }

    /**
     * Find a group in this cache.
     * 
     * @param name name of a group
     * @return the group or null if not found
     */
    public SvnAclGroup getGroup(String name) {
        Lock read = lock.readLock();
        read.lock();
        try {
            return checkGroup(name, false);
        }
        catch (SvnAclNoSuchGroupException ex) {
            // checkGroup never throws when shouldExist is false.
            return null; // impossible
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Find a group in this cache, in strict mode throw an exception if not found.
     * 
     * @param name name of a group
     * @param shouldExist if true throw SvnAclNoSuchGroupException if no group found
     * @return the group or null if not found in not strict mode
     */
    public SvnAclGroup getGroup(String name, boolean shouldExist) throws SvnAclNoSuchGroupException {
        SvnAclGroup group = getGroup(name);
        if (group == null && shouldExist) {
            throw new SvnAclNoSuchGroupException(
                    "Group not found <" + name + ">");
        }
        return group;
    }

    /**
     * @return names of the cached groups
     */
    public Set<String> getGroupNames() {
        Lock read = lock.readLock();
        read.lock();
        try {
            // Returns a snapshot copy, so callers can iterate it after the lock is released.
            return groups.isEmpty() ? Collections.EMPTY_SET : new TreeSet<String>(groups.keySet());
        }
        finally {
            read.unlock();
        }
    }

    /**
     * @return the group list
     */
    public Collection<SvnAclGroup> getGroups() {
        Lock read = lock.readLock();
        read.lock();
        try {
            // Like getGroupNames, this returns a snapshot copy, so callers can iterate it after the
            // lock is released.
            return Collections.unmodifiableCollection(new ArrayList<SvnAclGroup>(groups.values()));
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Remove a group only from this cache.
     * 
     * @param group the group to remove
     */
    public void removeGroup(String group) {
        if (group != null) {
            Lock write = lock.writeLock();
            write.lock();
            try {
                groups.remove(group);
            }
            finally {
                write.unlock();
            }
        }
    }

    /**
     * Add a new repository to this cache.
     * 
     * @param repository the new repository to add
     * @param roleMembers project members by added roles
     * @param rolePerms permissions by added roles
     * @param templateRepoName the repository whose directories are copied into the new repository
     * @throws SvnAclNoSuchRepositoryException if given template repo does not exist in this cache
     */
    public void addRepository(ScmRepositoryDto repository, Map<RoleDto, Set<UserDto>> roleMembers,
            Map<RoleDto, SvnAclPermission> rolePerms, String templateRepoName) throws SvnAclNoSuchRepositoryException {
        Lock write = lock.writeLock();
        write.lock();
        try {
            ProjectDto project = repository.getProject();

            SvnAclRepository repo = checkRepository(repository.getName(), false);
            if (repo == null) {
                // The repository is created when missing, so calling this again for an existing
                // repository only adds to it.
                repos.put(repository.getName(), repo = new SvnAclRepository(repository.getName()));
                setDirty(repo.getName());
            }

            if (roleMembers != null && roleMembers.size() > 0) {
                SvnAclGroup group;
                for (Map.Entry<RoleDto, Set<UserDto>> role : roleMembers.entrySet()) {
                    // Roles of the repository's project become cache groups, replacing any cached
                    // group of the same name.
                    group = new SvnAclGroup(
                            repository.getProject(), role.getKey(), role.getValue());
                    groups.put(group.getName(), group);
                }
                setDirty(repo.getName());
            }

            if (rolePerms != null && rolePerms.size() > 0) {
                for (Map.Entry<RoleDto, SvnAclPermission> role : rolePerms.entrySet()) {
                    // Role permissions are set on the repository root "/" and do not recurse.
                    repo.setGroupPermission(
                            SvnAclGroup.name(project, role.getKey()), "/", role.getValue(), false);
                }
                setDirty(repo.getName());
            }

            if (StringUtils.isNotBlank(templateRepoName)) {
                // Directories are copied from the template with group names remapped for this
                // repository's project; a missing template throws after the earlier steps have
                // already changed the cache.
                repo.copyDirectories(checkRepository(templateRepoName, true), new SvnAclNameMapper(groups, repository.getProject().getId()));
                setDirty(repo.getName());
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Rename a repository.
     * 
     * @param repoName the repository to rename
     * @param newName new name of the repository
     * @return true if the name was changed
     */
    public boolean renameRepository(String repoName, String newName) {
        // Blank or equal names do nothing and return false.
        if (StringUtils.isNotBlank(repoName) && StringUtils.isNotBlank(newName) && !StringUtils.equals(repoName, newName)) {
            Lock write = lock.writeLock();
            write.lock();

            try {
                SvnAclRepository repo = repos.remove(repoName);
                if (repo != null) {
                    repo.setName(newName);
                    // The repository is stored under its new name and its dirty mark moves with
                    // it, so a pending write is kept.
                    repos.put(newName, repo);

                    dirty.remove(repoName);
                    dirty.add(newName);

                    return true;
                }
            }
            finally {
                write.unlock();
            }
        }
        return false;
    }

    /**
     * Delete a repository. The groups which are not referenced by any remaining repository are removed from this cache.
     * 
     * @param repoName the repository to delete
     * @return true if the repository was found and removed
     */
    public boolean deleteRepository(String repoName) {
        if (StringUtils.isNotBlank(repoName)) {
            Lock write = lock.writeLock();
            write.lock();
            try {
                SvnAclRepository repo = repos.remove(repoName);
                if (repo != null) {
                    // Remove group names which are not referenced anymore
                    try {
                        // Run after the repository is removed, so groups used only by it, and not
                        // nested in a group still in use, are dropped.
                        List<String> usedGroups = getPermittedGroups(false);
                        groups.keySet().retainAll(usedGroups);
                        
                        dirty.remove(repo.getName());
                        return true;
                    }
                    catch (SvnAclNoSuchGroupException e) {
                        logger.error("This should not have happened", e);
                        return true;
                    }
                }
                logger.warn("Repository not found <" + repoName + ">");
            }
            finally {
                write.unlock();
            }
        }
        return false;
    }
    
    /**
     * Check the existence of a repository.
     * 
     * @param repoName name of the repository to find in this cache
     * @return true if a repository with given name exists in the cache.
     */
    public boolean repositoryExists(String repoName) {
        return getRepository(repoName) != null;
    }

    /**
     * @return names of the repositories
     */
    public Set<String> getRepositoryNames() {
        Lock read = lock.readLock();
        read.lock();
        try {
            // This is a live read-only view; later changes to the cache show through it after the
            // lock is released.
            return Collections.unmodifiableSet(repos.keySet());
        }
        finally {
            read.unlock();
        }
    }

    /**
     * @return the repository list
     */
    public Collection<SvnAclRepository> getRepositories() {
        Lock read = lock.readLock();
        read.lock();
        try {
            return Collections.unmodifiableCollection(repos.values());
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Callers must hold a lock. A null name throws, because TreeMap rejects null keys.
     */
    protected SvnAclRepository checkRepository(String name, boolean shouldExist) throws SvnAclNoSuchRepositoryException {
        SvnAclRepository repo = repos.get(name);
        if (repo == null && shouldExist) {
            throw new SvnAclNoSuchRepositoryException("Repository not found <" + name + ">");
        }
        return repo;
    }

    /**
     * Find a repository by name.
     * 
     * @param name name of a repository
     * @return the repository or null if not found
     */
    public SvnAclRepository getRepository(String name) {
        Lock read = lock.readLock();
        read.lock();
        try {
            return checkRepository(name, false);
        }
        catch (SvnAclNoSuchRepositoryException ex) {
            // checkRepository never throws when shouldExist is false.
            return null;
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Find a repository by name, in strict mode throw an exception if not found.
     * 
     * @param name name of a repository
     * @param shouldExist if true throw SvnAclNoSuchRepositoryException if no repository found
     * @return the repository or null if not found in not strict mode
     * @throws SvnAclNoSuchRepositoryException if the repository does not exist
     */
    public SvnAclRepository getRepository(String name, boolean shouldExist) throws SvnAclNoSuchRepositoryException {
        SvnAclRepository repo = getRepository(name);
        if (repo == null && shouldExist) {
            throw new SvnAclNoSuchRepositoryException("Repository not found <" + name + ">");
        }
        return repo;
    }

    /**
     * Add the given directory to this cache under the given repository.
     * 
     * @param repo name of the repository
     * @param path path of the directory
     * @return the new directory
     */
    public SvnAclDirectory addDirectory(String repo, String path) {
        // The directory is built outside the lock because that needs no shared state.
        SvnAclDirectory dir = new SvnAclDirectory(path);
        
        Lock write = lock.writeLock();
        write.lock();
        try {
            // A missing repository is created here rather than reported.
            dir = addDirectory(repo, dir);
            setDirty(dir.getRepo());
        }
        finally {
            write.unlock();
        }
        return dir;
    }

    /**
     * Rename/move a directory in a repository.
     * 
     * @param repoName the repository
     * @param oldName old path of the directory to rename
     * @param newName new path of the directory
     * @return true if the directory was renamed
     * @throws SvnAclNoSuchRepositoryException if the repository does not exist
     */
    public boolean renameDirectory(String repoName, String oldName, String newName) throws SvnAclNoSuchRepositoryException {
        Lock write = lock.writeLock();
        write.lock();
        try {
            SvnAclRepository repo = checkRepository(repoName, true);
            // Not-found is thrown by checkRepository, so the null check is only a guard; false
            // also comes back when the repository leaves the name unchanged.
            if (repo != null && repo.renameDirectory(oldName, newName)) {
                setDirty(repo.getName());
                return true;
            }
        }
        finally {
            write.unlock();
        }
        return false;
    }

    /**
     * Add the given group to cache and mark the given repositories as modified.
     * 
     * @param repoNames names of the repositories or null for all repository
     * @param group the group to add
     */
    public void addGroup(Collection<String> repoNames, SvnAclGroup group) throws SvnAclNoSuchRepositoryException {
        if (group != null && group.getName() != null) {
            Lock write = lock.writeLock();
            write.lock();
            try {
                groups.put(group.getName(), group);
                
                if (repoNames != null) {
                    SvnAclRepository repo;
                    for (String repoName : repoNames) {
                        repo = checkRepository(repoName, false);
                        if (repo != null) {
                            setDirty(repo.getName());
                        }
                    }
                }
                else {
                    // With no repository names given, every group that has this group as a member
                    // is collected, and repositories granting a permission to any of those groups
                    // are marked dirty.
                    SvnAclName qname = new SvnAclName(group.getName(), true);
                    List<SvnAclName> roles = new ArrayList<SvnAclName>(32);
                    // create all the names which contains the given group
                    for (SvnAclGroup check : groups.values()) {
                        // Membership is checked against the "@"-prefixed name, the same form
                        // nested groups take in member lists.
                        if (check.getMembers().contains(qname.getName())) {
                            roles.add(new SvnAclName(check.getName(), true));
                        }
                    }

                    setDirty(roles);
                }
            }
            finally {
                write.unlock();
            }
        }
    }

    /**
     * Add a new group to this cache customized by a role and its member users within a project. Gives this group the given permission
     * in the root directory of the given repository. If the repository name is empty, the repositories referring to groups which
     * contain the new group are marked as modified.
     * 
     * @param repository the repository
     * @param role the role within the project
     * @param members project members who are associated with the given role
     * @param perm permission of the group in the root directory or null
     * @throws SvnAclNoSuchRepositoryException if given repository does not exist in this cache
     */
    public void addGroup(ScmRepositoryDto repository, RoleDto role, Collection<?> members, SvnAclPermission perm)
            throws SvnAclNoSuchRepositoryException {
        Lock write = lock.writeLock();
        write.lock();
        try {
            SvnAclGroup group = new SvnAclGroup(
                    repository.getProject(), role, members);
            groups.put(group.getName(), group);

            // A blank repository name on the DTO means no single repository; dependents of the
            // group are marked dirty instead.
            if (StringUtils.isNotBlank(repository.getName())) {
                SvnAclRepository repo = checkRepository(repository.getName(), true);
                if (repo != null) {
                    if (perm != null) {
                        // A null permission adds the group without granting it anything, but the
                        // repository is still marked dirty.
                        repo.setGroupPermission(group.getName(), "/", perm, false);
                    }
                    setDirty(repo.getName());
                }
            }
            else {
                SvnAclName qname = new SvnAclName(group.getName(), true);
                List<SvnAclName> roles = new ArrayList<SvnAclName>(32);
                // create all the names which contains the given group
                for (SvnAclGroup check : groups.values()) {
                    if (check.getMembers().contains(qname.getName())) {
                        roles.add(new SvnAclName(check.getName(), true));
                    }
                }

                setDirty(roles);
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Delete a group from this cache and its permissions from the given repositories.
     * 
     * @param repoNames names of the repositories or null if the group should be removed from all the group members
     * @param groupName name of the group to remove in the repository
     * @throws SvnAclNoSuchRepositoryException
     */
    public void deleteGroup(Collection<String> repoNames, String groupName) throws SvnAclNoSuchRepositoryException {
        Lock write = lock.writeLock();
        write.lock();

        try {
            SvnAclName group = new SvnAclName(groupName, true);
            // The map key is the bare group name, while member lists hold the qualified "@" form,
            // so both forms are used below.
            groups.remove(group.getGroup());
            
            if (repoNames != null) {                
                SvnAclRepository repo;
                for (String repoName : repoNames) {
                    repo = checkRepository(repoName, false);
                    if (repo != null) {
                        for (SvnAclDirectory dir : repo.getDirectories()) {
                            dir.removePermission(group);
                        }

                        setDirty(repo.getName());
                    }
                }
            }
            else {
                List<SvnAclName> roles = new ArrayList<SvnAclName>(32);
                // delete the given group from all the group member and create names which contain the given group
                for (SvnAclGroup check : groups.values()) {
                    // The group is removed from every group that has it as a member; groups that
                    // changed are collected so repositories using them get rewritten.
                    if (check.getMembers().remove(group.getName())) {
                        roles.add(new SvnAclName(check.getName(), true));
                    }
                }

                setDirty(roles);
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Set anonymous access permissions in the root of the repository.
     * 
     * @param repoName name of the repository to find in this cache
     * @param permission the permission to set
     * @throws SvnAclNoSuchRepositoryException if given repository does not exist in this cache
     */
    public void setAnonymousPermission(String repoName, SvnAclPermission permission) throws SvnAclNoSuchRepositoryException {
        Lock write = lock.writeLock();
        write.lock();
        
        try {
            SvnAclRepository repo = checkRepository(repoName, true);
            if (repo != null) {
                // "*" is the ACL entry for anonymous users; false marks it as not a group name.
                SvnAclName group = new SvnAclName("*", false);
    
                SvnAclDirectory root = repo.getDirectory("/");
                // Null or NONE removes the anonymous entry instead of writing an explicit none.
                if (permission != null && ! SvnAclPermission.NONE.equals(permission)) {
                    root.setPermission(group.getName(), permission);
                }
                else {
                    root.removePermission(group.getName());
                }
                setDirty(repo.getName());
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Copy a permission for a group based a template.
     * 
     * @param repoName name of the target repository 
     * @param groupName name of the group to find in this cache
     * @param templateName name of the group which templates the operation
     * @param perm the permission to set
     * @throws SvnAclNoSuchRepositoryException if no repository found
     * @throws SvnAclNoSuchGroupException if the group does not exist
     */
    public void copyGroupPermission(String repoName, String groupName, String templateName, SvnAclPermission perm)
            throws SvnAclNoSuchRepositoryException, SvnAclNoSuchGroupException {
        Lock write = lock.writeLock();
        write.lock();
        
        try {
            SvnAclRepository repo = checkRepository(repoName, true);
            SvnAclGroup group = checkGroup(groupName, true);
            if (repo != null && group != null) {
                // A missing template group is allowed; the permission is then set plainly on the
                // root.
                SvnAclGroup template = checkGroup(templateName, false);
                if (template != null) {
                    repo.copyGroupPermissions(group.getName(), template.getName(),
                            "/", perm, false);
                }
                else {
                    repo.setGroupPermission(group.getName(), "/", perm, false);
                }
                setDirty(repo.getName());
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Update a permission for a group.
     * 
     * @param repoName name of the target repository 
     * @param groupName name of the group to find in this cache
     * @param perm the permission to set
     * @throws SvnAclNoSuchRepositoryException if no repository found
     * @throws SvnAclNoSuchGroupException if the group does not exist
     */
    public void updateGroupPermission(String repoName, String groupName, SvnAclPermission perm)
            throws SvnAclNoSuchRepositoryException, SvnAclNoSuchGroupException {
        Lock write = lock.writeLock();
        write.lock();
        
        try {
            SvnAclRepository repo = checkRepository(repoName, true);
            SvnAclGroup group = checkGroup(groupName, true);
            if (repo != null && group != null) {
                repo.setGroupPermission(group.getName(), "/", perm, false);
                setDirty(repo.getName());
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Set a permission for a group or a role.
     * 
     * @param repoName name of the target repository within the project
     * @param path path of the directory in the whole repository or null
     * @param roleMap name of a group or an SVN role and the new permission
     * @param recursive passed on to the repository when setting the permission
     * @throws SvnAclNoSuchRepositoryException if no repository found
     * @throws SvnAclNoSuchGroupException if the group does not exist
     */
    public void setGroupPermission(String repoName, String path, Map<String, String> roleMap, boolean recursive)
            throws SvnAclNoSuchRepositoryException, SvnAclNoSuchGroupException {
        Lock write = lock.writeLock();
        write.lock();

        try {
            SvnAclRepository repo = checkRepository(repoName, true);
            if (repo != null) {
                SvnAclGroup group;
                // A null roleMap throws NullPointerException; a missing group throws part way
                // through, leaving the earlier entries applied and the repository not marked
                // dirty.
                for (Map.Entry<String, String> entry : roleMap.entrySet()) {
                    group = checkGroup(entry.getKey(), true);
                    if (group != null) {                        
                        // The key is passed as given, with its "@" if present; the lookup above
                        // strips it.
                        repo.setGroupPermission(entry.getKey(), path, SvnAclPermission.getInstance(entry.getValue()), recursive);
                    }
                }
                setDirty(repo.getName());
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Finds the permission of a group or an SVN role in the given path of a repository.
     * 
     * @param repoName name of the repository to find in this cache
     * @param roleName name of the group or role to look for
     * @param path path of the directory or null
     * @return the permission found by the repository
     * @throws SvnAclNoSuchRepositoryException if given repository does not exist in this cache
     */
    public SvnAclPermission findGroupPermission(String repoName, String roleName, String path) throws SvnAclNoSuchRepositoryException {
        Lock read = lock.readLock();
        read.lock();
        try {
            SvnAclRepository repo = checkRepository(repoName, true);
            return repo != null ? repo.findGroupPermission(roleName, path) : SvnAclPermission.NONE;
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Finds the merged permission of a list of groups or roles in the given path of a repository.
     * 
     * @param repoName name of the repository to find in this cache
     * @param roleNames the collection of names of a group or a role and their parents to be looked for
     * @param path path of the directory or null
     * @return the maximum of the found permissions or NONE if no role names are given
     * @throws SvnAclNoSuchRepositoryException if given repository does not exist in the cache
     */
    public SvnAclPermission findGroupPermission(String repoName, Collection<String> roleNames, String path) throws SvnAclNoSuchRepositoryException {
        SvnAclPermission result = SvnAclPermission.NONE;
        if (roleNames != null && roleNames.size() > 0) {
            Lock read = lock.readLock();
            read.lock();

            try {
                SvnAclRepository repo = checkRepository(repoName, true);
                if (repo != null) {
                    SvnAclPermission perm;
                    for (String roleName : roleNames) {
                        perm = repo.findGroupPermission(roleName, path);
                        // Keeps the greatest permission by SvnAclPermission ordering; NONE is the
                        // starting value, so it is the result if nothing is granted.
                        if (result.compareTo(perm) < 0) {
                            result = perm;
                        }
                    }
                }
            }
            finally {
                read.unlock();
            }
        }
        return result;
    }

    /**
     * @param repository the repository
     * @param shouldExist if true throw SvnAclNoSuchGroupException if a nested group not found
     * @return names of the permitted groups and nested groups within the repository
     */
    public List<String> getPermittedGroups(SvnAclRepository repository, boolean shouldExist) throws SvnAclNoSuchGroupException {
        // The empty list is immutable; callers must not add to it when the repository is null.
        List<String> groupNames = Collections.emptyList();
        if (repository != null) {
            Lock read = lock.readLock();
            read.lock();

            try {
                groupNames = new ArrayList<String>();
                for (String groupName : repository.getPermittedGroups()) {
                    // Direct groups are added at the end in repository order.
                    addPermittedGroup(groupName, shouldExist, groupNames, groupNames.size());
                }
            }
            finally {
                read.unlock();
            }
        }
        return groupNames;
    }

    /**
     * @param shouldExist if true throw SvnAclNoSuchGroupException if a nested group not found
     * @return names of the permitted groups and nested groups within any repository
     */
    public List<String> getPermittedGroups(boolean shouldExist) throws SvnAclNoSuchGroupException {
        Lock read = lock.readLock();
        read.lock();

        try {
            List<String> groupNames = new ArrayList<String>(groups.size());
            for (SvnAclRepository repository : repos.values()) {
                for (String groupName : repository.getPermittedGroups()) {
                    addPermittedGroup(groupName, shouldExist, groupNames, groupNames.size());
                }
            }
            return groupNames;
        }
        finally {
            read.unlock();
        }
    }
    
    /**
     * @param repoName name of the repository
     * @param shouldExist if true throw SvnAclNoSuchGroupException if a nested group not found
     * @return names of the permitted groups and nested groups within the repository
     */
    public List<String> getPermittedGroups(String repoName, boolean shouldExist)
            throws SvnAclNoSuchRepositoryException, SvnAclNoSuchGroupException {
        return getPermittedGroups(getRepository(repoName, shouldExist), shouldExist);
    }
    
    /**
     * The contains check stops cycles and duplicates among nested groups. Nested groups are put at
     * the front, so groups referenced by others come before the groups that use them. With
     * shouldExist false a missing group keeps its name but adds no members.
     */
    protected void addPermittedGroup(String groupName, boolean shouldExist, List<String> groupNames, int pos)
            throws SvnAclNoSuchGroupException {
        if (!groupNames.contains(groupName)) {
            groupNames.add(pos, groupName);
            SvnAclGroup group = checkGroup(groupName, shouldExist);
            if (group != null && group.getMembers() != null && !group.getMembers().isEmpty()) {
                for (String member : group.getMembers()) {
                    if (member.startsWith("@")) {
                        // The nested group is added at the front. Example: "b" has member "@a", so
                        // after "b" is added, "a" is inserted at index 0, giving [a, b].
                        addPermittedGroup(member.substring(1), shouldExist, groupNames, 0);
                    }
                }
            }
        }
    }

    /**
     * @param repository the repository
     * @param shouldExist if true throw SvnAclNoSuchGroupException if a nested group not found
     * @return list of permitted groups and nested groups within the repository
     * @throws SvnAclNoSuchGroupException
     */
    public Collection<SvnAclGroup> getGroups(SvnAclRepository repository, boolean shouldExist) throws SvnAclNoSuchGroupException {
        // Immutable empty list when nothing is found; callers must not change it.
        List<SvnAclGroup> result = Collections.emptyList();
        if (repository != null) {
            Lock read = lock.readLock();
            read.lock();
    
            try {
                List<String> groupNames = new ArrayList<String>();
                for (String groupName : repository.getPermittedGroups()) {
                    addPermittedGroup(groupName, shouldExist, groupNames, groupNames.size());
                }
                // enumerate the groups whose names were collected recursively above
                if (! groupNames.isEmpty()) {
                    result = new ArrayList<SvnAclGroup>(groupNames.size());
                    // The order from addPermittedGroup is kept, so groups referenced by other
                    // groups are written first.
                    for (String groupName : groupNames) {
                        SvnAclGroup aclGroup = checkGroup(groupName, shouldExist);
                        if (aclGroup != null) {
                            result.add(aclGroup);
                        }
                    }
                }
            }
            finally {
                read.unlock();
            }
        }
        return result;
    }

    /**
     * @param group the group
     * @param shouldExist if true throw SvnAclNoSuchGroupException if the group or any association does not exist
     * @return name of the users and nested users within the group
     */
    public Set<String> getUserNames(SvnAclGroup group, boolean shouldExist) throws SvnAclNoSuchGroupException {
        // Immutable empty set for a null or empty group.
        Set<String> usernames = Collections.emptySet();
        Lock read = lock.readLock();
        read.lock();

        try {
            if (group != null && group.getMembers() != null && ! group.getMembers().isEmpty()) {
                usernames = new TreeSet<String>();
                Set<String> visited = new HashSet<String>();
                visited.add(group.getName());
                for (String member : group.getMembers()) {
                    if (member.startsWith("@")) {
                        // Each nested group is followed once, so groups that contain each other
                        // still return. A missing nested group with shouldExist false adds
                        // nothing.
                        addUserNames(checkGroup(member.substring(1), shouldExist), shouldExist, usernames, visited);
                    }
                    else {
                        usernames.add(member);
                    }
                }
            }
        }
        finally {
            read.unlock();
        }
        return usernames;
    }

    private void addUserNames(SvnAclGroup group, boolean shouldExist, Set<String> usernames, Set<String> visited)
            throws SvnAclNoSuchGroupException {
        if (group != null && visited.add(group.getName()) && group.getMembers() != null) {
            for (String member : group.getMembers()) {
                if (member.startsWith("@")) {
                    addUserNames(checkGroup(member.substring(1), shouldExist), shouldExist, usernames, visited);
                }
                else {
                    usernames.add(member);
                }
            }
        }
    }

    /**
     * @param repository the repository
     * @param shouldExist if true throw SvnAclNoSuchGroupException if nested group does not exist
     * @return names of the users and nested users within the repository
     */
    public Set<String> getUserNames(SvnAclRepository repository, boolean shouldExist) throws SvnAclNoSuchGroupException {
        Set<String> usernames = Collections.emptySet();
        if (repository != null) {
            Lock read = lock.readLock();
            read.lock();
    
            try {
                usernames = new TreeSet<String>();
                for (SvnAclName name : repository.getPermitted()) {
                    if (name.isGroup()) {
                        usernames.addAll(getUserNames(checkGroup(name.getGroup(), shouldExist), shouldExist));
                    }
                    else {
                        usernames.add(name.getName());
                    }
                }
            }
            finally {
                read.unlock();
            }
        }
        return usernames;
    }

    /**
     * @param repoName name of the repository
     * @param shouldExist if true throw SvnAclNoSuchGroupException if nested group does not exist
     * @return names of the users and nested users within the repository
     */
    public Set<String> getUserNames(String repoName, boolean shouldExist) throws SvnAclNoSuchGroupException, SvnAclNoSuchRepositoryException {
        Lock read = lock.readLock();
        read.lock();

        try {
            if (repoName != null) {
                // A single repository; null for all repositories below.
                return getUserNames(checkRepository(repoName, shouldExist), shouldExist);
            }
    
            Set<String> usernames = new TreeSet<String>();
            for (SvnAclRepository repo : repos.values()) {
                usernames.addAll(getUserNames(repo, shouldExist));
            }
            return usernames;
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Create groups from the given project members and their roles.
     * 
     * @param projectRoleMembers project members by roles by project
     * @param repositoryRolePerms role permissions by repository
     */
    public void reset(
            Map<ProjectDto, Map<RoleDto, Set<UserDto>>> projectRoleMembers,
            Map<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> repositoryRolePerms) {
        // Repository names come from the new state; cached repositories not named here are dropped
        // below.
        Map<String, ScmRepositoryDto> repositories = NamedDto.createLookupMap(repositoryRolePerms.keySet());

        Lock write = lock.writeLock();
        write.lock();
        try {
            // Every remaining repository is marked dirty again below, so clearing here loses no
            // pending write.
            dirty.clear();
            
            // delete non-existing repositories
            for (Iterator<String> iter = repos.keySet().iterator(); iter.hasNext(); ) {
                String repoName = iter.next();
                if (! repositories.containsKey(repoName)) {
                    iter.remove();
                }
            }
            
            // Groups are built again from the given project roles only; groups read from the file
            // are dropped.
            groups.clear();
            for (Map.Entry<ProjectDto, Map<RoleDto, Set<UserDto>>> project : projectRoleMembers.entrySet()) {
                for (Map.Entry<RoleDto, Set<UserDto>> role : project.getValue().entrySet()) {
                    SvnAclGroup group = new SvnAclGroup(
                            project.getKey(), role.getKey(), role.getValue());
                    groups.put(group.getName(), group);
                }
            }
            
            SvnAclRepository repo;
            ProjectDto project;
            for (Map.Entry<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> repository : repositoryRolePerms.entrySet()) {
                repo = repos.get(repository.getKey().getName());
                if (repo == null) {
                    repos.put(repository.getKey().getName(), repo = new SvnAclRepository(repository.getKey().getName()));
                }
                
                project = repository.getKey().getProject();
                for (Map.Entry<RoleDto, SvnAclPermission> role : repository.getValue().entrySet()) {
                    // Root permissions from the new state are applied on top of the rules already
                    // cached for that repository.
                    repo.setGroupPermission(SvnAclGroup.name(project, role.getKey()), "/", role.getValue(), false);
                }
                setDirty(repo.getName());
            }
            // optimize the access rules of every repository by its authorized groups
            for (SvnAclRepository repository : repos.values()) {
                ScmRepositoryDto scmRepository = repositories.get(repository.getName());
                project = null;
                Map<String, SvnAclPermission> authorizedGroups = new HashMap<String, SvnAclPermission>();
                if (scmRepository != null) {
                    project = scmRepository.getProject();
                    for (Map.Entry<RoleDto, SvnAclPermission> role : repositoryRolePerms.get(scmRepository).entrySet()) {
                        authorizedGroups.put(SvnAclGroup.name(project, role.getKey()), role.getValue());
                    }
                }
                // optimize is given every known group name and the authorized groups of this
                // repository; a repository with no DTO gets an empty authorized map.
                repository.optimize(groups.keySet(), authorizedGroups);
                setDirty(repository.getName());
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Create a new directory in the given repository.
     * 
     * @param repName repository name
     * @param dir new directory to add to this cache
     */
    private SvnAclDirectory addDirectory(String repName, SvnAclDirectory dir) {
        SvnAclRepository repo;
        try {
            // shouldExist is false, so this catch cannot be reached.
            repo = checkRepository(repName, false);
        }
        catch (SvnAclNoSuchRepositoryException e) {
            repo = null;
        }
        if (repo == null) {
            // A repository first named by a directory section is created on demand, which is how
            // read sections build repositories.
            repos.put(repName, repo = new SvnAclRepository(repName));
        }
        repo.addDirectory(dir);
        return dir;
    }

    /**
     * Clear this cache.
     */
    public void clear() {
        Lock write = lock.writeLock();
        write.lock();

        try {
            // Also drops the file, so getFile returns null until the next read or write.
            file = null;
            timestamp = 0L;
            groups.clear();
            repos.clear();
            dirty.clear();
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Read ACL entries from the ACL file.
     * 
     * @param source the ACL file to read
     * @throws IOException
     */
    public void readFrom(File source) throws IOException {
        Lock write = lock.writeLock();
        write.lock();
        try {
            // clear() takes the write lock again; this is allowed because the lock is reentrant
            // and this thread already holds it.
            clear();
            file = source;
            if (source != null && source.exists()) {
                PushbackReader in = new PushbackReader(new BufferedReader(
                        new InputStreamReader(new FileInputStream(source), "UTF-8")), READ_BUFFER_SIZE);
                int mode = 0;
                try {
                    Map<String, ProjectDto> projectPerName = null;
                    Map<String, String> groupMapping = null;
                    Map<String, NamedDto> groupPerName = null;
                    Map<String, RoleDto> rolePerName = null;

                    SvnAclDirectory currentDir = null;
                    String lastComment = null;

                    // ready() decides the end of input; a line split across a buffer refill is
                    // still read whole by readLine, which blocks until a newline or end of stream.
                    while (in.ready()) {
                        String srcLine = readLine(in);
                        String line = StringUtils.chomp(srcLine);
                        if (line.length() == 0) {
                            continue;
                        }
                        // The release marker is only honoured before any section starts. A missing
                        // release, or one below 6.2, loads projects, user groups and roles so old
                        // group names can be mapped to new ones while reading.
                        if (MODE_NONE == mode && line.startsWith("#CodeBeamer")) {
                            String release = StringUtils.trimToNull(line.substring("#CodeBeamer".length()));
                            if (release == null || new ReleaseId(release).compareTo(RELEASE_6_2) < 0) {
                                projectPerName = NamedDto.createLookupMap(ProjectDaoImpl.getInstance().findAll());
                                groupPerName = NamedDto.createLookupMap(UserDaoImpl.getInstance().getUserGroups());
                                rolePerName = NamedDto.createLookupMap(RoleDaoImpl.getInstance().findAll());

                                groupMapping = new HashMap<String, String>();
                            }
                        }
                        else if (line.startsWith("#")) {
                            // Only comments inside [groups] are kept, and only the last one before
                            // a group line is handed to that group.
                            if (MODE_GROUP == mode) {
                                lastComment = line;
                            }
                            continue;
                        }
                        
                        if (line.startsWith("[")) {
                            // A section header seen while inside a section ends the current one;
                            // state is reset here and the header itself is handled on the next
                            // loop pass.
                            if (MODE_NONE != mode) {
                                mode = MODE_NONE;
                                currentDir = null;
                                lastComment = null;
                                // process this line in the beginning
                                if (srcLine.length() > READ_BUFFER_SIZE) {
                                    logger.warn("Too long section name <" + srcLine + ">");
                                    srcLine = srcLine.substring(0, READ_BUFFER_SIZE) + LINE_SEPARATOR;
                                }
                                // Pushes the raw section line back so the next pass reparses it
                                // with mode reset to MODE_NONE; the pushback buffer holds only
                                // READ_BUFFER_SIZE chars, so a longer line is cut to that length
                                // first or unread would overflow it.
                                in.unread(srcLine.toCharArray());
                                continue;
                            }
                            
                            // A header with no closing bracket is still accepted, taking
                            // everything after the opening bracket as the name.
                            String name = (line.endsWith("]") ?
                                    line.substring(1, line.length() - 1) : line.substring(1)).trim();

                            if ("groups".equals(name)) {
                                mode = MODE_GROUP;
                                continue;
                            }
                            else {
                                mode = MODE_REPO;
                            }
                            String rep = null;
                            SvnAclDirectory dir = null;
                            
                            // "repo:/path" names a directory inside a repository; a header with no
                            // colon stands for the repository root "/".
                            int sep = name.indexOf(':');
                            if (sep != -1) {
                                rep = name.substring(0, sep).trim();
                                dir = new SvnAclDirectory(name.substring(sep + 1).trim());
                            }
                            else {
                                rep = name;
                                dir = new SvnAclDirectory("/");
                            }
                            if (logger.isTraceEnabled()) {
                                logger.trace("Directory parsed: " + dir.toString());
                            }
                            addDirectory(rep, dir);
                            if (currentDir != null) {
                                logger.warn("Wrong state: current directory defined!");
                            }
                            currentDir = dir;
                        }
                        else {
                            if (MODE_NONE != mode) {
                                int p;
                                switch (mode) {
                                case MODE_GROUP:
                                    // create a new group and the old-new name mapping
                                    SvnAclGroup group = new SvnAclGroup(line, lastComment,
                                            groupMapping, groupPerName, projectPerName, rolePerName);
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Group parsed: " + group.toString());
                                    }
                                    groups.put(group.getName(), group);
                                    lastComment = null;
                                    break;
                                case MODE_REPO:
                                    // create a new access rule
                                    if ((p = line.indexOf('=')) != -1) {
                                        SvnAclName name = new SvnAclName(line.substring(0, p));
                                        SvnAclPermission perm = SvnAclPermission.getInstance(line.substring(p + 1));
                                        // Access rules written before 6.2 may name groups by their
                                        // old names; they are renamed through the mapping filled
                                        // while reading the [groups] section, so that section must
                                        // come first in the file.
                                        if (groupMapping != null && name.isGroup()) {
                                            String newGroup = groupMapping.get(name.getGroup());
                                            if (newGroup != null) {
                                                name = new SvnAclName(newGroup, true);
                                            }
                                        }
                                        // currentDir is set by every repository section header,
                                        // and MODE_REPO is only entered from one, so it is not
                                        // null here.
                                        currentDir.setPermission(name, perm);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                finally {
                    in.close();
                    // The timestamp is taken even when parsing fails, so it always reflects the
                    // file just read.
                    timestamp = source.lastModified();
                }
            }
        }
        finally {
            write.unlock();
        }
    }

    /**
     * Drops every carriage return, so CRLF and LF files read the same; the trailing newline is
     * kept so a pushed-back line still ends with one. At end of stream the text so far is returned
     * without a newline, which is empty if nothing was left.
     */
    private String readLine(Reader in) throws IOException {
        StringBuilder result = new StringBuilder();
        int next;
        while (true) {
            next = in.read();
            if (next == '\r') {
                continue;
            }
            if (next == -1 || next == '\n') {
                break;
            }
            result.append((char) next);
        }
        if (next == '\n') {
            result.append((char) next);
        }
        return result.toString();
    }

    /**
     * Write the ACL entries into the given output.
     * 
     * @param out where the data is written
     * @param groupList list of groups written out in given order 
     * @param repoList list of repositories written out in given order
     * @throws IOException
     */
    private void writeAcl(Writer out, Collection<SvnAclGroup> groupList, Collection<SvnAclRepository> repoList) throws IOException {
        // The [groups] section is always written first, so group renames are known before the
        // access rules are read back.
        out.write("[groups]");
        out.write(LINE_SEPARATOR);
        for (SvnAclGroup group : groupList) {
            if (group != null) {
                group.write(out);
            }
        }
        for (SvnAclRepository repo : repoList) {
            repo.write(out);
        }
    }
    
    /**
     * Dump this cache in a readable format.
     */
    @Override
    public String toString() {
        // A write failure is ignored, so the text may stop part way.
        StringWriter buf = new StringWriter(READ_BUFFER_SIZE);
        try {
            write(buf);
        }
        catch (IOException ex) {
        }
        return buf.toString();
    }

    /**
     * Write ACL file.
     * 
     * @param out the target of the operation
     * @throws IOException
     */
    public void write(Writer out) throws IOException {
        Lock read = lock.readLock();
        read.lock();
        try {
            writeAcl(out, groups.values(), repos.values());
        }
        finally {
            read.unlock();
        }
    }

    /**
     * Write ACL file. Resets the dirty state of the repository.
     * @param repository the target repository of the operation
     * @param out the target of the operation
     * @param consistent if an exception should be thrown if the group list is not consistent
     * @throws IOException
     */
    public void write(SvnAclRepository repository, Writer out, boolean consistent) throws IOException, SvnAclNoSuchGroupException {
        if (repository != null) {
            Lock write = lock.writeLock();
            write.lock();
            try {
                // Only the groups this repository uses, including nested ones, are written out;
                // with consistent set, a missing nested group throws before anything is written.
                writeAcl(out, getGroups(repository, consistent),
                        PersistenceUtils.createSingleItemList(repository));
                // The dirty flag is cleared only after a successful write, under the write lock.
                dirty.remove(repository.getName());
            }
            finally {
                write.unlock();
            }
        }
    }

    /**
     * Shared by all instances and not synchronized; it only numbers the debug backup files.
     */
    private static int backupCounter = 1;
    
    /**
     * Write ACL file.
     * @param target target file of the operation
     * @throws IOException
     */
    public void writeTo(File target) throws IOException {
        if (target != null) {
            // The temp file is made in the target's folder so the final rename stays on the same
            // file system.
            File temp = File.createTempFile("cbsvnacl", null, target.getParentFile());

            boolean done = false;
            BufferedWriter out =
                new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
            try {
                // The release marker goes on the first line so readFrom knows whether group names
                // need converting.
                out.write("#CodeBeamer " + BuildInformation.getReleaseId());
                out.newLine();

                out.write("#" + new Date());
                out.newLine();

                write(out);
                
                // The file is only replaced when the full write succeeded; on failure the temp
                // file stays on disk and the target is left untouched.
                done = true;
            }
            finally {
                out.close();
            }
            
            if (done) {
                long size1 = target.length();
                long size2 = temp.length();
                logger.info("Re-writing " + target.getAbsolutePath() + ", old-length: " + size1 + " new-length: " + size2);
                
                if (logger.isDebugEnabled()) {
                    // With debug logging on, the old file is kept as a numbered backup instead of
                    // being deleted.
                    int v = backupCounter++;
                    File backup = new File(target.getParentFile(), "cbsvnacl-" + v + ".bck");
                    backup.delete();
                    target.renameTo(backup);
                }
                else {
                    target.delete();
                }
    
                // The results of the delete and rename are not checked; if the rename fails the
                // timestamp is taken from the missing target and becomes 0.
                temp.renameTo(target);
                
                // This runs without the lock, and the new timestamp keeps this write from being
                // seen later as an outside change.
                setTimestamp(target);
            }
        }
    }
}

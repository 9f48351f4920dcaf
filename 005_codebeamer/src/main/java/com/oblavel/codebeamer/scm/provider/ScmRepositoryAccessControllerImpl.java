/*
 * Keeps an in-memory Subversion-style access list, persisted to a file named "acl." plus the value
 * of getType() in the repository directory, in step with managed repositories, project roles and
 * role members. Repository lifecycle calls (create, update, remove, restore, delete) and role
 * calls (addRole, updateRoles, deleteRole, updateMembers) change the cache under its write lock
 * and then call writeAclCache. writeAclCache hands an AclWriter to a one-thread executor, which
 * writes the file under the read lock. Read calls (getPermissions, filter, getUserPermission,
 * list) look up permissions by group names built from a project and a role id. afterPropertiesSet
 * must run first, because it sets the file; the cache is reloaded from that file when the context
 * starts or refreshes.
 */
package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.support.SvnAclCache;
import com.oblavel.codebeamer.scm.provider.support.SvnAclException;
import com.oblavel.codebeamer.scm.provider.support.SvnAclGroup;
import com.oblavel.codebeamer.scm.provider.support.SvnAclNoSuchRepositoryException;
import com.oblavel.codebeamer.scm.provider.support.SvnAclPermission;
import com.oblavel.codebeamer.scm.provider.support.SvnAclRepository;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;

/**
 * Abstract controller that adds access-list upkeep to the base repository controller; the value of
 * getType() names both the access-list file and the writer thread.
 */
public abstract class ScmRepositoryAccessControllerImpl extends
		ScmRepositoryControllerImpl<ScmProvider, ScmRepository> implements ScmRepositoryAccessController, ScmRepositoryAccessControllerWithDirectoryPermissions, ApplicationListener<ApplicationContextEvent>{

	private static final Logger log = Logger.getLogger(ScmRepositoryAccessController.class);

	/**
	 * Flags for manageRoles: MEMBERS rewrites the membership of groups already in the list, and
	 * PERMISSIONS keeps such groups in the per-repository permission pass.
	 */
	private enum Setting {
		MEMBERS,
		PERMISSIONS
	}

	/**
	 * Read-only pseudo-project with id -1, used as the owner of access-list groups built from user
	 * groups; manageRoles also falls back to it for a null project, a null id or a negative id.
	 */
	private static final ProjectDto systemProject = new ReadOnlyProjectDto(new ProjectDto(Integer.valueOf(-1), "System group"));

	@Autowired
	protected UserManager userManager;

	@Autowired
	protected ProjectManager projectManager;

	/**
	 * Null until afterPropertiesSet runs, so reading, resetting or writing the list before then
	 * has no file to work with.
	 */
	protected File aclFile;

	/**
	 * The shared list itself; most paths here guard its changes with its write lock and its
	 * lookups with its read lock.
	 */
	protected final SvnAclCache aclCache = new SvnAclCache();

	/**
	 * Created lazily and set back to null by shutdown, so a later writeAclCache builds a new
	 * executor.
	 */
	private ThreadPoolExecutor aclWriterExecutor;

	/**
	 * Counts every write request, including ones the executor rejects; getAclWriteCounter compares
	 * it with the executor's task count.
	 */
	private final AtomicLong aclWriteCounter = new AtomicLong();

	/**
	 * Constructor
	 *
	 * @param attributeNames attribute names passed to the base controller
	 * @param hookDir hook directory passed to the base controller
	 */
	public ScmRepositoryAccessControllerImpl(String[] attributeNames,
			String hookDir) {
		super(attributeNames, hookDir);
	}

	/**
	 * Sets up the acl file and the acl writer executor
	 */
	@Override
	public synchronized void afterPropertiesSet() throws Exception {
		// The base setup runs before the file location is derived from getCBRepositoryDir().
		super.afterPropertiesSet();
		// For example, if getType() returned "x", the file would be "acl.x" inside the repository
		// directory.
		aclFile = new File(getCBRepositoryDir(), "acl." + getType());
		this.aclWriterExecutor = getOrCreateAclWriterExecutor();
	}

	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
		// Both started and refreshed events reload the file; a failure is only logged, so context
		// start-up carries on.
		if (event instanceof ContextStartedEvent || event instanceof ContextRefreshedEvent) {
			try {
				aclCache.readFrom(aclFile);
			} catch (Throwable ex) {
				getLogger().warn("Reading " + aclFile.getAbsolutePath() + " failed", ex);
			}
		}
	}

	@Override
	public synchronized void shutdown() {
		// Synchronized like getOrCreateAclWriterExecutor, so a concurrent write request cannot
		// pick up an executor while it is being shut down.
		if (aclWriterExecutor != null) {
			getLogger().info("Shutting down AclWriter");
			try {
				// ThreadPoolExecutor.shutdown still runs a writer that is already queued, so a
				// pending write is not lost.
				aclWriterExecutor.shutdown();
			} catch (Exception ex) {
				getLogger().debug("Exception while shutting down aclWriterExecutor", ex);
			} finally {
				// Cleared even if shutdown throws, so the next write request starts a new
				// executor.
				this.aclWriterExecutor = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Stops the writer thread if the object is collected without an explicit shutdown.
		shutdown();
		super.finalize();
	}

	/**
	 * Initializes the ACLs of the repository
	 */
	@Override
	public void create(ScmRepositoryDto repository, ScmRepositoryDto template)
			throws ScmException {

		// Only sets up the access list; the base create is not called here.
		setupAcl(repository, template);

	}

	protected void setupAcl(ScmRepositoryDto repository,
			ScmRepositoryDto template) throws ScmException {
		// Unsaved, unnamed or unmanaged repositories get no access-list entry at all.
		if (repository == null || repository.getId() == null
				|| StringUtils.isBlank(repository.getName())
				|| !repository.isManagedRepository()) {
			return;
		}

		// Filled by getProjectRoleMembers with the ids of user groups that appear as role members.
		Set<Integer> groups = new TreeSet<Integer>();
		Map<RoleDto, SvnAclPermission> rolePerms = getAuthorizedRoles(repository);
		Map<RoleDto, Set<UserDto>> roleMembers;
		roleMembers = getProjectRoleMembers(repository.getProject(), rolePerms.keySet(), groups);
		// Keeps only roles for which a member entry was returned, so the repository lists
		// permissions only for groups that exist.
		rolePerms.keySet().retainAll(roleMembers.keySet());

		try {
			SvnAclCache acl = getAclCache();

			Lock write = acl.getLock().writeLock();
			write.lock();
			try {
				// User groups already present as system groups are dropped, so only the new ones
				// are looked up and added.
				if (groups.size() > 0) {
					// Filter out system groups that already exist in acl
					for (Iterator<Integer> it = groups.iterator(); it.hasNext();) {
						Integer groupId = it.next();
						String groupName = SvnAclGroup.name(null, groupId);
						SvnAclGroup group = acl.getGroup(groupName);
						if (group != null) {
							it.remove();
						}
					}

					if (groups.size() > 0) {
						// Keys are roles carrying the user-group id and name, so each becomes a
						// group owned by the system pseudo-project.
						Map<RoleDto, Set<UserDto>> groupMembers = getSystemGroupMembers(groups);
						for (Entry<RoleDto, Set<UserDto>> group : groupMembers.entrySet()) {
							acl.addGroup(new SvnAclGroup(systemProject, group.getKey(), group.getValue()));
						}
					}
				}

				// The template repository's name, when given, is passed on to addRepository.
				acl.addRepository(repository, roleMembers, rolePerms, template != null ? template.getName() : null);

				// Public-read repositories also get anonymous READ access.
				if (repository.isPublicRead()) {
					// Add anonymous permission for the repository
					acl.setAnonymousPermission(repository.getName(), SvnAclPermission.READ);
				}
			} finally {
				write.unlock();
			}

			// Queued after the lock is released; any failure in this block, including the write
			// request, surfaces as ScmException.
			writeAclCache();
		} catch (Exception ex) {
			throw new ScmException("create(" + repository + ") failed", ex);
		}
	}

	/**
	 * Updates the ACLs of the repository
	 */
	@Override
	public void update(ScmRepositoryDto repository, ScmRepositoryDto oldSettings)
			throws ScmException {
		// A saved, named, managed repository is synced when it has just become managed, was
		// renamed, or changed its public-read flag; a named repository that fails any of these
		// checks is removed from the list instead.
		if (repository != null && repository.getId() != null && repository.getName() != null && repository.isManagedRepository()) {
			if (oldSettings == null || !oldSettings.isManagedRepository() ||
				!StringUtils.equals(repository.getName(), oldSettings.getName()) || repository.isPublicRead() != oldSettings.isPublicRead()) {
				SvnAclCache acl = getAclCache();
				Lock write = acl.getLock().writeLock();
				write.lock();
				try {
					// The old entry is renamed before assureRepositoryExists runs, so the existing
					// permissions move with it instead of a fresh entry being built.
					if (oldSettings != null && !StringUtils.equals(repository.getName(), oldSettings.getName())) {
						acl.renameRepository(oldSettings.getName(), repository.getName());
					}
					// Adds the entry if it is still missing, for example when the repository has
					// just become managed.
					assureRepositoryExists(acl, repository);
					// Sets anonymous access explicitly both ways, so turning public read off
					// writes NONE over an earlier READ.
					acl.setAnonymousPermission(repository.getName(), repository.isPublicRead() ? SvnAclPermission.READ : SvnAclPermission.NONE);
				} catch (SvnAclException ex) {
					getLogger().error("Project " + repository.getProject() + ", Repository '" + repository + "': update() failed", ex);
				} finally {
					write.unlock();
				}

				// Queued even after a logged failure, so whatever changes succeeded are saved.
				writeAclCache();
			}
		} else if (repository != null && repository.getName() != null && getAclCache().deleteRepository(repository.getName())) {
			writeAclCache();
		}

		// The base update runs in every case, whether or not the access list changed.
		super.update(repository, oldSettings);
	}

	/**
	 * Removes the ACLs of the repository, then the repository
	 */
	@Override
	public void remove(ScmRepositoryDto repository) throws ScmException {
		// The access-list entry is removed before the base controller removes the repository.
		removeAcl(repository);
		super.remove(repository);
	}

	@Override
	public void restore(ScmRepositoryDto repository) throws ScmException {
		// Rebuilds the entry from current roles and members; no template is used on restore.
		setupAcl(repository, null);

		super.restore(repository);
	}

	/**
	 * Removes the ACLs of the repository, then deletes the repository
	 * @param repository
	 * @throws ScmException
	 */
	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		removeAcl(repository);
		super.delete(repository);
	}

	/**
	 * Writes the file only when deleteRepository reports that an entry was actually removed.
	 */
	protected void removeAcl(final ScmRepositoryDto repository) {
		if (repository != null && repository.getName() != null) {
			if (getAclCache().deleteRepository(repository.getName())) {
				writeAclCache();
			}
		}
	}

	/**
	 *	Check for repository existence in the ACLs, then in the base controller
	 */
	@Override
	public boolean exists(ScmRepositoryDto repository) throws ScmException {
		
		// An entry in the access list is enough to report existence; otherwise the base controller
		// decides. Errors from the cache become ScmException.
		if (repository != null && StringUtils.isNotBlank(repository.getName())) { // check ACLs for data consistency
			try {
				SvnAclCache aclEntries = getAclCache();
				if (aclEntries.repositoryExists(repository.getName())) {
				    return true;
				}
			} catch (Exception ex) {
				throw new ScmException("exists() failed", ex);
			}
		}
		
		return super.exists(repository);
	}

	@Override
	public PaginatedDtoList<ScmDirEntry> list(UserDto user,
			ScmRepositoryDto repository, String directory, String branchOrTag,
			PaginatedDtoList<?> page, boolean withDetails)
			throws ScmException {
		// For a managed repository, a user with no permission on the directory gets an empty page.
		// The page number and size are taken from the request, or 1 when there is none.
		if (user != null && repository != null && repository.isManagedRepository()) {
			// subversion: returns the permissions of the user on the current selected directory
			String permission = getUserPermission(user, repository, directory);
			// getUserPermission returns an empty string when the user has no project roles, so
			// non-members see nothing; public-read repositories always yield READ.
			if (StringUtils.isBlank(permission)) {
				return new PaginatedDtoList<ScmDirEntry>(page != null ? page.getPageNumber() : 1,
						page != null ? page.getObjectsPerPage() : 1, Collections.<ScmDirEntry>emptyList(), /*totalCount*/0);
			}
		}

		return super.list(user, repository, directory, branchOrTag, page, withDetails);
	}

	@Override
	public void resetAccessControl() {
		getLogger().info("resetAccessControl()");

		// The whole reload and rebuild runs under one write lock, so readers never see a
		// half-built list.
		Lock write = this.aclCache.getLock().writeLock();
		write.lock();
		try {
			if (aclFile.exists() && aclFile.canRead()) {
				try { // read existing acl file if any
					// An unreadable existing file is ignored, and the rebuild below proceeds
					// anyway.
					this.aclCache.readFrom(aclFile);
				} catch (IOException ignore) {
				}
			}
			// Replaces the cache contents from the database and queues a file write.
			rebuildAclCache();
		} catch (IOException ex) {
			getLogger().error("resetAccessControl() failed", ex);
		} finally {
			write.unlock();
		}
	}

	/**
	 * TODO Brute-force ACL update, look at {@link #updateRoles(ProjectDto, RoleDto...)}
	 * @see com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController#addRole(com.oblavel.codebeamer.persistence.dto.ProjectDto, com.oblavel.codebeamer.persistence.dto.RoleDto, java.lang.Integer)
	 */
	@Override
	public void addRole(ProjectDto project, RoleDto role, Integer templateRoleId) {
		// The role was already checked to be non-null with an id, so manageRoles never tries to
		// remove it from the immutable singleton collection.
		if (role != null && role.getId() != null) {
			Collection<RoleDto> roles = Collections.singleton(role);
			manageRoles(Collections.singletonMap(project, roles), templateRoleId, EnumSet.of(Setting.MEMBERS, Setting.PERMISSIONS));
		}

	}

	@Override
	public void updateRoles(ProjectDto project, RoleDto... roles) {
		if (roles != null && roles.length > 0) {
			// Copied into an ArrayList because manageRoles removes null or id-less roles through
			// the iterator, which the fixed-size Arrays.asList view would reject.
			Collection<RoleDto> rolesList = new ArrayList<RoleDto>(Arrays.asList(roles));
			manageRoles(Collections.singletonMap(project, rolesList), null, EnumSet.of(Setting.MEMBERS, Setting.PERMISSIONS));
		}
	}

	@Override
	public void deleteRole(ProjectDto project, RoleDto role) {
		if (role != null && role.getId() != null) {
			Set<String> repoNames = null;
			// repoNames stays null when there is no project or its id is not positive.
			if (project != null && project.getId() != null && project.getId() > 0) {
				List<ScmRepositoryDto> repositories = scmRepositoryDao
						.findByProjectAndType(null, project.getId(), getType());

				if ((repoNames = PersistenceUtils.grabNames(repositories)) == null) {
					repoNames = Collections.emptySet();
				}
			}

			try {
				SvnAclCache acl = getAclCache();
				// Nothing is written unless a group with this project and role name exists; any
				// failure is only logged.
				String roleName = SvnAclGroup.name(project, role);
				SvnAclGroup group = acl.getGroup(roleName);
				if (group != null) {
					if (getLogger().isDebugEnabled()) {
						getLogger().debug("Delete role: " + role);
					}
					acl.deleteGroup(repoNames, roleName);
					writeAclCache();
				}
			} catch (Exception ex) {
				getLogger().warn("deleteRole() failed", ex);
			}
		}
	}

	@Override
	public void updateMembers(Map<ProjectDto, Collection<RoleDto>> projRoles) {
		// Only MEMBERS is passed, so existing groups get new members, but their repository
		// permissions are left unchanged.
		manageRoles(projRoles, null, EnumSet.of(Setting.MEMBERS));
	}

	/**
	 * @param projRoles Map of ProjectDto to Set of RoleDto assigned to the Project. Null roles and roles
	 *                  without id are removed.
	 * @param templateRoleId
	 * @param what Flags telling whether role membership or permission is to be changed. If both aren't given, then
	 *             only those roles are updated which aren't yet available in subversion acl
	 */
	protected void manageRoles(Map<ProjectDto, Collection<RoleDto>> projRoles,
			Integer templateRoleId, Set<Setting> what) {
		if (projRoles != null && projRoles.size() > 0) {
			// The cache and its write lock are taken lazily, the first time some project has roles
			// to check. The lock is then held across all remaining projects and released in
			// finally.
			SvnAclCache acl = null;
			Lock write = null;
			// Set by any change, so the file is written once, at the end, even if a later step
			// throws.
			boolean modified = false;

			try {
				// Reused for each project and cleared at the start of each loop pass.
				Set<Integer> groups = new TreeSet<Integer>();

				// Iterate over Project -> Set of RoleDto mapping
				for (Entry<ProjectDto, Collection<RoleDto>> projRole : projRoles.entrySet()) {
					ProjectDto project = projRole.getKey();

					Collection<RoleDto> roles = projRole.getValue();
					Map<RoleDto, Set<UserDto>> members = null; // Role -> Set of members map, to be calculated
					// Stays empty for the system pseudo-project, so the permission pass below is
					// skipped there.
					Map<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> permissions = Collections.emptyMap();
					Set<String> repoNames = null;
					groups.clear();

					// Remove roles with null id
					if (roles != null && roles.size() > 0) {
						// Removes entries from the caller's collection itself, so callers must
						// pass a modifiable one when it may hold null or id-less roles.
						for (Iterator<RoleDto> iter = roles.iterator(); iter.hasNext();) {
							RoleDto role = iter.next();
							if (role == null || role.getId() == null) {
								iter.remove();
							}
						}
					}

					// A null project, a null id or a negative id is handled as the system
					// pseudo-project.
					if (project != null && project.getId() != null && project.getId() >= 0) { // If Project isn't the "System"
						Set<RoleDto> allowed = Collections.emptySet();
						List<ScmRepositoryDto> repositories = scmRepositoryDao
								.findByProjectAndType(null, project.getId(),
										getType());

						if (repositories != null && repositories.size() > 0) {
							permissions = new HashMap<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>>(
									repositories.size());
							allowed = new HashSet<RoleDto>();

							// Add all allowed Roles
							for (ScmRepositoryDto repository : repositories) {
								// Unmanaged repositories get no permissions entry, so the lookup
								// below returns null for them.
								if (repository.isManagedRepository()) {
									Map<RoleDto, SvnAclPermission> rolePerms = getAuthorizedRoles(repository);
									allowed.addAll(rolePerms.keySet());
									permissions.put(repository, rolePerms);
								}
							}
						}

						members = getProjectRoleMembers(project, allowed, groups);

						if (repositories != null && repositories.size() > 0) {
							for (ScmRepositoryDto repository : repositories) {
								Map<RoleDto, SvnAclPermission> rolePerms = permissions.get(repository);
								if (rolePerms != null) {
									// Drops roles for which no member entry was returned, matching
									// what setupAcl does for a single repository.
									rolePerms.keySet().retainAll(members.keySet());
								}
							}
						}

						// Names of all the project's repositories, used when groups are added to
						// or deleted from the list.
						if ((repoNames = PersistenceUtils.grabNames(repositories)) == null) {
							repoNames = Collections.emptySet();
						}
					} else { // project is the global "System", thus only members of some SystemGroups are added as well
						project = systemProject;
						// Here the given roles stand for user groups, and their members become
						// system-group members.
						members = getSystemGroupMembers(roles);
					}

					// The passed roles are added even if no members were returned for them, so a
					// role that lost all members is still visited and its group can be deleted
					// below.
					Set<RoleDto> checkRoles = new HashSet<RoleDto>(members.keySet());

					if (roles != null && roles.size() > 0) {
						checkRoles.addAll(roles);
					}

					// If Roles available for update
					if (checkRoles.size() > 0) {
						if (acl == null) {
							acl = getAclCache();
							write = acl.getLock().writeLock();
							write.lock();
						}

						// User groups found as role members are added as system groups unless they
						// are already in the list.
						if (groups.size() > 0) { 
							// Filter out system groups that already exist in acl
							for (Iterator<Integer> it = groups.iterator(); it.hasNext();) {
								Integer groupId = it.next();
								String groupName = SvnAclGroup.name(null, groupId);
								SvnAclGroup group = acl.getGroup(groupName);
								if (group != null) {
									it.remove();
								}
							}

							if (groups.size() > 0) {
								Map<RoleDto, Set<UserDto>> groupMembers = getSystemGroupMembers(groups);
								for (Entry<RoleDto, Set<UserDto>> entry : groupMembers.entrySet()) {
									acl.addGroup(new SvnAclGroup(systemProject, entry.getKey(), entry.getValue()));
								}
							}
						}

						// Add members or update permissions of the Roles
						for (Iterator<RoleDto> it = checkRoles.iterator(); it.hasNext();) {
							RoleDto role = it.next();
							Set<UserDto> users = members.get(role);
							SvnAclGroup group = new SvnAclGroup(project, role, users);
							SvnAclGroup exist = acl.getGroup(group.getName());

							// Example: with MEMBERS only, a new group is added and stays for the
							// permission pass, while an existing group is re-added with fresh
							// members and then dropped from the pass. With both flags, existing
							// groups are rewritten and keep their permissions updated.
							if (project == systemProject || users != null) { // Global System or role with members
								if (exist == null || what.contains(Setting.MEMBERS)) {
									acl.addGroup(repoNames, group);
									modified = true;
								}

								if (exist != null && !what.contains(Setting.PERMISSIONS)) {
									it.remove(); // No roles for update to permission
								}
							} else {
								// A project role that has no members now loses its group from the
								// listed repositories and is never considered for permissions.
								if (exist != null) { // project Members of the roles are removed
									acl.deleteGroup(repoNames, group.getName());
									modified = true;
								}
								it.remove();
							}
						}

						if (checkRoles.size() > 0 && permissions.size() > 0) {
							// Update or copy permissions for repositories
							for (Entry<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> repository : permissions.entrySet()) {
								SvnAclRepository repo = acl.getRepository(repository.getKey().getName());

								// A managed repository missing from the list is added whole, with
								// its authorized roles but no member map.
								if (repo == null && repository.getKey().isManagedRepository()) { // Add missing permissions or a new repository
									acl.addRepository(repository.getKey(), null, repository.getValue(), null);
									modified = true;
								} else if (repo != null) {
									for (RoleDto role : checkRoles) {
										// May be null when the role is not authorized on this
										// repository.
										SvnAclPermission permission = repository.getValue().get(role);
										// When a template role id is given, the roles the caller
										// passed copy the template role's group permissions. Other
										// roles just have their permission set.
										if (templateRoleId != null && roles != null && roles.contains(role)) {
											acl.copyGroupPermission(repo.getName(), SvnAclGroup.name(project, role),
													SvnAclGroup.name(project, templateRoleId), permission);
										} else {
											acl.updateGroupPermission(repo.getName(), SvnAclGroup.name(project, role), permission);
										}
										modified = true;
									}

								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any failure is logged and rethrown unchecked; finally still unlocks and saves
				// whatever was changed before the failure.
				String errmsg = "manageRoles(projRoles=" + projRoles + ", what=" + what + ") failed";
				getLogger().error(errmsg, ex);
				throw new CodebeamerRuntimeException(errmsg, ex);
			} finally {
				if (write != null) {
					write.unlock();
				}
				if (modified) {
					writeAclCache();
				}
			}
		}
	}

	// Apply the same permission to more than one role/group of project
	@Override
	public void setPermissions(ScmRepositoryDto repository, // TODO: Handle repository without project
			String directory, Map<?, String> rolePermissions, boolean recursive) {
		// Unmanaged repositories are accepted too, so their paths can carry permissions; only
		// managed ones get a missing entry rebuilt.
		if (repository != null && repository.getId() != null && repository.getName() != null &&
				rolePermissions != null) { // Non managed repository at least should be modifiable for path !!
			SvnAclCache acl = getAclCache();
			Lock write = acl.getLock().writeLock();
			write.lock();
			try {
				// If permissions for repository (or just anonymous user) aren't available in ACL yet,
				// they are added first
				Map<RoleDto, SvnAclPermission> authRoles = null;
				Map<RoleDto, Set<UserDto>> projMembers = null;

				if (repository.isManagedRepository()) {
					assureRepositoryExists(acl, repository);
				}
				directory = fixPath(directory);
				Map<String, String> roleMap = new HashMap<String, String>(rolePermissions.size());
				for (Entry<?, String> rolePerm : rolePermissions.entrySet()) {
					// Map keys must be IdentifiableDto or Integer; any other key type fails the
					// cast.
					Integer roleId = rolePerm.getKey() instanceof IdentifiableDto ?
							((IdentifiableDto)rolePerm.getKey()).getId() : (Integer)rolePerm.getKey();
					String group = SvnAclGroup.name(repository.getProject(), roleId);
					String permission = rolePerm.getValue();
					// A null permission becomes an empty string.
					permission = StringUtils.trimToEmpty(permission);
					roleMap.put(group, permission);

					// A group not yet in the list is dropped when its role is not authorized on
					// the repository. Otherwise, the members of all authorized roles are added
					// before the directory permission is set.
					if (acl.getGroup(group) == null) {
						if (authRoles == null) {
							authRoles = getAuthorizedRoles(repository);
						}
						// Relies on a RoleDto built from the bare id comparing equal to the
						// authorized role with that id in the sorted map.
						if (!authRoles.containsKey(new RoleDto(roleId))) {
							roleMap.remove(group);
						} else {
							// Members are fetched at most once per call, however many roles are
							// missing from the list.
							if (projMembers == null) {
								Set<Integer> groups = new TreeSet<Integer>();
								projMembers = getProjectRoleMembers(repository.getProject(), authRoles.keySet(), groups);
								authRoles.keySet().retainAll(projMembers.keySet());

								// Add the system groups of the project members that aren't yet in the acl
								if (groups.size() > 0) {
									Iterator<Integer> it = groups.iterator();
									while (it.hasNext()) {
										Integer groupId = it.next();
										String groupName = SvnAclGroup.name(null, groupId);
										SvnAclGroup groupInAcl = acl.getGroup(groupName);
										if (groupInAcl != null) {
											it.remove();
										}
									}

									if (groups.size() > 0) {
										Map<RoleDto, Set<UserDto>> groupMembers = getSystemGroupMembers(groups);
										for (Entry<RoleDto, Set<UserDto>> entry : groupMembers.entrySet()) {
											acl.addGroup(new SvnAclGroup(systemProject, entry.getKey(), entry.getValue()));
										}
									}
								}

								for (Entry<RoleDto, Set<UserDto>> role : projMembers.entrySet()) {
									// Each authorized role gets its group added for this
									// repository with its clone-or-push permission.
									acl.addGroup(repository, role.getKey(), role.getValue(), authRoles.get(role.getKey()));
								}
							}
						}
					}
				}

				// Applies all collected group permissions to the normalized directory; the
				// recursive flag is passed through unchanged.
				acl.setGroupPermission(repository.getName(), directory, roleMap, recursive);
			} catch (SvnAclException ex) {
				String errmsg = "setPermissions(Repository='" + repository + "', Directory= '"
						+ directory + "', RolePermissions=" + rolePermissions + ") failed";
				getLogger().error(errmsg, ex);
				// Thrown from the catch, so the write request below is skipped when setting
				// permissions fails.
				throw new CodebeamerRuntimeException(errmsg, ex);
			} finally {
				write.unlock();
			}

			writeAclCache();
		}
	}

	@Override
	public Map<Integer, String> getPermissions(ScmRepositoryDto repository, String directory,
			Collection<?> roles) {
		// An immutable empty map is returned when the guards fail.
		Map<Integer, String> result = Collections.emptyMap();
		// Accepts roles given as objects with ids or as ids.
		List<Integer> roleIds = PersistenceUtils.grabIds(new Collection[]{roles});
		if (repository != null && repository.getId() != null && repository.getName() != null &&
				roleIds != null && roleIds.size() > 0) {
			SvnAclCache acl = getAclCache();
			if (repository.isManagedRepository()) {
				// Runs before the read lock is taken, because adding a missing repository changes
				// the list.
				assureRepositoryExists(acl, repository);
			}
			Lock read = acl.getLock().readLock();
			read.lock();
			try {
				directory = fixPath(directory);
				result = new HashMap<Integer, String>(roleIds.size());
				for (Integer roleId : roleIds) {
					SvnAclPermission perm = acl.findGroupPermission(repository.getName(),
							SvnAclGroup.name(repository.getProject(), roleId), directory);
					// Example: a role with NONE on a public-read repository is reported as READ.
					if (SvnAclPermission.NONE.equals(perm) && repository.isPublicRead()) {
						perm = SvnAclPermission.READ;
					}

					result.put(roleId, perm.toString());
				}

			} catch (SvnAclNoSuchRepositoryException ex) {
				if (repository.isManagedRepository()) {
					getLogger().error("Project " + repository.getProject() + ", Repository '" + repository + "' - findGroupPermission() failed", ex);
				}
			} finally {
				read.unlock();
			}
		}

		return result;
	}

	@Override
	public Set<ScmChangeFileDto> filter(UserDto user, ScmRepositoryDto repository,
			Set<ScmChangeFileDto> files) {
		// For private, managed repositories, a user with no roles in the project gets an empty
		// set.
		Set<ScmChangeFileDto> filtered = Collections.emptySet();
		if (user != null && repository != null && repository.getId() != null && repository.getName() != null
				&& !repository.isPublicRead() && repository.isManagedRepository()) {
			if (files != null && files.size() > 0) {
				ProjectDto project = repository.getProject();
				List<RoleDto> roles = projectManager.getProjectMemberRoles(null, project, user, false);
				if (roles != null && roles.size() > 0) {
					List<String> groups = new ArrayList<String>(roles.size());
					for (RoleDto role : roles) {
						groups.add(SvnAclGroup.name(project, role));
					}

					// Copied in order, then each null entry or entry whose path the user's groups
					// cannot access at all is removed.
					filtered = new LinkedHashSet<ScmChangeFileDto>(files);
					try {
						SvnAclCache acl = getAclCache();
						assureRepositoryExists(acl, repository);
						Lock read = acl.getLock().readLock();
						read.lock();
						try {
							for (Iterator<ScmChangeFileDto> it = filtered.iterator(); it.hasNext();) {
								ScmChangeFileDto file = it.next();
								if (file == null || SvnAclPermission.NONE.equals(
										acl.findGroupPermission(repository.getName(), groups, fixPath(file.getPath())))) {
									it.remove();
								}
							}

						} finally {
							read.unlock();
						}

					} catch (SvnAclNoSuchRepositoryException ex) {
						// The set is returned as filtered so far.
						getLogger().error("Project " + repository.getProject() + ", Repository '" + repository + "' - filter() failed", ex);
					}
				}
			}
		} else {
			// Public-read or unmanaged repositories, or a missing user or repository, return the
			// input unchanged, even when it is null.
			filtered = files;
		}

		return filtered;
	}

	@Override
	public String getUserPermission(UserDto user, ScmRepositoryDto repository, String directory) {
		// Stays empty when the user or repository is missing, or when the user holds no role in
		// the project.
		String result = "";
		if (user != null && repository != null && repository.getId() != null && repository.getName() != null) {
			// Public read yields READ whether or not the user is a member.
			if (repository.isPublicRead()) {
				result = SvnAclPermission.READ.toString();
			} else {
				ProjectDto project = repository.getProject();
				List<RoleDto> roles = projectManager.getProjectMemberRoles(null, project, user, false);
				if (roles != null && roles.size() > 0) {
					List<String> groups = new ArrayList<String>(roles.size());
					for (RoleDto role : roles) {
						groups.add(SvnAclGroup.name(project, role));
					}

					SvnAclCache acl = getAclCache();
					if (repository.isManagedRepository()) {
						assureRepositoryExists(acl, repository);
					}
					Lock read = acl.getLock().readLock();
					read.lock();
					try {
						// The result combines the permissions of every group the user belongs to
						// through their project roles, on the normalized directory.
						result = acl.findGroupPermission(repository.getName(), groups,
								fixPath(directory)).toString();
					} catch (SvnAclNoSuchRepositoryException ex) {
						if (repository.isManagedRepository()) {
							getLogger().error("Project " + repository.getProject() + ", Repository '" + repository + "' - getUserPermission() failed", ex);
						}
					} finally {
						read.unlock();
					}

				}
			}
		}

		return result;
	}

	/**
	 * Renames a repository directory in the ACL
	 */
	@Override
	public void renameDirectory(ScmRepositoryDto repository, String directory, String oldPath) {
		if (repository != null && repository.getId() != null && repository.getName() != null) {
			directory = fixPath(directory);
			oldPath = fixPath(oldPath);

			// Paths are compared after normalizing, so "trunk/" and "/trunk" count as the same and
			// nothing is renamed.
			if (!directory.equals(oldPath)) {
				try {
					SvnAclCache acl = getAclCache();
					if (repository.isManagedRepository()) {
						assureRepositoryExists(acl, repository);
					}
					// Writes only when the rename reports a change; all errors are logged, not
					// thrown.
					if (acl.renameDirectory(repository.getName(), oldPath, directory)) {
						writeAclCache();
					}
				} catch (Exception ex) {
					getLogger().error("Project " + repository.getProject() + ", Repository '" + repository + "' - renameDirectory() failed.", ex);
				}
			}
		}
	}


	@Override
	protected Logger getLogger() {
		return log;
	}

	public File getAclFile() {
		return aclFile;
	}

	protected SvnAclCache getAclCache() {
		return aclCache;
	}

	private synchronized ThreadPoolExecutor getOrCreateAclWriterExecutor() {
		if (this.aclWriterExecutor == null) {
			getLogger().debug("aclWriterExecutor was null");
			// One thread with a one-slot queue: at most one writer runs and one waits. A further
			// request is rejected, but the waiting writer saves the cache as it stands when it
			// runs, so those changes still reach the file.
			this.aclWriterExecutor = new ThreadPoolExecutor(1,1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
					new ThreadFactory() {
				public Thread newThread(final Runnable r) {
					Thread t = new Thread(r, getType() + "AclWriter");
					// A daemon thread, so it does not keep the JVM alive.
					t.setDaemon(true);
					return t;
				}
			});
		}
		return aclWriterExecutor;
	}

	protected synchronized void writeAclCache() {
		// Counted before submitting, so rejected requests are included too.
		aclWriteCounter.incrementAndGet();

		try {
			getOrCreateAclWriterExecutor().execute(createAclWriter());
		} catch (RejectedExecutionException ex) {
			// A rejection means a writer is already queued, so it is only logged at debug level.
			getLogger().debug("writeSvnAcl() rejected, because another writer job is already pending: " + ex);
		}
	}

	protected Runnable createAclWriter() {
		return new AclWriter();
	}

	public long getAclWriteCounter(boolean effective) {
		// With effective set, returns the executor's approximate count of scheduled tasks, which
		// restarts if the executor is recreated. Otherwise it returns the total of requests.
		return effective ? getOrCreateAclWriterExecutor().getTaskCount() :
				aclWriteCounter.get();
	}

	/**
	 * Adds the given Repository to the acl (if missing), together with the
	 * authorized project roles, their members and the needed system groups.
	 *
	 * @param acl
	 * @param repository
	 */
	protected void assureRepositoryExists(SvnAclCache acl, ScmRepositoryDto repository) {
		try {
			// The second argument makes a missing repository throw, which triggers the rebuild
			// below.
			acl.getRepository(repository.getName(), true); // Throws acl Exception if Repository doesn't exist in the acl
		} catch (SvnAclNoSuchRepositoryException ex) {
			getLogger().error("Project " + repository.getProject() + ", Repository '" + repository + "' missing in " + aclFile + ": Trying to add it");

			// Rebuilds the entry the same way setupAcl does, but with no template and no anonymous
			// permission. Some callers hold the write lock around this, while the read paths call
			// it before taking theirs.
			try {
				Set<Integer> groups = new TreeSet<Integer>();
				Map<RoleDto, SvnAclPermission> rolePerms = getAuthorizedRoles(repository);
				Map<RoleDto, Set<UserDto>> roleMembers = getProjectRoleMembers(repository.getProject(), rolePerms.keySet(), groups);
				rolePerms.keySet().retainAll(roleMembers.keySet());

				if (groups.size() > 0) {
					// Filter out system groups that already exist in acl
					for (Iterator<Integer> it = groups.iterator(); it.hasNext();) {
						Integer groupId = it.next();
						String groupName = SvnAclGroup.name(null, groupId);
						SvnAclGroup group = acl.getGroup(groupName);
						if (group != null) {
							it.remove();
						}
					}

					if (groups.size() > 0) {
						Map<RoleDto, Set<UserDto>> groupMembers = getSystemGroupMembers(groups);
						for (Entry<RoleDto, Set<UserDto>> group : groupMembers.entrySet()) {
							acl.addGroup(new SvnAclGroup(systemProject, group.getKey(), group.getValue()));
						}
					}
				}

				acl.addRepository(repository, roleMembers, rolePerms, null);
				writeAclCache();
			} catch (SvnAclNoSuchRepositoryException addFailure) {
				// A failure to add the repository is raised as an InternalError that carries the
				// access-list exception as its cause.
				throw (InternalError)new InternalError("Adding missing repository '" + repository + "' of Project "
						+ repository.getProject() + " to " + aclFile + " failed").initCause(addFailure);
			}
		}
	}

	private void rebuildAclCache() throws IOException {
		getLogger().info("rebuildAclCache()");
		// Both maps stay empty when there are no managed repositories, so reset then clears the
		// list.
		Map<ProjectDto, Map<RoleDto, Set<UserDto>>> projectRoleMembers = Collections.emptyMap();
		Map<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> repositoryRolePerms = Collections.emptyMap();

		List<ScmRepositoryDto> repositories = scmRepositoryDao.findAllManaged(null, getType(), false);
		// Logs -1 when the query returns null.
		log.info("Rebuilding acl of " + (repositories == null ? -1 : repositories.size()) + " " + getType() + " managed repositories");

		// Calculate project roles, then group members and then permissions
		if (repositories != null && repositories.size() > 0) {
			Set<Integer> groups = new TreeSet<Integer>();
			Map<ProjectDto, Set<RoleDto>> projectRoles = new HashMap<ProjectDto, Set<RoleDto>>();

			repositoryRolePerms = new HashMap<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>>(repositories.size());

			// Collect projects roles from non deleted managed repositories
			for (ScmRepositoryDto repository : repositories) {
				// Deleted repositories and repositories of deleted projects are left out of the
				// rebuilt list.
				if (!repository.isDeleted() && !repository.getProject().isDeleted()) {
					Map<RoleDto, SvnAclPermission> rolePerms = getAuthorizedRoles(repository);
					Set<RoleDto> roles = projectRoles.get(repository.getProject());
					if (roles == null) {
						projectRoles.put(repository.getProject(), roles = new HashSet<RoleDto>());
					}
					// Collects, per project, every role that has clone or push rights on any of
					// its repositories.
					roles.addAll(rolePerms.keySet());

					repositoryRolePerms.put(repository, rolePerms);
				}
			}

			// Collect roles -> members map for each project
			projectRoleMembers = new HashMap<ProjectDto, Map<RoleDto, Set<UserDto>>>(projectRoles.size() + 1); // +1 for system
			for (Entry<ProjectDto, Set<RoleDto>> project : projectRoles.entrySet()) {
				Map<RoleDto, Set<UserDto>> roleMembers = getProjectRoleMembers(project.getKey(), project.getValue(), groups);
				projectRoleMembers.put(project.getKey(), roleMembers);
				// Replaces the project's role set with only the roles for which members were
				// returned, ready for the per-repository trim below.
				project.setValue(roleMembers.keySet());
			}

			// Remove roles of repositories without members
			for (Entry<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> repository : repositoryRolePerms.entrySet()) {
				Set<RoleDto> roles = projectRoles.get(repository.getKey().getProject());
				Map<RoleDto, SvnAclPermission> rolePerms = repository.getValue();
				// Each repository keeps permissions only for the roles that remain in its
				// project's set.
				rolePerms.keySet().retainAll(roles);
			}

			if (groups.size() > 0) { // System "Project" consists of group members from user groups only
				// User groups met as role members become groups of the system pseudo-project.
				projectRoleMembers.put(systemProject, getSystemGroupMembers(groups));
			}
		}

		// Replaces the whole cache content, then queues a file write.
		this.aclCache.reset(projectRoleMembers, repositoryRolePerms);

		writeAclCache();
	}

	/**
	 * Writes the whole cache to the file under the read lock, so a write never overlaps a change;
	 * every failure is logged and swallowed.
	 */
	protected class AclWriter implements Runnable {
		@Override
		public void run() {
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Writing " + aclFile.getAbsolutePath());
			}

			try {
				Lock read = aclCache.getLock().readLock();
				read.lock();
				try {
					aclCache.writeTo(aclFile);
				} finally {
					read.unlock();
				}
			} catch (Throwable ex) {
				getLogger().warn("Writing " + aclFile.getAbsolutePath() + " failed", ex);
			}
		}
	}

	/**
	 * @param path
	 * @return the path with a leading and without a trailing "/", or "/" for a blank path
	 */
	protected static String fixPath(String path) {
		// Examples: null or blank gives "/", "trunk/" gives "/trunk", "/" stays "/". Only one
		// trailing slash is removed, so "a//" gives "/a/".
		if (StringUtils.isBlank(path)) {
			return "/";
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.equals("/") && path.endsWith("/")) {
			path = path.substring(0, path.lastIndexOf('/'));
		}
		return path;
	}

	/**
	 * @return Map of the given system groups (as roles) to their members
	 */
	private Map<RoleDto, Set<UserDto>> getSystemGroupMembers(Collection<?> groups) {
		// An immutable empty map is returned when no group has members.
		Map<RoleDto, Set<UserDto>> result = Collections.emptyMap();
		Map<UserGroup, List<UserDto>> groupMembers = userManager.getGroupMembers(null, groups);
		if (groupMembers != null && groupMembers.size() > 0) {
			result = new HashMap<RoleDto, Set<UserDto>>(groupMembers.size());
			for (Entry<UserGroup, List<UserDto>> group : groupMembers.entrySet()) {
				// Each user group becomes a read-only role with the group's id and name, and its
				// members are sorted by their natural order.
				result.put(new ReadOnlyRoleDto(group.getKey().getId(), group.getKey().getName()), new TreeSet<UserDto>(group.getValue()));
			}
		}

		return result;
	}

	/**
	 * Gathers role members of the given Project and its SystemGroups
	 * @param project
	 * @param roles
	 * @param groups receives the ids of the user groups found as role members
	 * @return
	 */
	private Map<RoleDto, Set<UserDto>> getProjectRoleMembers(ProjectDto project,
			Collection<?> roles, Set<Integer> groups) {
		// Sorted by role; every role the manager returns is kept, even one with a null member
		// list, which maps to an empty set.
		Map<RoleDto, Set<UserDto>> result = new TreeMap<RoleDto, Set<UserDto>>();

		Map<RoleDto, List<? extends Principal>> found = projectManager
				.getProjectRoleMembers(null, project, roles,
						ProjectDao.MEMBERSHIP_ACCEPTED);

		if (found != null && found.size() > 0) {
			for (Entry<RoleDto, List<? extends Principal>> role : found
					.entrySet()) {
				// Members are sorted by name.
				Set<UserDto> users = new TreeSet<UserDto>(new NamedDto.NameComparator());
				if (role.getValue() != null) {
					for (Principal member : role.getValue()) {
						if (member instanceof UserDto) {
							users.add((UserDto) member);
						} else if (member instanceof UserGroup) { // Is this really a valid case ?
							// A user group member becomes a placeholder user named "@group"
							// followed by its id, for example "@group7" for group 7, and is marked
							// activated.
							UserGroup userGroup = ((UserGroup) member); // TODO: user groups are used as "project groups" in current
							// logic
							UserDto group = new UserDto(userGroup.getId(),
									"@group" + userGroup.getId()); // Add user
																	// group
																	// placeholder
							group.setActivated(true);
							users.add(group);

							// Collect the ids of the user groups
							if (groups != null) {
								// The group id is also collected, so callers can add the group as
								// a system group.
								groups.add(userGroup.getId());
							}
						}
					}
				}

				// TODO: user groups are used as "project groups" in
				// current logic
				result.put(role.getKey(), users);
			}
		}

		return result;
	}

	/**
	 * @param repository
	 * @return Role -> permission map
	 */
	private Map<RoleDto, SvnAclPermission> getAuthorizedRoles(
			ScmRepositoryDto repository) {
		// Example: a role with only clone rights maps to READ; a role with push rights maps to
		// WRITE. Roles with neither right are absent.
		Map<RoleDto, SvnAclPermission> result = new TreeMap<RoleDto, SvnAclPermission>();

		Set<RoleDto> roles = scmRepositoryDao
				.getRolesWithSCMPermissions(
						repository,
						ScmRepositoryPermission.scm_repository_clone,
						ScmRepositoryPermission.scm_repository_push);

		if (roles != null && roles.size() > 0) {
			// Only looked up when at least one role has clone or push rights.
			Set<RoleDto> rolesWithWritePermission = scmRepositoryDao
					.getRolesWithSCMPermissions(repository,
							ScmRepositoryPermission.scm_repository_push);

			for (RoleDto role : roles) {
				result.put(
						role,
						rolesWithWritePermission.contains(role) ? SvnAclPermission.WRITE
								: SvnAclPermission.READ);
			}
		}

		return result;
	}

}

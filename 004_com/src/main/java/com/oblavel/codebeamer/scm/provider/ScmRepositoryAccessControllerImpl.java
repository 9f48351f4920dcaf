/*
 * Keeps a Subversion-style access-control file for one SCM type in step with the database's
 * repositories, project roles, role members and role permissions. The file "acl.<type>" in the
 * repository directory is held in memory as an SvnAclCache, and each repository change, role
 * change or permission change edits that cache under its write lock. Each edit is then handed to a
 * single daemon writer thread that saves the cache to disk under its read lock. Lookups re-read
 * the file whenever it changed on disk, and rebuild the whole cache from the database if reading
 * fails. Each role appears in the file as a group named "role" followed by the role id.
 */
package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class ScmRepositoryAccessControllerImpl<T extends ScmProvider> extends ScmRepositoryControllerImpl<T>
		implements LicenseAware, ScmRepositoryAccessController, ScmRepositoryAccessControllerWithDirectoryPermissions {

	/**
	 * Logs under the ScmRepositoryAccessController interface's category rather than this class,
	 * and getLogger hands it to the superclass.
	 */
	private static final Logger log = Logger.getLogger(ScmRepositoryAccessController.class);

	private LicenseCode licenseCode;
	private PermissionDao permissionDao;
	private GroupUserRoleDao groupUserRoleDao;
	private GroupRolePermissionDao groupRolePermissionDao;
	private ScmRepositoryDao scmRepositoryDao;

	/**
	 * Selects which parts of the role groups manageRoles refreshes: the member lists, the
	 * per-repository permissions, or both.
	 */
	private enum Setting {
		MEMBERS, PERMISSIONS
	}

	/**
	 * SVN AclFile Cache
	 */
	protected File aclFile;
	/**
	 * Shared in-memory copy of aclFile; its own read/write lock guards every read and change made
	 * here.
	 */
	protected final SvnAclCache aclCache = new SvnAclCache();

	private ProjectDto systemProject;
	/**
	 * The push permission; a role holding it gets WRITE, otherwise READ (see getAuthorizedRoles).
	 */
	private PermissionDto commitPermission;
	/**
	 * The browse and push permissions, the only permissions that make a role appear in the ACL for
	 * a repository.
	 */
	private Set<PermissionDto> scmAclPermissions;

	/**
	 * Single-thread executor with room for one queued job, so saves are serialised and repeated
	 * requests collapse into one pending save.
	 */
	private ThreadPoolExecutor aclWriter;

	/**
	 * Counts every save request, including those the executor rejected, unlike the executor's own
	 * task count.
	 */
	private final AtomicLong aclWriteCounter = new AtomicLong();

	public ScmRepositoryAccessControllerImpl(String attributeNames[], String hookDir) {
		super(attributeNames, hookDir);
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	public void setScmRepositoryDao(ScmRepositoryDao scmRepositoryDao) {
		this.scmRepositoryDao = scmRepositoryDao;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	@Override
	public synchronized void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();

		// Both permissions must be loaded before any call to getAuthorizedRoles, which compares
		// against them.
		this.commitPermission = permissionDao.findByName("scm_repository_push");
		this.scmAclPermissions = permissionDao.findByNames("scm_repository_browse", "scm_repository_push");

		this.systemProject = new ProjectDto(GroupDto.UNSET_ID, "System group");
		this.systemProject.setGroupId(GroupDto.ACCOUNT_GROUP.getId());
		// Wrapped read-only after the group id is set, so the instance shared by all system groups
		// cannot be changed later.
		this.systemProject = new ReadOnlyProjectDto(this.systemProject);

		/* Read AclFile, log on error */
		try {
			aclFile = new File(getCBRepositoryDir(), "acl." + getType());
			// A missing or unreadable file is only logged here; the next getAclCache call sees the
			// file differs and either re-reads or rebuilds.
			aclCache.readFrom(aclFile);
		} catch (IOException ex) {
			getLogger().warn("Reading " + aclFile.getAbsolutePath() + " failed", ex);
		}

		// Created only once, so calling this method again keeps the existing writer and any
		// pending save.
		if (aclWriter == null) {
			// One core thread, one max thread and a queue of one: at most one save runs and one
			// waits, and any further request is rejected.
			aclWriter = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
					new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r, getType() + "AclWriter");
							// Daemon thread, so a pending save does not keep the JVM alive on
							// exit.
							t.setDaemon(true);
							return t;
						}
					});
		}
	}

	/**
	 * After this, writeAclCache does nothing, so later changes stay in memory only.
	 */
	public synchronized void shutdown() {
		if (aclWriter != null) {
			getLogger().info("Shutting down AclWriter");
			aclWriter.shutdown();
			aclWriter = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	/**
	 * Adds the ACL entry for a new managed repository, giving each authorized role its members and
	 * READ or WRITE; unmanaged, unsaved or unnamed repositories are ignored.
	 */
	public void create(ScmRepositoryDto repository, ScmRepositoryDto template) throws ScmException {
		if (repository == null || repository.getId() == null || StringUtils.isBlank(repository.getName())
				|| !repository.isManagedRepository()) {
			return;
		}

		Map<RoleDto, SvnAclPermission> rolePerms = getAuthorizedRoles(repository);
		Map<RoleDto, Set<UserDto>> roleMembers = getProjectRoleMembers(repository.getProject(), rolePerms.keySet());

		String templateRepoName = null;
		RoleMapper roleMapper = null;
		// With a template, the cache copies the template repository's members and rights, using a
		// RoleMapper for the new repository's project.
		if (template != null && template.getName() != null) {
			templateRepoName = template.getName();
			roleMapper = new RoleMapper(repository.getProject().getId());
		}

		try {
			final SvnAclCache acl = getAclCache();
			Lock write = acl.getLock().writeLock();
			write.lock();
			try {
				/* Copy members/rights from template */
				acl.addRepository(repository, roleMembers, rolePerms, templateRepoName, roleMapper);

				/* Allow anonymous read access, if public read */
				if (repository.isPublicRead()) {
					acl.setAnonymousPermission(repository.getName(), SvnAclPermission.READ);
				}

			} finally {
				write.unlock();
			}
			// The save is requested after the lock is released; the writer thread needs the read
			// lock to run.
			writeAclCache();
		} catch (Exception ex) {
			throw new ScmException("create(" + repository + ") failed", ex);
		}
	}

	@Override
	public void update(ScmRepositoryDto repository, ScmRepositoryDto oldSettings) throws ScmException {
		if (repository == null || repository.getId() == null || repository.getName() == null
				|| !repository.isManagedRepository()) {
			// A repository that is no longer managed, or lacks an id, loses its ACL entry; the
			// file is saved only if an entry was actually removed.
			if (repository != null && repository.getName() != null) {
				try {
					if (getAclCache().deleteRepository(repository.getName())) {
						writeAclCache();
					}
				} catch (IOException ex) {
					getLogger().error("update(" + repository + " failed", ex);
				}
			}
		} else if (oldSettings == null || !oldSettings.isManagedRepository()
				|| !StringUtils.equals(repository.getName(), oldSettings.getName())
				|| repository.isPublicRead() != oldSettings.isPublicRead()) {

			try {
				final SvnAclCache acl = getAclCache();
				Lock write = acl.getLock().writeLock();
				write.lock();
				try {

					// Renaming first keeps the existing groups and directory rights under the new
					// name, so assureRepositoryExists does not recreate the entry empty.
					if (oldSettings != null && !StringUtils.equals(repository.getName(), oldSettings.getName())) {
						acl.renameRepository(oldSettings.getName(), repository.getName());
					}

					assureRepositoryExists(acl, repository);

					/* Anonymous read access only for public read repositories */
					acl.setAnonymousPermission(repository.getName(),
							repository.isPublicRead() ? SvnAclPermission.READ : SvnAclPermission.NONE);

				} catch (SvnAclException ex) {
					getLogger().error("Project " + repository.getProject() + ", Repository '" + repository
							+ "': update() failed", ex);
				} finally {
					write.unlock();
				}
				// Requested even when the SvnAclException above was only logged, since part of the
				// change may already be in the cache.
				writeAclCache();
			} catch (IOException ex) {
				getLogger().warn("Exception in updateProject()", ex);
			}

		}

		super.update(repository, oldSettings);
	}

	@Override
	public void delete(ScmRepositoryDto repository) throws ScmException {
		if (repository != null && repository.getName() != null) {
			try {
				if (getAclCache().deleteRepository(repository.getName())) {
					writeAclCache();
				}
			} catch (IOException ex) {
				getLogger().error("Project " + repository.getProject() + ", Repository '" + repository
						+ "' - delete() failed", ex);
			}
		}

		super.delete(repository);
	}

	@Override
	public boolean exists(ScmRepositoryDto repository) throws ScmException {
		if (repository != null && StringUtils.isNotBlank(repository.getName())) {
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
	public PaginatedDtoList<ScmDirEntry> list(UserDto user, ScmRepositoryDto repository, String directory,
			String branchOrTag, PaginatedDtoList<?> page, boolean withDetails) throws ScmException {
		// For managed repositories a blank permission at the directory means no access, so an
		// empty page is returned instead of the listing; a null page gives page 1 with 1 entry per
		// page.
		if (user != null && repository != null && repository.isManagedRepository()) {
			if (StringUtils.isBlank(getUserPermission(user, repository, directory))) {
				return new PaginatedDtoList<ScmDirEntry>(page != null ? page.getPageNumber() : 1,
						page != null ? page.getObjectsPerPage() : 1, Collections.emptyList(), 0);
			}
		}

		return super.list(user, repository, directory, branchOrTag, page, withDetails);
	}

	/**
	 * Re-reads the file if possible and then always rebuilds the cache from the database, holding
	 * the write lock for the whole step.
	 */
	public void resetAccessControl() {
		getLogger().info("resetAccessControl()");

		Lock write = aclCache.getLock().writeLock();
		write.lock();
		try {
			if (aclFile.exists() && aclFile.canRead()) {
				try {
					/* This updates 'timestamp' of aclCache */
					aclCache.readFrom(aclFile);
				} catch (IOException ex) {
				}
			}
			// Rebuilding after the read replaces the file contents with what the database holds,
			// dropping removed roles and repositories.
			rebuildAclCache();
		} catch (IOException ex) {
			getLogger().error("resetAccessControl() failed", ex);
		} finally {
			write.unlock();
		}
	}

	/**
	 * Adds or refreshes one role's group, with both members and permissions; a role without an id
	 * is ignored.
	 */
	public void addRole(ProjectDto project, RoleDto role) {
		if (role == null || role.getId() == null) {
			return;
		}
		Collection<RoleDto> roles = Collections.singleton(role);

		manageRoles(Collections.singletonMap(project, roles),
				EnumSet.of(Setting.MEMBERS, Setting.PERMISSIONS));
	}

	/**
	 * The array is copied into a mutable list because manageRoles removes id-less roles from the
	 * collection it is given.
	 */
	public void updateRoles(ProjectDto project, RoleDto... roles) {
		if (roles == null || roles.length <= 0) {
			return;
		}

		Collection<RoleDto> rolesList = new ArrayList<RoleDto>(Arrays.asList(roles));

		manageRoles(Collections.singletonMap(project, rolesList),
				EnumSet.of(Setting.MEMBERS, Setting.PERMISSIONS));
	}

	/**
	 * Removes the group "role<id>" from the ACL and from the project's repositories of this type;
	 * nothing is saved if the group is not present.
	 */
	public void deleteRole(ProjectDto project, RoleDto role) {
		if (role == null || role.getId() == null) {
			return;
		}

		Set<String> repoNames = null;
		// Only positive project ids look up repositories; otherwise repoNames stays null and
		// deleteGroup gets null.
		if (project != null && project.getId() != null && project.getId().intValue() > 0) {
			List<ScmRepositoryDto> repositories =
					scmRepositoryDao.findByProjectAndType(null, project.getId(), getType());
			if ((repoNames = PersistenceUtils.grabNames(repositories)) == null) {
				repoNames = Collections.emptySet();
			}
		}

		try {
			/* Remove Role, leaving it empty */
			SvnAclCache acl = getAclCache();
			String roleName = "role" + role.getId();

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

	/**
	 * Refreshes only the member lists of existing groups; groups not yet in the ACL are still
	 * created and given permissions.
	 */
	public void updateMembers(Map<ProjectDto, Collection<RoleDto>> projRoles) {
		manageRoles(projRoles, EnumSet.of(Setting.MEMBERS));
	}

	/**
	 * Brings the role groups of each given project in line with the database and saves once at the
	 * end if anything changed. The write lock is taken lazily for the first project that has roles
	 * to check and is held until all projects are done.
	 */
	protected void manageRoles(Map<ProjectDto, Collection<RoleDto>> projRoles, Set<Setting> what) {
		if (projRoles == null || projRoles.size() <= 0) {
			return;
		}

		SvnAclCache acl = null;
		Lock write = null;

		boolean modified = false;
		try {
			/*
			 * Update/Add groups and its permission to selected repoNames
			 */
			for (Map.Entry<ProjectDto, Collection<RoleDto>> projRole : projRoles.entrySet()) {
				ProjectDto project = projRole.getKey();
				Collection<RoleDto> roles = projRole.getValue();

				Map<RoleDto, Set<UserDto>> members = null;
				Map<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> permissions = Collections.emptyMap();
				Set<String> repoNames = null;

				/* Drop roles without an id */
				if (roles != null && roles.size() > 0) {
					Iterator<RoleDto> iter = roles.iterator();
					while (iter.hasNext()) {
						RoleDto role = iter.next();
						if (role == null || role.getId() == null) {
							iter.remove();
						}
					}
				}

				// Projects with a non-negative id use their repositories of this type; null
				// projects or negative ids are treated as the system group.
				if (project != null && project.getId() != null && project.getId().intValue() >= 0) {
					Set<RoleDto> allowed = Collections.emptySet();
					List<ScmRepositoryDto> repositories =
							scmRepositoryDao.findByProjectAndType(null, project.getId(), getType());

					if (repositories != null && repositories.size() > 0) {
						permissions = new HashMap<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>>(
								repositories.size());
						allowed = new HashSet<RoleDto>();
						// Only managed repositories add authorized roles; repoNames below still
						// includes every repository found.
						for (ScmRepositoryDto repository : repositories) {
							if (repository.isManagedRepository()) {
								Map<RoleDto, SvnAclPermission> rolePerms =
										getAuthorizedRoles(repository);
								allowed.addAll(rolePerms.keySet());
								permissions.put(repository, rolePerms);
							}
						}
					}

					// Members are fetched only for roles authorized on some managed repository, so
					// a role with no such right gets no member set and is deleted below.
					members = getProjectRoleMembers(project, allowed);
					if ((repoNames = PersistenceUtils.grabNames(repositories)) == null) {
						repoNames = Collections.emptySet();
					}
				} else {
					project = systemProject;
					members = getSystemGroupMembers(roles);
				}

				// Roles passed in are checked even without members, so a new role still gets its
				// (empty) group.
				Set<RoleDto> checkRoles = new HashSet<RoleDto>(members.keySet());
				if (roles != null && roles.size() > 0) {
					/* Always add at least empty group */
					checkRoles.addAll(roles);
				}

				if (checkRoles.size() > 0) {
					if (acl == null) {
						acl = getAclCache();
						write = acl.getLock().writeLock();
						write.lock();
					}

					try {
						for (Iterator<RoleDto> it = checkRoles.iterator(); it.hasNext();) {
							RoleDto role = it.next();
							Set<UserDto> users = members.get(role);
							SvnAclGroup group = new SvnAclGroup(project, role, users);
							SvnAclGroup exist = acl.getGroup(group.getName());

							/*
							 * Delete if no longer member of system group or member of a project ,or
							 * update existing groups
							 */
							if (project != systemProject && users == null) {
								if (exist != null) {
									acl.deleteGroup(repoNames, group.getName());
									modified = true;
								}
							} else {
								// New groups are always added; existing ones are rewritten only
								// when MEMBERS is asked for.
								if (exist == null || what.contains(Setting.MEMBERS)) {
									acl.addGroup(repoNames, group);
									modified = true;
								}
								// A role stays in checkRoles for the permission step only if its
								// group is new or PERMISSIONS is asked for; every other role is
								// removed.
								if (exist == null || what.contains(Setting.PERMISSIONS)) {
									continue;
								}
							}
							it.remove();
						}

						/* Set Role permissions */
						if ((checkRoles.size() > 0) && (permissions.size() > 0)) {
							for (Map.Entry<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> repository : permissions
									.entrySet()) {
								SvnAclRepository repo = acl.getRepository(repository.getKey().getName());
								// A managed repository missing from the ACL is added with its role
								// rights but no members, which covers every role at once.
								if (repo == null && repository.getKey().isManagedRepository()) {
									/* Repository is missing, add it */
									acl.addRepository(repository.getKey(), null, repository.getValue(), null,
											null);
									modified = true;
								} else if (repo != null) {
									for (RoleDto role : checkRoles) {
										// A role with no right on this repository gets a null
										// permission here, which is passed on as is.
										SvnAclPermission permission = repository.getValue().get(role);
										acl.updateGroupPermission(repo.getName(), "role" + role.getId(),
												permission);
										modified = true;
									}
								}
							}
						}
					} catch (SvnAclException ex) {
						getLogger().warn("manageRoles(Project: " + project + ") failed", ex);
					}
				}
			}
		} catch (Exception ex) {
			getLogger().warn("manageRoles() failed", ex);
		} finally {
			// The lock is released and the save requested even when an exception ends the loop
			// early, keeping changes made before it.
			if (write != null) {
				write.unlock();
			}
			if (modified) {
				writeAclCache();
			}
		}
	}

	/**
	 * Sets per-role rights on one directory of a repository, optionally for its subdirectories;
	 * keys may be role objects or plain Integer ids and values are permission strings.
	 */
	public void setPermissions(ScmRepositoryDto repository, String directory,
			Map<?, String> rolePermissions, boolean recursive) {
		if (repository == null || repository.getId() == null || repository.getName() == null
				|| rolePermissions == null) {
			return;
		}

		try {
			final SvnAclCache acl = getAclCache();
			Lock write = acl.getLock().writeLock();
			write.lock();
			try {
				Map<RoleDto, SvnAclPermission> authRoles = null;
				Map<RoleDto, Set<UserDto>> projMembers = null;

				if (repository.isManagedRepository()) {
					/* Take care, optionally add repositoryDto */
					assureRepositoryExists(acl, repository);
				}

				directory = fixPath(directory);

				Map<String, String> roleMap = new HashMap<String, String>(rolePermissions.size());
				for (Map.Entry<?, String> rolePerm : rolePermissions.entrySet()) {
					Integer roleId =
							rolePerm.getKey() instanceof IdentifiableDto
									? ((IdentifiableDto) rolePerm.getKey()).getId()
									: (Integer) rolePerm.getKey();
					// For example role id 7 maps to group "role7"; a null permission value becomes
					// an empty string.
					String group = "role" + roleId;
					String perm = StringUtils.trimToEmpty(rolePerm.getValue());

					roleMap.put(group, perm);

					// A group missing from the ACL is accepted only if the role is authorized on
					// the repository; otherwise its entry is dropped without error.
					if (acl.getGroup(group) == null) {
						if (authRoles == null) {
							authRoles = getAuthorizedRoles(repository);
						}
						if (!authRoles.containsKey(new RoleDto(roleId))) {
							roleMap.remove(group);
							continue;
						}
						// On the first missing group, groups for all authorized roles are added
						// with their members and rights, not just the one that was missing.
						if (projMembers == null) {
							projMembers =
									getProjectRoleMembers(repository.getProject(), authRoles.keySet());
							for (Map.Entry<RoleDto, Set<UserDto>> role : projMembers.entrySet()) {
								acl.addGroup(repository, role.getKey(), role.getValue(),
										authRoles.get(role.getKey()));
							}
						}
					}
				}

				acl.setGroupPermission(repository.getName(), directory, roleMap, recursive);
			} catch (SvnAclException ex) {
				getLogger()
						.error("Project " + repository.getProject() + ", Repository '" + repository
								+ "': Exception in setGroupPermission()", ex);
			} finally {
				write.unlock();
			}
			writeAclCache();
		} catch (IOException ex) {
			getLogger().warn("setPermissions() failed", ex);
		}
	}

	/**
	 * Returns each role's effective permission string at the directory, keyed by role id; invalid
	 * input or no role ids give an empty map.
	 */
	public Map<Integer, String> getPermissions(ScmRepositoryDto repository, String directory,
			Collection<?> roles) {
		Map<Integer, String> result = Collections.emptyMap();

		List<Integer> roleIds = PersistenceUtils.grabIds(roles);
		if (repository == null || repository.getId() == null || repository.getName() == null
				|| roleIds == null || roleIds.size() <= 0) {
			return result;
		}

		try {
			final SvnAclCache acl = getAclCache();
			// Done before the read lock is taken, since adding a repository needs the write lock.
			if (repository.isManagedRepository()) {
				/* Take care, optionally add repositoryDto */
				assureRepositoryExists(acl, repository);
			}
			Lock read = acl.getLock().readLock();
			read.lock();
			try {
				directory = fixPath(directory);
				result = new HashMap<Integer, String>(roleIds.size());
				for (Integer roleId : roleIds) {
					SvnAclPermission perm =
							acl.findGroupPermission(repository.getName(), "role" + roleId, directory);
					// On a public-read repository NONE is reported as READ, matching the anonymous
					// read access set by create and update.
					if (SvnAclPermission.NONE.equals(perm) && repository.isPublicRead()) {
						perm = SvnAclPermission.READ;
					}
					result.put(roleId, perm.toString());
				}
			} catch (SvnAclNoSuchRepositoryException ex) {
				if (repository.isManagedRepository()) {
					getLogger().error("Project " + repository.getProject()
							+ ", Repository '" + repository + "' - findGroupPermission() failed", ex);
				}
			} finally {
				read.unlock();
			}
		} catch (IOException ex) {
			getLogger().warn("getPermissions() failed", ex);
		}

		return result;
	}

	/**
	 * Keeps only the changed files the user may see. Public-read or unmanaged repositories, and
	 * null user or repository fields, return the input unchanged. Customer users and users with no
	 * roles on the repository get an empty set.
	 */
	public Set<ScmChangeFileDto> filter(UserDto user, ScmRepositoryDto repository, Set<ScmChangeFileDto> files) {
		Set<ScmChangeFileDto> filtered = Collections.emptySet();

		if (user != null && repository != null && repository.getId() != null && repository.getName() != null
				&& !repository.isPublicRead() && repository.isManagedRepository()) {

			if (files != null && files.size() > 0 && !licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER)) {
				List<RoleDto> roles =
						EntityCache.getInstance(user).getUserObjectRoles(EntityCache.REPOSITORY_TYPE, repository.getId());
				if (roles != null && roles.size() > 0) {

					List<String> groups = new ArrayList<String>(roles.size());
					for (RoleDto role : roles) {
						groups.add("role" + role.getId());
					}
					// A copy keeps the caller's set unchanged and keeps its order, so files can be
					// removed while iterating.
					filtered = new LinkedHashSet<ScmChangeFileDto>(files);
					try {
						final SvnAclCache acl = getAclCache();
						assureRepositoryExists(acl, repository);
						Lock read = acl.getLock().readLock();
						read.lock();
						try {
							for (Iterator<ScmChangeFileDto> it = filtered.iterator(); it.hasNext();) {
								ScmChangeFileDto file = it.next();
								// Null entries are removed; a file is kept when any of the user's
								// role groups has more than NONE at its normalized path.
								if (file != null
										&& !SvnAclPermission.NONE.equals(acl.findGroupPermission(
												repository.getName(), groups, fixPath(file.getPath())))) {
									continue;
								}
								it.remove();
							}
						} finally {
							read.unlock();
						}
					} catch (SvnAclNoSuchRepositoryException ex) {
						getLogger().error("Project " + repository.getProject() + ", Repository '"
								+ repository + "' - filter() failed", ex);
					} catch (IOException ex) {
						getLogger().warn("filter() failed", ex);
					}
				}
			}
		} else {
			filtered = files;
		}

		return filtered;
	}

	/**
	 * Returns the user's strongest permission string at a directory, or an empty string for no
	 * user, a customer license, an incomplete repository or no roles; list treats empty as no
	 * access.
	 */
	public String getUserPermission(UserDto user, ScmRepositoryDto repository, String directory) {
		String result = "";

		if (user != null && !licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER) && repository != null
				&& repository.getId() != null && repository.getName() != null) {
			// Public read gives READ without looking at the ACL, even where a role would allow
			// WRITE.
			if (repository.isPublicRead()) {
				result = SvnAclPermission.READ.toString();
			} else {
				List<RoleDto> roles =
						EntityCache.getInstance(user).getUserObjectRoles(EntityCache.REPOSITORY_TYPE, repository.getId());
				if (roles != null && roles.size() > 0) {
					List<String> groups = new ArrayList<String>(roles.size());
					for (RoleDto role : roles) {
						groups.add("role" + role.getId());
					}

					try {
						final SvnAclCache acl = getAclCache();
						if (repository.isManagedRepository()) {
							/* Take care, optionally add repositoryDto */
							assureRepositoryExists(acl, repository);
						}
						Lock read = acl.getLock().readLock();
						read.lock();
						try {
							result = acl.findGroupPermission(repository.getName(), groups, fixPath(directory))
									.toString();
						} catch (SvnAclNoSuchRepositoryException ex) {
							if (repository.isManagedRepository()) {
								getLogger().error("Project " + repository.getProject() + ", Repository '"
										+ repository + "' - getUserPermission() failed", ex);
							}
						} finally {
							read.unlock();
						}
					} catch (IOException ex) {
						getLogger().warn("getUserPermission() failed", ex);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Just rename "Directory [ self directory ] [ and subdirectories ]"
	 */
	@Override
	public void renameDirectory(ScmRepositoryDto repository, String directory, String oldPath) {
		if (repository != null && repository.getId() != null && repository.getName() != null) {
			directory = fixPath(directory);
			oldPath = fixPath(oldPath);

			if (!directory.equals(oldPath)) {

				try {
					final SvnAclCache acl = getAclCache();
					if (repository.isManagedRepository()) {
						/* Take care, optionally add repositoryDto */
						assureRepositoryExists(acl, repository);
					}
					// Saved only when the cache reports that something was renamed.
					if (acl.renameDirectory(repository.getName(), oldPath, directory)) {
						writeAclCache();
					}
				} catch (Exception ex) {
					getLogger()
							.error("Project " + repository.getProject() + ", Repository '" + repository
									+ "' - renameDirectory() failed.", ex);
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

	/**
	 * Read AclCache from aclFile, if modified.
	 *
	 * @return AclCache
	 *
	 * @throws IOException
	 */
	protected SvnAclCache getAclCache() throws IOException {
		if (!aclFile.equals(aclCache.getFile()) || aclFile.lastModified() > aclCache.getTimestamp()) {
			Lock write = aclCache.getLock().writeLock();
			write.lock();
			try {
				aclCache.readFrom(aclFile);
			} catch (IOException ex) {
				getLogger().warn("Reading '" + aclFile.getAbsolutePath() + "' failed", ex);
				/* This checks for removed roles, repositories, etc. */
				rebuildAclCache();
			} finally {
				write.unlock();
			}
		}

		return aclCache;
	}

	/**
	 * If one save is already waiting, the rejection is only logged, because that queued job will
	 * write the cache as it is when it runs. Does nothing after shutdown.
	 */
	protected synchronized void writeAclCache() {
		if (aclWriter != null) {
			aclWriteCounter.incrementAndGet();
			try {
				aclWriter.execute(createAclWriter());
			} catch (RejectedExecutionException ex) {
				getLogger().debug("writeSvnAcl() rejected, because another writer job is already pending: "
						+ ex);
			}
		}
	}

	protected Runnable createAclWriter() {
		return new AclWriter();
	}

	/**
	 * effective=true gives the executor's count of accepted save jobs, false the count of all
	 * requests; the first needs the writer thread to exist.
	 */
	public long getAclWriteCounter(boolean effective) {
		return effective ? aclWriter.getTaskCount() : aclWriteCounter.get();
	}

	/**
	 * getRepository with true throws if the name is missing; the entry is then added with the
	 * current authorized roles and their members and a save is requested.
	 */
	protected void assureRepositoryExists(SvnAclCache acl, ScmRepositoryDto repository) {
		try {
			acl.getRepository(repository.getName(), true);
		} catch (SvnAclNoSuchRepositoryException ex) {
			getLogger().error("Project " + repository.getProject() + ", Repository '"
					+ repository + "' missing in " + aclFile + ": Trying to add it");
			try {
				Map<RoleDto, SvnAclPermission> rolePerms =
						getAuthorizedRoles(repository);
				Map<RoleDto, Set<UserDto>> roleMembers =
						getProjectRoleMembers(repository.getProject(), rolePerms.keySet());

				acl.addRepository(repository, roleMembers, rolePerms, null, null);
				writeAclCache();
			} catch (SvnAclNoSuchRepositoryException ix) {
				// Failure to add the missing entry is turned into an Error, which the IOException
				// handlers of callers do not catch.
				throw (InternalError) new InternalError("Adding missing repository '" + repository + "'"
						+ " of Project " + repository.getProject() + " to " + aclFile + " failed")
								.initCause(ix);
			}
		}
	}

	/**
	 * Rebuild AclCache from the managed repositories and their role members
	 *
	 * @throws IOException
	 */
	private void rebuildAclCache() throws IOException {
		getLogger().info("rebuildAclCache()");

		Map<ProjectDto, Map<RoleDto, Set<UserDto>>> projectRoleMembers = Collections.emptyMap();
		Map<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>> repositoryRolePerms = Collections.emptyMap();

		List<ScmRepositoryDto> repositories =
				scmRepositoryDao.findAllManaged(null, getType(), false);

		if (repositories != null && repositories.size() > 0) {

			/* Calculate all Roles within all Repositories */
			Map<ProjectDto, Set<RoleDto>> projectRoles = new HashMap<ProjectDto, Set<RoleDto>>();
			repositoryRolePerms = new HashMap<ScmRepositoryDto, Map<RoleDto, SvnAclPermission>>(
					repositories.size());

			for (ScmRepositoryDto repository : repositories) {
				Map<RoleDto, SvnAclPermission> rolePerms = getAuthorizedRoles(repository);

				// Roles are merged per project, so members are fetched once per project rather
				// than once per repository.
				Set<RoleDto> roles = projectRoles.get(repository.getProject());
				if (roles == null) {
					projectRoles.put(repository.getProject(), roles = new HashSet<RoleDto>());
				}

				roles.addAll(rolePerms.keySet());
				repositoryRolePerms.put(repository, rolePerms);
			}

			projectRoleMembers = new HashMap<ProjectDto, Map<RoleDto, Set<UserDto>>>(
					projectRoles.size() + 1);
			projectRoleMembers.put(systemProject, getSystemGroupMembers(null));

			for (Map.Entry<ProjectDto, Set<RoleDto>> project : projectRoles.entrySet()) {
				projectRoleMembers.put(project.getKey(),
						getProjectRoleMembers(project.getKey(), project.getValue()));
			}
		} else {
			projectRoleMembers = Collections.singletonMap(systemProject, getSystemGroupMembers(null));
		}
		aclCache.reset(projectRoleMembers, repositoryRolePerms);

		writeAclCache();
	}

	/**
	 * Normalizes a repository path: blank becomes "/", a leading slash is added and one trailing
	 * slash is removed except on the root. For example "trunk/src/" becomes "/trunk/src".
	 */
	protected static String fixPath(String path) {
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

	private Map<RoleDto, Set<UserDto>> getSystemGroupMembers(Collection<?> groups) {
		// A null collection asks for members of every role of the account group, as
		// rebuildAclCache does.
		return groupUserRoleDao.findByGroupAndRoleId(GroupDto.ACCOUNT_GROUP.getId(), groups, false, false);
	}

	private Map<RoleDto, Set<UserDto>> getProjectRoleMembers(ProjectDto project, Collection<?> roles) {
		return groupUserRoleDao.findProjectRoleMembers(project.getId(), roles, true);
	}

	/**
	 * Maps each role holding browse or push on the repository to WRITE if push is among its
	 * permissions, otherwise READ; no such roles gives an empty map.
	 */
	private Map<RoleDto, SvnAclPermission> getAuthorizedRoles(ScmRepositoryDto repository) {
		Map<RoleDto, SvnAclPermission> result = Collections.emptyMap();

		// Describes the repository as a group of REPOSITORY_TYPE scoped to its project, the form
		// the DAO uses to look up role permissions.
		GroupDto repositoryGrp = new GroupDto<>(null, EntityCache.REPOSITORY_TYPE, repository.getId(),
				repository.getProject().getId());

		Map<RoleDto, List<PermissionDto>> rolePermissions = groupRolePermissionDao
				.getGroupRolesWithPermissions(repositoryGrp, scmAclPermissions);
		if (rolePermissions != null && rolePermissions.size() > 0) {
			result = new TreeMap<RoleDto, SvnAclPermission>();

			for (Map.Entry<RoleDto, List<PermissionDto>> rolePermission : rolePermissions.entrySet()) {
				result.put(rolePermission.getKey(), rolePermission.getValue().contains(commitPermission)
						? SvnAclPermission.WRITE : SvnAclPermission.READ);
			}
		}
		return result;
	}

	/**
	 * Writes the AclCache out to the aclFile
	 *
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

}

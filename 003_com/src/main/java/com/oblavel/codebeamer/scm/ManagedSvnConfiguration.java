/*
 * Keeps a Subversion access-control list for managed repositories in step with the project roles,
 * members and permissions stored in the database, and creates or deletes those repositories by
 * running Ant targets. One shared in-memory ManagedSvnAcl, loaded from the acl.svn file, is read
 * under its read lock and changed under its write lock by the permission, role and rename methods.
 * Each change schedules a Writer on a single daemon thread; the Writer saves acl.svn, regenerates
 * conf/passwd and conf/authz in every existing repository directory, and then runs the
 * copy_auth_file target. Role data comes from getAuthorizedProjectRoles and getSystemGroupMembers
 * as a per-role map holding a "members" set and, for project roles, a "permissions" value.
 * Instance methods work on the inherited proj_id, where -1 marks no project or the system group,
 * and a dump given to load is used by the next createProject.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.impl.GroupUserRoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermissionRoleMemberDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.support.SvnAclGroup;
import com.oblavel.codebeamer.scm.provider.support.SvnAclPermission;
import com.oblavel.codebeamer.scm.provider.support.SvnAclRepository;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;

/**
 * Every instance shares the static ACL, file locations and writer thread, so the per-instance
 * state is only the inherited proj_id and the pending dump file.
 */
public class ManagedSvnConfiguration extends ManagedRespositoryConfiguration {
	
	private static final Logger log = Logger.getLogger(ManagedSvnConfiguration.class);

	/** Name of the ACL file. */
	public static final String ACL_FILE_NAME = "acl.svn";
	
	/** SVN repository directory name. */
	public static final String SVN_DIR_NAME = "svn";
	
	/** svnserve.conf file path. */
	public static final String SVNSERVE_FILE_NAME = "conf/svnserve.conf";
	
	/** Authorization (repository access) file path. */
	public static final String AUTHZ_FILE_NAME = "conf/authz";
	
	/** Password file path. */
	public static final String PASSWD_FILE_NAME = "conf/passwd";
	
	/** Group name prefix. */
	protected static final String ROLE_PREFIX = "role";

	/**
	 * Pseudo-project with id -1 under the account group; its roles are the system group's roles
	 * and are stored in the ACL without a repository name.
	 */
	private static final ProjectDto systemProject = new ProjectDto();
	/**
	 * Both locations are fixed when the class loads, from the repository directory reported by
	 * CBPaths at that moment.
	 */
	private static final File aclFile = new File(getCBRepositoryDir(), ACL_FILE_NAME);
	private static final File svnDir = new File(getCBRepositoryDir(), SVN_DIR_NAME);
	
	private static final PermissionDto scmViewPermission = Acl.findPermission("scm_view");
	private static final PermissionDto scmCommitPermission = Acl.findPermission("scm_commit");
	/**
	 * Only these two permissions are looked up when collecting a role's SVN rights; scm_commit
	 * maps to WRITE and scm_view alone maps to READ.
	 */
	private static final PermissionDto[] scmAclPermissions = { scmViewPermission, scmCommitPermission };
	private static final List<PermissionDto> scmAclPermissionList = Arrays.asList(scmAclPermissions);
	

	private static final ProjectPreferencesDao projectPreferencesDao = ProjectPreferencesDaoImpl.getInstance();
	private static final GroupUserRoleDao groupUserRoleDao = GroupUserRoleDaoImpl.getInstance();

	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();
	private static final Crypter crypter = Crypter.getInstance();
	private static final ScmManager scmManager = ScmManager.getInstance();
	private static final ScmProjectManager scmProjectManager = ScmProjectManager.getInstance();

	
	/**
	 * Single in-memory ACL shared by all instances and by the writer thread; every access goes
	 * through its read/write lock.
	 */
	private static final ManagedSvnAcl svnAcl = new ManagedSvnAcl();
	
	/**
	 * One worker thread with a queue of one, so at most one write runs and one more waits; see
	 * writeSvnAcl for how extra requests are dropped.
	 */
	private static final ThreadPoolExecutor svnAclWriter;
	
	private static final ManagedRepositoryAntExecutor executor = new ManagedRepositoryAntExecutor();
	
	/** Dump file stored by load(), used when the repository is created. */
	private File dumpFile = null;
	
	static {
		// "System group"
		systemProject.setId(-1);
		// The id is -1, which manageRoles and deleteRole treat as the system group instead of a
		// real project.
		systemProject.setGroupId(GroupDto.ACCOUNT_GROUP.getId());
		systemProject.setName("System group");
		
		// A read failure is only logged here; getSvnAcl rereads or rebuilds the ACL when its file
		// or timestamp check fails later.
		try {
			// SVN ACL reader.
			svnAcl.readFrom(aclFile);
		} catch (IOException ex) {
			log.warn("Reading " + aclFile.getAbsolutePath() + " failed", ex);
		}
		
		// Core and maximum size of 1 keep writes strictly sequential, and the daemon flag keeps a
		// waiting writer from holding up JVM exit.
		svnAclWriter = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "ManagedSvnAclWriter");
						t.setDaemon(true);
						return t;
					}
		});

	}
	
	/**
	 * After this call the pool accepts no new tasks, so later writeSvnAcl requests are rejected
	 * and silently ignored, while a running or queued write still finishes.
	 */
	public static void shutdown() {
		log.info("Shutting down ManagedSvnConfiguration.svnAclWriter");
		svnAclWriter.shutdown();
	}

	/**
	 * Constructor.
	 */
	protected ManagedSvnConfiguration() {
		super();
	}
	
	@Override
	public void load(InputStream in) throws IOException {
		// The dump is copied to a temporary file because createProject passes a file path, not a
		// stream, to the Ant target.
		dumpFile = File.createTempFile("cbdmp", null);
		Common.copyStream(in, new FileOutputStream(dumpFile));
	}
	
	/**
	 * Returns the permission string of the strongest-sorting entry among the user's roles in the
	 * current project, or null when the user is null, has a CUSTOMER license, proj_id is not
	 * positive, the project has no repository name, the user has no roles, or no role has a
	 * non-blank entry for the path.
	 */
	public String getUserPermission(UserDto user, String path) {
		String result = null;
		
		if (user != null && !licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER) && proj_id > 0) {
			ProjectPreferencesDto prefs = getPreferences(proj_id);
			String repos = getRepositoryName(prefs);
			if (StringUtils.isNotBlank(repos)) {
				// Group type 2: project group.
				List<RoleDto> roles = Acl.getUserGroupRoles(user, new GroupDto(null, 2, proj_id), true);
				if (roles != null && !roles.isEmpty()) {
					try {
						// The ACL is fetched before the read lock is taken because getSvnAcl may
						// itself take the write lock to reload the file.
						ManagedSvnAcl acl = getSvnAcl();
						Lock read = acl.getLock().readLock();
						read.lock();
						try {
							TreeSet<String> perms = new TreeSet<>();
							
							// Make sure the ACL contains leading slash.
							path = fixPath(path);
							for (RoleDto role : roles) {
								// ACL groups are named by the role id, so role 5 is looked up as
								// group "role5".
								String group = ROLE_PREFIX + role.getId();
								SvnAclPermission perm = acl.findGroupPermission(repos, group, path);
								if (perm != null && StringUtils.isNotBlank(perm.toString())) {
									perms.add(perm.toString());
								}
							}
							
							if (!perms.isEmpty()) {
								// The TreeSet is sorted: last element is the lexicographically largest.
								result = perms.last();
							}
						} finally {
							read.unlock();
						}
					} catch (IOException ex) {
						// On a read failure result stays null, which callers see as no permission.
						log.warn("readAclEntries() failed", ex);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Find permission for the specified group and directory.
	 * 
	 * @param roleIds
	 * 			List of role IDs.
	 * @param path
	 * 			Directory path.
	 * @return
	 * 			Findings.
	 */
	@Override
	public Map<Integer, String> findGroupPermission(final List<?> roleIds, String path) {
		if (proj_id == -1) {
			throw new IllegalArgumentException("Project id should be defined.");
		}
		
		Map<Integer, String> result = new HashMap<>();
		
		if (roleIds != null && !roleIds.isEmpty()) {
			try {
				String repositoryName = getRepositoryName(proj_id);
				if (StringUtils.isNotBlank(repositoryName)) {
					ManagedSvnAcl acl = getSvnAcl();
					Lock read = acl.getLock().readLock();
					read.lock();
					try {
						// Make sure the ACL contains leading slash.
						path = fixPath(path);
							for (Object role : roleIds) {
								// Elements may be role objects or bare Integer ids; any other
								// element type fails with a ClassCastException.
								Integer roleId = role instanceof IdentifiableDto ? ((IdentifiableDto) role).getId() : (Integer) role;
								String roleName = ROLE_PREFIX + roleId;
								SvnAclPermission perm = acl.findGroupPermission(repositoryName, roleName, path);
								if (perm != null) {
									result.put(roleId, perm.toString());
								}
							}
					} finally {
						read.unlock();
					}
				}
			} catch (IOException ex) {
					log.warn("Exception.", ex);
					result.clear();
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Found permissions: " + result);
		}
		
		return result;
	}

	/**
	 * Set SVN permissions for the specified roles.
	 * 
	 * @param rolePermissions
	 * 		Map of role IDs and permissions.
	 * @param path
	 * 		File path.
	 * @param recursive
	 * 		Recursively set permissions to sub-directories.
	 */
	@Override
	public void setGroupPermission(final Map<?, String> rolePermissions, String path, boolean recursive) {
		if (proj_id == -1) {
			throw new IllegalArgumentException("Project id is not defined.");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Set permissions: " + rolePermissions);
		}
		
		if (rolePermissions != null && !rolePermissions.isEmpty()) {
			try {
				ProjectPreferencesDto preferences = getPreferences(proj_id);
				String repository = getRepositoryName(preferences);
				if (StringUtils.isNotBlank(repository)) {
					ManagedSvnAcl acl = getSvnAcl();
					Lock write = acl.getLock().writeLock();
					write.lock();
					try {
						// Make sure the ACL contains leading slash.
						path = fixPath(path);
						// Converts role keys to ACL group names, so an entry {7 -> value} becomes
						// {"role7" -> value}.
						Map<String, String> roleMap = new HashMap<>(rolePermissions.size());
						for (Map.Entry<?, String> rolePerm : rolePermissions.entrySet()) {
							Integer roleId = rolePerm.getKey() instanceof IdentifiableDto ? ((IdentifiableDto) rolePerm.getKey()).getId() : (Integer) rolePerm.getKey();
							String roleName = ROLE_PREFIX + roleId;
							roleMap.put(roleName, rolePerm.getValue());
							// A role not yet in the ACL gets its group built from the database,
							// with members and READ/WRITE rights from its scm_view and scm_commit
							// grants; a role with neither grant returns no entry and so gets no
							// group here.
							if (acl.getGroup(roleName) == null) {
								// The role doesn't have group. The necessary group for the permission should be created.
								Map<RoleDto, Map<String, Object>> authRoles = getAuthorizedProjectRoles(preferences.getProject().getId(),
										PersistenceUtils.createSingleItemList(roleId)
								);
								for (Map.Entry<RoleDto, Map<String, Object>> authRole : authRoles.entrySet()) {
									Collection<?> members = (Collection<?>) authRole.getValue().get("members");
									SvnAclPermission permission = (SvnAclPermission) authRole.getValue().get("permissions");
									acl.addGroup(preferences.getProject(), repository, authRole.getKey(), members, permission);
								}
							}
						}
						
						// Applies every collected role to the path in one call while the write
						// lock is still held.
						acl.setGroupPermission(repository, path, roleMap, recursive);
	                } finally {
	                    write.unlock();
	                }
	                
	                // Scheduled after the write lock is released so the writer thread can take the
	                // read lock without waiting on this thread.
	                writeSvnAcl();
				}
			} catch (IOException ex) {
				log.warn("Exception.", ex);
			}
		}
	}

	@Override
	public void addRole(RoleDto role) {
		if (role == null || role.getId() == null) {
			return;
		}
		Map projRoles = new HashMap(1);
		projRoles.put(proj_id, PersistenceUtils.createSingleItemList(role));
		manageRoles(projRoles, null);
	}

	@Override
	public void deleteRole(RoleDto role) {
		if (role == null || role.getId() == null) {
			return;
		}
		try {
			String repository = proj_id == -1 ? null : getRepositoryName(proj_id);
			if (proj_id == -1 || StringUtils.isNotBlank(repository)) {
				ManagedSvnAcl acl = getSvnAcl();
				String roleName = ROLE_PREFIX + role.getId();
				SvnAclGroup group = acl.getGroup(roleName);
				if (group != null) {
					if (log.isDebugEnabled()) {
						log.debug("Delete role: " + role);
					}
					// The file is rewritten only when the group existed and was deleted.
					acl.deleteGroup(repository, roleName);
					writeSvnAcl();
				}
			}
		} catch (IOException ex) {
			log.warn("Exception.", ex);
		}
	}
	
	@Override
	public void editRole(RoleDto role) {
		if (role == null || role.getId() == null) {
			return;
		}
		Map projRoles = new HashMap(1);
		projRoles.put(proj_id, PersistenceUtils.createSingleItemList(role));
		manageRoles(projRoles, null);
	}
	
	@Override
	public void updateMembers(Map<Integer, Collection<RoleDto>> projRoles) {
		manageRoles(projRoles, "members");
	}
	
	/**
	 * Reads roles of project from the database and add to the ACL.
	 * 
	 * @param projRoles
	 * 		Project roles.
	 * @param what
	 * 		Type of update.
	 */
	protected void manageRoles(Map<Integer, Collection<RoleDto>> projRoles, String what) {
		if (projRoles == null || projRoles.isEmpty()) {
			return;
		}
		// The ACL and its write lock are taken lazily, once, and held across all projects, so a
		// call that finds no roles to process never locks anything.
		ManagedSvnAcl acl = null;
		Lock write = null;
		boolean modified = false;
		
		try {
			for (Map.Entry<Integer, Collection<RoleDto>> projRole : projRoles.entrySet()) {
				Integer projectId = projRole.getKey();
				Collection<RoleDto> roles = projRole.getValue();
				if (roles != null && !roles.isEmpty()) {
					// Remove null roles.
					Iterator<RoleDto> iter = roles.iterator();
					while (iter.hasNext()) {
						if (iter.next() == null) {
							iter.remove(); 
						}
					}
				}
				
				if (projectId != null) {
					ProjectDto project = systemProject;
					String repository = null;
					Map<RoleDto, Map<String, Object>> authorization = null;
					if (projectId == -1) {
						// System group roles carry only members, so the permission read below is
						// null for them.
						authorization = getSystemGroupMembers(roles);
					} else {
						ProjectPreferencesDto preferences = getPreferences(projectId);
						project = preferences.getProject();
						repository = getRepositoryName(preferences);
						if (StringUtils.isNotBlank(repository)) {
							// A project without a repository name leaves authorization null and is
							// skipped entirely.
							authorization = getAuthorizedProjectRoles(projectId, roles);
						}
					}
					
					if (authorization != null) {
						if (roles == null || roles.isEmpty()) {
							// No roles given: process every role the database reports for this
							// project.
							roles = authorization.keySet();
						}
						if (acl == null && !roles.isEmpty()) {
							acl = getSvnAcl();
							// Since we syncronize accessing the SVN ACL on this object,
							// then here we aquire the write lock.
							write = acl.getLock().writeLock();
							write.lock();
						}
						for (RoleDto role : roles) {
							String roleName = ROLE_PREFIX + role.getId();
							SvnAclGroup group = acl.getGroup(roleName);
							// A missing entry means the role has no scm_view or scm_commit grant,
							// so an existing group for it is deleted below.
							Map<String, Object> roleAuth = authorization.get(role);
							if (roleAuth != null) {
								Collection<?> members = (Collection<?>) roleAuth.get("members");
								SvnAclPermission permission = (SvnAclPermission) roleAuth.get("permissions");
								// Targeted updates apply only to existing groups; an unrecognised
								// what value leaves an existing group unchanged but still counts
								// as a modification.
								if (group != null && what != null) {
									if (what.equals("members")) {
										if (log.isDebugEnabled()) {
											log.debug("Update members of role in SVN: [" + roleName + "].");
										}
										acl.updateGroupMembers(project, repository, role, members);
									} else if (what.equals("permissions")) {
										if (log.isDebugEnabled()) {
											log.debug("Update permissions of role in SVN: [" + roleName + "].");
										}
										acl.updateGroupPermission(repository, roleName, permission);
									}
								} else {
									// Create or re-create group.
									if (log.isDebugEnabled()) {
										log.debug("The role has permissions to SVN: [" + roleName + "]. Add new group.");
									}
									// Reached when what is null or the group is missing, so with
									// what null an existing group is rebuilt from current members
									// and rights.
									acl.addGroup(project, repository, role, members, permission);
								}	
								modified = true;					
							} else if (group != null) {
								// The role is not connected with SVN repository in this group, but it exists, yet.
								// Remove this group.
								if (log.isDebugEnabled()) {
									log.debug("The role doesn't have permissions to SVN: [" + roleName + "]. Delete the group.");
								}
								acl.deleteGroup(repository, roleName);
								modified = true;
							}
						}
					}
				}
			}
		} catch (IOException ex) {
			log.warn("Exception.", ex);
		} finally {
			// The lock is released before scheduling the write so the writer thread can read the
			// ACL.
			if (write != null) {
				write.unlock();
			}
			if (modified) {
				writeSvnAcl();
			}
		}
	}
	
	@Override
	public void renameDirectory(String oldName, String newName) {
		if (proj_id == -1) {
			throw new IllegalArgumentException("Project id is not defined.");
		}
		
		newName = fixPath(newName);
		oldName = fixPath(oldName);
		if (newName.equals(oldName)) {
			return;
		}
		
		try {
			String repositoryName = getRepositoryName(proj_id);
			if (StringUtils.isNotBlank(repositoryName)) {
				ManagedSvnAcl acl = getSvnAcl();
				// The file is rewritten only when the ACL reports that a matching entry was
				// renamed.
				if (acl.renameDirectory(repositoryName, oldName, newName)) {
					writeSvnAcl();
				}
			}
		} catch (IOException ex) {
			log.warn("Exception.", ex);
		}
	}
	
	/**
	 * Reset managed repository configuration - recreate it from database.
	 */
	@Override
	public void resetAccessControl() {
		log.info("Reset managed repository acl.");
		Lock write = svnAcl.getLock().writeLock();
		write.lock();
		try {
			if (aclFile.exists() && aclFile.canRead()) {
				try {
					svnAcl.readFrom(aclFile);
				} catch (IOException ex) {
					// Ignore: the ACL is restored below.
				}
			}
			// Rebuilds the ACL from the database and schedules a write; the writer thread waits
			// for the read lock until this method unlocks.
			restoreSvnAcl();
		} catch (IOException ex) {
			log.error("IOException", ex);
        } finally {
            write.unlock();
        }
	}
	
	/**
	 * Return management SVN ACL.
	 * 
	 * @return
	 * 		ACL.
	 * @throws IOException 
	 */
	protected ManagedSvnAcl getSvnAcl() throws IOException {
		if (!aclFile.equals(svnAcl.getFile()) || aclFile.lastModified() > svnAcl.getTimestamp()) {
			// SVN ACL is not loaded or the file has been modified.
			Lock write = svnAcl.getLock().writeLock();
			write.lock();
			try {
				// Another thread may pass the check at the same time and reload again once it gets
				// the lock; both end with the same file contents.
				svnAcl.readFrom(aclFile);
			} catch (IOException ex) {
				log.warn("Reading '" + aclFile.getAbsolutePath() + "' failed", ex);
				restoreSvnAcl();
			} finally {
				write.unlock();
			}
		}
		return svnAcl;
	}
	
    /**
     * Asynchronously launch svn acl writer.
     */
    protected static void writeSvnAcl() {
		try {
			svnAclWriter.execute(new Writer());
		} catch (RejectedExecutionException ex) {
			// Ignore.
		}
    }
    
    /**
     * Return SVN ACL writer task counter.
     * 
     * @return
     * 		The no of scheduled SVN ACL writer tasks.
     */
    public static long getSvnAclWriteCounter() {
    	// Counts tasks that the pool accepted (an approximate figure from ThreadPoolExecutor);
    	// dropped requests are not included.
    	return svnAclWriter.getTaskCount();
    }
	
	/**
	 * Writes the shared ACL to acl.svn and to the per-repository svnserve files; run only on the
	 * single writer thread.
	 */
	static class Writer implements Runnable {
		
		@Override
		public void run() {
			if (log.isDebugEnabled()) {
				log.debug("Writing " + aclFile.getAbsolutePath());
			}
			
			try {
				ManagedSvnAcl modified = null;
				Lock read = svnAcl.getLock().readLock();
				read.lock();
				// Only the ACL file write and the clone happen under the read lock, so other
				// threads can change the ACL while the slower per-repository files are written
				// from the copy.
				try {
					svnAcl.writeTo(aclFile);
					modified = svnAcl.clone(false);
				} catch (IOException ex) {
					log.error("Writing " + aclFile.getAbsolutePath() + " failed", ex);
				} finally {
					read.unlock();
				}
				
				// When acl.svn could not be written no clone is made and the per-repository files
				// are left as they are, but copy_auth_file still runs.
				if (modified != null) {
					Lock write = modified.getLock().writeLock();
					write.lock();
					try {
						for (SvnAclRepository repository : modified.getRepositories()) {
							File repositoryDir = new File(svnDir, repository.getName());
							// Repositories present in the ACL but without a directory on disk are
							// skipped.
							if (repositoryDir.exists()) {
								writePasswdFile(modified, repository, repositoryDir);
								writeAuthzFile(modified, repository, repositoryDir);
							}
						}
					} finally {
						// The copy is emptied once its files are written.
						modified.clear(); 
						write.unlock();
					}
				}
				
				// Run the ant target that copies the auth file.
				executor.executeTarget(
						executor.createProjectTask(),
						"copy_auth_file"
					);
			} catch (Throwable ex) {
				log.warn("Writing Managed SVN ACL failed", ex);
			}
		}
		
		/**
		 * Writes the [users] section for one repository to a temporary file, then replaces the
		 * passwd file with it and applies the configured file mode.
		 */
		private void writePasswdFile(ManagedSvnAcl allAclEntries,
				SvnAclRepository repository, File repositoryDir) {
			
			File pwds = new File(repositoryDir, PASSWD_FILE_NAME);
			if (log.isDebugEnabled()) {
				log.debug("Writing " + pwds.getAbsolutePath());
			}
			
			try {
				// The temporary file is created in the repository directory, next to the target,
				// so the later rename does not cross file systems.
				File temp = File.createTempFile("cbsvnpwd", null, repositoryDir);
				try {
					boolean done = false;
					PrintWriter writer = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")));
					try {
						writer.println("#CodeBeamer");
						writer.println("#" + new Date());
						writer.println("[users]");
						
						// With password export turned off the file holds only the header and an
						// empty [users] section.
						if (Config.isExportSvnPasswords()) {
							for (String userName : allAclEntries.getUserNames(repository)) {
								UserDto user = Acl.findUser(userName);
								if (user != null && user.isActivated()) {
									String passwd = user.getPassword();
									// A blank stored password falls back to decrypting getUnused1
									// with the configured cryptography key.
									if (StringUtils.isBlank(passwd) && StringUtils.isNotBlank(user.getUnused1())) {
										passwd = crypter.decrypt(user.getUnused1(), Config.getCryptographyKey());
									}
									writer.write(userName);
									writer.write(" = ");
									// A user with no password is still listed, as "name = " with
									// nothing after it.
									if (passwd != null) {
										writer.write(passwd);
									}
									writer.println();
								}
							}
						}
						
						done = true;
					} finally {
						writer.close();
					}
					
					// The old file is replaced only after the new one has been fully written and
					// closed.
					if (done) {	
						pwds.delete();
						temp.renameTo(pwds);
						Common.chmod(pwds, Config.getSvnPasswordChmod());
					}
				} finally {
					// After a successful rename this finds nothing to delete; otherwise it removes
					// the incomplete temporary file.
					try { temp.delete(); } catch (Throwable ex) { /* Ignore */ }
				}
			} catch (Throwable ex) {
				log.error("Writing " + pwds.getAbsolutePath() + " failed", ex);
			}
		}

		/**
		 * Writes one repository's authz rules to a temporary file in the conf directory and
		 * replaces the old authz file only after the content has been written and closed.
		 */
		private void writeAuthzFile(ManagedSvnAcl allAclEntries, SvnAclRepository repository, File repositoryDir) {
			File authz = new File(repositoryDir, AUTHZ_FILE_NAME);
			if (log.isDebugEnabled())
				log.debug("Writing " + authz.getAbsolutePath());
			
			try {
				File temp = File.createTempFile("cbsvnacl", null, authz.getParentFile());
				try {
					boolean done = false;
					PrintWriter writer = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")));
					try  {
						writer.println("#CodeBeamer");
						writer.println("#" + new Date() );
						// The ACL renders this repository's rules itself; this method adds only
						// the two header lines.
						allAclEntries.write(repository, writer);
						done = true;
					} finally {
						writer.close();
					}
					
					if (done) {	
						authz.delete();
						temp.renameTo(authz);
					}
				} finally {
					try { temp.delete(); } catch (Throwable ex) { /* Ignore */ }
				}
			} catch (Throwable ex) {
				log.error("Writing " + authz.getAbsolutePath() + " failed", ex);
			}
		}
		
	}
	
	/**
	 * Rebuilds the in-memory ACL from the database: the system group's roles plus the authorized
	 * roles of every managed-repository project that has a non-blank repository URL. Callers hold
	 * the ACL write lock.
	 */
	private void restoreSvnAcl() throws IOException {
		log.info("Restore ManagedSvnAcl");
		// Restore SVN repository ACLs.
		Map<ProjectDto, Map<RoleDto, Map<String, Object>>> roles = new HashMap<>();
		// System project.
		roles.put(systemProject, getSystemGroupMembers(null));
		
		// All managed repositories.
		List<ProjectPreferencesDto> repos = projectPreferencesDao.findAllWithManagedRepository(false);
		for (ProjectPreferencesDto  preferences : repos) {
			// Only projects with a repository URL.
			if (preferences.getRepository() != null && StringUtils.isNotBlank(preferences.getRepository().getRepositoryURL())) {
				ProjectDto project = preferences.getProject();
				// The project's mount point is set to the repository name before the map is passed
				// to repair.
				project.setMountPoint(getRepositoryName(preferences));
				roles.put(project, getAuthorizedProjectRoles(project.getId(), null));
			}
		}
		
		svnAcl.repair(roles);
		writeSvnAcl();
	}

	/**
	 * Returns members of the system group.
	 * 
	 * @param groupIds
	 * 			List of group IDs. 
	 * @return
	 * 			Map of roles and their members.
	 */
	private Map<RoleDto, Map<String, Object>> getSystemGroupMembers(final Collection<?> groupIds) {
		Map<RoleDto, Map<String, Object>> result = new HashMap<>();
		Comparator<IdentifiableDto> sorter = new IdentifiableDto.IdComparator();
		Map<RoleDto, Set<UserDto>> groupMembers = 
			groupUserRoleDao.findByGroupAndRoleId(GroupDto.ACCOUNT_GROUP.getId(), groupIds, false, false);

		for (Map.Entry<RoleDto, Set<UserDto>> roleMembers : groupMembers.entrySet()) {
			Map<String, Object> group = result.get(roleMembers.getKey());
			Set<UserDto> members;
			// The first entry for a role creates its member set; a later entry for an equal role
			// adds to the same set.
			if (group == null) {
				result.put(roleMembers.getKey(), group = new HashMap<>(2));
				group.put("members", members = new TreeSet<>(sorter));
			} else {
				members = (Set<UserDto>) group.get("members");
			}
			
			members.addAll(roleMembers.getValue());
		}
		
		return result;
	}

	/**
	 * Find authorized project SVN group members.
	 * 
	 * @param projectId
	 * 			Project ID.
	 * @param roles
	 * 			Optional roles.
	 * 
	 * @return
	 * 			Map of authorized roles.
	 */
	private Map<RoleDto, Map<String, Object>> getAuthorizedProjectRoles(Integer projectId, Collection<?> roles) {
		Map<RoleDto, Map<String, Object>> result = new HashMap<>();
		Comparator<IdentifiableDto> permSorter = new IdentifiableDto.IdComparator();
		Comparator<NamedDto> userSorter = new NamedDto.NameComparator();
		
		List<ProjectPermissionRoleMemberDto> roleMemberPerms = groupUserRoleDao.findProjectPermissionRoleMembers(projectId, scmAclPermissionList, roles);
		for (ProjectPermissionRoleMemberDto roleMemberPerm : roleMemberPerms) {
			Map<String, Object> role = result.get(roleMemberPerm.getRole());
			// A role seen for the first time gets a members set sorted by name and a permissions
			// set sorted by id.
			if (role == null) {
				result.put(roleMemberPerm.getRole(), role = new HashMap<>(2));
				role.put("members", new TreeSet<UserDto>(userSorter));
				role.put("permissions", new TreeSet<PermissionDto>(permSorter));
			}
			
			((Set<PermissionDto>) role.get("permissions")).add(roleMemberPerm.getPermission());
			
			UserDto user = roleMemberPerm.getUser();
			
			// Users missing an id or name are skipped; the role is still kept, so it can end up
			// with no members.
			if (user != null && user.getId() != null && user.getName() != null) {
				// Names starting with "@role" and users without a CUSTOMER license become members;
				// other CUSTOMER users are left out.
				if (user.getName().startsWith("@role") || !licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER)) {
					((Set<UserDto>) role.get("members")).add(user);
				}
			}
		}
		
		// Each role's permissions set is swapped for one SvnAclPermission: a role whose rows
		// include scm_view and scm_commit becomes WRITE, and one with only scm_view becomes READ.
		for (Map<String, Object> role : result.values()) {
			Set<PermissionDto> permissions = (Set<PermissionDto>) role.get("permissions");
			
			SvnAclPermission perm = SvnAclPermission.READ;
			if (permissions.contains(scmCommitPermission)) {
				perm = SvnAclPermission.WRITE; // Commit permission grants write access.
			}
			
			role.put("permissions", perm);
		}
		
		return result;
	}

	private ProjectPreferencesDto getPreferences(int prj_id) {
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(prj_id);
		return preferences;
	}

	/**
	 * Takes the last path segment of the repository location, so "base/svn/alpha" gives "alpha"; a
	 * blank location gives null.
	 */
	private String getRepositoryName(ProjectPreferencesDto project) {
		String reposURL = getRepositoryLocation(project);
		return StringUtils.isNotBlank(reposURL) ? reposURL.substring(reposURL.lastIndexOf('/') + 1) : null;
	}
	
	private String getRepositoryName(int prj_id) {
		return getRepositoryName(getPreferences(prj_id));
	}

	private static File getCBRepositoryDir() {
		return CBPaths.getInstance().getRepositoryDir();
	}

	private static File getSvnDirectory() {
		return svnDir;
	}

	@Override
	public File getRepositoryDir() {
		return getSvnDirectory();
	}

	@Override
	public File getAclFile() {
		return aclFile;
	}

	/**
	 * Normalises a path to the ACL form: blank becomes "/", a leading slash is added, and one
	 * trailing slash is removed unless the path is just "/", so "trunk/" becomes "/trunk".
	 */
	private String fixPath(String path) {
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
	
	@Override
	public boolean exists(String repositoryName) {
		if (StringUtils.isNotBlank(repositoryName)) {
			try {
				ManagedSvnAcl aclEntries = getSvnAcl();
				if (aclEntries.repositoryExists(repositoryName)) {
					return true;
				}
				File localRepository = new File(getSvnDirectory(), repositoryName);
				log.info("Local repository <" + repositoryName + "> exists: " + localRepository.exists());
				return localRepository.exists();
			} catch (IOException ex) {
				log.error("IOException", ex);
			}
		}
		return false;
	}

	/**
	 * Create new SVN repository.
	 * 
	 * @throws CodebeamerException If the managed repository name is empty.
	 */
	@Override
	public void createProject(ScmProjectSettingsForm scmForm, Integer templateProjId) throws CodebeamerException {
		String userName= scmForm.getUser();
		String password = scmForm.getPassword();
		if (userName != null && password != null && password.equals("#")) {
			// The userid is specified!
			try {
				UserDto user = Acl.findUser(Integer.parseInt(userName));
				if (user != null) {
					userName = user.getName();
					password = user.getPassword();
					if (StringUtils.isBlank(password) && StringUtils.isNotBlank(user.getUnused1())) {
						password = crypter.decrypt(user.getUnused1(), Config.getCryptographyKey());
					}
				}
			} catch (Exception ex) {
				// Ignore.
			}
		}
		String repository = scmForm.getRepositoryName();
		// Without a name on the form, the current project's repository name is used, but only when
		// its repository is marked as managed.
		if (repository == null) {
			ProjectPreferencesDto preferences = getPreferences(proj_id);
			if (preferences != null && preferences.getRepository() != null && preferences.getRepository().isManagedRepository()) {
				repository = getRepositoryName(preferences);
			}
		}
		
		if (StringUtils.trimToNull(repository) == null) {
			throw new CodebeamerException("Managed repository name is empty!");
		}

		Project project = executor.createProjectTask();
		
		project.setProperty("PROJ_ID", Integer.toString(proj_id));
		project.setProperty("REPOSITORY_NAME", repository);
		// Null credentials are passed to Ant as empty strings.
		project.setProperty("svn_username", StringUtils.defaultString(userName));
		project.setProperty("svn_password", StringUtils.defaultString(password));
		
		if (dumpFile != null) {
			project.setProperty("svn_dumpfile", dumpFile.getAbsolutePath());
		}
		
		String target = "create_repository";
		// A positive template project id selects the template target; otherwise a plain repository
		// is created.
		if (templateProjId != null && templateProjId > 0) {
			target = "create_repository_from_template";
		}
		// Create new SVN repository for the project.
		Map properties = executor.executeTarget(project, target);
		// The dump is deleted and cleared after the target runs, so it is used for one creation
		// only.
		if (dumpFile != null) {
			dumpFile.delete();
			dumpFile = null;
		}
		// The Ant target returns the new repository's URL, which is stored on the form.
		String url = (String) properties.get("svn_url");
		String repositoryLocation = (String) properties.get("svn_repository_directory");
		log.debug("Created URL: <" + url + "> location: <" + repositoryLocation + ">");
		scmForm.setRepository(url);
		
		// An ACL setup failure is only logged; the repository created above is kept.
		try {
			initProjectAcl(proj_id, repository, templateProjId);
		} catch (IOException ex) {
			log.error("IOException", ex);
		}
	}

	/**
	 * Delete project SVN repository.
	 */
	@Override
	public void deleteProject() {
		if (proj_id == -1) {
			throw new IllegalArgumentException("Project id should be defined.");
		}
		
		ProjectPreferencesDto preferences = getPreferences(proj_id);
		if (preferences != null && preferences.getRepository() != null && preferences.getRepository().isManagedRepository()) {
			String repository = getRepositoryName(preferences);
			if (StringUtils.isNotBlank(repository)) {
				Project project = executor.createProjectTask();
				
				project.setProperty("PROJ_ID", Integer.toString(proj_id));
				project.setProperty("REPOSITORY_NAME", repository);
				
				executor.executeTarget(project, "delete_repository");
				try {
					if (getSvnAcl().deleteRepository(repository)) {
						writeSvnAcl();
					}
				} catch (IOException ex) {
					log.warn(ex.toString(), ex);
				}
			}
		}		
	}

	@Override
	public void relocate(String newLocation) {
		if (proj_id == -1) {
			throw new IllegalArgumentException("Project id should be defined.");
		}
		
		try {
			scmProjectManager.relocate(proj_id, newLocation);			
		} catch (ScmException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Reset the ACL for the specified project.
	 * 
	 * @param project_id
	 * 			Identifier of the project.
	 * @throws IOException
	 * 			I/O exception.
	 */
	private void initProjectAcl(int project_id, String repositoryName, Integer templateProjId) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Reset ACL for project [" + project_id + "]. Repository: " + repositoryName);
		}
		createSvnServeControlFiles(repositoryName);
		ProjectPreferencesDto preferences = getPreferences(project_id);
		String templateRepoName = null;
		RoleMapper roleMapper = null;
		if (templateProjId != null && templateProjId > 0) {
			templateRepoName = getRepositoryName(templateProjId.intValue());
			roleMapper = new RoleMapper(project_id);
		}
		Map<RoleDto, Map<String, Object>> authorizedRoles = getAuthorizedProjectRoles(project_id, null);
		getSvnAcl().addRepository(
				preferences.getProject(),
				repositoryName,
				authorizedRoles,
				templateRepoName,
				roleMapper
			);
		
		writeSvnAcl();
	}
	
	@SuppressWarnings("unchecked")
	protected static void addRepositoryProperties(String url, String userName, String password)
			throws ScmException, IOException {
		// Add repository properties.
		ScmRepository repository = scmManager.makeScmRepository("scm:svn:" + url);
		repository.getProviderRepository().setUser(userName);
		repository.getProviderRepository().setPassword(password);
		ScmProvider provider = scmManager.getProviderByRepository(repository);
		// A temporary file is created and deleted only to get an unused path for the checkout
		// directory.
		File checkoutDir = File.createTempFile("cbchkout", null);
		checkoutDir.delete();
		try {
			ScmFileSet fileSet = new ScmFileSet(checkoutDir);
			provider.checkOut(repository, fileSet, true, null, null);
			Map<String, Object> properties = new HashMap<>();
			properties.put("bugtraq:append", Boolean.FALSE);
			// %BUGID% is a placeholder for the issue id: a message containing "#%BUGID%" is linked
			// to base URL + "/issue/%BUGID%".
			properties.put("bugtraq:message", "#%BUGID%");
			properties.put("bugtraq:number", Boolean.TRUE);
			properties.put("bugtraq:warnifnoissue", Boolean.TRUE);
			String codeBeamerUrl = Config.getCodeBeamerBaseUrl();
			properties.put("bugtraq:url", codeBeamerUrl + "/issue/" + "%BUGID%");
			provider.setProperties(repository, fileSet, null, true, properties);
		} finally {
			Common.rmdir(checkoutDir);
		}
	}
	
	/**
	 * Create required svn serve control files.
	 * 
	 * @param repositoryName
	 * 			The name of the repository.
	 * @throws IOException
	 * 			I/O exception occured.
	 */
	static private void createSvnServeControlFiles(String repositoryName) throws IOException {
		File repositoryDir = new File(getSvnDirectory(), repositoryName);
		if (repositoryDir.exists()) {
			File svnServe = new File(repositoryDir, SVNSERVE_FILE_NAME);
			PrintWriter writer = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(svnServe), "UTF-8")));
			writer.println("#CodeBeamer");
			writer.println("#" + new Date() );
			writer.println("[general]");
			// Anonymous users get no access and authenticated users get write access, limited
			// further by the rules in the authz file.
			writer.println("anon-access = none");
			writer.println("auth-access = write");
			// The file names are relative to the conf directory, so "conf/passwd" is written as
			// "passwd" and "conf/authz" as "authz".
			writer.println("password-db = " + StringUtils.substringAfterLast(PASSWD_FILE_NAME, "/"));
			writer.println("authz-db = " + StringUtils.substringAfterLast(AUTHZ_FILE_NAME, "/"));
			writer.close();
		}
	}

}

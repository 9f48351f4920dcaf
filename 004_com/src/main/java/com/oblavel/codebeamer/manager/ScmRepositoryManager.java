/*
 * Manages source-code repositories by storing their records through the DAOs and passing each
 * operation to the ScmRepositoryController registered for the repository's type name. Permission
 * checks, listener events and search indexing wrap those calls. The shared singleton needs
 * setRepositoryControllers to fill controllerMap before anything calls getController, and it needs
 * the DAO setters and the servlet context injected first. Creating a repository stores the row,
 * lets the controller build the local repository and then loads an optional dump. Synchronizing
 * picks an action from the stored synchronizationMethod string and saves the changed settings
 * afterwards. Deleting schedules a background job first and then removes pull requests, rows and
 * index entries. Pull-request merging and branch comparisons between forks and parents use the
 * parentRepositoryId chain.
 */
package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.scm.jobs.DeleteRepositoryJob;
import com.oblavel.codebeamer.manager.scm.jobs.SCMSynchResult;
import com.oblavel.codebeamer.manager.scm.branchpermissions.BranchPermissions;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySyncJob;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestStats;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.handler.ScmRepositoryChangeLogWriter;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessControllerWithDirectoryPermissions;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.scm.provider.external.SupportedExternalScmProvider;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.DirectoryUsedDiskSpace;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageResolver;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.util.HtmlUtils;

/**
 * Also serves as the directory-permission access controller for repositories: the getPermissions,
 * setPermissions, getUserPermission and filter methods only pass the call on when the repository's
 * own controller implements ScmRepositoryAccessControllerWithDirectoryPermissions.
 */
public class ScmRepositoryManager extends AbstractEntityManagerImpl implements AccessControlManager<ScmRepositoryDto>,
		ScmRepositoryAccessControllerWithDirectoryPermissions, ServletContextAware {

	private static final Logger logger = Logger.getLogger(ScmRepositoryManager.class);

	/**
	 * Fired by create with the veto flag false, after the repository row, the controller-side
	 * repository and any synchronous dump load have all succeeded; listeners get the new
	 * repository and the acting user.
	 */
	public static final Event<ScmListener, BaseEvent<ScmRepositoryDto, Void, Void>> Created = new Event<ScmListener, BaseEvent<ScmRepositoryDto, Void, Void>>(
			ScmListener.class) {
		@Override
		public void notify(ScmListener listener, BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
			listener.repositoryCreated(event);
		}
	};

	/**
	 * Fired twice by update(user, repository, request): first with true and the new and old
	 * settings, where a non-null returned message cancels the update, then with false once the
	 * update has been stored.
	 */
	public static final Event<ScmListener, BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void>> Updated = new Event<ScmListener, BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void>>(
			ScmListener.class) {
		@Override
		public void notify(ScmListener listener, BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void> event) throws VetoException {
			listener.repositoryUpdated(event);
		}
	};

	/**
	 * Fired twice by remove: first with true, where a non-null message stops the deletion before
	 * anything is changed, then with false after delete has scheduled the file removal and dropped
	 * the rows.
	 */
	public static final Event<ScmListener, BaseEvent<ScmRepositoryDto, Void, Void>> Deleted = new Event<ScmListener, BaseEvent<ScmRepositoryDto, Void, Void>>(
			ScmListener.class) {
		@Override
		public void notify(ScmListener listener, BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
			listener.repositoryDeleted(event);
		}
	};

	/**
	 * Its payload pairs the repository with a project, and a SCMSynchResult travels as the third
	 * type argument to ScmListener.repositorySynchronized.
	 */
	public static final Event<ScmListener, BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult>> Synchronized = new Event<ScmListener, BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult>>(
			ScmListener.class) {
		@Override
		public void notify(ScmListener listener, BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult> event)
				throws VetoException {
			listener.repositorySynchronized(event);
		}
	};

	/**
	 * Fired by sendNotificationAboutExecution after a pull request merge; the subject is the
	 * synthetic push change set and the data carries the merged change sets and the pull request.
	 */
	public static final Event<ScmListener, BaseEvent<ScmChangeSetDto, Void, ScmListener.ScmChangeData>> ModificationCommitted = new Event<ScmListener, BaseEvent<ScmChangeSetDto, Void, ScmListener.ScmChangeData>>(
			ScmListener.class) {
		@Override
		public void notify(ScmListener listener, BaseEvent<ScmChangeSetDto, Void, ScmListener.ScmChangeData> event)
				throws VetoException {
			listener.changeSetCommitted(event);
		}
	};

	/**
	 * Shared instance returned by getInstance; the constructor is protected, so other instances
	 * only come from subclasses.
	 */
	private static final ScmRepositoryManager instance = new ScmRepositoryManager();

	/**
	 * Keyed by the controller's type string, which getController(ScmRepositoryDto) matches against
	 * repository.getType().getName(); setRepositoryControllers rebuilds it and the broadcast
	 * methods such as generateAllHookScripts, resetAccessControl and shutdown loop over its
	 * values.
	 */
	private final Map<String, ScmRepositoryController> controllerMap = new HashMap<String, ScmRepositoryController>();

	/**
	 * These five DAOs come in through the setters near the end of the class, not through
	 * autowiring, so they stay null until the setters run.
	 */
	private UserDao userDao;
	private PermissionDao permissionDao;
	private GroupRolePermissionDao groupRolePermissionDao;
	private ScmRepositoryDao scmRepositoryDao;
	private ScmChangeSetDao scmChangeSetDao;
	@Autowired private GroupDao groupDao;
	@Autowired private ProjectManager projectManager;
	@Autowired private DirectoryUsedDiskSpace directoryUsedDiskSpaceCache;
	@Autowired
	private ScmPullRequestManager scmPullRequestmanager;
	@Autowired
	private TrackerItemDao trackerItemDao;
	
	/**
	 * Received through ServletContextAware; delete needs it to build the ScheduleStarter that runs
	 * DeleteRepositoryJob.
	 */
	private ServletContext servletContext;

	protected ScmRepositoryManager() {
	}

	public static ScmRepositoryManager getInstance() {
		return instance;
	}

	/**
	 * Replaces the whole registry, because the map is cleared even when the argument is null or
	 * empty. Controllers that are null or have a blank type are skipped, and when two share a type
	 * the later one in iteration order overwrites the earlier.
	 */
	public void setRepositoryControllers(Collection<? extends ScmRepositoryController> controllers) {
		controllerMap.clear();

		if (controllers != null && controllers.size() > 0) {
			for (ScmRepositoryController controller : controllers) {
				if (controller != null && StringUtils.isNotBlank(controller.getType())) {
					controllerMap.put(controller.getType(), controller);
				}
			}
		}
	}

	/**
	 * Returns a read-only view of the map values, so controllers registered later by
	 * setRepositoryControllers show up through a view that was already handed out.
	 */
	public Collection<? extends ScmRepositoryController> getRepositoryControllers() {
		return Collections.unmodifiableCollection(controllerMap.values());
	}

	/**
	 * Returns null for a type with no registered controller; the callers that loop over project
	 * repository types depend on that, since a null fails their instanceof test and is skipped.
	 */
	public ScmRepositoryController getController(String type) {
		return controllerMap.get(type);
	}

	/**
	 * A registered controller wins first. Only when none exists does the external-provider lookup
	 * for the repository type supply one through createControllerInstance. A null repository, a
	 * null type or a type neither source knows ends in IllegalArgumentException, so callers never
	 * get a null here.
	 */
	public ScmRepositoryController getController(ScmRepositoryDto repository) throws IllegalArgumentException {
		if (repository == null) {
			throw new IllegalArgumentException("Repository was null");
		}

		if (repository.getType() == null) {
			throw new IllegalArgumentException("Repository type was null");
		}

		ScmRepositoryController controller = getController(repository.getType().getName());
		// a repository of an external SCM (made by its webhook) has a controller of its own
		SupportedExternalScmProvider externalScmProvider = SupportedExternalScmProvider.findByTrackerType(repository.getType());
		if (controller == null && externalScmProvider != null) {
			controller = externalScmProvider.createControllerInstance(repository);
		}
		if (controller == null) {
			throw new IllegalArgumentException("Unknown repository type '" + repository.getType() + "'");
		}

		return controller;
	}

	public ScmRepositoryAccessControllerWithDirectoryPermissions getAccessControllerWithDirectoryPermissions(
			ScmRepositoryDto repo) {
		// An unknown type still throws here from getController; null is only returned for a known
		// controller that lacks directory permissions, so callers must check for it.
		ScmRepositoryController controller = getController(repo);
		if (controller instanceof ScmRepositoryAccessControllerWithDirectoryPermissions) {
			return (ScmRepositoryAccessControllerWithDirectoryPermissions) controller;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Repository " + repo + " does not support directory-based permissions");
			}

			return null; // directory-based permissions are not supported in this
						// repository, no harm done
		}
	}

	protected void checkScmAdminPermission(UserDto user, ProjectDto project) throws IllegalArgumentException,
			AccessRightsException, ScmException {
		// Uses the project-level scm_admin permission; create relies on it for non-fork
		// repositories and deleteByProject for non-system-admins.
		if (!projectManager.hasUserPermission(user, project, ProjectPermission.scm_admin)) {
			throw new AccessRightsException("User '" + user + "' does not have '" + "scm_admin"
					+ "' permission in project " + project);
		}
	}

	protected void checkRepositoryPermission(UserDto user, ScmRepositoryDto repository, Integer repositoryId,
			String permission) throws AccessRightsException {
		// The permission name goes through ScmRepositoryPermission.valueOf, so an unknown name
		// throws IllegalArgumentException instead of an access error. A null repository always
		// fails, because hasUserPermission returns false for it; the message then shows '#' plus
		// the id, and otherwise the HTML-escaped repository name.
		if (!hasUserPermission(user, repository, ScmRepositoryPermission.valueOf(permission))) {
			throw new AccessRightsException("User '" + user + "' doesn't have '" + permission + "' permission in repository '"
					+ (repository == null ? "#" + repositoryId : "'" + HtmlUtils.htmlEscape(repository.getName()) + "'"));
		}
	}

	public boolean hasRepositoryAdminPermission(UserDto user, ScmRepositoryDto repository) {
		// Besides the admin permission itself, hasUserPermission also grants this to the
		// repository creator and to project admins.
		return hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_admin);
	}

	public void create(UserDto user, ScmRepositoryDto repository) throws IllegalArgumentException, AccessRightsException,
			ScmException {
		// The cast picks the seven-argument overload with no dump, template, request or progress
		// monitor.
		create(user, repository, null, false, null, null, (ProgressMonitor) null);
	}

	public void create(UserDto user, ScmRepositoryDto repository, HttpServletRequest request) throws IllegalArgumentException,
			AccessRightsException, ScmException {
		create(user, repository, null, false, null, request, null);
	}

	/**
	 * Creates the repository, and loads the dump file (if any) into it.
	 * @param loadDumpInBackground true to load the dump in a background synchronization job, false to load it now
	 * @param request the request for the events, and to start the background job
	 */
	public void create(final UserDto user, final ScmRepositoryDto repository, final File dumpFile, boolean loadDumpInBackground,
			final ScmRepositoryDto template, HttpServletRequest request, final ProgressMonitor progressMonitor) throws IllegalArgumentException,
			AccessRightsException, ScmException {
		// A null repository is ignored without error and no event is fired. A fork, meaning one
		// with a parentRepositoryId, needs scm_repository_fork on the parent, looked up as the
		// user sees it; an invisible parent therefore fails with the '#id' message. Any other
		// repository needs scm_admin in its project.
		if (repository != null) {
			if (repository.getParentRepositoryId() != null) {
				ScmRepositoryDto parentRepository = findById(user, repository.getParentRepositoryId());
				checkRepositoryPermission(user, parentRepository, repository.getParentRepositoryId(),
						"scm_repository_fork");
			} else {
				checkScmAdminPermission(user, repository.getProject());
			}

			// The DAO insert, the controller's repository creation, wiki post-processing and
			// subscriber setup all run in one doInTransaction callback; the dump load, indexing
			// and the Created event come only after it returns.
			doInTransaction(new TransactionCallback<ScmRepositoryDto>() {
				@Override
				public ScmRepositoryDto doInTransaction(TransactionStatus transactionStatus)
						throws Exception {
					CodeBeamerWikiContext wikiContext = null;
					// The wiki context made here is kept so processAfterSaving below gets the same
					// context after the DAO insert.
					if (wikiMarkupProcessor.isWikiFormat(repository.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(null, repository.getProject(), repository, user);
						repository.setDescription(wikiMarkupProcessor.processBeforeSaving(null,
								repository.getDescription(), wikiContext));
					}

					scmRepositoryDao.create(repository);
					// A template takes priority as the source; otherwise the parent is looked up
					// by parentRepositoryId, and for a plain repository that id is null and the
					// lookup result is passed on as is.
					getController(repository).create(
							repository,
							template != null ? template
									: ScmRepositoryManager.this.findById(repository.getParentRepositoryId()));
					
					// The controller is told whether a dump file exists, since the dump itself is
					// only loaded after the transaction.
					getController(repository).afterLocalRepositoryCreated(user, repository, dumpFile != null && dumpFile.exists());

					if (wikiMarkupProcessor.isWikiFormat(repository.getDescriptionFormat())) {
						wikiMarkupProcessor.processAfterSaving(null, 80,
								repository.getDescription(), wikiContext);
					}

					// A repository made from a template inherits the template's subscribers,
					// filtered by copySubscribers. Otherwise the roles that have
					// scm_repository_push become subscribers through
					// setupDefaultRepositoryNotifications, which itself requires repository admin
					// permission for the user.
					if (template != null) {
						copySubscribers(template, repository);
					} else {
						setupDefaultRepositoryNotifications(user, repository);
					}

					return repository;
				}
			});

			// A background load hands the dump file and the request to RepositorySyncJob; a
			// synchronous load goes through loadDump, which deletes the dump file afterwards
			// whether or not it succeeded.
			if (dumpFile != null && dumpFile.exists()) {
				if (loadDumpInBackground) {
					RepositorySyncJob.synchronizeRepository(request, user, repository.getId(), dumpFile);
				} else {
					loadDump(user, repository, dumpFile, progressMonitor);
				}
			}

			// Every repository is reindexed, not just the new one, before the after-creation event
			// is fired with the veto flag false.
			indexer.indexArtifacts(ScmRepositoryDto.class);
			eventMulticaster.fire(Created, new BaseEvent<ScmRepositoryDto, Void, Void>(false, repository, user, request));
		}
	}

	/**
	 * Loads the dump file into the repository; the dump file is deleted afterwards.
	 */
	public void loadDump(UserDto user, ScmRepositoryDto repository, File dumpFile, ProgressMonitor progressMonitor) throws ScmException {
		// A null or missing dump file does nothing. After the controller loads the dump, the
		// method is set to scan_change_log and stored, so the next synchronize scans the history
		// just loaded. Any failure is wrapped in ScmException naming the file.
		if (dumpFile != null && dumpFile.exists()) {
			try {
				getController(repository).load(repository, dumpFile, progressMonitor);
				repository.setSynchronizationMethod("scan_change_log");
				scmRepositoryDao.update(repository);
			} catch (Exception e) {
				throw new ScmException("Failed to import dump from file '" + dumpFile + "'", e);
			} finally {
				// dumpFile is temporary and these can be deleted
				try {
					// Runs on success and failure alike: the dump file is deleted, and a failed
					// delete is only logged so it cannot hide the load result.
					dumpFile.delete();
				} catch (Exception ex) {
					logger.warn("Could not clean up dump file:" + dumpFile, ex);
				}

				//evict the cache if the target exists
				removeRepositoryFromCache(repository);
			}
		}
	}

	/**
	 * Drops the source directory from the disk-space cache so the next size query measures it
	 * again; nothing happens when the directory does not exist.
	 */
	private void removeRepositoryFromCache(ScmRepositoryDto repository) {
		if (repository != null) {
			File srcDir = getRepositorySourceDir(repository);
			if (srcDir != null && srcDir.isDirectory()) {
				directoryUsedDiskSpaceCache.remove(srcDir);
			}
		}
	}

	/**
	 * Needs repository admin permission. Inside the transaction the stored settings are read
	 * before the DAO update overwrites them, so the controller's update gets both new and old
	 * values to compare.
	 */
	public void update(final UserDto user, final ScmRepositoryDto repository) throws IllegalArgumentException,
			AccessRightsException, ScmException {
		checkRepositoryPermission(user, repository, null, "scm_repository_admin");

		doInTransaction(new TransactionCallback<ScmRepositoryDto>() {
			@Override
			public ScmRepositoryDto doInTransaction(TransactionStatus transactionStatus)
					throws Exception {
				ScmRepositoryDto oldSettings = ScmRepositoryManager.this.findById(repository.getId());

				CodeBeamerWikiContext wikiContext = null;
				if (wikiMarkupProcessor.isWikiFormat(repository.getDescriptionFormat())) {
					wikiContext = new CodeBeamerWikiContext(null, repository.getProject(), repository, user);
					repository.setDescription(wikiMarkupProcessor.processBeforeSaving(null, repository.getDescription(),
							wikiContext));
				}

				scmRepositoryDao.update(repository);
				getController(repository).update(repository, oldSettings);

				if (wikiMarkupProcessor.isWikiFormat(repository.getDescriptionFormat())) {
					wikiMarkupProcessor.processAfterSaving(null, 80,
							repository.getDescription(), wikiContext);
				}

				return repository;
			}
		});

		// As in create, every repository is reindexed after the transaction.
		indexer.indexArtifacts(ScmRepositoryDto.class);
	}

	/**
	 * Updates the repository; listeners can veto the update.
	 */
	public void update(UserDto user, ScmRepositoryDto repository, HttpServletRequest request) throws IllegalArgumentException,
			AccessRightsException, ScmException, ChangeVetoedException {
		// The old settings are read before anything is changed so both events can carry them;
		// update(user, repository) reads them again inside its own transaction.
		ScmRepositoryDto oldSettings = findById(repository.getId());
		// A non-null message from the veto round means a listener refused, so
		// ChangeVetoedException is thrown before any permission check or storage.
		String message = eventMulticaster.fire(Updated, new BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void>(true, repository, oldSettings, user, request));
		if (message != null) {
			throw new ChangeVetoedException(message);
		}
		update(user, repository);
		eventMulticaster.fire(Updated, new BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void>(false, repository, oldSettings, user, request));
	}

	/**
	 * Deletes the repository; listeners can veto the deletion.
	 */
	public ScmRepositoryDto remove(UserDto user, Integer repositoryId, HttpServletRequest request) throws AccessRightsException,
			ChangeVetoedException {
		// The lookup is made as the user sees it; when the repository is not visible or does not
		// exist, null is returned and no event fires. ScmException from delete is rethrown
		// unchecked, so callers only deal with access and veto exceptions.
		ScmRepositoryDto repository = findById(user, repositoryId);
		if (repository != null) {
			String message = eventMulticaster.fire(Deleted, new BaseEvent<ScmRepositoryDto, Void, Void>(true, repository, user, request));
			if (message != null) {
				throw new ChangeVetoedException(message);
			}
			try {
				delete(user, repositoryId);
			} catch (ScmException ex) {
				throw new CodebeamerRuntimeException("Failed to delete repository " + repository, ex);
			}
			eventMulticaster.fire(Deleted, new BaseEvent<ScmRepositoryDto, Void, Void>(false, repository, user, request));
		}
		return repository;
	}

	/**
	 * Needs repository admin permission on the visible repository; it returns the deleted
	 * repository, or null when the user cannot find it.
	 */
	public ScmRepositoryDto delete(UserDto user, Integer repositoryId) throws AccessRightsException, ScmException {
		ScmRepositoryDto repository = findById(user, repositoryId);
		if (repository != null) {
			checkRepositoryPermission(user, repository, null, "scm_repository_admin");
			delete(user, Collections.singletonList(repository));
			return repository;
		} else {
			return null;
		}
	}

	public void deleteByProject(UserDto user, Integer projectId) throws AccessRightsException, ScmException {
		if (projectId != null) {
			// A ProjectDto carrying only the id is enough for the scm_admin check, which system
			// admins skip.
			ProjectDto project = new ProjectDto();
			project.setId(projectId);

			if (EntityCache.getInstance(user).isSystemAdmin() == false) {
				checkScmAdminPermission(user, project);
			}

			// The project's repositories are listed without a user, so every repository in the
			// project is deleted regardless of the caller's visibility.
			delete(user, scmRepositoryDao.findByProject(null, projectId));
		}
	}

	/**
	 * An empty or null collection does nothing. The background job gets the repository list under
	 * the key "repositories" and is scheduled before any row is touched, so a scheduling failure
	 * throws CodebeamerRuntimeException and leaves the database unchanged.
	 */
	protected void delete(UserDto user, Collection<ScmRepositoryDto> repositories) throws ScmException, AccessRightsException {
		if (repositories != null && repositories.isEmpty() == false) {
			Map<String, Object> jobData = new HashMap<String, Object>();
			jobData.put("repositories", repositories);

			try {
				JobDetail jobDetail = new JobDetail(this.getClass().getName() + "-delete", DeleteRepositoryJob.class);
				jobDetail.setJobDataMap(new JobDataMap(jobData));

				new ScheduleStarter(servletContext).runJobOnce(jobDetail);
				
			} catch (SchedulerException ex) {
				throw new CodebeamerRuntimeException("Failed to schedule background job to delete process", ex);
			}

			// Cache eviction needs each repository's controller and source directory, so it
			// happens while the repository records are still at hand; pull requests go next, then
			// the rows, then the index entries for the same ids.
			for (ScmRepositoryDto repository : repositories) {
				removeRepositoryFromCache(repository);
			}
			removePullRequestsOfRepository(repositories);
			scmRepositoryDao.delete(null, PersistenceUtils.grabIds(repositories));
			indexer.delete(18, PersistenceUtils.grabIds(repositories));
		}
	}

	/**
	 * Both outgoing and incoming pull requests of the repositories are collected and removed as
	 * tracker items by their ids.
	 */
	private void removePullRequestsOfRepository(Collection<ScmRepositoryDto> repositories) {
		if(repositories != null) {
			Set<String> filters = new HashSet<String>(Arrays.asList(ScmPullRequestManager.ScmPullRequestFilter.OUTGOING.name(),
					ScmPullRequestManager.ScmPullRequestFilter.INCOMING.name()));
			List<ScmPullRequestDto> pullRequests = scmPullRequestmanager.findPullRequestsByRepository(null, repositories, filters);
			trackerItemDao.remove(null, PersistenceUtils.grabIds(pullRequests), null);
		}
	}

	/**
	 * Does nothing when the fork is null, the parent is not found or the parent's controller
	 * refuses to fork it. The parent lookup ignores the user; permission is checked only after the
	 * fork support test.
	 */
	public void fork(UserDto user, ScmRepositoryDto fork) throws IllegalArgumentException, AccessRightsException,
			ScmException {
		if (fork != null) {
			ScmRepositoryDto parentRepository = findById(fork.getParentRepositoryId());
			if (parentRepository != null && getController(parentRepository).isForkSupported(parentRepository)) {
				checkRepositoryPermission(user, parentRepository, fork.getParentRepositoryId(), "scm_repository_fork");
				try {
					getController(parentRepository).fork(parentRepository, fork);
				} finally {
					// Runs in finally, so the fork's controller gets afterLocalRepositoryCreated
					// with false even when the parent's controller fails, and the original
					// exception still propagates.
					getController(fork).afterLocalRepositoryCreated(user, fork, false);
				}
			}
		}
	}

	/**
	 * Regenerates hook scripts and configuration files for every registered controller, then
	 * creates the marker file through markConfigurationFilesUpgraded.
	 */
	public void generateAllHookScripts() {
		for (ScmRepositoryController controller : controllerMap.values()) {
			controller.generateAllHookScriptsAndConfigFiles();
		}

		markConfigurationFilesUpgraded();
	}

	/**
	 * Only controllers that implement ScmRepositoryAccessController take part; resetAccessControl
	 * and shutdown ignore the others.
	 */
	public void resetAccessControl() {
		for (ScmRepositoryController controller : controllerMap.values()) {
			if (controller instanceof ScmRepositoryAccessController) {
				((ScmRepositoryAccessController) controller).resetAccessControl();
			}
		}
	}

	public void shutdown() {
		for (ScmRepositoryController controller : controllerMap.values()) {
			if (controller instanceof ScmRepositoryAccessController) {
				((ScmRepositoryAccessController) controller).shutdown();
			}
		}
	}

	/**
	 * Only the repository types actually used in the project are notified, and a type with no
	 * registered controller is skipped because getController returns null; updateRoles and
	 * deleteRole below follow the same pattern.
	 */
	public void addRole(ProjectDto project, RoleDto role, Integer templateRoleId) {
		if (project != null && project.getId() != null) {
			for (String type : scmRepositoryDao.findRepositoryTypesInProject(project.getId())) {
				ScmRepositoryController controller = getController(type);
				if (controller instanceof ScmRepositoryAccessController) {
					((ScmRepositoryAccessController) controller).addRole(project, role, templateRoleId);
				}
			}
		}
	}

	public void updateRoles(ProjectDto project, RoleDto... roles) {
		if (project != null && project.getId() != null) {
			for (String type : scmRepositoryDao.findRepositoryTypesInProject(project.getId())) {
				ScmRepositoryController controller = getController(type);
				if (controller instanceof ScmRepositoryAccessController) {
					((ScmRepositoryAccessController) controller).updateRoles(project, roles);
				}
			}
		}
	}

	public void deleteRole(ProjectDto project, RoleDto role) {
		if (project != null && project.getId() != null) {
			for (String type : scmRepositoryDao.findRepositoryTypesInProject(project.getId())) {
				ScmRepositoryController controller = getController(type);
				if (controller instanceof ScmRepositoryAccessController) {
					((ScmRepositoryAccessController) controller).deleteRole(project, role);
				}
			}
		}
	}

	/**
	 * Unlike the role methods, this goes to every access-controlling controller, not just the
	 * types used in the projects, and a null or empty map does nothing.
	 */
	public void updateMembers(Map<ProjectDto, Collection<RoleDto>> projRoles) {
		if (projRoles != null && projRoles.size() > 0) {
			for (ScmRepositoryController controller : controllerMap.values()) {
				if (controller instanceof ScmRepositoryAccessController) {
					((ScmRepositoryAccessController) controller).updateMembers(projRoles);
				}
			}
		}
	}

	/**
	 * Returns an empty map when the controller cannot manage directory permissions, while
	 * setPermissions below silently does nothing in that case.
	 */
	public Map<Integer, String> getPermissions(ScmRepositoryDto repository, String directory, Collection<?> roles) {
		Map<Integer, String> result = Collections.<Integer, String> emptyMap();

		ScmRepositoryController controller = getController(repository);
		if (controller instanceof ScmRepositoryAccessControllerWithDirectoryPermissions) {
			result = ((ScmRepositoryAccessControllerWithDirectoryPermissions) controller).getPermissions(repository,
					directory, roles);
		}

		return result;
	}

	public void setPermissions(ScmRepositoryDto repository, String directory, Map<?, String> rolePermissions,
			boolean recursive) {
		ScmRepositoryController controller = getController(repository);
		if (controller instanceof ScmRepositoryAccessControllerWithDirectoryPermissions) {
			((ScmRepositoryAccessControllerWithDirectoryPermissions) controller).setPermissions(repository, directory,
					rolePermissions, recursive);
		}
	}

	/**
	 * Null means the controller cannot answer for directories, not that the user lacks access.
	 */
	public String getUserPermission(UserDto user, ScmRepositoryDto repository, String directory) {
		ScmRepositoryController controller = getController(repository);
		if (controller instanceof ScmRepositoryAccessControllerWithDirectoryPermissions) {
			return ((ScmRepositoryAccessControllerWithDirectoryPermissions) controller).getUserPermission(user,
					repository, directory);
		} else {
			// cannot do any permission based filtering
			return null;
		}
	}

	/**
	 * Without directory support the same set is returned unfiltered.
	 */
	public Set<ScmChangeFileDto> filter(UserDto user, ScmRepositoryDto repository, Set<ScmChangeFileDto> files) {
		ScmRepositoryController controller = getController(repository);
		if (controller instanceof ScmRepositoryAccessControllerWithDirectoryPermissions) {
			return ((ScmRepositoryAccessControllerWithDirectoryPermissions) controller).filter(user, repository, files);
		} else {
			// cannot do any permission based filtering
			return files;
		}
	}

	/**
	 * The destination's controller does the copy and receives both repositories and the
	 * credentials.
	 */
	public void copyScmDirectoryStructure(ScmRepositoryDto source, ScmRepositoryDto destination, String userName,
			String password) throws ScmException, IOException {

		ScmRepositoryController destinationController = getController(destination);
		destinationController.copyScmDirectoryStructure(source, destination, userName, password);

	}

	/**
	 * The overloads without a user pass null to the DAO, and the methods here use that for lookups
	 * that ignore visibility; the user-taking overloads let the DAO apply that user's view.
	 */
	public ScmRepositoryDto findById(Integer repositoryId) {
		return findById(null, repositoryId);
	}

	public ScmRepositoryDto findById(UserDto user, Integer repositoryId) {
		return scmRepositoryDao.findById(user, repositoryId);
	}

	public List<ScmRepositoryDto> findById(UserDto user, Collection<?> repositoryIds) {
		return scmRepositoryDao.findById(user, repositoryIds);
	}

	public List<ScmRepositoryDto> findAll(UserDto user) {
		return scmRepositoryDao.findAll(user);
	}

	public ScmRepositoryDto findByProjectAndName(UserDto user, Integer projectId, String name) {
		return scmRepositoryDao.findByProjectAndName(user, projectId, name);
	}

	public List<ScmRepositoryDto> findByProjectAndType(UserDto user, Integer projectId, String scmType) {
		return scmRepositoryDao.findByProjectAndType(user, projectId, scmType);
	}

	public List<ScmRepositoryDto> findByProjectAndParent(UserDto user, Integer projectId, Integer parentId) {
		return scmRepositoryDao.findByProjectAndParent(user, projectId, parentId);
	}

	public ScmRepositoryDto findByTypeAndName(UserDto user, String scmType, String name) {
		return scmRepositoryDao.findByTypeAndName(user, scmType, name);
	}

	public List<ScmRepositoryDto> findByProject(UserDto user, Integer projectId) {
		return scmRepositoryDao.findByProject(user, projectId);
	}

	public List<ScmRepositoryDto> findByProjects(UserDto user, Collection<?> projects) {
		return scmRepositoryDao.findByProjects(user, projects);
	}

	/**
	 * Stores the subscriber list directly with no permission check, unlike
	 * updateRepositoryNotifications.
	 */
	public void setSubscribers(ScmRepositoryDto repository, Collection<? extends NamedDto> subscribers) {
		scmRepositoryDao.setSubscribers(repository, subscribers);
	}

	/**
	 * Turns stored subscribers into users. A user subscriber stays only if the repository is
	 * visible to that user. A role named "Project Admin" always counts; other roles count only if
	 * they hold scm_repository_browse in the repository's group, a set fetched once and reused.
	 * Members of the counted roles in the project are then added. For example, subscribers alice,
	 * Developer and Tester, where only Developer can browse, give alice plus Developer's members.
	 */
	public Set<UserDto> getSubscribers(ScmRepositoryDto repository) {
		Set<UserDto> result = Collections.emptySet();

		if (repository != null && repository.getId() != null) {
			List<NamedDto> subscribers = scmRepositoryDao.getSubscribers(null, repository.getId());
			if (subscribers != null && subscribers.size() > 0) {
				Set<RoleDto> allowed = null;
				List<RoleDto> roles = null;
				// A TreeSet, so the result is sorted and a user reached both directly and through
				// a role appears once.
				result = new TreeSet<UserDto>();

				for (NamedDto subscriber : subscribers) {
					if (subscriber instanceof UserDto) {
						UserDto user = (UserDto) subscriber;
						if (scmRepositoryDao.findById(user, repository.getId()) != null) {
							result.add(user);
						}
					} else if (subscriber instanceof RoleDto) {
						RoleDto role = (RoleDto) subscriber;

						boolean checked = "Project Admin".equals(role.getName());
						if (!checked) {
							if (allowed == null) {
								allowed = getRolesWithSCMPermissions(repository, "scm_repository_browse");
							}
							checked = allowed.contains(role);
						}

						if (checked) {
							if (roles == null) {
								roles = new ArrayList<RoleDto>();
							}
							roles.add(role);
						}
					}
				}

				if (roles != null) {
					// The last argument is the negation of
					// Config.isNotificationMailsOnlyToProjectMembers, where
					// findUsersWithRepositoryPermission passes true.
					result.addAll(userDao.findByProjectIdAndRoles(null, repository.getProject().getId(), roles,
							!Config.isNotificationMailsOnlyToProjectMembers()));
				}
			}
		}

		return result;
	}

	/**
	 * Converts the enum constants to their names and uses the string overload.
	 */
	public Set<RoleDto> getRolesWithSCMPermissions(ScmRepositoryDto repository, ScmRepositoryPermission... permissions) {
		return getRolesWithSCMPermissions(repository, getPermissionNames(Arrays.asList(permissions)));
	}

	/**
	 * Keeps the order of the collection; the array is what permissionDao.findByNames expects.
	 */
	private static String[] getPermissionNames(Collection<ScmRepositoryPermission> permissions) {
		List<String> names = new ArrayList<String>(permissions.size());
		for (ScmRepositoryPermission permission : permissions) {
			names.add(permission.name());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Resolves the repository's permission group, the permission records for the names, and
	 * returns the key set of the DAO's role map, so any role holding at least one of the
	 * permissions appears.
	 */
	public Set<RoleDto> getRolesWithSCMPermissions(ScmRepositoryDto repository, String... permissions) {
		GroupDto group = getGroup(repository);
		Set<PermissionDto> perms = permissionDao.findByNames(permissions);
		Set<RoleDto> roles = groupRolePermissionDao.getGroupRolesWithPermissions(group, perms).keySet();
		return roles;
	}

	/**
	 * Returns the list of roles in the given project that have the given
	 * permissions
	 *
	 * @param project
	 *            the project
	 * @param permissions
	 *            the permissions
	 * @return the list of roles in the given project that have the given
	 *         permissions
	 */
	private Set<RoleDto> getRolesWithProjectPermissions(ProjectDto project, String... permissions) {
		// The project's group comes from project.getGroupId(), while repository-level lookups go
		// through getGroup.
		GroupDto group = groupDao.findById(project.getGroupId());
		Set<PermissionDto> perms = permissionDao.findByNames(permissions);
		return groupRolePermissionDao.getGroupRolesWithPermissions(group, perms).keySet();
	}

	/**
	 * Returns the list of roles in the given project that can read
	 * repositories
	 *
	 * @param project
	 *            the project we check the roles
	 * @return the list of roles in the given project that can read the
	 *         repositories
	 */
	public Set<RoleDto> getRolesWithCanViewRepositoriesInProject(ProjectDto project) {
		return getRolesWithProjectPermissions(project, "scm_view");
	}


	/**
	 * Finds the group by the fixed type code 18 and the repository id; getRolesWithSCMPermissions,
	 * getPermissions and setPermissions all reach the repository's role permissions through this
	 * group.
	 */
	private GroupDto getGroup(ScmRepositoryDto repository) {
		GroupDto group = groupDao.findByTypeAndObjectId(Integer.valueOf(18), repository.getId());
		return group;
	}

	/**
	 * Copies the template's subscribers to the new repository using the same rules as
	 * getSubscribers, with one difference: roles are kept as roles, not expanded to users. A user
	 * is kept only if the new repository is visible to them. When nothing is stored for the
	 * template, the new repository's list is left alone.
	 */
	protected void copySubscribers(ScmRepositoryDto template, ScmRepositoryDto repository) {
		if (template != null && template.getId() != null) {
			List<NamedDto> subscribers = scmRepositoryDao.getSubscribers(null, template.getId());
			if (subscribers != null && subscribers.size() > 0) {

				RoleMapper roleMapper = null;
				Set<RoleDto> allowed = null;
				List<NamedDto> copied = new ArrayList<NamedDto>(subscribers.size());
				for (NamedDto subscriber : subscribers) {
					if (subscriber instanceof UserDto) {
						UserDto user = (UserDto) subscriber;
						if (scmRepositoryDao.findById(user, repository.getId()) != null) {
							copied.add(user);
						}
					} else if (subscriber instanceof RoleDto) {
						RoleDto role = (RoleDto) subscriber;
						// Roles belong to a project, so when the template lives in another project
						// each role is translated to the target project through RoleMapper, built
						// once on demand.
						if (!IdentifiableDto.equals(template.getProject(), repository.getProject())) {
							if (roleMapper == null) {
								roleMapper = new RoleMapper(repository.getProject().getId());
							}

							role = roleMapper.getRole(role);
						}

						// A role RoleMapper cannot translate comes back null and is dropped.
						// Project Admin is kept by name; others must hold scm_repository_browse in
						// the new repository's group.
						if (role != null) {
							if ("Project Admin".equals(role.getName())) {
								copied.add(role);
							} else {
								if (allowed == null) {
									allowed = getRolesWithSCMPermissions(repository, "scm_repository_browse");
								}

								if (allowed.contains(role)) {
									copied.add(role);
								}
							}
						}
					}
				}

				scmRepositoryDao.setSubscribers(repository, copied);
			}
		}
	}

	/**
	 * @return a repository type is considered distributed or not
	 */
	public boolean isDistributed(ScmRepositoryDto repository) {
		// Asks the controller, so an unknown repository type throws IllegalArgumentException.
		return getController(repository).isDistributed();
	}

	/**
	 * @return true if provider allows cloning a repository
	 */
	public boolean isForkingSupported(ScmRepositoryDto repository) {
		// Forking needs both a distributed SCM and a repository managed locally; a distributed
		// remote repository returns false.
		ScmRepositoryController scmRepositoryController = getController(repository);
		boolean isDistributedScm = scmRepositoryController.isDistributed();
		return isDistributedScm && repository.isLocalManagedRepository();
	}

	/**
	 * @return true if the provider supports branches and tags
	 */
	public boolean isBranchAndTagMetaSupported(ScmRepositoryDto repository) {
		ScmRepositoryController scmRepositoryController = getController(repository);
		return scmRepositoryController.isBranchAndTagMetaSupported();
	}

	/**
	 * Returns the filesystem directory where the repository is checked out,
	 * synchronized to
	 */
	public File getRepositorySourceDir(ScmRepositoryDto repository) {
		// Also used for disk-space cache eviction and by synchronize to decide between update and
		// checkout.
		return getController(repository).getRepositorySourceDir(repository);
	}

	public void scanChangeLog(ScmRepositoryDto repository) throws Exception {
		scanChangeLog(repository, null, null);
	}

	public void scanChangeLog(ScmRepositoryDto repository, PrintWriter out, ProgressMonitor progressMonitor)
			throws Exception {
		scanChangeLog(repository, out, progressMonitor, false);
	}

	/**
	 * Scans the change log of the repository
	 * @param force true to scan even a repository, that its controller would skip
	 */
	public void scanChangeLog(ScmRepositoryDto repository, PrintWriter out, ProgressMonitor progressMonitor, boolean force)
			throws Exception {
		// force makes the scan run even if the controller's skipRepository would skip it. An
		// incremental import starts from the last stored commit date. A full import first deletes
		// every stored change set of the repository and clears the commit index entries keyed by
		// the project id, then rescans from the beginning with a null start date.
		if (repository != null && (force || !skipRepository(repository))) {
			Date latestCommitAt = null;

			if (repository.isIncrementalHistoryImport()) {
				latestCommitAt = scmChangeSetDao.findLastCommitDateByRepository(repository.getId());

				//change latestCommitAt's milliseconds to maximum, otherwise can mess up incremental import
				if (latestCommitAt != null) {
					// For example, a last commit at 12:00:00.250 becomes 12:00:00.999, since
					// Calendar.getMaximum(MILLISECOND) is 999.
					Calendar cal = Calendar.getInstance();
					cal.setTime(latestCommitAt);
					cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
					latestCommitAt = cal.getTime();
				}
			} else {
				scmChangeSetDao.deleteByRepositoryId(repository.getId());

				// clear the indexed commits of the project
				indexer.deleteByTypeAndId("commit_pid", repository.getProject().getId());
			}

			getController(repository).scanChangeLog(repository, latestCommitAt, out, progressMonitor);
		}
	}

	/**
	 * Repairs the change log of the repository: the changed files of the commits, that were stored without any
	 * changed file, are read from the repository again and stored.
	 * @return the repaired change sets
	 */
	public List<ScmChangeSetDto> repairChangeLog(UserDto user, ScmRepositoryDto repository) throws AccessRightsException, ScmException {
		// Needs repository admin permission. Each stored commit without changed files is looked up
		// again in the controller's change log for a window from its submission time to the same
		// time, with changed files computed. The first entry with the same revision and a
		// non-empty file list supplies the files, and all repairs are written in a single
		// updateChangedFiles call.
		checkRepositoryPermission(user, repository, null, "scm_repository_admin");

		List<ScmChangeSetDto> repaired = new ArrayList<ScmChangeSetDto>();
		for (ScmChangeSetDto commit : scmChangeSetDao.findCommitsWithoutChanges(user, repository.getId())) {
			// the commit is looked up in the change log of its own date
			List<ScmChangeSet> changes = getController(repository).changeLog(repository, null, null, commit.getSubmittedAt(), commit.getSubmittedAt(), true);
			// Commits with no match in their window, or whose match still has no files, are left
			// out of the repaired list.
			for (ScmChangeSet change : changes) {
				if (StringUtils.equals(change.getRevision(), commit.getRevision()) && change.getChangedFiles() != null && !change.getChangedFiles().isEmpty()) {
					ScmChangeSetDto changeSet = new ScmChangeSetDto(commit);
					changeSet.setChangeFiles(ScmRepositoryChangeLogWriter.setOfChangeFileDtos(change.getChangedFiles()));
					repaired.add(changeSet);
					break;
				}
			}
		}
		scmChangeSetDao.updateChangedFiles(repaired);

		return repaired;
	}

	/**
	 * Repairs the change logs of the repositories (see {@link #repairChangeLog(UserDto, ScmRepositoryDto)})
	 * @return the repositories where change sets were repaired
	 */
	public List<ScmRepositoryDto> repairChangeLogs(UserDto user, List<ScmRepositoryDto> repositories) throws AccessRightsException, ScmException {
		// Only repositories with at least one repaired commit are returned. An access or SCM
		// failure on any repository stops the loop, and the repositories not yet reached are not
		// repaired.
		List<ScmRepositoryDto> repaired = new ArrayList<ScmRepositoryDto>();
		if (repositories != null) {
			for (ScmRepositoryDto repository : repositories) {
				if (!repairChangeLog(user, repository).isEmpty()) {
					repaired.add(repository);
				}
			}
		}
		return repaired;
	}

	/**
	 * Synchronizes a remote repository
	 */
	public void synchronize(ScmRepositoryDto repository, PrintWriter out, ProgressMonitor progressMonitor)
			throws ScmException {
		// Skipped repositories, as judged by their controller, are left untouched. The rest are
		// handled on the object returned by clone(), and that object is what gets stored at the
		// end, so changes to the synchronization method and incremental flag are saved through the
		// DAO.
		if (repository != null && !skipRepository(repository)) {
			repository = repository.clone();

			String synchronizationMethod = repository.getSynchronizationMethod();

			logger.debug("synchronizationMethod: <" + synchronizationMethod + "> repository: " + repository);

			// A repository that is not managed here has its local directory cleaned before each
			// synchronization, except when it is about to be cloned.
			if (!repository.isManagedRepository() && !"clone".equals(synchronizationMethod)) {
				cleanUp(repository);
			}

			// After the one-time checkout the method is cleared and incremental import is switched
			// on. Once stored, later calls find a null method, match none of the branches below,
			// and only rewrite the row.
			if ("checkout_once_update_later".equals(synchronizationMethod)) {
				checkout(repository, out, progressMonitor);
				repository.setSynchronizationMethod(null);
				repository.setIncrementalHistoryImport(true);
			} else if ("checkout".equals(synchronizationMethod)) {
				checkout(repository, out, progressMonitor);
			} else if ("update".equals(synchronizationMethod)) {
				// A missing or empty source directory means nothing is checked out yet, so update
				// falls back to checkout; listFiles returns null when the path is not a directory.
				File srcDir = getRepositorySourceDir(repository);
				File[] topFiles = srcDir.listFiles();
				if (srcDir.isDirectory() && topFiles != null && topFiles.length != 0) {
					update(repository, out, progressMonitor);
				} else {
					checkout(repository, out, progressMonitor);
				}
			} else if ("clone".equals(synchronizationMethod)) {
				// The stored creator acts as the forking user. If fork throws, the exception
				// leaves before the method is reset and before the row is stored, so the method
				// stays "clone" and the next synchronize tries again.
				UserDto user = repository.getCreatedBy();
				try {
					fork(user, repository);
					//fork() already created the files on disk, only the stored settings are updated here
					repository.setSynchronizationMethod(null);
				} catch (Exception ex) {
					throw new ScmException(ex);
				} finally {
					//force a recheck of diskspace usage
					removeRepositoryFromCache(repository);
				}
			} else if("scan_change_log".equals(synchronizationMethod)) {
				// Unlike clone, a failed scan is only logged, and the method is cleared in
				// finally, so the scan is not retried automatically.
				try {
					scanChangeLog(repository);
				} catch (Exception e) {
					logger.warn("Unable to scan change log for <" + repository + ">", e);
				} finally {
					repository.setSynchronizationMethod(null);
				}
			}

			// Stores whatever the branches above changed, including the case where no method
			// matched.
			scmRepositoryDao.update(repository);
		}
	}

	/**
	 * A null repository counts as skipped.
	 */
	private boolean skipRepository(ScmRepositoryDto repository) {
		if (repository != null) {
			return getController(repository).skipRepository(repository);
		}

		return true;
	}

	/**
	 * Cleans up the local SCM directory of the repository
	 */
	public void cleanUp(ScmRepositoryDto repository) throws ScmException {
		getController(repository).cleanUp(repository);
	}

	public void update(ScmRepositoryDto repository, PrintWriter out, ProgressMonitor progressMonitor) throws ScmException {
		getController(repository).update(repository, out, progressMonitor);
	}

	/**
	 * Checks out a remote repository
	 *
	 * @param repository
	 *            the settings
	 */
	public void checkout(ScmRepositoryDto repository, PrintWriter out, ProgressMonitor progressMonitor)
			throws ScmException {
		getController(repository).checkout(repository, out, progressMonitor);
	}

	public void ping(ScmRepositoryDto repository) throws ScmException {
		getController(repository).ping(repository);
	}

	/**
	 * Lists files in the given directory of the repository
	 */
	public List<ScmDirEntry> list(ScmRepositoryDto repository, String directory) throws ScmException {
		// Lists with details, as no particular user, on the controller's default branch; the two
		// shorter overloads flatten the paginated result into a plain list.
		return list(null, repository, directory, true);
	}

	public List<ScmDirEntry> list(UserDto user, ScmRepositoryDto repository, String directory, boolean withDetails)
			throws ScmException {
		return list(user, repository, directory, null, null, withDetails).getList();
	}

	/**
	 * List files for branch
	 */
	public PaginatedDtoList<ScmDirEntry> list(UserDto user, ScmRepositoryDto repository, String directory,
			String branchOrTag, PaginatedDtoList<?> page, boolean withDetails) throws ScmException {

		return getController(repository).list(user, repository, directory, branchOrTag, page, withDetails);
	}

	/**
	 * List files for branch
	 *
	 * @param path with or without branch / example: master/dir/file
	 */
	public PaginatedDtoList<ScmDirEntry> listOnBranch(UserDto user, ScmRepositoryDto repository, String path,
			PaginatedDtoList<?> page, boolean withDetails) throws ScmException {
		// The first path segment is the branch or tag and the rest is the directory, split by
		// PathParts.
		PathParts pp = new PathParts(path);
		return getController(repository).list(user, repository, pp.getFilename(), pp.getBranchOrTag(), page, withDetails);
	}

	public ScmDirEntry findEntryInfo(ScmRepositoryDto repository, String path, String sourceTag, boolean withDetails)
			throws ScmException {
		// Needs the controller to be a ScmRepositoryControllerImpl, since the cast throws
		// ClassCastException for any other controller type, and it lists through the
		// provider-level repository object.
		ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) getController(repository);
		ScmRepository scmRepo = ctrl.getScmRepository(repository, false);
		String directory = StringUtils.trimToEmpty(path);
		// A path ending in "/" is listed itself. For a file path its parent is listed:
		// "src/a/B.java" lists "src/a", and "README" with no slash lists "".
		if (!directory.endsWith("/")) {
			// a file path: list its parent directory
			directory = (directory.indexOf("/") == -1) ? "" : StringUtils.substringBeforeLast(path, "/");
		}
		File srcDir = getRepositorySourceDir(repository);
		ScmFileSet fileSet = new ScmFileSet(srcDir, directory);
		List<ScmDirEntry> fileEntries = ctrl.list(scmRepo, fileSet, false, sourceTag, withDetails);
		if (fileEntries == null || fileEntries.isEmpty()) {
			return null;
		}

		// Only an entry whose relative path equals the given path exactly is returned; otherwise a
		// warning lists what was found and null is returned.
		for (ScmDirEntry entry : fileEntries) {
			String entryPath = entry.getRelativePath();
			if (path.equals(entryPath)) {
				return entry;
			}
		}

		logger.warn("ScmDirEntry not found for path=<" + path + ">, entries:" + fileEntries);

		return null;
	}

	/**
	 * Splits "branch/rest" at the first slash. For example "feature%2Fx/src/Main.java" gives
	 * branch "feature/x" and filename "src/Main.java". A path without a slash becomes a branch
	 * with an empty filename, and StringUtils yields null for both parts when the path is null.
	 */
	public static class PathParts {
		private String filename;
		private String branchOrTag;

		/**
		 * "%2F" is decoded before "%25", and that order keeps literal text intact: "a%252Fb"
		 * contains no "%2F", so only "%25" becomes "%", giving "a%2Fb".
		 */
		public PathParts(String path) {
			// A "/" or "%" in the branch comes encoded by com.oblavel.codebeamer.scm.PathParts.joinBranchOrTagAndFilePath.
			this.branchOrTag = StringUtils.replace(StringUtils.replace(StringUtils.substringBefore(path, "/"), "%2F", "/"), "%25", "%");
			this.filename = StringUtils.substringAfter(path, "/");
		}

		public String getBranchOrTag() {
			return branchOrTag;
		}

		public String getFilename() {
			return filename;
		}

		@Override
		public String toString() {
			return "Path[branchOrTag=<" + branchOrTag + ">, filename=<" + filename + ">]";
		}

	}

	public List<ScmChangeSet> changeLog(ScmRepositoryDto repository, String path, boolean computeChangedFiles)
			throws ScmException {
		// A null path gives an empty immutable list without calling the controller.
		if (path == null) {
			return Collections.emptyList();
		}

		PathParts pathParts = new PathParts(path);
		return changeLog(repository, pathParts.getBranchOrTag(), pathParts.getFilename(), computeChangedFiles);
	}

	public List<ScmChangeSet> changeLog(ScmRepositoryDto repository, String branchOrTag, String filename,
			boolean computeChangedFiles) throws ScmException {
		// The controller takes the filename before the branch or tag, the reverse of this method's
		// parameters.
		return getController(repository).changeLog(repository, filename, branchOrTag, computeChangedFiles);
	}

	public void cat(ScmRepositoryDto repository, String path, OutputStream dst) throws ScmException {
		// path contains branch/filename

		path = StringUtils.trimToNull(path);
		// A blank path writes nothing to the stream.
		if (path == null) {
			// cannot resolve path, cat nothing
			return;
		}

		PathParts pathParts = new PathParts(path);
		// The branch or tag from the path is passed in the revision position, so the controller
		// reads the file at that branch or tag.
		cat(repository, pathParts.getFilename(), pathParts.getBranchOrTag(), dst);
	}

	public void cat(ScmRepositoryDto repository, String filename, String revision, OutputStream dst) throws ScmException {
		getController(repository).cat(repository, filename, revision, dst);
	}

	public void diff(ScmRepositoryDto repository, String filename, String revision1, String revision2, OutputStream dst,
			boolean includeHeader, boolean noMerges) throws ScmException {
		getController(repository).diff(repository, filename, revision1, revision2, dst, includeHeader, noMerges);
	}


	/**
	 * Changes the location of a repository
	 *
	 * @param repository
	 *            the settings
	 * @param to
	 *            the new location
	 */
	public void relocate(ScmRepositoryDto repository, String to) throws ScmException {
		getController(repository).relocate(repository, to);
	}

	@SuppressWarnings("rawtypes")
	public List tasks(ScmRepositoryDto repository, String scope, String[] ids) throws ScmException {
		return getController(repository).tasks(repository, scope, ids);
	}

	/**
	 * Enumerates the changed files related to a tracker item
	 */
	protected Map<ScmRepositoryDto, Map<String, String>> getChangeFiles(TrackerItemDto trackerItem) {
		// Collects, per repository, each changed non-directory path of the commits linked to the
		// tracker item, mapped to one revision. A path's first occurrence in the DAO's order wins,
		// and later commits touching it are ignored. The revision is the new one, or the old one
		// when the new one is empty; for example a deleted file with new "" and old "41" maps to
		// "41". Both maps are TreeMaps, so repositories and paths come out sorted.
		Map<ScmRepositoryDto, Map<String, String>> changesPerRepository = Collections.emptyMap();
		if (trackerItem != null && trackerItem.getId() != null) {
			List<ScmChangeSetDto> commits = scmChangeSetDao.findByTrackerItem(null, trackerItem.getId(), 0, -1);
			if (commits != null && commits.size() > 0) {
				changesPerRepository = new TreeMap<ScmRepositoryDto, Map<String, String>>();

				for (ScmChangeSetDto commit : commits) {
					ScmRepositoryDto repository = commit.getRepository();

					Set<ScmChangeFileDto> files = commit.getChangeFiles();
					if (files != null && files.size() > 0) {
						for (ScmChangeFileDto file : files) {
							if (!"dir".equals(file.getKind())) {
								Map<String, String> changedFiles = changesPerRepository.get(repository);
								if (changedFiles == null) {
									changesPerRepository.put(repository, changedFiles = new TreeMap<String, String>());
								}

								String path = file.getPath();

								if (!changedFiles.containsKey(path)) {
									// assume the file is added if the new
									// revision is present
									changedFiles.put(path, StringUtils.defaultIfEmpty(file.getNewRevision(),
											file.getOldRevision()));
								}
							}
						}
					}
				}
			}
		}

		return changesPerRepository;
	}

	/**
	 * Zips the changed files of a tracker item
	 */
	public File zipChangedFiles(TrackerItemDto trackerItem) throws ScmException {
		// Returns null when the tracker item has no changed files; otherwise the caller owns the
		// temporary zip file and must delete it.
		File zipFile = null;
		Map<ScmRepositoryDto, Map<String, String>> changedFiles = getChangeFiles(trackerItem);
		if (changedFiles.size() > 0) {
			try {
				zipFile = File.createTempFile("ChangedFiles", ".zip");
			} catch (IOException ex) {
				throw new ScmException("Zipping changed files of " + trackerItem + " failed", ex);
			}

			try {
				// Each entry is named "<repository name>/<path>" and filled by the controller's
				// cat at the revision picked in getChangeFiles. closeEntry runs in finally so a
				// failing cat does not leave an entry open while the stream is closed.
				ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
				try {
					zip.setMethod(ZipEntry.DEFLATED);

					for (Map.Entry<ScmRepositoryDto, Map<String, String>> repositoryFiles : changedFiles.entrySet()) {
						ScmRepositoryDto repository = repositoryFiles.getKey();

						ScmRepositoryController controller = getController(repository);
						for (Map.Entry<String, String> file : repositoryFiles.getValue().entrySet()) {
							zip.putNextEntry(new ZipEntry(repository.getName() + "/" + file.getKey()));
							try {
								controller.cat(repository, file.getKey(), file.getValue(), zip);
							} finally {
								zip.closeEntry();
							}
						}
					}
				} finally {
					zip.close();
				}
			} catch (Throwable ex) {
				// Any Throwable, including an Error, deletes the half-written file before being
				// wrapped in ScmException.
				zipFile.delete();
				throw new ScmException("Zipping changed files of " + trackerItem + " failed", ex);
			}
		}

		return zipFile;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setScmRepositoryDao(ScmRepositoryDao scmRepositoryDao) {
		this.scmRepositoryDao = scmRepositoryDao;
	}

	public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	public ScmRepository makeScmRepository(String scmUrl) throws ScmRepositoryException {
		// Works out the type from the URL itself; an unknown type throws ScmRepositoryException,
		// and a known controller must be a ScmRepositoryControllerImpl for the parse.
		String type = ScmRepositoryControllerImpl.getType(scmUrl);
		ScmRepositoryController controller = getController(type);

		if (controller != null) {
			return ((ScmRepositoryControllerImpl) controller).parseScmURL(scmUrl);
		}

		throw new ScmRepositoryException("Invalid SCM URL: " + scmUrl);
	}

	public List<ScmRepositoryDto> findTopLevelRepositories(UserDto user, Integer projectId) {
		// Top-level means a null parent id.
		return findByProjectAndParent(user, projectId, null);
	}

	public long getRepositorySize(ScmRepositoryDto repo) {
		// Measures the controller's repository directory through the disk-space cache.
		File repoDir = getController(repo).getRepositoryDir(repo);
		return directoryUsedDiskSpaceCache.getUsedDiskSpace(repoDir);
	}

	public ScmPullRequestStats getPullRequestStatsByRepository(UserDto user, Integer repositoryId) {
		return scmRepositoryDao.getPullRequestStatsByRepository(user, repositoryId);
	}

	public int getNumPullRequests(ScmRepositoryDto repo) {
		// Counts only incoming pending pull requests, and gives 0 for a null repository or missing
		// stats.
		int numPullRequests = 0;
		if (repo != null) {
			ScmPullRequestStats stats = getPullRequestStatsByRepository(null, repo.getId());
			if (stats != null) {
				numPullRequests = stats.getIncomingPendingScmPullRequestCount();
			}	
		}
		return numPullRequests;
	}

	public boolean mergePullRequest(UserDto user, ScmPullRequestDto pullRequest) throws ScmException, IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// Returns false without changing anything when conflicts are reported; otherwise it merges
		// and returns true, even when the controller returned no change sets.
		if(pullRequest == null) {
			throw new IllegalArgumentException("PullRequest cannot be null");
		}
		ScmRepositoryDto source = pullRequest.getSourceRepository();
		ScmRepositoryDto target = pullRequest.getTargetRepository();
		// A non-pending pull request gets an empty conflict map from findConflictsByPullRequest
		// and so passes this check.
		Map<ScmChangeFile, String> conflicts = findConflictsByPullRequest(pullRequest);
		if(conflicts.isEmpty()) {
			// The included change sets are computed before the merge, by comparing the source with
			// its own parent, and their revisions are later stored on the pull request.
			List<ScmChangeSetDto> includedChanges = findChangeSetsByBranch(source.getId(), pullRequest.getSourceBranch(), pullRequest.getTargetBranch(), pullRequest.getSourceLastRevision());
			List<String> includedRevisions = getRevisions(includedChanges);

			List<ScmChangeSetDto> newChangesets = getController(source).merge(source, pullRequest.getSourceBranch(), target, pullRequest.getTargetBranch(), pullRequest.getSourceLastRevision(), user.getName(), user.getEmail());
			// The push record is created in the DAO before the merged change sets that point to it
			// as their parent are created.
			ScmChangeSetDto push = createPushForPullRequest(target, newChangesets, user);
			scmChangeSetDao.create(push);
			logger.info("includedChanges <" + includedChanges +">");
			List<ScmChangeSetDto> toMerge = new ArrayList<ScmChangeSetDto>();
			List<String> revs = getRevisions(newChangesets);
			// Revisions that already exist in the target are loaded first so they can be updated
			// instead of stored twice.
			List<ScmChangeSetDto> existingChangeSets = scmChangeSetDao.findByRevisions(null, target.getId(), revs);
			Map<String, ScmChangeSetDto> revisionsToDtos = new HashMap<String, ScmChangeSetDto>();
			for (ScmChangeSetDto dto : existingChangeSets) {
				revisionsToDtos.put(dto.getRevision(), dto);
			}
				if(newChangesets != null) {
					if(newChangesets.isEmpty()) {
						logger.warn("newchangesets was empty");
					} else {
						logger.info("newchangesets <" + newChangesets + ">");

					}
					for(ScmChangeSetDto cs : newChangesets) {
					// A new revision gets tracker-item links from ScmUtils, whose message replaces
					// the description when not null, then the target branch as tag and the source
					// id as merge origin. An existing one gets the target branch appended to its
					// tags when missing: tags "master,dev" merged into "release" become
					// "master,dev,release".
					ScmChangeSetDto dto = revisionsToDtos.get(cs.getRevision());
					if (dto == null) {
						String message = ScmUtils.setTrackerItemsForChangeSet(cs);
						if (message != null) {
							cs.setDescription(message);
						}
						cs.setTag(pullRequest.getTargetBranch());
						cs.setMergedFrom(source.getId().toString());
						toMerge.add(cs);
					} else {
						List<String> tags = new ArrayList<String>(Arrays.asList(dto.getTags()));
						if (!tags.contains(pullRequest.getTargetBranch())) {
							tags.add(pullRequest.getTargetBranch());
							dto.setTag(StringUtils.join(tags, ","));
						}
						dto.addToMergedFromList(source.getId().toString());
						scmChangeSetDao.update(dto);
					}
		}
				// All new change sets are stored in one call. The pull request then gets the
				// revisions computed before the merge and is updated with no request.
				scmChangeSetDao.create(toMerge);
				pullRequest.setChangeSetIds(includedRevisions);
				scmPullRequestmanager.update(user, pullRequest, null);
				// Listeners are notified only when the merge actually produced change sets.
				if (newChangesets != null && newChangesets.size() > 0) {
					sendNotificationAboutExecution(push, newChangesets, pullRequest);
				}
			} else {
				logger.warn("new changesets was null");
			}
			return true;
		} else {
			logger.info("Conflicts found during the merge of the pull request <" + conflicts + ">");
		}
		return false;
	}

	private List<String> getRevisions(List<ScmChangeSetDto> changes) {
		// A null list gives an immutable empty list; otherwise the order of the change sets is
		// kept.
		if(changes == null) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		for (ScmChangeSetDto dto : changes) {
			result.add(dto.getRevision());
		}
		return result;
	}

	public boolean hasChangesSincePullRequest(ScmPullRequestDto pullRequest) throws ScmException {
		if (pullRequest == null) {
			return false;
		}
		return getController(pullRequest.getSourceRepository()).hasChangesSince(pullRequest.getSourceRepository(), pullRequest.getSourceBranch(), pullRequest.getSourceLastRevision());
	}

	private ScmChangeSetDto createPushForPullRequest(ScmRepositoryDto repository, List<ScmChangeSetDto> changesets, UserDto user) {
		// Builds an in-memory PUSH change set for the target repository, stamped now with the
		// merging user, and makes it the parent of every merged change set; it is stored by the
		// caller.
		ScmChangeSetDto push = new ScmChangeSetDto();
		push.setType(ScmChangeSetDto.PUSH);
		push.setRepository(repository);
		push.setSubmittedAt(new Date());
		push.setSubmitter(user);
		if(changesets != null) {
		for(ScmChangeSetDto cs : changesets) {
			cs.setParent(push);
		}
		}
		return push;
	}

	private void sendNotificationAboutExecution(ScmChangeSetDto push, List<ScmChangeSetDto> changesets, ScmPullRequestDto pullRequest) {
		// Fired with the veto flag false and no request, after the merge is stored, so listeners
		// cannot refuse it.
		ScmListener.ScmChangeData data = new ScmListener.ScmChangeData(true);
		data.changesets = changesets;
		data.pullRequest = pullRequest;
		eventMulticaster.fire(ModificationCommitted, new BaseEvent<ScmChangeSetDto, Void, ScmListener.ScmChangeData>(false, push, null, push.getSubmitter(), null, data));
	}

	public Map<ScmChangeFile, String> findConflictsByEndPoints(ScmRepositoryDto source, String sourceBranch, ScmRepositoryDto target, String targetBranch, String sourceLastRevision) throws ScmException{
		// An unknown branch on either side gives an empty map, which callers such as
		// mergePullRequest read as no conflicts.
		if(!isBranchNameValid(source, sourceBranch) || !isBranchNameValid(target, targetBranch)) {
			return Collections.emptyMap();
		}

		Map<String, String> filesWithConflict = getController(source).findConflicts(source, sourceBranch, target, targetBranch, sourceLastRevision);

		// A null answer means the controller cannot find conflicts, and the single "ALL_FILES"
		// entry with a null message makes mergePullRequest refuse the merge.
		if (filesWithConflict == null) {
			// the current SCM provider doesn't support finding conflicts
			filesWithConflict = Collections.singletonMap("ALL_FILES", null);
		}

		// A LinkedHashMap keeps the controller's order of conflicting paths, each wrapped in an
		// ScmChangeFile that carries only its path.
		Map<ScmChangeFile, String> conflicts = new LinkedHashMap<ScmChangeFile, String>(filesWithConflict.size());
		for (String path : filesWithConflict.keySet()) {
			ScmChangeFile changeFile = new ScmChangeFile();
			changeFile.setPath(path);
			conflicts.put(changeFile, filesWithConflict.get(path));
		}
		return conflicts;

	}

	/**
	 * Finds the conflicting files of a pending pull request
	 *
	 * @param pullRequest
	 * @return the conflicting files mapped to their messages; empty if the pull request is not pending
	 */
	public Map<ScmChangeFile, String> findConflictsByPullRequest(ScmPullRequestDto pullRequest) throws ScmException {
		// A null pull request throws IllegalArgumentException; any status other than PENDING
		// returns an empty map without asking the SCM.
		if(pullRequest == null) {
			throw new IllegalArgumentException("PullRequest cannot be null");
		}
		if(!pullRequest.getPullRequestStatus().equals(ScmPullRequestDto.ScmPullRequestStatus.PENDING)) {
			return Collections.emptyMap();
		}
		return findConflictsByEndPoints(pullRequest.getSourceRepository(), pullRequest.getSourceBranch(), pullRequest.getTargetRepository(), pullRequest.getTargetBranch(), pullRequest.getSourceLastRevision());
	}

	public boolean isPullRequestMerged(ScmPullRequestDto pullRequest) throws ScmException {
		if (pullRequest == null) {
			throw new IllegalArgumentException("PullRequest cannot be null");
		}
		ScmRepositoryDto source = pullRequest.getSourceRepository();
		ScmRepositoryDto target = pullRequest.getTargetRepository();
		return isMerged(source, pullRequest.getSourceBranch(), target, pullRequest.getTargetBranch(), pullRequest.getSourceLastRevision());

	}

	public boolean isMerged(ScmRepositoryDto source, String sourceBranch, ScmRepositoryDto target, String targetBranch, String lastRevision) throws ScmException {
		// The target repository's controller decides whether the source branch up to lastRevision
		// is already in the target branch.
		return getController(target).isMerged(source, sourceBranch, target, targetBranch, lastRevision);
	}

	private void setupDefaultRepositoryNotifications(UserDto user, ScmRepositoryDto repository) throws AccessRightsException {
		// New repositories not made from a template notify the roles that may push.
		Collection<RoleDto> rolesHasCommitPushPermission = getRolesWithSCMPermissions(repository,
				"scm_repository_push");

		updateRepositoryNotifications(user, repository, rolesHasCommitPushPermission);
	}

	public void updateRepositoryNotifications(UserDto user, ScmRepositoryDto repository,
			Collection<? extends IdentifiableDto> subscribers) throws AccessRightsException {
		// Needs repository admin permission; the given subscribers go through
		// PersistenceUtils.filterNamedDtos and replace the stored list.
		if (!hasRepositoryAdminPermission(user, repository)) {
			throw new AccessRightsException("Has no permission to update notifications for repository:" + repository);
		}

		scmRepositoryDao.setSubscribers(repository, PersistenceUtils.filterNamedDtos(subscribers));
	}

	public Map<PermissionDto, Set<RoleDto>> getPermissions(ScmRepositoryDto repository) {
		GroupDto group = getGroup(repository);
		return groupRolePermissionDao.findGrantedPermissions(group);
	}

	public List<PermissionDto> getRepositoryPermissions() {
		// Uses the same type code 18 as getGroup, and keeps only permissions whose inUse is
		// Boolean.TRUE, so a null inUse counts as inactive.
		List<PermissionDto> permissions = permissionDao.findByGroupTypeId(18);
		List<PermissionDto> active = new ArrayList<PermissionDto>(permissions.size());
		for (PermissionDto perm : permissions) {
			if (Boolean.TRUE.equals(perm.getInUse())) {
				active.add(perm);
			}
		}
		
		return active;
	}

	public void setPermissions(final UserDto user, final ScmRepositoryDto repository,
			final Map<RoleDto, Set<ScmRepositoryPermission>> permissionsPerRole) throws AccessRightsException {
		// Needs repository admin permission. Inside a transaction every role with a non-empty
		// permission set becomes one GroupRolePermissionDto per permission record found for its
		// names, and the whole list is handed to the DAO for the repository's group. Afterwards
		// every role in the map, including those with empty sets, is passed to updateRoles so the
		// SCM controllers follow the new permissions.
		if (!hasRepositoryAdminPermission(user, repository)) {
			String msg = "Account " + user + " is not authorized to administrate roles in: " + repository;
			throw new AccessRightsException(msg);
		}

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
				GroupDto group = getGroup(repository);

				List<GroupRolePermissionDto> grpRolePerms = new ArrayList<GroupRolePermissionDto>();
				if (permissionsPerRole != null && permissionsPerRole.size() > 0) {
					for (Map.Entry<RoleDto, Set<ScmRepositoryPermission>> rolePerms : permissionsPerRole.entrySet()) {
						RoleDto role = rolePerms.getKey();
						if (role != null && rolePerms.getValue() != null && rolePerms.getValue().size() > 0) {
							for (PermissionDto permission : permissionDao.findByNames(getPermissionNames(rolePerms.getValue()))) {
								if (permission != null) {
									grpRolePerms.add(new GroupRolePermissionDto(group, role, permission, true));
								}
							}
						}
					}
				}

				groupRolePermissionDao.update(group.getId(), grpRolePerms);

				return null;
			}
		});
		
		updateRoles(repository.getProject(), permissionsPerRole.keySet().toArray(new RoleDto[permissionsPerRole.size()]));
	}

	private void markConfigurationFilesUpgraded() {
		// Creates an empty marker file in the repository directory. An existing file is left as it
		// is, and an IOException is only logged.
		File upgradeFile = new File(CBPaths.getInstance().getRepositoryDir(), ".version-5.7.0");
		try {
			upgradeFile.createNewFile();
		} catch (IOException e) {
			logger.error("Marking property files upgraded failed", e);
		}
	}

	public boolean canSynchronizeRepository(UserDto user, ScmRepositoryDto repository) {
		// Needs admin permission and a stored synchronization method; hasUserPermission already
		// returns false for a null repository.
		return hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_admin) &&
				repository != null && repository.getSynchronizationMethod() != null;
	}

	public boolean hasUserPermission(UserDto user, ScmRepositoryDto repository, EntityPermission<ScmRepositoryDto>... permissions) {
		boolean hasPermission = false;

		// Without a user id, a permissions array, or a repository and its id, the answer is false.
		// A disabled SCM license module throws instead of returning.
		if (user != null && user.getId() != null && permissions != null && repository != null && repository.getId() != null) {
			if (licenseCode != null && !licenseCode.isEnabled("scm")) {
				throw new RuntimeException("Module 'SCM' is not enabled in " + licenseCode.getType());
			}
			// The repository's creator passes every permission check, which is what lets
			// initializeAndStoreFork set up permissions and notifications on a fork it has just
			// stored.
			if(repository.getCreatedBy().equals(user)) {
				logger.info("Repository: " + repository.getId() + " is created by " + user);
				return true;
			}
			// Repository admin implies every permission. Otherwise each requested permission is
			// tried in turn, and a request for browse is also satisfied by clone. As a last step,
			// project admin in the repository's project grants access. For example, a user with
			// only clone asking for browse gets true on the first loop pass. An empty permissions
			// array is answered by the creator, admin and project-admin checks alone.
			EntityCache userPerms = EntityCache.getInstance(user);
			hasPermission = userPerms.hasPermission(repository, ScmRepositoryPermission.scm_repository_admin);
			boolean isDebugEnabled = logger.isDebugEnabled();

			if (isDebugEnabled) {
				logger.debug("User " + user + " has permission <" + "scm_repository_admin" + "> "
						+ hasPermission);
			}

			if (!hasPermission) {
				for (EntityPermission<ScmRepositoryDto> permission : permissions) {
					hasPermission = userPerms.hasPermission(repository, permission);

					if (isDebugEnabled) {
						logger.debug("User " + user + " has permission <" + permission + "> " + hasPermission);
					}

					if (!hasPermission && permission == ScmRepositoryPermission.scm_repository_browse) {
						hasPermission = userPerms.hasPermission(repository, ScmRepositoryPermission.scm_repository_clone); // clone implies
																					// browse
						if (isDebugEnabled) {
							logger.debug("User " + user + " has permission <" + "scm_repository_clone"
									+ "> " + hasPermission);
						}
					}

					if (hasPermission) {
						break;
					}
				}
			}

			if (!hasPermission) {
				hasPermission = projectManager.hasUserPermission(user, repository.getProject(),
						ProjectPermission.project_admin);

				if (isDebugEnabled) {
					logger.debug("User " + user + " has permission <" + "project_admin" + "> "
							+ hasPermission);
				}
			}
		}

		return hasPermission;
	}

	public boolean hasUserPermission(UserDto user, ScmRepositoryDto repository, Set<ScmRepositoryPermission> permissions) {
		// A null set gives false instead of reaching the varargs overload.
		return permissions != null && hasUserPermission(user, repository, permissions.toArray(new ScmRepositoryPermission[permissions.size()]));
	}

	/**
	 * Checks the permission of the user in the repository on the given branches (see {@link BranchPermissions}).
	 * @return the branches where the user does not have the permission; empty if the user has it on all branches
	 */
	public Collection<String> hasUserPermission(UserDto user, ScmRepositoryDto repository, Collection<String> branches, ScmRepositoryPermission permission) {
		// No branches gives an empty result. Without the repository-level permission every branch
		// is returned as denied, in a new list the caller may modify. Otherwise BranchPermissions
		// checks the user's project roles branch by branch.
		if (branches == null || branches.isEmpty()) {
			return Collections.emptyList();
		}
		if (!hasUserPermission(user, repository, permission)) {
			return new ArrayList<String>(branches);
		}
		Set<Integer> userRoles = EntityCache.getInstance(user).getUserProjectRoles(repository.getProject().getId());
		try {
			return BranchPermissions.hasUserPermission(user, userRoles, repository, branches, Collections.singleton(permission), this);
		} catch (IOException ex) {
			throw new CodebeamerRuntimeException("Failed to load the branch permissions of repository " + repository, ex);
		}
	}

	/**
	 * Returns the repository types that have a controller, each with null if the type can be used,
	 * or with the reason why it is not available.
	 */
	public Map<ScmRepositoryType, MessageResolver> getAvailableRepositoryTypes() {
		// Goes through every ScmRepositoryType in enum order and leaves out types with no
		// registered controller; the LinkedHashMap keeps that order.
		Map<ScmRepositoryType, MessageResolver> result = new LinkedHashMap<ScmRepositoryType, MessageResolver>();
		for (ScmRepositoryType type : ScmRepositoryType.values()) {
			ScmRepositoryController controller = getController(type.name());
			if (controller != null) {
				result.put(type, controller.isAvailable());
			}
		}
		return result;
	}

	public Set<UserDto> findNotifiableIntegratorsByRepository(UserDto user, Integer repositoryId) {
		// users who can browse the repository get notified
		return findUsersWithRepositoryPermission(user, repositoryId, "scm_repository_browse");
	}

	public Set<UserDto> findIntegratorsByRepository(UserDto user, Integer repositoryId) {
		// integrators are the users with push permission
		return findUsersWithRepositoryPermission(user, repositoryId, "scm_repository_push");
	}

	/**
	 * Returns an empty immutable set when the repository is not visible to the user, no role holds
	 * the permission or no member is found; otherwise a sorted TreeSet of the project members in
	 * those roles.
	 */
	protected Set<UserDto> findUsersWithRepositoryPermission(UserDto user, Integer repositoryId, String permission) {
		Set<UserDto> integrators = Collections.emptySet();
		ScmRepositoryDto repository = findById(user, repositoryId);
		if (repository != null) {
			Set<RoleDto> roles = getRolesWithSCMPermissions(repository, permission);
			if (roles != null && roles.size() > 0) {
				List<UserDto> users = userDao.findByProjectIdAndRoles(user, repository.getProject().getId(), roles, true);
				if (users != null && users.size() > 0) {
					integrators = new TreeSet<UserDto>(users);
				}
			}
		}

		return integrators;
	}

	public List<ScmChangeSetDto> findChangeSetsByBranch(Integer repositoryId, String sourceBranch, String targetBranch, String lastRevision)
			throws ScmException {
		// The parent repository is taken from the fork's parentRepositoryId.
		if (repositoryId == null) {
			throw new IllegalArgumentException("Repository id <" + repositoryId + "> was null");
		}

		ScmRepositoryDto fork = findById(repositoryId);
		if (fork == null) {
			throw new IllegalArgumentException("No repository with id <" + repositoryId + ">");
		}

		return findChangeSetsByBranch(repositoryId, fork.getParentRepositoryId(), sourceBranch, targetBranch, lastRevision);
	}

	public List<ScmChangeSetDto> findChangeSetsByBranch(Integer forkId, Integer parentId, String sourceBranch, String targetBranch, String lastRevision)
			throws ScmException {
		ScmRepositoryDto fork = findById(forkId);
		ScmRepositoryDto parent = findById(parentId);

		// Throws IllegalArgumentException unless the two repositories share an ancestor, which
		// includes one being the other's direct parent.
		boolean haveCommonAncestor = haveCommonAncestor(fork, parent);
		if (!haveCommonAncestor) {
			throw new IllegalArgumentException("The repositories <" + fork + "> and <" + parent
					+ "> have no common ancestor");
		}

		// The controller compares the source directories of parent and fork to list the revisions
		// on the source branch that the target branch lacks.
		List<String> missing = getController(fork).findMissingChangesets(getRepositorySourceDir(parent), getRepositorySourceDir(fork), sourceBranch, targetBranch);


		// Without a last revision, the source branch head is added when it is not merged and not
		// listed yet. With one, the list is cut after it or the revision is appended. For example,
		// missing [r1, r2, r3] with last r2 gives [r1, r2], and with last r9 gives [r1, r2, r3,
		// r9].
		if (lastRevision == null) {
			ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) getController(fork);
			String sourceBranchHead = ctrl.getProvider().getBranchHead(ctrl.getScmRepository(fork, true), sourceBranch, false, null);
			if (sourceBranchHead != null) {
				boolean isBranchHeadMerged = isMerged(fork, sourceBranch, parent, targetBranch, sourceBranchHead);
				if (!isBranchHeadMerged && missing != null && !missing.contains(sourceBranchHead)) {
					missing.add(sourceBranchHead);
				}
			}
		} else {
			int lastIndex = missing.indexOf(lastRevision);
			if (lastIndex != -1) {
				if (lastIndex != missing.size() - 1) {
					missing = missing.subList(0, lastIndex + 1);
				}
			} else {
				missing.add(lastRevision);
			}
		}

		List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>();

		// look up the revisions in the fork first, then the ones not found there in the parent
		result.addAll(scmChangeSetDao.findByRevisions(null, forkId, missing));
		// Revisions are looked up in the fork first; the parent is queried only when some are
		// still missing, and parent results whose revision is not among the names grabbed from the
		// fork results are added after them.
		SortedSet<String> foundRevs = PersistenceUtils.grabNames(result);
		if (result.size() < missing.size()) {
			List<ScmChangeSetDto> inParent = scmChangeSetDao.findByRevisions(null, parentId, missing);
			for (ScmChangeSetDto cs : inParent) {
				if (!foundRevs.contains(cs.getRevision())) {
					result.add(cs);
				}
			}
		}

		return result;
	}

	private boolean branchExists(ScmRepositoryDto repository, String branch) {
		// Any failure while reading the branch head, or a null head, counts as a missing branch.
		ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) getController(repository);
		try {
			String branchHead = ctrl.getProvider().getBranchHead(ctrl.getScmRepository(repository, true), branch, false, null);
			if (branchHead == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Both repositories must exist, otherwise IllegalArgumentException is thrown.
	 */
	public List<String> getBranchesContainsMergeableChanges(Integer sourceRepositoryId, Integer targetRepositoryId) throws ScmException {
		List<String> branchesWithChanges = new ArrayList<String>();

		ScmRepositoryDto source = findById(sourceRepositoryId);
		ScmRepositoryDto target = findById(targetRepositoryId);

		if(source != null && target != null) {
			List<ScmSymbol> branches = findBranchesByRepository(source);

			for(ScmSymbol branch : branches) {
				String branchName = branch.getName();
				// Each source branch is compared with the target branch of the same name, with no
				// last revision; those not fully merged are returned.
				boolean isMerged = isMerged(source, branchName, target, branchName, null);
				if (!isMerged) {
					branchesWithChanges.add(branchName);
				}
			}

		} else {
			throw new IllegalArgumentException("Source or target repository does not exist");
		}
		return branchesWithChanges;
	}

	public void createNewBranch(UserDto user, Integer repositoryId, String branch, String basedOn) throws ScmException, AccessRightsException {
		// Needs a repository id and branch name, an existing repository and the
		// create-remote-branch permission.
		if(repositoryId != null && branch != null) {
			ScmRepositoryDto repository = findById(repositoryId);
			if(repository == null) {
				throw new IllegalArgumentException("Repository not found by id <" + repositoryId + ">");
			}
			if(!hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_create_remote_branch)) {
				throw new AccessRightsException("User " + user + " has no permission to create new branches on repository " + repository);
			}
			// A blank base branch falls back to findDefaultBranchName.
			basedOn = StringUtils.trimToNull(basedOn);
			if (basedOn == null) {
				basedOn = findDefaultBranchName(repositoryId);
			}
			getController(repository).createNewBranch(repository, branch, basedOn);

		} else {
			throw new IllegalArgumentException("Repo id or branch was null <" + repositoryId + "," + branch);
		}

	}


	private boolean haveCommonAncestor(ScmRepositoryDto fork, ScmRepositoryDto parent) {
		// A direct parent link is the quick answer. Otherwise each repository's ancestor set,
		// which includes its own id, must overlap. For example, fork 5 with parent 3 and
		// grandparent 1, and repository 7 with parent 1, give {5,3,1} and {7,1}, which share 1, so
		// the answer is true.
		if (parent.getId().equals(fork.getParentRepositoryId())) {
			return true;
		}

		Set<Integer> forkAncestors = findAllAncestors(fork);
		Set<Integer> parentAncestors = findAllAncestors(parent);
		forkAncestors.retainAll(parentAncestors);
		if (!forkAncestors.isEmpty()) {
			return true;
		}
		return false;
	}

	private Set<Integer> findAllAncestors(ScmRepositoryDto repo) {
		// Walks parentRepositoryId upward and stops at a null id or at a parent id with no stored
		// repository; that last missing id is still part of the set.
		Set<Integer> ancestors = new HashSet<Integer>(Collections.singleton(repo.getId()));
		Integer parentId = repo.getParentRepositoryId();

		while (parentId != null) {
			ancestors.add(parentId);

			ScmRepositoryDto parent = findById(parentId);
			if (parent == null) {
				parentId = null;
			} else {
				parentId = parent.getParentRepositoryId();
			}
		}

		return ancestors;
	}

	public List<ScmChangeSetDto> findChangeSetsByBranchAndRevisions(ScmPullRequestDto pullRequest) throws IllegalArgumentException, ScmException {
		// The repository id comes from the pull request's source repository, and its parent is
		// resolved through the stored parentRepositoryId.
		Integer repositoryId = pullRequest.getSourceRepository().getId();
		String sourceBranch = pullRequest.getSourceBranch();
		String targetBranch = pullRequest.getTargetBranch();
		String sourceLastRevision = pullRequest.getSourceLastRevision();
		if(repositoryId == null) {
			throw new IllegalArgumentException("Repository id <" + repositoryId + ">, sourceBranch <" + sourceBranch + "> or targetBranch <" + targetBranch+"> was null");
		}

		ScmRepositoryDto fork = findById(repositoryId);
		if (fork == null) {
			throw new IllegalArgumentException("No repository with id <" + repositoryId + ">");
		}
		Integer parentId = fork.getParentRepositoryId();
		ScmRepositoryDto parent = findById(parentId);

		boolean isMerged = isMerged(fork, sourceBranch, parent, targetBranch, sourceLastRevision);

		// While the source is not merged, the change sets are computed live from the repositories.
		if(!isMerged) {
			return findChangeSetsByBranch(repositoryId, parentId, sourceBranch, targetBranch, sourceLastRevision);
		}

		List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>();

		// Once merged, the revisions recorded on the pull request by mergePullRequest are used
		// instead. They are looked up in the fork and then in the target repository, whose results
		// are added only for revisions the fork lacks. When nothing was recorded the result is
		// empty.
		List<String> includedRevisions = pullRequest.getChangeSetIds();

		if(includedRevisions != null) {
			List<ScmChangeSetDto> changesetsInFork = scmChangeSetDao.findByRevisions(null, repositoryId, includedRevisions);
			result.addAll(changesetsInFork);

			if (changesetsInFork.size() < includedRevisions.size()) {
				logger.info("changesets found in fork: <" + changesetsInFork.size() + ">, all revisions <" + includedRevisions.size() + ">");
				List<ScmChangeSetDto> inParent = scmChangeSetDao.findByRevisions(null, pullRequest.getTargetRepository().getId(), includedRevisions);

				SortedSet<String> foundInFork = PersistenceUtils.grabNames(changesetsInFork);
				for (ScmChangeSetDto cs : inParent) {
					if (!foundInFork.contains(cs.getRevision())) {
						result.add(cs);
					}
				}
			}
		}

		return result;
	}

	public Map<ScmChangeFile, String> findCummulatedFileChangesByBranchAndRevisions(ScmPullRequestDto pullRequest) throws IllegalArgumentException, ScmException {
		// Both repositories are reloaded by id, must share an ancestor, and the source branch must
		// exist; a missing branch gives an empty map after a warning.
		ScmRepositoryDto fork = findById(pullRequest.getSourceRepository().getId());
		ScmRepositoryDto parent = findById(pullRequest.getTargetRepository().getId());

		boolean haveCommonAncestor = haveCommonAncestor(fork, parent);
		if(!haveCommonAncestor) {
			throw new IllegalArgumentException("Repositories <" + fork + "> and <" + parent + "> have no common ancestor");
		}

		if(!branchExists(fork, pullRequest.getSourceBranch())) {
			logger.warn("Branch <" + pullRequest.getSourceBranch() + "> doesn't exist");
			return Collections.emptyMap();
		}

		List<ScmChangeSetDto> changes = findChangeSetsByBranchAndRevisions(pullRequest);

		List<String> revisions = new ArrayList<String>();
		for(ScmChangeSetDto dto : changes) {
			revisions.add(dto.getRevision());
		}

		Map<ScmChangeFile, String> filesToDiffs = new HashMap<ScmChangeFile, String>();
		if(revisions.size() > 0) {
		// The controller gets the last revision of the list as one argument and the pull request's
		// source last revision as another, plus all revisions; with no change sets an empty map is
		// returned.
		filesToDiffs = getController(fork).findCummulatedFileChangesByBranch(fork, parent, pullRequest.getSourceBranch(), pullRequest.getTargetBranch(), revisions.get(revisions.size()-1), pullRequest.getSourceLastRevision(), revisions);
		}

		return filesToDiffs;
	}

	public List<Integer> findModifiedIssuesBetweenRevisions(Integer repositoryId, String from, String to, String branch) {
		if(repositoryId == null) {
			throw new IllegalArgumentException("repositoryId cannot be null");
		}
		String start = from;
		String end = to;

		// Change sets on the branch between the two revisions are loaded; the tracker items they
		// link are collected in a TreeSet, so the returned ids are distinct and in that set's
		// order.
		List<ScmChangeSetDto> changesets = scmChangeSetDao.findChangeSetsByBranch(repositoryId, branch, start, end, false);

		if(changesets != null && changesets.size() > 0) {
			Set<TrackerItemDto> affectedIssues = new TreeSet<TrackerItemDto>();

			for(ScmChangeSetDto cs : changesets) {
				Set<TrackerItemDto> issues = cs.getTrackerItems();
				if(issues != null) {
					affectedIssues.addAll(issues);
				}
			}

			List<Integer> ids = new ArrayList<Integer>();
			for(TrackerItemDto item : affectedIssues) {
				ids.add(item.getId());
			}

			return ids;
		}

		return Collections.emptyList();
	}

	public ScmChangeSetDto findLastChangeSetByRepositoryAndBranch(UserDto user, Integer repositoryId, String branch) throws AccessRightsException {
		if(repositoryId != null && branch != null) {
			// A missing repository makes hasUserPermission return false, so AccessRightsException
			// is thrown instead of a null result.
			ScmRepositoryDto repository = findById(repositoryId);
			if(hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_browse)) {
				try {
					// Controller failures are logged and null is returned, the same as finding no
					// commit.
					return getController(repository).getTopCommitOnBranch(repository, branch);
				} catch (Exception e) {
					logger.warn(e);
				}
			} else {
				throw new AccessRightsException("User <" + user + "> can not browse repository <" + repository + ">");
			}
		} else {
			throw new IllegalArgumentException("Repository id <" + repositoryId + "> or branch <"+ branch + "> is null");
		}
		return null;
	}

	public void initializeAndStoreFork(final UserDto user, final ScmRepositoryDto parent, final ScmRepositoryDto fork) throws AccessRightsException, ArtifactNameConflictException {
		// Needs fork permission on the parent and a name still free in the fork's project.
		if(!hasUserPermission(user, parent, ScmRepositoryPermission.scm_repository_fork)) {
			throw new AccessRightsException("User " + user + " can not fork repository");
		}
		if (scmRepositoryDao.findByProjectAndName(null, fork.getProject().getId(), fork.getName()) != null) {
			throw new ArtifactNameConflictException("Repository '" + fork.getName() + "' already exists in project " + fork.getProject());
		}
		doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
				// A fork is stored with "clone" as its method, so the next synchronize() creates
				// its files on disk. It is a new repository: the id copied from the parent is dropped.
				fork.setId(null);
				fork.setParentRepositoryId(parent.getId());
				// Setting the creator here matters: the creator rule in hasUserPermission lets the
				// same user pass the admin checks made by copyPermissions and copyNotifications
				// below.
				fork.setCreatedBy(user);
				fork.setSynchronizationMethod("clone");

				File repoDir = getController(fork).getRepositoryDir(fork);
				fork.setRepositoryURL("file://" + repoDir.getAbsolutePath().replace("\\", "/"));

				scmRepositoryDao.create(fork);

				copyPermissions(user, parent, fork);
				copyNotifications(user, parent, fork);


				return null;
			}
		});
	}

	/**
	 * Turns the source's permission-to-roles map into a roles-to-permissions map, decoding each
	 * permission name with EnumSetHandler and merging sets for roles seen under several
	 * permissions. setPermissions then stores it and pushes the roles to the controllers.
	 */
	private void copyPermissions(UserDto user, ScmRepositoryDto from, ScmRepositoryDto to) throws AccessRightsException {
		Map<PermissionDto, Set<RoleDto>> repoPermissions = getPermissions(from);

		Map<RoleDto, Set<ScmRepositoryPermission>> permissionPerRole = new HashMap<RoleDto, Set<ScmRepositoryPermission>>();

		if(repoPermissions != null) {
			for(PermissionDto permission : repoPermissions.keySet()) {
				Set<RoleDto> roles = repoPermissions.get(permission);

				for(RoleDto r : roles) {
					if(permissionPerRole.containsKey(r)) {
						permissionPerRole.get(r).addAll(EnumSetHandler.decode(ScmRepositoryPermission.class, permission.getName()));
					} else {
						Set<ScmRepositoryPermission> permissionList = EnumSetHandler.decode(ScmRepositoryPermission.class, permission.getName());
						permissionPerRole.put(r, permissionList);
					}
				}
			}
		}
		setPermissions(user, to, permissionPerRole);
	}

	/**
	 * getSubscribers expands roles into their member users, so the fork gets individual users, not
	 * roles, as subscribers.
	 */
	private void copyNotifications(UserDto user, ScmRepositoryDto from, ScmRepositoryDto to) throws AccessRightsException {
		Set<UserDto> fromSubscribers = getSubscribers(from);
		updateRepositoryNotifications(user, to, fromSubscribers);
	}

	/**
	 * Needs admin permission and, unlike update, only stores the row and reindexes, without
	 * calling the controller or wiki processing.
	 */
	public void updateRepositoryProperties(UserDto user, ScmRepositoryDto repository) throws AccessRightsException {
		if(!hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_admin)) {
			throw new AccessRightsException("User " + user + " can not administer repository");
		}
		scmRepositoryDao.update(repository);
		indexer.indexArtifacts(ScmRepositoryDto.class);
	}

	/**
	 * Only svn and cvs controllers are reported as lacking branch and tag choices in file
	 * listings; every other type returns true.
	 */
	public boolean supportsBranchesTagsOnFileListing(ScmRepositoryDto repo) {
		ScmRepositoryController controller = getController(repo);
		if(controller.getType().equals(ScmRepositoryType.svn.name()) ||
			controller.getType().equals(ScmRepositoryType.cvs.name())) {
			return false;
		}
		return true;
	}

	public String getDefaultBranchOrTag(ScmRepositoryDto repo, boolean asBranch) {
		return getController(repo).getDefaultBranchOrTag(repo, asBranch);
	}

	public List<ScmSymbol> findBranchesByRepository(ScmRepositoryDto repository) throws ScmException {
		return getController(repository).listBranches(repository);
	}

	public List<ScmSymbol> findSymbolsContainingCommit(ScmRepositoryDto repository, String revision) throws ScmException {
		return getController(repository).findSymbols(repository, revision);
	}

	public List<ScmSymbol> findAllSymbols(ScmRepositoryDto repository) throws ScmException {
		return getController(repository).findSymbols(repository, null);
	}

	public List<ScmSymbol> findSymbolsPointingToCommit(ScmRepositoryDto repository, String revision) throws ScmException {
		return getController(repository).findSymbolsPointingToCommit(repository, revision);
	}

	/**
	 * Exact, case-sensitive match against the repository's branch names; StringUtils.equals also
	 * lets a null name match a symbol with a null name.
	 */
	public boolean isBranchNameValid(ScmRepositoryDto scmRepository, String branch) throws ScmException {
		List<ScmSymbol> branches = findBranchesByRepository(scmRepository);

		return containsBranchName(branches, branch);
	}

	private static boolean containsBranchName(List<ScmSymbol> symbols, String name) {
		for (ScmSymbol symbol : symbols) {
			if (StringUtils.equals(symbol.getName(), name)) {
				return true;
			}
		}
		return false;
	}

	public List<ScmSymbol> findTagsByRepository(ScmRepositoryDto repository) throws ScmException {
		return getController(repository).listTags(repository);
	}

	/**
	 * Prefers the controller's default branch. When the repository has branches and none of them
	 * carries that name, the first branch in ScmSymbol's natural order is used instead. A listing
	 * failure keeps the controller's default.
	 */
	public String findDefaultBranchName(Integer repositoryId) {
		ScmRepositoryDto repo = findById(repositoryId);
		String branch = getController(repo).getDefaultBranchOrTag(repo, true);
		try {
			List<ScmSymbol> branches = findBranchesByRepository(repo);
			Collections.sort(branches);
			if(branches != null && branches.size() > 0 && !containsBranchName(branches, branch)) {
				branch = branches.get(0).getName();
			}
		} catch (ScmException e) {
			// keep the controller's default branch
		}
		return branch;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * A repository with no capabilities counts as slow. Capabilities that say not slow mean fast.
	 * A slow provider is still treated as fast for locally managed repositories.
	 */
	public boolean isDiffComputationSlow(ScmRepositoryDto repository) {
		ScmProvider.DiffCapabilities diffCaps = getDiffCapabilities(repository);
		if (diffCaps == null) {
			return true; // safety
		}
		if (!diffCaps.isDiffSlow()) {
			return false;
		}

		if (repository.isLocalManagedRepository()) {
			return false; // Local repository based diffs should be fast enough
		}

		return true;
	}

	public ScmProvider.DiffCapabilities getDiffCapabilities(ScmRepositoryDto repository) {
		if (repository != null && repository.getType() != null) {
			return getController(repository).getDiffCapabilities();
		}

		// A repository or type that is null gets default capabilities without any controller
		// lookup.
		return new ScmProvider.DiffCapabilities(true, false, false);
	}

	/**
	 * Adds branch information to the change sets, grouped by their repository
	 */
	public void addBranchInfoToDtos(List<ScmChangeSetDto> changeSets) throws ScmException {
		// The start time is only taken when debug logging is on, and the elapsed time is logged
		// under the same condition.
		Date start = null;
		Date end = null;

		if (logger.isDebugEnabled()) {
			start = new Date();
		}

		// Groups the change sets by repository, using ScmRepositoryDto equality as the map key, so
		// each controller is called once per repository with all of its change sets.
		Map<ScmRepositoryDto, List<ScmChangeSetDto>> map = new HashMap<ScmRepositoryDto, List<ScmChangeSetDto>>();
		for (ScmChangeSetDto cs : changeSets) {
			ScmRepositoryDto repoDto = cs.getRepository();
			List<ScmChangeSetDto> list = map.get(repoDto);
			if (list == null) {
				list = new ArrayList<ScmChangeSetDto>();
				map.put(repoDto, list);
			}
			list.add(cs);
		}

		for (Map.Entry<ScmRepositoryDto, List<ScmChangeSetDto>> entry : map.entrySet()) {
			ScmRepositoryDto repoDto = entry.getKey();
			ScmRepositoryController controller = getController(repoDto);
			controller.addBranchInfoToDtos(controller.getScmRepository(repoDto, true), entry.getValue());
		}

		if (logger.isDebugEnabled()) {
			end = new Date();
			logger.debug("Branch information retreived in " + (end.getTime() - start.getTime()) + " ms");
		}
	}


}

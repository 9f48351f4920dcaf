package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.ProductLicenseImpl;
import com.oblavel.codebeamer.license.ProjectLicenseException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.RoleConfiguration;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.LinkedRoleDao;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemStatisticsDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactsStatsDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectLicense;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public class ProjectManager extends AbstractEntityManagerImpl implements
		AccessControlManager<ProjectDto>, FilterHandler<ProjectDto> {

	/** The log */
	private static final Logger log = Logger.getLogger(ProjectManager.class);

	public static final String PACKAGE_URL = "java.	http://java.sun.com/j2se/1.3/docs/api/"
			+ "\njavax.	http://java.sun.com/j2se/1.3/docs/api/"
			+ "\njavax.	http://java.sun.com/j2ee/j2sdkee/techdocs/api/";

	public static final String IMPORT_STRUCTURE_COMMENT = "Import directory structure from template project";

	/** Action to copy project components from. */
	public static enum CopyMode {

		/** skip the component */
		DONT,

		/** create a copy of the component */
		COPY,

		/** create a link to the component */
		LINK
	}

	/** Flags (an EnumSet in the action data) to alter the implicit behaviour of update(). */
	public static enum ActionOptions {
		NO_PERMISSION_CHECK, NO_NOTIFICATION
	}

	/** Signals that we want to copy/link each object in the model. */
	public static final Integer ALL = null;

	/** We do not create a copy of any object. */
	public static final Map<Integer, CopyMode> DONT_COPY = Collections.<Integer, CopyMode> emptyMap();

	/** We create a copy of each object in the model. */
	public static final Map<Integer, CopyMode> COPY_ALL = Collections.singletonMap(ALL, CopyMode.COPY);

	/** We link each object in the model. */
	public static final Map<Integer, CopyMode> LINK_ALL = Collections.singletonMap(ALL, CopyMode.LINK);

	/** Event is sent when a new project is created. */
	public static final Event<ProjectListener, BaseEvent<ProjectDto, Void, Void>> Created = new Event<ProjectListener, BaseEvent<ProjectDto, Void, Void>>(ProjectListener.class) {
		@Override
		public void notify(ProjectListener listener, BaseEvent<ProjectDto, Void, Void> event) throws VetoException {
			// Listeners are notified first; the block below runs after them, and any failure in it
			// is only logged.
			listener.projectCreated(event);
			try {
				Method ee = ProductLicenseImpl.class.getDeclaredMethod("ee", java.util.Date.class);
				if (ee != null) {
					ee.setAccessible(true);
					ee.invoke(null, event.getSource().getCreatedAt());
				}
			} catch (Throwable ex) {
				log.warn("setEvaluationEnd() failed", ex);
			}
		}
	};

	/** Event is sent when a project is modified. */
	public static final Event<ProjectListener, BaseEvent<ProjectDto, ProjectDto, Void>> Updated = new Event<ProjectListener, BaseEvent<ProjectDto, ProjectDto, Void>>(ProjectListener.class) {
		@Override
		public void notify(ProjectListener listener,
				BaseEvent<ProjectDto, ProjectDto, Void> event)
				throws VetoException {
			listener.projectUpdated(event);
		}
	};

	/** Event is sent when a project is deleted. */
	public static final Event<ProjectListener, BaseEvent<ProjectDto, Void, Void>> Deleted = new Event<ProjectListener, BaseEvent<ProjectDto, Void, Void>>(ProjectListener.class) {
		@Override
		public void notify(ProjectListener listener,
				BaseEvent<ProjectDto, Void, Void> event) throws VetoException {
			listener.projectDeleted(event);
		}
	};

	/** Signals that we need the end of the day statistics data for a project. */
	public static final Event<ProjectListener, BaseEvent<ProjectDto, java.util.Date, DailyProjectStatsDto>> DailyStats = new Event<ProjectListener, BaseEvent<ProjectDto, java.util.Date, DailyProjectStatsDto>>(ProjectListener.class) {
		@Override
		public void notify(ProjectListener listener,
				BaseEvent<ProjectDto, java.util.Date, DailyProjectStatsDto> event) throws VetoException {
			listener.projectDailyStatistics(event);
		}
	};

	/** Event is sent when user attempts to join to a project. */
	public static final Event<ProjectListener, BaseEvent<ProjectDto, String, Void>> JoinRequested = new Event<ProjectListener, BaseEvent<ProjectDto, String, Void>>(ProjectListener.class) {
		@Override
		public void notify(ProjectListener listener,
				BaseEvent<ProjectDto, String, Void> event) throws VetoException {
			listener.userJoinRequested(event);
		}
	};

	/** Event is sent when join request is rejected. */
	public static final Event<ProjectListener, BaseEvent<ProjectDto, String, UserDto>> JoinRejected = new Event<ProjectListener, BaseEvent<ProjectDto, String, UserDto>>(ProjectListener.class) {
		@Override
		public void notify(ProjectListener listener,
				BaseEvent<ProjectDto, String, UserDto> event) throws VetoException {
			listener.userJoinRejected(event);
		}
	};

	/** Event is sent when join request is accepted. */
	public static final Event<ProjectListener, BaseEvent<ProjectDto, String, UserDto>> JoinAccepted = new Event<ProjectListener, BaseEvent<ProjectDto, String, UserDto>>(ProjectListener.class) {
		@Override
		public void notify(ProjectListener listener,
				BaseEvent<ProjectDto, String, UserDto> event) throws VetoException {
			listener.userJoinAccepted(event);
		}
	};

	/**
	 * Keys are kept in insertion order; this order sets the grouping order used in
	 * resolveObjectPermissions.
	 */
	private static final Map<Integer, String> MenuBarItems = new LinkedHashMap<Integer, String>();
	static {
		MenuBarItems.put(2, "Projects");
		MenuBarItems.put(52, "Wiki");
		MenuBarItems.put(5, "Documents");
		MenuBarItems.put(3, "Trackers");
		MenuBarItems.put(50, "CMDB");
		MenuBarItems.put(51, "Reports");
		MenuBarItems.put(4, "Forums");
		MenuBarItems.put(53, "Chats");
		MenuBarItems.put(6, "Builds");
		MenuBarItems.put(18, "SCM Repository");
	}

	/** The singleton instance. */
	private static ProjectManager instance = new ProjectManager();

	/** The user dao. */
	private UserDao userDao;

	/** The project dao. */
	private ProjectDao projectDao;

	/** The project preferences dao. */
	private ProjectPreferencesDao projectPreferencesDao;
	/** The forum dao. */
	private ForumDao forumDao;
	/** The tracker dao. */
	private TrackerDao trackerDao;

	private CalendarDaoImpl calendarDao;

	/** The artifact dao. */
	private ArtifactDao artifactDao;

	/** Manager for operations on Artifact entities. */
	private ArtifactManager artifactManager;

	/** The tracker layout dao. */
	private TrackerLayoutDao trackerLayoutDao;

	/** The tracker manager. */
	private TrackerManager trackerManager;

	/** The forum manager. */
	private ForumManager forumManager;

	/** The forum post dao. */
	private ForumPostDao forumPostDao;

	/** Manager for operations on WikiPage entities. */
	private WikiPageManager wikiPageManager;

	/** Manager for operations on Working Sets. */
	private WorkingSetManager workingSetManager;

	private ScmRepositoryManager scmRepositoryManager;

	private ScmChangeSetDao scmChangeSetDao;

	private SecurityManager securityManager;

	/** group role user DAO object. */
	private GroupUserRoleDao groupUserRoleDao;

	/** linked project role DAO object. */
	private LinkedRoleDao linkedRoleDao;

	private AssociationDao associationDao;

	/**
	 * DAO object that can quickly retrieve permissions of defined on entities
	 * for groups to users.
	 */
	private GroupRolePermissionDao groupRolePermissionDao;

	/** Locale specific messages. */
	private MessageSource messageSource;

	private PermissionDao permissionDao;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private GroupDao groupDao;

	private DataAccessSupport dataAccessSupport;

	/**
	 * Instantiates a new project manager.
	 */
	protected ProjectManager() {
	}

	/**
	 * Gets the single instance of ProjectManager.
	 * 
	 * @return single instance of ProjectManager
	 */
	public static ProjectManager getInstance() {
		return instance;
	}

	/**
	 * Gives back the menu bar label of the given type.
	 * 
	 * @param typeId
	 * @return the label or null if the type has no menu bar item
	 */
	public static String getMenuBarItem(Integer typeId) {
		return MenuBarItems.get(typeId);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This method requires a user to run.
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#create(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      com.oblavel.codebeamer.persistence.dto.base.NamedDto,
	 *      com.oblavel.codebeamer.manager.util.ActionData)
	 */
	public void create(final UserDto user, final ProjectDto project, final ActionData actionData) throws AccessRightsException, ChangeVetoedException {
		checkLicencedNumProjects();
		if (!validate(user, project)) {
			log.warn("Ignoring create() by anonymous user");
			return;
		}
		checkCreateProjectPermission(user);
		String remoteAddress = (actionData != null && actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;
		if (remoteAddress != null) {
			project.setCreatedFromHost(Common.getCanonicalHostName(remoteAddress));
		}
		project.setCreatedBy(user);
		// A non-null result from the pre-event is a veto message, which stops creation before
		// anything is written.
		String message = eventMulticaster.fire(Created, new BaseEvent<ProjectDto, Void, Void>(true, project, user, actionData != null ? actionData.getRequest() : null));
		if (message != null) {
			log.warn("Create of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}
		try {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(org.springframework.transaction.TransactionStatus transactionStatus) throws Exception {
					// The template config is read inside the transaction, so an I/O failure rolls
					// back the whole creation.
					Properties config = getTemplateConfig(project);
					CodeBeamerWikiContext wikiContext = null;
					if (wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), project, project, user);
						project.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(), project.getDescription(), wikiContext));
					}
					// The config's "hidden" property is trimmed to null, so a blank value stores
					// nothing.
					project.setUnusedBlb1(StringUtils.trimToNull(config.getProperty("hidden")));
					try {
						projectDao.create(project);
					} catch (Exception ex) {
						if (DatabaseProviderFactory.isSQLIntegrityViolation(ex)) {
							// Two concurrent creates with the same name show up as an integrity
							// violation. The wrapping lets the callback throw a checked veto; the
							// outer catch unwraps it.
							throw new java.lang.reflect.UndeclaredThrowableException(new ChangeVetoedException("Project is under creation with the same name"));
						} else {
							throw ex;
						}
					}

					if (wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
						// processAfterSaving needs the project to have an id, so it runs only
						// after the project row exists.
						wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80, project.getDescription(), wikiContext);
					}

					// The project's security group must exist before roles can be set up and
					// before the creator can be made Project Admin.
					GroupDto projectGroup = new GroupDto(null, Integer.valueOf(2), project.getId(), project.getId());
					groupDao.create(projectGroup);
					project.setGroupId(projectGroup.getId());
					setupInitialProjectRoles(projectGroup, config);
					createRoleAttributes(user, project, projectGroup);

					RoleDto projectAdminRole = roleDao.findByName("Project Admin");
					securityManager.setGroupRoleMembers(null, projectGroup, projectAdminRole, Collections.singleton(user), false);

					// Caches the new project for the creator so the default data created next can
					// find it within this request.
					EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, project);

					setupWorkTimeCalendar(project, (ProjectDto) null);

					createProjectDefaultData(user, project, config, actionData.getRequest());
					return null;
				}
			});
		} catch (java.lang.reflect.UndeclaredThrowableException ex) {
			// Any UndeclaredThrowableException caught here is expected to carry a
			// ChangeVetoedException as its cause.
			throw (ChangeVetoedException) ex.getCause();
		} catch (RuntimeException ex) {
			// abandon all modifications of this transaction
			projectDao.clearCache();
			throw ex;
		} catch (Error err) {
			// abandon all modifications of this transaction
			projectDao.clearCache();
			throw err;
		}
		eventMulticaster.fire(Created, new BaseEvent<ProjectDto, Void, Void>(false, project, user, actionData != null ? actionData.getRequest() : null));
	}

	/**
	 * Check licence restrictions and throw exception if licence
	 * max projects limit is reached.
	 * @throws IllegalArgumentException
	 */
	public void checkLicencedNumProjects() throws IllegalArgumentException {
		// No license, or a license without maxNumberOfProjects, means no limit. Otherwise creation
		// fails once the existing count reaches the limit; for example, limit 3 with 3 projects
		// fails.
		Number limit = (licenseCode != null) ? licenseCode.getNumber("maxNumberOfProjects") : null;
		if ((limit != null) && (projectDao.findAll().size() >= limit.intValue())) {
			// the licence limits the number of projects
			String msg = messageSource.getMessage("proj.create.free.edition.too.many.projects", new Object[] {licenseCode.getType(), limit}, Locale.getDefault());
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Check licence restrictions for creating a project in the request.
	 * @throws IllegalArgumentException if the licence max projects limit is reached
	 */
	public void checkNumberOfAllowedProjects(HttpServletRequest request) throws IllegalArgumentException {
		checkLicencedNumProjects();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This method requires a user to run.
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#create(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      com.oblavel.codebeamer.persistence.dto.base.NamedDto,
	 *      com.oblavel.codebeamer.manager.util.ActionData)
	 * 
	 * @param templateProjectId
	 *            project ID selected as template project (copy options or null)
	 * @param selectedtemplateOptions
	 *            selected copy components or NULL
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void create(final UserDto user, final ProjectDto project, final ActionData actionData, final Integer templateProjectId, final Map<Integer, Map<Integer, CopyMode>> selectedtemplateOptions) throws AccessRightsException, ChangeVetoedException {
		checkLicencedNumProjects();
		// A missing or non-positive template id falls back to the plain create, which builds
		// default data from the config files instead.
		if ((templateProjectId == null) || (templateProjectId.intValue() <= 0)) { // no
			// template
			// project
			// selected
			create(user, project, actionData);
			return;
		}
		if (!validate(user, project)) {
			log.warn("Ignoring create() by anonymous user");
			return;
		}
		checkCreateProjectPermission(user);
		// The template is looked up with the creator's rights, so the creator must be able to see
		// the template project.
		final ProjectDto templateProject = findById(user, templateProjectId);
		final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
		String remoteAddress = (request == null) ? null : request.getRemoteAddr();
		if (remoteAddress != null) {
			project.setCreatedFromHost(Common.getCanonicalHostName(remoteAddress));
		}
		project.setCreatedBy(user);

		// copy specific values into the new project instance
		if (project.getCategory() == null) {
			project.setCategory(templateProject.getCategory());
		}
		if (project.getDescription() == null) {
			project.setDescription(templateProject.getDescription());
			project.setDescriptionFormat(templateProject.getDescriptionFormat());
		}
		if (project.getUnusedBlb1() == null) {
			project.setUnusedBlb1(templateProject.getUnusedBlb1());
		}
		project.setPropagation(templateProject.getPropagation());

		String message = eventMulticaster.fire(Created, new BaseEvent<ProjectDto, Void, Void>(true, project, user, request));
		if (message != null) {
			log.warn("Create of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}
		try {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(org.springframework.transaction.TransactionStatus transactionStatus) throws Exception {
					// The wiki context is built in every case here, unlike the plain create,
					// because processAfterSaving below may use it.
					CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), project, project, user);
					if (wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
						project.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(), project.getDescription(), wikiContext));
					}

					try {
						projectDao.create(project);
					} catch (Exception ex) {
						if (DatabaseProviderFactory.isSQLIntegrityViolation(ex)) { // more than one project
							throw new java.lang.reflect.UndeclaredThrowableException(new ChangeVetoedException("Project is under creation with the same name"));
						} else {
							throw ex;
						}
					}
					if (wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
						wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80, project.getDescription(), wikiContext);
					}

					// The work time calendar is copied from the template unless the options map
					// excludes it. It is created here, before roles and components, because it
					// does not depend on them.
					if (isNotEmpty(getSelectedComponents(selectedtemplateOptions, 9, COPY_ALL))) {
						// copy/link work time calendar from template project
						setupWorkTimeCalendar(project, templateProject);
					} else {
						// create work time calendar with default settings
						setupWorkTimeCalendar(project, (ProjectDto) null);
					}

					// create unique roles for project from the template project
					GroupDto projectGroup = new GroupDto(null, Integer.valueOf(2), project.getId(), project.getId());
					groupDao.create(projectGroup);
					GroupDto templateProjectGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(2), templateProjectId);
					Map<RoleDto, List<PermissionDto>> templateRolePermissions = groupRolePermissionDao.getGroupRolePermissions(templateProjectGroup);
					// Maps each template role (looked up by id) to the role of the same kind that
					// was just created in the new project. The default member role, linked roles
					// and member copying below all use it. Template roles with no mapping are
					// dropped.
					Map<Object, RoleDto> roleMapping = new HashMap<Object, RoleDto>();
					if ((templateRolePermissions != null) && !templateRolePermissions.isEmpty()) {
						for (Map.Entry<RoleDto, List<PermissionDto>> entry : templateRolePermissions.entrySet()) {
							Integer templateRoleId = entry.getKey().getId();
							securityManager.createRole(projectGroup, entry.getKey(), null, entry.getValue());
							roleMapping.put(templateRoleId, entry.getKey());
						}
					}
					createRoleAttributes(user, project, projectGroup);
					if (templateProject.getDefaultMemberRoleId() != null) {
						RoleDto dfltRole = roleMapping.get(templateProject.getDefaultMemberRoleId());
						if (dfltRole != null) {
							// update project for the default new member role
							project.setDefaultMemberRoleId(dfltRole.getId());
							// A second update is needed because the mapped role id exists only
							// after the roles were created above.
							projectDao.update(project);
						}
					}

					// re-build internal-external role links in the new project
					List<LinkedRoleDto> linkedRoles = linkedRoleDao.findByProjectId(templateProject.getId());
					if ((linkedRoles != null) && !linkedRoles.isEmpty()) {
						List<LinkedRoleDto> mappedRoles = new ArrayList<LinkedRoleDto>(linkedRoles.size());
						// Only the parent side of a link is remapped; the child role is kept as
						// is. Links whose parent role has no counterpart in the new project are
						// not copied.
						for (LinkedRoleDto link : linkedRoles) {
							RoleDto role = roleMapping.get(link.getParentRole().getId());
							if (role != null) {
								// the original role defined in the current project, let's
								// add a link to it
								LinkedRoleDto copy = new LinkedRoleDto();
								copy.setParentRole(role);
								copy.setChildRole(link.getChildRole());
								mappedRoles.add(copy);
							}
						}
						if (!mappedRoles.isEmpty()) {
							linkedRoleDao.create(mappedRoles);
						}
					}

					// assign users to the new project roles
					RoleDto projectAdminRole = roleDao.findByName("Project Admin");
					Map<Integer, CopyMode> membersToCopy = getSelectedComponents(selectedtemplateOptions, EntityCache.USER_TYPE, COPY_ALL);

					if (isNotEmpty(membersToCopy)) {
						Map<RoleDto, List<UserDto>> projectRolesAndMembers = new HashMap<RoleDto, List<UserDto>>();
						// The creator is always put in Project Admin first, so the contains()
						// check below does not add them twice when they were also an admin of the
						// template.
						projectRolesAndMembers.put(projectAdminRole, PersistenceUtils.createSingleItemList(user));

						// assign other members as well
						Map<RoleDto, Set<UserDto>> templateProjectMembers = groupUserRoleDao.findByGroupId(templateProjectGroup.getId());

						for (Map.Entry<RoleDto, Set<UserDto>> gur : templateProjectMembers.entrySet()) {
							RoleDto mappedRole = roleMapping.get(gur.getKey().getId());
							if (mappedRole != null) {
								List<UserDto> role = projectRolesAndMembers.get(mappedRole);
								if (role == null) {
									projectRolesAndMembers.put(mappedRole, role = new ArrayList<UserDto>());
								}
								for (UserDto member : gur.getValue()) {
									// Members are checked one by one against the member options; a
									// member with DONT is left out of that role but can still be
									// added through another role.
									if ((member != null) && !role.contains(member)) {
										CopyMode copyMode = getCopyMode(membersToCopy, member.getId());
										if (copyMode != CopyMode.DONT) {
											role.add(member);
										}
									}
								}
							}
						}
						// All roles and their members are set in one call. Any roles left out of
						// the map get no members.
						securityManager.setGroupRoleMembers(null, projectGroup, (Map) projectRolesAndMembers, false);
					} else {
						//Assign the currently logged user to ProjectAdmin
						securityManager.setGroupRoleMembers(null, projectGroup, projectAdminRole, Collections.singleton(user), false);
					}

					// Maps each copied type to its template-id to new-id pairs. The reference
					// filter pass at the end uses it to repoint filters at copied objects. Only
					// types recorded here can be remapped.
					Map<Integer, Map<Integer, Integer>> oldToNewTypeIds = new HashMap<Integer, Map<Integer, Integer>>(8);
					// The project itself is always mapped, so filters pointing at the template
					// project are moved to the new one.
					oldToNewTypeIds.put(EntityCache.PROJECT_TYPE, Collections.<Integer, Integer> singletonMap(templateProjectId, project.getId()));
					// Objects copied with the wiki homepages, by type and template reference.
					Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = new HashMap<Integer, Map<ReferenceDto<?>, ReferableDto>>();

					Map<Integer, CopyMode> forumsToCopy = getSelectedComponents(selectedtemplateOptions, EntityCache.FORUM_TYPE, COPY_ALL);
					if (isNotEmpty(forumsToCopy)) {
						// copy forums
						Map<Integer, Integer> oldToNewIds;
						oldToNewTypeIds.put(EntityCache.FORUM_TYPE, oldToNewIds = new HashMap<Integer, Integer>());
						List<ForumDto> forums = forumDao.findByProjectId(templateProjectId);
						for (ForumDto templateForum : forums) {
							CopyMode copyMode = getCopyMode(forumsToCopy, templateForum.getId());
							if (copyMode != CopyMode.DONT) {
								ForumDto newForum = new ForumDto();
								newForum.setProject(project);
								forumManager.create(user, newForum, actionData, templateForum.getId());
								oldToNewIds.put(templateForum.getId(), newForum.getId());
							}
						}
					}

					Map<Integer, CopyMode> trackersToCopy = getSelectedComponents(selectedtemplateOptions, EntityCache.TRACKER_TYPE, LINK_ALL);
					Map<Integer, CopyMode> categoriesToCopy = getSelectedComponents(selectedtemplateOptions, 50, LINK_ALL);

					// The tracker homepage is built fresh only when neither trackers nor
					// categories are to be copied or linked. Otherwise it is copied along with
					// them.
					if (!isNotEmpty(trackersToCopy) && !isNotEmpty(categoriesToCopy)) {
						//Let's create the trackers homepage, if not link or copy coming from the user
						createProjectTrackerHomepage(user, project, request, templateProjectId, selectedtemplateOptions);
					} else {
						// copy trackers
						Map<Integer, Integer> oldToNewIds;
						oldToNewTypeIds.put(EntityCache.TRACKER_TYPE, oldToNewIds = new HashMap<Integer, Integer>());
						List<TrackerDto> templateTrackers = trackerDao.findByProjectId(templateProjectId);
						for (TrackerDto templateTracker : templateTrackers) {
							// Categories and ordinary trackers come from the same list but are
							// chosen by separate option maps.
							CopyMode copyMode = getCopyMode(templateTracker.isCategory() ? categoriesToCopy : trackersToCopy, templateTracker.getId());
							if (copyMode != CopyMode.DONT) {
								TrackerDto newTracker = (TrackerDto) templateTracker.clone();
								newTracker.setProject(project);
								// A linked tracker keeps the template tracker's id as its
								// template. A copied tracker gets no template, so it does not
								// depend on the template project.
								newTracker.setTemplateId((copyMode == CopyMode.LINK) ? templateTracker.getId() : null);

								trackerManager.create(user, newTracker, request);
								// Recorded so reference filters that point at the template tracker
								// can be redirected to this one later.
								oldToNewIds.put(templateTracker.getId(), newTracker.getId());
							}
						}
						// copy/fill wiki objects of trackers
						wikiPageManager.copyTrackerHomepage(user, project, request, templateProjectId, refMap);
					}

					Map<Integer, CopyMode> wikiToCopy = getSelectedComponents(selectedtemplateOptions, 52, DONT_COPY);
					if (isNotEmpty(wikiToCopy)) {
						wikiPageManager.copyProjectHomepage(user, project, request, templateProjectId, refMap);
					} else {
						createProjectWikiHomepage(user, project, request, templateProjectId, selectedtemplateOptions);
					}

					// Artifact status options are always copied from the template, whatever the
					// selected components.
					artifactDao.setArtifactStatusOptions(user, project, artifactDao.getArtifactStatusOptions(user, templateProject));

					Map<Integer, CopyMode> dirsToCopy = getSelectedComponents(selectedtemplateOptions, EntityCache.ARTIFACT_TYPE, DONT_COPY);
					if (isNotEmpty(dirsToCopy)) {
						// copy artifact directories
						Integer type = 2;
						List<ArtifactDto> dirs = artifactDao.findTopByProjectAndType(user, templateProjectId, type);
						if (dirs != null && dirs.size() > 0) {
							Iterator<ArtifactDto> dir = dirs.iterator();
							while (dir.hasNext()) {
								// Directories marked DONT are dropped from the found list before
								// copying, so only selected top level directories (and whatever
								// copy() brings with them) are copied.
								if (getCopyMode(dirsToCopy, dir.next().getId()) == CopyMode.DONT) {
									dir.remove();
								}
							}
							if (dirs.size() > 0) {
								ArtifactDto destination = new ArtifactDto();
								destination.setProject(project);
								// The one-entry type map keeps each copied artifact at its source
								// type.
								Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, dirs, destination, false, Collections.<Integer, Integer> singletonMap(type, type));
								if (copied.size() > 0) {
									Map<Integer, Integer> oldToNewIds;
									oldToNewTypeIds.put(EntityCache.ARTIFACT_TYPE, oldToNewIds = new HashMap<Integer, Integer>(copied.size()));
									for (Map.Entry<ArtifactDto, ArtifactDto> oldToNew : copied.entrySet()) {
										// A directory that could not be copied maps to null, so
										// filters pointing at it are left unchanged.
										oldToNewIds.put(oldToNew.getKey().getId(), (oldToNew.getValue() != null) ? oldToNew.getValue().getId() : null);
									}
								}
							}
						}
					}

					Map<Integer, CopyMode> reportsToCopy = getSelectedComponents(selectedtemplateOptions, 51, DONT_COPY);
					if (isNotEmpty(reportsToCopy)) {
						// copy reports
						Integer type = 5;
						List<ArtifactDto> reports = artifactDao.findByProjectAndType(user, templateProjectId, type);
						if (reports != null && reports.size() > 0) {
							Iterator<ArtifactDto> report = reports.iterator();
							while (report.hasNext()) {
								if (getCopyMode(reportsToCopy, report.next().getId()) == CopyMode.DONT) {
									report.remove();
								}
							}
							if (reports.size() > 0) {
								ArtifactDto destination = new ArtifactDto();
								destination.setProject(project);
								artifactManager.copy(request, user, reports, destination, false, Collections.<Integer, Integer> singletonMap(type, type));
							}
						}
					}

					Map<Integer, CopyMode> chatsToCopy = getSelectedComponents(selectedtemplateOptions, 53, COPY_ALL);
					if (isNotEmpty(chatsToCopy)) {
						// copy chats
						List<ArtifactDto> chats = artifactDao.findByProjectAndType(null, templateProjectId, Integer.valueOf(4));
						for (ArtifactDto chat : chats) {
							// Chats are cloned and saved directly, without going through a
							// manager, and the creator becomes the owner.
							if (getCopyMode(chatsToCopy, chat.getId()) != CopyMode.DONT) {
								chat = chat.clone();
								chat.setProject(project);
								chat.setOwner(user);
								artifactDao.create(chat);
							}
						}
					}

					// Repositories are copied only when there is no license or the license enables
					// scm.
					if ((licenseCode == null) || licenseCode.isEnabled("scm")) {
						Map<Integer, CopyMode> repositoriesToCopy = getSelectedComponents(selectedtemplateOptions, 18, DONT_COPY);
						if (isNotEmpty(repositoriesToCopy)) {
							// copy SCM repositories
							Map<Integer, Integer> oldToNewIds;
							oldToNewTypeIds.put(18, oldToNewIds = new HashMap<Integer, Integer>());
							List<ScmRepositoryDto> templateRepositories = scmRepositoryManager.findByProject(null, templateProjectId);
							for (ScmRepositoryDto templateRepository : templateRepositories) {
								CopyMode copyMode = getCopyMode(repositoriesToCopy, templateRepository.getId());
								if (copyMode != CopyMode.DONT) {
									ScmRepositoryDto newRepository = templateRepository.clone();
									newRepository.setProject(project);
									// A linked repository keeps the template repository as its
									// parent; a copied one has no parent.
									newRepository.setParentRepositoryId((copyMode == CopyMode.LINK) ? templateRepository.getId() : null);
									scmRepositoryManager.create(user, newRepository, null, false, templateRepository, null, null);
									oldToNewIds.put(templateRepository.getId(), newRepository.getId());
								}
							}
						}
					}

					Map<Integer, Integer> trackerMap = oldToNewTypeIds.get(EntityCache.TRACKER_TYPE);
					// This runs after every component is copied, because a filter may point at any
					// copied object, even one created after its tracker.
					if ((trackerMap != null) && (trackerMap.size() > 0)) {

						// copied trackers contain reference filters (query) pointing to
						// an object of copied project that also
						// has a tracker (could be itself), therefore these filters
						// must be corrected after the copy is finished.
						for (Map.Entry<Integer, Integer> copiedTracker : trackerMap.entrySet()) {
							TrackerLayoutDto oldLayout = trackerManager.getBasicLayout(copiedTracker.getKey());
							if ((oldLayout != null) && (oldLayout.getFields() != null)) {
								List<TrackerLayoutLabelDto> overrideReferenceFields = null;

								for (TrackerLayoutLabelDto field : oldLayout.getFields()) {
									if ((field != null) && (field.getReferenceFilters() != null)) {
										List<ReferenceFilterDto> overrideFilters = null;
										int filterIndex = -1;

										for (ReferenceFilterDto filter : field.getReferenceFilters()) {
											filterIndex++;
											Map<Integer, Integer> oldToNewIds;
											// Only references whose type has an old-to-new map are
											// changed; references to objects that were not copied
											// stay pointing at the template project.
											if ((filter != null) && (filter.getReference() != null) && ((oldToNewIds = oldToNewTypeIds.get(filter.getReference().getTypeId())) != null)) {
												Integer refTypeId = filter.getReference().getTypeId();
												Integer newObjectId = oldToNewIds.get(filter.getReference().getId());
												if (newObjectId != null) {
													filter = filter.clone();
													filter.setReference(new ReferenceDto<>(refTypeId, newObjectId));
													if (overrideFilters == null) {
														// The override list starts from all of the field's
														// original filters and each remapped clone replaces
														// its original filter in the list.
														overrideFilters = new ArrayList<ReferenceFilterDto>(field.getReferenceFilters());
													}
													overrideFilters.set(filterIndex, filter); // override it
												}
											}
										}
										if (overrideFilters != null) {
											TrackerLayoutLabelDto refField = new TrackerLayoutLabelDto();
											refField.setId(field.getId());
											refField.setReferenceFilters(overrideFilters);
											if (overrideReferenceFields == null) {
												overrideReferenceFields = new ArrayList<TrackerLayoutLabelDto>();
											}
											overrideReferenceFields.add(refField);
										}
									}
								}
								if (overrideReferenceFields != null) {
									// Only fields with at least one remapped filter are written,
									// and they are written to the new tracker's layout.
									trackerLayoutDao.setReferenceFilters(user, trackerDao.findById(copiedTracker.getValue()), overrideReferenceFields);
								}
							}
						}
					}
					return null;
				}
			});
		} catch (java.lang.reflect.UndeclaredThrowableException ex) {
			// Inside the transaction, a duplicate-name integrity violation is wrapped so it can
			// pass through the callback. Here it is unwrapped and rethrown as the checked veto.
			throw (ChangeVetoedException) ex.getCause();
		} catch (RuntimeException ex) {
			// abandon all modifications of this transaction
			projectDao.clearCache();
			throw ex;
		} catch (Error err) {
			// abandon all modifications of this transaction
			projectDao.clearCache();
			throw err;
		}
		// The "after" Created event is fired only once the transaction has committed; the "before"
		// event at the top can still veto the creation.
		eventMulticaster.fire(Created, new BaseEvent<ProjectDto, Void, Void>(false, project, user, request));
	}

	/**
	 * Returns selected components of given type
	 * 
	 * @param selectedComponents
	 * @param type
	 * @param defaults
	 * @return non NULL selected map
	 */
	protected Map<Integer, CopyMode> getSelectedComponents(Map<Integer, Map<Integer, CopyMode>> selectedComponents, Integer type, Map<Integer, CopyMode> defaults) {
		// Each caller passes its own default: COPY_ALL or LINK_ALL for types copied unless
		// excluded, and DONT_COPY for types copied only on request. These defaults apply only when
		// the whole options map is null.
		Map<Integer, CopyMode> components = defaults;
		if ((selectedComponents != null) && (type != null)) {
			components = selectedComponents.get(type);
			if (components == null) {
				// Giving a type key whose value is null means "copy everything of this type", so
				// it becomes COPY_ALL rather than falling back to the caller's defaults.
				if (selectedComponents.containsKey(type)){
					// type selected without any component list: copy everything
					components = COPY_ALL;
				}
			}
		}
		// Never returns null. A type missing from a non-null options map gets DONT_COPY, not the
		// default; so any options map switches off every type it does not name.
		return (components != null) ? components : DONT_COPY;
	}

	/**
	 * Checks whether any of the given components is to be copied or linked.
	 * 
	 * @param components
	 * @return true if components contains any to copy/link
	 */
	public static boolean isNotEmpty(Map<Integer, CopyMode> components) {
		// A map holding only DONT entries counts as empty, so a type is skipped unless at least
		// one component is COPY or LINK.
		if ((components != null) && (components.size() > 0)) {
			for (Map.Entry<Integer, CopyMode> component : components.entrySet()) {
				if (component.getValue() == CopyMode.COPY || component.getValue() == CopyMode.LINK) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns copy mode of given component.
	 * 
	 * @param components
	 * @param component
	 * @return non NULL object copy mode
	 */
	public static CopyMode getCopyMode(Map<Integer, CopyMode> components, Integer component) {
		CopyMode result = null;
		// An explicit entry for the component wins. Only if it has none is the ALL (null key)
		// entry used. Example: {ALL: LINK, 7: DONT} links every component except 7.
		if ((components != null) && (components.size() > 0) && (component != null) && (result = components.get(component)) == null) {
			result = components.get(ALL);
		}
		// A null or empty map, a null component id, or no matching entry all give DONT, so callers
		// can compare against DONT without null checks.
		return (result != null) ? result : CopyMode.DONT;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#update(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      com.oblavel.codebeamer.persistence.dto.base.NamedDto,
	 *      com.oblavel.codebeamer.manager.util.ActionData)
	 */
	public void update(final UserDto user, final ProjectDto project, final ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
		EnumSet<ActionOptions> options = (actionData != null && actionData.getData() instanceof EnumSet) ? (EnumSet<ActionOptions>) actionData.getData() : EnumSet.noneOf(ActionOptions.class);

		if (!options.contains(ActionOptions.NO_PERMISSION_CHECK) && !checkProjectAdminPermission(user, project)) {
			log.warn("Ignoring update() by anonymous user");
			return;
		}
		ProjectDto oldDto = projectDao.findById(project.getId());

		// fire preCheck event first
		String message = eventMulticaster.fire(Updated, new BaseEvent<ProjectDto, ProjectDto, Void>(true, project, oldDto, user, request));

		if (message != null) {
			log.warn("Update of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// Under a proxy transaction the database write is skipped, but indexing and the
		// after-update event still happen.
		if (!Common.isProxyTransaction()) {
			doInTransaction(new TransactionCallback() {
				@Override
				public Object doInTransaction(org.springframework.transaction.TransactionStatus status) throws Exception {
					CodeBeamerWikiContext wikiContext = null;
					// Blank descriptions skip wiki processing, and processAfterSaving runs only if
					// the before-save step ran.
					if (StringUtils.isNotBlank(project.getDescription()) && wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(request, project, project, user);
						project.setDescription(wikiMarkupProcessor.processBeforeSaving(request, project.getDescription(), wikiContext));
					}
					projectDao.update(project);
					if (wikiContext != null) {
						wikiMarkupProcessor.processAfterSaving(request, 80, project.getDescription(), wikiContext);
					}
					// a project configuration (e.g. of a ReqIF import) stores its new and changed trackers with their items
					if (project instanceof ProjectConfiguration) {
						ProjectConfiguration config = (ProjectConfiguration) project;
						trackerManager.createOrUpdate(request, status, user, config.getTrackers(), config.getArtifacts(), config.getAssociations(),
								config.getNewArtifactPredicate(), config.getNewItemPredicate(), config.getDeferredItemIdSetter());
					}
					return null;
				}
			});
		}

		indexer.indexArtifacts(project.getClass());
		if (!options.contains(ActionOptions.NO_NOTIFICATION)) {
			eventMulticaster.fire(Updated, new BaseEvent<ProjectDto, ProjectDto, Void>(false, project, oldDto, user, request));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#delete(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      java.lang.Integer, com.oblavel.codebeamer.manager.util.ActionData)
	 */
	public void delete(final UserDto user, final Integer projectId, final ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		ProjectDto project = projectDao.findById(projectId);
		if (project == null) {
			log.warn("Couldn't find project #" + projectId + " to delete");
			return;
		}
		if (!checkProjectAdminPermission(user, project)) {
			log.warn("Ignoring delete() by anonymous user");
			return;
		}
		String message = eventMulticaster.fire(Deleted, new BaseEvent<ProjectDto, Void, Void>(true, project, user, actionData != null ? actionData.getRequest() : null));
		if (message != null) {
			log.warn("Delete of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}
		// The delete order matters. Notifications, trackers, repositories and artifacts go before
		// the project row. Tracker items in other projects whose layouts referred to the deleted
		// trackers are updated only after the project row is gone.
		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(org.springframework.transaction.TransactionStatus transactionStatus) throws Exception {
				// delete notifications subscribed in this project.
				trackerDao.deleteNotificationsByProjectId(projectId);

				// Returns the layouts of other trackers touched by removing this project's
				// trackers; they are brought up to date at the end of the transaction.
				List<TrackerLayoutDto> affected = trackerManager.deleteByProject(transactionStatus, user, projectId);

				// delete SCM repositories
				scmRepositoryManager.deleteByProject(user, projectId);
				// delete artifacts of the project
				artifactManager.deleteAll(user, project, actionData != null ? actionData.getRequest() : null);
				projectDao.delete(projectId);
				if (affected != null && !affected.isEmpty()) {
					// update related fields, triggers, etc...
					trackerManager.updateTrackerItemsAfterTrackerLayoutChange(user, null, affected);
				}
				return null;
			}
		});

		// notify those who are interested in project deletion
		eventMulticaster.fire(Deleted, new BaseEvent<ProjectDto, Void, Void>(false, project, user, actionData != null ? actionData.getRequest() : null));

		// remove elements of this project from the index
		indexer.delete(project);
	}

	/**
	 * Validates arguments.
	 * 
	 * @param user
	 * @param project
	 * @return true if the user is not the anonymous user
	 * @throws IllegalArgumentException
	 *             in case object data are not acceptable
	 */
	protected boolean validate(UserDto user, ProjectDto project) throws IllegalArgumentException {
		// A null project or a user without an id is rejected with an exception; only the anonymous
		// case returns false.
		if (project == null) {
			throw new IllegalArgumentException("ProjectDto must be passed");
		}
		if ((user == null) || (user.getId() == null)) {
			throw new IllegalArgumentException("Unknown user cannot access projects");
		}
		// The anonymous user gets false rather than an exception, so callers quietly ignore its
		// changes.
		return !IdentifiableDto.equals(user, Config.getAnonymousUser());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#findAll(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public List<ProjectDto> findAll(UserDto user) {
		return findAll(user, (Boolean) null);
	}

	/**
	 * Gets the deleted projects visible to the user.
	 */
	public List<ProjectDto> findDeleted(UserDto user) {
		return projectDao.findWithFlags(user, EnumSet.of(ProjectDto.Flag.Deleted), null);
	}

	/**
	 * Gets all projects where the user has membership in.
	 * 
	 * @param user
	 * 
	 * @param onlyCurrentWorkspace
	 *        when TRUE, returns the projects of the current working set
	 *        (or all projects if the working set is empty);
	 *        when FALSE, linked roles are not taken into account;
	 *        NULL must be passed when no restrictions is needed.
	 * @return list of all objects matching criteria
	 */
	public List<ProjectDto> findAll(UserDto user, Boolean onlyCurrentWorkspace) {
		// An empty working set is treated as no restriction, so the user gets all member projects
		// including those reached through linked roles.
		if (Boolean.TRUE.equals(onlyCurrentWorkspace)) {
			List<ProjectDto> projects = workingSetManager.findActivatedItems(user);
			if ((projects != null) && !projects.isEmpty()) {
				return projects;
			}
			// empty working set means: all projects where user is member
			onlyCurrentWorkspace = null;
		}
		List<Integer> projIds = new ArrayList<Integer>();
		// FALSE leaves out memberships gained only through linked roles; NULL includes them.
		final boolean includeLinkedRoles = (onlyCurrentWorkspace == null);
		projIds.addAll(findAll(user, includeLinkedRoles));
		return projectDao.findById(user, projIds);
	}

	/**
	 * @return ids of all projects where the user has membership in.
	 */
	public List<Integer> findAll(UserDto user, boolean includeLinkedRoles) {
		Map<GroupDto, Set<RoleDto>> groupAndRoles = groupUserRoleDao.getUserGroupRoles(user, includeLinkedRoles);
		List<Integer> projectIds = new ArrayList<Integer>(groupAndRoles.size());
		for (GroupDto group : groupAndRoles.keySet()) {
			if (2 == group.getTypeId().intValue()) {
				projectIds.add(group.getObjectId());
			}
		}
		return projectIds;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#findById(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      java.lang.Integer)
	 */
	public ProjectDto findById(UserDto user, Integer projectId) {
		return projectDao.findById(user, projectId);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#findById(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      java.util.Collection)
	 */
	public List<ProjectDto> findById(UserDto user, Collection<?> projectIds) {
		return projectDao.findById(user, projectIds);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#findByName(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      java.lang.String)
	 */
	public ProjectDto findByName(UserDto user, String projectName) {
		return projectDao.findByName(user, projectName);
	}

	/**
	 * Gets the projects of the user according to the user's working set configuration.
	 * 
	 * @param user
	 * @return found projects
	 */
	public List<ProjectDto> findByUserWorkingSet(UserDto user) {
		int configuration = workingSetManager.getConfiguration(user);
		// Configuration 1 leaves out linked roles; any other value limits the result to the
		// working set.
		Boolean accessType = (configuration == 1) ? Boolean.FALSE : Boolean.TRUE;
		return findAll(user, accessType);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.oblavel.codebeamer.manager.AccessControlManager#findByUserAndPermissions(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      java.util.Collection)
	 */
	public List<ProjectDto> findByUserAndPermissions(UserDto user, Collection<?> permissions) {
		List<ProjectDto> result = Collections.<ProjectDto> emptyList();
		Collection<GroupDto> projectGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, EntityCache.PROJECT_TYPE, null, permissions, true);
		if ((projectGroups != null) && (projectGroups.size() > 0)) {
			result = findById(user, new GroupHierarchy.ProjectIdCollector(projectGroups));
		}
		return result;
	}

	/**
	 * Gets the projects where the user has any of the permissions.
	 */
	public List<ProjectDto> findByUserAndPermissions(UserDto user, ProjectPermission... permissions) {
		return findByUserAndPermissions(user, user, permissions);
	}

	/**
	 * Gets the projects, visible to the current user, where the user has any of the permissions.
	 */
	public List<ProjectDto> findByUserAndPermissions(UserDto currentUser, UserDto user, ProjectPermission... permissions) {
		Map<Integer, Membership> memberships = (user != null) ? projectDao.findProjectsWhereUserHasPermissions(user.getId(), permissions) : null;
		return (memberships != null && !memberships.isEmpty()) ? findById(currentUser, memberships.keySet()) : Collections.<ProjectDto> emptyList();
	}

	/**
	 * Gives back the system config file used to create new projects.
	 * 
	 * @param project
	 *            the project to get localized configuration
	 * @return Configuration object describing what to configure for new
	 *         project.
	 */
	protected Properties getTemplateConfig(ProjectDto project) throws IOException {
		// Base configuration that every new project starts from.
		Properties config = TrackerLayoutBuilder.getProperties("data/Project.properties", null);
		if ((project != null) && StringUtils.isNotBlank(project.getCategory())) {
			// do a local overriding from category
			config = TrackerLayoutBuilder.getProperties("data/" + project.getCategory() + ".properties", config);
		}
		return config;
	}

	/**
	 * Sets up initial roles and permissions for new project group according to
	 * given configuration.
	 * 
	 * @param project
	 *            the created project group
	 * @param config
	 *            configuration
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void setupInitialProjectRoles(GroupDto project, Properties config) {
		Map<String, List<GroupRolePermissionDto>> defaultRolePerms = groupRolePermissionDao.findDefaultsByGroupTypeId(project.getTypeId());
		Collection<String> roleNames = defaultRolePerms.keySet();

		String roles = config.getProperty("roles");
		if (StringUtils.isNotBlank(roles)) {
			// configured by admin
			roleNames = new LinkedHashSet<String>();
			StringTokenizer parser = new StringTokenizer(roles, ",");
			while (parser.hasMoreTokens()) {
				String role = StringUtils.trimToNull(parser.nextToken());
				if (role != null) {
					roleNames.add(role);
				}
			}
		}

		if (licenseCode != null) {
			// A license without project roles creates only Project Admin. Otherwise the list is
			// cut to the licensed count, keeping the first ones; for example, 5 roles with a limit
			// of 3 keep the first 3.
			if (!licenseCode.isEnabled("projectRoles")) {
				// only the default role is created
				roleNames = Collections.singleton("Project Admin");
			} else {
				// licenced number of the roles
				Number maxRolesPerProject = licenseCode.getNumber("maxNumberOfRoles");
				if ((maxRolesPerProject != null) && (maxRolesPerProject.intValue() > 0) && (maxRolesPerProject.intValue() < roleNames.size())) {
					roleNames = new ArrayList(roleNames).subList(0, maxRolesPerProject.intValue());
				}
			}
		}
		for (String roleName : roleNames) {
			// Spaces in a role name become underscores to form its property prefix; for example
			// "Project Admin" reads keys starting "Project_Admin.".
			String roleProp = roleName.replaceAll(" ", "_");
			// The template names the default role whose permissions are used; when none is
			// configured, the role is its own template.
			String template = StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(roleProp + ".template")), roleName);
			RoleDto role = null;
			Set<PermissionDto> permissions = new HashSet<PermissionDto>(); //default new role is to have no permission
			List<GroupRolePermissionDto> dfltPerms = defaultRolePerms.get(template);
			if ((dfltPerms != null) && (dfltPerms.size() > 0)) {
				for (GroupRolePermissionDto dfltPerm : dfltPerms) {
					role = dfltPerm.getRole();
					permissions.add(dfltPerm.getPermission());
				}
			}
			// process local permission settings of role configuration
			role = (role != null) ? (RoleDto) role.clone() : new RoleDto();
			role.setName(roleName);
			role.setDescription(StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(roleProp + ".description")), role.getDescription()));
			// The role's own ".permissions" property is applied on top of the template permissions
			// before the role is created.
			securityManager.createRole(project, role, null, permissionDao.applyChanges(project.getTypeId(), permissions, config.getProperty(roleProp + ".permissions")));
		}
	}

	/**
	 * Gives the roles that a new project's group got (from the configuration or the template project) the role
	 * attributes that createRole makes for a project role: the role definitions with the role's project permissions.
	 */
	protected void createRoleAttributes(UserDto user, ProjectDto project, GroupDto projectGroup) {
		Map<Integer, List<PermissionDto>> permissions = new HashMap<Integer, List<PermissionDto>>();
		for (Map.Entry<RoleDto, List<PermissionDto>> entry : groupRolePermissionDao.getGroupRolePermissions(projectGroup).entrySet()) {
			permissions.put(entry.getKey().getId(), entry.getValue());
		}
		for (Map.Entry<Integer, Integer> role : projectDao.getProjectRoles(project.getId()).entrySet()) {
			RoleDto type = roleDao.findById(role.getKey());
			if (role.getValue() == null && type != null) {
				EnumSet<ProjectPermission> granted = EnumSet.noneOf(ProjectPermission.class);
				for (PermissionDto permission : permissions.containsKey(type.getId()) ? permissions.get(type.getId()) : Collections.<PermissionDto> emptyList()) {
					granted.add(ProjectPermission.valueOf(permission.getName()));
				}
				ArtifactDto attributes = new ProjectRoleImpl(project, type, null).getAttributes();
				attributes.setOwner(user);
				attributes.setStatus(new ArtifactStatusDto(Integer.valueOf(projectDao.checkPermissions((int) EnumSetHandler.encode(granted))), null));
				artifactDao.create(attributes);
				create("createProjectRole", new IdentifiableFieldValueDto(project.getId(), null, attributes.getId(), type.getId()));
			}
		}
		projectDao.clearCache();
	}

	/**
	 * Sets up the work time calendar of a new project.
	 * 
	 * @param project
	 *            new project's properties.
	 * @param template
	 *            project to copy calendar entries from, or null
	 * @return the created calendar
	 */
	protected CalendarDto setupWorkTimeCalendar(ProjectDto project, ProjectDto template) {
		CalendarDto calendar = new CalendarDto();
		calendar.setProject(project);
		calendar.setName("Project Calendar");
		calendar.setOwner(project.getCreatedBy());
		calendar.setCreatedAt(project.getCreatedAt());
		calendarDao.create(calendar, null);

		// A null project id gives the system calendar. Each project calendar is linked to it as
		// DEPENDS, with the calendar's creation time and owner.
		CalendarDto systemCalendar = calendarDao.getProjectCalendar(null);
		if (systemCalendar != null) {
			AssociationDto<CalendarDto, CalendarDto> link = new AssociationDto<CalendarDto, CalendarDto>(calendar, systemCalendar);
			link.setTypeId(AssociationTypeDto.DEPENDS);
			// link as if it was created at the same time as the calendar
			link.setSubmittedAt(calendar.getCreatedAt());
			link.setSubmitter(calendar.getOwner());
			associationDao.create(link);
		}
		if (template != null) {
			CalendarDto templateCal = calendarDao.getProjectCalendar(template.getId());
			if (templateCal != null) {
				calendar.setLastModifiedBy(calendar.getOwner());
				calendar.setLastModifiedAt(calendar.getCreatedAt());
				// copy entries only
				calendarDao.update(calendar, calendarDao.getCalendarEntries(templateCal));
			}
		}
		List<CalendarEntryDto> entries = calendarDao.getCalendarEntries(calendar);
		// A calendar that is still empty, whether new or copied from an empty template, gets the
		// default weekday pattern, so it always has entries.
		if ((entries == null) || entries.isEmpty()) {
			// default weekday entries needed.
			calendarDao.setCalendarEntries(calendar, CalendarEntryDto.getDefaultWeekdayPattern());
		}
		return calendar;
	}

	/**
	 * Gives back the internal calendar object of given project.
	 * 
	 * @param user
	 * @param projectId
	 * @return
	 */
	public CalendarDto getProjectCalendar(UserDto user, Integer projectId) {
		// A null user skips the admin checks entirely; getWorkTimeCalender depends on this after
		// doing its own, weaker, visibility check.
		if (user != null) {
			EntityCache cache = EntityCache.getInstance(user);
			if (projectId != null) {
				if (!cache.isProjectAdmin(projectId)) {
					return null;
				}
			} else if (!cache.isSystemAdmin()) {
				return null;
			}
		}
		CalendarDto calendar = calendarDao.getProjectCalendar(projectId);
		// A missing calendar is created on demand. Because the project is looked up with the same
		// user, a null user can create it too.
		if (calendar == null) {
			ProjectDto project = findById(user, projectId);
			if (project != null) {
				calendar = setupWorkTimeCalendar(project, (ProjectDto) null);
			}
		}
		return calendar;
	}

	/**
	 * Convenient method that returns the object describes the work time of the
	 * project.
	 * 
	 * @param user
	 * @param projectId
	 * @return
	 */
	public WorkTimeCalendar getWorkTimeCalender(UserDto user, Integer projectId) {
		if (user != null) {
			if (projectId != null) {
				// Any user who can see the project may read its work time, even without being a
				// project admin.
				if (findById(user, projectId) == null) {
					return null;
				}
			} else if (!EntityCache.getInstance(user).hasPermission(UserPermission.system_admin)) {
				return null;
			}
		}
		CalendarDto calendar = getProjectCalendar((UserDto) null, projectId);
		return (calendar != null) ? calendarDao.getWorkTimeCalendar(calendar.getId()) : null;
	}

	/**
	 * Gives back the project preferences.
	 * 
	 * @param user
	 *            required.
	 * @param projectId
	 *            required.
	 * @return the project preferences, or null if the user is unable to access
	 *         the project.
	 */
	public ProjectPreferencesDto getProjectPreferences(UserDto user, Integer projectId) {
		if (findById(user, projectId) == null) {
			return null;
		}
		return projectPreferencesDao.findByProjectId(projectId);
	}

	/**
	 * Sets up project preferences for new project.
	 * 
	 * @param project
	 *            new project's properties.
	 */
	protected void setupPreferences(ProjectDto project) {
		ProjectPreferencesDto preferences = new ProjectPreferencesDto();
		preferences.setProject(project);
		// The package URL list uses tab separated prefix and URL pairs, one per line.
		preferences.setPackageURL(PACKAGE_URL);
		projectPreferencesDao.create(preferences);
	}

	/**
	 * Sets the preferences of the project.
	 * 
	 * @param user
	 * @param projectPreferences
	 */
	public void setProjectPreferences(UserDto user, ProjectPreferencesDto projectPreferences) throws AccessRightsException {
		validate(user, projectPreferences.getProject());
		checkProjectAdminPermission(user, projectPreferences.getProject());
		projectPreferencesDao.update(projectPreferences);
	}

	/**
	 * Replaces the roles of the member in the given project. Does nothing if
	 * the <tt>member</tt> is null.
	 * 
	 * @param user
	 *            required.
	 * @param projectId
	 *            required.
	 * @param member
	 *            the user to change the roles of.
	 * @param roles
	 *            required.
	 */
	public void setProjectMemberRoles(UserDto user, Integer projectId, UserDto member, Collection<?> roles) throws IllegalArgumentException, AccessRightsException {
		if (member != null) {
			setProjectMemberRoles(user, projectId, Collections.singletonMap(member, roles));
		}
	}

	/**
	 * Replaces the roles of users in membersAndRoles in the given project.
	 * 
	 * @param user
	 *            required.
	 * @param projectId
	 *            required.
	 * @param membersAndRoles
	 *            the members to change the roles of.
	 */
	public void setProjectMemberRoles(UserDto user, Integer projectId, Map<UserDto, Collection<?>> membersAndRoles) throws IllegalArgumentException, AccessRightsException {
		ProjectDto project = findById(user, projectId);
		if (project == null) {
			String msg = "Project not found. Id: " + projectId;
			log.warn(msg);
			throw new IllegalArgumentException(msg);
		}
		if ((membersAndRoles != null) && (membersAndRoles.size() > 0)) {
			// The project's group is rebuilt from its stored group id, so no lookup is needed.
			GroupDto projectGroup = new GroupDto(project.getGroupId(), Integer.valueOf(2), project.getId(), project.getId());
			securityManager.setGroupMemberRoles(user, projectGroup, membersAndRoles, true);
		}
	}

	/**
	 * Checks if specified user has project admin or system admin permission for the given project.
	 * 
	 * @param user required.
	 * @param project required.
	 * @return <code>true</code> unless the user is anonymous
	 * @exception AccessRightsException if the passed user doesn't have the permission.
	 */
	protected boolean checkProjectAdminPermission(UserDto user, ProjectDto project) throws AccessRightsException {
		if (!EntityCache.getInstance(user).hasPermission(project, ProjectPermission.project_admin) && !EntityCache.getInstance(user).hasPermission(UserPermission.system_admin)) {
			String msg = "Account <" + user.getName() + "> is not authorized to update project id: " + project.getId();
			log.warn(msg);
			throw new AccessRightsException(msg);
		}
		// The permission check runs first, so an anonymous user without permission gets an
		// exception, not false.
		return !IdentifiableDto.equals(user, Config.getAnonymousUser());
	}

	/**
	 * Checks if specified user has the permission to create projects.
	 * 
	 * @param user required.
	 * @exception AccessRightsException if the passed user doesn't have the permission.
	 */
	protected void checkCreateProjectPermission(UserDto user) throws AccessRightsException {
		if (!EntityCache.getInstance(user).hasPermission(UserPermission.system_project_create)) {
			throw new AccessRightsException("Account <" + user.getName() + "> is not authorized to create projects");
		}
	}

	/**
	 * Helper method: creates initial wiki page for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param project
	 *            new project.
	 * @return created wiki page
	 * @throws IllegalArgumentException
	 */
	private WikiPageDto createProjectWikiHomepage(UserDto user, ProjectDto project, HttpServletRequest request, Integer templateProjectId, Map<Integer, Map<Integer, CopyMode>> selectedtemplateOptions) throws IllegalArgumentException {
		return wikiPageManager.findOrCreateProjectHomePage(user, project, request, templateProjectId, selectedtemplateOptions);
	}

	/** helper for creating new projects to make a tracker overview document based on the user operations. */
	private WikiPageDto createProjectTrackerHomepage(UserDto user, ProjectDto project, HttpServletRequest request, Integer templateProjectId, Map<Integer, Map<Integer, CopyMode>> selectedtemplateOptions) throws IllegalArgumentException {
		return wikiPageManager.findOrCreateTrackerHomePage(user, project, request, templateProjectId, selectedtemplateOptions);
	}

	/**
	 * Helper method: creates a few initial trackers and wiki pages for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param project
	 *            new project.
	 * @param config
	 * @param request
	 *            required for wiki markup processing
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 * @exception ChangeVetoedException when creation of wiki page was vetoed
	 */
	private void createProjectDefaultData(UserDto user, ProjectDto project, Properties config, HttpServletRequest request) throws AccessRightsException, IllegalArgumentException, ArtifactNameConflictException, ChangeVetoedException {
		if ((licenseCode == null) || licenseCode.isEnabled("CMDB")) {
			try {
				// A veto on one default module is logged and skipped, so the project is still
				// created without it. Other exceptions abort the whole creation.
				createProjectDefaultTrackers(user, project, config, "CMDB", (licenseCode == null ? null : licenseCode.getNumber("maxNumberOfCategories")));
			} catch (ChangeVetoedException ex) {
				log.warn("Failed to create default trackers for project " + project, ex);
			}
		}
		if ((licenseCode == null) || licenseCode.isEnabled("trackers")) {
			try {
				createProjectDefaultTrackers(user, project, config, "trackers", (licenseCode == null ? null : licenseCode.getNumber("maxNumberOfTrackers")));
				WikiPageDto trackerpage = createProjectDefaultTrackerHomepage(user, project, request);
				createProjectDefaultWikiPages(user, project, request, config, new LinkedHashSet<String>(), trackerpage, config.getProperty("trackers.homepage.children"));
				updateDefaultWikiPageContent(user, request, trackerpage, config.getProperty("trackers.homepage.content"));
			} catch (ChangeVetoedException ex) {
				log.warn("Failed to create default trackers for project " + project, ex);
			}
		}
		if ((licenseCode == null) || licenseCode.isEnabled("wikispace")) {
			WikiPageDto homepage = createProjectDefaultWikiHomepage(user, project, request);
			createProjectDefaultWikiPages(user, project, request, config, new LinkedHashSet<String>(), homepage, config.getProperty("wiki.homepage.children"));
			updateDefaultWikiPageContent(user, request, homepage, config.getProperty("wiki.homepage.content"));
			// The navigation bar page is found through the homepage's generic reference id and
			// filled from its own config key.
			updateDefaultWikiPageContent(user, request, wikiPageManager.findById(user, homepage.getGenericReferenceId()), config.getProperty("wiki.navigation_bar.content"));
		}

		if ((licenseCode == null) || licenseCode.isEnabled("forums")) {
			try {
				createProjectDefaultForums(user, project, config);
			} catch (ChangeVetoedException ex) {
				log.warn("Failed to create default forums for project " + project, ex);
			}
		}
		if ((licenseCode == null) || licenseCode.isEnabled("chats")) {
			createProjectDefaultChats(user, project, config);
		}
	}

	/**
	 * Helper method: creates initial wiki page for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param project
	 *            new project.
	 * @return created wiki page
	 * @throws IllegalArgumentException
	 */
	private WikiPageDto createProjectDefaultWikiHomepage(UserDto user, ProjectDto project, HttpServletRequest request) throws IllegalArgumentException {
		return createProjectWikiHomepage(user, project, request, null, null);
	}

	/**
	 * Helper method: creates initial tracker home page for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param project
	 *            new project.
	 * @return created tracker page
	 * @throws IllegalArgumentException
	 */
	private WikiPageDto createProjectDefaultTrackerHomepage(UserDto user, ProjectDto project, HttpServletRequest request) throws IllegalArgumentException {
		return createProjectTrackerHomepage(user, project, request, null, null);
	}

	/**
	 * Helper method: creates initial trackers for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param project
	 *            new project.
	 * @param module
	 *            tracker type: trackers or CMDB
	 * @param maxCount
	 *            maximum number of trackers to create for given project
	 * @throws IllegalArgumentException
	 * @exception ChangeVetoedException when creation of tracker was vetoed
	 */
	private void createProjectDefaultTrackers(UserDto user, ProjectDto project, Properties config, String module, Number maxCount) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		String trackers = config.getProperty(module);
		if (StringUtils.isNotBlank(trackers)) {
			Collection<String> trackerNames = new LinkedHashSet<String>();
			StringTokenizer parser = new StringTokenizer(trackers, ",");
			while (parser.hasMoreTokens()) {
				String trackerName = StringUtils.trimToNull(parser.nextToken());
				if (trackerName != null) {
					trackerNames.add(trackerName);
				}
			}
			// The tracker limit applies only when it is positive and smaller than the list. A
			// limit of exactly 1 for "trackers" always gives "Issues", not the first configured
			// name.
			if ((maxCount != null) && (maxCount.intValue() > 0) && (maxCount.intValue() < trackerNames.size())) {
				if (module.equals("trackers") && (maxCount.intValue() == 1)) {
					trackerNames = Collections.singletonList("Issues");
				} else {
					trackerNames = new ArrayList<String>(trackerNames).subList(0, maxCount.intValue());
				}
			}
			for (String trackerName : trackerNames) {
				String trackerProp = trackerName.replaceAll(" ", "_");
				String typeName = StringUtils.trimToNull(config.getProperty(trackerProp + ".type"));
				TrackerTypeDto dfltType = null;
				// An unknown or missing ".type" value falls back to the module's default tracker
				// type instead of failing.
				try {
					dfltType = TrackerTypeDto.valueOf(typeName);
				} catch (Throwable ex) {
					dfltType = null;
				}
				if (dfltType == null) {
					dfltType = (StringUtils.equals(module, "CMDB") ? TrackerTypeDto.CONFIG_ITEM : TrackerTypeDto.ISSUE);
				}
				TrackerTypeDto type = dfltType;
				TrackerDto tracker = new TrackerDto();
				tracker.setType(type);
				tracker.setProject(project);
				tracker.setCreatedBy(user);
				tracker.setName(trackerName);
				tracker.setKeyName(StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(trackerProp + ".keyName")), trackerName));
				tracker.setDescription(StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(trackerProp + ".description")), trackerName));
				tracker.setUsingWorkflow(Boolean.parseBoolean(StringUtils.trimToNull(config.getProperty(trackerProp + ".workflow"))));
				String visibility = StringUtils.trimToNull(config.getProperty(trackerProp + ".visible"));
				// A tracker is visible unless ".visible" is set; parseBoolean makes any value
				// other than "true" false.
				tracker.setVisible((visibility != null) ? Boolean.valueOf(visibility) : Boolean.TRUE);
				trackerManager.create(user, tracker, (HttpServletRequest) null);
			}
		}
	}

	/**
	 * Helper method: creates initial forums for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param project
	 *            new project.
	 * @exception ChangeVetoedException when creation of forum was vetoed
	 */
	private void createProjectDefaultForums(UserDto user, ProjectDto project, Properties config) throws AccessRightsException, ChangeVetoedException {
		String forums = config.getProperty("forums");
		if (StringUtils.isNotBlank(forums)) {
			Collection<String> forumNames = new LinkedHashSet<String>();
			StringTokenizer parser = new StringTokenizer(forums, ",");
			while (parser.hasMoreTokens()) {
				String forumName = StringUtils.trimToNull(parser.nextToken());
				if (forumName != null) {
					forumNames.add(forumName);
				}
			}
			for (String forumName : forumNames) {
				String forumProp = forumName.replaceAll(" ", "_");
				ForumTypeDto type = new ForumTypeDto();
				// A missing or non-numeric ".type" gives forum type 1.
				type.setId(NumberUtils.toInt(StringUtils.trimToNull(config.getProperty(forumProp + ".type")), 1));
				ForumDto forum = new ForumDto();
				forum.setType(type);
				forum.setProject(project);
				forum.setCreatedBy(user);
				forum.setName(forumName);
				forum.setKeyName(StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(forumProp + ".keyName")), forumName));
				forum.setDescription(StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(forumProp + ".description")), forumName));
				forumManager.create(user, forum, null);
				// Only forums of type 4 get a first post.
				if (type.getId().intValue() == 4) {
					ForumPostDto post = new ForumPostDto();
					post.setForum(forum);
					post.setSubmitter(user);
					post.setSubject("Project Created");
					post.setDescription("Project was created today.");
					forumPostDao.create(post);
				}
			}
		}
	}

	/**
	 * Helper method: creates initial chats for a new project.
	 * 
	 * @param user creator of project.
	 * @param project new project.
	 */
	private void createProjectDefaultChats(UserDto user, ProjectDto project, Properties config) {
		String chats = config.getProperty("chats");
		if (StringUtils.isNotBlank(chats)) {
			Collection<String> chatNames = new LinkedHashSet<String>();
			StringTokenizer parser = new StringTokenizer(chats, ",");
			while (parser.hasMoreTokens()) {
				String chatName = StringUtils.trimToNull(parser.nextToken());
				if (chatName != null) {
					chatNames.add(chatName);
				}
			}
			for (String chatName : chatNames) {
				String chatProp = chatName.replaceAll(" ", "_");
				ArtifactDto chat = new ArtifactDto();
				chat.setProject(project);
				chat.setOwner(user);
				chat.setTypeId(4);
				chat.setName(chatName);
				chat.setDescription(StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(chatProp + ".description")), chatName));
				artifactDao.create(chat);
			}
		}
	}

	/**
	 * Helper method: creates initial wiki page childen for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param project
	 *            new project.
	 * @exception ChangeVetoedException when creation of wikipage was vetoed
	 */
	private void createProjectDefaultWikiPages(UserDto user, ProjectDto project, HttpServletRequest request, Properties config, Set<String> pageNames, WikiPageDto parent, String wikipages) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		if (StringUtils.isNotBlank(wikipages)) {
			StringTokenizer parser = new StringTokenizer(wikipages, ",");
			while (parser.hasMoreTokens()) {
				String pageName = StringUtils.trimToNull(parser.nextToken());
				// pageNames is shared across the recursion, so a page name appears only once in
				// the whole tree. This also stops a page that names itself in its own children
				// from recursing forever.
				if ((pageName != null) && pageNames.add(pageName)) {
					String pageProp = "wiki." + pageName.replaceAll(" ", "_");
					WikiPageDto page = new WikiPageDto();
					page.setProject(project);
					page.setOwner(user);
					page.setTypeId(6);
					page.setParent(parent);
					page.setGenericReferenceId(parent.getGenericReferenceId());
					page.setName(pageName);
					page.setDescription(StringUtils.trimToNull(config.getProperty(pageProp + ".description")));
					String content = StringUtils.trimToNull(config.getProperty(pageProp + ".content"));
					wikiPageManager.create(user, page, content, request);
					// Children are read from the "wiki.<name>.children" property, so the tree goes
					// as deep as the config defines.
					createProjectDefaultWikiPages(user, project, request, config, pageNames, page, config.getProperty(pageProp + ".children"));
				}
			}
		}
	}

	/**
	 * Helper method: updates content of initial wiki page for a new project.
	 * 
	 * @param user
	 *            creator of project.
	 * @param page
	 *            page to update.
	 * @return updated wiki page
	 * @exception ChangeVetoedException when modification of wikipage was vetoed
	 */
	private WikiPageDto updateDefaultWikiPageContent(UserDto user, HttpServletRequest request, WikiPageDto page, String content) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		if ((page != null) && StringUtils.isNotBlank(content)) {
			page = (WikiPageDto) page.clone();
			// "${content}" is replaced by the page's current content, so config can wrap the
			// generated text; a missing download becomes an empty string.
			if (content.contains("${content}")) {
				content = content.replace("${content}", StringUtils.defaultString(wikiPageManager.download(user, page, null, ArtifactManager.SILENTLY)));
			}
			wikiPageManager.update(user, page, content, request);
		}
		return page;
	}

	/**
	 * Inspects if default projects for adding self registered users are configured and adds joins user to them.
	 * 
	 * @param user
	 *            self registered user
	 */
	public void addUserToDefaultProjects(UserDto user) {
		Map<Integer, List<Integer>> registrationProjects = Config.getRegistrationProjects();
		for (Map.Entry<Integer, List<Integer>> entry : registrationProjects.entrySet()) {
			try {
				// A null acting user is passed for self registration. A failure for one project is
				// logged and does not stop the others.
				setProjectMemberRoles(null, entry.getKey(), user, entry.getValue());
			} catch (Exception e) {
				log.error("addUserToDefaultProjects() failed", e);
			}
		}
	}

	/**
	 * Finds all users who have Project administrator role of each project.
	 * 
	 * @see #findMemberUsers
	 * @param projects the projects to search in
	 *
	 * @return all admin users found per project ids
	 */
	public Map<Integer, Set<UserDto>> findAdministratorUsers(List<ProjectDto> projects) {
		return findMemberUsers(projects, "Project Admin");
	}

	/**
	 * Finds object permissions of project members.
	 * 
	 * @param user user who requested the search
	 * @param project to search in
	 * @param objectTypes interesting object types or null for all
	 * @param member user to find permissions for
	 * @param includeLinkedRoles true when linked roles must be also included in search
	 * @return found objects where a member has permission for
	 */
	public Map<Integer, Map<ReferableDto, List<PermissionDto>>> findMemberObjectPermissions(UserDto user, ProjectDto project, List<Integer> objectTypes, UserDto member, boolean includeLinkedRoles) throws AccessRightsException {
		Map<Integer, Map<ReferableDto, List<PermissionDto>>> result = Collections.emptyMap();
		if ((project != null) && (project.getId() != null) && (member != null) && (member.getId() != null)) {
			// check user (project administrator) permission
			EntityCache cache = EntityCache.getInstance(user);
			if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
				throw new AccessRightsException("User " + user + " is not a project admin of " + project);
			}
			result = resolveObjectPermissions(EntityCache.getInstance((UserDto) null), groupRolePermissionDao.findProjectObjectPermissionsByMember(user, project.getId(), objectTypes, member.getId(), includeLinkedRoles));
		}
		return result;
	}

	/**
	 * Finds object permissions where a role of a project is used.
	 * 
	 * @param user user who requested the search
	 * @param project to search in
	 * @param objectTypes interesting object types or null for all
	 * @param role to find permissions for
	 * @return found objects where a role has permission for
	 */
	public Map<Integer, Map<ReferableDto, List<PermissionDto>>> findRoleObjectPermissions(UserDto user, ProjectDto project, List<Integer> objectTypes, RoleDto role) throws AccessRightsException {
		Map<Integer, Map<ReferableDto, List<PermissionDto>>> result = Collections.emptyMap();
		if ((project != null) && (project.getId() != null) && (role != null) && (role.getId() != null)) {
			// check user (project administrator) permission
			EntityCache cache = EntityCache.getInstance(user);
			if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
				throw new AccessRightsException("User " + user + " is not a project admin of " + project);
			}
			result = resolveObjectPermissions(EntityCache.getInstance((UserDto) null), groupRolePermissionDao.findProjectObjectPermissionsByRole(user, project.getId(), objectTypes, role.getId()));
		}
		return result;
	}

	/**
	 * Helper method: resolves objects of object permission map.
	 * 
	 * @param cache
	 * @param objectPermissions
	 * @return
	 */
	protected Map<Integer, Map<ReferableDto, List<PermissionDto>>> resolveObjectPermissions(EntityCache cache, Map<Integer, Map<Integer, List<PermissionDto>>> objectPermissions) {
		Map<Integer, Map<ReferableDto, List<PermissionDto>>> result = Collections.emptyMap();
		if ((objectPermissions != null) && !objectPermissions.isEmpty()) {
			Comparator<ReferableDto> sorting = new ReferableDto.DescriptionComparator();
			// Buckets are made in menu bar order so the result iterates in that order. Empty
			// buckets are removed at the end.
			result = new LinkedHashMap<Integer, Map<ReferableDto, List<PermissionDto>>>(MenuBarItems.size());
			for (Integer typeId : MenuBarItems.keySet()) {
				result.put(typeId, new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
			}
			for (Map.Entry<Integer, Map<Integer, List<PermissionDto>>> group : objectPermissions.entrySet()) {
				Map<Integer, List<PermissionDto>> objectPerms = group.getValue();
				if (!objectPerms.isEmpty()) {
					final Integer typeId = group.getKey();
					// preload objects of type
					cache.load(typeId, objectPerms.keySet());
					if (EntityCache.ARTIFACT_TYPE.equals(typeId)) {
						for (Map.Entry<Integer, List<PermissionDto>> objectPerm : objectPerms.entrySet()) {
							ArtifactDto artifact = cache.getArtifact(objectPerm.getKey());
							// Deleted artifacts are left out, as are objects the cache cannot
							// resolve.
							if ((artifact != null) && !artifact.isDeleted()) {
								Integer subTypeId = typeId;
								// Artifacts are split into wiki, report and chat buckets, and
								// trackers into category and tracker buckets, so each menu label
								// gets its own list.
								if (artifact instanceof WikiPageDto) {
									subTypeId = 52;
								} else if (artifact.isA(5)) {
									subTypeId = 51;
								} else if (artifact.isA(4)) {
									subTypeId = 53;
								}
								Map<ReferableDto, List<PermissionDto>> subTypePerms = result.get(subTypeId);
								if (subTypePerms == null) {
									result.put(subTypeId, subTypePerms = new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
								}
								subTypePerms.put(artifact, DtoComparator.IgnoreCase.sort(objectPerm.getValue()));
							}
						}
					} else if (EntityCache.TRACKER_TYPE.equals(typeId)) {
						for (Map.Entry<Integer, List<PermissionDto>> objectPerm : objectPerms.entrySet()) {
							final TrackerDto tracker = cache.getTracker(objectPerm.getKey()); 
							if (tracker != null) {
								Integer subTypeId =	tracker.isCategory() ? Integer.valueOf(50) : typeId;
								Map<ReferableDto, List<PermissionDto>> subTypePerms = result.get(subTypeId);
								if (subTypePerms == null) {
									result.put(subTypeId, subTypePerms = new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
								}
								subTypePerms.put(tracker, DtoComparator.IgnoreCase.sort(objectPerm.getValue()));
							}
						}
					} else {
						Map<ReferableDto, List<PermissionDto>> resolvedObjectPerms = result.get(typeId);
						if (resolvedObjectPerms == null) {
							result.put(typeId, resolvedObjectPerms = new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
						}
						for (Map.Entry<Integer, List<PermissionDto>> objectPerm : objectPerms.entrySet()) {
							NamedDto object = cache.get(typeId, objectPerm.getKey());
							if (object instanceof ReferableDto) {
								resolvedObjectPerms.put((ReferableDto) object, DtoComparator.IgnoreCase.sort(objectPerm.getValue()));
							}
						}
					}
				}
			}
			for (Iterator<Map<ReferableDto, List<PermissionDto>>> it = result.values().iterator(); it.hasNext(); ) {
				if (it.next().isEmpty()) {
					it.remove();
				}
			}
		}
		return result;
	}

	/**
	 * Gives back a map where associated group ids of given projects are keys
	 * and project ids are values.
	 * 
	 * @param projects
	 * @return
	 */
	protected Map<Integer, Integer> getProjectGroupMap(Collection<ProjectDto> projects) {
		Map<Integer, Integer> projectGroups = new HashMap<Integer, Integer>(projects.size());
		for (ProjectDto project : projects) {
			if ((project != null) && (project.getGroupId() != null) && (project.getId() != null)) {
				projectGroups.put(project.getGroupId(), project.getId());
			}
		}
		return projectGroups;
	}

	/**
	 * Finds all users who have given role in each of the projects.
	 * 
	 * @see #findMemberUsers
	 * @param projects the projects to search in
	 * @param roles the roles to search for
	 * @param alsoIndirectMembers when true then looks for members of linked roles too.
	 *
	 * @return all members found per project ids
	 */
	public Map<Integer, Map<RoleDto, Set<UserDto>>> findRolesAndMembers(Collection<ProjectDto> projects, Collection<?> roles, boolean alsoIndirectMembers) {
		Map<Integer, Map<RoleDto, Set<UserDto>>> result = Collections.emptyMap();
		if ((projects != null) && (projects.size() > 0)) {
			Map<Integer, Integer> projectGroups = getProjectGroupMap(projects);
			Map<Integer, Map<RoleDto, Set<UserDto>>> projectRoles = groupUserRoleDao.findByGroupAndRoleId(projectGroups.keySet(), roles, false, alsoIndirectMembers);
			if ((projectRoles != null) && (projectRoles.size() > 0)) {
				result = new HashMap<Integer, Map<RoleDto, Set<UserDto>>>(projectRoles.size());
				for (Map.Entry<Integer, Map<RoleDto, Set<UserDto>>> project : projectRoles.entrySet()) {
					// The DAO result is keyed by group id; it is turned back into project ids, and
					// groups not among the given projects are dropped.
					Integer projectId = projectGroups.get(project.getKey());
					if (projectId != null) {
						result.put(projectId, project.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds all users who have given role in the project.
	 *
	 * @see #findRolesAndMembers(Collection, Collection, boolean)
	 * @param project the project to search in (null gives an empty map)
	 * @param roles the roles to search for
	 * @param alsoIndirectMembers when true then looks for members of linked roles too.
	 * @return all members found per role
	 */
	public Map<RoleDto, Set<UserDto>> findRolesAndMembers(final ProjectDto project, Collection<?> roles, boolean alsoIndirectMembers) {
		Map<RoleDto, Set<UserDto>> result = null;
		if ((project != null) && (project.getId() != null)) {
			result = findRolesAndMembers(Collections.singletonList(project), roles, alsoIndirectMembers).get(project.getId());
		}
		return (result != null) ? result : Collections.<RoleDto, Set<UserDto>> emptyMap();
	}

	/**
	 * Finds all users who have given role in each of the projects.
	 * 
	 * @see #findMemberUsers
	 * @param projects the projects (or project ids) to search in
	 * @param roles the roles to search for
	 * @param members the members to search for
	 * @param alsoIndirectMembers when true then looks for members of linked roles too.
	 *
	 * @return all members found per project ids
	 */
	public Map<Integer, Map<UserDto, Set<RoleDto>>> findMembersAndRoles(Collection<?> projects, Collection<?> roles, Collection<?> members, boolean alsoIndirectMembers) {
		Map<Integer, Map<UserDto, Set<RoleDto>>> result = Collections.<Integer, Map<UserDto, Set<RoleDto>>> emptyMap();
		if ((projects != null) && (projects.size() > 0)) {
			// the projects may also be given by their ids
			Map<Integer, Integer> projectGroups = getProjectGroupMap(projectDao.findById(PersistenceUtils.grabIds(projects)));
			Map<Integer, Map<UserDto, Set<RoleDto>>> projectMembers = groupUserRoleDao.getGroupUsersInRole(projectGroups.keySet(), roles, members, alsoIndirectMembers);
			if ((projectMembers != null) && (projectMembers.size() > 0)) {
				result = new HashMap<Integer, Map<UserDto, Set<RoleDto>>>(projectMembers.size());
				for (Map.Entry<Integer, Map<UserDto, Set<RoleDto>>> project : projectMembers.entrySet()) {
					Integer projectId = projectGroups.get(project.getKey());
					if (projectId != null) {
						result.put(projectId, project.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds all users who have given role (or any of it of the passed role is a
	 * system one) in the given project.
	 * 
	 * @see #findMemberUsers
	 * @param project to search in
	 * @param alsoIndirectMembers when true then looks for members of linked roles too.
	 * @return all members found per roles
	 */
	public Map<UserDto, Set<RoleDto>> findMembersAndRoles(final ProjectDto project, Collection<?> roles, Collection<?> members, boolean alsoIndirectMembers) {
		Map<UserDto, Set<RoleDto>> result = null;
		if ((project != null) && (project.getId() != null)) {
			Map<Integer, Map<UserDto, Set<RoleDto>>> found = findMembersAndRoles(PersistenceUtils.createSingleItemList(project), roles, members, alsoIndirectMembers);
			result = found.get(project.getId());
		}
		return (result != null) ? result : Collections.<UserDto, Set<RoleDto>> emptyMap();
	}

	/**
	 * Finds all users who have all given permissions in any of their roles within the passed project.
	 * 
	 * @see #findMemberUsers
	 * @param project the project to search in
	 * @param permissions required permissions
	 * @param alsoIndirectMembers when true then looks for members of linked roles too.
	 * @return all members and the roles found.
	 */
	public Map<UserDto, Set<RoleDto>> findMembersWithPermission(ProjectDto project, Collection<?> permissions, boolean alsoIndirectMembers) {
		return (project != null) ? groupUserRoleDao.findUsersWithGroupPermission(new GroupDto(project.getGroupId(), EntityCache.PROJECT_TYPE, project.getId(), project.getId()), permissions, alsoIndirectMembers) : Collections.<UserDto, Set<RoleDto>>emptyMap();
	}

	/**
	 * Finds all users who have all given permissions in any of their roles within the passed project.
	 * 
	 * @see #findMemberUsers
	 * @param project the project to search in
	 * @param alsoIndirectMembers when true then looks for members of linked roles too.
	 * @param permissions names of the required permissions
	 * @return all members and the roles found.
	 */
	public Map<UserDto, Set<RoleDto>> findMembersWithPermission(ProjectDto project, boolean alsoIndirectMembers, String... permissions) {
		return (project != null) ? groupUserRoleDao.findUsersWithGroupPermission(new GroupDto(project.getGroupId(), EntityCache.PROJECT_TYPE, project.getId(), project.getId()), permissionDao.findByNames(permissions), alsoIndirectMembers) : Collections.<UserDto, Set<RoleDto>>emptyMap();
	}

	/**
	 * Finds all users who have given role (or any of it of the passed role is a
	 * system one) in the given projects.
	 * 
	 * @param projects the projects to search in
	 * @param rolename name of role, if NULL all users are returned
	 *
	 * @return all members found per project ids
	 */
	public Map<Integer, Set<UserDto>> findMemberUsers(Collection<?> projects, String rolename) {
		Map<Integer, Set<UserDto>> result = Collections.<Integer, Set<UserDto>> emptyMap();
		Map<Integer, Map<UserDto, Set<RoleDto>>> projectMembers = findMembersAndRoles(projects, null, null, false);
		if ((projectMembers != null) && (projectMembers.size() > 0)) {
			result = new HashMap<Integer, Set<UserDto>>(projectMembers.size());
			// A blank role name means all members; otherwise only members holding a role with
			// exactly that name are kept.
			rolename = StringUtils.trimToNull(rolename);
			for (Map.Entry<Integer, Map<UserDto, Set<RoleDto>>> project : projectMembers.entrySet()) {
				if (rolename == null) {
					result.put(project.getKey(), project.getValue().keySet());
					continue;
				}
				Set<UserDto> members = new TreeSet<UserDto>();
				for (Map.Entry<UserDto, Set<RoleDto>> member : project.getValue().entrySet()) {
					for (RoleDto role : member.getValue()) {
						if (rolename.equals(role.getName())) {
							members.add(member.getKey());
							break;
						}
					}
				}
				result.put(project.getKey(), members);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	public Integer getEntityTypeId() {
		return EntityCache.PROJECT_TYPE;
	}

	/** {@inheritDoc} */
	public List<ProjectDto> evaluate(UserDto user, ReferenceFilterDto filter) {
		// Only filters of the project type are evaluated; other types give an empty list.
		return (filter != null) && getEntityTypeId().equals(filter.getTypeId()) ? evaluate(user, Collections.singletonList(filter)) : Collections.<ProjectDto> emptyList();
	}

	/** {@inheritDoc} */
	public List<ProjectDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		List<ProjectDto> result = Collections.<ProjectDto> emptyList();
		if ((filters != null) && (filters.size() > 0)) {
			for (ReferenceFilterDto filter : filters) {
				if ((filter != null) && getEntityTypeId().equals(filter.getTypeId())) {
					// Only the first matching filter is used; its name is read as the qualifier.
					result = findProjects(user, filter.getName());
					break;
				}
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	public PaginatedDtoList<ProjectDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, PaginatedDtoList<?> page) {
		return PaginatedDtoList.<ProjectDto> getPage(evaluate(user, filters), page);
	}

	/** {@inheritDoc} */
	public List<ProjectDto> evaluate(UserDto user, ReferenceFilterDto filter, LocalString pattern) {
		return (filter != null) && getEntityTypeId().equals(filter.getTypeId()) ? evaluate(user, Collections.singletonList(filter), pattern) : Collections.<ProjectDto> emptyList();
	}

	/** {@inheritDoc} */
	public List<ProjectDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern) {
		List<ProjectDto> result = evaluate(user, filters);
		// A non-blank pattern keeps only the projects whose name contains it, ignoring case.
		if ((pattern != null) && StringUtils.isNotBlank(pattern.getString()) && (result != null) && (result.size() > 0)) {
			List<ProjectDto> matching = new ArrayList<ProjectDto>(result.size());
			for (ProjectDto project : result) {
				if ((project != null) && StringUtils.containsIgnoreCase(project.getName(), pattern.getString())) {
					matching.add(project);
				}
			}
			result = matching;
		}
		return result;
	}

	/** {@inheritDoc} */
	public PaginatedDtoList<ProjectDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern, PaginatedDtoList<?> page) {
		return PaginatedDtoList.<ProjectDto> getPage(evaluate(user, filters, pattern), page);
	}

	/** {@inheritDoc} */
	public PaginatedDtoList<ProjectDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern, PaginatedDtoList<?> page, List<Integer> resolveRefs) {
		// resolveRefs is not used for projects
		return evaluate(user, filters, pattern, page);
	}

	/** {@inheritDoc} */
	public FilterPredicate<ProjectDto> getPredicate(Collection<? extends ReferenceFilterDto> filters) {
		FilterPredicate<ProjectDto> result = FilterPredicates.alwaysFalse();
		if ((filters != null) && (filters.size() > 0)) {
			for (ReferenceFilterDto filter : filters) {
				if ((filter != null) && getEntityTypeId().equals(filter.getTypeId())) {
					// As in evaluate(), only the first matching filter is used. Its permission tokens
					// need a user and are not checked here; the other tokens are project key names or
					// categories, and a project must match one of them if there are any.
					final Set<String> keys = new HashSet<String>();
					for (String token : StringUtils.split(StringUtils.defaultString(filter.getName()), ',')) {
						if (((token = StringUtils.trimToNull(token)) != null) && (org.apache.commons.lang3.EnumUtils.getEnum(ProjectPermission.class, token) == null)) {
							keys.add(token);
						}
					}
					result = new FilterPredicate<ProjectDto>() {
						public boolean apply(ProjectDto project) {
							return (project != null) && (keys.isEmpty() || keys.contains(project.getKeyName()) || keys.contains(project.getCategory()));
						}

						public boolean evaluate(Object object) {
							return (object instanceof ProjectDto) && apply((ProjectDto) object);
						}
					};
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Finds all projects matching selection criteria.
	 * 
	 * @param user user
	 * @param qualifier comma separated permissions and project category names/keys
	 * @return found projects
	 */
	public List<ProjectDto> findProjects(UserDto user, String qualifier) {
		List<ProjectDto> result = Collections.<ProjectDto> emptyList();
		if ((user != null) && (user.getId() != null)) {
			List<ProjectPermission> permissions = new ArrayList<ProjectPermission>(4);
			List<String> keys = new ArrayList<String>(4);
			if (StringUtils.isNotBlank(qualifier)) {
				StringTokenizer parser = new StringTokenizer(qualifier, ",");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						// Tokens that name a known permission filter by permission; all other
						// tokens are matched against project key names or categories.
						ProjectPermission permission = org.apache.commons.lang3.EnumUtils.getEnum(ProjectPermission.class, token);
						if (permission != null) {
							permissions.add(permission);
						} else {
							keys.add(token);
						}
					}
				}
			}
			if (permissions.size() > 0) {
				result = findByUserAndPermissions(user, permissions.toArray(new ProjectPermission[permissions.size()]));
			} else {
				result = findAll(user);
			}
			if ((result != null) && (result.size() > 0) && (keys.size() > 0)) {
				// keep only projects matching any of the keys
				result = new ArrayList<ProjectDto>(result);
				for (Iterator<ProjectDto> it = result.iterator(); it.hasNext(); ) {
					ProjectDto project = it.next();
					if (!keys.contains(project.getKeyName()) && !keys.contains(project.getCategory())) {
						it.remove();
					}
				}
			}
		}
		return result;
	}

	public void addJoinRequestForApproval(final UserDto user, final ProjectDto project, final ActionData actionData) {
		// Only one pending request is kept per user and project; a repeated request does nothing
		// and fires no event.
		if (projectDao.getPendingProjectApplications(user).containsKey(project.getId())) {
			return; // Already registered
		}
		// the request: the project's default member role, submitted until a project administrator accepts or rejects it
		doInTransaction(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(org.springframework.transaction.TransactionStatus transaction) throws Exception {
				return batch(transaction, 1, 1, "createProjectMember", Collections.singletonList(createMemberAssociation(user, project, getReference(user),
						project.getDefaultMemberRoleId(), ProjectDao.MEMBERSHIP_SUBMITTED, actionData.getComment())));
			}
		});

		final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
		firePostJoinRequested(user, request, project, actionData.getComment());
	}

	public List<JoinProjectRequestDto> getPendingJoinRequests(UserDto user, Integer projectId) {
		Collection<Integer> projIds = Collections.<Integer> emptyList();
		if (projectId != null) {
			// a single project is requested
			if ((user == null) || EntityCache.getInstance(user).getAclCache().hasPermission(user, projectId, ProjectPermission.members_admin)) {
				projIds = PersistenceUtils.createSingleItemList(projectId);
			}
		} else if (user != null) {
			// any project where the user has members admin permission
			PermissionDto permission = permissionDao.findByName("members_admin");
			Collection<GroupDto> prjGrps = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, EntityCache.PROJECT_TYPE, null, PersistenceUtils.createSingleItemList(permission), false);
			projIds = new GroupHierarchy.ObjectIdCollector(prjGrps);
		}
		// Project id => role id => user id => membership status of the submitted applications
		List<JoinProjectRequestDto> result = new ArrayList<JoinProjectRequestDto>();
		for (Map.Entry<Integer, Map<Integer, Map<Integer, Integer>>> projectApps : projectDao.getProjectMemberAssociationsToApprove(new ArrayList<Integer>(projIds)).entrySet()) {
			for (Map<Integer, Integer> roleApps : projectApps.getValue().values()) {
				for (Integer userId : roleApps.keySet()) {
					JoinProjectRequestDto joinProjectRequest = new JoinProjectRequestDto();
					joinProjectRequest.setUser(new UserDto(userId));
					joinProjectRequest.setProject(new ProjectDto(projectApps.getKey(), null));
					result.add(joinProjectRequest);
				}
			}
		}
		return result;
	}

	/**
	 * Creates daily statistics for each project.
	 */
	public void createDailyProjectStatistics() {
		Calendar cal = Calendar.getInstance();
		// Before noon the statistics are for the previous day; after noon, for today. The time is
		// then set to midnight, so a run at 09:00 on the 10th records the 9th at 00:00.
		if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
			cal.add(Calendar.DATE, -1);
		}
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, 0);
		Date date = cal.getTime();
		List<ProjectDto> projects = projectDao.findAll();
		for (ProjectDto project : projects) {
			try {
				// Collect the data to be saved in daily statistics table by the listeners
				String message = eventMulticaster.fire(DailyStats, new BaseEvent<ProjectDto, Date, DailyProjectStatsDto>(true, project, date, null, null));
				// A veto from the pre-event skips that project only. Any failure is logged per
				// project so the others still get their statistics.
				if (message == null) {
					DailyProjectStatsDto stats = createDailyProjectStatistics(project, date);
					eventMulticaster.fire(DailyStats, new BaseEvent<ProjectDto, Date, DailyProjectStatsDto>(false, project, date, null, null, stats));
				} else {
					log.warn("Creating daily statistics for project [" + project + "] denied: " + message);
				}
			} catch (Throwable ex) {
				log.warn("Creating daily statistics for project " + project + " failed", ex);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected DailyProjectStatsDto createDailyProjectStatistics(ProjectDto project, Date date) {
		DailyProjectStatsDto dailyProjectStats = null;
		// The project is reloaded so one deleted since the list was read is skipped and gives
		// null.
		project = projectDao.findById(project.getId());
		if (project != null) { // still exists
			log.info("Creating daily statistics for project " + project);
			dailyProjectStats = new DailyProjectStatsDto();
			dailyProjectStats.setProject(project);
			dailyProjectStats.setDate(date);
			Collection<UserDto> members = userDao.findByProjectId(null, project.getId());
			dailyProjectStats.setMembers(members == null ? 0 : members.size());
			dailyProjectStats.setForumPosts(forumPostDao.findCountByProjectId(project.getId()));
			dailyProjectStats.setSourceCodeCommits(scmChangeSetDao.findChangeSetCountByProject(project.getId()));
			ArtifactsStatsDto artifactsStats = artifactDao.findStatsByProject(project.getId(), date);
			if (artifactsStats != null) {
				dailyProjectStats.setArtifacts(artifactsStats.getArtifacts());
				dailyProjectStats.setReadArtifacts(artifactsStats.getRead());
				dailyProjectStats.setUpdatedArtifacts(artifactsStats.getUpdated());
				dailyProjectStats.setWikipages(artifactsStats.getWikipages());
			}
			projectDao.createDailyProjectStats(dailyProjectStats);

			List<TrackerDto> trackers = trackerDao.findByProjectId(project.getId());
			if ((trackers != null) && (trackers.size() > 0)) {
				TrackerItemStatisticsDaoImpl.getInstance().createDailyStats(trackers, date);
			}
		}
		return dailyProjectStats;
	}

	/**
	 * Fire join request created
	 * 
	 * @param user
	 * @param request
	 * @param project
	 * @param comment
	 */
	public void firePostJoinRequested(UserDto user, HttpServletRequest request, ProjectDto project, String comment) {
		eventMulticaster.fire(JoinRequested, new BaseEvent<ProjectDto, String, Void>(false, project, comment, user, request));
	}

	/**
	 * Fire join request rejected
	 * 
	 * @param user
	 * @param request
	 * @param project
	 * @param comment
	 * @param account
	 */
	public void firePostJoinRejected(UserDto user, HttpServletRequest request, ProjectDto project, String comment, UserDto account) {
		eventMulticaster.fire(JoinRejected, new BaseEvent<ProjectDto, String, UserDto>(false, project, comment, user, request, account));
	}

	/**
	 * Fire join request accepted
	 * 
	 * @param user
	 * @param request
	 * @param project
	 * @param comment
	 * @param account
	 */
	public void firePostJoinAccepted(UserDto user, HttpServletRequest request, ProjectDto project, String comment, UserDto account) {
		eventMulticaster.fire(JoinAccepted, new BaseEvent<ProjectDto, String, UserDto>(false, project, comment, user, request, account));
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param userDao
	 *            the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param dao
	 *            the projectDao to set
	 */
	public void setProjectDao(ProjectDao dao) {
		projectDao = dao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param forumDao
	 *            the forumDao to set
	 */
	public void setForumDao(ForumDao forumDao) {
		this.forumDao = forumDao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param trackerDao
	 *            the trackerDao to set
	 */
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Sets manager for Artifact entities.
	 * 
	 * @param artifactManager
	 *            the artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param artifactDao
	 *            the artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param trackerLayoutDao
	 *            the trackerLayoutDao to set
	 */
	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/**
	 * Sets manager for tracker operations.
	 * 
	 * @param trackerManager
	 *            the new trackerManager
	 */
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	/**
	 * Sets manager for wiki page operations.
	 * 
	 * @param wikiPageManager
	 *            the new wikiPageManager
	 */
	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	/**
	 * Sets manager for forum operations.
	 * 
	 * @param forumManager
	 *            the forumManager to set
	 */
	public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param forumPostDao
	 *            the forumPostDao to set
	 */
	public void setForumPostDao(ForumPostDao forumPostDao) {
		this.forumPostDao = forumPostDao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param projectPreferencesDao
	 *            the projectPreferencesDao to set
	 */
	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	/**
	 * Sets manager for Working Set operations.
	 * 
	 * @param workingSetManager
	 */
	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param groupUserRoleDao
	 */
	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

	/**
	 * Sets the DAO object to work with persistent objects.
	 * 
	 * @param theDao
	 *            DAO object that can quickly retrieve linked role information.
	 */
	public void setLinkedRoleDao(LinkedRoleDao theDao) {
		linkedRoleDao = theDao;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	/**
	 * Sets DAO object to work with permissions.
	 * 
	 * @param permissionDao
	 *            the permissionDao to set
	 */
	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param dao
	 *            the groupRolePermissionDao to set
	 */
	public void setGroupRolePermissionDao(GroupRolePermissionDao dao) {
		groupRolePermissionDao = dao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param calendarDao
	 * @see com.oblavel.codebeamer.persistence.dto.CalendarDto
	 */
	public void setCalendarDao(CalendarDaoImpl calendarDao) {
		this.calendarDao = calendarDao;
	}

	/**
	 * Sets DAO object to work with persistent objects.
	 * 
	 * @param scmChangeSetDao
	 *            the scmChangesetDao to set
	 */
	public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	@Override
	public void setMessageSource(MessageSource messageSource) {
		super.setMessageSource(messageSource);
		this.messageSource = messageSource;
	}

	/**
	 * @param scmRepositoryManager
	 *            the scmRepositoryManager to set
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

	/**
	 * @param securityManager
	 *            the securityManager to set
	 */
	public void setSecurityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public boolean hasUserPermission(UserDto user, ProjectDto project, EntityPermission<ProjectDto>... permissions) {
		// A missing user id, project id or permission array gives false.
		if ((user != null) && (user.getId() != null) && (permissions != null) && (project != null) && (project.getId() != null)) {
			EntityCache userPerms = EntityCache.getInstance(user);
			// project_admin grants every permission; otherwise having any one of the named
			// permissions is enough.
			return userPerms.hasPermission(project, ProjectPermission.project_admin) || userPerms.hasPermission(project, permissions);
		}
		return false;
	}

	/**
	 * Returns the roles defined in the project.
	 *
	 * @param projectId the project
	 * @return the roles of the project
	 */
	public List<RoleDto> getDefinedRoles(Integer projectId) {
		return roleDao.findById(projectDao.getProjectRoles(projectId).keySet());
	}

	/**
	 * Returns the roles defined in the project.
	 *
	 * @param project the project
	 * @return the roles of the project, empty if project is null
	 */
	public Set<RoleDto> getRolesInProject(ProjectDto project) {
		return project != null ? new LinkedHashSet<RoleDto>(getDefinedRoles(project.getId())) : new LinkedHashSet<RoleDto>();
	}

	public void setPermissions(UserDto user, ProjectDto project,
			Map<RoleDto, Collection<PermissionDto>> permissionsPerRole) {
		throw new java.lang.UnsupportedOperationException();
	}

	/** The artifact type of the project role attributes. */
	protected static final Integer ROLE_ATTRIBUTES_TYPE = Integer.valueOf(19);

	/** The artifact type of the project member role associations. */
	protected static final Integer MEMBER_ASSOCIATION_TYPE = Integer.valueOf(17);

	/**
	 * A role of a project: the role (type) with its project specific attributes (description, template, permissions).
	 */
	public class ProjectRoleImpl implements ProjectRole {
		private final ProjectDto project;
		private final RoleDto type;
		private final ArtifactDto attributes;

		public ProjectRoleImpl(ProjectDto project, RoleDto type, ArtifactDto attributes) {
			if (project == null || type == null || type.getId() == null) {
				throw new IllegalArgumentException("Illegal project role: " + project + "/" + type);
			}
			this.project = project;
			this.type = type;
			if (attributes == null) {
				attributes = new ArtifactDto();
				attributes.setTypeId(ROLE_ATTRIBUTES_TYPE);
				attributes.setName(type.getName());
				attributes.setGenericReferenceId(type.getId());
				attributes.setProject(project);
			}
			this.attributes = attributes;
		}

		/** The id of a project role is the id of its role (type). */
		@Override
		public Integer getId() {
			return type.getId();
		}

		@Override
		public String getName() {
			return type.getName();
		}

		@Override
		public String getShortDescription() {
			return StringUtils.defaultIfEmpty(attributes.getDescription(), type.getDescription());
		}

		@Override
		public ProjectDto getProject() {
			return project;
		}

		@Override
		public RoleDto getType() {
			return type;
		}

		@Override
		public ArtifactDto getAttributes() {
			return attributes;
		}

		@Override
		public String getTemplate() {
			return attributes.getString(RoleConfiguration.ROLE_TEMPLATE);
		}

		@Override
		public int getBitmask() {
			return (attributes.getStatus() != null && attributes.getStatus().getId() != null ? attributes.getStatus().getId().intValue() : 0);
		}

		@Override
		public Set<ProjectPermission> getPermissions() {
			return EnumSetHandler.decode(ProjectPermission.class, getBitmask());
		}

		@Override
		public boolean hasPermission(EntityPermission<ProjectDto>... permissions) {
			if (permissions != null && permissions.length > 0) {
				int bitmask = getBitmask();
				for (EntityPermission<ProjectDto> permission : permissions) {
					if (permission != null && permission.check(bitmask)) {
						return true;
					}
				}
			}
			return false;
		}

		/** The users and groups having this role (accepted members). */
		@Override
		public List<? extends Principal> getMembers() {
			Map<ReferenceDto<?>, Integer> members = projectDao.getProjectRoleMemberAssociations(project.getId(), Collections.singletonList(getId()), ProjectDao.MEMBERSHIP_ACCEPTED).get(getId());
			return (members != null ? UserManager.getInstance().resolvePrincipals(null, members.keySet(), null, null) : Collections.<Principal> emptyList());
		}

		/** The users having this role, directly or via a group. */
		@Override
		public List<UserDto> getUsers() {
			Set<Integer> userIds = projectDao.getUsersPerRole(project.getId(), getId()).get(getId());
			return (userIds != null ? userDao.findById(userIds) : Collections.<UserDto> emptyList());
		}

		/**
		 * Not supported by this implementation: see {@link ProjectManager#grantProjectRole}.
		 */
		@Override
		public boolean addMember(Principal user) {
			throw new UnsupportedOperationException("ProjectRole.addMember()");
		}

		/**
		 * Not supported by this implementation: see {@link ProjectManager#revokeProjectRole}.
		 */
		@Override
		public boolean removeMember(Principal user) {
			throw new UnsupportedOperationException("ProjectRole.removeMember()");
		}

		@Override
		public boolean isMember(Principal member) {
			ReferenceDto<?> ref = getReference(member);
			return (ref != null && projectDao.getProjectMembers(project.getId(), getId(), ref).containsKey(getId()));
		}

		@SuppressWarnings("unchecked")
		@Override
		public Enumeration<? extends Principal> members() {
			return (Enumeration<? extends Principal>) new IteratorEnumeration(getMembers().iterator());
		}

		@Override
		public String getUrlLink() {
			return "/proj/admin/editRole.spr?proj_id=" + project.getId() + "&role_id=" + getId();
		}

		@Override
		public String getInterwikiLink() {
			return "[ROLE:" + getId() + "]";
		}

		@Override
		public String getIconUrl() {
			return "/images/entity/role.gif";
		}

		@Override
		public int hashCode() {
			return type.getId().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof ProjectRole) {
				ProjectRole other = (ProjectRole) obj;
				return getId().equals(other.getId()) && other.getProject() != null && IdentifiableDto.equals(project, other.getProject());
			}
			return false;
		}

		@Override
		public String toString() {
			return project.getName() + "/" + type.getName();
		}
	}

	/**
	 * Returns the reference of a project member: a user, a user group or a reference itself.
	 */
	public static ReferenceDto<?> getReference(Object member) {
		if (member instanceof ReferenceDto) {
			return (ReferenceDto<?>) member;
		} else if (member instanceof UserDto) {
			return new ReferenceDto<UserDto>(EntityCache.USER_TYPE, ((UserDto) member).getId());
		} else if (member instanceof UserGroup) {
			return new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, ((UserGroup) member).getId());
		} else if (member instanceof ArtifactDto && ((ArtifactDto) member).isA(18)) {
			return new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, ((ArtifactDto) member).getId());
		}
		return null;
	}

	/**
	 * Checks whether the action data carries the given option.
	 */
	protected static boolean hasOption(ActionData<?> actionData, ActionOptions option) {
		Object data = (actionData != null ? actionData.getData() : null);
		return (data instanceof Collection && ((Collection<?>) data).contains(option));
	}

	/**
	 * Checks the permission of the user to change the roles or members of a project, unless the action data says otherwise.
	 */
	protected void checkProjectPermission(UserDto user, ProjectDto project, ActionData<?> actionData, ProjectPermission permission) throws AccessRightsException {
		if (project == null || project.getId() == null) {
			throw new IllegalArgumentException("Project required");
		}
		if (!hasOption(actionData, ActionOptions.NO_PERMISSION_CHECK) && !hasUserPermission(user, project, permission)) {
			throw new AccessRightsException("Account <" + (user != null ? user.getName() : "--") + "> is not authorized (" + permission + ") in project " + project.getId());
		}
	}

	/**
	 * Checks the licence of the project: if the licence says that projects need their own licence, the
	 * project must have a licence for this host and project that has not expired.
	 *
	 * @param user the user who wants to use the project (currently not considered)
	 * @param project the project to check
	 * @throws ProjectLicenseException if the project has no valid licence
	 */
	public void checkLicense(UserDto user, ProjectDto project) throws ProjectLicenseException {
		if (project != null && licenseCode != null && licenseCode.projectsNeedLicense()) {
			ProjectLicense license = project.getLicense();
			if (license == null) {
				throw new ProjectLicenseException("Project " + project.getName() + " has no license");
			}
			if (!ObjectUtils.equals(license.getProjectId(), project.getId()) || !StringUtils.equals(license.getHostId(), licenseCode.getHostId())) {
				throw new ProjectLicenseException("The license of project " + project.getName() + " is not valid for this project and host");
			}
			if (license.getValidUntil() != null && license.getValidUntil().before(new Date())) {
				throw new ProjectLicenseException("The license of project " + project.getName() + " has expired on " + license.getValidUntil());
			}
		}
	}

	/**
	 * Creates the project role objects from the role ids and role attributes ids of a project.
	 */
	protected List<ProjectRole> getProjectRoles(ProjectDto project, Map<Integer, Integer> roleAttributes) {
		List<ProjectRole> result = new ArrayList<ProjectRole>();
		if (project != null && roleAttributes != null && roleAttributes.size() > 0) {
			Map<Integer, ArtifactDto> attributes = PersistenceUtils.createLookupMap(artifactDao.findById(roleAttributes.values()));
			for (RoleDto role : roleDao.findById(roleAttributes.keySet())) {
				result.add(new ProjectRoleImpl(project, role, attributes.get(roleAttributes.get(role.getId()))));
			}
		}
		return result;
	}

	/**
	 * Returns the roles of a project.
	 *
	 * @param user the requesting user or null
	 * @param projectId the project
	 * @return the project roles (a modifiable list)
	 */
	public List<ProjectRole> getProjectRoles(UserDto user, Integer projectId) {
		ProjectDto project = (projectId != null ? projectDao.findById(projectId) : null);
		return getProjectRoles(project, projectDao.getProjectRoles(projectId));
	}

	/**
	 * Returns a role of a project.
	 *
	 * @param user the requesting user or null
	 * @param projectId the project
	 * @param roleId the role
	 * @return the project role or null, if the project has no such role
	 */
	public ProjectRole getProjectRole(UserDto user, Integer projectId, Integer roleId) {
		ProjectRole result = null;
		IdentifiableFieldValueDto found = projectDao.getProjectRole(projectId, roleId);
		if (found != null) {
			ProjectDto project = projectDao.findById(projectId);
			RoleDto role = roleDao.findById(roleId);
			if (project != null && role != null) {
				result = new ProjectRoleImpl(project, role, found.getIntValue() != null ? artifactDao.findById(found.getIntValue()) : null);
			}
		}
		return result;
	}

	/**
	 * Returns the change history of the attributes of a project role.
	 */
	public List<ProjectRole> getProjectRoleHistory(UserDto user, ProjectRole projectRole) {
		List<ProjectRole> result = new ArrayList<ProjectRole>();
		if (projectRole != null && projectRole.getAttributes() != null && projectRole.getAttributes().getId() != null) {
			for (ArtifactDto revision : artifactDao.getRevisionHistory(user, projectRole.getAttributes().getId(), null, null).getList()) {
				result.add(new ProjectRoleImpl(projectRole.getProject(), projectRole.getType(), revision));
			}
		}
		return result;
	}

	/**
	 * Builds the role configurations of a new project from the project configuration (property "roles" and
	 * "Role_Name.description", ".template" and ".permissions").
	 *
	 * @param project the project to create
	 * @param config the project configuration
	 * @return the role configurations
	 */
	public List<ProjectRole> getRoleConfigurations(ProjectDto project, Properties config) {
		List<ProjectRole> result = new ArrayList<ProjectRole>();
		String roles = (config != null ? config.getProperty("roles") : null);
		Collection<String> roleNames = new LinkedHashSet<String>();
		if (StringUtils.isNotBlank(roles)) {
			for (String role : StringUtils.split(roles, ',')) {
				if (StringUtils.isNotBlank(role)) {
					roleNames.add(role.trim());
				}
			}
		} else {
			roleNames.add("Project Admin");
		}
		if (licenseCode != null) {
			if (!licenseCode.isEnabled("projectRoles")) {
				roleNames = Collections.singleton("Project Admin");
			} else {
				Number maxRolesPerProject = licenseCode.getNumber("maxNumberOfRoles");
				if ((maxRolesPerProject != null) && (maxRolesPerProject.intValue() > 0) && (maxRolesPerProject.intValue() < roleNames.size())) {
					roleNames = new ArrayList<String>(roleNames).subList(0, maxRolesPerProject.intValue());
				}
			}
		}
		for (String roleName : roleNames) {
			String roleProp = roleName.replaceAll(" ", "_");
			String template = StringUtils.defaultIfEmpty(StringUtils.trimToNull(config != null ? config.getProperty(roleProp + ".template") : null), roleName);
			RoleDto role = roleDao.findByName(roleName);
			if (role == null) {
				role = new RoleDto();
				role.setName(roleName);
			}
			RoleDto templateRole = roleName.equals(template) ? role : roleDao.findByName(template);
			int bitmask = projectDao.getDefaultPermissions(project, templateRole, 0, config != null ? config.getProperty(roleProp + ".permissions") : null);
			String description = StringUtils.trimToNull(config != null ? config.getProperty(roleProp + ".description") : null);
			result.add(new RoleConfiguration(project, null, role, description, template, bitmask, new ArrayList<Principal>()));
		}
		return result;
	}

	/**
	 * Creates a new role in a project.
	 *
	 * @param user the user who creates the role
	 * @param project the project
	 * @param role the role (type) to create in the project
	 * @param description the project specific description or null
	 * @param permissions the permissions of the role in the project
	 * @param template the role to take the permissions from, if none are given, or null
	 * @param actionData the comment and options
	 * @return the new project role
	 */
	public ProjectRole createRole(final UserDto user, final ProjectDto project, final RoleDto role, final String description, final Set<ProjectPermission> permissions, final RoleDto template, final ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		checkProjectPermission(user, project, actionData, ProjectPermission.member_role_admin);
		if (role == null || StringUtils.isBlank(role.getName())) {
			throw new IllegalArgumentException("Role name required");
		}
		if (licenseCode != null) {
			Number maxRolesPerProject = licenseCode.getNumber("maxNumberOfRoles");
			if (maxRolesPerProject != null && maxRolesPerProject.intValue() > 0 && projectDao.getProjectRoles(project.getId()).size() >= maxRolesPerProject.intValue()) {
				throw new IllegalArgumentException("The licence allows " + maxRolesPerProject + " roles per project");
			}
		}
		return doInTransaction(new TransactionCallback<ProjectRole>() {
			@Override
			public ProjectRole doInTransaction(org.springframework.transaction.TransactionStatus transaction) throws Exception {
				RoleDto type = role.getId() != null ? role : roleDao.findByName(role.getName());
				if (type == null) {
					type = new RoleDto(role);
					roleDao.create(type);
				} else if (projectDao.getProjectRole(project.getId(), type.getId()) != null) {
					throw new IllegalArgumentException("Role " + type.getName() + " already exists in project " + project.getName());
				}

				int bitmask;
				if (permissions != null) {
					bitmask = projectDao.checkPermissions((int) EnumSetHandler.encode(permissions));
				} else {
					ProjectRole templateRole = (template != null && template.getId() != null ? getProjectRole(user, project.getId(), template.getId()) : null);
					bitmask = (templateRole != null ? templateRole.getBitmask() : projectDao.getDefaultPermissions(project, template != null ? template : type, 0, null));
				}

				ArtifactDto attributes = new ArtifactDto();
				attributes.setTypeId(ROLE_ATTRIBUTES_TYPE);
				attributes.setName(type.getName());
				attributes.setProject(project);
				attributes.setGenericReferenceId(type.getId());
				attributes.setDescription(StringUtils.trimToNull(description));
				attributes.setOwner(user);
				attributes.setStatus(new ArtifactStatusDto(Integer.valueOf(bitmask), null));
				if (template != null) {
					attributes.setString(RoleConfiguration.ROLE_TEMPLATE, template.getName());
				}
				attributes.setComment(actionData != null ? actionData.getComment() : null);
				artifactDao.create(attributes);

				create("createProjectRole", new IdentifiableFieldValueDto(project.getId(), null, attributes.getId(), type.getId()));
				projectDao.clearCache();

				return new ProjectRoleImpl(project, type, attributes);
			}
		});
	}

	/**
	 * Changes the description and permissions of a role in a project.
	 *
	 * @param description the new description or null, to keep the current one
	 * @param permissions the new permissions or null, to keep the current ones
	 */
	public void updateRole(UserDto user, ProjectDto project, RoleDto role, String description, Set<ProjectPermission> permissions, ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		checkProjectPermission(user, project, actionData, ProjectPermission.member_role_admin);
		ProjectRole projectRole = (role != null ? getProjectRole(user, project.getId(), role.getId()) : null);
		if (projectRole == null) {
			throw new IllegalArgumentException("Role " + role + " does not exist in project " + project.getName());
		}
		redefineRole(user, projectRole, projectRole.getType(), description != null ? description : projectRole.getAttributes().getDescription(), permissions, actionData);
	}

	/**
	 * Changes the role (type), description and permissions of a project role.
	 */
	public void redefineRole(final UserDto user, final ProjectRole projectRole, final RoleDto role, final String description, final Set<ProjectPermission> permissions, final ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		if (projectRole == null) {
			throw new IllegalArgumentException("Project role required");
		}
		final ProjectDto project = projectRole.getProject();
		checkProjectPermission(user, project, actionData, ProjectPermission.member_role_admin);

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(org.springframework.transaction.TransactionStatus transaction) throws Exception {
				RoleDto type = projectRole.getType();
				if (role != null && StringUtils.isNotBlank(role.getName()) && !StringUtils.equals(role.getName(), type.getName())) {
					// rename the role: the role (type) of this project is replaced with the role of that name
					RoleDto renamed = roleDao.findByName(role.getName());
					if (renamed == null) {
						renamed = new RoleDto(type);
						renamed.setId(null);
						renamed.setName(role.getName());
						roleDao.create(renamed);
					} else if (projectDao.getProjectRole(project.getId(), renamed.getId()) != null) {
						throw new IllegalArgumentException("Role " + renamed.getName() + " already exists in project " + project.getName());
					}
					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("projectId", project.getId());
					params.put("roleId", type.getId());
					params.put("newRoleId", renamed.getId());
					update("updateProjectRole", params);
					type = renamed;
				}

				ArtifactDto attributes = projectRole.getAttributes().clone();
				attributes.setName(type.getName());
				attributes.setGenericReferenceId(type.getId());
				attributes.setDescription(StringUtils.trimToNull(description));
				if (permissions != null) {
					attributes.setStatus(new ArtifactStatusDto(Integer.valueOf(projectDao.checkPermissions((int) EnumSetHandler.encode(permissions))), null));
				}
				attributes.setLastModifiedBy(user);
				attributes.setLastModifiedAt(null);
				attributes.setComment(actionData != null ? actionData.getComment() : null);
				artifactDao.update(attributes);
				projectDao.clearCache();
				return null;
			}
		});
		resetCachedMemberships(projectDao.getUsersPerRole(project.getId(), projectRole.getId()).get(projectRole.getId()));
	}

	/**
	 * Deletes a role from a project: the members lose the role.
	 */
	public void deleteRole(final UserDto user, final ProjectDto project, final RoleDto role, final ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		checkProjectPermission(user, project, actionData, ProjectPermission.member_role_admin);
		final ProjectRole projectRole = (role != null ? getProjectRole(user, project.getId(), role.getId()) : null);
		if (projectRole == null) {
			throw new IllegalArgumentException("Role " + role + " does not exist in project " + project.getName());
		}
		Set<Integer> users = projectDao.getUsersPerRole(project.getId(), role.getId()).get(role.getId());

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(org.springframework.transaction.TransactionStatus transaction) throws Exception {
				setProjectRoleMembers(user, project, projectRole.getType(), Collections.<Principal> emptyList(), actionData);
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("projectId", project.getId());
				params.put("roleId", role.getId());
				delete("deleteProjectRole", params);
				if (projectRole.getAttributes().getId() != null) {
					artifactDao.delete(user, Collections.singletonList(projectRole.getAttributes().getId()));
				}
				projectDao.clearCache();
				return null;
			}
		});
		resetCachedMemberships(users);
	}

	/**
	 * Resets the cached project memberships and permissions of the given users.
	 */
	protected void resetCachedMemberships(Collection<Integer> userIds) {
		if (userIds != null && userIds.size() > 0) {
			projectDao.removeCachedMemberships(userIds);
			userDao.removeCachedPermissionsAndPreferences(userIds);
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.USER_TYPE, userIds);
			}
		}
	}

	/**
	 * Returns the users (ids) behind the given member references: the users themselves and the members of the groups.
	 */
	protected Set<Integer> getUserIds(Collection<? extends ReferenceDto<?>> members) {
		Set<Integer> result = new HashSet<Integer>();
		Set<Integer> groupIds = new HashSet<Integer>();
		for (ReferenceDto<?> member : members) {
			if (EntityCache.USER_TYPE.equals(member.getTypeId())) {
				result.add(member.getId());
			} else if (EntityCache.ARTIFACT_TYPE.equals(member.getTypeId())) {
				groupIds.add(member.getId());
			}
		}
		if (groupIds.size() > 0) {
			for (Set<Integer> groupMembers : userDao.getGroupMembers(groupIds).values()) {
				if (groupMembers != null) {
					result.addAll(groupMembers);
				}
			}
		}
		return result;
	}

	/**
	 * Sets the roles of the given members in a project: roles not given are revoked, roles given are granted.
	 *
	 * @param user the user who changes the members
	 * @param project the project
	 * @param membersAndRoles the members (users, groups or their references) with their new roles (role objects or ids); null or empty roles remove the member
	 * @param actionData the comment and options
	 */
	public void setProjectMemberRoles(final UserDto user, final ProjectDto project, final Map<?, ? extends Collection<?>> membersAndRoles, final ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		checkProjectPermission(user, project, actionData, ProjectPermission.members_admin);
		if (membersAndRoles == null || membersAndRoles.isEmpty()) {
			return;
		}

		final Map<ReferenceDto<?>, Set<Integer>> wanted = new HashMap<ReferenceDto<?>, Set<Integer>>(membersAndRoles.size());
		for (Map.Entry<?, ? extends Collection<?>> memberRoles : membersAndRoles.entrySet()) {
			ReferenceDto<?> member = getReference(memberRoles.getKey());
			if (member == null || member.getId() == null) {
				throw new IllegalArgumentException("Illegal project member: " + memberRoles.getKey());
			}
			List<Integer> roleIds = PersistenceUtils.grabIds(memberRoles.getValue());
			wanted.put(member, roleIds != null ? new HashSet<Integer>(roleIds) : new HashSet<Integer>());
		}

		final Map<Integer, Integer> projectRoles = projectDao.getProjectRoles(project.getId());
		for (Set<Integer> roleIds : wanted.values()) {
			for (Integer roleId : roleIds) {
				if (!projectRoles.containsKey(roleId)) {
					throw new IllegalArgumentException("Role " + roleId + " does not exist in project " + project.getName());
				}
			}
		}

		final Set<ReferenceDto<?>> changed = doInTransaction(new TransactionCallback<Set<ReferenceDto<?>>>() {
			@Override
			public Set<ReferenceDto<?>> doInTransaction(org.springframework.transaction.TransactionStatus transaction) throws Exception {
				Set<ReferenceDto<?>> result = new HashSet<ReferenceDto<?>>();
				Map<ReferenceDto<?>, Map<Integer, ArtifactDto>> existing = getProjectMemberAssociations(project.getId(), wanted.keySet());
				List<ArtifactDto> toUpdate = new ArrayList<ArtifactDto>();
				List<IdentifiableFieldValueDto> toCreate = new ArrayList<IdentifiableFieldValueDto>();

				for (Map.Entry<ReferenceDto<?>, Set<Integer>> member : wanted.entrySet()) {
					Set<Integer> missing = new HashSet<Integer>(member.getValue());
					Map<Integer, ArtifactDto> assocs = existing.get(member.getKey());
					if (assocs != null) {
						for (Map.Entry<Integer, ArtifactDto> roleAssoc : assocs.entrySet()) {
							ArtifactDto assoc = roleAssoc.getValue();
							if (assoc == null) {
								continue;
							}
							boolean granted = missing.remove(roleAssoc.getKey());
							Integer status = (granted ? ProjectDao.MEMBERSHIP_ACCEPTED : null);
							if (IdentifiableDto.compareInteger((assoc.getStatus() != null ? assoc.getStatus().getId() : null), status) != 0) {
								// update status, if it was changed
								assoc = assoc.clone();
								assoc.setLastModifiedBy(user);
								assoc.setLastModifiedAt(null);
								assoc.setStatus(status != null ? new ArtifactStatusDto(status, null) : null);
								assoc.setComment(actionData != null ? actionData.getComment() : null); // a new transition in the change history
								toUpdate.add(assoc);
								result.add(member.getKey());
							}
						}
					}

					for (Integer roleId : missing) {
						toCreate.add(createMemberAssociation(user, project, member.getKey(), roleId, ProjectDao.MEMBERSHIP_ACCEPTED, actionData != null ? actionData.getComment() : null));
						result.add(member.getKey());
					}
				}

				if (toUpdate.size() > 0) {
					artifactDao.update(toUpdate);
				}
				if (toCreate.size() > 0) {
					batch(transaction, 1, toCreate.size(), "createProjectMember", toCreate);
				}
				return result;
			}
		});

		// the project membership of the changed members must be reloaded
		if (changed.size() > 0) {
			resetCachedMemberships(getUserIds(changed));
		}
	}

	/**
	 * Creates the association of a member with a role of the project, in the status (accepted, or submitted for a join
	 * request), and returns its row for "createProjectMember".
	 */
	private IdentifiableFieldValueDto createMemberAssociation(UserDto user, ProjectDto project, ReferenceDto<?> member, Integer roleId, Integer status, String comment) {
		ArtifactDto association = new ArtifactDto();
		association.setTypeId(MEMBER_ASSOCIATION_TYPE);
		association.setName(ProjectDao.PROJECT_MEMBER.getName());
		association.setOwner(user);
		association.setStatus(new ArtifactStatusDto(status, null));
		association.setComment(comment);
		artifactDao.create(association);
		return new IdentifiableFieldValueDto(project.getId(), association.getId(), member.getId(), member.getTypeId(), roleId);
	}

	/**
	 * Sets the roles of a member in a project.
	 *
	 * @see #setProjectMemberRoles(UserDto, ProjectDto, Map, ActionData)
	 */
	public void setProjectMemberRoles(UserDto user, ProjectDto project, Principal member, Collection<?> roles, ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		if (member != null) {
			setProjectMemberRoles(user, project, Collections.singletonMap(member, roles), actionData);
		}
	}

	/**
	 * Sets the members of a role in a project: the role is granted to the given members and revoked from all others.
	 */
	public void setProjectRoleMembers(UserDto user, ProjectDto project, RoleDto role, List<? extends Principal> members, ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		checkProjectPermission(user, project, actionData, ProjectPermission.members_admin);
		if (role == null || role.getId() == null || projectDao.getProjectRole(project.getId(), role.getId()) == null) {
			throw new IllegalArgumentException("Role " + role + " does not exist in project " + project.getName());
		}

		Map<ReferenceDto<?>, Principal> wanted = new HashMap<ReferenceDto<?>, Principal>();
		if (members != null) {
			for (Principal member : members) {
				ReferenceDto<?> ref = getReference(member);
				if (ref == null || ref.getId() == null) {
					throw new IllegalArgumentException("Illegal project member: " + member);
				}
				wanted.put(ref, member);
			}
		}

		// the wanted and the current members of the role, with all their roles
		Set<ReferenceDto<?>> affected = new HashSet<ReferenceDto<?>>(wanted.keySet());
		Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers = projectDao.getProjectRoleMemberAssociations(project.getId(), Collections.singletonList(role.getId()), ProjectDao.MEMBERSHIP_ACCEPTED);
		if (roleMembers.get(role.getId()) != null) {
			affected.addAll(roleMembers.get(role.getId()).keySet());
		}

		Map<ReferenceDto<?>, Set<Integer>> membersAndRoles = new HashMap<ReferenceDto<?>, Set<Integer>>(affected.size());
		Map<ReferenceDto<?>, Map<Integer, ArtifactDto>> currentAssocs = getProjectMemberAssociations(project.getId(), affected);
		for (ReferenceDto<?> member : affected) {
			Set<Integer> roles = new HashSet<Integer>();
			Map<Integer, ArtifactDto> assocs = currentAssocs.get(member);
			if (assocs != null) {
				for (Map.Entry<Integer, ArtifactDto> assoc : assocs.entrySet()) {
					if (assoc.getValue() != null && assoc.getValue().getStatus() != null && ProjectDao.MEMBERSHIP_ACCEPTED.equals(assoc.getValue().getStatus().getId())) {
						roles.add(assoc.getKey());
					}
				}
			}
			if (wanted.containsKey(member)) {
				roles.add(role.getId());
			} else {
				roles.remove(role.getId());
			}
			membersAndRoles.put(member, roles);
		}
		if (membersAndRoles.size() > 0) {
			setProjectMemberRoles(user, project, membersAndRoles, actionData);
		}
	}

	/**
	 * Grants a role in a project to a member (user or group).
	 */
	public void grantProjectRole(UserDto user, ProjectDto project, RoleDto role, Principal member, ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		changeProjectRole(user, project, role, member, true, actionData);
	}

	/**
	 * Revokes a role in a project from a member (user or group).
	 */
	public void revokeProjectRole(UserDto user, ProjectDto project, RoleDto role, Principal member, ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		changeProjectRole(user, project, role, member, false, actionData);
	}

	protected void changeProjectRole(UserDto user, ProjectDto project, RoleDto role, Principal member, boolean grant, ActionData<?> actionData) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		ReferenceDto<?> ref = getReference(member);
		if (ref == null || ref.getId() == null || role == null || role.getId() == null) {
			throw new IllegalArgumentException("Illegal project member or role: " + member + ", " + role);
		}
		checkProjectPermission(user, project, actionData, ProjectPermission.members_admin);
		Set<Integer> roles = new HashSet<Integer>();
		Map<Integer, ArtifactDto> assocs = getProjectMemberAssociations(project.getId(), Collections.singletonList(ref)).get(ref);
		if (assocs != null) {
			for (Map.Entry<Integer, ArtifactDto> assoc : assocs.entrySet()) {
				if (assoc.getValue() != null && assoc.getValue().getStatus() != null && ProjectDao.MEMBERSHIP_ACCEPTED.equals(assoc.getValue().getStatus().getId())) {
					roles.add(assoc.getKey());
				}
			}
		}
		if (grant ? roles.add(role.getId()) : roles.remove(role.getId())) {
			setProjectMemberRoles(user, project, Collections.singletonMap(ref, roles), actionData);
		}
	}

	/**
	 * Returns the roles of a member in a project.
	 *
	 * @param user the requesting user or null
	 * @param project the project
	 * @param member the member
	 * @param direct true: only the roles of the member itself; false: also the roles via the member's groups
	 */
	public List<RoleDto> getProjectMemberRoles(UserDto user, ProjectDto project, Principal member, boolean direct) {
		ReferenceDto<?> ref = getReference(member);
		Membership membership = (project != null && ref != null ? projectDao.getPrincipalProjectMembership(ref, project.getId(), direct) : null);
		return (membership != null && membership.getRoleIds() != null ? roleDao.findById(membership.getRoleIds()) : new ArrayList<RoleDto>());
	}

	/**
	 * Resolves the association ids of the given member role associations.
	 *
	 * @param roleMembers the members per role with the association ids, e.g. from {@link ProjectDao#getProjectRoleMemberAssociations}
	 * @return the roles per member with the associations
	 */
	public Map<ReferenceDto<?>, Map<Integer, ArtifactDto>> getMemberRoleAssociations(Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers) {
		Map<ReferenceDto<?>, Map<Integer, ArtifactDto>> result = new LinkedHashMap<ReferenceDto<?>, Map<Integer, ArtifactDto>>();
		if (roleMembers != null && roleMembers.size() > 0) {
			Set<Integer> assocIds = new HashSet<Integer>();
			for (Map<ReferenceDto<?>, Integer> members : roleMembers.values()) {
				assocIds.addAll(members.values());
			}
			Map<Integer, ArtifactDto> assocs = PersistenceUtils.createLookupMap(artifactDao.findById(assocIds));
			for (Map.Entry<Integer, Map<ReferenceDto<?>, Integer>> role : roleMembers.entrySet()) {
				for (Map.Entry<ReferenceDto<?>, Integer> member : role.getValue().entrySet()) {
					Map<Integer, ArtifactDto> roles = result.get(member.getKey());
					if (roles == null) {
						result.put(member.getKey(), roles = new TreeMap<Integer, ArtifactDto>());
					}
					roles.put(role.getKey(), assocs.get(member.getValue()));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the role associations of the members of a project.
	 *
	 * @param projectId the project
	 * @param roles the roles or null for all
	 * @param status the association status or null for all
	 * @return the members with their associations per role
	 */
	public Map<Integer, Map<ReferenceDto<?>, ArtifactDto>> getProjectRoleMemberAssociations(Integer projectId, Collection<?> roles, Integer status) {
		Map<Integer, Map<ReferenceDto<?>, Integer>> found = projectDao.getProjectRoleMemberAssociations(projectId, roles, status);
		Map<Integer, Map<ReferenceDto<?>, ArtifactDto>> result = new HashMap<Integer, Map<ReferenceDto<?>, ArtifactDto>>(found.size());
		for (Map.Entry<ReferenceDto<?>, Map<Integer, ArtifactDto>> member : getMemberRoleAssociations(found).entrySet()) {
			for (Map.Entry<Integer, ArtifactDto> role : member.getValue().entrySet()) {
				Map<ReferenceDto<?>, ArtifactDto> members = result.get(role.getKey());
				if (members == null) {
					result.put(role.getKey(), members = new TreeMap<ReferenceDto<?>, ArtifactDto>());
				}
				members.put(member.getKey(), role.getValue());
			}
		}
		return result;
	}

	/**
	 * Returns the role associations of the given members of a project.
	 *
	 * @param projectId the project
	 * @param members the members or null for all
	 * @return the associations per role of the members
	 */
	public Map<ReferenceDto<?>, Map<Integer, ArtifactDto>> getProjectMemberAssociations(Integer projectId, Collection<? extends ReferenceDto<?>> members) {
		Map<ReferenceDto<?>, Map<Integer, Integer>> found = projectDao.getProjectMemberAssociations(projectId, members);
		Map<ReferenceDto<?>, Map<Integer, ArtifactDto>> result = new HashMap<ReferenceDto<?>, Map<Integer, ArtifactDto>>(found.size());
		if (found.size() > 0) {
			Set<Integer> assocIds = new HashSet<Integer>();
			for (Map<Integer, Integer> roles : found.values()) {
				assocIds.addAll(roles.values());
			}
			Map<Integer, ArtifactDto> assocs = PersistenceUtils.createLookupMap(artifactDao.findById(assocIds));
			for (Map.Entry<ReferenceDto<?>, Map<Integer, Integer>> member : found.entrySet()) {
				Map<Integer, ArtifactDto> roles = new TreeMap<Integer, ArtifactDto>();
				for (Map.Entry<Integer, Integer> role : member.getValue().entrySet()) {
					roles.put(role.getKey(), assocs.get(role.getValue()));
				}
				result.put(member.getKey(), roles);
			}
		}
		return result;
	}

	/**
	 * Returns the members (users and groups) per role of a project.
	 *
	 * @param user the requesting user
	 * @param project the project
	 * @param roles the roles or null for all
	 * @param status the membership status or null for all
	 */
	public Map<RoleDto, List<? extends Principal>> getProjectRoleMembers(UserDto user, ProjectDto project, Collection<?> roles, Integer status) {
		Map<RoleDto, List<? extends Principal>> result = new LinkedHashMap<RoleDto, List<? extends Principal>>();
		if (project != null && project.getId() != null) {
			Map<Integer, Map<ReferenceDto<?>, Integer>> found = projectDao.getProjectRoleMemberAssociations(project.getId(), roles, status);
			for (RoleDto role : roleDao.findById(roles != null ? roles : projectDao.getProjectRoles(project.getId()).keySet())) {
				Map<ReferenceDto<?>, Integer> members = found.get(role.getId());
				result.put(role, members != null ? UserManager.getInstance().resolvePrincipals(user, members.keySet(), null, null) : Collections.<Principal> emptyList());
			}
		}
		return result;
	}

	/**
	 * Returns the change history of the role associations of a member in a project.
	 */
	public Map<RoleDto, List<ArtifactDto>> getProjectMemberRolesHistory(UserDto user, ProjectDto project, ReferenceDto<?> member) {
		Map<RoleDto, List<ArtifactDto>> result = new LinkedHashMap<RoleDto, List<ArtifactDto>>();
		if (project != null && member != null) {
			Map<Integer, Integer> assocs = projectDao.getProjectMemberAssociations(project.getId(), Collections.singletonList(member)).get(member);
			if (assocs != null) {
				for (RoleDto role : roleDao.findById(assocs.keySet())) {
					result.put(role, artifactDao.getRevisionHistory(user, assocs.get(role.getId()), null, null).getList());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the change history of the association of a member with a role in a project.
	 */
	public List<ArtifactDto> getProjectMemberRoleHistory(UserDto user, ProjectDto project, ReferenceDto<?> member, RoleDto role) {
		if (project != null && member != null && role != null) {
			Map<Integer, Integer> assocs = projectDao.getProjectMemberAssociations(project.getId(), Collections.singletonList(member)).get(member);
			Integer assocId = (assocs != null ? assocs.get(role.getId()) : null);
			if (assocId != null) {
				return artifactDao.getRevisionHistory(user, assocId, null, null).getList();
			}
		}
		return new ArrayList<ArtifactDto>();
	}

	/**
	 * Returns the change history of the members of all roles of a project.
	 */
	public Map<RoleDto, Map<? extends Principal, List<ArtifactDto>>> getProjectRoleMembersHistory(UserDto user, ProjectDto project) {
		Map<RoleDto, Map<? extends Principal, List<ArtifactDto>>> result = new LinkedHashMap<RoleDto, Map<? extends Principal, List<ArtifactDto>>>();
		if (project != null && project.getId() != null) {
			for (RoleDto role : roleDao.findById(projectDao.getProjectRoles(project.getId()).keySet())) {
				result.put(role, getProjectRoleMembersHistory(user, project, role));
			}
		}
		return result;
	}

	/**
	 * Returns the change history of the members of a role of a project.
	 */
	public Map<? extends Principal, List<ArtifactDto>> getProjectRoleMembersHistory(UserDto user, ProjectDto project, RoleDto role) {
		Map<Principal, List<ArtifactDto>> result = new LinkedHashMap<Principal, List<ArtifactDto>>();
		if (project != null && role != null && role.getId() != null) {
			Map<ReferenceDto<?>, Integer> members = projectDao.getProjectRoleMemberAssociations(project.getId(), Collections.singletonList(role.getId()), null).get(role.getId());
			if (members != null) {
				for (Principal member : UserManager.getInstance().resolvePrincipals(user, members.keySet(), null, null)) {
					result.put(member, artifactDao.getRevisionHistory(user, members.get(getReference(member)), null, null).getList());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the project memberships of a member (user or group), in the given projects or in all projects
	 * visible for the requesting user.
	 */
	protected Map<ProjectDto, Membership> getPrincipalProjectMemberships(UserDto user, Principal member, List<ProjectDto> projects, boolean direct) {
		Map<ProjectDto, Membership> result = new LinkedHashMap<ProjectDto, Membership>();
		ReferenceDto<?> ref = getReference(member);
		if (ref != null) {
			Map<Integer, Membership> memberships = null;
			if (projects != null) {
				memberships = new HashMap<Integer, Membership>();
				for (ProjectDto project : projects) {
					Membership membership = (project != null ? projectDao.getPrincipalProjectMembership(ref, project.getId(), direct) : null);
					if (membership != null) {
						memberships.put(project.getId(), membership);
					}
				}
			} else {
				memberships = projectDao.findPrincipalsProjectMemberships(Collections.singletonList(ref), direct).get(ref);
			}
			if (memberships != null && memberships.size() > 0) {
				EntityCache cache = EntityCache.getInstance(user);
				for (Map.Entry<Integer, Membership> membership : memberships.entrySet()) {
					ProjectDto project = cache.getProject(membership.getKey());
					if (project != null) {
						result.put(project, membership.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the roles of a member (user or group) per project.
	 */
	public Map<ProjectDto, List<RoleDto>> getPrincipalProjectRoles(UserDto user, Principal member, List<ProjectDto> projects, boolean direct) {
		Map<ProjectDto, List<RoleDto>> result = new LinkedHashMap<ProjectDto, List<RoleDto>>();
		for (Map.Entry<ProjectDto, Membership> membership : getPrincipalProjectMemberships(user, member, projects, direct).entrySet()) {
			result.put(membership.getKey(), roleDao.findById(membership.getValue().getRoleIds()));
		}
		return result;
	}

	/**
	 * Returns the permissions of a member (user or group) per project.
	 */
	public Map<ProjectDto, Set<ProjectPermission>> getPrincipalProjectPermissions(UserDto user, Principal member, List<ProjectDto> projects, boolean direct) {
		Map<ProjectDto, Set<ProjectPermission>> result = new LinkedHashMap<ProjectDto, Set<ProjectPermission>>();
		for (Map.Entry<ProjectDto, Membership> membership : getPrincipalProjectMemberships(user, member, projects, direct).entrySet()) {
			result.put(membership.getKey(), EnumSetHandler.decode(ProjectPermission.class, membership.getValue().getPermissions()));
		}
		return result;
	}

	/**
	 * Returns the change history of the role associations of a member (user or group) per project.
	 *
	 * @param projects the projects or null for all
	 * @param roles the roles or null for all
	 */
	public Map<ProjectDto, Map<RoleDto, List<ArtifactDto>>> getPrincipalProjectRolesHistory(UserDto user, Principal member, Collection<?> projects, Collection<?> roles) {
		Map<ProjectDto, Map<RoleDto, List<ArtifactDto>>> result = new LinkedHashMap<ProjectDto, Map<RoleDto, List<ArtifactDto>>>();
		ReferenceDto<?> ref = getReference(member);
		if (ref != null) {
			Map<Integer, Map<Integer, Integer>> found = projectDao.findPrincipalProjectRoleAssocs(ref, projects, roles);
			if (found != null && found.size() > 0) {
				EntityCache cache = EntityCache.getInstance(user);
				for (Map.Entry<Integer, Map<Integer, Integer>> projectAssocs : found.entrySet()) {
					ProjectDto project = cache.getProject(projectAssocs.getKey());
					if (project == null) {
						continue;
					}
					Map<Integer, Integer> assocs = projectAssocs.getValue();
					Map<RoleDto, List<ArtifactDto>> history = new LinkedHashMap<RoleDto, List<ArtifactDto>>();
					for (RoleDto role : roleDao.findById(assocs.keySet())) {
						history.put(role, artifactDao.getRevisionHistory(user, assocs.get(role.getId()), null, null).getList());
					}
					result.put(project, history);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the user groups having a role per project.
	 *
	 * @param projects the projects (objects or ids)
	 * @param roles the roles or null for all
	 */
	public Map<Integer, Map<RoleDto, List<UserGroup>>> getRolesAndGroups(Collection<?> projects, Collection<?> roles) {
		Map<Integer, Map<RoleDto, List<UserGroup>>> result = new HashMap<Integer, Map<RoleDto, List<UserGroup>>>();
		Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> found = projectDao.getProjectRoleMembers(projects, roles, null);
		for (Map.Entry<Integer, Map<Integer, Set<ReferenceDto<?>>>> project : found.entrySet()) {
			Map<RoleDto, List<UserGroup>> roleGroups = new LinkedHashMap<RoleDto, List<UserGroup>>();
			for (RoleDto role : roleDao.findById(project.getValue().keySet())) {
				Set<Integer> groupIds = new HashSet<Integer>();
				for (ReferenceDto<?> member : project.getValue().get(role.getId())) {
					if (EntityCache.ARTIFACT_TYPE.equals(member.getTypeId())) {
						groupIds.add(member.getId());
					}
				}
				if (groupIds.size() > 0) {
					roleGroups.put(role, UserManager.getInstance().getUserGroups(groupIds));
				}
			}
			result.put(project.getKey(), roleGroups);
		}
		return result;
	}

	/**
	 * Returns the trackers of other projects that are derived from (use as template) the trackers of the given project.
	 */
	public List<TrackerDto> findDerivedTrackers(ProjectDto project) {
		Set<Integer> derivedIds = new LinkedHashSet<Integer>();
		if (project != null && project.getId() != null) {
			for (TrackerDto tracker : trackerDao.findByProjectId(project.getId())) {
				List<Integer> derived = trackerDao.getTrackersUsingTemplate(tracker.getId());
				if (derived != null) {
					derivedIds.addAll(derived);
				}
			}
		}
		List<TrackerDto> result = new ArrayList<TrackerDto>();
		if (derivedIds.size() > 0) {
			for (TrackerDto tracker : trackerDao.findById(derivedIds)) {
				if (tracker.getProject() == null || !project.getId().equals(tracker.getProject().getId())) {
					result.add(tracker);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the trackers (and categories) of a template project, that a new project would inherit (link) with the given components.
	 */
	public List<TrackerDto> getTrackersToInherit(UserDto user, Integer templateProjectId, Map<Integer, Map<Integer, CopyMode>> selectedtemplateOptions) {
		List<TrackerDto> result = new ArrayList<TrackerDto>();
		if (templateProjectId != null) {
			Map<Integer, CopyMode> trackersToCopy = getSelectedComponents(selectedtemplateOptions, EntityCache.TRACKER_TYPE, LINK_ALL);
			Map<Integer, CopyMode> categoriesToCopy = getSelectedComponents(selectedtemplateOptions, 50, LINK_ALL);
			for (TrackerDto tracker : trackerDao.findByProjectId(templateProjectId)) {
				if (getCopyMode(tracker.isCategory() ? categoriesToCopy : trackersToCopy, tracker.getId()) == CopyMode.LINK) {
					result.add(tracker);
				}
			}
		}
		return result;
	}

	/**
	 * Removes the trackers that are not to be copied or linked according to the selected components from a project configuration.
	 *
	 * @return the passed configuration
	 */
	public ProjectConfiguration filter(ProjectConfiguration configuration, Map<Integer, Map<Integer, CopyMode>> selectedtemplateOptions) {
		if (configuration != null && configuration.getTrackers() != null) {
			Map<Integer, CopyMode> trackersToCopy = getSelectedComponents(selectedtemplateOptions, EntityCache.TRACKER_TYPE, LINK_ALL);
			Map<Integer, CopyMode> categoriesToCopy = getSelectedComponents(selectedtemplateOptions, 50, LINK_ALL);
			List<TrackerConfigurationDto> trackers = new ArrayList<TrackerConfigurationDto>();
			for (TrackerConfigurationDto tracker : configuration.getTrackers()) {
				TrackerDto dto = tracker.getTracker();
				if (dto != null && getCopyMode(dto.isCategory() ? categoriesToCopy : trackersToCopy, dto.getId()) != CopyMode.DONT) {
					trackers.add(tracker);
				}
			}
			configuration.setTrackers(trackers);
		}
		return configuration;
	}

	/**
	 * Returns the configuration (roles, trackers, associations) of a project.
	 */
	public ProjectConfiguration getConfiguration(UserDto user, ProjectDto project) throws AccessRightsException {
		return getConfiguration(user, project, null);
	}

	/**
	 * Returns the configuration (roles, the given or all trackers, associations) of a project.
	 *
	 * @param trackerIds the trackers to include or null for all
	 * @return the configuration or null, if there is no project
	 */
	public ProjectConfiguration getConfiguration(UserDto user, ProjectDto project, List<Integer> trackerIds) throws AccessRightsException {
		if (project == null || project.getId() == null) {
			return null;
		}
		ProjectConfiguration result = new ProjectConfiguration(project);
		result.setRoles(getProjectRoles(user, project.getId()));

		List<TrackerConfigurationDto> trackers = new ArrayList<TrackerConfigurationDto>();
		for (TrackerDto tracker : trackerManager.findByProject(user, project)) {
			if (trackerIds == null || trackerIds.contains(tracker.getId())) {
				trackers.add(trackerManager.getConfiguration(user, tracker.getId(), false, null));
			}
		}
		result.setTrackers(trackers);
		result.setAssociations(associationDao.findByProject(user, project, Boolean.FALSE));
		return result;
	}
}

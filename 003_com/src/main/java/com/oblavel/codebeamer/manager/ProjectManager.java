/*
 * Manages the life cycle of projects: creating them blank or from a template project, updating,
 * deleting, and answering member, role, permission and join-request queries. One shared instance
 * gets its DAOs, sibling managers, license code and message source through setters, and each of
 * these must be set before the matching method is used. Create, update and delete first fire a pre
 * event through the event multicaster, and any non-null message from it vetoes the change before
 * anything is written; they fire a post event once the work is done. Create and delete run their
 * writes inside a transaction on the SqlMapClientWrapper, rolling back on any Throwable. Access
 * checks go through the static Acl helper and the per-user EntityCache, and the license code caps
 * projects, roles and default trackers.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.LinkedRoleDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * This class provides validation and orchestrate the DAOs to manipulate
 * ProjectDto objects/relational structures.
 */
public class ProjectManager extends AbstractEntityManagerImpl implements LicenseAware {

	private static final Logger log = Logger.getLogger(ProjectManager.class);

	/**
	 * Value written as the package URL into each new project's preferences by setupPreferences;
	 * each line pairs a package prefix with a tab-separated documentation location.
	 */
	public static final String PACKAGE_URL = "java.\thttp://java.sun.com/j2se/1.3/docs/api/\njavax.\thttp://java.sun.com/j2se/1.3/docs/api/\njavax.\thttp://java.sun.com/j2ee/j2sdkee/techdocs/api/";

	public static final String IMPORT_STRUCTURE_COMMENT = "Import directory structure from template project";

	/**
	 * Priority order for setupInitialProjectRoles: when the license caps the number of roles,
	 * these names are picked first, in this order, before any other default role.
	 */
	public static final List<String> DEFAULT_ROLE_NAMES = Collections
			.unmodifiableList(Arrays.asList("Project Admin", "Developer - Intern", "Developer - Extern", "Stakeholder",
					"Customer"));

	/**
	 * Defines the menu tab names embedded in each project navigation.
	 */
	private static final Map<Integer, String> MenuBarItems;
	static {
		// A LinkedHashMap, so insertion order is the tab order; resolveObjectPermissions builds
		// its result buckets in this same order. The keys are also the ids used for
		// selectedComponents when creating from a template (for example 52 for wiki, 50 for
		// categories, 51 for reports, 53 for chats).
		MenuBarItems = new LinkedHashMap<Integer, String>();

		MenuBarItems.put(2, "Project");
		MenuBarItems.put(52, "Wiki");
		MenuBarItems.put(5, "Documents");
		MenuBarItems.put(3, "Trackers");
		MenuBarItems.put(50, "CMDB");
		MenuBarItems.put(51, "Reports");
		MenuBarItems.put(4, "Forums");
		MenuBarItems.put(53, "Chats");
		MenuBarItems.put(6, "Builds");
		MenuBarItems.put(7, "SCM Repository");
	}

	/**
	 * Created eagerly when the class loads, with every dependency null; the setters below must run
	 * before the instance does any work.
	 */
	private static ProjectManager instance = new ProjectManager();

	private GroupDao groupDao;

	private ProjectDao projectDao;

	private ProjectPreferencesDao projectPreferencesDao;

	private EventMulticaster eventMulticaster;

	private LicenseCode licenseCode;

	private ForumDao forumDao;

	private TrackerDao trackerDao;

	private CalendarDaoImpl calendarDao;

	private ArtifactDao artifactDao;

	private ArtifactManager artifactManager;

	private TrackerManager trackerManager;

	private ForumManager forumManager;

	private ForumPostDao forumPostDao;

	private WikiMarkupProcessor wikiMarkupProcessor;

	private WikiPageManager wikiPageManager;

	private WorkingSetManager workingSetManager;

	private ScmProjectManager scmProjectManager;

	private Indexer indexer;

	private GroupUserRoleDao groupUserRoleDao;

	private LinkedRoleDao linkedRoleDao;

	private AssociationDao associationDao;

	private TrackerLayoutDao trackerLayoutDao;

	private GroupRolePermissionDao groupRolePermissionDao;

	private MessageSource messageSource;

	private DataAccessSupport dataAccessSupport;

	private PermissionDao permissionDao;

	/**
	 * Defines the project join request events dispatched to project listeners.
	 */
	public static class ProjectEvent extends EventMulticaster.Event<ProjectListener> {

		/**
		 * Event codes understood by notify; any other code reaching notify calls no listener
		 * method.
		 */
		public static final int JOIN_REQUESTED = 8;

		public static final int JOIN_ACCEPTED = 9;

		public static final int JOIN_REJECTED = 10;

		public ProjectEvent(int eventCode) {
			super(eventCode, ProjectListener.class);
		}

		@Override
		public void notify(ProjectListener listener, BaseEvent event) throws VetoException {
			// Routes the event to the one listener callback that matches this event's code, so
			// each ProjectEvent instance drives a single kind of callback.
			switch (getEventCode()) {
			case JOIN_REQUESTED:
				listener.userJoinRequested(event);
				break;
			case JOIN_ACCEPTED:
				listener.userJoinAccepted(event);
				break;
			case JOIN_REJECTED:
				listener.userJoinRejected(event);
				break;
			}
		}
	}

	/**
	 * Protected so that callers use the shared instance from getInstance while subclasses can
	 * still be created.
	 */
	protected ProjectManager() {
	}

	public static ProjectManager getInstance() {
		return instance;
	}

	/**
	 * @return menu tab name for a specific item type id.
	 */
	public static String getMenuBarItem(Integer typeId) {
		// Returns null for any type id that is not one of the ten keys in MenuBarItems.
		return MenuBarItems.get(typeId);
	}

	/**
	 * Creates a new project.
	 *
	 * @throws AccessRightsException
	 *             if the user does not have access to create a project.
	 * @throws ChangeVetoedException
	 *             if a listener vetoes creation.
	 */
	public void create(UserDto user, ProjectDto project, ActionData actionData) throws AccessRightsException,
			ChangeVetoedException {
		// The license limit is checked before validation and before the permission check, so an
		// installation already at its limit rejects every create with the license message.
		checkLicencedNumProjects();

		validate(user, project);
		checkCreateProjectPermission(user);

		// The address is null when there is no action data or no request; the creating host name
		// is resolved and stored only when an address exists.
		String remoteAddress = (actionData == null || actionData.getRequest() == null) ? null : actionData.getRequest()
				.getRemoteAddr();
		if (remoteAddress != null) {
			project.setCreatedFromHost(Common.getCanonicalHostName(remoteAddress));
		}
		project.setCreatedBy(user);

		// A non-null message from a pre-create listener vetoes creation here, while nothing has
		// been written yet, so no rollback is needed.
		String message = eventMulticaster.firePreIdentifiableCreated(user, remoteAddress, project);
		if (message != null) {
			log.warn("Create of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// Wiki descriptions are rewritten before saving; processAfterSaving runs only after
		// projectDao.create, once the project row exists. This line reads actionData.getRequest()
		// without the null guard used above.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), project, project, user);
		if (wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
			project.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(),
					project.getDescription(), wikiContext));
		}

		// Stays true only until projectDao.create succeeds, so the catch block turns an integrity
		// violation into the duplicate-name veto only when the project insert itself failed; later
		// failures become PersistenceException.
		boolean first = true;
		final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) dataAccessSupport.getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			final ProjectDto projectToCreate = project;
			projectDao.create(projectToCreate);
			first = false;

			if (wikiMarkupProcessor.isWikiFormat(projectToCreate.getDescriptionFormat())) {
				wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), projectToCreate.getDescription(),
						wikiContext);
			}

			// Creates the project's Acl group with type id 2 and the new project id as object id,
			// fills it with the default roles, then makes the creator its Project Admin.
			final GroupDto projectGroup = Acl.createGroup(projectToCreate.getId(), 2, projectToCreate.getId(), null);
			setupInitialProjectRoles(projectGroup);

			RoleDto projectAdminRole = Acl.findRole("Project Admin", projectGroup);
			Acl.setUserRole(PersistenceUtils.createSingleItemList(user),
					PersistenceUtils.createSingleItemList(projectAdminRole), projectGroup, false);

			// Registers the new project in the creator's EntityCache before the calendar,
			// preferences and default data are built, all within the still-open transaction.
			EntityCache.getInstance(user).put(EntityCache.PROJECT_TYPE, projectToCreate);

			setupWorkTimeCalendar(projectToCreate, null);
			setupPreferences(projectToCreate);
			// Creates the default wiki homepage, trackers, forums and chat, each gated by the
			// license; veto failures for trackers and forums are logged there and do not abort
			// creation.
			createProjectDefaultData(user, projectToCreate, actionData.getRequest());

			eventMulticaster.firePostIdentifiableCreated(user, remoteAddress, projectToCreate);

			sqlMap.commitTransaction();
		} catch (Throwable ex) {
			// Any failure, including checked exceptions and errors, rolls back the whole
			// transaction and clears the project DAO cache, so no partial project with its group,
			// roles or calendar stays behind.
			log.error("Exception", ex);
			sqlMap.rollbackTransaction();
			projectDao.clearCache();
			if (first && dataAccessSupport.isSQLIntegrityViolation(ex)) {
				throw new ChangeVetoedException("Project is under creation with the same name");
			}
			throw new PersistenceException(ex);
		} finally {
			// endTransaction runs after both commit and rollback; an SQLException here is only
			// logged, so it never hides the original result or exception.
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Checks the licensed number of projects using by license code.
	 */
	public void checkLicencedNumProjects() throws IllegalArgumentException {
		// Counts every project in the system, not just the caller's. Example: with
		// maxNumberOfProjects set to 5 and five projects already stored, 5 >= 5 holds and an
		// IllegalArgumentException carrying the localized message is thrown. Without a license
		// code, or with no limit in it, nothing is checked.
		Number limit = (licenseCode != null) ? licenseCode.getNumber("maxNumberOfProjects") : null;
		if (limit != null && (projectDao.findAll().size() >= limit.intValue())) {
			String msg = messageSource.getMessage("proj.create.free.edition.too.many.projects", new Object[] {
					licenseCode.getType(), limit }, Locale.getDefault());
			throw new IllegalArgumentException(msg);
		}

	}

	/**
	 * Creates new project from an existing project if templateProjectId is
	 * specified, otherwise calls
	 * {@link #create(UserDto, ProjectDto, ActionData)} method.
	 *
	 * @throws AccessRightsException
	 *             if the user does not have access to create a project.
	 */
	public void create(final UserDto user, ProjectDto project, ActionData actionData, final Integer templateProjectId,
			final Map<Integer, Collection<Integer>> selectedComponents) throws AccessRightsException,
			ChangeVetoedException {
		checkLicencedNumProjects();

		// A null, zero or negative template id means no template, so the plain create handles it,
		// including its own second license check.
		if (templateProjectId == null || templateProjectId.intValue() <= 0) {
			create(user, project, actionData);
			return;
		}

		validate(user, project);
		checkCreateProjectPermission(user);

		final ProjectDto templateProject = findById(user, templateProjectId);
		final HttpServletRequest request = (actionData == null) ? null : actionData.getRequest();
		String remoteAddress = (request == null) ? null : request.getRemoteAddr();
		if (remoteAddress != null) {
			project.setCreatedFromHost(Common.getCanonicalHostName(remoteAddress));
		}
		project.setCreatedBy(user);

		// use the template projects values if not supplied by web application
		if (project.getCategory() == null) {
			project.setCategory(templateProject.getCategory());
		}
		if (project.getDescription() == null) {
			project.setDescription(templateProject.getDescription());
			project.setDescriptionFormat(templateProject.getDescriptionFormat());
		}
		project.setPropagation(templateProject.getPropagation());

		String message = eventMulticaster.firePreIdentifiableCreated(user, remoteAddress, project);
		if (message != null) {
			log.warn("Create of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), project, project, user);
		if (wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
			project.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(),
					project.getDescription(), wikiContext));
		}

		boolean first = true;
		final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) dataAccessSupport.getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			final ProjectDto projectToCreate = project;
			projectDao.create(projectToCreate);
			first = false;

			// Key 9 of selectedComponents controls the calendar: a null lookup result (map null,
			// or key present with a null value) copies the template's calendar entries, while a
			// missing key or any list gives a fresh calendar.
			if (getSelectedComponents(selectedComponents, 9, null) == null) {
				setupWorkTimeCalendar(projectToCreate, templateProject);
			} else {
				setupWorkTimeCalendar(projectToCreate, null);
			}
			setupPreferences(projectToCreate);

			// Reread the created project
			project = projectDao.findById(projectToCreate.getId());

			if (wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
				wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), project.getDescription(), wikiContext);
			}

			// Roles are cloned from the template project's group with their permissions before any
			// mapping is resolved, since resolveRolesToMap needs the new project's roles to exist.
			final GroupDto projectGroup = Acl.createGroup(project.getId(), 2, project.getId(), null);

			//create roles for the project if it has a template project
			final GroupDto templateProjectGroup = Acl.findGroup(templateProjectId.intValue(), 2);
			final Map<RoleDto, List<PermissionDto>> templateRolePermissions = Acl
					.getGroupRolePermissions(templateProjectGroup);

			if (templateRolePermissions != null && !templateRolePermissions.isEmpty()) {
				for (Map.Entry<RoleDto, List<PermissionDto>> entry : templateRolePermissions.entrySet()) {
					Acl.createRole(projectGroup, entry.getKey(), entry.getValue());
				}
			}

			//Mapped roles from template project to new project
			final Map<Object, RoleDto> roleMapping = Acl.resolveRolesToMap(templateProjectId, project.getId());

			// map the default member role id to the new one
			if (templateProject.getDefaultMemberRoleId() != null) {
				// The default member role is rewritten to the new project's counterpart and saved
				// with a second update; when it cannot be mapped, the field keeps whatever value
				// the stored project has.
				final RoleDto dfltRole = roleMapping.get(templateProject.getDefaultMemberRoleId());
				if (dfltRole != null) {
					// save the mapped role back to the new project
					project.setDefaultMemberRoleId(dfltRole.getId());
					projectDao.update(project);
				}
			}

			// Linked roles are copied with the parent role swapped for the mapped role and the
			// child role kept as is; links whose parent role has no mapping are dropped, and
			// nothing is written when none remain.
			List<LinkedRoleDto> linkedRoles = linkedRoleDao.findByProjectId(templateProject.getId());
			if (linkedRoles != null && !linkedRoles.isEmpty()) {
				final List<LinkedRoleDto> mappedRoles = new ArrayList<LinkedRoleDto>(linkedRoles.size());
				for (LinkedRoleDto link : linkedRoles) {
					final RoleDto role = roleMapping.get(link.getParentRole().getId());
					if (role != null) {
						final LinkedRoleDto copy = new LinkedRoleDto();
						copy.setParentRole(role);
						copy.setChildRole(link.getChildRole());
						mappedRoles.add(copy);
					}
				}
				if (!mappedRoles.isEmpty()) {
					linkedRoleDao.create(mappedRoles);
				}
			}

			// The creator becomes Project Admin only after the template roles exist, since the
			// role is looked up by name in the new group.
			RoleDto projectAdminRole = Acl.findRole("Project Admin", projectGroup);
			Acl.setUserRole(PersistenceUtils.createSingleItemList(user),
					PersistenceUtils.createSingleItemList(projectAdminRole), projectGroup, false);

			// Copy members to the new project from selectedComponents
			final Collection<Integer> membersToCopy = getSelectedComponents(selectedComponents, EntityCache.USER_TYPE,
					null);
			if (membersToCopy == null || !membersToCopy.isEmpty()) {
				Map<RoleDto, Set<UserDto>> templateProjectMembers = groupUserRoleDao.findByGroupId(templateProjectGroup
						.getId());
				Map<RoleDto, List<UserDto>> projectRolesAndMembers = new HashMap<RoleDto, List<UserDto>>();
				for (Map.Entry<RoleDto, Set<UserDto>> gur : templateProjectMembers.entrySet()) {
					final RoleDto mappedRole = roleMapping.get(gur.getKey().getId());
					if (mappedRole != null) {
						List<UserDto> role = projectRolesAndMembers.get(mappedRole);
						if (role == null) {
							projectRolesAndMembers.put(mappedRole, role = new ArrayList<UserDto>());
						}
						for (UserDto member : gur.getValue()) {
							if (member != null && (membersToCopy == null || membersToCopy.contains(member.getId()))) {
								role.add(member);
							}
						}
					}
				}
				for (Map.Entry<RoleDto, List<UserDto>> entry : projectRolesAndMembers.entrySet()) {
					RoleDto role = entry.getKey();
					List<UserDto> members = entry.getValue();
					Acl.setUserRole(members, PersistenceUtils.createSingleItemList(role), projectGroup, false);
				}
			}

			// Defaults to an empty list, so when no selection map is given or key 52 is absent a
			// fresh wiki homepage is created; a null value or any non-empty list copies the
			// template's homepage instead.
			final Collection<Integer> wikiToCopy = getSelectedComponents(selectedComponents, 52,
					Collections.EMPTY_LIST);
			if (wikiToCopy != null && wikiToCopy.isEmpty()) {
				createProjectWikiHomepage(user, project, request, templateProjectId);
			} else {
				wikiPageManager.copyProjectHomepage(user, project, request, templateProjectId);
			}

			// Per object type, old template object ids mapped to their new copies' ids; filled for
			// forums, trackers and directories so association type filters can be re-pointed later
			// in this method.
			Map<Integer, Map<Integer, Integer>> oldToNewTypeIds = new HashMap<Integer, Map<Integer, Integer>>(8);

			// Copy forums
			final Collection<Integer> forumsToCopy = getSelectedComponents(selectedComponents,
					EntityCache.FORUM_TYPE, null);
			// Each selected forum is created from its template forum id through ForumManager, and
			// the new id is recorded once create has assigned it.
			if (forumsToCopy == null || !forumsToCopy.isEmpty()) {
				Map<Integer, Integer> oldToNewIds;
				oldToNewTypeIds.put(EntityCache.FORUM_TYPE, oldToNewIds = new HashMap<Integer, Integer>());

				List<ForumDto> forums = forumDao.findByProjectId(templateProjectId);
				for (ForumDto templateForum : forums) {
					if (forumsToCopy == null || forumsToCopy.contains(templateForum.getId())) {
						final ForumDto newForum = new ForumDto();
						newForum.setProject(project);
						forumManager.create(user, newForum, actionData, templateForum.getId());
						oldToNewIds.put(templateForum.getId(), newForum.getId());
					}
				}
			}

			// Copy trackers or create an empty tracker homepage
			final Collection<Integer> trackersToCopy = getSelectedComponents(selectedComponents,
					EntityCache.TRACKER_TYPE, null);
			final Collection<Integer> categoryToCopy = getSelectedComponents(selectedComponents, 50, null);
			// Trackers are skipped only when both the tracker and category selections are
			// explicitly empty. Example: trackers empty but categories null takes the else branch
			// and copies every category and no plain tracker, because each tracker is filtered by
			// its own kind's selection.
			if ((trackersToCopy != null && trackersToCopy.isEmpty())
					&& (categoryToCopy != null && categoryToCopy.isEmpty())) {
				createProjectTrackerHomepage(user, project, actionData.getRequest(), templateProjectId);
			} else {
				Map<Integer, Integer> oldToNewIds;
				oldToNewTypeIds.put(EntityCache.TRACKER_TYPE, oldToNewIds = new HashMap<Integer, Integer>());

				List<TrackerDto> trackers = trackerDao.findByProjectId(templateProjectId);
				for (TrackerDto templateTracker : trackers) {
					final Collection<Integer> filter = templateTracker.isCategory() ? categoryToCopy : trackersToCopy;
					if (filter == null || filter.contains(templateTracker.getId())) {
						// The clone keeps the template's settings, is moved into the new project
						// and remembers the template id; TrackerManager receives the template
						// tracker id as well.
						TrackerDto newTracker = (TrackerDto) templateTracker.clone();
						newTracker.setProject(project);
						newTracker.setTemplateId(templateTracker.getId());
						trackerManager.create(user, newTracker, actionData, templateTracker.getId());
						oldToNewIds.put(templateTracker.getId(), newTracker.getId());
					}
				}
				createProjectTrackerHomepage(user, project, actionData.getRequest(), templateProjectId);
			}

			// copy the state machine definitions from the template project
			artifactDao.copyArtifactStatusOptionsFromProject(project.getId(), templateProjectId);

			// Copy the folder structure from the template project
			final Collection<Integer> dirsToCopy = getSelectedComponents(selectedComponents,
					EntityCache.ARTIFACT_TYPE, Collections.EMPTY_LIST);
			// Defaults to an empty list, so directories are copied only when a selection map names
			// them or maps the key to null. Only top-level artifacts of type 2 are read; the
			// iterator removes unselected ones from the fetched list.
			if (dirsToCopy == null || !dirsToCopy.isEmpty()) {
				final Integer type = 2;
				final List<ArtifactDto> dirs = artifactDao.findTopByProjectAndType(null, templateProjectId, type);
				if (dirs != null && !dirs.isEmpty()) {
					if (dirsToCopy != null) {
						// filter dirs by selected records
						for (Iterator<ArtifactDto> dir = dirs.iterator(); dir.hasNext();) {
							if (!dirsToCopy.contains(dir.next().getId())) {
								dir.remove();
							}
						}
					}
					if (!dirs.isEmpty()) {
						final ArtifactDto destination = new ArtifactDto();
						destination.setProject(project);
						Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(user, dirs, destination,
								Collections.singletonMap(type, type));
						if (!copied.isEmpty()) {
							Map<Integer, Integer> oldToNewIds;
							// Records old to new directory ids; a null value in the copy result is
							// stored as a null new id rather than skipped.
							oldToNewTypeIds.put(EntityCache.ARTIFACT_TYPE, oldToNewIds = new HashMap<Integer, Integer>(
									copied.size()));
							for (Map.Entry<ArtifactDto, ArtifactDto> oldToNew : copied.entrySet()) {
								oldToNewIds.put(oldToNew.getKey().getId(), (oldToNew.getValue() != null) ? oldToNew
										.getValue().getId() : null);
							}
						}
					}
				}
			}

			// Copy reports
			final Collection<Integer> reportsToCopy = getSelectedComponents(selectedComponents, 51,
					Collections.EMPTY_LIST);
			// Reports (artifacts of type 5) follow the same rule as directories, with an empty
			// default, but their new ids are not recorded for association filter remapping.
			if (reportsToCopy == null || !reportsToCopy.isEmpty()) {
				Integer type = 5;
				// query all the reports
				List<ArtifactDto> reports = artifactDao.findByProjectAndType(null, templateProjectId, type);
				if (reports != null && !reports.isEmpty()) {
					if (reportsToCopy != null) {
						// filter by the records selected
						for (Iterator<ArtifactDto> report = reports.iterator(); report.hasNext();) {
							if (!reportsToCopy.contains(report.next().getId())) {
								report.remove();
							}
						}
					}
					if (!reports.isEmpty()) {
						final ArtifactDto destination = new ArtifactDto();
						destination.setProject(project);
						artifactManager.copy(user, reports, destination, Collections.singletonMap(type, type));
					}
				}
			}

			// Copy the chats
			final Collection<Integer> chatsToCopy = getSelectedComponents(selectedComponents, 53, null);
			if (chatsToCopy == null || !chatsToCopy.isEmpty()) {
				// Chats (artifacts of type 4) default to copy-all; each clone is re-owned by the
				// creating user and written straight through the DAO, with no id mapping kept.
				List<ArtifactDto> chats = artifactDao.findByProjectAndType(null, templateProjectId, Integer.valueOf(4));
				for (ArtifactDto chat : chats) {
					if (chatsToCopy == null || chatsToCopy.contains(chat.getId())) {
						chat = (ArtifactDto) chat.clone();
						chat.setProject(project);
						chat.setOwner(user);
						artifactDao.create(chat);
					}
				}
			}

			// Each association type scoped to the template group is cloned with a cleared id and
			// rescoped to the new group, so createType inserts a new row while the template's type
			// stays untouched.
			List<AssociationTypeDto> refTypes = associationDao.findTypes(templateProjectGroup);
			if (refTypes != null && !refTypes.isEmpty()) {
				for (AssociationTypeDto assocType : refTypes) {
					final Integer oldAssocTypeId = assocType.getId();
					assocType = (AssociationTypeDto) assocType.clone();
					assocType.setScope(projectGroup);
					assocType.setId(null);
					if (assocType.getFilters() != null) {
						for (ObjectFilterDto filter : assocType.getFilters()) {
							// A filter on the template group moves to the new group. A filter on
							// an object of the template project is re-pointed only when that
							// object was copied. Example: a filter on tracker 10 whose copy got id
							// 42 becomes the group found for tracker type and object 42; filters
							// on objects that were not copied are left as they are.
							if (templateProjectGroup.equals(filter.getDomain())) {
								filter.setDomain(projectGroup);
							} else if (filter.getDomain() != null
									&& templateProjectId.equals(filter.getDomain().getProjectId())) {
								Map<Integer, Integer> oldToNewIds;
								if ((oldToNewIds = oldToNewTypeIds.get(filter.getDomain().getTypeId())) != null) {
									Integer newObjectId;
									if ((newObjectId = oldToNewIds.get(filter.getDomain().getObjectId())) != null) {
										filter.setDomain(groupDao.findByTypeAndObjectId(filter.getDomain().getTypeId(),
												newObjectId));
									}
								}
							}
						}
					}
					associationDao.createType(assocType);
					// Tracker layouts of the new project that still refer to the old association
					// type id are switched to the id just created.
					trackerLayoutDao.updateTrackerAssocType("projectId", project.getId(), oldAssocTypeId,
							assocType.getId(), true);
				}
			}

			// The post-create event fires inside the transaction, just before commit.
			eventMulticaster.firePostIdentifiableCreated(user, remoteAddress, project);
			sqlMap.commitTransaction();
		} catch (Throwable ex) {
			log.error("Exception", ex);
			sqlMap.rollbackTransaction();
			if (first && dataAccessSupport.isSQLIntegrityViolation(ex)) {
				throw new ChangeVetoedException("Project is under creation with the same name");
			}
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}

	}

	/**
	 * Null in the result means take everything and an empty collection means take nothing. With no
	 * map or no type the defaults come back unchanged. Example: map {51: null} gives null for 51
	 * and an empty list for 52, since 52 is absent; map {52: [7]} gives [7].
	 */
	protected Collection<Integer> getSelectedComponents(Map<Integer, Collection<Integer>> selectedComponents,
			Integer type, Collection<Integer> defaults) {
		Collection<Integer> components = defaults;
		if (selectedComponents != null && type != null) {
			components = selectedComponents.get(type);
			if (components == null && !selectedComponents.containsKey(type)) {
				components = Collections.emptyList();
			}
		}
		return components;
	}

	/**
	 * Updates project data.
	 *
	 * @throws IllegalArgumentException
	 *             if project is not given.
	 * @throws AccessRightsException
	 *             if the user does not have access to update the project.
	 */
	public void update(UserDto user, ProjectDto project, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {

		// Only the project's admin or a system admin may update; the old state is read before the
		// veto check so listeners see both versions.
		checkProjectAdminPermission(user, project);

		final HttpServletRequest request = (actionData == null) ? null : actionData.getRequest();
		String remoteAddress = (request == null) ? null : request.getRemoteAddr();
		final ProjectDto oldDto = projectDao.findById(project.getId());

		String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddress, project, oldDto);
		if (message != null) {
			log.warn("Update of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// In a proxy transaction the database write and wiki processing are skipped, but
		// reindexing and the post-update event below still run.
		if (!Common.isProxyTransaction()) {
			CodeBeamerWikiContext wikiContext = null;

			// Blank descriptions skip wiki processing, which leaves wikiContext null and so also
			// skips processAfterSaving.
			if (StringUtils.isNotBlank(project.getDescription())
					&& wikiMarkupProcessor.isWikiFormat(project.getDescriptionFormat())) {
				wikiContext = new CodeBeamerWikiContext(request, project, project, user);
				project.setDescription(wikiMarkupProcessor.processBeforeSaving(request, project.getDescription(),
						wikiContext));
			}

			projectDao.update(project);
			if (wikiContext != null) {
				wikiMarkupProcessor.processAfterSaving(request, project.getDescription(), wikiContext);
			}
		}

		// Reindex objects
		indexer.indexArtifacts(project.getClass());

		// Post event gets both the new project and the state read before the update.
		eventMulticaster.firePostIdentifiableUpdated(user, remoteAddress, project, oldDto);
	}

	public void delete(UserDto user, Integer projectId, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {

		// A missing project is logged and ignored, so deleting an already deleted id returns
		// quietly without checking permissions or firing events.
		ProjectDto project = projectDao.findById(projectId);
		if (project == null) {
			log.warn("Couldn't find project #" + projectId + " to delete");
			return;
		}

		checkProjectAdminPermission(user, project);

		String remoteAddress = (actionData == null || actionData.getRequest() == null) ? null : actionData.getRequest()
				.getRemoteAddr();
		String message = eventMulticaster.firePreIdentifiableDeleted(user, remoteAddress, project);
		if (message != null) {
			log.warn("Delete of project [" + project + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// Tracker notifications, tracker layout references, repository data and document storage
		// are removed before the project row, all within one transaction.
		final SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) dataAccessSupport.getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			// delete tracker notifications
			trackerDao.deleteNotificationsByProjectId(projectId);
			// delete the references from the tracker layout settings
			final List<TrackerLayoutDto> affected = trackerManager.deleteByProject(sqlMap, projectId);
			deleteSccProject(project);
			// delete the data stored into the documents root folder
			DocumentManager.getDocumentScc().deleteAll(project);
			projectDao.delete(projectId);
			sqlMap.commitTransaction();

			// update the tracker items if necessary
			if (affected != null && !affected.isEmpty()) {
				// Tracker items touched by the removed layouts are updated only after the first
				// commit and committed again.
				trackerManager.updateTrackerItemsAfterTrackerLayoutChange(user, affected);
				sqlMap.commitTransaction();
			}

			// The working copy directory and the search index entry are removed after the database
			// work; a failure there still reaches the rollback and is rethrown as
			// PersistenceException.
			deleteProjectSourceCodeWorkingCopy(project);
			indexer.delete(project);

			eventMulticaster.firePostIdentifiableDeleted(user, remoteAddress, project);
		} catch (Throwable ex) {
			log.error("Exception", ex);
			sqlMap.rollbackTransaction();
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Runs before permission checks in create; a user without an id counts as unknown.
	 */
	protected void validate(UserDto user, ProjectDto project) throws IllegalArgumentException {
		if (project == null) {
			throw new IllegalArgumentException("ProjectDto must be passed");
		}
		if (user == null || user.getId() == null) {
			throw new IllegalArgumentException("Unknown user cannot access projects");
		}
	}

	public List<ProjectDto> findAll(UserDto user) {
		return findAll(user, null);
	}

	public List<ProjectDto> findAll(UserDto user, Boolean onlyCurrentWorkspace) {
		// TRUE returns the user's activated working-set projects when there are any; otherwise it
		// falls back to the full list with the flag cleared, which switches linked roles back on.
		// An explicit FALSE lists member projects without linked roles.
		if (Boolean.TRUE.equals(onlyCurrentWorkspace)) {
			List projects = workingSetManager.findActivatedItemsByType(user, new Integer(2));
			if (projects != null && !projects.isEmpty()) {
				return projects;
			} else {
				onlyCurrentWorkspace = null;
			}
		}
		final boolean includeLinkedRoles = (onlyCurrentWorkspace == null);
		List<Integer> projIds = new ArrayList<Integer>();
		// Project ids come from the object ids of the user's Acl groups of type 2; the DAO then
		// loads those projects in one call.
		Collection<GroupDto> userGroup = Acl.getUserGroups(user, 2, -1, null, includeLinkedRoles);
		for (GroupDto group : userGroup) {
			projIds.add(group.getObjectId());
		}
		return projectDao.findById(projIds);
	}

	public ProjectDto findById(UserDto user, Integer projectId) {
		return projectDao.findById(user, projectId);
	}

	public List<ProjectDto> findById(UserDto user, Collection<?> projectIds) {
		return projectDao.findById(user, projectIds);
	}

	public ProjectDto findByName(UserDto user, String projectName) {
		return projectDao.findByName(user, projectName);
	}

	public List<ProjectDto> findByUserWorkingSet(UserDto user) {
		int configuration = workingSetManager.getConfiguration(user);
		// Working-set configuration 1 maps to FALSE, any other value to TRUE, which limits the
		// list to the current working set when it has entries.
		Boolean accessType = (configuration == 1) ? Boolean.FALSE : Boolean.TRUE;
		return findAll(user, accessType);
	}

	/**
	 * Populates roles and esp. their associated default permissions for the new
	 * project.
	 *
	 */
	protected void setupInitialProjectRoles(final GroupDto project) {
		// Starts from every default role defined for the group's type. With projectRoles disabled
		// by license, only Project Admin remains. With a positive role cap smaller than the
		// default count, the default role names are taken first and remaining room is filled from
		// the other defaults.
		final Map<String, List<GroupRolePermissionDto>> defaultRolePerms = groupRolePermissionDao
				.findDefaultsByGroupTypeId(project.getTypeId());

		Set<String> initialRoles = defaultRolePerms.keySet();
		if (licenseCode != null) {
			if (!licenseCode.isEnabled("projectRoles")) {
				initialRoles = Collections.singleton("Project Admin");
			} else {
				final Number maxRolesPerProject = licenseCode.getNumber("maxNumberOfRoles");
				// if there's a limit then just fill up the default roles
				if (maxRolesPerProject != null && maxRolesPerProject.intValue() > 0
						&& maxRolesPerProject.intValue() < initialRoles.size()) {
					Set<String> availableRoles = new HashSet<String>(initialRoles);
					availableRoles.removeAll(DEFAULT_ROLE_NAMES);
					initialRoles = new LinkedHashSet<String>(Math
							.min(defaultRolePerms.size(), maxRolesPerProject.intValue()));

					// Example: seven defaults, five of them named in DEFAULT_ROLE_NAMES, and a cap
					// of 3: the loop adds Project Admin, Developer - Intern and Developer - Extern
					// and breaks. With a cap of 6, all five names are added and the block below
					// adds one other role, chosen in HashSet iteration order.
					roleLabel: for (String initialRole : DEFAULT_ROLE_NAMES) {
						if (!defaultRolePerms.containsKey(initialRole)) {
							continue;
						}
						initialRoles.add(initialRole);
						if (initialRoles.size() >= maxRolesPerProject.intValue()) {
							// no room for more roles so just escape the loop
							break roleLabel;
						}
					}

					rolesCreated: if (initialRoles.size() < maxRolesPerProject.intValue()
							&& availableRoles.size() > 0) {
						for (String initialRole : availableRoles) {
							initialRoles.add(initialRole);
							if (initialRoles.size() >= maxRolesPerProject.intValue()) {
								// no room for more roles so just escape the
								// loop
								break rolesCreated;
							}
						}
					}
				}

			}
		}

		// Each role is built from its default permission rows; the role object comes from the last
		// row, so all rows for one name are expected to share it. Names with no rows create no
		// role.
		for (String initialRole : initialRoles) {
			final List<GroupRolePermissionDto> grps = defaultRolePerms.get(initialRole);
			if (grps != null && !grps.isEmpty()) {
				RoleDto role = null;
				final List<PermissionDto> perms = new ArrayList<PermissionDto>(grps.size());
				for (GroupRolePermissionDto grp : grps) {
					role = grp.getRole();
					perms.add(grp.getPermission());
				}
				Acl.createRole(project, role, perms);
			}
		}

	}

	/**
	 * A new Project Calendar is created and given its own Acl group of type 5; when a system
	 * calendar exists, a DEPENDS association links the new calendar to it.
	 */
	protected void setupWorkTimeCalendar(final ProjectDto project, final ProjectDto template) {
		final CalendarDto calendar = new CalendarDto();
		calendar.setProject(project);

		calendar.setName("Project Calendar");
		calendar.setOwner(project.getCreatedBy());
		calendar.setCreatedAt(project.getCreatedAt());

		calendarDao.create(calendar, null);

		artifactManager.setupPermissions(calendar, Acl.createGroup(project.getId(), 5, calendar.getId(), calendar
				.getName()));

		final CalendarDto systemCalendar = calendarDao.getProjectCalendar(null);
		if (systemCalendar != null) {
			final AssociationDto link = new AssociationDto();
			link.setFrom(new ReferenceDto(calendar));
			link.setTypeId(AssociationTypeDto.DEPENDS);
			link.setTo(new ReferenceDto(systemCalendar));
			link.setSubmittedAt(calendar.getCreatedAt());
			link.setSubmitter(calendar.getOwner());
			associationDao.create(link);
		}

		// With a template, the template calendar's entries are written into the new calendar in
		// one update, marked as modified by the owner at creation time.
		if (template != null) {
			final CalendarDto templateCal = calendarDao.getProjectCalendar(template.getId());
			if (templateCal != null) {
				calendar.setLastModifiedBy(calendar.getOwner());
				calendar.setLastModifiedAt(calendar.getCreatedAt());
				calendarDao.update(calendar, calendarDao.getCalendarEntries(templateCal));
			}
		}

	}

	/**
	 * With no user, no access check is made. With a project id, the user must be able to load the
	 * project; with a null project id, which selects the system calendar, the user needs
	 * system_admin. Returns null when access fails or no calendar exists.
	 */
	public WorkTimeCalendar getWorkTimeCalender(UserDto user, Integer projectId) {
		// check the access rights
		if (user != null) {
			if (projectId != null) {
				if (findById(user, projectId) == null) {
					return null;
				}
			} else if (!Acl.hasUserPermission(user, "system_admin")) {
				return null;
			}
		}

		final CalendarDto calendar = calendarDao.getProjectCalendar(projectId);
		return (calendar != null) ? calendarDao.getWorkTimeCalendar(calendar.getId()) : null;
	}

	public ProjectPreferencesDto getProjectPreferences(UserDto user, Integer projectId) {
		// Returns null when the user cannot load the project, so preferences are never returned
		// for a project the user cannot see.
		if (findById(user, projectId) == null) {
			return null;
		}
		return projectPreferencesDao.findByProjectId(projectId);
	}

	/**
	 * Each new project gets preferences with the configured source file groups, ignored
	 * directories and PACKAGE_URL.
	 */
	protected void setupPreferences(final ProjectDto project) {
		ProjectPreferencesDto preferences = new ProjectPreferencesDto();
		preferences.setProject(project);

		preferences.setSourceFileGroups(Config.getFileGroup());
		preferences.setIgnoredSourceDirs(Config.getIgnoredDirs());
		preferences.setPackageURL(PACKAGE_URL);

		projectPreferencesDao.create(preferences);
	}

	public void setProjectPreferences(UserDto user, ProjectPreferencesDto projectPreferences)
			throws AccessRightsException {
		// validate rejects null project references and unknown users before the project admin
		// check.
		validate(user, projectPreferences.getProject());
		checkProjectAdminPermission(user, projectPreferences.getProject());

		projectPreferencesDao.update(projectPreferences);
	}

	public void addUser(UserDto user, Integer projectId, Collection<UserDto> users, Collection<RoleDto> roles) {
		final ProjectDto project = this.findById(user, projectId);
		if (project == null) {
			String msg = "Project not found. Id: " + projectId;
			log.warn(msg);
			throw new IllegalArgumentException(msg);
		}

		// A group descriptor is built from the project's own fields; roles are assigned without
		// the extra flag passed by create.
		final GroupDto projectGroup = new GroupDto(project.getGroupId(), Integer.valueOf(2), project.getId(),
				project.getId());
		Acl.setUserRole(users, roles, projectGroup);
	}

	/**
	 * Passes when the user holds project_admin in the project's group or system_admin globally.
	 */
	protected void checkProjectAdminPermission(UserDto user, ProjectDto project) throws AccessRightsException {
		GroupDto projectGroup = new GroupDto(project.getGroupId(), Integer.valueOf(2), project.getId(), project
				.getId());
		if (!Acl.hasUserPermission(user, "project_admin", projectGroup)
				&& !Acl.hasUserPermission(user, "system_admin")) {
			String msg = "Account <" + (user).getName() + "> is not authorized to update project id: "
					+ project.getId();
			log.warn(msg);
			throw new AccessRightsException(msg);
		}
	}

	protected void checkCreateProjectPermission(UserDto user) throws AccessRightsException {
		// Creating projects needs the system_project_create permission.
		PermissionDto createPermission = Acl.findPermission("system_project_create");
		if (!Acl.hasUserPermission(user, createPermission)) {
			throw new AccessRightsException("Account <" + (user).getName()
					+ "> is not authorized to create projects");
		}
	}

	private void createProjectWikiHomepage(UserDto user, ProjectDto project, HttpServletRequest request,
			Integer templateProjectId) throws IllegalArgumentException {
		wikiPageManager.findOrCreateProjectHomePage(user, project, request,templateProjectId);
	}

	private void createProjectTrackerHomepage(UserDto user, ProjectDto project, HttpServletRequest request,
			Integer templateProjectId) throws IllegalArgumentException {
		wikiPageManager.findOrCreateTrackerHomePage(user, project, request, templateProjectId);
	}

	/**
	 * creates the project defaults for the first owner of the project
	 */
	private void createProjectDefaultData(UserDto user, ProjectDto project, HttpServletRequest request)
			throws AccessRightsException, IllegalArgumentException {
		// Each default item is created when there is no license code or the license enables it;
		// vetoed trackers or forums are logged and skipped, and the chat is created in every case.
		if (licenseCode == null || licenseCode.isEnabled("wikispace")) {
			createProjectDefaultWikiHomepage(user, project, request);
		}
		if (licenseCode == null || licenseCode.isEnabled("trackers")) {
			try {
				createProjectDefaultTrackerHomepage(user, project, request);
				createProjectDefaultTrackers(user, project);
			} catch (ChangeVetoedException ex) {
				log.warn("Failed to create default trackers for project " + project, ex);
			}
		}
		if (licenseCode == null || licenseCode.isEnabled("forums")) {
			try {
				createProjectDefaultForums(user, project);
			} catch (ChangeVetoedException ex) {
				log.warn("Failed to create default forums for project " + project, ex);
			}
		}
		createProjectDefaultChats(user, project);
	}

	private void createProjectDefaultWikiHomepage(UserDto user, ProjectDto project, HttpServletRequest request)
			throws IllegalArgumentException {
		createProjectWikiHomepage(user, project, request, null);
	}

	private void createProjectDefaultTrackerHomepage(UserDto user, ProjectDto project, HttpServletRequest request)
			throws IllegalArgumentException {
		createProjectTrackerHomepage(user, project, request, null);
	}

	private void createProjectDefaultTrackers(UserDto user, ProjectDto project) throws AccessRightsException,
			IllegalArgumentException, ChangeVetoedException {
		final Number maxNumberOfTrackers = licenseCode.getNumber("maxNumberOfTrackers");
		// No tracker limit counts as unlimited. Limit 1 gives an Issues tracker only; 2 gives Bug
		// and Task; 3 adds Change Request; 4 or more also adds Requirements. Zero or negative
		// creates none.
		int noOfTrackers = (maxNumberOfTrackers != null) ? maxNumberOfTrackers.intValue() : Integer.MAX_VALUE;
		if (noOfTrackers > 0) {
			TrackerDto tracker = new TrackerDto();
			tracker.setProject(project);
			tracker.setCreatedBy(user);
			TrackerTypeDto trackerType = new TrackerTypeDto();
			tracker.setType(trackerType);
			tracker.setDescriptionFormat("W");
			tracker.setUsingWorkflow(true);
			if (noOfTrackers == 1) {
				tracker.setName("Issues");
				tracker.setKeyName("ISSUE");
				tracker.setDescription("Issue Tracker");
				tracker.setUsingWorkflow(false);
				trackerType.setId(1);
				trackerManager.create(user, tracker, null);
			} else {
				// One TrackerDto is reused for every create, with only name, key, description and
				// type overwritten; workflow stays switched on for all trackers in this branch.
				tracker.setName("Bug");
				tracker.setKeyName("BUG");
				tracker.setDescription("Bug Tracker");
				trackerType.setId(2);
				trackerManager.create(user, tracker, null);

				if (noOfTrackers >= 4) {
					tracker.setName("Requirements");
					tracker.setKeyName("REQ");
					tracker.setDescription("Requirements Tracker");
					trackerType.setId(5);
					trackerManager.create(user, tracker, null);
				}
				if (noOfTrackers >= 3) {
					tracker.setName("Change Request");
					tracker.setKeyName("CRQ");
					tracker.setDescription("Change Request Tracker");
					trackerType.setId(3);
					trackerManager.create(user, tracker, null);
				}

				tracker.setName("Task");
				tracker.setKeyName("TSK");
				tracker.setDescription("Task Tracker");
				trackerType.setId(6);
				trackerManager.create(user, tracker, null);
			}
		}
	}

	private void createProjectDefaultForums(UserDto user, ProjectDto project) throws AccessRightsException,
			ChangeVetoedException {
		// One ForumDto is reused for the three forums, changing only name, key, description and
		// type id between creates.
		ForumDto forum = new ForumDto();
		forum.setProject(project);
		forum.setCreatedBy(user);
		ForumTypeDto type = new ForumTypeDto();
		forum.setType(type);
		forum.setDescriptionFormat("W");

		forum.setName("Announcements");
		forum.setKeyName("ANN");
		forum.setDescription("Project Announcements");
		type.setId(new Integer(2));
		forumManager.create(user, forum, null);

		forum.setName("Discussion");
		forum.setKeyName("DIS");
		forum.setDescription("Project Discussion");
		type.setId(new Integer(1));
		forumManager.create(user, forum, null);

		forum.setName("News");
		forum.setKeyName("NWS");
		forum.setDescription("Project News");
		type.setId(new Integer(4));
		forumManager.create(user, forum, null);

		// The welcome post is attached to the reused forum object, which at this point holds the
		// News forum's fields from the last create.
		ForumPostDto post = new ForumPostDto();
		post.setForum(forum);
		post.setSubmitter(user);
		post.setSubject("Project Created");
		post.setDescription("Project was created today.");

		forumPostDao.create(post);
	}

	private void createProjectDefaultChats(UserDto user, ProjectDto project) {
		ArtifactDto chat = new ArtifactDto();
		chat.setProject(project);
		chat.setOwner(user);
		chat.setName("General");
		chat.setDescription("Real-Time Messenger");
		chat.setTypeId(new Integer(4));

		artifactDao.create(chat);
	}

	private void deleteProjectSourceCodeWorkingCopy(ProjectDto project) {
		// The working copy lives in a directory named by the project id under the projects
		// directory and is removed recursively.
		String proj_dir = CBPaths.getInstance().getProjectsDir() + File.separatorChar + project.getId();
		log.info("Removing directory <" + proj_dir + ">");
		Common.rmdir(new File(proj_dir));
	}

	private void deleteSccProject(ProjectDto project) {
		final Integer projectId = project.getId();
		// Repository cleanup runs only when the preferences name a repository; errors from the
		// project cleanup are logged without the stack trace and do not stop the deletion.
		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(projectId);
		if (preferences != null && preferences.getRepository() != null) {

			// Run project specific clean up.
			try {
				scmProjectManager.cleanUp(projectId);
			} catch (Throwable ex) {
				log.error("Cannot clean up project (id: " + projectId + ")");
			}

			if (preferences.getRepository().isManagedRepository()) {
				// managed repository under CB control
				// cleanup when project is deleted
				ManagedRespositoryConfiguration repositorySetup = ManagedRespositoryConfiguration.getInstance(project);
				if (repositorySetup != null) {
					repositorySetup.deleteProject();
				} else {
					log.debug("Project has no Repository, cleanup skipped");
				}
			}

		}
	}

	public void copyScmDirectoryStructure(Integer sourceId, Integer destinationId, String userName, String password)
			throws ScmException, IOException {
		ScmRepositoryDto sourceRepository = scmProjectManager.findRepository(sourceId);
		// Unless the full SVN structure is copied, the source repository is looked up with the
		// extra flag set, and sourcePrefixDir is the part of its text after the root repository's
		// text.
		ScmRepository sourceScmRepository = scmProjectManager.findScmRepository(sourceId, !Config.isSvnCopyFullStructure());
		ScmRepository destinationScmRepository = scmProjectManager.findScmRepository(destinationId, false);
		String sourcePrefixDir = null;
		if (!Config.isSvnCopyFullStructure()) {
			ScmRepository sourceRootScmRepository = scmProjectManager.findScmRepository(sourceId, false);
			sourcePrefixDir = StringUtils.substringAfter(sourceScmRepository.toString(), sourceRootScmRepository
					.toString());
		}

		ScmProvider sourceProvider = scmProjectManager.getProvider(sourceId);
		ScmProvider destinationProvider = scmProjectManager.getProvider(destinationId);

		// Lookups happen first and are checked together; the message names the destination id when
		// its repository or provider is missing, otherwise the source id.
		if (sourceScmRepository == null || sourceRepository == null || destinationScmRepository == null) {
			throw new ScmException("No respository found for project <"
					+ ((destinationScmRepository == null) ? destinationId : sourceId) + ">");
		}

		if (sourceProvider == null || destinationProvider == null) {
			throw new ScmException("No respository provider found for project <"
					+ ((destinationProvider == null) ? destinationId : sourceId) + ">");
		}
		// Copying a repository onto itself does nothing.
		if (sourceScmRepository.equals(destinationScmRepository)) {
			return;
		}

		List<ScmDirEntry> entries = sourceProvider.list(sourceScmRepository, null, true, sourceRepository.getTag());
		File tempDir = null;
		try {
			if (entries != null && !entries.isEmpty()) {
				// The temporary file is deleted and recreated as a directory, giving a uniquely
				// named empty folder to mirror the source directories in.
				tempDir = File.createTempFile("cbtemplcopy", null);
				tempDir.delete();
				tempDir.mkdir();

				for (ScmDirEntry entry : entries) {
					if (entry.isDirectory() && !StringUtils.isEmpty(entry.getRelativePath())) {
						// Each insert at index 0 goes in front of the last. Example: relative path
						// src/main, prefix /trunk and temp dir /tmp/x become /src/main, then
						// /trunk/src/main, then /tmp/x/trunk/src/main. Only directory entries with
						// a non-empty path are created.
						StringBuilder path = new StringBuilder(entry.getRelativePath());
						if (!StringUtils.equals(path.substring(0, 1), "/")) {
							path.insert(0, "/");
						}

						if (!StringUtils.isEmpty(sourcePrefixDir)) {
							path.insert(0, sourcePrefixDir);
						}

						path.insert(0, tempDir.getAbsolutePath());
						File createPath = new File(path.toString());
						createPath.mkdirs();
					}
				}

				ScmFileSet fileSet = new ScmFileSet(tempDir);
				// The supplied credentials are set on the destination's provider repository before
				// the import of the mirrored directories.
				destinationScmRepository.getProviderRepository().setUser(userName);
				destinationScmRepository.getProviderRepository().setPassword(password);
				destinationProvider.importFile(destinationScmRepository, fileSet, true, IMPORT_STRUCTURE_COMMENT,
						false);
			}
		} finally {
			// The temporary directory is removed whether the import succeeds or fails.
			if (tempDir != null) {
				Common.rmdir(tempDir);
			}
		}
	}

	public void copyScmDirectoryStructure(ProjectDto source, ProjectDto destination, String userName, String password)
			throws ScmException, IOException {
		copyScmDirectoryStructure(source.getId(), destination.getId(), userName, password);
	}

	public void addUserToDefaultProjects(UserDto user) {
		Map<Integer, List<Integer>> registrationProjects = Config.getRegistrationProjects();
		// Each configured project id is paired with role ids; projects whose group cannot be found
		// are skipped.
		for (Map.Entry<Integer, List<Integer>> entry : registrationProjects.entrySet()) {
			Integer proj_id = entry.getKey();
			GroupDto project = Acl.findGroup(proj_id.intValue(), 2);
			if (project != null) {
				Acl.setUserRole(user, entry.getValue(), project);
			}
		}
	}

	/**
	 * Retrieves all users having 'Project Admin' role in provided projects.
	 *
	 * @param projects
	 *            to find 'Project Admin' users in.
	 * @return list of 'Project Admin' members in provided projects.
	 */
	public Map<Integer, Set<UserDto>> findAdministratorUsers(List<ProjectDto> projects) {
		return findMemberUsers(projects, "Project Admin");
	}

	/**
	 * Finds object permissions of a given member in a given project.
	 *
	 * @return the object permissions resolved from the Entity cache by the menu
	 *         item id.
	 */
	public Map<Integer, Map<ReferableDto, List<PermissionDto>>> findMemberObjectPermissions(final UserDto user,
			final ProjectDto project, final List<Integer> objectTypes, final UserDto member,
			final boolean includeLinkedRoles) throws AccessRightsException {
		// Requires the caller to hold project_admin in the project, per their EntityCache; missing
		// project or member ids return an empty, immutable map without any check. Resolution uses
		// the cache obtained with a null user.
		Map<Integer, Map<ReferableDto, List<PermissionDto>>> result = Collections.emptyMap();

		if (project != null && project.getId() != null && member != null && member.getId() != null) {
			final EntityCache cache = EntityCache.getInstance(user);
			if (!cache.getUserPermissions(EntityCache.PROJECT_TYPE, project.getId()).contains("project_admin")) {
				throw new AccessRightsException("User " + user + " is not a project admin of " + project);
			}

			Map<Integer, Map<Integer, List<PermissionDto>>> objectPermissions = groupRolePermissionDao
					.findProjectObjectPermissionsByMember(user, project.getId(), objectTypes, member.getId(),
							includeLinkedRoles);
			result = resolveObjectPermissions(EntityCache.getInstance(null), objectPermissions);
		}
		return result;
	}

	/**
	 * Finds object permissions of a given role in a given project.
	 *
	 * @return the object permissions resolved from the Entity cache by the menu
	 *         item id.
	 */
	public Map<Integer, Map<ReferableDto, List<PermissionDto>>> findRoleObjectPermissions(final UserDto user,
			final ProjectDto project, final List<Integer> objectTypes, final RoleDto role)
			throws AccessRightsException {
		// Same admin check and resolution as findMemberObjectPermissions, but the DAO selects
		// permissions granted to one role rather than to one member.
		Map<Integer, Map<ReferableDto, List<PermissionDto>>> result = Collections.emptyMap();

		if (project != null && project.getId() != null && role != null && role.getId() != null) {
			final EntityCache cache = EntityCache.getInstance(user);
			if (!cache.getUserPermissions(EntityCache.PROJECT_TYPE, project.getId()).contains("project_admin")) {
				throw new AccessRightsException("User " + user + " is not a project admin of " + project);
			}

			Map<Integer, Map<Integer, List<PermissionDto>>> objectPermissions = groupRolePermissionDao
					.findProjectObjectPermissionsByRole(user, project.getId(), objectTypes, role.getId());
			result = resolveObjectPermissions(EntityCache.getInstance(null), objectPermissions);
		}
		return result;
	}

	/**
	 * Resolves the found object permissions from the groupRolePermissionDao to
	 * referable objects.
	 *
	 * @return the object permissions resolved from the Entity cache by the menu
	 *         item id.
	 */
	protected Map<Integer, Map<ReferableDto, List<PermissionDto>>> resolveObjectPermissions(final EntityCache cache,
			final Map<Integer, Map<Integer, List<PermissionDto>>> objectPermissions) {
		// Returns per type id a map from each object to its case-insensitively sorted permissions,
		// ordered by description. Buckets are created in MenuBarItems order so the result follows
		// the menu order, and empty buckets are dropped at the end.
		Map<Integer, Map<ReferableDto, List<PermissionDto>>> result = Collections.emptyMap();
		if (objectPermissions != null && !objectPermissions.isEmpty()) {
			final Comparator<ReferableDto> sorting = new ReferableDto.DescriptionComparator();

			result = new LinkedHashMap<Integer, Map<ReferableDto, List<PermissionDto>>>(MenuBarItems.size());
			// keep the menu bar order
			for (Integer typeId : MenuBarItems.keySet()) {
				result.put(typeId, new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
			}

			for (Map.Entry<Integer, Map<Integer, List<PermissionDto>>> group : objectPermissions.entrySet()) {
				final Map<Integer, List<PermissionDto>> objectPerms = group.getValue();
				if (!objectPerms.isEmpty()) {
					final Integer typeId = group.getKey();
					cache.load(typeId, objectPerms.keySet());

					// Artifacts are split into tabs: wiki pages go under 52, artifacts of kind 5
					// under 51, kind 4 under 53, others stay under the artifact type. Missing or
					// deleted artifacts are left out.
					if (EntityCache.ARTIFACT_TYPE.equals(typeId)) {
						for (Map.Entry<Integer, List<PermissionDto>> objectPerm : objectPerms.entrySet()) {
							final ArtifactDto artifact = cache.getArtifact(objectPerm.getKey());
							if (artifact != null && !artifact.isDeleted()) {
								Integer subTypeId = typeId;
								if (artifact instanceof WikiPageDto) {
									subTypeId = 52;
								} else if (artifact.isA(5)) {
									subTypeId = 51;
								} else if (artifact.isA(4)) {
									subTypeId = 53;
								}
								Map<ReferableDto, List<PermissionDto>> subTypePerms = result.get(subTypeId);
								if (subTypePerms == null) {
									result.put(subTypeId,
											subTypePerms = new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
								}
								subTypePerms.put(artifact, DtoComparator.IgnoreCase.sort(objectPerm.getValue()));
							}
						}
					} else if (EntityCache.TRACKER_TYPE.equals(typeId)) {
						for (Map.Entry<Integer, List<PermissionDto>> objectPerm : objectPerms.entrySet()) {
							TrackerDto tracker = cache.getTracker(objectPerm.getKey());
							if (tracker != null) {
								// Category trackers go under 50, other trackers under the tracker
								// type; trackers the cache cannot resolve are skipped.
								Integer subTypeId = tracker.isCategory() ? Integer.valueOf(50) : typeId;
								Map<ReferableDto, List<PermissionDto>> subTypePerms = result.get(subTypeId);
								if (subTypePerms == null) {
									result.put(subTypeId,
											subTypePerms = new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
								}
								subTypePerms.put(tracker, DtoComparator.IgnoreCase.sort(objectPerm.getValue()));
							}
						}
					} else {
						Map<ReferableDto, List<PermissionDto>> resolvedObjectPerms = result.get(typeId);
						if (resolvedObjectPerms == null) {
							// normally should be fed from MenuBarItems, unlike
							// above
							result.put(typeId,
									resolvedObjectPerms = new TreeMap<ReferableDto, List<PermissionDto>>(sorting));
						}
						for (Map.Entry<Integer, List<PermissionDto>> objectPerm : objectPerms.entrySet()) {
							final NamedDto object = cache.get(typeId, objectPerm.getKey());
							if (object instanceof ReferableDto) {
								resolvedObjectPerms.put((ReferableDto) object, DtoComparator.IgnoreCase
										.sort(objectPerm.getValue()));
							}
						}
					}
				}
			}

			// Example: if only one tracker resolved, every pre-created bucket except the tracker
			// one is empty and removed, leaving a single entry.
			for (Iterator<Map<ReferableDto, List<PermissionDto>>> it = result.values().iterator(); it.hasNext();) {
				if (it.next().isEmpty()) {
					it.remove();
				}
			}
		}
		return result;
	}

	/**
	 * Maps group id to project id; projects lacking either id are skipped, and if two projects
	 * share a group id the later one wins.
	 */
	protected Map<Integer, Integer> getProjectGroupMap(Collection<ProjectDto> projects) {
		Map<Integer, Integer> projectGroups = new HashMap<Integer, Integer>(projects.size());
		for (ProjectDto project : projects) {
			if (project != null && project.getGroupId() != null && project.getId() != null) {
				projectGroups.put(project.getGroupId(), project.getId());
			}
		}
		return projectGroups;
	}

	/**
	 * Retrieves the project members with roles for given projects and roles.
	 * <p>
	 * And possibly their <b>sub-groups' members</b>
	 */
	public Map<Integer, Map<RoleDto, Set<UserDto>>> findRolesAndMembers(Collection<ProjectDto> projects,
			Collection<?> roles, boolean alsoIndirectMembers) {
		// The DAO answers by group id; results are translated back to project ids, and groups not
		// in the input map are dropped.
		Map<Integer, Map<RoleDto, Set<UserDto>>> result = Collections.emptyMap();
		if (projects != null && projects.size() > 0) {
			Map<Integer, Integer> projectGroups = getProjectGroupMap(projects);
			Map<Integer, Map<RoleDto, Set<UserDto>>> projectRoles = groupUserRoleDao.findByGroupAndRoleId(
					projectGroups.keySet(), roles, false, alsoIndirectMembers);
			if (projectRoles != null && projectRoles.size() > 0) {
				result = new HashMap<Integer, Map<RoleDto, Set<UserDto>>>(projectRoles.size());
				for (Map.Entry<Integer, Map<RoleDto, Set<UserDto>>> project : projectRoles.entrySet()) {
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
	 * Retrieves members with their roles for given projects.
	 * <p>
	 * And possibly their <b>sub-groups' members</b>
	 */
	public Map<Integer, Map<UserDto, Set<RoleDto>>> findMembersAndRoles(Collection<ProjectDto> projects,
			Collection<?> roles, Collection<?> members, boolean alsoIndirectMembers) {
		// Same group-to-project translation as findRolesAndMembers, with the member filter passed
		// through to the DAO.
		Map<Integer, Map<UserDto, Set<RoleDto>>> result = Collections.emptyMap();
		if (projects != null && projects.size() > 0) {
			Map<Integer, Integer> projectGroups = getProjectGroupMap(projects);
			Map<Integer, Map<UserDto, Set<RoleDto>>> projectMembers = groupUserRoleDao.getGroupUsersInRole(projectGroups
					.keySet(), roles, members, alsoIndirectMembers);
			if (projectMembers != null && projectMembers.size() > 0) {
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

	public Map<UserDto, Set<RoleDto>> findMembersAndRoles(ProjectDto project, Collection<?> roles,
			Collection<?> members, boolean alsoIndirectMembers) {
		// Returns an empty map instead of null when the project has no id or no matching members.
		Map<UserDto, Set<RoleDto>> result = null;
		if (project != null && project.getId() != null) {
			Map<Integer, Map<UserDto, Set<RoleDto>>> found = findMembersAndRoles(PersistenceUtils
					.createSingleItemList(project), roles, members, alsoIndirectMembers);
			result = found.get(project.getId());
		}
		return (result != null) ? result : Collections.EMPTY_MAP;
	}

	/**
	 * Returns matching users who have permission in a specific project.
	 *
	 * @param project
	 *            to match users for.
	 * @param permissions
	 *            of users to match.
	 * @param alsoIndirectMembers
	 *            flag to simultaneously match indirect (sub-group) members as
	 *            well.
	 * @return the users with their roles matching to the specified group and
	 *         permission.
	 */
	public Map<UserDto, Set<RoleDto>> findMembersWithPermission(ProjectDto project, Collection<?> permissions,
			boolean alsoIndirectMembers) {
		// Builds the project group descriptor from the project's own fields; a null project yields
		// an empty map.
		return (project != null) ? groupUserRoleDao.findUsersWithGroupPermission(new GroupDto(project.getGroupId(),
				EntityCache.PROJECT_TYPE, project.getId(), project.getId()), permissions, alsoIndirectMembers)
				: Collections.EMPTY_MAP;
	}

	/**
	 * Returns matching users who have permission in a specific project.
	 *
	 * @param project
	 *            to match users for.
	 * @param permissionNames
	 *            of users to match.
	 * @param alsoIndirectMembers
	 *            flag to simultaneously match indirect (sub-group) members as
	 *            well.
	 * @return the users with their roles matching to the specified group and
	 *         permission.
	 */
	public Map<UserDto, Set<RoleDto>> findMembersWithPermission(ProjectDto project, boolean alsoIndirectMembers,
			String... permissionNames) {
		// Permission names are resolved through the permission DAO before the same group lookup as
		// the overload above.
		return (project != null) ? groupUserRoleDao.findUsersWithGroupPermission(new GroupDto(project.getGroupId(),
				EntityCache.PROJECT_TYPE, project.getId(), project.getId()), permissionDao
				.findByNames(permissionNames), alsoIndirectMembers) : Collections.EMPTY_MAP;
	}

	/**
	 * Finds the project members by a specific rolename.
	 *
	 */
	public Map<Integer, Set<UserDto>> findMemberUsers(Collection<ProjectDto> projects, String rolename) {
		// A blank role name returns every member of each project; otherwise a member is kept when
		// any role's name equals it exactly. Example: roles {Developer - Intern} and {Project
		// Admin, Customer} for two users keep only the second user for Project Admin.
		Map<Integer, Set<UserDto>> result = Collections.emptyMap();
		Map<Integer, Map<UserDto, Set<RoleDto>>> projectMembers = findMembersAndRoles(projects, null, null, false);
		if (projectMembers != null && projectMembers.size() > 0) {
			result = new HashMap<Integer, Set<UserDto>>(projectMembers.size());
			rolename = StringUtils.trimToNull(rolename);
			for (Map.Entry<Integer, Map<UserDto, Set<RoleDto>>> project : projectMembers.entrySet()) {
				if (rolename == null) {
					result.put(project.getKey(), project.getValue().keySet());
				} else {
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
		}
		return result;
	}

	/**
	 * Provides a description of a project filter. The qualifier is a string
	 * consisting of a comma separated list of permission names; tokens that are
	 * not permission names are treated as project keynames or categories.
	 *
	 * @param domain
	 *            a group (i.e. project or tracker) specific to a project to
	 *            filter results on.
	 * @return the filter description, or null if no domain is given.
	 */
	public ObjectFilterDto describeFilter(UserDto user, GroupDto domain, String qualifier) {
		// Tokens that resolve to permissions feed the permission part; others are listed as keys.
		// Example: qualifier P, K where P resolves to a permission described as D and K does not
		// gives Projects where user has permission "D" with keyname/category in (K). Returns null
		// without a domain id.
		ObjectFilterDto description = null;
		if (domain != null && domain.getId() != null) {
			StringBuffer permissions = null;
			StringBuffer keys = null;
			if (StringUtils.isNotBlank(qualifier)) {
				final StringTokenizer parser = new StringTokenizer(qualifier, ",");
				while (parser.hasMoreTokens()) {
					final String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						final PermissionDto permission = Acl.findPermission(token);
						if (permission != null) {
							if (permissions != null) {
								permissions.append(", ");
							} else {
								permissions = new StringBuffer(qualifier.length());
							}
							permissions.append(permission.getDescription());
						} else {
							if (keys != null) {
								keys.append(", ");
							} else {
								keys = new StringBuffer(qualifier.length());
							}
							keys.append(token);
						}
					}
				}
			}
			StringBuffer desc = new StringBuffer(40 + ((qualifier != null) ? qualifier.length() : 0));
			if (permissions != null) {
				desc.append("Projects where user has permission \"").append(permissions.toString()).append("\"");
			} else {
				desc.append("Projects accessible to user");
			}
			if (keys != null) {
				desc.append(" with keyname/category in (").append(keys).append(")");
			}
			description = new ObjectFilterDto(null, null, null, desc.toString());
		}
		return description;
	}

	/**
	 * Retrieves projects matching to the conditions. The qualifier is a string
	 * consisting of a comma separated list of permission names. Project
	 * permissions are resolved and projects having these permissions by the
	 * given user are matched. Plus there can be projects with keyname or
	 * category listed.
	 *
	 * @param domain
	 *            a group (i.e. project) specific to a project to filter
	 *            results on.
	 * @return the resulting items or an empty collection.
	 */
	public Collection<ProjectDto> findProjects(UserDto user, GroupDto domain, String qualifier) {
		// Tokens are split into permissions and keys as in describeFilter. Permissions select
		// projects where the user holds them; without any, all the user's projects are used. A
		// user without an id gets an empty list.
		Collection result = Collections.EMPTY_LIST;
		if (user != null && user.getId() != null) {
			List<PermissionDto> permissions = new ArrayList<PermissionDto>(4);
			List<String> keys = new ArrayList<String>(4);
			if (StringUtils.isNotBlank(qualifier)) {
				final StringTokenizer parser = new StringTokenizer(qualifier, ",");
				while (parser.hasMoreTokens()) {
					final String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						final PermissionDto permission = Acl.findPermission(token);
						if (permission != null) {
							permissions.add(permission);
						} else {
							keys.add(token);
						}
					}
				}
			}
			if (!permissions.isEmpty()) {
				Collection<GroupDto> found = groupRolePermissionDao.findObjectsWhereUserHasPermission(user,
						new Integer(2), null, permissions, true);
				if (found != null && !found.isEmpty()) {
					result = projectDao.findById(new GroupHierarchy.ObjectIdCollector(found));
				}
			} else {
				result = findAll(user);
			}
			if (result != null && !result.isEmpty() && !keys.isEmpty()) {
				// Copies into a new list owned here so the iterator can remove entries; a project
				// stays when its key name or category is among the keys.
				result = new ArrayList<ProjectDto>(result);

				for (Iterator<ProjectDto> it = result.iterator(); it.hasNext();) {
					final ProjectDto project = it.next();
					if (!keys.contains(project.getKeyName()) && !keys.contains(project.getCategory())) {
						it.remove();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Adds a join request of the user for the project given, unless the user
	 * already has a pending request for that project.
	 */
	public void addJoinRequestForApproval(UserDto user, ProjectDto project, ActionData actionData) {
		// A pending request for the same project ends the call silently, without a new request or
		// event.
		List<JoinProjectRequestDto> joinProjectRequestsPending = projectDao.findRequestsPending(user);
		for (JoinProjectRequestDto joinProjectRequest : joinProjectRequestsPending) {
			if (joinProjectRequest.getProject().getId().equals(project.getId())) {
				return;
			}
		}

		final JoinProjectRequestDto joinProjectRequest = new JoinProjectRequestDto();
		joinProjectRequest.setUser(user);
		joinProjectRequest.setProject(project);
		joinProjectRequest.setComment(actionData.getComment());

		projectDao.createJoinRequest(joinProjectRequest);

		String remoteAddress = (actionData == null || actionData.getRequest() == null) ? null : actionData
				.getRequest().getRemoteAddr();
		firePostJoinRequested(user, remoteAddress, project, actionData.getComment());
	}

	/**
	 * Retrieves join requests current pending and awaiting for approval.
	 * 
	 * @param user
	 *            to check permissions for. if omitted, no permission check is
	 *            done for the given project.
	 * @param projectId
	 *            to filter for. if omitted, all projects where user has the
	 *            members_admin permission.
	 */
	public List<JoinProjectRequestDto> getPendingJoinRequests(UserDto user, Integer projectId) {
		// With a project id, the request list is filled only when no user is given or the user
		// holds members_admin there; without a project id, it covers every project where the user
		// holds members_admin. With neither, the id list stays empty.
		Collection<Integer> projIds = Collections.emptyList();
		if (projectId != null) {
			// verify permission
			if (user == null
					|| EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, projectId).contains(
							"members_admin")) {
				projIds = PersistenceUtils.createSingleItemList(projectId);
			}
		} else if (user != null) {
			// define projects where user can manage members
			PermissionDto permission = permissionDao.findByName("members_admin");
			Collection<GroupDto> prjGrps = groupRolePermissionDao.findObjectsWhereUserHasPermission(user,
					EntityCache.PROJECT_TYPE, null, PersistenceUtils.createSingleItemList(permission), false);
			projIds = new GroupHierarchy.ObjectIdCollector(prjGrps);
		}
		return projectDao.findRequestsAwaitingForApproval(user, projIds);
	}

	/**
	 * Fires a project event about someone (i.e. user) requesting to join a
	 * project or group with some comment to attach.
	 */
	public void firePostJoinRequested(final UserDto user, final String remoteAddress, final ProjectDto project,
			final String comment) {
		// The three fire methods differ only in event code and in whether the handled account is
		// passed along.
		eventMulticaster.fireEvent(new ProjectEvent(ProjectEvent.JOIN_REQUESTED), 1, user, remoteAddress, project,
				comment);
	}

	/**
	 * Fires a project event about someone (i.e. group admin) rejecting a join
	 * request of a user for a project or group.
	 */
	public void firePostJoinRejected(final UserDto user, final String remoteAddress, final ProjectDto project,
			final String comment, final Object account) {
		eventMulticaster.fireEvent(new ProjectEvent(ProjectEvent.JOIN_REJECTED), 1, user, remoteAddress, project,
				comment, account);
	}

	/**
	 * Fires a project event about someone (i.e. group admin) accepting a join
	 * request of a user for a project or group.
	 */
	public void firePostJoinAccepted(final UserDto user, final String remoteAddress, final ProjectDto project,
			final String comment, final Object account) {
		eventMulticaster.fireEvent(new ProjectEvent(ProjectEvent.JOIN_ACCEPTED), 1, user, remoteAddress, project,
				comment, account);
	}

	public void setGroupDao(GroupDao dao) {
		this.groupDao = dao;
	}

	public void setProjectDao(ProjectDao dao) {
		projectDao = dao;
	}

	public void setForumDao(ForumDao forumDao) {
		this.forumDao = forumDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setEventMulticaster(EventMulticaster multicaster) {
		eventMulticaster = multicaster;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * @param artifactDao
	 *            dao to autowire for dependent objects
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}

	public void setForumPostDao(ForumPostDao forumPostDao) {
		this.forumPostDao = forumPostDao;
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	/**
	 * @param workingSetManager
	 *            the workingSetManager to set
	 */
	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

	public void setLinkedRoleDao(LinkedRoleDao theDao) {
		this.linkedRoleDao = theDao;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao dao) {
		this.groupRolePermissionDao = dao;
	}

	public void setCalendarDao(CalendarDaoImpl calendarDao) {
		this.calendarDao = calendarDao;
	}

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

	public void setMessageSource(MessageSource messageSource) {
		// The message source is kept both in the superclass and here; the license check reads the
		// local copy.
		super.setMessageSource(messageSource);
		this.messageSource = messageSource;
	}

	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}

}

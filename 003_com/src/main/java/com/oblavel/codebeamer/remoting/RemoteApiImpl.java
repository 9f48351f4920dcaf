/*
 * Exposes the server's remote API as a thin layer over the managers and DAOs. Almost every method
 * takes a session token and resolves it through getSession, then checks its arguments with the
 * static validate helpers at the end of the class. It then passes the session user, the arguments
 * and usually an ActionData built from the current servlet request to a single manager or DAO. A
 * caller must first get a token from login, which authenticates against the realm stored in the
 * servlet context and opens a session in RemoteSessionManager; logout ends that session. Manager
 * lists are copied into typed arrays, user records are stripped by prepareUser, and concrete
 * subclasses supply only the servlet context and the request of the call in progress.
 */
package com.oblavel.codebeamer.remoting;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ReportManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerItemCommentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.lock.ArtifactSoftLockManager;
import com.oblavel.codebeamer.manager.lock.SoftLockerInfo;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SourceFileDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WikiPageCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.bean.ServerInfo;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.realm.RealmBase;
import com.oblavel.codebeamer.security.realm.SMRealm;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.servlet.docs.ObjectNotExistsException;
import com.oblavel.codebeamer.servlet.report.TrackerReportResult;
import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AccessControlException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Common implementation of {@link RemoteApi}.
 */
public abstract class RemoteApiImpl implements RemoteApi {

	/**
	 * Logger for sign-in, sign-out and debug listings of the active sessions; rejected logins are
	 * written to the separate remotingLog below instead.
	 */
	private static final Logger log = Logger.getLogger(RemoteApiImpl.class);
	/**
	 * Named "remoting" rather than after the class, so logging configuration can route rejected
	 * login attempts independently of this class's own messages.
	 */
	private static final Logger remotingLog = Logger.getLogger("remoting");

	/**
	 * Supplies the servlet context. authenticate reads the "realm" attribute from it, the soft
	 * lock manager is obtained for it, and synchronous builds receive it.
	 */
	protected abstract ServletContext getServletContext();

	/**
	 * Supplies the request of the call in progress. It feeds the remote address in log messages,
	 * every ActionData, the wiki contexts and the soft-lock owner info, so it must reflect the
	 * current remote call and not one captured earlier.
	 */
	protected abstract HttpServletRequest getServletRequest();

	/**
	 * The collaborators below are fetched once from their getInstance accessors when an instance
	 * is built, and all calls share them afterwards. Only the wiki-to-RTF converter is created
	 * with new, so each instance gets its own.
	 */
	private BinaryContentDao binaryContentDao = BinaryContentDaoImpl.getInstance();

	private EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

	private WikiPageCommentDao wikiPageCommentDao = WikiPageCommentDaoImpl.getInstance();

	private WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

	private WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	private ReportManager reportManager = ReportManager.getInstance();

	private ForumPostManager forumPostManager = ForumPostManager.getInstance();

	private ForumManager forumManager = ForumManager.getInstance();

	private ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();

	private SourceFileDao sourceFileDao = SourceFileDaoImpl.getInstance();

	private BuildDao buildDao = BuildDaoImpl.getInstance();

	private BuildManager buildManager = BuildManager.getInstance();

	private AssociationManager associationManager = AssociationManager.getInstance();

	private TrackerItemAttachmentManager trackerItemAttachmentManager = TrackerItemAttachmentManager.getInstance();

	private TrackerItemCommentManager trackerItemCommentManager = TrackerItemCommentManager.getInstance();

	private TrackerItemHistoryDao trackerItemHistoryDao = TrackerItemHistoryDaoImpl.getInstance();

	private TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	private EntityReferenceManager entityReferenceManager = EntityReferenceManager.getInstance();

	/**
	 * The field name is spelled assocationDao. It is only used to resolve the association type of
	 * a dynamic choice field in findPossibleReferenceFieldValues.
	 */
	private AssociationDao assocationDao = AssociationDaoImpl.getInstance();

	private TrackerManager trackerManager = TrackerManager.getInstance();

	private ArtifactCommentDao artifactCommentDao = ArtifactCommentDaoImpl.getInstance();

	/**
	 * Used by login to recognise a password that arrived encrypted and to decrypt it with the key
	 * from Config.
	 */
	private Crypter crypter = Crypter.getInstance();

	private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	private ArtifactManager artifactManager = ArtifactManager.getInstance();

	/**
	 * Holds the token-to-session mapping: login opens sessions here, logout ends them, and
	 * getSession looks them up on every other call.
	 */
	private RemoteSessionManager remoteSessionManager = RemoteSessionManager.getInstance();

	private ProjectManager projectManager = ProjectManager.getInstance();

	private UserManager userManager = UserManager.getInstance();

	private WorkingSetManager workingSetManager = WorkingSetManager.getInstance();

	private WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();

	/**
	 * Every token-based call passes through here first, so each one counts as a request on the
	 * session and runs with the session's user as Acl's active user. Whatever
	 * remoteSessionManager.getSession does with an unknown token happens here, before any argument
	 * validation in the calling method.
	 */
	protected RemoteSession getSession(String sessionToken) {
		RemoteSession session = remoteSessionManager.getSession(sessionToken);
		// The counter is incremented before the active user is set and before the caller validates
		// anything, so a call that later fails validation is still counted.
		session.incrementRequestCounter();

		// set the "active" user to the current session user.
		Acl.setActiveUser(session.getUser());
		return session;
	}

	@Override
	public String login(String login, String password) {
		HttpServletRequest request = getServletRequest();
		// The first attempt uses the password exactly as the client sent it.
		UserDto user = authenticate(request, login, password);

		// Decryption is tried only when the plain attempt found no user and the crypter recognises
		// the value as encrypted. A plain wrong password therefore gets exactly one attempt, and
		// an encrypted one gets two.
		if (user == null && crypter.isEncrypted(password)) {
			// the password may arrive encrypted: decrypt it and try again
			user = authenticate(request, login, crypter.decrypt(password, Config.getCryptographyKey()));
		}

		// Read once here, so the rejection warning and the success message name the same host.
		String remoteAddress = request.getRemoteAddr();

		// Every failure ends here with one generic message, so the caller cannot tell whether the
		// name, the password or the host caused it. The login name and host go only to the
		// remoting log.
		if (user == null) {
			remotingLog.warn("Remote user <" + login + "> login rejected from host <" + remoteAddress + ">");
			throw new AccessControlException("Invalid username, password or host");
		}

		// The token returned to the client is its only handle on the session, and every later call
		// must present it.
		String token = remoteSessionManager.beginSession(user);
		log.info("Remote user <" + user.getName() + "> signed in from host <" + remoteAddress + ">");
		// The debug line prints the whole session manager through string concatenation, so it is
		// guarded to avoid building that string when debug is off.
		if (log.isDebugEnabled()) {
			log.debug("Active sessions: " + remoteSessionManager);
		}
		return token;
	}

	/**
	 * Tries up to three sources in order and stops at the first one that yields a user. The first
	 * is an SMRealm that reads the request itself. Next, if a login name is given, the login and
	 * password are checked against the realm. Otherwise the user already attached to the request
	 * is used, and failing that the single sign-in user. Returns null when every source fails.
	 */
	private UserDto authenticate(HttpServletRequest request, String login, String password) {
		UserDto user = null;

		// The realm is read from the servlet context on every call rather than cached, so it is
		// whatever is stored under "realm" at that moment.
		RealmBase realm = (RealmBase) getServletContext().getAttribute("realm");

		// The request itself is used for authentication only when the wrapped realm is an SMRealm,
		// and the login and password are not passed on this path.
		if (realm.getRealm() instanceof SMRealm) {
			SMRealm sMRealm = (SMRealm) realm.getRealm();

			// A new StringBuffer is handed over on each attempt, and its contents are not read
			// afterwards.
			user = (UserDto) sMRealm.authenticate(request, new StringBuffer());
		}

		// Reached when the realm is not an SMRealm, or when the SMRealm found no user.
		if (user == null) {
			// isNotBlank treats null, empty and whitespace-only text alike, so a login of "  "
			// skips the realm check and falls through to the request-based lookups.
			if (StringUtils.isNotBlank(login)) {
				user = (UserDto) realm.authenticate(login, password);
			} else {
				// no login name: fall back to the user of the current request
				user = ControllerUtils.getCurrentUser(request);

				// otherwise try the single sign-on user
				if (user == null) {
					user = ControllerUtils.getSingleSigninUser(request);
				}
			}
		}

		return user;
	}

	/**
	 * Ends a session. An unknown or already ended token is not an error; it just produces no log
	 * entry.
	 */
	@Override
	public void logout(String sessionToken) {
		// The fixed test token is checked before any session handling, so no real session is
		// touched when clients test how a nested exception reaches them.
		if (sessionToken.equals(TEST_EXCEPTION_SERIALIZATION_TOKEN)) {
			// The root exception carries an IllegalArgumentException as its cause, giving clients
			// a two-level chain with known messages to compare against.
			throw new CodebeamerRuntimeException(ROOT_EXCEPTION_MESSAGE, new IllegalArgumentException(CAUSE_EXCEPTION_MESSAGE));
		}

		RemoteSession session = remoteSessionManager.endSession(sessionToken);
		// endSession returns null when nothing was ended, so the sign-out message is written only
		// for a session that actually existed.
		if (session != null) {
			String remoteAddress = getServletRequest().getRemoteAddr();
			log.info("Remote session signed out from host <" + remoteAddress + ">");
			if (log.isDebugEnabled()) {
				log.debug("Active sessions: " + remoteSessionManager);
			}
		}
	}

	@Override
	public UserDto getSessionUser(String sessionToken) {
		// Unlike getSessionLastRequestId below, this goes through getSession, so it counts as a
		// request and sets the active user.
		return getSession(sessionToken).getUser();
	}

	@Override
	public String getSessionLastRequestId(String sessionToken) {
		// Looks the session up directly instead of through getSession, so reading the last request
		// id neither increments the request counter nor changes Acl's active user.
		RemoteSession session = remoteSessionManager.getSession(sessionToken);
		return session.getLastRequestId();
	}

	@Override
	public ServerInfo getServerInfo() {
		// All five values come from Config's properties, including os.name and java.version, not
		// from System properties. A key missing there is passed on as null.
		Properties props = Config.getProperties();
		ServerInfo serverInfo = new ServerInfo(props.getProperty("version.main"), props.getProperty("version.minor"), props.getProperty("build.date"),
				props.getProperty("os.name"), props.getProperty("java.version"));
		return serverInfo;
	}

	// UserDto operations

	@Override
	public UserDto createUser(String sessionToken, UserDto user) throws ChangeVetoedException {
		// The session is resolved before validation, so a bad token is reported ahead of a null
		// user argument.
		RemoteSession session = getSession(sessionToken);
		validateRequired("user", user);

		UserDto executor = session.getUser();
		// Only system administrators may create users through the API. The check uses the session
		// user, not anything in the submitted record.
		if (!userManager.isSystemAdministrator(executor)) {
			throw new AccessControlException(executor.getName() + " permission denied for: " + user);
		}

		userManager.create(executor, user, null, new ActionData(getServletRequest()));
		// The created record is returned through prepareUser, so the caller never gets back the
		// password fields it just sent.
		return prepareUser(user);
	}

	@Override
	public void deleteUser(String sessionToken, Integer userId) throws ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("userId", userId);
		// Any permission check is left to userManager.delete, which receives the session user as
		// the acting user.
		userManager.delete(session.getUser(), userId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateUser(String sessionToken, UserDto user) throws ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("user", user);
		userManager.update(session.getUser(), user, null, new ActionData(getServletRequest()));
	}

	@Override
	public UserDto[] findAllUsers(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		// Each record is passed through prepareUser, and the loop keeps the manager's order.
		List<UserDto> users = userManager.findAll(session.getUser());
		List<UserDto> filtered = new ArrayList<>(users.size());
		for (UserDto user : users) {
			filtered.add(prepareUser(user));
		}
		// An empty list from the manager yields an empty array, not null.
		return filtered.toArray(new UserDto[filtered.size()]);
	}

	@Override
	public UserDto findUserById(String sessionToken, Integer userId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("userId", userId);
		UserDto user = userManager.findById(session.getUser(), userId);
		return prepareUser(user);
	}

	@Override
	public UserDto[] findUsersByIds(String sessionToken, Integer[] userIds) {
		RemoteSession session = getSession(sessionToken);
		validateRequired("userIds", userIds);
		// Arrays.asList wraps the array without copying it, and duplicate ids are passed on
		// unchanged.
		List<UserDto> users = userManager.findById(session.getUser(), Arrays.asList(userIds));
		// Unlike findAllUsers, a null list from the manager is returned as null rather than as an
		// empty array.
		if (users == null) {
			return null;
		}
		List<UserDto> filtered = new ArrayList<>(users.size());
		for (UserDto user : users) {
			filtered.add(prepareUser(user));
		}
		return filtered.toArray(new UserDto[filtered.size()]);
	}

	@Override
	public UserDto[] findUsersByProject(String sessionToken, Integer projectId, boolean includeLinkedRoles) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		// includeLinkedRoles is passed to the manager unchanged.
		List<UserDto> users = userManager.findByProject(session.getUser(), projectId, includeLinkedRoles);
		List<UserDto> filtered = new ArrayList<>(users.size());
		for (UserDto user : users) {
			filtered.add(prepareUser(user));
		}
		return filtered.toArray(new UserDto[filtered.size()]);
	}

	/**
	 * Clears the password and the unused1 field before a record leaves the API. The fields are
	 * cleared on the object returned by clone(), not by calling setters on the argument. A null
	 * argument comes back as null, so a lookup that found nothing passes straight through.
	 */
	private static UserDto prepareUser(UserDto user) {
		if (user != null) {
			user = (UserDto) user.clone();
			user.setPassword(null);
			user.setUnused1(null);
		}
		return user;
	}

	// ProjectDto operations

	@Override
	public ProjectDto createProject(String sessionToken, ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("project", project);
		// Returns the same instance that was handed to the manager, so anything the manager set on
		// it during creation reaches the caller.
		projectManager.create(session.getUser(), project, new ActionData(getServletRequest()));
		return project;
	}

	@Override
	public ProjectDto createProjectFromTemplate(String sessionToken, ProjectDto project, Integer templateProjectId) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("project", project);
		validateRequiredIdentifier("templateProjectId", templateProjectId);
		// The history comment links back to the template in wiki markup, with format "W". For
		// template id 12 the text reads "Created as copy of [PROJ:12] by remote API."
		ActionData actionData = new ActionData("Created as copy of [PROJ:" + templateProjectId + "] by remote API.", "W",
				getServletRequest());
		// The trailing null is passed unchanged to the manager's five-argument create.
		projectManager.create(session.getUser(), project, actionData, templateProjectId, null);
		return project;
	}

	@Override
	public void deleteProject(String sessionToken, Integer projectId) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		// Unlike create and update, no ActionData is built here; null is passed instead.
		projectManager.delete(session.getUser(), projectId, null);
	}

	@Override
	public void updateProject(String sessionToken, ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("project", project);
		projectManager.update(session.getUser(), project, new ActionData(getServletRequest()));
	}

	@Override
	public ProjectPreferencesDto getProjectPreferences(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		// Whether the session user may read the preferences is decided inside the manager.
		return projectManager.getProjectPreferences(session.getUser(), projectId);
	}

	@Override
	public void setProjectPreferences(String sessionToken, ProjectPreferencesDto projectPreferences) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("projectPreferences", projectPreferences);
		projectManager.setProjectPreferences(session.getUser(), projectPreferences);
	}

	@Override
	public ProjectDto[] findAllProjects(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		List<ProjectDto> projects = projectManager.findAll(session.getUser());
		// No filtering happens here; the manager decides which projects the session user sees.
		return projects.toArray(new ProjectDto[projects.size()]);
	}

	@Override
	public ProjectDto findProjectById(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		return projectManager.findById(session.getUser(), projectId);
	}

	@Override
	public ProjectDto findProjectByName(String sessionToken, String projectName) {
		RemoteSession session = getSession(sessionToken);
		// Only null and "" are rejected, so a name made of spaces still reaches the lookup.
		validateRequiredNonEmptyString("projectName", projectName);
		return projectManager.findByName(session.getUser(), projectName);
	}

	// Security operations

	@Override
	public void addUserToRole(String sessionToken, Integer userId, Integer projectId, Integer roleId) {
		// Grants a role in a project's group, or in group id 1 when projectId is null. A missing
		// user, role or group, or a missing permission, all end without an exception, so the
		// caller cannot tell a refusal from success.
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("userId", userId);
		validateRequiredIdentifier("roleId", roleId);
		UserDto user = userManager.findById(session.getUser(), userId);
		GroupDto group = null;
		RoleDto role = Acl.findRole(roleId);
		// projectId is optional. Null selects group id 1 and the account-level permission below; a
		// project id selects that project's group and the member-level permission.
		if (projectId == null) {
			group = Acl.findGroup(1);
		} else {
			ProjectDto project = projectManager.findById(session.getUser(), projectId);
			// If the session user cannot find the project, group stays null and the method returns
			// at the check below.
			if (project != null) {
				group = Acl.findGroup(project.getGroupId());
			}
		}
		if ((user == null) || (group == null) || (role == null)) {
			return;
		}
		// The permission name follows the same choice as the group. For example, a null projectId
		// checks "account_role_admin" on group 1, and projectId 7 checks "member_role_admin" on
		// project 7's group.
		PermissionDto permission = Acl.findPermission(projectId == null ? "account_role_admin" : "member_role_admin");
		// The permission is checked against the target group, so admin rights in one project do
		// not let the caller change roles in another.
		if (Acl.hasUserPermission(session.getUser(), permission, group)) {
			Acl.setUserRole(user, role, group);
		}
	}

	@Override
	public void removeUserFromRole(String sessionToken, Integer userId, Integer projectId, Integer roleId) {
		// Mirror of addUserToRole, with the same group and permission choice. It differs only in
		// calling removeUserRole, and it fails just as silently.
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("userId", userId);
		validateRequiredIdentifier("roleId", roleId);
		UserDto user = userManager.findById(session.getUser(), userId);
		GroupDto group = null;
		RoleDto role = Acl.findRole(roleId);
		if (projectId == null) {
			group = Acl.findGroup(1);
		} else {
			ProjectDto project = projectManager.findById(session.getUser(), projectId);
			if (project != null) {
				group = Acl.findGroup(project.getGroupId());
			}
		}
		if ((user == null) || (group == null) || (role == null)) {
			return;
		}
		PermissionDto permission = Acl.findPermission(projectId == null ? "account_role_admin" : "member_role_admin");
		if (Acl.hasUserPermission(session.getUser(), permission, group)) {
			Acl.removeUserRole(user, role, group);
		}
	}

	@Override
	public RoleDto[] findRolesByProject(String sessionToken, Integer projectId) {
		// projectId is not validated, because null is an accepted choice here that selects group
		// id 1.
		RemoteSession session = getSession(sessionToken);
		GroupDto group = null;
		if (projectId == null) {
			group = Acl.findGroup(1);
		} else {
			ProjectDto project = projectManager.findById(session.getUser(), projectId);
			if (project != null) {
				group = Acl.findGroup(project.getGroupId());
			}
		}
		// A null result means the group could not be resolved. The empty array further down means
		// the group exists but the caller lacks the view permission.
		if (group == null) {
			return null;
		}
		// Listing roles needs the "_view" permission, not the "_admin" permission that changing
		// them needs.
		PermissionDto permission = Acl.findPermission(projectId == null ? "account_role_view" : "member_role_view");
		if (Acl.hasUserPermission(session.getUser(), permission, group)) {
			Collection roles = Acl.getGroupRoles(group);
			// The raw Collection is copied into a typed array; the repeated cast has the same
			// effect as a single one.
			return (RoleDto[]) (RoleDto[]) roles.toArray(new RoleDto[roles.size()]);
		}
		return new RoleDto[0];
	}

	@Override
	public RoleDto[] findRolesByProjectAndUser(String sessionToken, Integer projectId, Integer userId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("userId", userId);
		// The target user is looked up as the session user sees it. A user that is not found makes
		// the method return null below.
		UserDto user = userManager.findById(session.getUser(), userId);
		GroupDto group = null;
		if (projectId == null) {
			group = Acl.findGroup(1);
		} else {
			ProjectDto project = projectManager.findById(session.getUser(), projectId);
			if (project != null) {
				group = Acl.findGroup(project.getGroupId());
			}
		}
		// Returns null when either the project group or the user is unresolved, and an empty array
		// when the permission check fails.
		if ((group == null) || (user == null)) {
			return null;
		}
		PermissionDto permission = Acl.findPermission(projectId == null ? "account_role_view" : "member_role_view");
		if (Acl.hasUserPermission(session.getUser(), permission, group)) {
			// Lists only the roles the target user holds in this one group, not in other projects.
			List roles = Acl.getUserGroupRoles(user, group);
			return (RoleDto[]) (RoleDto[]) roles.toArray(new RoleDto[roles.size()]);
		} else {
			return new RoleDto[0];
		}
	}

	@Override
	public PermissionDto findPermissionByName(String sessionToken, String permissionName) {
		// No session lookup is done: the token is not read, and the permission is resolved by name
		// alone.
		validateRequired("permissionName", permissionName);
		return Acl.findPermission(permissionName);
	}

	@Override
	public PermissionDto[] findPermissionsByNames(String sessionToken, String[] permissionNames) {
		validateRequired("permissionNames", permissionNames);
		// The names are joined into one comma-separated string for Acl; for example {"a","b"}
		// becomes "a,b".
		String permissionsCsv = StringUtils.join(permissionNames, ",");
		List<PermissionDto> permissions = Acl.findPermissions(permissionsCsv);
		return permissions.toArray(new PermissionDto[permissions.size()]);
	}

	@Override
	public boolean hasUserPermission(String sessionToken, Integer permissionId) {
		RemoteSession session = getSession(sessionToken);
		// Only null is rejected, so 0 or a negative id still reaches Acl.findPermission.
		validateRequired("permissionId", permissionId);
		PermissionDto permission = Acl.findPermission(permissionId);
		// An unknown permission id answers false rather than throwing.
		if (permission == null) {
			return false;
		}
		return Acl.hasUserPermission(session.getUser(), permission);
	}

	@Override
	public boolean hasUserPermissionOnEntity(String sessionToken, Integer permissionId, Integer entityTypeId, Integer entityId) {
		RemoteSession session = getSession(sessionToken);
		validateRequired("permissionId", permissionId);
		validateRequired("entityTypeId", entityTypeId);
		validateRequired("entityId", entityId);
		PermissionDto permission = Acl.findPermission(permissionId);
		if (permission == null) {
			return false;
		}
		// The entity is described by a GroupDto that carries only its type id and entity id, and
		// the check is made by permission name.
		return Acl.hasUserPermission(session.getUser(), permission.getName(), new GroupDto(null, entityTypeId, entityId, null));
	}

	@Override
	public PermissionDto[] findUserPermissions(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		PermissionDto[] result = null;
		// Permissions come from the session user's EntityCache, not from a fresh Acl query.
		EntityCache cache = EntityCache.getInstance(session.getUser());
		Set<String> perms = cache.getUserPermissions();
		// A null set and an empty set both yield a zero-length array, never null.
		if (perms == null || perms.isEmpty()) {
			result = new PermissionDto[0];
		} else {
			int i = 0;
			// The array is sized from the set, and each name is mapped through Acl.findPermission
			// in the set's iteration order.
			result = new PermissionDto[perms.size()];
			for (String perm : perms) {
				result[i++] = Acl.findPermission(perm);
			}
		}
		return result;
	}

	@Override
	public PermissionDto[] findUserPermissionsByEntity(String sessionToken, Integer entityTypeId, Integer entityId) {
		RemoteSession session = getSession(sessionToken);
		PermissionDto[] result = null;
		validateRequired("entityTypeId", entityTypeId);
		validateRequired("entityId", entityId);
		EntityCache cache = EntityCache.getInstance(session.getUser());
		// Same as findUserPermissions, except that the cache is asked for the permissions on one
		// entity, given by its type id and id.
		Set<String> perms = cache.getUserPermissions(entityTypeId, entityId);
		if (perms == null || perms.isEmpty()) {
			result = new PermissionDto[0];
		} else {
			int i = 0;
			result = new PermissionDto[perms.size()];
			for (String perm : perms) {
				result[i++] = Acl.findPermission(perm);
			}
		}
		return result;
	}

	// ArtifactDto operations

	@Override
	public ArtifactDto createArtifact(String sessionToken, ArtifactDto artifact)
			throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {

		// Creates an artifact without uploaded content and without a history comment.
		RemoteSession session = getSession(sessionToken);
		validateRequired("artifact", artifact);
		// Directories get no ActionData at all. Any other artifact gets an empty stream as its
		// initial content, so a file artifact is created with zero bytes.
		artifactManager.create(session.getUser(),
				artifact,
				artifact.isDirectory() ? null : new ActionData(null, null, new ByteArrayInputStream(new byte[0]), getServletRequest()));
		return artifact;
	}

	@Override
	public ArtifactDto createAndUploadArtifact(String sessionToken, ArtifactDto artifact, byte[] data, String comment, String commentFormat)
			throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("artifact", artifact);
		// The data must hold at least one byte. This check runs before the directory test below,
		// so it also applies when the artifact is a directory.
		validateRequiredNonEmptyByteArray("data", data);
		// comment and commentFormat are passed on without the validation that uploadArtifact
		// applies to them.
		artifactManager.create(session.getUser(),
				artifact,
				artifact.isDirectory() ? null : new ActionData(comment, commentFormat, new ByteArrayInputStream(data), getServletRequest()));
		return artifact;
	}

	@Override
	public void deleteArtifact(String sessionToken, Integer artifactId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		artifactManager.delete(session.getUser(), artifactId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateArtifact(String sessionToken, ArtifactDto artifact) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("artifact", artifact);
		artifactManager.update(session.getUser(), artifact, new ActionData(getServletRequest()));
	}

	@Override
	public void uploadArtifact(String sessionToken, Integer artifactId, byte[] data, String comment, String commentFormat, String checksum)
			throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		validateRequiredNonEmptyByteArray("data", data);
		// The checksum is compared only after the data is known to be non-empty, and a null
		// checksum skips the comparison. A mismatch is therefore reported before any problem with
		// the comment or its format.
		validateChecksum("checksum", data, checksum);
		// The comment may be "" but not null. The format must be one that
		// validateRequiredDescriptionFormat accepts.
		validateRequired("comment", comment);
		validateRequiredDescriptionFormat("commentFormat", commentFormat);
		// The artifact is loaded for the session user, then updated with the new content supplied
		// as a stream over the byte array.
		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		InputStream in = new ByteArrayInputStream(data);
		artifactManager.update(session.getUser(), artifact, new ActionData(comment, commentFormat, in, getServletRequest()));
	}

	@Override
	public void uploadArtifactTemporary(String sessionToken, Integer artifactId, byte[] data, String checksum)
			throws DocumentSccException, AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		validateRequiredNonEmptyByteArray("data", data);
		validateChecksum("checksum", data, checksum);
		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		InputStream in = new ByteArrayInputStream(data);
		// Goes to uploadTemporary instead of update, with no comment or format. The checksum is
		// verified the same way as in uploadArtifact.
		artifactManager.uploadTemporary(session.getUser(), artifact, new ActionData(null, null, in, getServletRequest()));
	}

	@Override
	public byte[] downloadArtifact(String sessionToken, Integer artifactId) throws DocumentSccException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		// The whole content is returned as one byte array.
		byte[] data = artifactManager.download(session.getUser(), artifact, new ActionData(getServletRequest()));
		return data;
	}

	@Override
	public byte[] downloadArtifactRevision(String sessionToken, Integer artifactId, String revision) throws DocumentSccException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		// The revision text is passed to the manager as given; only null and "" are rejected.
		validateRequiredNonEmptyString("revision", revision);
		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		byte[] data = artifactManager.download(session.getUser(), artifact, revision, new ActionData(getServletRequest()));
		return data;
	}

	@Override
	public ArtifactDto[] findTopArtifactsByProject(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		// A null type is passed to the manager, so top-level artifacts of every type are listed.
		List<ArtifactDto> found = artifactManager.findTopByProjectAndType(session.getUser(), projectId, null);
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public ArtifactDto[] findArtifactsByParentArtifact(String sessionToken, Integer parentArtifactId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("parentArtifactId", parentArtifactId);
		// Only children that have not been removed are listed.
		List<ArtifactDto> found = artifactManager.findNonRemovedByParent(session.getUser(), parentArtifactId);
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public ArtifactDto findArtifactById(String sessionToken, Integer artifactId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		return artifactManager.findById(session.getUser(), artifactId);
	}

	@Override
	public ArtifactHistoryEntryDto[] findArtifactHistory(String sessionToken, Integer artifactId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		// When findById returns null, for example for an id the session user cannot see, the
		// method returns null instead of an empty array.
		if (artifact == null) {
			return null;
		}
		// The three trailing nulls are passed to the DAO unchanged.
		List<ArtifactHistoryEntryDto> found = artifactDao.findHistoryEntriesByArtifact(session.getUser(), artifact, null, null, null);
		return found.toArray(new ArtifactHistoryEntryDto[found.size()]);
	}

	@Override
	public void setArtifactLock(String sessionToken, Integer artifactId, boolean lock) {
		// The short form always requests a hard lock.
		setArtifactLock(sessionToken, artifactId, lock, true);
	}

	@Override
	/*
	 * Hard locks go through the artifact manager,
	 * soft locks through the artifact soft lock manager.
	 */
	public void setArtifactLock(String sessionToken, Integer artifactId, boolean lock, boolean hardLock) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		// The artifact is loaded for the session user first. Hard locks receive only that user,
		// while soft locks also receive the current request through SoftLockerInfo.
		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		if (lock) {
			if (hardLock) {
				artifactManager.lock(session.getUser(), artifact);
			} else {
				// The soft lock manager is obtained on each call for the current servlet context.
				ArtifactSoftLockManager.getInstance(getServletContext()).lock(artifact, new SoftLockerInfo(session.getUser(), getServletRequest()));
			}
		} else {
			if (hardLock) {
				artifactManager.unlock(session.getUser(), artifact);
			} else {
				// Unlocking builds a new SoftLockerInfo from the same user and the current
				// request.
				ArtifactSoftLockManager.getInstance(getServletContext()).unlock(artifact, new SoftLockerInfo(session.getUser(), getServletRequest()));
			}
		}
	}

	// Artifact comment operations

	@Override
	public ArtifactCommentDto createArtifactComment(String sessionToken, ArtifactCommentDto comment) {
		// The session lookup only gates the call; the DAO stores the comment without being given
		// the user.
		getSession(sessionToken);
		validateRequired("comment", comment);
		artifactCommentDao.create(comment);
		return comment;
	}

	@Override
	public void deleteArtifactComment(String sessionToken, Integer commentId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("commentId", commentId);
		// Unlike create and update, delete passes the session user to the DAO.
		artifactCommentDao.delete(session.getUser(), commentId);
	}

	@Override
	public void updateArtifactComment(String sessionToken, ArtifactCommentDto comment) {
		getSession(sessionToken);
		validateRequired("comment", comment);
		artifactCommentDao.update(comment);
	}

	@Override
	public ArtifactCommentDto findArtifactCommentById(String sessionToken, Integer commentId) {
		getSession(sessionToken);
		validateRequiredIdentifier("commentId", commentId);
		// The lookup uses the id alone; the session user is not passed.
		ArtifactCommentDto comment = artifactCommentDao.findById(commentId);
		return comment;
	}

	@Override
	public ArtifactCommentDto[] findArtifactCommentsByArtifactId(String sessionToken, Integer artifactId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("artifactId", artifactId);
		// The session user is passed, so the DAO can limit the comments to what that user may see.
		List<ArtifactCommentDto> found = artifactCommentDao.findByArtifactId(session.getUser(), artifactId);
		return found.toArray(new ArtifactCommentDto[found.size()]);
	}

	// Tracker operations

	@Override
	public TrackerDto createTracker(String sessionToken, TrackerDto tracker) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("tracker", tracker);
		// Returns the same instance handed to the manager, as the other create methods do.
		trackerManager.create(session.getUser(), tracker, new ActionData(getServletRequest()));
		return tracker;
	}

	@Override
	public TrackerDto createTrackerFromTemplate(String sessionToken, TrackerDto tracker, Integer templateTrackerId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("tracker", tracker);
		validateRequiredIdentifier("templateTrackerId", templateTrackerId);
		// Same history comment pattern as for project templates, with a [TRACKER:id] link; for
		// template 42 it reads "[TRACKER:42]".
		ActionData action = new ActionData("Created as copy of [TRACKER:" + templateTrackerId + "] by remote API.", "W",
				getServletRequest());
		trackerManager.create(session.getUser(), tracker, action, templateTrackerId);
		return tracker;
	}

	@Override
	public void deleteTracker(String sessionToken, Integer trackerId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		trackerManager.delete(session.getUser(), trackerId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateTracker(String sessionToken, TrackerDto tracker) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("tracker", tracker);
		// Tracker updates pass null instead of an ActionData.
		trackerManager.update(session.getUser(), tracker, null);
	}

	@Override
	public TrackerDto[] findAllTrackers(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		// The false flag is passed to findByUser unchanged.
		List<TrackerDto> found = trackerManager.findByUser(session.getUser(), false);
		return found.toArray(new TrackerDto[found.size()]);
	}

	@Override
	public TrackerDto findTrackerById(String sessionToken, Integer trackerId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		return trackerManager.findById(session.getUser(), trackerId);
	}

	@Override
	public TrackerDto[] findTrackersByProject(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		ProjectDto project = projectManager.findById(session.getUser(), projectId);
		// Returns null when the project is not found for the user, and also when the manager
		// returns null. An empty list becomes an empty array.
		if (project == null) {
			return null;
		}
		List<TrackerDto> found = trackerManager.findByProject(session.getUser(), project);
		return found != null ? found.toArray(new TrackerDto[found.size()]) : null;
	}

	@Override
	public void updateTrackerLayout(String sessionToken, TrackerLayoutDto trackerLayout) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("trackerLayout", trackerLayout);
		trackerManager.updateTrackerLayout(session.getUser(), trackerLayout);
	}

	@Override
	public TrackerLayoutDto findTrackerLayout(String sessionToken, Integer trackerId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		// The third argument is null here, whereas findPossibleReferenceFieldValues passes
		// Boolean.TRUE.
		return trackerManager.findTrackerLayoutByTracker(session.getUser(), trackerId, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setTrackerChoiceOptions(String sessionToken, List choiceOptions) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		// The list is raw, and its elements are passed to the manager unchecked, which is why the
		// warning is suppressed.
		validateRequired("choiceOptions", choiceOptions);
		trackerManager.setTrackerChoiceOptions(session.getUser(), choiceOptions);
	}

	@Override
	public void deleteTrackerChoiceOptions(String sessionToken, Integer trackerId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		TrackerDto tracker = trackerManager.findById(session.getUser(), trackerId);
		// An unknown or hidden tracker makes the call a no-op.
		if (tracker != null) {
			trackerManager.deleteChoiceOptionsByTracker(session.getUser(), tracker);
		}
	}

	@Override
	public TrackerChoiceOptionDto[] findTrackerChoiceOptions(String sessionToken, Integer trackerId, Integer fieldId) {
		// The session lookup only gates the call; the query runs without the session user.
		getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		// fieldId only has to be non-null, so 0 and negative field ids are accepted, while
		// trackerId must be positive.
		validateRequired("fieldId", fieldId);
		// The manager receives a TrackerDto with only its id set; the tracker itself is not
		// loaded.
		List<TrackerChoiceOptionDto> found = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(new TrackerDto(trackerId, null), fieldId);
		return found.toArray(new TrackerChoiceOptionDto[found.size()]);
	}

	@Override
	public ReferableDto[] findPossibleReferenceFieldValues(String sessionToken, Integer trackerId, Integer fieldId) throws AccessRightsException {
		// The checks run in a fixed order, and each failure throws. The layout must exist, the
		// field must be in it, the field must be a dynamic choice field, the user must be able to
		// edit it, and its association type must resolve. Only then is that type evaluated for the
		// session user.
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		validateRequired("fieldId", fieldId);
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTracker(session.getUser(), trackerId, Boolean.TRUE);
		if (layout == null) {
			throw new IllegalArgumentException("Layout for tracker is not found or not accessible by the user, trackerId=" + trackerId + ", user:" + session.getUser());
		}
		// A field missing from the layout raises the same message as a missing layout, so the
		// caller cannot tell the two cases apart.
		TrackerLayoutLabelDto field = layout.getField(fieldId);
		if (field == null) {
			throw new IllegalArgumentException("Layout for tracker is not found or not accessible by the user, trackerId=" + trackerId + ", user:" + session.getUser());
		}
		if (!field.isDynamicChoice()) {
			throw new IllegalArgumentException("Field is not a dynamic choice field:" + fieldId);
		}
		// Editable must be exactly Boolean.TRUE. A null value counts as not editable and raises
		// AccessRightsException.
		if (!Boolean.TRUE.equals(field.getEditable())) {
			throw new AccessRightsException("User has no permission to edit field:" + field + ", so querying possible values is also not possible!");
		}
		// A field marked as dynamic choice whose association type id does not resolve gets the
		// same "not a dynamic choice field" error.
		AssociationTypeDto assocType = assocationDao.getTypeById(field.getAssocTypeId());
		if (assocType == null) {
			throw new IllegalArgumentException("Field is not a dynamic choice field:" + fieldId);
		}
		Collection<ReferableDto> found = entityReferenceManager.evaluate(session.getUser(), assocType);
		// A null result from evaluate is returned as null.
		if (found != null) {
			return found.toArray(new ReferableDto[found.size()]);
		}
		return null;
	}

	@Override
	public TrackerStatsDto findStatsByTrackerId(String sessionToken, Integer trackerId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		TrackerStatsDto trackerStats = null;
		// The tracker is looked up first, so the stats query runs only for a tracker the session
		// user can see.
		TrackerDto tracker = trackerManager.findById(session.getUser(), trackerId);
		if (tracker != null) {
			List<TrackerStatsDto> statsList = trackerManager.getTrackerItemStatsByTracker(session.getUser(),
				PersistenceUtils.createSingleItemList(trackerId), false);
			// The result is used only when the stats list has exactly one element. An empty list,
			// or one with several entries, returns null.
			if (statsList.size() == 1) {
				trackerStats = statsList.get(0);
			}
		}
		return trackerStats;
	}

	// TrackerItemDto operations

	@Override
	public TrackerItemDto createTrackerItem(String sessionToken, TrackerItemDto item) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,
			TimeoutException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("item", item);
		// As with the other create methods, the caller gets back the instance the manager worked
		// on.
		trackerItemManager.create(session.getUser(), item, new ActionData(getServletRequest()));
		return item;
	}

	@Override
	public void deleteTrackerItem(String sessionToken, Integer trackerItemId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		trackerItemManager.delete(session.getUser(), trackerItemId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateTrackerItem(String sessionToken, TrackerItemDto item) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("item", item);
		trackerItemManager.update(session.getUser(), item, new ActionData(getServletRequest()));
	}

	@Override
	public void updateTrackerItemAsModified(String sessionToken, TrackerItemDto item) throws IllegalArgumentException, AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("item", item);
		// Unlike updateTrackerItem, this calls updateAsModified and declares neither
		// ChangeVetoedException nor TimeoutException.
		trackerItemManager.updateAsModified(session.getUser(), item, new ActionData(getServletRequest()));
	}

	@Override
	public void removeTrackerItem(String sessionToken, Integer trackerItemId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		// This is separate from deleteTrackerItem: it calls the manager's remove rather than
		// delete.
		trackerItemManager.remove(session.getUser(), trackerItemId, new ActionData(getServletRequest()));
	}

	@Override
	public TrackerItemDto[] findAllUserTrackerItems(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		List<TrackerItemDto> found = trackerItemManager.findAll(session.getUser());
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByTrackerId(String sessionToken, Integer trackerId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		// The single tracker id is wrapped in a one-element list, and the false flag goes to
		// findByTracker unchanged.
		List<TrackerItemDto> found = trackerItemManager.findByTracker(session.getUser(), PersistenceUtils.createSingleItemList(trackerId), false);
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto findTrackerItemById(String sessionToken, Integer trackerItemId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		return trackerItemManager.findById(session.getUser(), trackerItemId);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByTrackerIdAndUserId(String sessionToken, Integer trackerId, Integer userId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerId", trackerId);
		validateRequiredIdentifier("userId", userId);
		UserDto owner = userManager.findById(session.getUser(), userId);
		// If the owner is not found for the session user, the method returns null rather than an
		// empty array.
		if (owner == null) {
			return null;
		}
		// The manager receives the loaded owner record, not the raw id.
		List<TrackerItemDto> found = trackerItemManager.findByOwnerAndOtherUser(session.getUser(), owner, PersistenceUtils.createSingleItemList(trackerId));
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public void createTrackerItemHistoryEntry(String sessionToken, TrackerItemHistoryEntryDto historyEntry) {
		// Writes one history entry straight through the DAO instead of through the item manager.
		// Only system administrators may do this.
		RemoteSession session = getSession(sessionToken);
		validateRequired("historyEntry", historyEntry);

		UserDto user = session.getUser();
		if (!userManager.isSystemAdministrator(user)) {
			throw new AccessControlException("createTrackerItemHistoryEntry permission denied for: " + user);
		}

		// An entry without an item id is dropped silently, and so is an entry whose item the
		// administrator cannot find; no error is raised in either case.
		if (historyEntry != null && historyEntry.getTrackerItem() != null && historyEntry.getTrackerItem().getId() != null) {
			TrackerItemDto item = trackerItemManager.findById(user, historyEntry.getTrackerItem().getId());
			if (item != null) {
				// A missing submitter, or one without an id, is replaced by the session user, so
				// every stored entry has a submitter.
				if (historyEntry.getSubmitter() == null || historyEntry.getSubmitter().getId() == null) {
					historyEntry.setSubmitter(user);
				}
				trackerItemHistoryDao.create(historyEntry);
			}
		}
	}

	@Override
	public void createTrackerItemHistory(String sessionToken, TrackerItemHistoryEntryDto[] history) {
		// Batch form of createTrackerItemHistoryEntry, with the same administrator-only rule; all
		// accepted entries are written in one DAO call.
		RemoteSession session = getSession(sessionToken);
		validateRequired("history", history);

		UserDto user = session.getUser();
		if (!userManager.isSystemAdministrator(user)) {
			throw new AccessControlException("createTrackerItemHistory permission denied for: " + user);
		}

		List<TrackerItemHistoryEntryDto> entries = new ArrayList<>(history.length);
		// Entries are filtered without loading their items, unlike the single-entry method. Null
		// entries and entries without an item id are skipped; for example, three entries with one
		// null give two stored entries.
		for (TrackerItemHistoryEntryDto entry : history) {
			if (entry != null && entry.getTrackerItem() != null && entry.getTrackerItem().getId() != null) {
				// Missing submitters default to the session user, as in the single-entry method.
				if (entry.getSubmitter() == null || entry.getSubmitter().getId() == null) {
					entry.setSubmitter(user);
				}
				entries.add(entry);
			}
		}
		// The DAO is not called at all when every entry was skipped.
		if (!entries.isEmpty()) {
			trackerItemHistoryDao.create(entries);
		}
	}

	@Override
	public TrackerItemHistoryEntryDto[] findTrackerItemHistory(String sessionToken, Integer trackerItemId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		// Item visibility is checked first. An item the user cannot find makes the method return
		// null rather than an empty array.
		if (trackerItemManager.findById(session.getUser(), trackerItemId) == null) {
			return null;
		}
		List<TrackerItemHistoryEntryDto> found = trackerItemHistoryDao.findByItemId(session.getUser(), trackerItemId);
		return found.toArray(new TrackerItemHistoryEntryDto[found.size()]);
	}

	@Override
	public UserTrackerItemStatsDto findUserTrackerItemStats(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		// The two nulls and two false flags are passed unchanged, so no project or tracker is
		// named in the query.
		return trackerManager.getTrackerItemStatsByProject(session.getUser(), null, null, false, false);
	}

	@Override
	public TrackerStatsDto[] findTrackerItemStatsByTrackers(String sessionToken, Integer[] trackerIds) {
		RemoteSession session = getSession(sessionToken);
		validateRequired("trackerIds", trackerIds);
		// Here the ids are the third argument of a four-argument overload, with null before them;
		// findStatsByTrackerId uses the three-argument form instead.
		List<TrackerStatsDto> found = trackerManager.getTrackerItemStatsByTracker(session.getUser(), null, Arrays.asList(trackerIds), false);
		return found.toArray(new TrackerStatsDto[found.size()]);
	}

	// TrackerItemCommentDto operations

	@Override
	public TrackerItemCommentDto createTrackerItemComment(String sessionToken, TrackerItemCommentDto comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("comment", comment);
		// Returns the instance handed to the manager, so anything the manager set on it is visible
		// to the caller.
		trackerItemCommentManager.create(session.getUser(), comment, new ActionData(getServletRequest()));
		return comment;
	}

	@Override
	public void deleteTrackerItemComment(String sessionToken, Integer commentId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("commentId", commentId);
		trackerItemCommentManager.delete(session.getUser(), commentId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateTrackerItemComment(String sessionToken, TrackerItemCommentDto comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("comment", comment);
		trackerItemCommentManager.update(session.getUser(), comment, new ActionData(getServletRequest()));
	}

	@Override
	public TrackerItemCommentDto findTrackerItemCommentById(String sessionToken, Integer commentId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("commentId", commentId);
		// Declares AccessRightsException, so a refused read can surface as that exception rather
		// than as a null result.
		return trackerItemCommentManager.findById(session.getUser(), commentId);
	}

	@Override
	public TrackerItemCommentDto[] findTrackerItemCommentsByTrackerItemId(String sessionToken, Integer trackerItemId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		List<TrackerItemCommentDto> found = trackerItemCommentManager.findByTrackerItem(session.getUser(), trackerItemId);
		return found.toArray(new TrackerItemCommentDto[found.size()]);
	}

	// TrackerItemAttachment operations

	@Override
	public TrackerItemAttachmentDto createTrackerItemAttachment(String sessionToken, TrackerItemAttachmentDto attachment) throws IllegalArgumentException, AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("attachment", attachment);
		// The trailing null is passed to the manager's create unchanged. Update and delete take no
		// such argument.
		trackerItemAttachmentManager.create(session.getUser(), attachment, new ActionData(getServletRequest()), null);
		return attachment;
	}

	@Override
	public void deleteTrackerItemAttachment(String sessionToken, Integer attachmentId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("attachmentId", attachmentId);
		trackerItemAttachmentManager.delete(session.getUser(), attachmentId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateTrackerItemAttachment(String sessionToken, TrackerItemAttachmentDto attachment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("attachment", attachment);
		trackerItemAttachmentManager.update(session.getUser(), attachment, new ActionData(getServletRequest()));
	}

	@Override
	public TrackerItemAttachmentDto findTrackerItemAttachmentById(String sessionToken, Integer attachmentId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("attachmentId", attachmentId);
		TrackerItemAttachmentDto attachment = trackerItemAttachmentManager.findById(session.getUser(), attachmentId);
		return attachment;
	}

	@Override
	public TrackerItemAttachmentDto[] findTrackerItemAttachmentsByTrackerItemId(String sessionToken, Integer trackerItemId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		List<TrackerItemAttachmentDto> found = trackerItemAttachmentManager.findByTrackerItem(session.getUser(), trackerItemId);
		return found.toArray(new TrackerItemAttachmentDto[found.size()]);
	}

	// Association operations

	@Override
	public AssociationDto createAssociation(String sessionToken, AssociationDto association) throws ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("association", association);
		// Association writes pass the session user and an ActionData built from the request, like
		// the other managers.
		associationManager.create(session.getUser(), association, new ActionData(getServletRequest()));
		return association;
	}

	@Override
	public void updateAssociation(String sessionToken, AssociationDto association) throws ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("association", association);
		associationManager.update(session.getUser(), association, new ActionData(getServletRequest()));
	}

	@Override
	public void deleteAssociation(String sessionToken, Integer associationId) throws ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("associationId", associationId);
		associationManager.delete(session.getUser(), associationId, new ActionData(getServletRequest()));
	}

	@Override
	public AssociationDto[] findAllAssociations(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		List<AssociationDto> found = associationManager.findAll(session.getUser());
		return found.toArray(new AssociationDto[found.size()]);
	}

	@Override
	public AssociationDto findAssociationById(String sessionToken, Integer associationId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("associationId", associationId);
		return associationManager.findById(session.getUser(), associationId);
	}

	@Override
	public AssociationDto[] findAssociationsByEntity(String sessionToken, Integer entityTypeId, Integer entityId, boolean bidirectional) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);
		// Both ids must be positive, and bidirectional is passed to findByEntity unchanged.
		List<AssociationDto> found = associationManager.findByEntity(session.getUser(), entityTypeId, entityId, bidirectional);
		return found.toArray(new AssociationDto[found.size()]);
	}

	// Build operations

	@Override
	public BuildDto createBuild(String sessionToken, BuildDto build) {
		RemoteSession session = getSession(sessionToken);
		validateRequired("build", build);
		// BuildManager takes the build first and the user last, the reverse of the argument order
		// used by the other managers.
		buildManager.create(build, getServletRequest(), session.getUser());
		return build;
	}

	@Override
	public void deleteBuild(String sessionToken, Integer buildId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("buildId", buildId);
		BuildDto build = buildManager.findById(session.getUser(), buildId);
		// A build that is not found for the user makes the deletion a no-op.
		if (build != null) {
			buildManager.delete(build, getServletRequest(), session.getUser());
		}
	}

	@Override
	public void updateBuild(String sessionToken, BuildDto build) {
		RemoteSession session = getSession(sessionToken);
		validateRequired("build", build);
		buildManager.update(build, getServletRequest(), session.getUser());
	}

	@Override
	public BuildDto[] findBuildsByProjectId(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		List<BuildDto> found = buildManager.findByProjectId(session.getUser(), projectId);
		return found.toArray(new BuildDto[found.size()]);
	}

	@Override
	public BuildDto findBuildById(String sessionToken, Integer buildId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("buildId", buildId);
		return buildManager.findById(session.getUser(), buildId);
	}

	@Override
	public BuildLogDto[] findBuildLogsByBuildId(String sessionToken, Integer buildId, long startTime) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("buildId", buildId);
		// startTime is passed through as a long, with no lower bound checked here.
		List<BuildLogDto> found = buildManager.findBuildLogsByBuild(session.getUser(), buildId, startTime);
		return found.toArray(new BuildLogDto[found.size()]);
	}

	@Override
	public BuildStatsDto findBuildStatsByBuildId(String sessionToken, Integer buildId) {
		getSession(sessionToken);
		validateRequiredIdentifier("buildId", buildId);
		// Only the token is checked; the DAO is queried by build id without the user.
		return buildDao.findStatsByBuildId(buildId);
	}

	@Override
	public BuildStatsDto findBuildStatsByProjectId(String sessionToken, Integer projectId) {
		getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		// The trailing null is passed to findStatsByProjectId unchanged.
		return buildDao.findStatsByProjectId(projectId, null);
	}

	@Override
	public BuildLogDto executeBuildById(String sessionToken, Integer buildId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("buildId", buildId);
		// Runs the build synchronously, so the call returns only when the manager hands back the
		// log. The two trailing nulls are passed unchanged.
		return buildManager.executeSyncBuild(session.getUser(), buildId, getServletContext(), getServletRequest(), null, null);
	}

	// Source files operations

	@Override
	public SourceFileDto findSourceFileById(String sessionToken, Integer sourceFileId) {
		getSession(sessionToken);
		validateRequiredIdentifier("sourceFileId", sourceFileId);
		// Source file lookups call the DAO directly, without the session user.
		return sourceFileDao.findById(sourceFileId);
	}

	@Override
	public SourceFileDto findSourceFileByProjectAndPath(String sessionToken, Integer projectId, String path) {
		getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		// The path must be non-null and non-empty but is otherwise passed as given.
		validateRequiredNonEmptyString("path", path);
		return sourceFileDao.findByProjectIdAndPath(projectId, path);
	}

	@Override
	public SourceFileDto[] findSourceFilesByProject(String sessionToken, Integer projectId) {
		getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		List<SourceFileDto> found = sourceFileDao.findByProjectId(projectId);
		return found.toArray(new SourceFileDto[found.size()]);
	}

	@Override
	public SourceFileDto[] findSourceFilesByProjectsAndFileNamePattern(String sessionToken, Integer[] projectIds, String likePattern) {
		getSession(sessionToken);
		validateRequiredNonEmptyString("likePattern", likePattern);
		// A null projectIds array becomes an empty list instead of an error. The pattern is passed
		// on unaltered, so the DAO's like query decides how any wildcards are read.
		List<Integer> projectIdList = projectIds != null ? Arrays.asList(projectIds) : Collections.EMPTY_LIST;
		List<SourceFileDto> sourceFiles = sourceFileDao.findByProjectIdsAndFileNameLike(projectIdList, likePattern);
		return sourceFiles.toArray(new SourceFileDto[sourceFiles.size()]);
	}

	// SCM operations

	@Override
	public ScmChangeSetDto[] findCommitsByTrackerItem(String sessionToken, Integer trackerItemId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		TrackerItemDto trackerItem = trackerItemManager.findById(session.getUser(), trackerItemId);
		// Commits are looked up only for an item the session user can see; otherwise the method
		// returns null.
		if (trackerItem == null) {
			return null;
		}
		List<ScmChangeSetDto> found = scmChangeSetDao.findByTrackerItem(session.getUser(), trackerItemId);
		return found.toArray(new ScmChangeSetDto[found.size()]);
	}

	@Override
	public ScmChangeSetDto[] findCommitsByTrackerItems(String sessionToken, Integer[] trackerItemIds) {
		RemoteSession session = getSession(sessionToken);
		validateRequired("trackerItemIds", trackerItemIds);
		// The items are loaded as the user sees them, and only those are passed to the commit
		// query.
		List<TrackerItemDto> trackerItems = trackerItemManager.findById(session.getUser(), Arrays.asList(trackerItemIds));
		// A null or empty item list yields null, not an empty array.
		if (trackerItems == null || trackerItems.isEmpty()) {
			return null;
		}
		List<ScmChangeSetDto> found = scmChangeSetDao.findByTrackerItems(session.getUser(), trackerItems);
		return found.toArray(new ScmChangeSetDto[found.size()]);
	}

	// Forum operations

	@Override
	public ForumDto createForum(String sessionToken, ForumDto forum) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("forum", forum);
		forumManager.create(session.getUser(), forum, new ActionData(getServletRequest()));
		return forum;
	}

	@Override
	public ForumDto createForumFromTemplate(String sessionToken, ForumDto forum, Integer templateForumId) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("forum", forum);
		validateRequiredIdentifier("templateForumId", templateForumId);
		ActionData action = new ActionData("Created as copy of [FORUM:" + templateForumId + "] by remote API.", "W",
				getServletRequest());
		// Same template pattern as for projects and trackers, with a [FORUM:id] link in the
		// history comment.
		forumManager.create(session.getUser(), forum, action, templateForumId);
		return forum;
	}

	@Override
	public void deleteForum(String sessionToken, Integer forumId) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("forumId", forumId);
		forumManager.delete(session.getUser(), forumId, new ActionData(getServletRequest()));
	}

	@Override
	public ForumDto findForumById(String sessionToken, Integer forumId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("forumId", forumId);
		return forumManager.findById(session.getUser(), forumId);
	}

	@Override
	public ForumDto[] findForumsByProject(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		ProjectDto project = projectManager.findById(session.getUser(), projectId);
		if (project == null) {
			return null;
		}
		// Visibility is settled by the id query, which takes the user and the project. The forums
		// are then loaded by id without the user.
		List<Integer> forumIds = forumManager.findForumIdsByUserAndProject(session.getUser(), project);
		List<ForumDto> found = forumManager.findById(forumIds);
		return found.toArray(new ForumDto[found.size()]);
	}

	@Override
	public ForumStatsDto findStatsByForumId(String sessionToken, Integer forumId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("forumId", forumId);
		ForumStatsDto forumStats = null;
		ForumDto forum = forumManager.findById(session.getUser(), forumId);
		if (forum != null) {
			// Stats are requested for the forum's own project with a one-element id list. Only a
			// single-entry result is returned; anything else gives null.
			List<ForumStatsDto> statsList = forumManager.getForumStatsByProjectAndForum(session.getUser(), forum.getProject(),
				PersistenceUtils.createSingleItemList(forumId));
			if (statsList.size() == 1) {
				forumStats = statsList.get(0);
			}
		}
		return forumStats;
	}

	@Override
	public ForumPostDto createForumPost(String sessionToken, ForumPostDto post) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("post", post);
		forumPostManager.create(session.getUser(), post, new ActionData(getServletRequest()));
		return post;
	}

	@Override
	public void updateForumPost(String sessionToken, ForumPostDto post) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("post", post);
		// Forum post updates pass null instead of an ActionData.
		forumPostManager.update(session.getUser(), post, null);
	}

	@Override
	public void deleteForumPost(String sessionToken, Integer postId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("postId", postId);
		forumPostManager.delete(session.getUser(), postId, new ActionData(getServletRequest()));
	}

	@Override
	public ForumPostDto findForumPostById(String sessionToken, Integer postId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("postId", postId);
		return forumPostManager.findById(session.getUser(), postId);
	}

	@Override
	public ForumPostDto[] findForumPostsByForum(String sessionToken, Integer forumId, int maxCount) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("forumId", forumId);
		// maxCount goes to the manager unchanged, and so does the null between the forum id list
		// and the count.
		List<ForumPostDto> found = forumPostManager.findRecentlyPostedByForum(session.getUser(), PersistenceUtils.createSingleItemList(forumId), null, maxCount);
		return found.toArray(new ForumPostDto[found.size()]);
	}

	// Reports operations

	@Override
	public ArtifactDto[] findReportsByProject(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		// Reports are read as the artifacts of type id 5 in the project.
		List<ArtifactDto> found = artifactManager.findByProjectAndType(session.getUser(), projectId, new Integer(5));
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public TrackerItemDto[][] executeReport(String sessionToken, Integer reportId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("reportId", reportId);
		TrackerReportResult result = reportManager.executeReport(session.getUser(), reportId);
		// The report result converts itself into a two-dimensional array with its own toArray.
		return result.toArray();
	}

	@Override
	public byte[] executeAndDownloadReport(String sessionToken, Integer reportId, int format, boolean exportComments, boolean exportDescriptions, String recordSeparator,
			String fieldSeparator) throws ObjectNotExistsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("reportId", reportId);
		// At most four options are ever put in, within the initial capacity of 8.
		Map<String, Object> options = new HashMap<>(8);
		options.put("option_comments", new Boolean(exportComments));
		options.put("option_descriptions", new Boolean(exportDescriptions));
		// format 4: separated values, needs record and field separators
		if (format == 4) {
			// The defaults apply only to a null separator. Format 4 with both separators null
			// gives "\r" between records and "\t" between fields. For other formats the separator
			// arguments are ignored.
			options.put("record_separator", recordSeparator != null ? recordSeparator : "\r");
			options.put("field_separator", fieldSeparator != null ? fieldSeparator : "\t");
		}
		byte[] result = reportManager.executeAndDownloadReport(session.getUser(), reportId, format, options);
		return result;
	}

	// Wiki page operations

	@Override
	public WikiPageDto createWikiPage(String sessionToken, WikiPageDto wikiPage, String content, String comment, String commentFormat)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		// The five-argument form always rewrites links.
		return createWikiPage(sessionToken, wikiPage, content, comment, commentFormat, true);
	}

	@Override
	public WikiPageDto createWikiPage(String sessionToken, WikiPageDto wikiPage, String content, String comment, String commentFormat, boolean rewriteLinks)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("wikiPage", wikiPage);
		// The content must be non-empty. The comment may be "" but not null.
		validateRequiredNonEmptyString("content", content);
		validateRequired("comment", comment);
		validateRequiredDescriptionFormat("commentFormat", commentFormat);
		// The wiki context ties markup processing to the page, its project, the request and the
		// session user.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(getServletRequest(), wikiPage.getProject(), wikiPage, session.getUser());
		// The markup is processed before the page is created, and rewriteLinks is handed to the
		// processor.
		String processedContent = wikiMarkupProcessor.processBeforeSaving(getServletRequest(), content, wikiContext, rewriteLinks);
		// The processed text, not the raw content, is what gets stored.
		wikiPageManager.create(session.getUser(), wikiPage, new ActionData(comment, commentFormat, new ByteArrayInputStream(processedContent.getBytes()), getServletRequest()));
		// Post-save processing runs only after create has returned, and it receives the same
		// processed text that was stored.
		wikiMarkupProcessor.processAfterSaving(getServletRequest(), processedContent, wikiContext);
		return wikiPage;
	}

	@Override
	public void deleteWikiPage(String sessionToken, Integer wikiPageId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		wikiPageManager.delete(session.getUser(), wikiPageId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateWikiPage(String sessionToken, WikiPageDto wikiPage) throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException,
			DocumentSccException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("wikiPage", wikiPage);
		wikiPageManager.update(session.getUser(), wikiPage, new ActionData(getServletRequest()));
	}

	@Override
	public void uploadWikiPage(String sessionToken, Integer wikiPageId, String content, String comment, String commentFormat)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		// Same default as createWikiPage: links are rewritten.
		uploadWikiPage(sessionToken, wikiPageId, content, comment, commentFormat, true);
	}

	@Override
	public void uploadWikiPage(String sessionToken, Integer wikiPageId, String content, String comment, String commentFormat, boolean rewriteLinks)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		validateRequiredNonEmptyString("content", content);
		validateRequired("comment", comment);
		validateRequiredDescriptionFormat("commentFormat", commentFormat);
		// The page is loaded for the session user before its wiki context is built.
		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(getServletRequest(), wikiPage.getProject(), wikiPage, session.getUser());
		String processedContent = wikiMarkupProcessor.processBeforeSaving(getServletRequest(), content, wikiContext, rewriteLinks);
		// The processed text is stored through update and then post-processed, in the same order
		// as in createWikiPage.
		wikiPageManager.update(session.getUser(), wikiPage, new ActionData(comment, commentFormat, new ByteArrayInputStream(processedContent.getBytes()), getServletRequest()));
		wikiMarkupProcessor.processAfterSaving(getServletRequest(), processedContent, wikiContext);
	}

	@Override
	public void uploadWikiPageInExternalFormat(String sessionToken, Integer wikiPageId, byte[] content, String comment, String commentFormat, String checksum)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		validateRequiredNonEmptyByteArray("content", content);
		validateRequired("comment", comment);
		validateRequiredDescriptionFormat("commentFormat", commentFormat);
		// Here the checksum is checked after the comment and format, whereas uploadArtifact checks
		// it before them.
		validateChecksum("checksum", content, checksum);
		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(getServletRequest(), wikiPage.getProject(), wikiPage, session.getUser());
		// The current markup is downloaded first and given to the converter along with the
		// incoming RTF bytes, so the conversion can draw on the page's present markup.
		String oldWikiMarkup = wikiPageManager.download(session.getUser(), wikiPage, new ActionData(getServletRequest()));
		String wikiMarkup = wikiToRtfConverter.rtfToWikiMarkup(content, wikiContext, oldWikiMarkup);
		// This three-argument processBeforeSaving takes no rewriteLinks flag.
		String processedContent = wikiMarkupProcessor.processBeforeSaving(getServletRequest(), wikiMarkup, wikiContext);
		wikiPageManager.update(session.getUser(), wikiPage, new ActionData(comment, commentFormat, new ByteArrayInputStream(processedContent.getBytes()), getServletRequest()));
		wikiMarkupProcessor.processAfterSaving(getServletRequest(), processedContent, wikiContext);
	}

	@Override
	public String downloadWikiPage(String sessionToken, Integer wikiPageId, boolean render) throws DocumentSccException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		String pageContent = wikiPageManager.download(session.getUser(), wikiPage, new ActionData(getServletRequest()));
		// With render false the stored markup is returned as is. With render true it is converted
		// to HTML using format "W" for this page and user.
		if (render) {
			pageContent = wikiMarkupProcessor.transformToHtml(getServletRequest(), pageContent, "W", true, wikiPage, session.getUser());
		}
		return pageContent;
	}

	@Override
	public byte[] downloadWikiPageInExternalFormat(String sessionToken, Integer wikiPageId) throws DocumentSccException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		String pageContent = wikiPageManager.download(session.getUser(), wikiPage, new ActionData(getServletRequest()));
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(getServletRequest(), wikiPage.getProject(), wikiPage, session.getUser());
		// The stored markup is converted to RTF bytes using the page's wiki context.
		byte[] rtf = wikiToRtfConverter.wikiMarkupToRtf(pageContent, wikiContext);
		return rtf;
	}

	@Override
	public WikiPageDto findWikiPageById(String sessionToken, Integer wikiPageId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		return wikiPageManager.findById(session.getUser(), wikiPageId);
	}

	@Override
	public WikiPageDto findWikiPageByProjectAndName(String sessionToken, Integer projectId, String name) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		validateRequiredNonEmptyString("name", name);
		return wikiPageManager.findByProjectAndName(session.getUser(), projectId, name);
	}

	@Override
	public WikiPageDto[] findTopWikiPagesByProject(String sessionToken, Integer projectId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("projectId", projectId);
		List found = wikiPageManager.findTopByProject(session.getUser(), projectId);
		// The raw list is copied into a typed array; the repeated cast has the same effect as a
		// single one.
		return (WikiPageDto[]) (WikiPageDto[]) found.toArray(new WikiPageDto[found.size()]);
	}

	@Override
	public WikiPageDto[] findWikiPagesByParentWikiPage(String sessionToken, Integer parentWikiPageId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("parentWikiPageId", parentWikiPageId);
		List<WikiPageDto> found = wikiPageManager.findByParent(session.getUser(), parentWikiPageId);
		return found.toArray(new WikiPageDto[found.size()]);
	}

	@Override
	public ArtifactHistoryEntryDto[] findWikiPageHistory(String sessionToken, Integer wikiPageId) {
		// Wiki page history is read through findArtifactHistory, so the id is resolved by
		// artifactManager and gets the same null result when the page is not found.
		return findArtifactHistory(sessionToken, wikiPageId);
	}

	@Override
	public String renderContent(String sessionToken, String wikiMarkupText) {
		RemoteSession session = getSession(sessionToken);
		// The null is cast to ProjectDto to select this overload of transformToHtml, so the markup
		// is rendered without any page or project context. wikiMarkupText itself is not validated.
		String html = wikiMarkupProcessor.transformToHtml(getServletRequest(), wikiMarkupText, "W", true, (ProjectDto) null,
				session.getUser());
		return html;
	}

	// Wiki page comment operations

	@Override
	public WikiPageCommentDto createWikiPageComment(String sessionToken, WikiPageCommentDto comment) {
		getSession(sessionToken);
		validateRequired("comment", comment);
		// As with artifact comments, create and update pass no user to the DAO, while delete and
		// the by-page query do.
		wikiPageCommentDao.create(comment);
		return comment;
	}

	@Override
	public void deleteWikiPageComment(String sessionToken, Integer commentId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("commentId", commentId);
		wikiPageCommentDao.delete(session.getUser(), commentId);
	}

	@Override
	public void updateWikiPageComment(String sessionToken, WikiPageCommentDto comment) {
		getSession(sessionToken);
		validateRequired("comment", comment);
		wikiPageCommentDao.update(comment);
	}

	@Override
	public WikiPageCommentDto findWikiPageCommentById(String sessionToken, Integer commentId) {
		getSession(sessionToken);
		validateRequiredIdentifier("commentId", commentId);
		WikiPageCommentDto comment = wikiPageCommentDao.findById(commentId);
		return comment;
	}

	@Override
	public WikiPageCommentDto[] findWikiPageCommentsByWikiPageId(String sessionToken, Integer wikiPageId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		List<WikiPageCommentDto> found = wikiPageCommentDao.findByWikiPageId(session.getUser(), wikiPageId);
		return found.toArray(new WikiPageCommentDto[found.size()]);
	}

	// Entity label operations

	@Override
	public LabelDto createLabel(String sessionToken, LabelDto label) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("label", label);
		// Returns the label instance that was handed to the manager.
		entityLabelManager.createLabel(session.getUser(), label);
		return label;
	}

	@Override
	public void deleteLabel(String sessionToken, Integer labelId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("labelId", labelId);
		entityLabelManager.deleteLabel(session.getUser(), labelId);
	}

	@Override
	public void updateLabel(String sessionToken, LabelDto label) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("label", label);
		entityLabelManager.updateLabel(session.getUser(), label);
	}

	@Override
	public LabelDto[] findAllPublicLabels(String sessionToken) {
		getSession(sessionToken);
		// Public labels are the same for every caller; the token only gates the call.
		List<LabelDto> found = entityLabelManager.findAllPublicLabels();
		return found.toArray(new LabelDto[found.size()]);
	}

	@Override
	public LabelDto[] findAllPrivateLabels(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		// Private labels are whatever the manager returns for the session user.
		List<LabelDto> found = entityLabelManager.findAllPrivateLabels(session.getUser());
		return found.toArray(new LabelDto[found.size()]);
	}

	@Override
	public LabelDto findLabelById(String sessionToken, Integer labelId) {
		getSession(sessionToken);
		validateRequiredIdentifier("labelId", labelId);
		return entityLabelManager.findLabelById(labelId);
	}

	@Override
	public void setEntityLabels(String sessionToken, Integer entityTypeId, Integer entityId, LabelDto[] labels) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);
		validateRequired("labels", labels);
		// The array is wrapped as a list. validateRequired checks only the array itself, not its
		// elements.
		entityLabelManager.setEntityLabels(session.getUser(), entityTypeId, entityId, Arrays.asList(labels));
	}

	@Override
	public EntityLabelDto[] findLabelsByEntity(String sessionToken, Integer entityTypeId, Integer entityId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);
		List<EntityLabelDto> found = entityLabelManager.findEntityLabelsByEntityAndUser(session.getUser(), entityTypeId, entityId);
		return found.toArray(new EntityLabelDto[found.size()]);
	}

	@Override
	public EntityLabelDto[] findEntititesByLabel(String sessionToken, Integer labelId) {
		getSession(sessionToken);
		validateRequiredIdentifier("labelId", labelId);
		// Looked up by label id alone, without the session user.
		List<EntityLabelDto> found = entityLabelManager.findEntititesByLabel(labelId);
		return found.toArray(new EntityLabelDto[found.size()]);
	}

	@Override
	public EntityReferenceDto[] findEntityReferencesBySource(String sessionToken, Integer fromTypeId, Integer fromId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("fromTypeId", fromTypeId);
		validateRequiredIdentifier("fromId", fromId);
		// The source type id and id must both be positive. References are found and resolved for
		// the session user.
		List<EntityReferenceDto> found = entityReferenceManager.findAndResolveBySource(session.getUser(), fromTypeId, fromId);
		return found.toArray(new EntityReferenceDto[found.size()]);
	}

	@Override
	public EntityReferenceDto[] findEntityReferencesByTarget(String sessionToken, Integer toTypeId, Integer toId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("toTypeId", toTypeId);
		validateRequiredIdentifier("toId", toId);
		List<EntityReferenceDto> found = entityReferenceManager.findAndResolveByTarget(session.getUser(), toTypeId, toId);
		return found.toArray(new EntityReferenceDto[found.size()]);
	}

	// Working set operations

	@Override
	public WorkingSetDto createWorkingSet(String sessionToken, WorkingSetDto workingSet, Integer[] projectIds) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("workingSet", workingSet);
		validateRequired("projectIds", projectIds);

		// The ids are resolved by the project manager for the session user, and the resulting list
		// goes to the working set manager.
		List<ProjectDto> projects = projectManager.findById(session.getUser(), Arrays.asList(projectIds));
		workingSetManager.create(session.getUser(), workingSet, projects);
		return workingSet;
	}

	@Override
	public void updateWorkingSet(String sessionToken, WorkingSetDto workingSet, Integer[] projectIds) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequired("workingSet", workingSet);
		validateRequired("projectIds", projectIds);
		List<ProjectDto> projects = projectManager.findById(session.getUser(), Arrays.asList(projectIds));
		workingSetManager.update(session.getUser(), workingSet, projects);
	}

	@Override
	public void deleteWorkingSet(String sessionToken, Integer workingSetId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("workingSetId", workingSetId);
		workingSetManager.delete(session.getUser(), workingSetId);
	}

	@Override
	public WorkingSetDto[] findAllWorkingSets(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		List<WorkingSetDto> found = workingSetManager.findAll(session.getUser());
		return found.toArray(new WorkingSetDto[found.size()]);
	}

	@Override
	public WorkingSetDto findWorkingSetById(String sessionToken, Integer workingSetId) throws AccessRightsException {
		RemoteSession session = getSession(sessionToken);
		// workingSetId is not validated here, unlike in findProjectsByWorkingSet.
		return workingSetManager.findById(session.getUser(), workingSetId);
	}

	@Override
	public ProjectDto[] findProjectsByWorkingSet(String sessionToken, Integer workingSetId) {
		RemoteSession session = getSession(sessionToken);
		validateRequiredIdentifier("workingSetId", workingSetId);
		List<ProjectDto> result = workingSetManager.findItemsByWorkingSet(session.getUser(), workingSetId);
		return result.toArray(new ProjectDto[result.size()]);
	}

	@Override
	public void selectWorkingSet(String sessionToken, Integer workingSetId) {
		RemoteSession session = getSession(sessionToken);
		// A null id is passed as a null list, not as a list holding null. A non-null id becomes a
		// one-element list.
		workingSetManager.setSelected(session.getUser(), workingSetId == null ? null : Arrays.asList(new Integer[] { workingSetId }));

	}

	@Override
	public List getSelectedWorkingSetProjects(String sessionToken) {
		RemoteSession session = getSession(sessionToken);
		// The list is returned as is, not copied into an array like the other finders.
		List<ProjectDto> projects = workingSetManager.getSelectedWorkingsetProjects(session.getUser());
		return projects;
	}

	// BinaryStreamDto operations

	@Override
	public BinaryStreamDto loadForumPostBlob(String sessionToken, Integer forumPostId) {
		getSession(sessionToken);
		validateRequiredIdentifier("forumPostId", forumPostId);
		// Blob access is gated by the token only; the DAO is called with the id and no user.
		return binaryContentDao.loadForumPostBlob(forumPostId);
	}

	@Override
	public void saveForumPostBlob(String sessionToken, Integer forumPostId, BinaryStreamDto binaryStreamDto) {
		getSession(sessionToken);
		validateRequiredIdentifier("forumPostId", forumPostId);
		// binaryStreamDto is passed to the DAO without a null check.
		binaryContentDao.saveForumPostBlob(forumPostId, binaryStreamDto);
	}

	@Override
	public BinaryStreamDto loadArtifactCommentBlob(String sessionToken, Integer abstractCommentDtoId) {
		getSession(sessionToken);
		validateRequiredIdentifier("abstractCommentDtoId", abstractCommentDtoId);
		return binaryContentDao.loadArtifactCommentBlob(abstractCommentDtoId);
	}

	@Override
	public void saveArtifactCommentBlob(String sessionToken, Integer abstractCommentDtoId, BinaryStreamDto binaryStreamDto) {
		getSession(sessionToken);
		validateRequiredIdentifier("abstractCommentDtoId", abstractCommentDtoId);
		binaryContentDao.saveArtifactCommentBlob(abstractCommentDtoId, binaryStreamDto);
	}

	@Override
	public BinaryStreamDto loadTrackerItemAttachmentBlob(String sessionToken, Integer trackerItemAttachmentDtoId) {
		getSession(sessionToken);
		validateRequiredIdentifier("trackerItemAttachmentDtoId", trackerItemAttachmentDtoId);
		return binaryContentDao.loadTrackerItemAttachmentBlob(trackerItemAttachmentDtoId);
	}

	@Override
	public void saveTrackerItemAttachmentBlob(String sessionToken, Integer trackerItemAttachmentDtoId, BinaryStreamDto binaryStreamDto) {
		getSession(sessionToken);
		validateRequiredIdentifier("trackerItemAttachmentDtoId", trackerItemAttachmentDtoId);
		binaryContentDao.saveTrackerItemAttachmentBlob(trackerItemAttachmentDtoId, binaryStreamDto);
	}

	/**
	 * General input validation method: null not allowed.
	 *
	 * @param argumentName used in error messages, prevents NullPointer itself
	 * @param obj cannot be null
	 */
	protected static void validateRequired(String argumentName, Object obj) {
		// Returns normally for any non-null value, including empty strings and arrays. The more
		// specific validators call this first.
		if (obj == null) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be null");
		}
	}

	/**
	 * Input validation for ID-s: null not allowed, id must be greater than zero.
	 *
	 * @param argumentName used in error messages, prevents NullPointer itself
	 * @param id cannot be null and id must be > 0
	 */
	protected static void validateRequiredIdentifier(String argumentName, Integer id) {
		// The null check must come first, because intValue on a null Integer would throw
		// NullPointerException instead of the named message.
		validateRequired(argumentName, id);
		// For example, id 0 gives "'userId' must be positive (not 0)", and 1 is the smallest
		// accepted value.
		if (id.intValue() < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' must be positive (not " + id + ")");
		}
	}

	/**
	 * Input validation for required non-empty strings: null not allowed, length > 0 required.
	 *
	 * @param argumentName used in error messages, prevents NullPointer itself
	 * @param str cannot be null and length > 0 required
	 */
	protected static void validateRequiredNonEmptyString(String argumentName, String str) {
		validateRequired(argumentName, str);
		// Only the length is checked, so " " passes while "" is rejected.
		if (str.length() < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be empty string");
		}
	}

	/**
	 * Input validation for required non-empty byte arrays: null not allowed, length > 0 required.
	 *
	 * @param argumentName used in error messages, prevents NullPointer itself
	 * @param bytes cannot be null and length > 0 required
	 */
	protected static void validateRequiredNonEmptyByteArray(String argumentName, byte[] bytes) {
		validateRequired(argumentName, bytes);
		// A zero-length array such as new byte[0] is rejected, while any single byte passes.
		if (bytes.length < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be zero-length");
		}
	}

	/**
	 * Compares the client's checksum with one computed by StreamDigester over the received bytes.
	 * A null checksum means no check is made. A mismatch throws DocumentSccException naming both
	 * the expected and the computed value.
	 */
	protected static void validateChecksum(String argumentName, byte[] bytes, String checksum) throws DocumentSccException {
		if (checksum != null) {
			try {
				String checksum2 = new StreamDigester().createCheckSum(bytes);
				// StringUtils.equals handles nulls, and the comparison is exact and
				// case-sensitive.
				if (!StringUtils.equals(checksum, checksum2)) {
					throw new DocumentSccException(argumentName + " mismatch: Expected '" + checksum + "' but was '" + checksum2 + "'");
				}
			} catch (NoSuchAlgorithmException ignored) {
			}
		}
	}

	/**
	 * Input validation for description content format arguments. Allowed values:
	 * <ul>
	 * <li> DescriptionFormat.WIKI
	 * <li> "" (empty means wiki)
	 * <li> DescriptionFormat.HTML
	 * </ul>
	 */
	protected static void validateRequiredDescriptionFormat(String argumentName, String descriptionFormat) {
		validateRequired(argumentName, descriptionFormat);

		// Matching is exact and case-sensitive: "W", "H" and "" pass, while "w" fails. Null has
		// already failed above with the generic message from validateRequired.
		if ((descriptionFormat.equals("H")) || (descriptionFormat.equals(""))
				|| (descriptionFormat.equals("W"))) {
			return;
		} else {
			// The message points callers to the DescriptionFormat constants for the accepted
			// values.
			throw new IllegalArgumentException("'" + argumentName + "' is an invalid format '" + descriptionFormat
					+ "' (see the constants in com.oblavel.codebeamer.remoting.DescriptionFormat)");
		}
	}

	/** Token that makes {@link #logout(String)} throw a predictable exception, for testing exception serialization. */
	public static final String TEST_EXCEPTION_SERIALIZATION_TOKEN = "Zazi9-1410180662763";

	/* Constants about test exception serialization. */
	public static final String ROOT_EXCEPTION_MESSAGE = "Testing exception serialization";
	/**
	 * These are the messages used by logout's test path; clients can compare the root and cause
	 * messages they receive against them.
	 */
	public static final String CAUSE_EXCEPTION_MESSAGE = "This is the cause exception, must not be serialized!";
}

/*
 * Exposes the remote API as a thin layer over singleton managers and DAOs. Each operation turns
 * its token into a RemoteSession with getSession, checks arguments with the static validate
 * helpers, and delegates with the session user and, often, an ActionData built from the current
 * HTTP request. login authenticates, stores the user in the HTTP session and returns the session
 * id, which later calls pass as their token. getSession also installs a SessionCache and activates
 * licenses before any delegation. Deprecated operations are mapped onto newer models, turned into
 * no-ops, or throw UnsupportedOperationException. batch runs many calls reflectively and collects
 * a result or throwable for each.
 */
package com.oblavel.codebeamer.remoting;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ReportManager;
import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemStatisticsDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessStatsDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.BuildStatsDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.bean.ServerInfo;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.servlet.docs.ObjectNotExistsException;
import com.oblavel.codebeamer.servlet.report.TrackerReportResult;
import com.oblavel.codebeamer.text.OfficeFormatsConverter;
import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.support.ArgumentConvertingMethodInvoker;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.ObjectError;
import org.springframework.web.context.ServletContextAware;
import org.springframework.webflow.engine.model.registry.NoSuchFlowModelException;

public class RemoteApiImpl implements RemoteApi, ServletContextAware {

	/**
	 * General logger for this class; executeBatch also uses it because it is static.
	 */
	private static final Logger log = Logger.getLogger(RemoteApiImpl.class);

	/**
	 * Logger for the named "remoting" category; in this class it receives only the warning for a
	 * rejected login.
	 */
	private static final Logger remotingLog = Logger.getLogger("remoting");

	/**
	 * Value in seconds, as setMaxInactiveInterval expects: 10 * 60 gives 600 seconds, ten minutes
	 * of inactivity. login applies it only to a session it creates itself, so an existing session
	 * keeps its own timeout.
	 */
	private static final int SESSION_TIMEOUT = 10 * 60;

	/**
	 * When logout receives exactly this token, it throws a CodebeamerRuntimeException with
	 * ROOT_EXCEPTION_MESSAGE wrapping a NoSuchFlowModelException with CAUSE_EXCEPTION_MESSAGE. A
	 * client can then check how a wrapped exception and its cause reach it over the wire.
	 */
	public static final String TEST_EXCEPTION_SERIALIZATION_TOKEN = "Zazi9-1410180662763";
	public static final String ROOT_EXCEPTION_MESSAGE = "Testing exception serialization";
	public static final String CAUSE_EXCEPTION_MESSAGE = "This is the cause exception, must not be serialized!";

	/**
	 * Name of a session attribute. authenticate sets it to Boolean.FALSE when the request already
	 * belongs to a signed-in user, and logout then leaves the session valid instead of
	 * invalidating it.
	 */
	private static final String INVALIDATE_SESSION_ON_LOGOUT = "CB_REMOTE_API_INVALIDATE_SESSION_ON_LOGOUT";

	/**
	 * Unmodifiable list passed as the last argument to findAndResolveBySource and
	 * findAndResolveByTarget, so both reference lookups always use the same pair of values.
	 */
	public static final List<Integer> wikiRefs = Collections.unmodifiableList( Arrays.asList( new Integer[] { 80, 99 } ) );

	/**
	 * The manager and DAO references below are fetched once per instance from their getInstance
	 * singletons, not injected, so every instance of this class shares the same managers.
	 */
	private EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();
	private WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

	private WikiPageManager wikiPageManager = WikiPageManager.getInstance();
	private ReportManager reportManager = ReportManager.getInstance();
	private ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();
	private ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();
	private AssociationManager associationManager = AssociationManager.getInstance();
	private TrackerItemAttachmentManager trackerItemAttachmentManager = TrackerItemAttachmentManager.getInstance();
	private TrackerItemStatisticsDao trackerItemStatisticsDao = TrackerItemStatisticsDaoImpl.getInstance();
	private TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	private EntityReferenceManager entityReferenceManager = EntityReferenceManager.getInstance();

	private TrackerManager trackerManager = TrackerManager.getInstance();

	private Crypter crypter = Crypter.getInstance();

	private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	private ArtifactManager artifactManager = ArtifactManager.getInstance();

	private ProjectManager projectManager = ProjectManager.getInstance();

	private UserManager userManager = UserManager.getInstance();

	private WorkingSetManager workingSetManager = WorkingSetManager.getInstance();

	/**
	 * Unlike the other collaborators, the RTF converter is created per instance; only
	 * downloadWikiPageInExternalFormat uses it.
	 */
	private WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();

	private LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	private ScmPullRequestManager scmPullRequestManager = ScmPullRequestManager.getInstance();

	/**
	 * Injected by Spring and handed to every TestRun and TestCase built in the test-management
	 * operations at the end of the class.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TestRunManager testRunManager;

	/**
	 * Set only through setServletContext; transient so it is skipped if the instance is
	 * serialized.
	 */
	private transient ServletContext servletContext;

	@Autowired
	private OfficeFormatsConverter officeFormatsConverter;

	/**
	 * Injected realm that authenticate uses to check a login name and password when the request
	 * has no signed-in user.
	 */
	@Autowired
	private Realm realm;

	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Returns the request the service exporter is handling. Every method that builds ActionData,
	 * reads the HTTP session or sets request attributes depends on it, so this class only works
	 * inside such a request.
	 */
	protected final HttpServletRequest getServletRequest() {
		return RemoteApiServiceExporter.getCurrentRequest();
	}

	/**
	 * Authenticates the caller and opens a session. The steps are: optional decryption of the
	 * password, a realm or session check in authenticate, a license allocation through Ellenorzo,
	 * then reuse or creation of the HTTP session. The returned token is the session id, which
	 * getSession later compares with the session it finds. Any failure ends in
	 * AccessControlException, so the caller learns nothing about which step refused.
	 */
	@Override
	public String login(final String login, final String password) {
		final HttpServletRequest request = getServletRequest();
		final String remoteAddress = request.getRemoteAddr();
		UserDto user = null;
		try {
			// If the password is recognised as encrypted, it is decrypted with the configured
			// cryptography key and checked first. A null result falls through to the plain check
			// below, but a LoginException from this first attempt jumps straight to the catch, so
			// the plain value is then never tried.
			if (crypter.isEncrypted(password)) {
				// an encrypted password is tried first, then the raw value as given
				user = authenticate(request, login, crypter.decrypt(password, Config.getCryptographyKey()));
			}

			if (user == null) {
				user = authenticate(request, login, password);
			}
		} catch (final LoginException ex) {
			// A LoginException is only logged. user stays null, and the block below turns it into
			// the same AccessControlException as a wrong password.
			log.warn("Remote user <" + login + "> login rejected from host <" + remoteAddress + "> : " + ex);
		}
		if (user == null) {
			remotingLog.warn("Remote user <" + login + "> login rejected from host <" + remoteAddress + ">");
			// The message is deliberately identical for unknown user, wrong password and refused
			// host, and the rejection also goes to the remoting log.
			throw new AccessControlException("Invalid username, password or host");
		}

		// A non-null ObjectError means no license could be allocated for this user. Its message is
		// resolved for the request and becomes the AccessControlException text, and no session
		// attribute is written.
		ObjectError allocationResult = Ellenorzo.allocateLicense(request, user);
		if (allocationResult != null) {
			String msg = SimpleMessageResolver.getInstance(request).getMessage(allocationResult);
			throw new AccessControlException(msg);
		}

		// An existing session is reused as is, for example one from a browser login. Only a
		// session created here gets the 600-second SESSION_TIMEOUT.
		HttpSession session = request.getSession(false);
		if (session == null) {
			session = request.getSession(true);
			session.setMaxInactiveInterval(SESSION_TIMEOUT);
		}

		// The user is stored under "userData", and the session id becomes the token. Later calls
		// must send it back, because getSession accepts a session only when its id equals the
		// token.
		session.setAttribute("userData", user);
		String token = session.getId();

		log.info("Remote user <" + user.getName() + "> signed in from host <" + remoteAddress + ">");
		return token;
	}

	/**
	 * Ends a remote session. The test token is handled first and always throws. Otherwise the
	 * session is invalidated only when the request has a session whose id equals the token; a null
	 * or mismatched token does nothing and raises no error.
	 */
	@Override
	public void logout(String token) {
		// special token that lets clients test how exceptions are serialized
		if (TEST_EXCEPTION_SERIALIZATION_TOKEN.equals(token)) {
			try {
				throwTestException();
			} catch (Exception e) {
				throw new CodebeamerRuntimeException(ROOT_EXCEPTION_MESSAGE, e);
			}
		}

		HttpServletRequest request = getServletRequest();
		HttpSession session = request.getSession(false);
		if (session != null && StringUtils.equals(token, session.getId())) {
			boolean invalidateSession = true;

			try {
				// Invalidation is the default. It is skipped only when the attribute holds exactly
				// Boolean.FALSE, which authenticate stores for sessions that were already signed
				// in. A missing attribute or any other value leads to invalidation.
				invalidateSession = !Boolean.FALSE.equals(session.getAttribute(INVALIDATE_SESSION_ON_LOGOUT));
			} catch (Throwable ex) {
			}

			if (invalidateSession) {
				session.invalidate();
			}

			String remoteAddress = request.getRemoteAddr();
			log.info("Signed out from host <" + remoteAddress + ">");
		}
	}

	/**
	 * Supplies the cause for the serialization test in logout; the cause message says it must not
	 * be serialized.
	 */
	private void throwTestException() {
		throw new NoSuchFlowModelException(CAUSE_EXCEPTION_MESSAGE);
	}

	/**
	 * Resolves a token into a RemoteSession and prepares per-request state. It uses the request's
	 * own session, or otherwise asks SessionListener for the session registered under the token.
	 * The session id must equal the token. The stored user is then reloaded by id, so a user
	 * deactivated since login is refused with IllegalStateException. An unknown token also ends in
	 * IllegalStateException, never in a null result.
	 */
	protected RemoteSession getSession(String token) {
		HttpServletRequest request = getServletRequest();
		HttpSession session = request.getSession(false);
		if (session == null) {
			session = SessionListener.getSession(token);
		}

		if (session != null && StringUtils.equals(token, session.getId())) {
			UserDto user = ControllerUtils.getCurrentUser(session);

			if (user != null) {
				// Reloads with a null executor so the check sees the user's current state,
				// including isActivated, rather than the copy stored at login.
				user = userManager.findById(null, user.getId());
			}

			if (user == null || !user.isActivated()) {
				throw new IllegalStateException("Invalid session user id=" + (session == null ? null : session.getAttribute("userId")));
			}
			// The SessionCache for this user and the license activation are set here, before any
			// caller delegates. Every public operation calls getSession first so that the managers
			// it then uses run with this state in place.
			SessionCache.setInstance(new SessionCache(user));
			LicenseCodeImpl.activate(ControllerUtils.getCurrentUserLicenses(session).keySet());

			return new RemoteSession(token, user);
		}

		throw new IllegalStateException("No such session: " + token);
	}

	/**
	 * Chooses how to identify the caller. If the request already has a current user, that user is
	 * accepted without checking the password, and the session is marked so that a remote logout
	 * keeps it. Otherwise a non-blank login goes to the realm. A blank login falls back to the
	 * single sign-on user, which may be null.
	 */
	private UserDto authenticate(HttpServletRequest request, String login, String password) throws LoginException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The realm is asked only when no user is attached to the request. A blank or null login
		// skips it, so an empty login cannot reach realm.authenticate.
		if (user == null && StringUtils.isNotBlank(login)) {
			user = realm.authenticate(login, password, true);
		}
		else if (user != null) {
			// an already signed in session must survive a remote logout
			try {
				request.getSession().setAttribute(INVALIDATE_SESSION_ON_LOGOUT, Boolean.FALSE);
			} catch (Throwable ex) {
			}
		}
		else {
			user = ControllerUtils.getSingleSigninUser(request);
		}
		return user;
	}

	/**
	 * Returns the reloaded user that getSession built, so any token check failure surfaces here as
	 * IllegalStateException.
	 */
	@Override
	public UserDto getSessionUser(String token) {
		return getSession(token).getUser();
	}

	/**
	 * There is no separate request id; the validated token itself is returned.
	 */
	@Override
	@Deprecated
	public String getSessionLastRequestId(String token) {
		return getSession(token).getToken();
	}

	/**
	 * Builds ServerInfo from five keys of the build properties. A missing key simply becomes a
	 * null field, and no token is needed.
	 */
	@Override
	public ServerInfo getServerInfo() {
		Properties props = BuildInformation.getProperties();
		ServerInfo serverInfo = new ServerInfo(
				props.getProperty("version.main"),
				props.getProperty("version.minor"),
				props.getProperty("build.date"),
				props.getProperty("os.name"),
				props.getProperty("java.version")
			);
		return serverInfo;
	}

	/**
	 * Creates a user on behalf of a system administrator. The password is copied onto the caller's
	 * DTO before the permission check, the check is repeated implicitly by the manager, and both
	 * kinds of refusal produce the same AccessControlException. The result goes through
	 * prepareUser, so the password is not returned.
	 */
	@Override
	public UserDto createUser(String token, UserDto user, String password)
			throws ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("user", user);

		// Set before the admin check, so even a refused call leaves the password on the DTO object
		// the caller passed in.
		user.setPassword(password);

		UserDto executor = session.getUser();
		if (!userManager.isSystemAdministrator(executor)) {
			throw new AccessControlException(executor.getName() + " permission denied for: " + user);
		}
		try {
			userManager.create(executor, user, null, null, new ActionData<Object>(getServletRequest()));
		}
		catch (AccessRightsException e) {
			// The manager's checked AccessRightsException is turned into the same unchecked
			// AccessControlException as the local check, so callers see one refusal type.
			throw new AccessControlException(executor.getName() + " permission denied for: " + user);
		}

		return prepareUser(user);
	}

	/**
	 * No local admin check here, unlike createUser; permission decisions are left to
	 * userManager.delete with the session user as executor.
	 */
	@Override
	public void deleteUser(String token, Integer userId)
			throws ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("userId", userId);

		userManager.delete(session.getUser(), userId, new ActionData<Object>(getServletRequest()));
	}

	@Override
	public void updateUser(String token, UserDto user)
		throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("user", user);

		userManager.update(session.getUser(), user, null, null, new ActionData<Object>(getServletRequest()));
	}

	/**
	 * Every user returned by the manager is passed through prepareUser, so no element of the array
	 * carries a password.
	 */
	@Override
	public UserDto[] findAllUsers(String token) {
		RemoteSession session = getSession(token);

		List<UserDto> users = userManager.findAll(session.getUser());
		List<UserDto> filtered = new ArrayList<UserDto>(users.size());
		for (UserDto user : users) {
			filtered.add(prepareUser(user));
		}

		return filtered.toArray(new UserDto[filtered.size()]);
	}

	@Override
	public UserDto findUserById(String token, Integer userId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("userId", userId);

		UserDto user = userManager.findById(session.getUser(), userId);
		return prepareUser(user);
	}

	/**
	 * A null list from the manager is passed through as a null array. Otherwise each user is
	 * cleaned by prepareUser, in the manager's order.
	 */
	@Override
	public UserDto[] findUsersByIds(String token, Integer[] userIds) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("userIds", userIds);

		List<UserDto> users = userManager.findById(session.getUser(), Arrays.asList(userIds));
		if (users == null) {
			return null;
		}

		List<UserDto> filtered = new ArrayList<UserDto>(users.size());
		for (UserDto user : users) {
			filtered.add(prepareUser(user));
		}

		return filtered.toArray(new UserDto[filtered.size()]);
	}

	/**
	 * includeLinkedRoles is forwarded unchanged. The list from the manager is read directly, with
	 * no null check, and each entry is cleaned by prepareUser.
	 */
	public UserDto[] findUsersByProject(String token, Integer projectId, boolean includeLinkedRoles) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		List<UserDto> users = userManager.findByProject(session.getUser(), projectId, includeLinkedRoles);

		List<UserDto> filtered = new ArrayList<UserDto>(users.size());
		for (UserDto user : users) {
			filtered.add(prepareUser(user));
		}

		return filtered.toArray(new UserDto[filtered.size()]);
	}

	/**
	 * Returns what clone() gives for the user, with the password and the field set through
	 * setUnused1 cleared, so these values are not sent to remote callers. Null input returns null.
	 */
	private static UserDto prepareUser(UserDto user) {
	    if (user != null) {
	        user = (UserDto) user.clone();
	        user.setPassword(null);
	        user.setUnused1(null);
	    }

        return user;
	}

	/**
	 * Returns the same DTO object that was passed to projectManager.create, so any id the manager
	 * assigns to it is visible to the caller.
	 */
	@Override
	public ProjectDto createProject(String token, ProjectDto project)
			throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("project", project);

		projectManager.create(session.getUser(), project, new ActionData<Object>(getServletRequest()));
		return project;
	}

	@Override
	public ProjectDto createProjectFromTemplate(String token, ProjectDto project, Integer templateProjectId)
			throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("project", project);
		validateRequiredIdentifier("templateProjectId", templateProjectId);

		// Records the template as the action comment with format "W". For example,
		// templateProjectId 12 gives "Created as copy of [PROJ:12] by remote API.".
		@SuppressWarnings("unchecked")
		ActionData<String> actionData = new ActionData<String>("Created as copy of [PROJ:" + templateProjectId + "] by remote API.", "W", getServletRequest());
		projectManager.create(session.getUser(), project, actionData, templateProjectId, null);

		return project;
	}

	@Override
	public void deleteProject(String token, Integer projectId)
			throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		// Unlike create and update, delete passes null instead of an ActionData built from the
		// request.
		projectManager.delete(session.getUser(), projectId, null);
	}

	@Override
	public void updateProject(String token, ProjectDto project)
			throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("project", project);

		projectManager.update(session.getUser(), project, new ActionData<Object>(getServletRequest()));
	}

	/**
	 * Deprecated; always returns null without resolving the token.
	 */
	@Override
	@Deprecated
	public ProjectPreferencesDto getProjectPreferences(String token,
			Integer projectId) {
		return null;
	}

	/**
	 * Deprecated no-op; the preferences are ignored and the token is not checked.
	 */
	@Override
	@Deprecated
	public void setProjectPreferences(String token,
			ProjectPreferencesDto projectPreferences)
			throws AccessRightsException {
	}

	@Override
	public ProjectDto[] findAllProjects(String token) {
		RemoteSession session = getSession(token);

		List<ProjectDto> projects = projectManager.findAll(session.getUser());

		return projects.toArray(new ProjectDto[projects.size()]);
	}

	@Override
	public ProjectDto findProjectById(String token, Integer projectId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		return projectManager.findById(session.getUser(), projectId);
	}

	@Override
	public ProjectDto findProjectByName(String token, String projectName) {
		RemoteSession session = getSession(token);
		validateRequiredNonEmptyString("projectName", projectName);

		return projectManager.findByName(session.getUser(), projectName);
	}

	/**
	 * Adds one role by reading the current roles and writing back the full set. For example,
	 * existing roles [3, 5] with roleId 7 leads to setUserProjectRoles with [3, 5, 7]. roleId 5 is
	 * already present, so nothing is written. userId and projectId are validated inside the two
	 * calls, which both resolve the token again.
	 */
	@Override
	public void addUserToRole(String token, Integer userId,	Integer projectId, Integer roleId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		validateRequiredIdentifier("roleId", roleId);

		RoleDto[] existing = findRolesByProjectAndUser(token, projectId, userId);
		if (existing != null && existing.length > 0) {
			List<Integer> roleIds = PersistenceUtils.grabIds((Collection<? extends ReferableDto>)Arrays.asList(existing));
			if (!roleIds.contains(roleId)) {
				roleIds.add(roleId);
				setUserProjectRoles(token, userId, projectId, roleIds.toArray(new Integer[roleIds.size()]));
			}
		}
		else {
			setUserProjectRoles(token, userId, projectId, new Integer[] {roleId});
		}
	}

	/**
	 * Removes one role by writing back the remaining set. For example, roles [3, 5] with roleId 5
	 * leads to a write of [3]. If roleId is absent nothing is written, and a user with no roles is
	 * left untouched.
	 */
	@Override
	public void removeUserFromRole(String token, Integer userId, Integer projectId, Integer roleId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		validateRequiredIdentifier("roleId", roleId);

		RoleDto[] existing = findRolesByProjectAndUser(token, projectId, userId);
		if (existing != null && existing.length > 0) {
			List<Integer> roleIds = PersistenceUtils.grabIds((Collection<? extends ReferableDto>)Arrays.asList(existing));
			// roleId is an Integer, so this calls List.remove(Object) and removes the value, not
			// the element at that index. Its boolean result decides whether a write is needed.
			if (roleIds.remove(roleId)) {
				setUserProjectRoles(token, userId, projectId, roleIds.toArray(new Integer[roleIds.size()]));
			}
		}
	}

	/**
	 * Replaces the member's full role set. Both the user and the project are looked up through the
	 * session user. A null or empty roleIds array is passed to the manager as a null list rather
	 * than an empty one.
	 */
	@Override
	public void setUserProjectRoles(String token, Integer userId, Integer projectId, Integer[] roleIds)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("userId", userId);
		validateRequiredIdentifier("projectId", projectId);

		UserDto member = userManager.findById(session.getUser(), userId);
		ProjectDto project = projectManager.findById(session.getUser(), projectId);

		List<Integer> roles = roleIds != null && roleIds.length > 0 ? Arrays.asList(roleIds) : null;

		ActionData<Object> actionData = new ActionData<Object>(getServletRequest());
		projectManager.setProjectMemberRoles(session.getUser(), project, member, roles, actionData);
	}

	/**
	 * Returns null, not an empty array, when the project is not visible or the session user lacks
	 * member_role_view on it. The role list itself comes from getDefinedRoles(projectId), which is
	 * not given the user.
	 */
	@Override
	public RoleDto[] findRolesByProject(String token, Integer projectId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		ProjectDto project = projectManager.findById(session.getUser(), projectId);

		EntityCache cache = EntityCache.getInstance(session.getUser());
		if (project != null && cache.hasPermission(project, ProjectPermission.member_role_view)) {
			List<RoleDto> roles = projectManager.getDefinedRoles(projectId);

			return roles.toArray(new RoleDto[roles.size()]);
		}

		return null;
	}

	/**
	 * The user is passed as a bare UserDto built from the id, not looked up, and the project comes
	 * from a lookup through the session user. A null role list from the manager becomes a null
	 * array.
	 */
	@Override
	public RoleDto[] findRolesByProjectAndUser(String token, Integer projectId, Integer userId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("userId", userId);
		validateRequiredIdentifier("projectId", projectId);

		ProjectDto project = projectManager.findById(session.getUser(), projectId);

		List<RoleDto> roles = projectManager.getProjectMemberRoles(session.getUser(), project, new UserDto(userId), true);

		return roles != null ? roles.toArray(new RoleDto[roles.size()]) : null;
	}

	/**
	 * Deprecated lookup of a permission by name, ignoring case. The two document names map to
	 * fixed ids 1 and 2. Other names are searched in the listed enums in order, and the first
	 * match wins. The token is never resolved, so this works without a valid session. An unknown
	 * name returns null.
	 */
	@Override
	@Deprecated
	public PermissionDto findPermissionByName(String token, String permissionName)  {
		validateRequired("permissionName", permissionName);

		if (StringUtils.equalsIgnoreCase(permissionName, "document_open")) {
			return new PermissionDto(Integer.valueOf(1), "document_open");
		} else if (StringUtils.equalsIgnoreCase(permissionName, "document_edit")) {
			return new PermissionDto(Integer.valueOf(2), "document_edit");
		}

		List<? extends Class<? extends Enum>> permissionClasses = Arrays.asList(
			UserPermission.class
			, ProjectPermission.class
			, TrackerPermission.class
			, ScmRepositoryPermission.class
		);

		for (Class<? extends Enum> permissionClass : permissionClasses) {
			Enum[] constants = permissionClass.getEnumConstants();
			if (constants != null) {
				for (Enum constant : constants) {
					if (StringUtils.equalsIgnoreCase(constant.name(), permissionName)) {
						// The id is derived from the enum position: ordinal 0 gives 1, and ordinal
						// 3 gives 1 << 3 = 8. A name that exists in two enums resolves to the
						// earlier class in the list.
						return new PermissionDto(Integer.valueOf(1 << constant.ordinal()), constant.name());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Unknown names are dropped silently, so the result may be shorter than the input. A null
	 * element makes findPermissionByName throw IllegalArgumentException from its validateRequired.
	 */
	@Override
	@Deprecated
	public PermissionDto[] findPermissionsByNames(String token, String[] permissionNames)  {
		validateRequired("permissionNames", permissionNames);

		List<PermissionDto> permissions = new ArrayList<PermissionDto>(permissionNames.length);
		for (String permissionName : permissionNames) {
			PermissionDto permission = findPermissionByName(token, permissionName);
			if (permission != null) {
				permissions.add(permission);
			}
		}

		return permissions.toArray(new PermissionDto[permissions.size()]);
	}

	/**
	 * True only when every bit of permissionId is set in the user's granted mask. For example,
	 * granted 11 (binary 1011) with permissionId 3 gives 11 & 3 = 3, so true; permissionId 4 gives
	 * 0, so false. permissionId 0 always passes, since x & 0 == 0.
	 */
	@Override
	@Deprecated
	public boolean hasUserPermission(String token, Integer permissionId)  {
		RemoteSession session = getSession(token);
		validateRequired("permissionId", permissionId);

		int granted = EntityCache.getInstance(session.getUser()).getUserPermissions();
		return permissionId != null && ((granted & permissionId.intValue()) == permissionId.intValue()) ;
	}

	/**
	 * Dispatches on the entity type id to the matching access source. User, project, artifact,
	 * tracker and repository use an all-bits or hasAccess check. A non-positive permissionId or an
	 * unrecognised type returns false.
	 */
	@Override
	@Deprecated
	public boolean hasUserPermissionOnEntity(String token, Integer permissionId,
			Integer entityTypeId, Integer entityId)  {
		RemoteSession session = getSession(token);
		validateRequired("permissionId", permissionId);
		validateRequired("entityTypeId", entityTypeId);
		validateRequired("entityId", entityId);

		if (permissionId != null && permissionId.intValue() > 0) {
			EntityCache cache = EntityCache.getInstance(session.getUser());
			if (EntityCache.USER_TYPE.equals(entityTypeId)) {
				return ((cache.getUserPermissions() & permissionId.intValue()) == permissionId.intValue());
			}
			else if (EntityCache.PROJECT_TYPE.equals(entityTypeId)) {
				return (cache.getAclCache().getUserProjectPermissions(session.getUser(), entityId) & permissionId.intValue()) == permissionId.intValue();
			}
			else if (EntityCache.ARTIFACT_TYPE.equals(entityTypeId)) {
				return cache.hasAccess(cache.getArtifact(entityId), permissionId);
			}
			else if (EntityCache.TRACKER_TYPE.equals(entityTypeId)) {
				return cache.hasAccess(cache.getTracker(entityId), permissionId);
			}
			else if (EntityCache.TRACKER_ITEM_TYPE.equals(entityTypeId)) {
				// Tracker items differ: any shared bit is enough. With access 4 (binary 100) and
				// permissionId 6 (binary 110), 4 & 6 = 4 is non-zero, so true, while the user
				// branch would give 4 != 6, so false.
				return (TrackerItemFieldHandler.getInstance(cache).getUserItemAccess(cache.getTrackerItem(entityId)) & permissionId.intValue()) != 0;
			}
			else if (EntityCache.REPOSITORY_TYPE.equals(entityTypeId)) {
				return cache.hasAccess(cache.getRepository(entityId), permissionId);
			}
		}

		return false;
	}

	/**
	 * Expands the user's permission mask into one PermissionDto per UserPermission whose check
	 * passes, using each constant's bit() as the id. A mask of 0 skips the loop and returns an
	 * empty array.
	 */
	@Override
	@Deprecated
	public PermissionDto[] findUserPermissions(String token)  {
		RemoteSession session = getSession(token);

		List<PermissionDto> permissions = Collections.emptyList();

		int granted = EntityCache.getInstance(session.getUser()).getUserPermissions();
		if (granted != 0) {
			permissions = new ArrayList<PermissionDto>(20);
			for (UserPermission permission : UserPermission.values()) {
				if (permission.check(granted)) {
					permissions.add(new PermissionDto(Integer.valueOf(permission.bit()), permission.name()));
				}
			}
		}

		return permissions.toArray(new PermissionDto[permissions.size()]);
	}

	/**
	 * Same expansion as findUserPermissions, chosen by entity type. Projects use
	 * ProjectPermission, trackers and tracker items both use TrackerPermission, and repositories
	 * use ScmRepositoryPermission. Artifacts only ever yield the two document permissions from the
	 * low two bits. An unrecognised type gives an empty array.
	 */
	@Override
	@Deprecated
	public PermissionDto[] findUserPermissionsByEntity(String token, Integer entityTypeId, Integer entityId)  {
		RemoteSession session = getSession(token);
		validateRequired("entityTypeId", entityTypeId);
		validateRequired("entityId", entityId);

		EntityCache cache = EntityCache.getInstance(session.getUser());

		List<PermissionDto> permissions = new ArrayList<PermissionDto>(32);
		if (EntityCache.USER_TYPE.equals(entityTypeId)) {
			int access = cache.getUserPermissions();
			if (access != 0) {
				for (UserPermission permission : UserPermission.values()) {
					if (permission.check(access)) {
						permissions.add(new PermissionDto(Integer.valueOf(permission.bit()), permission.name()));
					}
				}
			}
		}
		else if (EntityCache.PROJECT_TYPE.equals(entityTypeId)) {
			int access = cache.getAclCache().getUserProjectPermissions(session.getUser(), entityId);
			if (access != 0) {
				for (ProjectPermission permission : ProjectPermission.values()) {
					if (permission.check(access)) {
						permissions.add(new PermissionDto(Integer.valueOf(permission.bit()), permission.name()));
					}
				}
			}
		}
		else if (EntityCache.ARTIFACT_TYPE.equals(entityTypeId)) {
			int access = cache.getAccess(cache.getArtifact(entityId));
			if (access != 0) {
				if ((access & 1) != 0) {
					permissions.add(new PermissionDto(Integer.valueOf(1), "document_open"));
				}
				if ((access & 2) != 0) {
					permissions.add(new PermissionDto(Integer.valueOf(2), "document_edit"));
				}
			}
		}
		else if (EntityCache.TRACKER_TYPE.equals(entityTypeId)) {
			int access = cache.getAccess(cache.getTracker(entityId));
			if (access != 0) {
				for (TrackerPermission permission : TrackerPermission.values()) {
					if (permission.check(access)) {
						permissions.add(new PermissionDto(Integer.valueOf(permission.bit()), permission.name()));
					}
				}
			}
		}
		else if (EntityCache.TRACKER_ITEM_TYPE.equals(entityTypeId)) {
			int access = TrackerItemFieldHandler.getInstance(cache).getUserItemAccess(cache.getTrackerItem(entityId));
			if (access != 0) {
				for (TrackerPermission permission : TrackerPermission.values()) {
					if (permission.check(access)) {
						permissions.add(new PermissionDto(Integer.valueOf(permission.bit()), permission.name()));
					}
				}
			}
		}
		else if (EntityCache.REPOSITORY_TYPE.equals(entityTypeId)) {
			int access = cache.getAccess(cache.getRepository(entityId));
			if (access != 0) {
				for (ScmRepositoryPermission permission : ScmRepositoryPermission.values()) {
					if (permission.check(access)) {
						permissions.add(new PermissionDto(Integer.valueOf(permission.bit()), permission.name()));
					}
				}
			}
		}

		return permissions.toArray(new PermissionDto[permissions.size()]);
	}

	/**
	 * Same as createArtifactWithBody with no content.
	 */
	@Override
	public ArtifactDto createArtifact(String token, ArtifactDto artifact)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		return createArtifactWithBody(token, artifact, null);
	}

	/**
	 * The artifact DTO is returned as passed to artifactManager.create, so any id the manager
	 * assigns to it is visible to the caller. data may be null.
	 */
	@Override
	public ArtifactDto createArtifactWithBody(String token, ArtifactDto artifact, BinaryStreamDto data)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("artifact", artifact);

		artifactManager.create(session.getUser(), artifact, data, getServletRequest());

		return artifact;
	}

	/**
	 * Deprecated byte-array variant. A non-null comment overrides the artifact's own comment. Null
	 * data means no body; otherwise the bytes are wrapped with BinaryStreamDtoHelper before the
	 * normal create.
	 */
	@Override
	@Deprecated
	public ArtifactDto createAndUploadArtifact(String token, ArtifactDto artifact,
		byte[] data, String comment, String commentFormat)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("artifact", artifact);

		if (comment != null) {
			artifact.setComment(comment);
		}

		BinaryStreamDto body = null;
		if (data != null) {
			body = BinaryStreamDtoHelper.createFromBytes(data);
		}

		artifactManager.create(session.getUser(), artifact, body, getServletRequest());

		return artifact;
	}

	@Override
	public void deleteArtifact(String token, Integer artifactId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		artifactManager.delete(session.getUser(), artifactId, getServletRequest());
	}

	@Override
	public void updateArtifact(String token, ArtifactDto artifact) throws AccessRightsException,
		ArtifactNameConflictException, ChangeVetoedException {
		updateArtifactAndBody(token, artifact, null);
	}

	/**
	 * Shared by updateArtifact, which passes null data for a metadata-only update.
	 */
	@Override
	public void updateArtifactAndBody(String token, ArtifactDto artifact, BinaryStreamDto data) throws AccessRightsException,
		ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("artifact", artifact);
		artifactManager.update(session.getUser(), artifact, data, getServletRequest());
	}

	/**
	 * Replaces an artifact's content with a new revision comment. data is validated before the
	 * checksum because validateChecksum reads data.getBytes(). The comment must not be null, but
	 * an empty string passes. An artifact the user cannot see leads to a silent no-op.
	 */
	@Override
	public void updateArtifactBody(String token, Integer artifactId, BinaryStreamDto data, String comment, String checksum)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);
		validateRequired("data", data);
		validateChecksum("checksum", data.getBytes(), checksum);
		validateRequired("comment", comment);

		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		if (artifact != null) {
			// The comment is set on a clone of the found artifact, and that clone is what goes to
			// update.
			artifact = artifact.clone();
			artifact.setComment(comment);
			artifactManager.update(session.getUser(), artifact, data, getServletRequest());
		}
	}

	/**
	 * Deprecated byte-array variant. The bytes are wrapped first, and every check, including the
	 * checksum, happens inside updateArtifactBody.
	 */
	@Override
	@Deprecated
	public void uploadArtifact(String token, Integer artifactId,
		byte[] data, String comment, String commentFormat, String checksum)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		BinaryStreamDto body = BinaryStreamDtoHelper.createFromBytes(data);

		updateArtifactBody(token, artifactId, body, comment, checksum);
	}

	/**
	 * Stores content as a temporary upload for the artifact after the same data and checksum
	 * checks as updateArtifactBody. An IOException from the manager is rethrown as
	 * DocumentSccException.
	 */
	@Override
	public void uploadArtifactTemporary(final String token, final Integer artifactId,
		final BinaryStreamDto data, String checksum)
			throws DocumentSccException, AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);
		validateRequired("data", data);
		validateChecksum("checksum", data.getBytes(), checksum);

		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);

		try {
			artifactManager.uploadTemporary(session.getUser(), artifact, data);
		}
		catch (IOException ex) {
			throw new DocumentSccException(ex);
		}
	}

	/**
	 * Content is fetched through a VersionReferenceDto with a null revision.
	 * getArtifactRevisionBody builds the same reference with the requested revision instead.
	 */
	@Override
	public BinaryStreamDto getArtifactBody(String token, Integer artifactId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		return artifactManager.getContent(session.getUser(), new VersionReferenceDto<ArtifactDto>(Integer.valueOf(5), artifactId, null), new ActionData<Object>(getServletRequest()));
	}

	@Override
	public BinaryStreamDto getArtifactRevisionBody(String token, Integer artifactId, Integer revision) {
		// Debug and trace output are guarded, so the string concatenation costs nothing when those
		// levels are off.
		if (log.isDebugEnabled()) {
			log.debug("getArtifactRevisionBody artifact-id: " + artifactId + " revision: " + revision);
		}

		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);
		validateRequiredIdentifier("revision", revision);

		BinaryStreamDto result = artifactManager.getContent(session.getUser(), new VersionReferenceDto<ArtifactDto>(Integer.valueOf(5), artifactId, revision), new ActionData<Object>(getServletRequest()));
		if (log.isTraceEnabled()) {
			log.trace("Result: " + result);
		}

		return result;
	}

	/**
	 * Loads a stream DTO fully into memory and returns its bytes. Null content gives null. Any
	 * failure is logged and rethrown as CodebeamerRuntimeException. The debug line formats the
	 * size with the default locale, for example 1234567 as "1,234,567" in an English locale.
	 */
	private byte[] getBytes(BinaryStreamDto content) {
		byte[] result = null;

		if (content != null) {
			try {
				BinaryStreamDtoHelper.loadToMemory(content);
				result = content.getBytes();
			}
			catch (Exception ex) {
				log.error("Could not load BinaryStreamDto into memory", ex);
				throw new CodebeamerRuntimeException("Could not load BinaryStreamDto into memory", ex);
			}
		}

		if (log.isDebugEnabled()) {
			if (result == null) {
				log.debug("getBytes returns null");
			}
			else {
				log.debug("getBytes returns " + NumberFormat.getIntegerInstance().format(result.length) + " bytes");
			}
		}

		return result;
	}

	@Override
	@Deprecated
	public byte[] downloadArtifact(String token, Integer artifactId)  {
		return getBytes(getArtifactBody(token, artifactId));
	}

	/**
	 * Deprecated; the revision arrives as any object and is parsed from its trimmed string. " 7 "
	 * becomes 7. "abc" only logs a warning and leaves revisionId null, and then
	 * getArtifactRevisionBody rejects it with IllegalArgumentException, as it also rejects 0.
	 */
	@Override
	@Deprecated
	public byte[] downloadArtifactRevision(String token, Integer artifactId, Object revision) {
		Integer revisionId = null;
		if (revision != null) {
			try {
				revisionId = Integer.valueOf(revision.toString().trim());
			}
			catch (Exception ex) {
				log.warn("Cannot parse <" + revision + ">");
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("downloadArtifactRevision artifact-id: " + artifactId + " revision: " + revisionId);
		}

		BinaryStreamDto stream = getArtifactRevisionBody(token, artifactId, revisionId);
		if (stream == null) {
			log.debug("Body is null");
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("Download stream: " + stream.getFileName() + " size: " + stream.getLength());
			}
		}

		return getBytes(stream);
	}

	/**
	 * Passes null as the type argument to findTopByProjectAndType, so no type is selected by this
	 * method.
	 */
	@Override
	public ArtifactDto[] findTopArtifactsByProject(String token, Integer projectId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		List<ArtifactDto> found = artifactManager.findTopByProjectAndType(session.getUser(), projectId, null);
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public ArtifactDto[] findArtifactsByParentArtifact(String token, Integer parentArtifactId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("parentArtifactId", parentArtifactId);

		List<ArtifactDto> found = artifactManager.findNonRemovedByParent(session.getUser(), parentArtifactId);
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public ArtifactDto findArtifactById(String token, Integer artifactId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		return artifactManager.findById(session.getUser(), artifactId);
	}

	/**
	 * Reads the revision list from artifactDao starting at HEAD_VERSION, with null as the last
	 * argument, and returns only the list part of the paginated result.
	 */
	@Override
	public ArtifactDto[] findArtifactRevisions(String token, Integer artifactId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		PaginatedDtoList<ArtifactDto> found = artifactDao.getRevisionHistory(session.getUser(), artifactId, VersionedReferableDto.HEAD_VERSION, null);
		return found.getList().toArray(new ArtifactDto[found.getList().size()]);
	}

	/**
	 * Deprecated; rebuilds the old history entry shape from the same revision list
	 * findArtifactRevisions uses, one entry per revision in the same order. The comment format is
	 * always the empty string.
	 */
	@Override
	@Deprecated
	public ArtifactHistoryEntryDto[] findArtifactHistory(String token, Integer artifactId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		PaginatedDtoList<ArtifactDto> found = artifactDao.getRevisionHistory(session.getUser(), artifactId, VersionedReferableDto.HEAD_VERSION, null);

		ArtifactHistoryEntryDto[] result = new ArtifactHistoryEntryDto[found.getList().size()];
		int i = 0;

		for (ArtifactDto revision : found.getList()) {
			ArtifactHistoryEntryDto historyEntry = new ArtifactHistoryEntryDto();
			historyEntry.setArtifact(revision);
			// The operation id is derived from the version alone: version 1 gives 1, and any later
			// version, for example 4, gives 3.
			historyEntry.setOperationId(revision.getVersion().intValue() == 1 ? 1 : 3);
			historyEntry.setSubmitter(revision.getLastModifiedBy());
			historyEntry.setSubmittedAt(revision.getLastModifiedAt());
			historyEntry.setComment(revision.getComment());
			historyEntry.setCommentFormat("");
			historyEntry.setRevision(revision.getVersion());
			historyEntry.setName(revision.getName());
			historyEntry.setDescription(revision.getDescription());
			historyEntry.setDescriptionFormat(revision.getDescriptionFormat());
			historyEntry.setStatus(revision.getStatus());
			historyEntry.setObjectLength(revision.getFileSize());
			historyEntry.setOwner(revision.getOwner());
			result[i++] = historyEntry;
		}

		return result;
	}

	/**
	 * pageNo is zero-based on this API but one-based in PaginatedDtoList, hence pageNo + 1: page 0
	 * requests page 1. A null accessors array is passed on as null. An artifact the user cannot
	 * see returns an empty array, not null.
	 */
	@Override
	public ArtifactAccessLogEntryDto[] findArtifactAccessLog(String token,
			Integer artifactId, Integer[] accessors, Date after, Date before,
			int pageNo, int pageSize)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		ArtifactAccessLogEntryDto[] result = null;

		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		if (artifact != null) {
			PaginatedDtoList<ArtifactAccessLogEntryDto> found = artifactDao.getAccessLog(session.getUser(), artifact, accessors != null ? Arrays.asList(accessors) : null, after, before, new PaginatedDtoList<ArtifactAccessLogEntryDto>(pageNo + 1, pageSize, Collections.EMPTY_LIST, 0));
			result = found.getList().toArray(new ArtifactAccessLogEntryDto[found.getList().size()]);
		}
		else {
			result = new ArtifactAccessLogEntryDto[0];
		}

		return result;
	}

	/**
	 * Null when the artifact is not visible to the session user; the stats query itself is not
	 * given the user.
	 */
	@Override
	public ArtifactAccessStatsDto findAccessStatsByArtifact(String token, Integer artifactId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		ArtifactAccessStatsDto result = null;

		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		if (artifact != null) {
			result = artifactDao.findAccessStatsByArtifact(artifact);
		}

		return result;
	}

	/**
	 * Defaults to a hard lock or unlock.
	 */
	@Override
	public boolean setArtifactLock(String token, Integer artifactId, boolean lock) {
		return setArtifactLock(token, artifactId, lock, true);
	}

	/**
	 * Locks or unlocks depending on the flag and returns the manager's boolean unchanged, logging
	 * both the request and the result at debug level.
	 */
	@Override
	public boolean setArtifactLock(String token, Integer artifactId, boolean lock, boolean hard) {
		if (log.isDebugEnabled()) {
			log.debug("setArtifactLock artifact-id: " + artifactId + " lock: " + lock + " hard: " + hard);
		}

		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		boolean result = false;

		if (lock) {
			result = artifactManager.lock(session.getUser(), artifactId, hard);
		} else {
			result = artifactManager.unlock(session.getUser(), artifactId, hard);
		}

		if (log.isDebugEnabled()) {
			log.debug("setArtifactLock result: " + result);
		}

		return result;
	}


	/**
	 * Lists comment artifacts for an artifact through artifactDao.findByScopeAndName, with
	 * artifactId as an argument and a one-element type list. The deprecated comment methods below
	 * wrap these results as ArtifactCommentDto.
	 */
	@Override
	public ArtifactDto[] findArtifactComments(String token, Integer artifactId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("artifactId", artifactId);

		List<ArtifactDto> found = artifactDao.findByScopeAndName(session.getUser(), null, artifactId, null, Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(13)));
		return found.toArray(new ArtifactDto[found.size()]);
	}

	/**
	 * Deprecated. The comment is converted to an artifact and created without content, and the new
	 * id is copied back onto the caller's comment object. Any exception, checked or not, is
	 * wrapped in CodebeamerRuntimeException because the method declares none.
	 */
	@Override
	@Deprecated
	public ArtifactCommentDto createArtifactComment(String token, ArtifactCommentDto comment)  {
		RemoteSession session = getSession(token);
		validateRequired("comment", comment);

		ArtifactDto commentArtifact = comment.toArtifact();

		try {
			artifactManager.create(session.getUser(), commentArtifact, null, getServletRequest());
		}
		catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}

		comment.setId(commentArtifact.getId());

		return comment;
	}

	/**
	 * Deprecated. Copies description, format, MIME type and size onto a clone of the stored
	 * comment artifact. The name changes only when the given filename is not blank. A comment the
	 * user cannot see is a silent no-op, and failures are wrapped as CodebeamerRuntimeException.
	 */
	@Override
	@Deprecated
	public void updateArtifactComment(String token, ArtifactCommentDto comment)  {
		RemoteSession session = getSession(token);
		validateRequired("comment", comment);

		ArtifactDto commentArtifact = artifactManager.findById(session.getUser(), comment.getId());
		if (commentArtifact != null) {
			try {
				commentArtifact = commentArtifact.clone();

				if (StringUtils.isNotBlank(comment.getFilename()))
					commentArtifact.setName(comment.getFilename());

				commentArtifact.setDescription(comment.getDescription());
				commentArtifact.setDescriptionFormat(comment.getDescriptionFormat());
				commentArtifact.setMimeType(comment.getMimeType());
				commentArtifact.setFileSize(comment.getDataLength());

				artifactManager.update(session.getUser(), commentArtifact, null, getServletRequest());
			}
			catch (Exception ex) {
				throw new CodebeamerRuntimeException(ex);
			}
		}
	}

	/**
	 * Deprecated. Reuses updateArtifactBody with the fixed revision comment
	 * "saveArtifactCommentBlob" and a null checksum, so no checksum comparison is made. Any
	 * exception is wrapped as CodebeamerRuntimeException.
	 */
	@Override
	@Deprecated
	public void saveArtifactCommentBlob(String token, Integer commentId, BinaryStreamDto data)  {
		try {
			updateArtifactBody(token, commentId, data, "saveArtifactCommentBlob", null);
		}
		catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	/**
	 * Deprecated alias; a comment's blob is read exactly like an artifact body.
	 */
	@Override
	@Deprecated
	public BinaryStreamDto loadArtifactCommentBlob(String token, Integer commentId)  {
		return getArtifactBody(token, commentId);
	}

	/**
	 * Deprecated. Deletes the comment as an artifact and wraps the checked exceptions of
	 * deleteArtifact as CodebeamerRuntimeException.
	 */
	@Override
	@Deprecated
	public void deleteArtifactComment(String token, Integer commentId)  {
		try {
			deleteArtifact(token, commentId);
		}
		catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	/**
	 * A null artifact stays null instead of being wrapped.
	 */
	@Override
	@Deprecated
	public ArtifactCommentDto findArtifactCommentById(String token, Integer commentId)  {
		ArtifactDto commentArtifact = findArtifactById(token, commentId);

		return commentArtifact != null ? new ArtifactCommentDto(commentArtifact) : null;
	}

	/**
	 * Wraps every comment artifact in an ArtifactCommentDto, keeping the order of
	 * findArtifactComments.
	 */
	@Override
	@Deprecated
	public ArtifactCommentDto[] findArtifactCommentsByArtifactId(String token, Integer artifactId)  {
		ArtifactDto[] commentArtifacts = findArtifactComments(token, artifactId);

		ArtifactCommentDto[] comments = new ArtifactCommentDto[commentArtifacts.length];
		for (int i = 0; i < commentArtifacts.length; i++) {
			comments[i] = new ArtifactCommentDto(commentArtifacts[i]);
		}

		return comments;
	}

	/**
	 * A name conflict is reported as IllegalArgumentException carrying the original exception as
	 * cause, since ArtifactNameConflictException is not among the declared exceptions.
	 */
	@Override
	public TrackerDto createTracker(String token, TrackerDto tracker)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("tracker", tracker);

		try {
			trackerManager.create(session.getUser(), tracker, getServletRequest());
		}
		catch (ArtifactNameConflictException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
		return tracker;
	}

	/**
	 * The template id reaches trackerManager.create only as the request attribute
	 * "templateTrackerId", so the attribute must be set before the call. The create call has no
	 * parameter for it.
	 */
	@Override
	public TrackerDto createTrackerFromTemplate(String token, TrackerDto tracker, Integer templateTrackerId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("tracker", tracker);
		validateRequiredIdentifier("templateTrackerId", templateTrackerId);

		final HttpServletRequest request = getServletRequest();
		request.setAttribute("templateTrackerId", templateTrackerId);

		try {
			trackerManager.create(session.getUser(), tracker, request);
		}
		catch (ArtifactNameConflictException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}

		return tracker;
	}

	@Override
	public void deleteTracker(String token, Integer trackerId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);

		trackerManager.delete(session.getUser(), trackerId, getServletRequest());
	}

	@Override
	public void updateTracker(String token, TrackerDto tracker)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("tracker", tracker);

		try {
			trackerManager.update(session.getUser(), tracker, getServletRequest());
		}
		catch (ArtifactNameConflictException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * Passes false to findByUser and logs the whole list at info level for every call.
	 */
	@Override
	public TrackerDto[] findAllTrackers(String token)  {
		RemoteSession session = getSession(token);

		List<TrackerDto> found = trackerManager.findByUser(session.getUser(), false);
		log.info("findAllTrackers(" + session.getUser().getName() + "): " + found);

		return found.toArray(new TrackerDto[found.size()]);
	}

	@Override
	public TrackerDto findTrackerById(String token, Integer trackerId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);

		return trackerManager.findById(session.getUser(), trackerId);
	}

	/**
	 * A null array returns null before the token is even resolved. An empty array or a
	 * non-positive id fails validation after the token check.
	 */
	@Override
	public TrackerDto[] findTrackersByIds(String token, Integer[] trackerIds)  {
		if (trackerIds == null) {
			return null;
		}

		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerIds", trackerIds);

		List<TrackerDto> found = trackerManager.findById(session.getUser(), Arrays.asList(trackerIds));
		return found != null ? found.toArray(new TrackerDto[found.size()]) : null;
	}

	/**
	 * Returns null when the project is not visible to the user, and also when the manager returns
	 * null.
	 */
	@Override
	public TrackerDto[] findTrackersByProject(String token, Integer projectId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		ProjectDto project = projectManager.findById(session.getUser(), projectId);
		if (project == null) {
			return null;
		}

		List<TrackerDto> found = trackerManager.findByProject(session.getUser(), project);
		log.info("findTrackersByProject(" + session.getUser().getName() + ", " + projectId + "): " + found);

		return found != null ? found.toArray(new TrackerDto[found.size()]) : null;
	}

	@Override
	public void updateTrackerLayout(String token, TrackerLayoutDto trackerLayout)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("trackerLayout", trackerLayout);

		trackerManager.updateTrackerLayout(session.getUser(), trackerLayout);
	}

	/**
	 * Wraps the tracker's basic layout in a ReadOnlyLayoutDto. An invisible tracker gives null.
	 */
	@Override
	public TrackerLayoutDto findTrackerLayout(String token, Integer trackerId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);

		TrackerDto tracker = trackerManager.findById(session.getUser(), trackerId);
		return tracker != null ? new ReadOnlyLayoutDto(tracker, trackerManager.getBasicLayout(trackerId)) : null;
	}

	/**
	 * statusId is not validated and may be null. A found layout is passed through filterFields for
	 * the session user before being returned.
	 */
	@Override
	public TrackerLayoutDto getTrackerStatusLayout(String token, Integer trackerId, Integer statusId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);

		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTrackerAndStatus(session.getUser(), trackerId, statusId);
		if (layout != null) {
			layout = TrackerItemFieldHandler.getInstance(session.getUser()).filterFields(layout, null, 1);
		}

		return layout;
	}

	/**
	 * The raw List is forwarded unchanged; only its presence is validated.
	 */
	@Override
	public void setTrackerChoiceOptions(String token, List choiceOptions)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("choiceOptions", choiceOptions);

		trackerManager.setTrackerChoiceOptions(session.getUser(), choiceOptions);
	}

	/**
	 * Deprecated no-op; the token is not even checked.
	 */
	@Override
	@Deprecated
	public void deleteTrackerChoiceOptions(String token, Integer trackerId)
			throws AccessRightsException {

	}

	/**
	 * The token is resolved only to authenticate the caller. The lookup uses a stub TrackerDto
	 * built from the id and receives no user. fieldId is only checked for null, so 0 or negative
	 * values reach the manager.
	 */
	@Override
	public TrackerChoiceOptionDto[] findTrackerChoiceOptions(String token, Integer trackerId, Integer fieldId)  {
		getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);
		validateRequired("fieldId", fieldId);

		List<TrackerChoiceOptionDto> found = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(new TrackerDto(trackerId, null), fieldId);
		return found.toArray(new TrackerChoiceOptionDto[found.size()]);
	}

	/**
	 * Lists the values a dynamic choice field may take. In order, it checks the tracker, the
	 * layout and the field, which must be a dynamic choice, and that the user may edit it. The
	 * field's reference filters are then evaluated. Each failed step throws
	 * IllegalArgumentException, or AccessRightsException for the edit check. A null evaluation
	 * result returns null.
	 */
	@Override
	public ReferableDto[] findPossibleReferenceFieldValues(String token, Integer trackerId, Integer fieldId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);
		validateRequired("fieldId", fieldId);

		TrackerDto tracker = trackerManager.findById(session.getUser(), trackerId);
		if (tracker == null) {
			throw new IllegalArgumentException("Tracker is not found or not accessible by the user, trackerId=" + trackerId + ", user:" + session.getUser());
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(session.getUser());
		TrackerLayoutDto layout = resolver.getTrackerLayout(trackerId);
		if (layout == null) {
			throw new IllegalArgumentException("Layout for tracker is not found or not accessible by the user, trackerId=" + trackerId + ", user:" + session.getUser());
		}

		TrackerLayoutLabelDto field = layout.getField(fieldId);
		if (field == null) {
			throw new IllegalArgumentException("Layout for tracker is not found or not accessible by the user, trackerId=" + trackerId + ", user:" + session.getUser());
		}

		if (!field.isDynamicChoice()) {
			throw new IllegalArgumentException("Field is not a dynamic choice field:" + fieldId);
		}

		if (!resolver.hasAccess(null, layout, field, 3)) {
			throw new AccessRightsException("User has no permission to edit field:" + field + ", so querying possible values is also not possible!");
		}

		List<? extends ReferableDto> found = entityReferenceManager.evaluate(session.getUser(), field.getReferenceFilters());
		if (found != null) {
			if (found.size() > 0) {
				// Only the first element decides. If it is a TrackerItemDto, all ids are reloaded
				// through trackerItemManager.findById for the session user, and that list replaces
				// the evaluated one.
				ReferableDto firstObject = found.get(0);
				if (firstObject instanceof TrackerItemDto) {
					List<Integer> ids = PersistenceUtils.grabIds((Collection<? extends ReferableDto>)found);
					List<TrackerItemDto> issues = trackerItemManager.findById(session.getUser(), ids);
					return issues.toArray(new ReferableDto[issues.size()]);
				}
			}

			return found.toArray(new ReferableDto[found.size()]);
		}

		return null;
	}

	/**
	 * Asks for stats of a one-element tracker list and returns them only if exactly one entry
	 * comes back. An invisible tracker or any other count returns null.
	 */
	@Override
	public TrackerStatsDto findStatsByTrackerId(String token, Integer trackerId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);

		TrackerStatsDto trackerStats = null;
		TrackerDto tracker = trackerManager.findById(session.getUser(), trackerId);
		if (tracker != null) {
			List<TrackerStatsDto> statsList = trackerManager.getTrackerItemStatsByTracker(session.getUser(), PersistenceUtils.createSingleItemList(trackerId), false, true, true, false);
			if (statsList.size() == 1) {
				trackerStats = statsList.get(0);
			}
		}

		return trackerStats;
	}

	/**
	 * Prepares an unsaved item for a new-item form. The tracker must be visible and writable, and
	 * a given parentId must resolve to an item. A bare item with tracker, submitter and parent is
	 * passed to initializeNewItem with true. Nothing is stored; the returned context is for the
	 * caller to fill in and submit.
	 */
	@Override
	public TrackerItemEditingContext initializeNewTrackerItem(String token, Integer trackerId, Integer parentId)
			throws IllegalArgumentException, AccessRightsException {

		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);

		UserDto user = session.getUser();
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		if (tracker == null) {
			throw new IllegalArgumentException("trackerId");
		}
		if (!tracker.isWritable()) {
			String errmsg = "User " + session.getUser() + " has no permission to add items to " + tracker;
			throw new AccessRightsException(errmsg);
		}

		TrackerItemDto parentItem = null;
		// parentItem is assigned inside the condition, so it is looked up only when parentId is
		// given. A null parentId leaves it null, and an id that does not resolve throws
		// IllegalArgumentException.
		if ((parentId != null) && ((parentItem = trackerItemManager.getTrackerItemDao().findById(user, parentId)) == null)) {
			throw new IllegalArgumentException("parentId");
		}

		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setSubmitter(user);
		item.setParent(parentItem);

		return trackerItemManager.initializeNewItem(getServletRequest(), user, item, true);
	}

	@Override
	public TrackerItemDto createTrackerItem(String token, TrackerItemDto item)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		return createTrackerItem(token, item, null, null);
	}

	/**
	 * When a comment is given, its description and format go into the ActionData. Attachments are
	 * attached only when the array is non-empty, so an empty array behaves like null. The same
	 * item object is returned after the manager has processed it.
	 */
	@Override
	public TrackerItemDto createTrackerItem(String token, TrackerItemDto item, ArtifactDto comment, BinaryStreamDto[] attachments)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequired("item", item);

		ActionData<List<BinaryStreamDto>> params = (comment != null
			? new ActionData<List<BinaryStreamDto>>(comment.getDescription(), comment.getDescriptionFormat(), getServletRequest())
			: new ActionData<List<BinaryStreamDto>>(getServletRequest()));

		if (attachments != null && attachments.length > 0) {
			params.setData(Arrays.asList(attachments));
		}

		trackerItemManager.create(session.getUser(), item, params);

		return item;
	}

	@Override
	public void removeTrackerItem(String token, Integer trackerItemId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		trackerItemManager.remove(session.getUser(), trackerItemId, new ActionData<Object>(getServletRequest()));
	}

	@Override
	public void deleteTrackerItem(String token, Integer trackerItemId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		trackerItemManager.delete(session.getUser(), trackerItemId, new ActionData<Object>(getServletRequest()));
	}

	/**
	 * Looks up the item through the DAO for the session user and lists the transitions the manager
	 * offers for it in the current request.
	 */
	@Override
	public WorkflowTransitionDto[] getPossibleTrackerItemTransitions(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		UserDto user = session.getUser();
		TrackerItemDto item = trackerItemManager.getTrackerItemDao().findById(user, trackerItemId);

		List<WorkflowTransitionDto> transitions = trackerItemManager.getAvailableTransitions(getServletRequest(), user, item);
		return transitions.toArray(new WorkflowTransitionDto[transitions.size()]);
	}

	/**
	 * Prepares a form for moving an item through a workflow transition. The transition is looked
	 * up within the item's own tracker, so a transition id from another tracker is rejected as not
	 * found. The transition layout drives which fields are initialised.
	 */
	@Override
	public TrackerItemEditingContext initializeTrackerItemTransition(String token, Integer trackerItemId, Integer transitionId)
			throws IllegalArgumentException, AccessRightsException {

		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		validateRequiredIdentifier("transitionId", transitionId);

		UserDto user = session.getUser();
		TrackerItemDto item = trackerItemManager.getTrackerItemDao().findById(user, trackerItemId);

		if (item == null) {
			throw new IllegalArgumentException("trackerItemId");
		}

		WorkflowTransitionDto transition = WorkflowTransitionDaoImpl.getInstance().findById(item.getTracker().getId(), transitionId);

		if (transition == null) {
			throw new IllegalArgumentException("transitionId");
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);

		// initialize works on item.clone(), and that clone is also what the field permissions and
		// the returned context are based on.
		item = item.clone();
		trackerItemManager.initialize(getServletRequest(), user, item, layout.getFields(), transition, null);

		return new TrackerItemEditingContext(item, transition, layout, resolver.getFieldAccessPermissions(user, item, layout));
	}

	/**
	 * Builds an editing context for a plain edit with no transition. The layout and field
	 * permissions are computed from the loaded item, while the context carries item.clone().
	 */
	@Override
	public TrackerItemEditingContext initializeTrackerItemEditing(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		UserDto user = session.getUser();
		TrackerItemDto item = trackerItemManager.getTrackerItemDao().findById(user, trackerItemId);

		if (item == null) {
			throw new IllegalArgumentException("trackerItemId");
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getItemLayout(item);

		return new TrackerItemEditingContext(item.clone(), null, layout, resolver.getFieldAccessPermissions(user, item, layout));
	}

	/**
	 * Updates items one after another with a single shared ActionData. An exception stops the
	 * loop, and items earlier in the array have already been handed to the manager; nothing here
	 * undoes them.
	 */
	@Override
	public void updateTrackerItems(String token, TrackerItemDto[] items)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequired("items", items);

		ActionData<Object> actionData = new ActionData<Object>(getServletRequest());
		UserDto user = session.getUser();

		for (TrackerItemDto item : items) {
			trackerItemManager.update(user, item, actionData);
		}
	}

	@Override
	public TrackerItemDto updateTrackerItem(String token, TrackerItemDto item)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		return updateTrackerItem(token, item, null, null);
	}

	@Override
	public TrackerItemDto updateTrackerItem(String token, TrackerItemDto item, ArtifactDto comment, BinaryStreamDto[] attachments)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequired("item", item);

		ActionData<List<BinaryStreamDto>> params = (comment != null
			? new ActionData<List<BinaryStreamDto>>(comment.getDescription(), comment.getDescriptionFormat(), getServletRequest())
			: new ActionData<List<BinaryStreamDto>>(getServletRequest()));

		if (attachments != null && attachments.length > 0) {
			params.setData(Arrays.asList(attachments));
		}

		trackerItemManager.update(session.getUser(), item, params);

		return item;
	}

	/**
	 * Deprecated; forwards to updateAsModified with a request-based ActionData.
	 */
	@Override
	@Deprecated
	public void updateTrackerItemAsModified(String token, TrackerItemDto item)
			throws IllegalArgumentException, AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("item", item);

		trackerItemManager.updateAsModified(session.getUser(), item, new ActionData<String>(getServletRequest()));
	}

	/**
	 * Adds a comment and optional files to an item. Every non-null file becomes an
	 * ArtifactPlusContent sharing the same comment artifact, so files [a, null, b] give two
	 * entries. With no usable files a single comment-only entry without content is sent. null
	 * permissions stay null. Returns the group's tracker item, or null if the manager returns no
	 * group.
	 */
	@Override
	public TrackerItemDto addUpdTrackerItemAttachments(String token,
			Integer trackerItemId, ArtifactDto comment, BinaryStreamDto[] files, AccessPermissionDto[] permissions)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);
		validateRequired("comment", comment);

		List<ArtifactPlusContent> attachments = Collections.emptyList();
		if (files != null && files.length > 0) {
			attachments = new ArrayList<ArtifactPlusContent>(files.length);
			for (BinaryStreamDto file : files) {
				if (file != null) {
					attachments.add(new ArtifactPlusContent(comment, file));
				}
			}
		}

		if (attachments.isEmpty() && comment != null) {
			attachments = Collections.singletonList(new ArtifactPlusContent(comment, null));
		}

		TrackerItemAttachmentGroup result = trackerItemManager.addAttachments(
				session.getUser(), trackerItemId, attachments,
				permissions != null ? Arrays.asList(permissions) : null,
				new ActionData<Object>(getServletRequest())
		);

		return result != null ? result.getTrackerItem() : null;
	}

	@Override
	public TrackerItemDto removeTrackerItemAttachments(String token,
			Integer trackerItemId, Integer[] artifactId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);
		validateRequiredIdentifierArray("artifactId", artifactId);

		return trackerItemManager.removeAttachments(session.getUser(), trackerItemId, Arrays.asList(artifactId), new ActionData<Object>(getServletRequest()));
	}


	/**
	 * Searches the item's own attachment list for the first entry whose id equals artifactId and
	 * loads its content. An invisible item, no attachments, or no match all return null.
	 */
	@Override
	public BinaryStreamDto getTrackerItemAttachment(String token, Integer trackerItemId, Integer artifactId)
			throws IllegalArgumentException, AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);
		validateRequiredIdentifier("artifactId", artifactId);
		BinaryStreamDto result = null;

		TrackerItemDto item = trackerItemManager.findById(session.getUser(), trackerItemId);
		if (item != null && item.getAttachments() != null) {
			for (ArtifactDto attachment : item.getAttachments()) {
				if (attachment != null && artifactId.equals(attachment.getId())) {
					result = artifactManager.getArtifactDao().getFileContent(attachment);
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Lists items owned by the session user, with the flag set Deleted, Closed and Resolved passed
	 * to findByOwner. The result is then run through property-level security before it is
	 * returned.
	 */
	@Override
	public TrackerItemDto[] findAllUserTrackerItems(String token) {
		RemoteSession session = getSession(token);

		List<TrackerItemDto> found = trackerItemManager.findByOwner(
			session.getUser(),
			TrackerItemDao.DEFAULT_MEMBER_FIELDS,
			session.getUser(),
			false,
			null, null, null,
			EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved),
			null,
			0
		);

		found = trackerItemManager.applyPropertyLevelSecurity(session.getUser(), found);

		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByTrackerId(String token, Integer trackerId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);

		List<TrackerItemDto> found = trackerItemManager.findByTracker(session.getUser(), PersistenceUtils.createSingleItemList(trackerId), null );

		found = trackerItemManager.applyPropertyLevelSecurity(session.getUser(), found);

		return found.toArray(new TrackerItemDto[found.size()]);
	}

	/**
	 * The page size is capped at 1000, so 5000 is sent as 1000 and 50 stays 50. page is passed
	 * through unchanged, without the +1 adjustment findArtifactAccessLog makes.
	 */
	@Override
	public TrackerItemDto[] findTrackerItemsByFilter(String token, Integer[] trackerIds,
			Map<Integer, Collection<String>> orFilters,
			Map<Integer, Collection<String>> andFilters,
			Date changedSince, int page, int pageSize) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerIds", trackerIds);

		PaginatedDtoList<TrackerItemDto> result = trackerItemManager.findByFilters(
				session.getUser(), Arrays.asList(trackerIds), orFilters, andFilters,
				changedSince, page, Math.min(pageSize, 1000));

		trackerItemManager.applyPropertyLevelSecurity(
				session.getUser(), result.getList());

		return result.getList().toArray(new TrackerItemDto[result.getList().size()]);
	}

	@Override
	public TrackerItemDto findTrackerItemById(String token, Integer trackerItemId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		TrackerItemDto found = trackerItemManager.findById(session.getUser(), trackerItemId);

		return trackerItemManager.applyPropertyLevelSecurity(session.getUser(), found);
	}

	/**
	 * A null array returns null before the token is resolved. An empty array fails validation
	 * after the token check.
	 */
	@Override
	public TrackerItemDto[] findTrackerItemsByIds(String token, Integer[] trackerItemIds)  {
		if (trackerItemIds == null) {
			return null;
		}

		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		List<TrackerItemDto> found = trackerItemManager.findById(session.getUser(), Arrays.asList(trackerItemIds));

		found = trackerItemManager.applyPropertyLevelSecurity(session.getUser(), found);

		return found.toArray(new TrackerItemDto[found.size()]);
	}

	/**
	 * The owner is looked up through the session user, and an unknown or invisible owner gives
	 * null. Items are then restricted to the single given tracker.
	 */
	@Override
	public TrackerItemDto[] findTrackerItemsByTrackerIdAndUserId(String token, Integer trackerId, Integer userId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);
		validateRequiredIdentifier("userId", userId);

		UserDto owner = userManager.findById(session.getUser(), userId);
		if (owner == null) {
			return null;
		}

		List<TrackerItemDto> found = trackerItemManager.findByOwner(session.getUser(), TrackerItemDao.DEFAULT_MEMBER_FIELDS, owner, false, null, PersistenceUtils.createSingleItemList(trackerId), null, null, null, 0);

		found = trackerItemManager.applyPropertyLevelSecurity(session.getUser(), found);

		return found.toArray(new TrackerItemDto[found.size()]);
	}

	/**
	 * versionId is passed to findTrackerItemsByRelease with false, and the result goes through
	 * property-level security.
	 */
	@Override
	public TrackerItemDto[] findTrackerItemsByVersion(String token, Integer versionId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("versionId", versionId);

		List<TrackerItemDto> found = trackerItemManager.findTrackerItemsByRelease(session.getUser(), versionId, false);

		found = trackerItemManager.applyPropertyLevelSecurity(session.getUser(), found);

		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findRelatedIssues(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		List<TrackerItemDto> relatedIssues = trackerItemManager.findRelatedIssues(session.getUser(), trackerItemId);

		relatedIssues = trackerItemManager.applyPropertyLevelSecurity(session.getUser(), relatedIssues);

		return relatedIssues.toArray(new TrackerItemDto[relatedIssues.size()]);
	}

	/**
	 * Deprecated no-ops; history entries are accepted and discarded without checking the token.
	 */
	@Override
	@Deprecated
	public void createTrackerItemHistoryEntry(String token, TrackerItemHistoryEntryDto historyEntry) {
	}

	@Override
	@Deprecated
	public void createTrackerItemHistory(String token, TrackerItemHistoryEntryDto[] history) {
	}

	/**
	 * Deprecated; always returns null.
	 */
	@Override
	@Deprecated
	public TrackerItemHistoryEntryDto[] findTrackerItemHistory(String token, Integer trackerItemId) {
		return null;
	}

	/**
	 * Asks for the revision history of a one-item list and takes the entry keyed by the item id
	 * from the resulting map. Property-level security is applied to that list. An invisible item
	 * or a missing map entry yields an empty array, never null.
	 */
	@Override
	public TrackerItemRevisionDto[] getTrackerItemRevisionHistory(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		List<TrackerItemRevisionDto> result = Collections.emptyList();

		TrackerItemDto item = trackerItemManager.findById(session.getUser(), trackerItemId);
		if (item != null) {
			result = (List) trackerItemManager.getRevisionHistory(session.getUser(), Collections.singletonList(item), null, true, true, false).get(item.getId());

			trackerItemManager.applyPropertyLevelSecurity(session.getUser(), (Collection) result);
		}

		return result != null ? result.toArray(new TrackerItemRevisionDto[result.size()]) : new TrackerItemRevisionDto[0];
	}

	/**
	 * Collects the session user's item statistics for three user fields (submitted by, assigned to
	 * and supervisor), keyed by field id in the returned DTO.
	 */
	@Override
	public UserTrackerItemStatsDto findUserTrackerItemStats(String token)  {
		RemoteSession session = getSession(token);

		List<Integer> fields = Arrays.asList(
			TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID,
			TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID,
			TrackerItemFieldHandler.SUPERVISOR_LABEL_ID
		);

		Map<Integer, UserItemStatsDto> statsPerField = trackerItemStatisticsDao.getUserItemStatsByField(session.getUser(), fields, session.getUser(), false, null, null, Boolean.FALSE, null, null);

		return new UserTrackerItemStatsDto(statsPerField);
	}

	/**
	 * Passes the ids as the third argument with null before it, whereas findStatsByTrackerId
	 * passes its single id list second.
	 */
	@Override
	public TrackerStatsDto[] findTrackerItemStatsByTrackers(String token, Integer[] trackerIds)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerIds", trackerIds);

		List<TrackerStatsDto> found = trackerManager.getTrackerItemStatsByTracker(session.getUser(), null, Arrays.asList(trackerIds), false, true, true, false);
		return found.toArray(new TrackerStatsDto[found.size()]);
	}

	/**
	 * Deprecated tracker item comment methods forward directly to trackerItemAttachmentManager
	 * with the session user and a request-based ActionData.
	 */
	@Override
	@Deprecated
	public TrackerItemCommentDto createTrackerItemComment(String token, TrackerItemCommentDto comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("comment", comment);

		return trackerItemAttachmentManager.create(session.getUser(), comment, new ActionData<Object>(getServletRequest()));
	}

	@Override
	@Deprecated
	public void deleteTrackerItemComment(String token, Integer commentId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("commentId", commentId);

		trackerItemAttachmentManager.delete(session.getUser(), commentId, new ActionData<Object>(getServletRequest()));
	}

	@Override
	@Deprecated
	public void updateTrackerItemComment(String token, TrackerItemCommentDto comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("comment", comment);

		trackerItemAttachmentManager.update(session.getUser(), comment, new ActionData<Object>(getServletRequest()));
	}

	@Override
	@Deprecated
	public TrackerItemCommentDto findTrackerItemCommentById(String token, Integer commentId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("commentId", commentId);

		return trackerItemAttachmentManager.findById(session.getUser(), commentId);
	}

	/**
	 * Comments and file attachments come from the same manager call. An entry with a null filename
	 * counts as a comment. TrackerItemAttachmentDto is added to a TrackerItemCommentDto list, so
	 * it is a subtype. No entries gives an empty array.
	 */
	@Override
	@Deprecated
	public TrackerItemCommentDto[] findTrackerItemCommentsByTrackerItemId(String token, Integer trackerItemId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		List<TrackerItemCommentDto> comments = Collections.emptyList();
		List<TrackerItemAttachmentDto> found = trackerItemAttachmentManager.findByTrackerItem(session.getUser(), trackerItemId);
		if (found != null && found.size() > 0) {
			comments = new ArrayList<TrackerItemCommentDto>(found.size());
			for (TrackerItemAttachmentDto attachment : found) {
				if (attachment.getFilename() == null) {
					comments.add(attachment);
				}
			}
		}

		return comments.toArray(new TrackerItemCommentDto[comments.size()]);
	}

	/**
	 * Batch variant; flattens the per-item lists in map iteration order and keeps only entries
	 * without a filename. The capacity of found.size() * 10 only presizes the list.
	 */
	@Override
	@Deprecated
	public TrackerItemCommentDto[] findTrackerItemCommentsByTrackerItemId(String token, Integer[] trackerItemIds) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		List<TrackerItemCommentDto> comments = Collections.emptyList();

		Map<Integer, List<TrackerItemAttachmentDto>> found = trackerItemAttachmentManager.findByTrackerItems(session.getUser(), Arrays.asList(trackerItemIds));
		if (found != null && found.size() > 0) {
			comments = new ArrayList<TrackerItemCommentDto>(found.size() * 10);
			for (List<TrackerItemAttachmentDto> attachments : found.values()) {
				for (TrackerItemAttachmentDto attachment : attachments) {
					if (attachment.getFilename() == null) {
						comments.add(attachment);
					}
				}
			}
		}

		return comments.toArray(new TrackerItemCommentDto[comments.size()]);
	}

	/**
	 * Same as the three-argument form with no content.
	 */
	@Override
	@Deprecated
	public TrackerItemAttachmentDto createTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		return createTrackerItemAttachment(token, attachment, null);
	}

	@Override
	@Deprecated
	public TrackerItemAttachmentDto createTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment,
			BinaryStreamDto content) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("attachment", attachment);

		trackerItemAttachmentManager.create(session.getUser(), attachment, new ActionData<Object>(getServletRequest()), content);

		return attachment;
	}

	@Override
	@Deprecated
	public void updateTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		updateTrackerItemAttachment(token, attachment, null);
	}

	@Override
	@Deprecated
	public void updateTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment,
			BinaryStreamDto content)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("attachment", attachment);

		trackerItemAttachmentManager.update(session.getUser(), attachment, new ActionData<Object>(getServletRequest()), content);
	}

	@Override
	@Deprecated
	public void deleteTrackerItemAttachment(String token, Integer attachmentId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("attachmentId", attachmentId);

		trackerItemAttachmentManager.delete(session.getUser(), attachmentId, new ActionData<Object>(getServletRequest()));
	}

	/**
	 * Loads the attachment and passes it with new content to update. If the lookup returns null,
	 * that null is what reaches the manager.
	 */
	@Override
	@Deprecated
	public void saveTrackerItemAttachmentBlob(String token, Integer attachmentId,
			BinaryStreamDto content)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("attachmentId", attachmentId);
		validateRequired("content", content);

		TrackerItemAttachmentDto attachment = trackerItemAttachmentManager.findById(session.getUser(), attachmentId);

		trackerItemAttachmentManager.update(session.getUser(), attachment, new ActionData<Object>(getServletRequest()), content);
	}

	@Override
	@Deprecated
	public BinaryStreamDto loadTrackerItemAttachmentBlob(String token, Integer attachmentId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("attachmentId", attachmentId);

		return trackerItemAttachmentManager.getBlob(session.getUser(), attachmentId);
	}

	@Override
	@Deprecated
	public TrackerItemAttachmentDto findTrackerItemAttachmentById(String token, Integer attachmentId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("attachmentId", attachmentId);

		return trackerItemAttachmentManager.findById(session.getUser(), attachmentId);
	}

	/**
	 * The inverse of the comment filter: entries with a null filename are removed from the
	 * manager's list through its iterator, leaving only file attachments.
	 */
	@Override
	@Deprecated
	public TrackerItemAttachmentDto[] findTrackerItemAttachmentsByTrackerItemId(String token, Integer trackerItemId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		List<TrackerItemAttachmentDto> found = trackerItemAttachmentManager.findByTrackerItem(session.getUser(), trackerItemId);

		for (Iterator<TrackerItemAttachmentDto> it = found.iterator(); it.hasNext();) {
			if (it.next().getFilename() == null) {
				it.remove();
			}
		}

		return found.toArray(new TrackerItemAttachmentDto[found.size()]);
	}

	/**
	 * Batch variant keeping entries that do have a filename; presizing with four per item does not
	 * limit the result.
	 */
	@Override
	@Deprecated
	public TrackerItemAttachmentDto[] findTrackerItemAttachmentsByTrackerItemId(String token, Integer[] trackerItemIds)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		List<TrackerItemAttachmentDto> result = Collections.emptyList();

		Map<Integer, List<TrackerItemAttachmentDto>> found = trackerItemAttachmentManager.findByTrackerItems(session.getUser(), Arrays.asList(trackerItemIds));
		if (found != null && found.size() > 0) {
			result = new ArrayList<TrackerItemAttachmentDto>(found.size() * 4);
			for (List<TrackerItemAttachmentDto> attachments : found.values()) {
				for (TrackerItemAttachmentDto attachment : attachments) {
					if (attachment.getFilename() != null) {
						result.add(attachment);
					}
				}
			}
		}

		return result.toArray(new TrackerItemAttachmentDto[result.size()]);
	}

	/**
	 * Returns the same DTO object that was passed to scmPullRequestManager.create.
	 */
	@Override
	public com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto createPullRequest(String token, ScmPullRequestDto pullRequest)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequired("pullRequest", pullRequest);

		scmPullRequestManager.create(session.getUser(), pullRequest, new ActionData<Object>(getServletRequest()));

		return pullRequest;
	}

	@Override
	public void updatePullRequest(String token, ScmPullRequestDto pullRequest)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequired("pullRequest", pullRequest);

		scmPullRequestManager.update(session.getUser(), pullRequest, new ActionData<Object>(getServletRequest()));
	}

	@Override
	public ScmPullRequestDto findPullRequestById(String token, Integer pullRequestId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("pullRequestId", pullRequestId);

		return scmPullRequestManager.findPullRequestById(session.getUser(), pullRequestId);
	}

	/**
	 * All four end points are required: both repository ids must be positive and both branch names
	 * non-empty.
	 */
	@Override
	public ScmPullRequestDto findPendingPullRequestByEndPoints(String token,
			Integer sourceScmRepositoryId, String sourceBranch,
			Integer targetScmRepositoryId, String targetBranch)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("sourceScmRepositoryId", sourceScmRepositoryId);
		validateRequiredNonEmptyString("sourceBranch", sourceBranch);
		validateRequiredIdentifier("targetScmRepositoryId", targetScmRepositoryId);
		validateRequiredNonEmptyString("targetBranch", targetBranch);

		return scmPullRequestManager.findPendingPullRequestByEndPoints(session.getUser(), sourceScmRepositoryId, sourceBranch, targetScmRepositoryId, targetBranch);
	}

	/**
	 * Filter strings are deduplicated into a set, and an empty array passes validation. A user
	 * that is not visible to the caller is reported as IllegalArgumentException("userId").
	 */
	@Override
	public com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto[] findPullRequestsByUser(String token, Integer userId, String[] filters)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("userId", userId);
		validateRequired("filters", filters);

		UserDto subject = userManager.findById(session.getUser(), userId);
		if (subject == null) {
			throw new IllegalArgumentException("userId");
		}
		else {
			Set<String> filterSet = new HashSet<String>(Arrays.asList(filters));
			List<ScmPullRequestDto> found = scmPullRequestManager.findPullRequestsByUser(session.getUser(), subject, filterSet);
			return found.toArray(new ScmPullRequestDto[found.size()]);
		}
	}

	/**
	 * Filters are deduplicated into a set before delegation. Because validation already rejects a
	 * null or empty array, the id list passed on always comes from Arrays.asList.
	 */
	@Override
	public ScmPullRequestDto[] findPullRequestsByProject(String token, Integer[] projectIds, String[] filters)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("projectIds", projectIds);
		validateRequired("filters", filters);

		List<Integer> projectIdList = projectIds != null ? Arrays.asList(projectIds) : Collections.EMPTY_LIST;
		Set<String> filterSet = new HashSet<String>(Arrays.asList(filters));
		List<ScmPullRequestDto> found = scmPullRequestManager.findPullRequestsByProject(session.getUser(), projectIdList, filterSet);

		return found.toArray(new ScmPullRequestDto[found.size()]);
	}

	@Override
	public ScmPullRequestDto[] findPullRequestsByRepository(String token, Integer[] repositoryIds, String[] filters)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("repositoryIds", repositoryIds);
		validateRequired("filters", filters);

		List<Integer> repositoryIdList = repositoryIds != null ? Arrays.asList(repositoryIds) : Collections.EMPTY_LIST;
		Set<String> filterSet = new HashSet<String>(Arrays.asList(filters));
		List<ScmPullRequestDto> found = scmPullRequestManager.findPullRequestsByRepository(session.getUser(), repositoryIdList, filterSet);

		return found.toArray(new ScmPullRequestDto[found.size()]);
	}

	/**
	 * Returns the path of every conflicting file from the key set of the manager's conflict map,
	 * in that set's iteration order. An unknown pull request throws IllegalArgumentException.
	 */
	@Override
	public String[] findConflictsByPullRequest(String token, Integer pullRequestId) throws ScmException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("pullRequestId", pullRequestId);

		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(session.getUser(), pullRequestId);
		if (pullRequest == null) {
			throw new IllegalArgumentException("pullRequest");
		}

		Set<ScmChangeFile> conflicts = scmRepositoryManager.findConflictsByPullRequest(pullRequest).keySet();
		String[] conflictPaths = new String[conflicts.size()];
		int i = 0;
		for (ScmChangeFile conflict : conflicts) {
			conflictPaths[i++] = conflict.getPath();
		}

		return conflictPaths;
	}

	/**
	 * comment is not validated and may be null; the manager's boolean is returned as is.
	 */
	@Override
	public boolean mergePullRequest(String token, Integer pullRequestId, String comment)
			throws IllegalArgumentException, ScmException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("pullRequestId", pullRequestId);

		return scmPullRequestManager.mergePullRequest(session.getUser(), pullRequestId, comment);
	}

	@Override
	public void revokePullRequest(String token, Integer pullRequestId, String comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("pullRequestId", pullRequestId);

		scmPullRequestManager.revokePullRequest(session.getUser(), pullRequestId, comment);
	}

	@Override
	public void rejectPullRequest(String token, Integer pullRequestId, String comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("pullRequestId", pullRequestId);

		scmPullRequestManager.rejectPullRequest(session.getUser(), pullRequestId, comment);
	}

	@Override
	public TrackerDto findPullRequestTrackerByProject(String token, Integer projectId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		return scmPullRequestManager.findPullRequestTrackerByProject(session.getUser(), projectId);
	}

	@Override
	public UserDto[] findPotentialIntegratorsByRepository(String token, Integer scmRepositoryId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("scmRepositoryId", scmRepositoryId);

		Set<UserDto> integrators = scmRepositoryManager.findIntegratorsByRepository(session.getUser(), scmRepositoryId);
		return integrators.toArray(new UserDto[integrators.size()]);
	}

	/**
	 * Pull request comments are handled as tracker item comments, so the ids here are tracker item
	 * and comment ids under the same rules as the deprecated comment methods.
	 */
	@Override
	public TrackerItemCommentDto createPullRequestComment(String token,
			TrackerItemCommentDto pullRequestComment)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		return createTrackerItemComment(token, pullRequestComment);
	}

	@Override
	public void deletePullRequestComment(String token, Integer pullRequestCommentId)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		deleteTrackerItemComment(token, pullRequestCommentId);
	}

	@Override
	public void updatePullRequestComment(String token, TrackerItemCommentDto pullRequestComment)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		updateTrackerItemComment(token, pullRequestComment);
	}

	@Override
	public TrackerItemCommentDto findPullRequestCommentById(String token, Integer pullRequestCommentId)
			throws AccessRightsException {
		return findTrackerItemCommentById(token, pullRequestCommentId);
	}

	/**
	 * The pull request id is used directly as a tracker item id.
	 */
	@Override
	public TrackerItemCommentDto[] findPullRequestCommentsByPullRequest(String token, Integer pullRequestId)
			throws AccessRightsException {
		return findTrackerItemCommentsByTrackerItemId(token, pullRequestId);
	}

	/**
	 * Returns the same DTO object that was passed to associationManager.create.
	 */
	@Override
	public AssociationDto createAssociation(String token, AssociationDto association)
			throws ChangeVetoedException, AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("association", association);

		associationManager.create(session.getUser(), association, new ActionData<Object>(getServletRequest()));

		return association;
	}

	@Override
	public void updateAssociation(String token, AssociationDto association)
			throws ChangeVetoedException, AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("association", association);

		associationManager.update(session.getUser(), association, new ActionData<Object>(getServletRequest()));
	}

	@Override
	public void deleteAssociation(String token, Integer associationId)
			throws ChangeVetoedException, AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("associationId", associationId);

		associationManager.delete(session.getUser(), associationId, new ActionData<Object>(getServletRequest()));
	}

	@Override
	public AssociationDto[] findAllAssociations(String token)  {
		RemoteSession session = getSession(token);

		List<AssociationDto<?, ?>> found = associationManager.findAll(session.getUser());
		return found.toArray(new AssociationDto[found.size()]);
	}

	@Override
	public AssociationDto findAssociationById(String token, Integer associationId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("associationId", associationId);

		return associationManager.findById(session.getUser(), associationId);
	}

	/**
	 * Wraps the type and id in a ReferenceDto and forwards bidirectional unchanged.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public AssociationDto[] findAssociationsByEntity(String token, Integer entityTypeId, Integer entityId, boolean bidirectional)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);

		List<AssociationDto<?, ?>> found = associationManager.findByEntity(session.getUser(), new ReferenceDto(entityTypeId, entityId), bidirectional);
		return found.toArray(new AssociationDto[found.size()]);
	}

	/**
	 * Build operations are no longer served: each of these deprecated methods throws
	 * UnsupportedOperationException without checking the token.
	 */
	@Override
	@Deprecated
	public BuildDto createBuild(String token, BuildDto build) throws AccessRightsException {
		throw new UnsupportedOperationException("RemoteApi.createBuild() not longer available");
	}

	@Override
	@Deprecated
	public void deleteBuild(String token, Integer buildId) throws AccessRightsException {
		throw new UnsupportedOperationException("RemoteApi.deleteBuild() not longer available");
	}

	@Override
	@Deprecated
	public void updateBuild(String token, BuildDto build) throws AccessRightsException {
		throw new UnsupportedOperationException("RemoteApi.updateBuild() not longer available");
	}

	@Override
	@Deprecated
	public BuildDto findBuildById(String token, Integer buildId)  {
		throw new UnsupportedOperationException("RemoteApi.findBuildById() not longer available");
	}

	@Override
	@Deprecated
	public BuildDto[] findBuildsByRepositoryId(String token, Integer repositoryId)  {
		throw new UnsupportedOperationException("RemoteApi.findBuildsByRepositoryId() not longer available");
	}

	@Override
	@Deprecated
	public BuildDto[] findBuildsByProjectId(String token, Integer projectId)  {
		throw new UnsupportedOperationException("RemoteApi.findBuildsByProjectId() not longer available");
	}

	@Override
	@Deprecated
	public BuildLogDto[] findBuildLogsByBuildId(String token, Integer buildId, long startTime)  {
		throw new UnsupportedOperationException("RemoteApi.findBuildLogsByBuildId() not longer available");
	}

	@Override
	@Deprecated
	public BuildStatsDto findBuildStatsByBuildId(String token, Integer buildId)  {
		throw new UnsupportedOperationException("RemoteApi.findBuildStatsByBuildId() not longer available");
	}

	@Override
	@Deprecated
	public BuildStatsDto findBuildStatsByRepositoryId(String token, Integer repositoryId)  {
		throw new UnsupportedOperationException("RemoteApi.findBuildStatsByRepositoryId() not longer available");
	}

	@Override
	@Deprecated
	public BuildStatsDto findBuildStatsByProjectId(String token, Integer projectId)  {
		throw new UnsupportedOperationException("RemoteApi.findBuildStatsByProjectId() not longer available");
	}

	@Override
	@Deprecated
	public BuildLogDto executeBuildById(String token, Integer buildId) {
		throw new UnsupportedOperationException("RemoteApi.executeBuildById() not longer available");
	}

	/**
	 * Any repository with at least one attribute is replaced by
	 * ReadOnlyScmRepositoryDto(repository, false) before leaving the API. A null repository, or
	 * one with no attributes, is returned unchanged.
	 */
	protected ScmRepositoryDto filter(final ScmRepositoryDto repository) {
		if (repository != null) {
			final Map<String, Object> config = repository.getAttributes();

			if (config != null && config.size() > 0) {
				return new ReadOnlyScmRepositoryDto(repository, false);
			}
		}

		return repository;
	}

	/**
	 * After validation the array is known to be non-empty, so the list always comes from
	 * Arrays.asList. Each found repository is replaced in place through ListIterator.set with its
	 * filtered form.
	 */
	@Override
	public ScmRepositoryDto[] findRepositoriesById(String token,
			Integer[] repositoryIds)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("repositoryIds", repositoryIds);

		List<Integer> repositoryIdList = Collections.emptyList();
		if (repositoryIds != null && repositoryIds.length > 0) {
			repositoryIdList = Arrays.asList(repositoryIds);
		}

		List<ScmRepositoryDto> found = scmRepositoryManager.findById(session.getUser(), repositoryIdList);

		if (found != null && found.size() > 0) {
			for (ListIterator<ScmRepositoryDto> it = found.listIterator(); it.hasNext();) {
				it.set(filter(it.next()));
			}
		}

		return found.toArray(new ScmRepositoryDto[found.size()]);
	}

	/**
	 * A blank or null scmType lists repositories of every type; otherwise only that type is asked
	 * for. Each result is replaced with its filtered form before conversion.
	 */
	public ScmRepositoryDto[] findRepositoriesByProject(String token, Integer projectId, String scmType)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		List<ScmRepositoryDto> found;
		if (StringUtils.isNotBlank(scmType)) {
			found = scmRepositoryManager.findByProjectAndType(session.getUser(), projectId, scmType);
		}
		else {
			found = scmRepositoryManager.findByProject(session.getUser(), projectId);
		}

		if (found != null && found.size() > 0) {
			for (ListIterator<ScmRepositoryDto> it = found.listIterator(); it.hasNext();) {
				it.set(filter(it.next()));
			}
		}

		return found.toArray(new ScmRepositoryDto[found.size()]);
	}

	@Override
	public ScmRepositoryDto findRepositoryByProjectAndName(String token, Integer projectId, String name)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);
		validateRequiredNonEmptyString("name", name);

		ScmRepositoryDto found = scmRepositoryManager.findByProjectAndName(session.getUser(), projectId, name);
		return filter(found);
	}

	@Override
	public ScmRepositoryDto findRepositoryByTypeAndName(String token, String type, String name)  {
		RemoteSession session = getSession(token);
		validateRequiredNonEmptyString("type", type);
		validateRequiredNonEmptyString("name", name);

		ScmRepositoryDto found = scmRepositoryManager.findByTypeAndName(session.getUser(), type, name);
		return filter(found);
	}

	/**
	 * Deprecated source file lookups return null or empty arrays without touching any manager or
	 * the token.
	 */
	@Override
	@Deprecated
	public SourceFileDto findSourceFileById(String token, Integer sourceFileId)  {
		return null;
	}

	@Override
	@Deprecated
	public SourceFileDto findSourceFileByRepositoryAndPath(String token,
			Integer repositoryId, String path)  {
		return null;
	}

	@Override
	@Deprecated
	public SourceFileDto[] findSourceFilesByRepository(String token,
			Integer repositoryId)  {
		return new SourceFileDto[0];
	}

	@Override
	@Deprecated
	public SourceFileDto[] findSourceFilesByRepositoriesAndFileNamePattern(
			String token, Integer[] repositoryIds, String likePattern)  {
		return new SourceFileDto[0];
	}

	/**
	 * Returns null, not an empty array, when the item is not visible. Otherwise it asks the change
	 * set DAO for the item's commits, passing 0 and 0 as its last two arguments.
	 */
	@Override
	public ScmChangeSetDto[] findCommitsByTrackerItem(final String token, final Integer trackerItemId)  {
		final RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		final TrackerItemDto trackerItem = trackerItemManager.findById(session.getUser(), trackerItemId);
		if (trackerItem == null) {
			return null;
		}

		final List<ScmChangeSetDto> found = scmChangeSetDao.findByTrackerItem(session.getUser(), trackerItemId, 0, 0);
		return found.toArray(new ScmChangeSetDto[found.size()]);
	}

	/**
	 * Only items the session user can see are passed to the DAO. If none are visible the result is
	 * null.
	 */
	@Override
	public ScmChangeSetDto[] findCommitsByTrackerItems(final String token, final Integer[] trackerItemIds)  {
		final RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		final List<TrackerItemDto> trackerItems = trackerItemManager.findById(session.getUser(), Arrays.asList(trackerItemIds));
		if (trackerItems != null && !trackerItems.isEmpty()) {
			final List<ScmChangeSetDto> found = scmChangeSetDao.findByTrackerItems(session.getUser(), trackerItems, 0, 0);
			return found.toArray(new ScmChangeSetDto[found.size()]);
		}

		return null;
	}

	/**
	 * Forum operations are no longer served: each deprecated method here throws
	 * UnsupportedOperationException without checking the token.
	 */
	@Override
	@Deprecated
	public ForumDto createForum(String token, ForumDto forum)
			throws AccessRightsException, ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.createForum() not longer supported");
	}

	@Override
	@Deprecated
	public ForumDto createForumFromTemplate(String token, ForumDto forum, Integer templateForumId)
			throws AccessRightsException, ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.createForumFromTemplate() not longer supported");
	}

	@Override
	@Deprecated
	public void deleteForum(String token, Integer forumId)
			throws AccessRightsException, ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.deleteForum() not longer supported");
	}

	@Override
	@Deprecated
	public ForumDto findForumById(String token, Integer forumId)  {
		throw new UnsupportedOperationException("RemoteApi.findForumById() not longer supported");
	}

	@Override
	@Deprecated
	public ForumDto[] findForumsByProject(String token, Integer projectId)  {
		throw new UnsupportedOperationException("RemoteApi.findForumsByProject() not longer supported");
	}

	@Override
	@Deprecated
	public ForumStatsDto findStatsByForumId(String token, Integer forumId)  {
		throw new UnsupportedOperationException("RemoteApi.findStatsByForumId() not longer supported");
	}

	@Override
	@Deprecated
	public ForumPostDto createForumPost(String token, ForumPostDto post)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.createForumPost() not longer supported");
	}

	@Override
	@Deprecated
	public ForumPostDto createForumPostWithAttachment(String token, ForumPostDto post,
		BinaryStreamDto attachment)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.createForumPostWithAttachment() not longer supported");
	}

	@Override
	@Deprecated
	public void updateForumPost(String token, ForumPostDto post)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.updateForumPost() not longer supported");
	}

	@Override
	@Deprecated
	public void updateForumPostWithAttachment(String token, ForumPostDto post,
			BinaryStreamDto attachment)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.updateForumPostWithAttachment() not longer supported");
	}

	@Override
	@Deprecated
	public void deleteForumPost(String token, Integer postId)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		throw new UnsupportedOperationException("RemoteApi.deleteForumPost() not longer supported");
	}

	@Override
	@Deprecated
	public ForumPostDto findForumPostById(String token, Integer postId)  {
		throw new UnsupportedOperationException("RemoteApi.findForumPostById() not longer supported");
	}

	@Override
	@Deprecated
	public ForumPostDto[] findForumPostsByForum(String token, Integer forumId,
			int maxCount)  {
		throw new UnsupportedOperationException("RemoteApi.findForumPostsByForum() not longer supported");
	}

	@Override
	@Deprecated
	public void saveForumPostBlob(String token, Integer forumPostId,
			BinaryStreamDto binaryStreamDto)  {
		throw new UnsupportedOperationException("RemoteApi.saveForumPostBlob() not longer supported");
	}

	@Override
	@Deprecated
	public BinaryStreamDto loadForumPostBlob(String token, Integer forumPostId)  {
		throw new UnsupportedOperationException("RemoteApi.loadForumPostBlob() not longer supported");
	}

	/**
	 * Lists artifacts of the project with the type argument 5.
	 */
	@Override
	public ArtifactDto[] findReportsByProject(String token, Integer projectId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		List<ArtifactDto> found = artifactManager.findByProjectAndType(session.getUser(), projectId, new Integer(5));
		return found.toArray(new ArtifactDto[found.size()]);
	}

	/**
	 * Runs the report for the session user and returns its rows as a two-dimensional array from
	 * TrackerReportResult.toArray.
	 */
	@Override
	public TrackerItemDto[][] executeReport(String token, Integer reportId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("reportId", reportId);

		TrackerReportResult result = reportManager.executeReport(session.getUser(), reportId);

		return result.toArray();
	}

	/**
	 * Builds the export options map. Comment and description export are always set; the two
	 * separators are added only for format 4. For example, format 4 with null separators yields
	 * "\r" records and "\t" fields, while any other format ignores both separator arguments.
	 */
	@Override
	public byte[] executeAndDownloadReport(String token, Integer reportId,
			int format, boolean exportComments, boolean exportDescriptions,
			String recordSeparator, String fieldSeparator)
			throws ObjectNotExistsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("reportId", reportId);

		Map<String, Object> options = new HashMap<String, Object>(8);
		options.put("option_comments", new Boolean(exportComments));
		options.put("option_descriptions", new Boolean(exportDescriptions));

		// delimited export
		if (format == 4) {
			options.put("record_separator", recordSeparator != null ? recordSeparator : "\r");
			options.put("field_separator", fieldSeparator != null ? fieldSeparator : "\t");
		}

		return reportManager.executeAndDownloadReport(session.getUser(), getServletRequest(), reportId, format, options);
	}

	/**
	 * Defaults to rewriting interwiki links.
	 */
	@Override
	public WikiPageDto createWikiPage(String token, WikiPageDto wikiPage, String content, String comment, String commentFormat)
			throws IllegalArgumentException, AccessRightsException,
			ArtifactNameConflictException, ChangeVetoedException {
		return createWikiPage(token, wikiPage, content, comment, commentFormat, true);
	}

	/**
	 * A blank comment leaves the page's existing comment as it is. The rewrite flag reaches the
	 * manager only as the request attribute "rewriteInterwikiLinks", so it must be set before
	 * create runs.
	 */
	@Override
	public WikiPageDto createWikiPage(String token, WikiPageDto wikiPage, String content, String comment, String commentFormat, boolean rewriteLinks)
			throws IllegalArgumentException, AccessRightsException,
			ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		HttpServletRequest request = getServletRequest();

		validateRequired("wikiPage", wikiPage);
		validateRequiredNonEmptyString("content", content);

		if (StringUtils.isNotBlank(comment)) {
			wikiPage.setComment(comment);
		}

		request.setAttribute("rewriteInterwikiLinks", rewriteLinks);
		wikiPageManager.create(session.getUser(), wikiPage, content, request);

		return wikiPage;
	}

	@Override
	public void deleteWikiPage(String token, Integer wikiPageId)
			throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("wikiPageId", wikiPageId);

		wikiPageManager.delete(session.getUser(), wikiPageId, getServletRequest());
	}

	@Override
	public void updateWikiPage(String token, WikiPageDto wikiPage)
			throws IllegalArgumentException, AccessRightsException,
			ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequired("wikiPage", wikiPage);

		wikiPageManager.update(session.getUser(), wikiPage, null, getServletRequest());
	}

	/**
	 * Defaults to rewriting interwiki links.
	 */
	@Override
	public void uploadWikiPage(String token, Integer wikiPageId, String content, String comment, String commentFormat)
			throws IllegalArgumentException, AccessRightsException,
			ArtifactNameConflictException, ChangeVetoedException {
		uploadWikiPage(token, wikiPageId, content, comment, commentFormat, true);
	}

	/**
	 * Replaces a page's content under a new revision comment. The comment must not be null, but an
	 * empty string passes. The update works on a clone of the found page, with the rewrite flag
	 * set as a request attribute just before it. A page that is not visible is a silent no-op.
	 */
	@Override
	public void uploadWikiPage(String token, Integer wikiPageId, String content, String comment, String commentFormat, boolean rewriteLinks)
			throws IllegalArgumentException, AccessRightsException,
			ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		validateRequiredNonEmptyString("content", content);
		validateRequired("comment", comment);

		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		if (wikiPage != null) {
			wikiPage = (WikiPageDto) wikiPage.clone();
			wikiPage.setComment(comment);

			HttpServletRequest request = getServletRequest();
			request.setAttribute("rewriteInterwikiLinks", rewriteLinks);

			wikiPageManager.update(session.getUser(), wikiPage, content, request);
		}
	}

	/**
	 * Converts an uploaded office document to wiki markup and stores it as the page's new content.
	 * The "editInWord" license is checked before anything else, so without it the call returns
	 * quietly without resolving the token or validating any argument.
	 */
	@Override
	public void uploadWikiPageInExternalFormat(String token, Integer wikiPageId, byte[] content, String comment, String commentFormat, String checksum)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		final boolean hasEditInWordLicense = licenseCode.isEnabled("editInWord");
        if (!hasEditInWordLicense) {
            if (log.isDebugEnabled()) {
                log.warn("Dropping word document");
            }
            return;
        }

		RemoteSession session = getSession(token);

		validateRequiredIdentifier("wikiPageId", wikiPageId);
		validateRequiredNonEmptyByteArray("content", content);
		validateRequired("comment", comment);
		// The checksum is compared only after the content is known to be non-empty, and only if a
		// checksum was given.
		validateChecksum("checksum", content, checksum);

		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		if (wikiPage != null) {
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(getServletRequest(), wikiPage.getProject(), wikiPage, session.getUser());
			// The current markup is read with ArtifactManager.SILENTLY and passed to the converter
			// together with the document bytes, as the previous content of the page.
			String oldWikiMarkup = wikiPageManager.download(session.getUser(), wikiPage, ArtifactManager.SILENTLY);
			String wikiMarkup = officeFormatsConverter.convertDocumentToWiki(new ByteArrayInputStream(content), wikiContext, oldWikiMarkup);
			wikiPage = (WikiPageDto) wikiPage.clone();
			wikiPage.setComment(comment);
			wikiPageManager.update(session.getUser(), wikiPage, wikiMarkup, getServletRequest());
		}
	}

	/**
	 * Returns the page source, or HTML rendered through the wiki processor in "W" format when
	 * render is true. The page is not null-checked before download, unlike
	 * downloadWikiPageInExternalFormat.
	 */
	@Override
	public String downloadWikiPage(String token, Integer wikiPageId, boolean render)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("wikiPageId", wikiPageId);

		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		String pageContent = wikiPageManager.download(session.getUser(), wikiPage, new ActionData<Object>(getServletRequest()));
		if (render) {
			pageContent = wikiMarkupProcessor.transformToHtml(getServletRequest(), pageContent, "W", true, wikiPage, session.getUser());
		}

		return pageContent;
	}

	/**
	 * Renders the page's markup to RTF bytes in a wiki context built from the request, project,
	 * page and user. A page the user cannot see is reported as IllegalArgumentException rather
	 * than null.
	 */
	@Override
	public byte[] downloadWikiPageInExternalFormat(String token, Integer wikiPageId) {
		final RemoteSession session = getSession(token);
		validateRequiredIdentifier("wikiPageId", wikiPageId);
		final UserDto user = session.getUser();

		final WikiPageDto wikiPage = wikiPageManager.findById(user, wikiPageId);
		if (wikiPage == null) {
			throw new IllegalArgumentException(user + " has no access to wiki-page: " + wikiPageId);
		}

		final HttpServletRequest request = getServletRequest();
		final String pageContent = wikiPageManager.download(user, wikiPage, new ActionData<Object>(request));

		final CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);
		return wikiToRtfConverter.wikiMarkupToRtf(pageContent, wikiContext);
	}

	@Override
	public WikiPageDto findWikiPageById(String token, Integer wikiPageId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("wikiPageId", wikiPageId);

		return wikiPageManager.findById(session.getUser(), wikiPageId);
	}

	@Override
	public WikiPageDto findWikiPageByProjectAndName(String token, Integer projectId, String name)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);
		validateRequiredNonEmptyString("name", name);

		return wikiPageManager.findByProjectAndName(session.getUser(), projectId, name);
	}

	@Override
	public WikiPageDto[] findTopWikiPagesByProject(String token, Integer projectId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		List found = wikiPageManager.findTopByProject(session.getUser(), projectId);
		return (WikiPageDto[]) found.toArray(new WikiPageDto[found.size()]);
	}

	@Override
	public WikiPageDto[] findWikiPagesByParentWikiPage(String token, Integer parentWikiPageId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("parentWikiPageId", parentWikiPageId);

		List<WikiPageDto> found = wikiPageManager.findByParent(session.getUser(), parentWikiPageId);
		return found.toArray(new WikiPageDto[found.size()]);
	}

	/**
	 * Reads the page's revision history through the generic artifact DAO starting at HEAD_VERSION,
	 * then narrows the artifacts to WikiPageDto with WikiPageManager.narrow.
	 */
	@Override
	public WikiPageDto[] findWikiPageRevisions(String token, Integer wikiPageId)  {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("wikiPageId", wikiPageId);

		PaginatedDtoList<ArtifactDto> found = artifactDao.getRevisionHistory(session.getUser(), wikiPageId, VersionedReferableDto.HEAD_VERSION, null);
		return WikiPageManager.narrow(found.getList()).toArray(new WikiPageDto[found.getList().size()]);
	}

	@Override
	@Deprecated
	public ArtifactHistoryEntryDto[] findWikiPageHistory(String token, Integer wikiPageId)  {
		return findArtifactHistory(token, wikiPageId);
	}

	/**
	 * Renders arbitrary markup to HTML for the session user with no project context.
	 */
	@Override
	public String renderContent(String token, String wikiMarkupText, String wikiPageName) {
		RemoteSession session = getSession(token);

		return wikiMarkupProcessor.transformToHtml(getServletRequest(), wikiMarkupText, "W", true, (ProjectDto) null, session.getUser());
	}

	/**
	 * Deprecated wiki comment operations reuse the artifact comment methods. WikiPageCommentDto is
	 * passed where ArtifactCommentDto is expected, so it is a subtype, and the deprecated wrapping
	 * rules apply unchanged.
	 */
	@Override
	@Deprecated
	public WikiPageCommentDto createWikiPageComment(String token, WikiPageCommentDto comment)  {
		createArtifactComment(token, comment);
		return comment;
	}

	@Override
	@Deprecated
	public void deleteWikiPageComment(String token, Integer commentId)  {
		deleteArtifactComment(token, commentId);
	}

	@Override
	@Deprecated
	public void updateWikiPageComment(String token, WikiPageCommentDto comment)  {
		updateArtifactComment(token, comment);
	}

	@Override
	@Deprecated
	public WikiPageCommentDto findWikiPageCommentById(String token, Integer commentId)  {
		ArtifactDto commentArtifact = findArtifactById(token, commentId);

		return commentArtifact != null ? new WikiPageCommentDto(new ArtifactCommentDto(commentArtifact)) : null;
	}

	@Override
	@Deprecated
	public WikiPageCommentDto[] findWikiPageCommentsByWikiPageId(String token, Integer wikiPageId)  {
		ArtifactDto[] commentArtifacts = findArtifactComments(token, wikiPageId);

		WikiPageCommentDto[] comments = new WikiPageCommentDto[commentArtifacts.length];
		for (int i = 0; i < commentArtifacts.length; i++) {
			comments[i] = new WikiPageCommentDto(new ArtifactCommentDto(commentArtifacts[i]));
		}

		return comments;
	}

	@Override
	public LabelDto createLabel(String token, LabelDto label) throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("label", label);

		entityLabelManager.createLabel(session.getUser(), label);

		return label;
	}

	@Override
	public void deleteLabel(String token, Integer labelId) throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("labelId", labelId);

		entityLabelManager.deleteLabel(session.getUser(), labelId);
	}

	@Override
	public void updateLabel(String token, LabelDto label) throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("label", label);

		entityLabelManager.updateLabel(session.getUser(), label);
	}

	/**
	 * The token is checked, but the public label list does not depend on the user.
	 */
	@Override
	public LabelDto[] findAllPublicLabels(String token) {
		getSession(token);

		List<LabelDto> found = entityLabelManager.findAllPublicLabels();
		return found.toArray(new LabelDto[found.size()]);
	}

	@Override
	public LabelDto[] findAllPrivateLabels(String token) {
		RemoteSession session = getSession(token);

		List<LabelDto> found = entityLabelManager.findAllPrivateLabels(session.getUser());

		return found.toArray(new LabelDto[found.size()]);
	}

	/**
	 * The token is checked, but the label is looked up without the user.
	 */
	@Override
	public LabelDto findLabelById(String token, Integer labelId) {
		getSession(token);
		validateRequiredIdentifier("labelId", labelId);

		return entityLabelManager.findLabelById(labelId);
	}

	@Override
	public void setEntityLabels(String token, Integer entityTypeId, Integer entityId, LabelDto[] labels) throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);
		validateRequired("labels", labels);

		entityLabelManager.setEntityLabels(session.getUser(), entityTypeId, entityId, Arrays.asList(labels));
	}

	@Override
	public EntityLabelDto[]findLabelsByEntity(String token, Integer entityTypeId, Integer entityId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);

		List<EntityLabelDto> found = entityLabelManager.findEntityLabelsByEntityAndUser(session.getUser(), entityTypeId, entityId);

		return found.toArray(new EntityLabelDto[found.size()]);
	}

	@Override
	public EntityLabelDto[]findEntititesByLabel(String token, Integer labelId) {
		getSession(token);
		validateRequiredIdentifier("labelId", labelId);

		List<EntityLabelDto> found = entityLabelManager.findEntititesByLabel(labelId);

		return found.toArray(new EntityLabelDto[found.size()]);
	}

	/**
	 * Reference lookups in both directions pass the shared wikiRefs list along with the source or
	 * target reference.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public EntityReferenceDto[] findEntityReferencesBySource(String token, Integer fromTypeId, Integer fromId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("fromTypeId", fromTypeId);
		validateRequiredIdentifier("fromId", fromId);

		List<EntityReferenceDto<?, ?>> found = entityReferenceManager.findAndResolveBySource(session.getUser(), new ReferenceDto(fromTypeId, fromId), wikiRefs);

		return found.toArray(new EntityReferenceDto[found.size()]);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public EntityReferenceDto[] findEntityReferencesByTarget(String token, Integer toTypeId, Integer toId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("toTypeId", toTypeId);
		validateRequiredIdentifier("toId", toId);

		List<EntityReferenceDto<?, ?>> found = entityReferenceManager.findAndResolveByTarget(session.getUser(), new ReferenceDto(toTypeId, toId), wikiRefs);

		return found.toArray(new EntityReferenceDto[found.size()]);
	}

	/**
	 * Project ids are resolved to projects through the session user before the working set is
	 * created, and the working set DTO itself is returned.
	 */
	@Override
	public WorkingSetDto createWorkingSet(String token, WorkingSetDto workingSet, Integer[] projectIds) throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("workingSet", workingSet);
		validateRequiredIdentifierArray("projectIds", projectIds);

		List<ProjectDto> projects = projectManager.findById(session.getUser(), Arrays.asList(projectIds));
		workingSetManager.create(session.getUser(), workingSet, projects);

		return workingSet;
	}

	@Override
	public void updateWorkingSet(String token, WorkingSetDto workingSet, Integer[] projectIds)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequired("workingSet", workingSet);
		validateRequiredIdentifierArray("projectIds", projectIds);

		List<ProjectDto> projects = projectManager.findById(session.getUser(), Arrays.asList(projectIds));
		workingSetManager.update(session.getUser(), workingSet, projects);
	}

	@Override
	public void deleteWorkingSet(String token, Integer workingSetId) throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("workingSetId", workingSetId);

		workingSetManager.delete(session.getUser(), workingSetId);
	}

	@Override
	public WorkingSetDto[] findAllWorkingSets(String token) {
		RemoteSession session = getSession(token);

		List<WorkingSetDto> found = workingSetManager.findAll(session.getUser());
		return found.toArray(new WorkingSetDto[found.size()]);
	}

	/**
	 * workingSetId is not validated here; a null or non-positive id goes straight to the manager.
	 */
	@Override
	public WorkingSetDto findWorkingSetById(String token, Integer workingSetId) throws AccessRightsException {
		RemoteSession session = getSession(token);

		return workingSetManager.findById(session.getUser(), workingSetId);
	}

	@Override
	public ProjectDto[] findProjectsByWorkingSet(String token, Integer workingSetId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("workingSetId", workingSetId);

		List<ProjectDto> result = workingSetManager.findItemsByWorkingSet(session.getUser(), workingSetId);

		return result.toArray(new ProjectDto[result.size()]);
	}

	/**
	 * A null id is passed on as a null list, not as a list holding null.
	 */
	@Override
	public void selectWorkingSet(String token, Integer workingSetId) {
		RemoteSession session = getSession(token);
		workingSetManager.setSelected(session.getUser(), workingSetId == null ? null : Arrays.asList(workingSetId));
	}

	@Override
	public List getSelectedWorkingSetProjects(String token) {
		RemoteSession session = getSession(token);

		return workingSetManager.getSelectedWorkingsetProjects(session.getUser());
	}

	/**
	 * Shared null check; the message quotes the argument name, for example "'user' cannot be
	 * null".
	 */
	protected static void validateRequired(String argumentName, Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be null");
		}
	}

	/**
	 * Rejects null and anything below 1. Id 0 gives "'userId' must be positive (not 0)".
	 */
	protected static void validateRequiredIdentifier(String argumentName, Integer id) {
		validateRequired(argumentName, id);
		if (id.intValue() < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' must be positive (not " + id.intValue() + ")");
		}
	}

	/**
	 * Requires a non-null, non-empty array of positive ids. A null element is not caught by a null
	 * check; calling intValue() on it throws NullPointerException instead of
	 * IllegalArgumentException.
	 */
	protected static void validateRequiredIdentifierArray(String argumentName, Integer[] ids) {
		validateRequired(argumentName, ids);

		if (ids.length < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be empty");
		}

		for (Integer id : ids) {
			if (id.intValue() < 1) {
				throw new IllegalArgumentException("'" + argumentName + "' must contain all positive items (not " + id.intValue() + ")");
			}
		}
	}

	/**
	 * Only the empty string is rejected; a blank string such as " " has length 1 and passes.
	 */
	protected static void validateRequiredNonEmptyString(String argumentName, String string) {
		validateRequired(argumentName, string);

		if (string.length() < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be empty string");
		}
	}

	protected static void validateRequiredNonEmptyByteArray(String argumentName, byte[] bytes) {
		validateRequired(argumentName, bytes);

		if (bytes.length < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be zero-length");
		}
	}

	/**
	 * Does nothing when checksum is null, so callers make the checksum optional by passing null.
	 * Otherwise the digest of the bytes must equal the given string exactly, case included, and
	 * the mismatch message shows both values.
	 */
	protected static void validateChecksum(String argumentName, byte[] bytes, String checksum) {
		if (checksum != null) {
			try {
				final String actualChecksum = new StreamDigester().createCheckSum(bytes);
				if (!StringUtils.equals(checksum, actualChecksum)) {
					throw new IllegalArgumentException("'" + argumentName + "' mismatch: Expected '" + checksum + "' but was '" + actualChecksum + "'");
				}
			} catch (NoSuchAlgorithmException ex) {
			}
		}
	}

	/**
	 * Accepts exactly "H", "" or "W", with case significant, so "w" is rejected; null fails first
	 * in validateRequired.
	 */
	protected static void validateRequiredDescriptionFormat(String argumentName, String descriptionFormat) {
		validateRequired(argumentName, descriptionFormat);

		if (!descriptionFormat.equals("H")
				&& !descriptionFormat.equals("")
				&& !descriptionFormat.equals("W")) {
			throw new IllegalArgumentException("'" + argumentName + "' is an invalid format '" + descriptionFormat + "' (see the constants in com.oblavel.codebeamer.remoting.DescriptionFormat)");
		}
	}


	/**
	 * Runs the batch against this instance, so every call passes through the same token checks as
	 * a direct call.
	 */
	@Override
	public BatchMethodResult[] batch(final BatchMethodCall[] calls) {
		return executeBatch(this, calls);
	}

	/**
	 * Runs the calls in order and returns one result per call at the same index. Any Throwable,
	 * including a bad method name or argument, becomes that call's result instead of stopping the
	 * batch. With three calls where the second throws, index 1 holds the throwable and indexes 0
	 * and 2 hold values. A null calls array returns null.
	 */
	public static BatchMethodResult[] executeBatch(RemoteApi target, final BatchMethodCall[] calls) {
		if (calls == null) {
			return null;
		}

		BatchMethodResult[] results = new BatchMethodResult[calls.length];

		int i = 0;
		for (BatchMethodCall call : calls) {
				if (log.isDebugEnabled()) {
					log.debug("Batch method #" + i + " is called:" + call);
				}

				try {
					final Object[] args = call.getArgs();

					// A fresh invoker per call converts the supplied arguments to the parameter
					// types of the method found by name, so calls do not share any state.
					final ArgumentConvertingMethodInvoker invoker = new ArgumentConvertingMethodInvoker();
					invoker.setArguments(args);
					invoker.setTargetObject(target);
					// setTargetObject also sets the target class to the object's own class, so
					// this call must come after it. Method lookup then goes through the RemoteApi
					// interface.
					invoker.setTargetClass(RemoteApi.class);
					invoker.setTargetMethod(call.getMethodName());
					invoker.prepare();
					final Object value = invoker.invoke();

					results[i] = new BatchMethodResult(call, value);
					if (log.isDebugEnabled()) {
						log.debug("Batch method result:" + value);
					}
				}
				catch (Throwable th) {
					results[i] = new BatchMethodResult(call, th);
					if (log.isDebugEnabled()) {
						log.debug("Batch method throws an exception:" + th);
					}
				}

				// Incremented after both the success and the failure path, keeping each result
				// aligned with its call.
				i++;
		}

		return results;
	}

	/**
	 * Wraps the given item in a TestRun for the session user and lists its test cases, passing
	 * null to getTestCases.
	 */
	@Override	
	public List<TrackerItemDto> getTestCasesOfTestRun(String token, TrackerItemDto testrun) {
		final UserDto user = getSessionUser(token);
		final TestRun testRun = new TestRun(testrun, user, this.applicationContext);
		return testRun.getTestCases(null);
	}

	/**
	 * Records the result of one test case within a test set run. If any existing case run already
	 * contains the test case, it logs a warning and returns null. Otherwise it prepares a run with
	 * defaults, sets the description, and saves it as COMPLETED. The new run's tracker item is
	 * returned.
	 */
	@Override
	public TrackerItemDto createTestCaseRunResult(String token, TrackerItemDto testSetRunIssue, TrackerItemDto testCaseIssue, Boolean success, String description, String descriptionFormat) throws ParseException, IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		final UserDto user = getSessionUser(token);
		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(getServletRequest());
		final TestRun testSetRun = new TestRun(testSetRunIssue, user, this.applicationContext);

		final List<TestRun> testCaseRuns = testSetRun.getTestCaseRuns();
		for (TestRun existingTestCaseRun : testCaseRuns) {
			if (existingTestCaseRun.getTestCases().contains(testCaseIssue)) {
				log.warn("Test-case run already exists for <" + testCaseIssue  + ">, not creating a new one.");
				return null;
			}
		}

		final TestCase testCase = new TestCase(testCaseIssue, user, this.applicationContext);
		final TestRun testCaseRun = this.testRunManager.prepareTestCaseRunWithDefaults(null, user, testSetRun, testCase, resolver, null);

		final TrackerItemDto testCaseRunIssue = testCaseRun.getDelegate();
		testCaseRunIssue.setDescription(description);
		testCaseRunIssue.setDescriptionFormat(descriptionFormat);

		// Maps the three-state input: null gives BLOCKED, true gives PASSED and false gives
		// FAILED.
		final TestRun.TestRunResult result = (success == null) ? TestRun.TestRunResult.BLOCKED
				: (success.booleanValue() ? TestRun.TestRunResult.PASSED : TestRun.TestRunResult.FAILED);
		try {
			this.testRunManager.saveTestCaseRun(user, testCase, testCaseRun, TestRun.TestRunStatus.COMPLETED, result, Collections.EMPTY_LIST,
				null, getServletRequest(), null, null, null);
		} catch (RuntimeException | ParseException | AccessRightsException | ChangeVetoedException | TimeoutException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}

		return testCaseRunIssue;
	}
}

/*
 * Serves the remote API. Each authenticated operation first turns the caller's token into a
 * RemoteSession through getSession, then checks its arguments with the static validate helpers,
 * then hands the work to a singleton manager or DAO. Most calls pass the session user and an
 * ActionData built from the current HTTP request. login must come first: it authenticates through
 * the realm in the servlet context, allocates a license, stores the user under "userData" and
 * returns the session id as the token. Results are copied from lists into arrays, and user records
 * are returned as clones with their passwords cleared.
 */
package com.oblavel.codebeamer.remoting;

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
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ReportManager;
import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SourceFileDaoImpl;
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
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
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
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.bean.ServerInfo;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.security.realm.RealmProxy;
import com.oblavel.codebeamer.security.realm.SMRealm;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.support.ArgumentConvertingMethodInvoker;
import org.springframework.validation.ObjectError;
import org.springframework.web.context.ServletContextAware;
import org.springframework.webflow.engine.model.registry.NoSuchFlowModelException;

/**
 * REMOTE API calls.
 */
public class RemoteApiImpl implements RemoteApi, ServletContextAware
{
	/**
	 * Class logger, used for sign-in and sign-out notices, artifact download tracing and batch
	 * debugging; rejected logins go to the separate logger below instead.
	 */
	private static final Logger log = Logger.getLogger(RemoteApiImpl.class);
	/**
	 * Named logger "remoting", written to only when a login is rejected, so rejected attempts can
	 * be routed apart from the class logger.
	 */
	private static final Logger remotingLog = Logger.getLogger("remoting");

	// 10 minutes session timeout
	private static final int SESSION_TIMEOUT = 60 * 10;

	/**
	 * When logout receives exactly this string as its token, it throws a wrapped test exception
	 * instead of signing anyone out; the value is matched as an opaque string and nothing else in
	 * the class reads it.
	 */
	public static final String TEST_EXCEPTION_SERIALIZATION_TOKEN = "Zazi9-1410180662763";
	/**
	 * Message of the outer runtime exception thrown on the logout test path; the inner cause
	 * created by throwTestException is attached to it.
	 */
	public static final String ROOT_EXCEPTION_MESSAGE = "Testing exception serialization";
	/**
	 * Message of the inner exception created by throwTestException; the text itself says this
	 * cause is not meant to be serialized back to the client along with the outer exception.
	 */
	public static final String CAUSE_EXCEPTION_MESSAGE = "This is the cause exception, must not be serialized!";

	/**
	 * Session attribute that authenticate sets to Boolean.FALSE when the remote login reuses a
	 * user already signed in to the web session; logout reads it and then leaves that session
	 * valid instead of invalidating it.
	 */
	private static final String INVALIDATE_SESSION_ON_LOGOUT = "CB_REMOTE_API_INVALIDATE_SESSION_ON_LOGOUT";

	/**
	 * Fixed, immutable pair of integer codes passed as the last argument to both entity reference
	 * lookups; wrapping in unmodifiableList keeps callers of this public constant from changing
	 * what those lookups receive.
	 */
	public static final List<Integer> wikiRefs = Collections.unmodifiableList(Arrays.<Integer>asList(Integer.valueOf(80),
			Integer.valueOf(99)));

	/**
	 * Fetched once when the instance is created, like the other manager and DAO fields below; each
	 * method passes the session user into these collaborators on every call, and no per-call data
	 * is kept in fields.
	 */
	private EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();
	private WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
	private WikiPageManager wikiPageManager = WikiPageManager.getInstance();
	private ReportManager reportManager = ReportManager.getInstance();
	private ForumPostManager forumPostManager = ForumPostManager.getInstance();
	private ForumManager forumManager = ForumManager.getInstance();
	private ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();
	private ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();
	private SourceFileDao sourceFileDao = SourceFileDaoImpl.getInstance();
	private BuildDao buildDao = BuildDaoImpl.getInstance();
	private BuildManager buildManager = BuildManager.getInstance();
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
	 * The only collaborator built with new instead of a getInstance call; used only by
	 * downloadWikiPageInExternalFormat to turn wiki markup into RTF bytes.
	 */
	private WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();
	/**
	 * Consulted only by uploadWikiPageInExternalFormat, which asks whether the "editInWord"
	 * feature is enabled before accepting an uploaded document.
	 */
	private LicenseCode licenseCode = LicenseCodeImpl.getInstance();
	/**
	 * Written fully qualified because the simple name SecurityManager would otherwise resolve to
	 * java.lang.SecurityManager; used by setUserProjectRoles to write group memberships.
	 */
	private com.oblavel.codebeamer.manager.SecurityManager securityManager = com.oblavel.codebeamer.manager.SecurityManager.getInstance();
	private ScmPullRequestManager scmPullRequestManager = ScmPullRequestManager.getInstance();

	/**
	 * Set by Spring through ServletContextAware; authenticate reads the "realm" attribute from it,
	 * so it must be set before login is called. transient keeps it out of Java serialization of
	 * this object.
	 */
	private transient ServletContext servletContext;

	/**
	 * required = true makes Spring fail wiring when no converter bean exists; only
	 * uploadWikiPageInExternalFormat uses it, to turn uploaded office documents into wiki markup.
	 */
	@Autowired(required = true)
	private OfficeFormatsConverter officeFormatsConverter;

	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * API methods receive no request parameter; RemoteApiServiceExporter.getCurrentRequest
	 * supplies the request being served, so every method that touches the session or builds
	 * ActionData must run inside that exporter's request handling.
	 */
	protected final HttpServletRequest getServletRequest() {
		HttpServletRequest req = RemoteApiServiceExporter.getCurrentRequest();

		return req;
	}

	/**
	 * Returns the HTTP session id, which later calls pass back as the token. Authentication,
	 * license allocation and storing the user happen in that order; any failure throws
	 * AccessControlException before this call writes the user into the session.
	 */
	@Override
	public String login(String login, String password) {
		final HttpServletRequest request = getServletRequest();
		String remoteAddress = request.getRemoteAddr();

		UserDto user = null;
		// decrypt the password if encrypted
		if (crypter.isEncrypted(password)) {
			// Decrypts with the configured cryptography key; if that login fails, user stays null
			// and the next step retries with the password exactly as sent, so a plain password
			// that merely looks encrypted still gets a try.
			user = authenticate(request, login, crypter.decrypt(password, Config.getCryptographyKey()));
		}
		if (user == null) {
			// Reached when the password was not encrypted or the decrypted attempt failed; with a
			// blank login, authenticate falls back to an existing web session user or single
			// sign-on instead of checking a password.
			user = authenticate(request, login, password);
		}
		if (user == null) {
			remotingLog.warn("Remote user <" + login + "> login rejected from host <" + remoteAddress + ">");
			// The same message covers a wrong user name, a wrong password and a rejected host, so
			// the caller cannot tell which check failed.
			throw new AccessControlException("Invalid username, password or host");
		}

		// A non-null ObjectError from Ellenorzo.allocateLicense rejects the login even though the
		// credentials were valid; its message is resolved through SimpleMessageResolver for this
		// request and becomes the exception text.
		ObjectError allocationResult = Ellenorzo.allocateLicense(request, user);
		if (allocationResult != null) {
			String msg = SimpleMessageResolver.getInstance(request).getMessage(allocationResult);
			throw new AccessControlException(msg);
		}

		// An existing session, for example one from a browser login, is reused with its own
		// timeout; only a session created here gets the ten-minute SESSION_TIMEOUT.
		HttpSession session = request.getSession(false);
		if (session == null) {
			session = request.getSession(true);
			session.setMaxInactiveInterval(SESSION_TIMEOUT);
		}

		// getSession reads this attribute on every later call, but uses only the id from it and
		// reloads the user, so later changes to the account take effect without a new login.
		session.setAttribute("userData", user);

		// The session id doubles as the API token; getSession and logout both compare the token
		// against the id of the session they find.
		String token = session.getId();
		log.info("Remote user <" + user.getName() + "> signed in from host <" + remoteAddress + ">");
		return token;
	}

	/**
	 * Signs out only when the token equals the id of the current request's session; a missing
	 * session or a different token returns silently, unlike getSession, which throws for the same
	 * cases.
	 */
	@Override
	public void logout(String token) {
		if(TEST_EXCEPTION_SERIALIZATION_TOKEN.equals(token)) {
			try {
				// throwTestException always throws, so this path always ends with the wrapped
				// exception and the caller's real session is left untouched.
				throwTestException();
			} catch (Exception e) {
				throw new CodebeamerRuntimeException(ROOT_EXCEPTION_MESSAGE, e);
			}
			return;
		}

		final HttpServletRequest request = getServletRequest();
		// getSession(false) so that logout never creates a session just to discard it.
		final HttpSession session = request.getSession(false);

		if (session != null) {
			// StringUtils.equals is null-safe, so a null token simply fails the match instead of
			// throwing.
			if (StringUtils.equals(token, session.getId())) {
				// Defaults to invalidating; only an explicit Boolean.FALSE attribute keeps the
				// session, and if reading the attribute throws, for example on an already
				// invalidated session, the default stays true.
				boolean invalidateSession = true;
				try {
					// do not invalidate a session that was taken over from an already established web session
					invalidateSession = ! Boolean.FALSE.equals(session.getAttribute(INVALIDATE_SESSION_ON_LOGOUT));
				} catch (Throwable ignored) { }
				if(invalidateSession) {
					session.invalidate();
				}

				String remoteAddress = request.getRemoteAddr();
				// Logged whether or not the session was actually invalidated, as long as the token
				// matched.
				log.info("Signed out from host <" + remoteAddress + ">");
			}
		}
	}

	/**
	 * Always throws, giving the logout test path a real cause exception to wrap inside the outer
	 * one.
	 */
	private void throwTestException() {
		throw new NoSuchFlowModelException(CAUSE_EXCEPTION_MESSAGE);
	}

	/**
	 * Every authenticated API method starts here. It finds the session, first from the current
	 * request and otherwise from SessionListener by token; the id must equal the token. It then
	 * reloads the stored user by id, rejects missing or deactivated users, and registers the user
	 * with Acl. Example: a client sends only the token, without a session cookie, so
	 * request.getSession(false) is null and SessionListener.getSession(token) supplies the
	 * session.
	 */
	protected RemoteSession getSession(String token) {
		HttpServletRequest request = getServletRequest();

		HttpSession session = request.getSession(false);
		if (session == null) {
			session = SessionListener.getSession(token);
		}
		// The token lookup runs only when the request has no session, so if the request carries
		// one session and the token names a different one, the id comparison fails and the call is
		// rejected.
		if (session == null || ! StringUtils.equals(token, session.getId())) {
			throw new IllegalStateException("No such session: " + token);
		}

		UserDto user = (UserDto) session.getAttribute("userData");
		if (user != null) {
			// Reloads by id, passing null as the acting user, so a user deleted or deactivated
			// after login is rejected on the next call even though the session still holds the old
			// object.
			user = userManager.findById(null, user.getId());
		}
		if (user == null || ! user.isActivated()) {
			throw new IllegalStateException("Invalid session user id=" +
					(session == null ? null : session.getAttribute("userId")));
		}

		// Registers the user with Acl before control returns to the calling API method, so every
		// manager call that follows runs after this registration.
		Acl.setActiveUser(user);
		return new RemoteSession(token, user);
	}

	/**
	 * Tries three sources in order and returns the first user found, or null: an SMRealm delegate
	 * that reads the request itself, then the realm with login and password, and finally, when the
	 * login is blank, the user of an existing web session or of single sign-on.
	 */
	private UserDto authenticate(final HttpServletRequest request, String login, String password) {
		UserDto user = null;

		// Expects a RealmProxy under the "realm" attribute of the servlet context; the cast and
		// the later getDelegateRealm call both depend on that attribute being present.
		RealmProxy realm = (RealmProxy)getServletContext().getAttribute("realm");
		if(realm.getDelegateRealm() instanceof SMRealm) {
			SMRealm sMRealm = (SMRealm) realm.getDelegateRealm();

			// Let the delegate realm authenticate from the request itself
			user = sMRealm.authenticate(request, new StringBuffer());
		}

		// Standard login via the username&password
		if(user == null) {
			if (StringUtils.isNotBlank(login)) {
				// A non-blank login always goes to the realm with the given password, even when
				// the request also carries a signed-in web session.
				user = realm.authenticate(login, password);

			// Authentication via an already established MVC session
			} else {
				user = ControllerUtils.getCurrentUser(request);
				if (user != null) {
					try {
						// Marks the reused web session so that a later logout keeps it valid and
						// the browser stays signed in; any exception here is swallowed so the
						// login still succeeds.
						request.getSession().setAttribute(INVALIDATE_SESSION_ON_LOGOUT, Boolean.FALSE);
					} catch (Throwable ignored) { }
				} else {
					// Look for the username if our Trust based single sign on has been configured
					user = ControllerUtils.getSingleSigninUser(request);
				}
			}
		}
		return user;
	}

	@Override
	public UserDto getSessionUser(String token) {
		// Returns the user as reloaded by getSession, that is its current stored state, not the
		// copy saved at login.
		return getSession(token).getUser();
	}

	@Deprecated
	@Override
	public String getSessionLastRequestId(String token) {
		// Despite its name, returns the token itself once getSession has confirmed the session is
		// valid.
		return getSession(token).getToken();
	}

	@Override
	public ServerInfo getServerInfo() {
		// Needs no token, so it can be called before login; each of the five fields is read from
		// Config properties and is null when that property is missing.
		Properties props = Config.getProperties();
		ServerInfo serverInfo = new ServerInfo(
				props.getProperty("version.main"),
				props.getProperty("version.minor"),
				props.getProperty("build.date"),
				props.getProperty("os.name"),
				props.getProperty("java.version"));
		return serverInfo;
	}

	@Override
	public UserDto createUser(String token, UserDto user, String password) throws ChangeVetoedException {
		// Only a system administrator may create users; on success the caller gets a prepareUser
		// copy without password fields, and other callers get AccessControlException.
		RemoteSession session = getSession(token);

		validateRequired("user", user);
		// The password is written into the caller's DTO before the administrator check, and that
		// DTO is what userManager.create receives.
		user.setPassword(password);
		UserDto executor = session.getUser();
		if(userManager.isSystemAdministrator(executor)) {
			userManager.create(executor, user, null, new ActionData(getServletRequest()));
			return prepareUser(user);
		}
		// The message contains the executor's name and the string form of the requested user DTO.
		throw new AccessControlException(executor.getName() + " permission denied for: " + user);
	}

	@Override
	public void deleteUser(String token, Integer userId) throws ChangeVetoedException {
		// Passes the session user and request-derived ActionData to userManager.delete; this
		// method makes no administrator check of its own before doing so.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("userId", userId);

		userManager.delete(session.getUser(), userId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateUser(String token, UserDto user) throws ChangeVetoedException {
		// The DTO goes to userManager.update as given, together with a null argument and
		// request-derived ActionData; no prepareUser step applies because nothing is returned.
		RemoteSession session = getSession(token);

		validateRequired("user", user);

		userManager.update(session.getUser(), user, null, new ActionData(getServletRequest()));
	}

	@Override
	public UserDto[] findAllUsers(String token) {
		// Every user from the manager is passed through prepareUser, so no password or unused1
		// value reaches the caller; the array keeps the manager's order.
		RemoteSession session = getSession(token);

		List<UserDto> users = userManager.findAll(session.getUser());
		List<UserDto> filtered = new ArrayList<UserDto>(users.size());
		for(UserDto user : users) {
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

	@Override
	public UserDto[] findUsersByIds(String token, Integer[] userIds) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifierArray("userIds", userIds);

		// The id array is validated first: null, empty or containing a value below 1 is rejected
		// before the manager is called.
		List<UserDto> users = userManager.findById(session.getUser(), Arrays.asList(userIds));
		// A null list from the manager becomes a null array instead of an empty one, which differs
		// from findAllUsers.
		if (users == null) {
			return null;
		}

		List<UserDto> filtered = new ArrayList<UserDto>(users.size());
		for(UserDto user : users) {
			filtered.add(prepareUser(user));
		}

		return filtered.toArray(new UserDto[filtered.size()]);
	}

	@Override
	public UserDto[] findUsersByProject(String token, Integer projectId, boolean includeLinkedRoles) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		// includeLinkedRoles is passed through unchanged; each user found is stripped by
		// prepareUser as in findAllUsers.
		List<UserDto> users = userManager.findByProject(session.getUser(), projectId, includeLinkedRoles);
		List<UserDto> filtered = new ArrayList<UserDto>(users.size());
		for(UserDto user : users) {
			filtered.add(prepareUser(user));
		}

		return filtered.toArray(new UserDto[filtered.size()]);
	}

	/**
	 * Clears the password and unused1 on a clone, so the object the manager returned keeps its
	 * values; null input returns null.
	 */
	private static UserDto prepareUser(UserDto user) {
		if(user != null) {
			user = (UserDto) user.clone();
			user.setPassword(null);
			user.setUnused1(null);
		}
		return user;
	}

	@Override
	public ProjectDto createProject(String token, ProjectDto project)
			throws AccessRightsException, ChangeVetoedException {
		// Returns the same DTO the caller sent, carrying whatever projectManager.create wrote into
		// it.
		RemoteSession session = getSession(token);

		validateRequired("project", project);

		projectManager.create(session.getUser(), project, new ActionData(getServletRequest()));

		return project;
	}

	@Override
	public ProjectDto createProjectFromTemplate(String token, ProjectDto project,
			Integer templateProjectId) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("project", project);

		validateRequiredIdentifier("templateProjectId", templateProjectId);

		// The history text is wiki markup linking the template; for templateProjectId 42 it reads
		// "Created as copy of [PROJ:42] by remote API.".
		ActionData actionData = new ActionData("Created as copy of [PROJ:" + templateProjectId + "] by remote API.", DescriptionFormat.CB_WIKI, getServletRequest());
		projectManager.create(session.getUser(), project, actionData, templateProjectId, null);

		return project;
	}

	@Override
	public void deleteProject(String token, Integer projectId) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		// The last argument to projectManager.delete is null here, whereas most other mutating
		// calls in this class pass request-derived ActionData.
		projectManager.delete(session.getUser(), projectId, null);
	}

	@Override
	public void updateProject(String token, ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("project", project);

		projectManager.update(session.getUser(), project, new ActionData(getServletRequest()));
	}

	@Deprecated
	@Override
	public ProjectPreferencesDto getProjectPreferences(String token, Integer projectId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		// Kept for older clients; reads the preferences through projectManager with the session
		// user.
		return projectManager.getProjectPreferences(session.getUser(), projectId);
	}

	@Deprecated
	@Override
	public void setProjectPreferences(String token, ProjectPreferencesDto projectPreferences)
			throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("projectPreferences", projectPreferences);

		// The preferences DTO is written as given; only its presence is validated here.
		projectManager.setProjectPreferences(session.getUser(), projectPreferences);
	}

	@Override
	public ProjectDto[] findAllProjects(String token) {
		RemoteSession session = getSession(token);
		// Which projects appear depends entirely on what projectManager.findAll returns for the
		// session user.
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

		// Only null and zero length are rejected, so a name of spaces reaches
		// projectManager.findByName.
		validateRequiredNonEmptyString("projectName", projectName);

		return projectManager.findByName(session.getUser(), projectName);
	}

	@Override
	public void addUserToRole(String token, Integer userId, Integer projectId, Integer roleId)
			throws IllegalArgumentException, AccessRightsException {
		// Adds one role by rewriting the user's full role set: findRolesByProjectAndUser reads the
		// current roles and setUserProjectRoles writes the new set. Example: existing roles 3 and
		// 7 with roleId 5 gives 3, 7, 5; roleId 7 makes no write; no roles or a null result writes
		// just roleId. Each of the two inner calls resolves the token again.
		validateRequiredIdentifier("roleId", roleId);

		RoleDto[] existing = findRolesByProjectAndUser(token, projectId, userId);
		if (existing != null && existing.length > 0) {
			List<Integer> roleIds = PersistenceUtils.grabIds(Arrays.asList(existing));
			if(!roleIds.contains(roleId)) {
				roleIds.add(roleId);
				setUserProjectRoles(token, userId, projectId, roleIds.toArray(new Integer[roleIds.size()]));
			}
		} else {
			setUserProjectRoles(token, userId, projectId, new Integer[] { roleId });
		}
	}

	@Override
	public void removeUserFromRole(String token, Integer userId, Integer projectId, Integer roleId)
			throws IllegalArgumentException, AccessRightsException {
		// Example: roles 3, 5 and 7 with roleId 5 give 3 and 7. Nothing is written when the user
		// has no roles or does not hold roleId.
		validateRequiredIdentifier("roleId", roleId);

		RoleDto[] existing = findRolesByProjectAndUser(token, projectId, userId);
		if (existing != null && existing.length > 0) {
			List<Integer> roleIds = PersistenceUtils.grabIds(Arrays.asList(existing));
			// roleId is an Integer, so List.remove(Object) is chosen, removing the matching value
			// rather than the element at that index; removing the last role passes an empty array,
			// which setUserProjectRoles turns into a null role list.
			if (roleIds.remove(roleId)) {
				setUserProjectRoles(token, userId, projectId, roleIds.toArray(new Integer[roleIds.size()]));
			}
		}
	}

	@Override
	public void setUserProjectRoles(String token, Integer userId, Integer projectId, Integer[] roleIds)
			throws IllegalArgumentException, AccessRightsException {
		// Replaces a user's roles in one group: the account-wide group when projectId is null,
		// otherwise the project's group. An unknown or inaccessible user or project returns
		// silently without writing anything.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("userId", userId);

		UserDto user = userManager.findById(session.getUser(), userId);
		if (user == null) {
			return;
		}

		GroupDto group = GroupDto.ACCOUNT_GROUP;
		// Null and empty arrays both become a null list, so clearing all roles and passing nothing
		// are treated the same way.
		List<Integer> roles = roleIds != null && roleIds.length > 0 ? Arrays.asList(roleIds) : null;
		if(projectId != null) {
			ProjectDto project = projectManager.findById(session.getUser(), projectId);
			if (project == null) {
				return;
			}
			// The project group is built from the project's group id, the project entity type and
			// the project id, which is given twice.
			group = new GroupDto<Integer>(project.getGroupId(), EntityCache.PROJECT_TYPE, project.getId(), project.getId());
		}

		securityManager.setGroupMemberRoles(session.getUser(), group, user, roles, true);
	}

	@Override
	public RoleDto[] findRolesByProject(String token, Integer projectId) {
		// Returns null when the group cannot be found, and an empty array when it exists but the
		// session user lacks the view permission, so callers can tell "not found" apart from "not
		// allowed".
		RemoteSession session = getSession(token);

		GroupDto group = null;

		if (projectId == null) {
			// get account/global roles
			group = Acl.findGroup(1);
		} else {
			ProjectDto project = projectManager.findById(session.getUser(), projectId);
			if (project != null) {
				group = Acl.findGroup(project.getGroupId());
			}
		}

		if (group == null) {
			return null;
		}

		PermissionDto permission = Acl.findPermission(
				projectId == null ? "account_role_view" : "member_role_view");
		if (Acl.hasUserPermission(session.getUser(), permission, group)) {
			Collection roles = Acl.getGroupRoles(group);
			// Acl.getGroupRoles returns a raw Collection, so its elements are cast to RoleDto only
			// through the array type.
			return (RoleDto[]) roles.toArray(new RoleDto[roles.size()]);
		}

		return new RoleDto[] {};
	}

	@Override
	public RoleDto[] findRolesByProjectAndUser(String token, Integer projectId, Integer userId) {
		// Same pattern as findRolesByProject, but returns the roles of one user in the group; null
		// when either the group or the user is not found.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("userId", userId);

		UserDto user = userManager.findById(session.getUser(), userId);
		GroupDto group = null;

		if (projectId == null) {
			// get account/global roles
			group = Acl.findGroup(1);
		} else {
			ProjectDto project = projectManager.findById(session.getUser(), projectId);
			if (project != null) {
				group = Acl.findGroup(project.getGroupId());
			}
		}

		if (group == null || user == null) {
			return null;
		}

		PermissionDto permission = Acl.findPermission(
				projectId == null ? "account_role_view" : "member_role_view");
		if (Acl.hasUserPermission(session.getUser(), permission, group)) {
			// Returns only this user's roles in the group, not every role the group defines.
			List roles = Acl.getUserGroupRoles(user, group);
			return (RoleDto[]) roles.toArray(new RoleDto[roles.size()]);
		}

		return new RoleDto[] {};
	}

	@Override
	public PermissionDto findPermissionByName(String token, String permissionName) {
		validateRequired("permissionName", permissionName);
		// Looks up the permission by its name through Acl; only the name argument is validated in
		// this method.
		return Acl.findPermission(permissionName);
	}

	@Override
	public PermissionDto[] findPermissionsByNames(String token, String[] permissionNames) {
		validateRequired("permissionNames", permissionNames);
		// The names are joined into one comma-separated string for Acl.findPermissions; for
		// example, the names "a" and "b" become "a,b".
		String permissionsCsv = StringUtils.join(permissionNames, ",");

		List<PermissionDto> permissions = Acl.findPermissions(permissionsCsv);
		return permissions.toArray(new PermissionDto[permissions.size()]);
	}

	@Override
	public boolean hasUserPermission(String token, Integer permissionId) {
		RemoteSession session = getSession(token);

		validateRequired("permissionId", permissionId);

		// An unknown permission id returns false instead of throwing, so callers cannot tell an
		// unknown permission from a permission the user lacks.
		PermissionDto permission = Acl.findPermission(permissionId);
		if (permission == null) {
			return false;
		}

		return Acl.hasUserPermission(session.getUser(), permission);
	}

	@Override
	public boolean hasUserPermissionOnEntity(String token, Integer permissionId, Integer entityTypeId, Integer entityId) {
		RemoteSession session = getSession(token);

		validateRequired("permissionId", permissionId);
		validateRequired("entityTypeId", entityTypeId);
		validateRequired("entityId", entityId);

		PermissionDto permission = Acl.findPermission(permissionId);
		if (permission == null) {
			return false;
		}

		// The check is made by permission name against a GroupDto built from the entity type and
		// id, with null group id and null last argument.
		return Acl.hasUserPermission(session.getUser(), permission.getName(), new GroupDto(null, entityTypeId, entityId, null));
	}

	@Override
	public PermissionDto[] findUserPermissions(String token) {
		RemoteSession session = getSession(token);

		PermissionDto[] result = null;

		// Permission names come from the EntityCache for the session user and are mapped back to
		// PermissionDto one by one; array order follows the set's iteration order, and a null or
		// empty set yields an empty array.
		EntityCache cache = EntityCache.getInstance(session.getUser());
		Set<String> perms = cache.getUserPermissions();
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

	@Override
	public PermissionDto[] findUserPermissionsByEntity(String token, Integer entityTypeId, Integer entityId) {
		RemoteSession session = getSession(token);

		validateRequired("entityTypeId", entityTypeId);
		validateRequired("entityId", entityId);

		PermissionDto[] result = null;

		EntityCache cache = EntityCache.getInstance(session.getUser());
		// Same conversion as findUserPermissions, with the cache asked for the permissions scoped
		// to one entity type and id.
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

	@Override
	public ArtifactDto createArtifact(String token, ArtifactDto artifact)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Delegates with a null body, so creation goes through the same path as
		// createArtifactWithBody.
		return createArtifactWithBody(token, artifact, null);
	}

	@Override
	public ArtifactDto createArtifactWithBody(String token, ArtifactDto artifact, BinaryStreamDto data)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("artifact", artifact);

		// The request goes to artifactManager.create directly; the returned DTO is the caller's
		// own object with whatever the manager set on it.
		artifactManager.create(session.getUser(), artifact, data, getServletRequest());

		return artifact;
	}

	@Deprecated
	@Override
	public ArtifactDto createAndUploadArtifact(String token, ArtifactDto artifact,
			byte[] data, String comment, String commentFormat)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("artifact", artifact);

		// Only a non-null comment is copied onto the artifact; commentFormat is not read anywhere
		// in this method.
		if (comment != null) {
			artifact.setComment(comment);
		}

		BinaryStreamDto body = null;
		if (data != null) {
			// Raw bytes are wrapped into a BinaryStreamDto; null data means the artifact is
			// created without a body.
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

		// The request is passed to the manager directly instead of being wrapped in ActionData.
		artifactManager.delete(session.getUser(), artifactId, getServletRequest());
	}

	@Override
	public void updateArtifact(String token, ArtifactDto artifact)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Delegates with a null body, so only the metadata in the DTO is sent to the update.
		updateArtifactAndBody(token, artifact, null);
	}

	@Override
	public void updateArtifactAndBody(String token, ArtifactDto artifact, BinaryStreamDto data)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("artifact", artifact);

		artifactManager.update(session.getUser(), artifact, data, getServletRequest());
	}

	@Override
	public void updateArtifactBody(String token, Integer artifactId, BinaryStreamDto data, String comment, String checksum)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Checks run in this order: positive id, data present, checksum of data.getBytes when a
		// checksum was sent, then comment present. An artifact that is missing or not visible is
		// skipped silently with no error.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		validateRequired("data", data);

		validateChecksum("checksum", data.getBytes(), checksum);

		validateRequired("comment", comment);

		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		if (artifact != null) {
			// Clones before setting the comment, so the instance returned by findById is left
			// unchanged while the update runs on the copy.
			artifact = artifact.clone();
			artifact.setComment(comment);
			artifactManager.update(session.getUser(), artifact, data, getServletRequest());
		}
	}

	@Deprecated
	@Override
	public void uploadArtifact(String token, Integer artifactId, byte[] data, String comment, String commentFormat, String checksum)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Raw bytes are wrapped and handed to updateArtifactBody; commentFormat is not passed on.
		updateArtifactBody(token, artifactId, BinaryStreamDtoHelper.createFromBytes(data), comment, checksum);
	}

	@Override
	public void uploadArtifactTemporary(String token, Integer artifactId, BinaryStreamDto data, String checksum)
			throws DocumentSccException, AccessRightsException {
		// Validates like updateArtifactBody but needs no comment; an IOException from
		// uploadTemporary is rethrown as DocumentSccException, so callers see only the declared
		// exceptions.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		validateRequired("data", data);

		validateChecksum("checksum", data.getBytes(), checksum);

		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		try {
			artifactManager.uploadTemporary(session.getUser(), artifact, data);
		} catch (IOException ex) {
			throw new DocumentSccException(ex);
		}
	}

	@Override
	public BinaryStreamDto getArtifactBody(String token, Integer artifactId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		// Asks for content with a null revision, unlike getArtifactRevisionBody, which passes an
		// explicit revision number.
		return artifactManager.getContent(session.getUser(),
				new VersionReferenceDto(Integer.valueOf(5), artifactId, null), new ActionData(getServletRequest()));
	}

	@Override
	public BinaryStreamDto getArtifactRevisionBody(String token, Integer artifactId, Integer revision) {
		if (log.isDebugEnabled())
			log.debug("getArtifactRevisionBody artifact-id: " + artifactId + " revision: " + revision);

		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);
		// Unlike getArtifactBody, a revision number is required and must be at least 1.
		validateRequiredIdentifier("revision", revision);

		BinaryStreamDto result = artifactManager.getContent(session.getUser(),
				new VersionReferenceDto(Integer.valueOf(5), artifactId, revision), new ActionData(getServletRequest()));

		if (log.isTraceEnabled()) {
			log.trace("Result: " + result);
		}
		return result;
	}

	/**
	 * Forces the stream into memory and returns its bytes; null content returns null, and a load
	 * failure is logged and rethrown unchecked. Debug output formats the size with locale
	 * grouping, for example 1234567 bytes as "1,234,567" in an English locale.
	 */
	private byte[] getBytes(BinaryStreamDto content) {
		byte[] result = null;
		if (content != null) {
			try {
				BinaryStreamDtoHelper.loadToMemory(content);
				result = content.getBytes();
			} catch (Exception ex) {
				log.error("Could not load BinaryStreamDto into memory", ex);
				throw new CodebeamerRuntimeException("Could not load BinaryStreamDto into memory", ex);
			}
		}
		if(log.isDebugEnabled()) {
			if(result == null) {
				log.debug("getBytes returns null");
			} else {
				log.debug("getBytes returns " + NumberFormat.getIntegerInstance().format(result.length) + " bytes");
			}
		}
		return result;
	}

	@Deprecated
	@Override
	public byte[] downloadArtifact(String token, Integer artifactId) {
		// Wraps getArtifactBody for older clients that expect a raw byte array instead of a stream
		// DTO.
		return getBytes(getArtifactBody(token, artifactId));
	}

	@Deprecated
	@Override
	public byte[] downloadArtifactRevision(String token, Integer artifactId, Object revision) {
		// The revision may arrive as any object; its trimmed string form is parsed, so " 3 "
		// becomes 3. Text such as "abc" is only logged, which leaves revisionId null, and
		// getArtifactRevisionBody then rejects the null revision with IllegalArgumentException.
		Integer revisionId = null;
		if(revision != null) {
			try {
				revisionId = Integer.valueOf(revision.toString().trim());
			} catch (Exception ex) {
				log.warn("Cannot parse <" + revision + ">");
			}
		}
		if (log.isDebugEnabled())
			log.debug("downloadArtifactRevision artifact-id: " + artifactId + " revision: " + revisionId);
		BinaryStreamDto stream = getArtifactRevisionBody(token, artifactId, revisionId);
		if(stream == null) {
			log.debug("Body is null");
		} else if(log.isDebugEnabled()) {
			log.debug("Download stream: " + stream.getFileName() + " size: " + stream.getLength());
		}
		return getBytes(stream);
	}

	@Override
	public ArtifactDto[] findTopArtifactsByProject(String token, Integer projectId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		// Passes null as the type argument to findTopByProjectAndType.
		List<ArtifactDto> found = artifactManager.findTopByProjectAndType(session.getUser(), projectId, null);
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public ArtifactDto[] findArtifactsByParentArtifact(String token, Integer parentArtifactId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("parentArtifactId", parentArtifactId);

		// Uses findNonRemovedByParent, so the children come from the manager's non-removed lookup.
		List<ArtifactDto> found = artifactManager.findNonRemovedByParent(session.getUser(), parentArtifactId);
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public ArtifactDto findArtifactById(String token, Integer artifactId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		return artifactManager.findById(session.getUser(), artifactId);
	}

	@Override
	public ArtifactDto[] findArtifactRevisions(String token, Integer artifactId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		// Goes to the DAO directly with a null last argument and converts only the list held by
		// the returned page.
		PaginatedDtoList<ArtifactDto> found = artifactDao.getRevisionHistory(session.getUser(), artifactId, null);
		return (ArtifactDto[]) found.getList().toArray(new ArtifactDto[found.getList().size()]);
	}

	/**
	 * Build the ArtifactHistoryEntryDto on-the-fly.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public ArtifactHistoryEntryDto[] findArtifactHistory(String token, Integer artifactId) {
		// Builds one history entry per revision returned by the DAO, copying the revision's own
		// fields; the entries keep the DAO's order.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		PaginatedDtoList<ArtifactDto> found = artifactDao.getRevisionHistory(session.getUser(), artifactId, null);

		ArtifactHistoryEntryDto[] result = new ArtifactHistoryEntryDto[found.getList().size()];
		int i = 0;
		for(ArtifactDto revision : found.getList()) {
			ArtifactHistoryEntryDto historyEntry = new ArtifactHistoryEntryDto();
			historyEntry.setArtifact(revision);
			// first revision is a create (1), later ones are updates (3)
			historyEntry.setOperationId(revision.getVersion().intValue() == 1 ? 1 : 3);
			historyEntry.setSubmitter(revision.getLastModifiedBy());
			historyEntry.setSubmittedAt(revision.getLastModifiedAt());
			historyEntry.setComment(revision.getComment());
			// Every entry gets an empty comment format, whatever the revision's comment holds.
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

	@Override
	public ArtifactAccessLogEntryDto[] findArtifactAccessLog(String token, Integer artifactId,
			Integer[] accessors, Date after, Date before, int pageNo, int pageSize) {
		// Returns an empty array when the artifact is not found. pageNo is zero-based here while
		// the page object is one-based: pageNo 0 asks for page 1 and pageNo 2 for page 3. A null
		// accessors array passes null to the DAO.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		ArtifactAccessLogEntryDto[] result = null;

		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		if (artifact != null) {
			PaginatedDtoList<ArtifactAccessLogEntryDto> found = artifactDao.getAccessLog(session.getUser(), artifact,
					accessors != null ? Arrays.asList(accessors) : null,
					after, before, new PaginatedDtoList<ArtifactAccessLogEntryDto>(pageNo + 1, pageSize, Collections.EMPTY_LIST, 0));
			result = found.getList().toArray(
				new ArtifactAccessLogEntryDto[found.getList().size()]);
		} else {
			result = new ArtifactAccessLogEntryDto[0];
		}
		return result;
	}

	@Override
	public ArtifactAccessStatsDto findAccessStatsByArtifact(String token, Integer artifactId) {
		// Returns null when the artifact is missing or not visible to the session user; otherwise
		// the DAO computes the stats.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		ArtifactAccessStatsDto result = null;
		ArtifactDto artifact = artifactManager.findById(session.getUser(), artifactId);
		if (artifact != null) {
			result = artifactDao.findAccessStatsByArtifact(artifact);
		}
		return result;
	}

	@Override
	public boolean setArtifactLock(String token, Integer artifactId, boolean lock) {
		// The three-argument form defaults to a hard lock or unlock.
		return setArtifactLock(token, artifactId, lock, true);
	}

	@Override
	public boolean setArtifactLock(String token, Integer artifactId, boolean lock, boolean hard) {
		if (log.isDebugEnabled())
			log.debug("setArtifactLock artifact-id: " + artifactId + " lock: " + lock + " hard: " + hard);

		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		boolean result = false;

		// lock selects between artifactManager.lock and artifactManager.unlock; the returned
		// boolean is whatever that manager call reports.
		if (lock) {
			result = artifactManager.lock(session.getUser(), artifactId, hard);
		} else {
			result = artifactManager.unlock(session.getUser(), artifactId, hard);
		}
		if (log.isDebugEnabled())
			log.debug("setArtifactLock result: " + result);

		return result;
	}

	@Override
	public ArtifactDto[] findArtifactComments(String token, Integer artifactId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("artifactId", artifactId);

		// Comments are looked up as artifacts under the given artifact, restricted to the single
		// type code in the list; the other arguments are fixed filters.
		List<ArtifactDto> found = artifactDao.findByScopeAndName(session.getUser(),
				null, artifactId, null, Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(13)));
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Deprecated
	@Override
	public ArtifactCommentDto createArtifactComment(String token, ArtifactCommentDto comment) {
		RemoteSession session = getSession(token);

		validateRequired("comment", comment);

		// The comment DTO is converted to an artifact and created; any exception, checked or not,
		// is rethrown unchecked, and the new id is copied back into the caller's comment.
		ArtifactDto commentArtifact = comment.toArtifact();

		try {
			artifactManager.create(session.getUser(), commentArtifact, null, getServletRequest());
		} catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}

		comment.setId(commentArtifact.getId());

		return comment;
	}

	@Deprecated
	@Override
	public void updateArtifactComment(String token, ArtifactCommentDto comment) {
		RemoteSession session = getSession(token);

		validateRequired("comment", comment);

		// A missing comment artifact makes this a silent no-op. The name changes only when the
		// filename is not blank, while description, format, MIME type and size are always
		// overwritten from the DTO, even with null values.
		ArtifactDto commentArtifact = artifactManager.findById(session.getUser(), comment.getId());
		if (commentArtifact != null) {
			try {
				commentArtifact = commentArtifact.clone();
				if (StringUtils.isNotBlank(comment.getFilename())) {
					commentArtifact.setName(comment.getFilename());
				}
				commentArtifact.setDescription(comment.getDescription());
				commentArtifact.setDescriptionFormat(comment.getDescriptionFormat());
				commentArtifact.setMimeType(comment.getMimeType());
				commentArtifact.setFileSize(comment.getDataLength());

				artifactManager.update(session.getUser(), commentArtifact, null, getServletRequest());
			} catch (Exception ex) {
				throw new CodebeamerRuntimeException(ex);
			}
		}
	}

	@Deprecated
	@Override
	public void saveArtifactCommentBlob(String token, Integer commentId, BinaryStreamDto data) {
		try {
			// Reuses updateArtifactBody with the fixed comment "saveArtifactCommentBlob" and no
			// checksum; checked exceptions are rethrown unchecked.
			updateArtifactBody(token, commentId, data, "saveArtifactCommentBlob", null);
		} catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	@Deprecated
	@Override
	public BinaryStreamDto loadArtifactCommentBlob(String token, Integer commentId) {
		// A comment blob is read as the body of the comment artifact, with the comment id used as
		// the artifact id.
		return getArtifactBody(token, commentId);
	}

	@Deprecated
	@Override
	public void deleteArtifactComment(String token, Integer commentId) {
		try {
			// Deleting a comment deletes its artifact; checked exceptions are rethrown unchecked.
			deleteArtifact(token, commentId);
		} catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	@Deprecated
	@Override
	public ArtifactCommentDto findArtifactCommentById(String token, Integer commentId) {
		ArtifactDto commentArtifact = findArtifactById(token, commentId);
		// A missing artifact gives null; otherwise the artifact is wrapped in the comment DTO.
		return commentArtifact != null ? new ArtifactCommentDto(commentArtifact) : null;
	}

	@Deprecated
	@Override
	public ArtifactCommentDto[] findArtifactCommentsByArtifactId(String token, Integer artifactId) {
		// Converts each comment artifact into the older comment DTO, keeping the order of
		// findArtifactComments.
		ArtifactDto[] commentArtifacts = findArtifactComments(token, artifactId);
		ArtifactCommentDto[] comments = new ArtifactCommentDto[commentArtifacts.length];
		for (int i = 0; i < commentArtifacts.length; i++) {
			comments[i] = new ArtifactCommentDto(commentArtifacts[i]);
		}
		return comments;

	}

	@Override
	public TrackerDto createTracker(String token, TrackerDto tracker)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("tracker", tracker);

		// The tracker DTO is created in place and returned with whatever trackerManager.create set
		// on it.
		trackerManager.create(session.getUser(), tracker, new ActionData(getServletRequest()));

		return tracker;
	}

	@Override
	public TrackerDto createTrackerFromTemplate(String token, TrackerDto tracker,
			Integer templateTrackerId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("tracker", tracker);

		validateRequiredIdentifier("templateTrackerId", templateTrackerId);

		// Records the template as a wiki link in the history text; templateTrackerId 12 gives
		// "Created as copy of [TRACKER:12] by remote API.".
		ActionData action = new ActionData("Created as copy of [TRACKER:" + templateTrackerId + "] by remote API.", DescriptionFormat.CB_WIKI, getServletRequest());
		trackerManager.create(session.getUser(), tracker, action, templateTrackerId);

		return tracker;
	}

	@Override
	public void deleteTracker(String token, Integer trackerId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);

		trackerManager.delete(session.getUser(), trackerId, new ActionData(getServletRequest()));
	}

	@Override
	public void updateTracker(String token, TrackerDto tracker)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("tracker", tracker);

		// Passes null instead of ActionData, unlike createTracker and deleteTracker.
		trackerManager.update(session.getUser(), tracker, null);
	}

	@Override
	public TrackerDto[] findAllTrackers(String token) {
		RemoteSession session = getSession(token);

		// The second argument to findByUser is fixed to false.
		List<TrackerDto> found = trackerManager.findByUser(session.getUser(), false);
		return found.toArray(new TrackerDto[found.size()]);
	}

	@Override
	public TrackerDto findTrackerById(String token, Integer trackerId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);

		return trackerManager.findById(session.getUser(), trackerId);
	}

	@Override
	public TrackerDto[] findTrackersByIds(String token, Integer[] trackerIds) {
		// A null array returns null before the token is checked, while an empty array passes the
		// token check and is then rejected by the validator.
		if (trackerIds == null) {
			return null;
		}

		RemoteSession session = getSession(token);

		validateRequiredIdentifierArray("trackerItemIds", trackerIds);

		List<TrackerDto> found = trackerManager.findById(session.getUser(), Arrays.asList(trackerIds));
		// A null list from the manager gives a null array.
		return found != null ? (TrackerDto[]) found.toArray(new TrackerDto[found.size()]) : null;
	}

	@Override
	public TrackerDto[] findTrackersByProject(String token, Integer projectId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		ProjectDto project = projectManager.findById(session.getUser(), projectId);
		// An unknown or inaccessible project gives null, not an empty array.
		if (project == null) {
			return null;
		}

		List<TrackerDto> found = trackerManager.findByProject(session.getUser(), project);
		return found != null ? found.toArray(new TrackerDto[found.size()]) : null;
	}

	@Override
	public void updateTrackerLayout(String token, TrackerLayoutDto trackerLayout)
			throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("trackerLayout", trackerLayout);

		trackerManager.updateTrackerLayout(session.getUser(), trackerLayout);
	}

	@Override
	public TrackerLayoutDto findTrackerLayout(String token, Integer trackerId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);

		return trackerManager.findTrackerLayoutByTracker(session.getUser(), trackerId);
	}

	@Override
	public TrackerLayoutDto getTrackerStatusLayout(String token, Integer trackerId, Integer statusId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);

		// statusId is not validated and may be null. A found layout is filtered by
		// TrackerItemFieldHandler for the session user with fixed arguments before it is returned.
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTrackerAndStatus(session.getUser(), trackerId, statusId);
		if(layout != null) {
			layout = TrackerItemFieldHandler.getInstance(session.getUser()).filterFields(layout, null, 1);
		}
		return layout;
	}


	@Override
	public void setTrackerChoiceOptions(String token, List choiceOptions)
			throws AccessRightsException {
		RemoteSession session = getSession(token);

		// The raw list goes to the manager unchanged; only its presence is checked here.
		validateRequired("choiceOptions", choiceOptions);

		trackerManager.setTrackerChoiceOptions(session.getUser(), choiceOptions);
	}

	@Override
	public void deleteTrackerChoiceOptions(String token, Integer trackerId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);

		TrackerDto tracker = trackerManager.findById(session.getUser(), trackerId);

		if (tracker != null) {
			// Runs only when the tracker is visible to the session user; otherwise the call does
			// nothing.
			trackerManager.deleteChoiceOptionsByTracker(session.getUser(), tracker);
		}
	}

	@Override
	public TrackerChoiceOptionDto[] findTrackerChoiceOptions(String token, Integer trackerId, Integer fieldId) {
		// The session is resolved only to validate the token; the lookup itself uses a TrackerDto
		// that holds nothing but the id.
		getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);
		// fieldId is only checked for null, so zero or negative values reach the manager.
		validateRequired("fieldId", fieldId);

		List<TrackerChoiceOptionDto> found = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(new TrackerDto(trackerId, null), fieldId);
		return found.toArray(new TrackerChoiceOptionDto[found.size()]);
	}

	@Override
	public ReferableDto[] findPossibleReferenceFieldValues(String token, Integer trackerId, Integer fieldId) throws AccessRightsException {
		// Checks, in order, that the tracker is visible, that it has a layout, that the field
		// exists, that the field is a dynamic choice and that the user may edit it. Each failure
		// throws IllegalArgumentException except the edit check, which throws
		// AccessRightsException. The possible values are then evaluated from the field's reference
		// filters.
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

		// check edit permission on this field
		if (!resolver.hasAccess(null, layout, field, 3)) {
			throw new AccessRightsException("User has no permission to edit field:" + field + ", so querying possible values is also not possible!");
		}

		// Evaluates the field's own reference filters as the session user; a null result is
		// returned as null.
		List<? extends ReferableDto> found = entityReferenceManager.evaluate(session.getUser(), field.getReferenceFilters());

		if (found != null) {
			if (found.size() > 0) {
				ReferableDto firstObject = found.get(0);
				// Only the first element decides: if it is a tracker item, every element's id is
				// used to reload full items through the manager, so filters yielding items 10 and
				// 11 return those two complete items. Otherwise the list is returned as evaluated.
				if (firstObject instanceof TrackerItemDto) {
					List<Integer> ids = PersistenceUtils.grabIds(found);
					List<TrackerItemDto> issues = trackerItemManager.findById(session.getUser(), ids);
					return (ReferableDto[])issues.toArray(new ReferableDto[issues.size()]);
				}
			}
			return (ReferableDto[]) found.toArray(new ReferableDto[found.size()]);
		}
		return null;
	}

	@Override
	public TrackerStatsDto findStatsByTrackerId(String token, Integer trackerId) {
		// Returns null unless the tracker is visible and the manager returns exactly one stats
		// entry for it.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);

		TrackerStatsDto trackerStats = null;
		TrackerDto tracker = trackerManager.findById(session.getUser(), trackerId);

		if (tracker != null) {
			List<TrackerStatsDto> statsList = trackerManager.getTrackerItemStatsByTracker(session.getUser(),
					PersistenceUtils.createSingleItemList(trackerId), false);
			if (statsList.size() == 1) {
				trackerStats = statsList.get(0);
			}
		}

		return trackerStats;
	}

	@Override
	public TrackerItemEditingContext initializeNewTrackerItem(String token, Integer trackerId, Integer parentId)
			throws IllegalArgumentException, AccessRightsException {
		// Prepares a new item for editing. The tracker must be visible and writable, and an
		// optional parent must exist; the item gets tracker, submitter and parent, then is
		// initialized with the fields of the chosen layout. The context also carries per-field
		// permissions. No create call is made in this method.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);
		UserDto user = session.getUser();

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if(tracker == null) {
			throw new IllegalArgumentException("trackerId");
		}
		if(!tracker.isWritable()) {
			String errmsg = "User " + session.getUser() + " has no permission to add items to " + tracker;
			throw new AccessRightsException(errmsg);
		}

		TrackerItemDto parentItem = null;
		// The lookup happens inside the condition: a null parentId leaves parentItem null, while
		// an id that finds nothing throws IllegalArgumentException.
		if (parentId != null && (parentItem = trackerItemManager.getTrackerItemDao().findById(user, parentId)) == null) {
			throw new IllegalArgumentException("parentId");
		}

		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setSubmitter(user);
		item.setParent(parentItem);

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		WorkflowTransitionDto transition = null;
		TrackerLayoutDto layout = null;

		// a single initial transition determines the layout to use
		List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(user, item);
		// Zero or several initial transitions fall back to the item layout with a null transition;
		// for example, two available transitions give the item layout and no transition.
		if (initialTransitions != null && initialTransitions.size() == 1) {
			transition = initialTransitions.get(0);
			layout = resolver.getTransitionLayout(trackerId, transition);
		} else {
			layout = resolver.getItemLayout(item);
		}

		trackerItemManager.initialize(user, item, layout.getFields(), transition, null);

		return new TrackerItemEditingContext(item, transition, layout, resolver.getFieldAccessPermissions(user, item, layout));
	}

	@Override
	public TrackerItemDto createTrackerItem(String token, TrackerItemDto item)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// Delegates with no comment and no attachments, so the ActionData carries only the
		// request.
		return createTrackerItem(token, item, null, null);
	}

	@Override
	public TrackerItemDto createTrackerItem(String token, TrackerItemDto item, ArtifactDto comment,
			BinaryStreamDto[] attachments) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);

		validateRequired("item", item);

		ActionData params;
		if (comment != null) {
			// The comment artifact contributes only its description and description format, which
			// become the ActionData text.
			params = new ActionData(comment.getDescription(), comment.getDescriptionFormat(), getServletRequest());
		} else {
			params = new ActionData(getServletRequest());
		}

		// Attachments are attached as data only when the array holds at least one element; an
		// empty array behaves like null.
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
		// Calls trackerItemManager.remove, whereas deleteTrackerItem below calls
		// trackerItemManager.delete; both take the same arguments.
		trackerItemManager.remove(session.getUser(), trackerItemId, new ActionData(getServletRequest()));
	}

	@Override
	public void deleteTrackerItem(String token, Integer trackerItemId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		trackerItemManager.delete(session.getUser(), trackerItemId, new ActionData(getServletRequest()));
	}

	@Override
	public WorkflowTransitionDto[] getPossibleTrackerItemTransitions(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);

		UserDto user = session.getUser();

		// The item is loaded through the DAO as the session user, and the transitions offered are
		// those the manager reports for that user and item.
		TrackerItemDto item = trackerItemManager.getTrackerItemDao().findById(user, trackerItemId);
		List<WorkflowTransitionDto> transitions = trackerItemManager.getAvailableTransitions(user, item);

		return (WorkflowTransitionDto[]) transitions.toArray(new WorkflowTransitionDto[transitions.size()]);
	}

	@Override
	public TrackerItemEditingContext initializeTrackerItemTransition(String token, Integer trackerItemId, Integer transitionId)
			throws IllegalArgumentException, AccessRightsException {
		// The transition is looked up within the item's own tracker, so an id from another tracker
		// is not found and gives IllegalArgumentException.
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

		// Cloned before initialize writes transition defaults into it, so the instance returned by
		// the DAO stays unchanged.
		item = item.clone();

		trackerItemManager.initialize(user, item, layout.getFields(), transition, null);

		return new TrackerItemEditingContext(item, transition, layout, resolver.getFieldAccessPermissions(user, item, layout));
	}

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

		// The context holds a clone, while field permissions are computed against the loaded item.
		return new TrackerItemEditingContext(item.clone(), null, layout, resolver.getFieldAccessPermissions(user, item, layout));
	}

	@Override
	public void updateTrackerItems(String token, TrackerItemDto[] items)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);
		validateRequired("items", items);
		// One ActionData is shared by every update. Items are updated in array order, and an
		// exception stops the loop, after earlier items have already been passed to update.
		ActionData actionData = new ActionData(getServletRequest());
		UserDto user = session.getUser();
		for (TrackerItemDto item : items) {
			trackerItemManager.update(user, item, actionData);
		}
	}

	@Override
	public TrackerItemDto updateTrackerItem(String token, TrackerItemDto item)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// Delegates with no comment and no attachments, mirroring createTrackerItem.
		return updateTrackerItem(token, item, null, null);
	}

	@Override
	public TrackerItemDto updateTrackerItem(String token, TrackerItemDto item, ArtifactDto comment, BinaryStreamDto[] attachments)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);

		validateRequired("item", item);

		ActionData params;
		if (comment != null) {
			// Same ActionData construction as createTrackerItem: the comment supplies text and
			// format, and a non-empty attachment array becomes its data.
			params = new ActionData(comment.getDescription(), comment.getDescriptionFormat(), getServletRequest());
		} else {
			params = new ActionData(getServletRequest());
		}

		if (attachments != null && attachments.length > 0) {
			params.setData(Arrays.asList(attachments));
		}

		trackerItemManager.update(session.getUser(), item, params);
		return item;
	}

	@Deprecated
	@Override
	public void updateTrackerItemAsModified(String token, TrackerItemDto item)
			throws IllegalArgumentException, AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("item", item);

		// Kept for older clients; passes the item to updateAsModified with request-derived
		// ActionData.
		trackerItemManager.updateAsModified(session.getUser(), item, new ActionData(getServletRequest()));
	}

	@Override
	public TrackerItemDto addUpdTrackerItemAttachments(String token, Integer trackerItemId, ArtifactDto comment,
			BinaryStreamDto[] files, AccessPermissionDto[] permissions)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Each non-null file is paired with the same comment artifact, and null files are skipped.
		// When nothing remains, a single entry with the comment and no content is sent, so files
		// [f1, null, f2] give two entries and no files give one comment-only entry. Returns the
		// updated item, or null when the manager returns no group.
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

		TrackerItemAttachmentGroup result = trackerItemManager.addAttachments(session.getUser(),
				trackerItemId, attachments, permissions != null ? Arrays.asList(permissions) : null,
				new ActionData(getServletRequest()));
		return result != null ? result.getTrackerItem() : null;
	}

	@Override
	public TrackerItemDto removeTrackerItemAttachments(String token, Integer trackerItemId, Integer[] artifactId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);

		validateRequiredIdentifierArray("artifactId", artifactId);

		// Every id in the array must be positive; the array is passed to the manager as a list.
		return trackerItemManager.removeAttachments(session.getUser(), trackerItemId, Arrays.asList(artifactId), new ActionData(getServletRequest()));
	}

	@Override
	public BinaryStreamDto getTrackerItemAttachment(String token, Integer trackerItemId, Integer artifactId)
			throws IllegalArgumentException, AccessRightsException {
		// Returns content only if the artifact is one of the item's attachments. Example: artifact
		// 99 attached to item 5 returns its content, while the same id asked under another item
		// returns null; a missing or hidden item also gives null.
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);

		validateRequiredIdentifier("artifactId", artifactId);

		BinaryStreamDto result = null;

		TrackerItemDto item = trackerItemManager.findById(session.getUser(), trackerItemId);
		if (item != null && item.getAttachments() != null) {
			for (ArtifactDto attachment : item.getAttachments()) {
				if (attachment != null) {
					if (artifactId.equals(attachment.getId())) {
						result = artifactManager.getArtifactDao().getFileContent(attachment);
						break;
					}
				}
			}
		}

		return result;
	}

	public TrackerItemDto[] findAllUserTrackerItems(String token) {
		RemoteSession session = getSession(token);

		// Lists whatever trackerItemManager.findAll returns for the session user.
		List<TrackerItemDto> found = trackerItemManager.findAll(session.getUser());
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByTrackerId(String token, Integer trackerId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerId", trackerId);

		// Wraps the single tracker id in a list and passes null as the last filter argument.
		List<TrackerItemDto> found = trackerItemManager.findByTracker(session.getUser(),
				PersistenceUtils.createSingleItemList(trackerId), null);
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByFilter(String token, Integer[] trackerIds,
			Map<Integer, Collection<String>> orFilters, Map<Integer, Collection<String>> andFilters,
			Date changedSince, int page, int pageSize) {
		// The page size is capped before the query, so pageSize 5000 fetches at most 1000 rows;
		// page is passed as given. Property-level security is applied to the page list before it
		// is copied into the array.
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("trackerIds", trackerIds);
		// the page size is capped at 1000 rows
		PaginatedDtoList<TrackerItemDto> result = trackerItemManager.findByFilters(session.getUser(),
				Arrays.asList(trackerIds), orFilters, andFilters,
				changedSince, page, Math.min(pageSize, 1000));
		trackerItemManager.applyPropertyLevelSecurity(session.getUser(), result.getList());
		return result.getList().toArray(new TrackerItemDto[result.getList().size()]);
	}

	@Override
	public TrackerItemDto findTrackerItemById(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);

		// Returns the item as found by the manager for the session user.
		return trackerItemManager.findById(session.getUser(), trackerItemId);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByIds(String token, Integer[] trackerItemIds) {
		// A null array returns null before the token is checked; an empty array is rejected after
		// the session is resolved.
		if(trackerItemIds == null) {
			return null;
		}

		RemoteSession session = getSession(token);

		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		List<TrackerItemDto> found = trackerItemManager.findById(session.getUser(), Arrays.asList(trackerItemIds));
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByTrackerIdAndUserId(String token, Integer trackerId, Integer userId) {
		// The owner must be visible to the session user, otherwise the result is null. Items are
		// searched by that owner within the single tracker, using the DAO's default member fields
		// and fixed remaining arguments.
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerId", trackerId);
		validateRequiredIdentifier("userId", userId);
		UserDto owner = userManager.findById(session.getUser(), userId);
		if (owner == null) {
			return null;
		}
		List<TrackerItemDto> found = trackerItemManager.findByOwner(session.getUser(),
				TrackerItemDao.DEFAULT_MEMBER_FIELDS, owner, false,
				null, PersistenceUtils.createSingleItemList(trackerId), null, null, null, 0);
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findTrackerItemsByVersion(String token, Integer versionId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("versionId", versionId);

		// Lists the items the manager finds for this version id as the session user.
		List<TrackerItemDto> found = trackerItemManager.findTrackerItemsByVersion(session.getUser(), versionId);
		return found.toArray(new TrackerItemDto[found.size()]);
	}

	@Override
	public TrackerItemDto[] findRelatedIssues(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);

		// Lists the items the manager reports as related to the given item for the session user.
		List<TrackerItemDto> relatedIssues = trackerItemManager.findRelatedIssues(session.getUser(), trackerItemId);

		return relatedIssues.toArray(new TrackerItemDto[relatedIssues.size()]);
	}


	@Deprecated
	@Override
	public void createTrackerItemHistoryEntry(String token, TrackerItemHistoryEntryDto historyEntry) {
		// intentionally does nothing
	}

	@Deprecated
	@Override
	public void createTrackerItemHistory(String token, TrackerItemHistoryEntryDto[] history) {
		// intentionally does nothing
	}

	@Deprecated
	@Override
	public TrackerItemHistoryEntryDto[] findTrackerItemHistory(String token, Integer trackerItemId) {
		// Always returns null and does not look at the token or the item id.
		return null;
	}

	@Override
	public TrackerItemRevisionDto[] getTrackerItemRevisionHistory(String token, Integer trackerItemId) {
		// The history map is keyed by item id and read back with the item's own id. Property-level
		// security is applied to the revisions before returning, and a missing item or missing map
		// entry gives an empty array.
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);

		List<TrackerItemRevisionDto> result = Collections.emptyList();
		TrackerItemDto item = trackerItemManager.findById(session.getUser(), trackerItemId);
		if (item != null) {
			result = (List) trackerItemManager.getRevisionHistory(session.getUser(),
					Collections.singletonList(item), null, true, true).get(item.getId());
			trackerItemManager.applyPropertyLevelSecurity(session.getUser(), (Collection) result);
		}

		return result != null ? (TrackerItemRevisionDto[]) result.toArray(new TrackerItemRevisionDto[result.size()]) :
			new TrackerItemRevisionDto[0];
	}

	@Override
	public UserTrackerItemStatsDto findUserTrackerItemStats(String token) {
		RemoteSession session = getSession(token);

		// Statistics are gathered for three user fields: submitter, assignee and supervisor.
		List<Integer> fields = Arrays.asList(
				TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID,
				TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID,
				TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		// The session user is passed both as the acting user and as the user the statistics are
		// about, with fixed values for the remaining filters.
		Map<Integer, UserItemStatsDto> statsPerField = trackerItemStatisticsDao.getUserItemStatsByField(
				session.getUser(), fields, session.getUser(), false, null, null,
				Boolean.FALSE, null, null);

		return new UserTrackerItemStatsDto(statsPerField);
	}

	@Override
	public TrackerStatsDto[] findTrackerItemStatsByTrackers(String token, Integer[] trackerIds) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifierArray("trackerIds", trackerIds);

		// The second argument is null and the tracker ids go in as a list.
		List<TrackerStatsDto> found = trackerManager.getTrackerItemStatsByTracker(session.getUser(), null,
				Arrays.asList(trackerIds), false);
		return found.toArray(new TrackerStatsDto[found.size()]);
	}

	@Deprecated
	@Override
	public TrackerItemCommentDto createTrackerItemComment(String token, TrackerItemCommentDto comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("comment", comment);

		// Kept for older clients; comments are created through the tracker item attachment
		// manager.
		return trackerItemAttachmentManager.create(session.getUser(), comment, new ActionData(getServletRequest()));
	}

	@Deprecated
	@Override
	public void deleteTrackerItemComment(String token, Integer commentId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("commentId", commentId);

		// Deleted through the same attachment manager that stores comments and attachments alike.
		trackerItemAttachmentManager.delete(session.getUser(), commentId, new ActionData(getServletRequest()));
	}

	@Deprecated
	@Override
	public void updateTrackerItemComment(String token, TrackerItemCommentDto comment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("comment", comment);

		// The comment DTO is updated as given with request-derived ActionData.
		trackerItemAttachmentManager.update(session.getUser(), comment, new ActionData(getServletRequest()));
	}

	@Deprecated
	@Override
	public TrackerItemCommentDto findTrackerItemCommentById(String token, Integer commentId) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("commentId", commentId);

		// The manager's result is cast to the comment type.
		return (TrackerItemCommentDto) trackerItemAttachmentManager.findById(session.getUser(), commentId);
	}

	@Deprecated
	@Override
	public TrackerItemCommentDto[] findTrackerItemCommentsByTrackerItemId(String token, Integer trackerItemId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);

		// Comments and attachments share one store; an entry with a null filename counts as a
		// comment. That TrackerItemAttachmentDto can be added to a list of TrackerItemCommentDto
		// means the attachment type extends the comment type.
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

	@Deprecated
	@Override
	public TrackerItemCommentDto[] findTrackerItemCommentsByTrackerItemId(String token, Integer[] trackerItemIds) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		List<TrackerItemCommentDto> comments = Collections.emptyList();
		// Entries from all items are merged in the map's iteration order; found.size() * 10 is
		// only a starting capacity and does not limit the result.
		Map<Integer, List<TrackerItemAttachmentDto>> found = trackerItemAttachmentManager.findByTrackerItems(session.getUser(), Arrays.asList(trackerItemIds));

		if (found != null && found.size() > 0) {
			comments = new ArrayList<TrackerItemCommentDto>(found.size() * 10);
			for (List<TrackerItemAttachmentDto> attachments : found.values()) {
				for(TrackerItemAttachmentDto attachment : attachments) {
					if (attachment.getFilename() == null) {
						comments.add(attachment);
					}
				}
			}
		}

		return comments.toArray(new TrackerItemCommentDto[comments.size()]);
	}

	@Deprecated
	@Override
	public TrackerItemAttachmentDto createTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Delegates with null content.
		return createTrackerItemAttachment(token, attachment, null);
	}

	@Deprecated
	@Override
	public TrackerItemAttachmentDto createTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment, BinaryStreamDto content)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("attachment", attachment);

		// The DTO is created in place and returned to the caller with whatever the manager set on
		// it.
		trackerItemAttachmentManager.create(session.getUser(), attachment, new ActionData(getServletRequest()), content);

		return attachment;
	}

	@Deprecated
	@Override
	public void updateTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Delegates with null content.
		updateTrackerItemAttachment(token, attachment, null);
	}

	@Deprecated
	@Override
	public void updateTrackerItemAttachment(String token, TrackerItemAttachmentDto attachment, BinaryStreamDto content)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("attachment", attachment);

		trackerItemAttachmentManager.update(session.getUser(), attachment, new ActionData(getServletRequest()), content);
	}

	@Deprecated
	@Override
	public void deleteTrackerItemAttachment(String token, Integer attachmentId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("attachmentId", attachmentId);

		// Removal goes through the shared attachment manager, the same one that stores comments.
		trackerItemAttachmentManager.delete(session.getUser(), attachmentId, new ActionData(getServletRequest()));
	}

	@Deprecated
	@Override
	public void saveTrackerItemAttachmentBlob(String token, Integer attachmentId, BinaryStreamDto content)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("attachmentId", attachmentId);

		validateRequired("content", content);

		// Loads the attachment and sends it back to the manager unchanged with the new content.
		TrackerItemAttachmentDto attachment = (TrackerItemAttachmentDto) trackerItemAttachmentManager.findById(session.getUser(), attachmentId);
		trackerItemAttachmentManager.update(session.getUser(), attachment, new ActionData(getServletRequest()), content);
	}

	@Deprecated
	@Override
	public BinaryStreamDto loadTrackerItemAttachmentBlob(String token, Integer attachmentId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("attachmentId", attachmentId);

		// Reads the stored content for the attachment id as the session user.
		return trackerItemAttachmentManager.getBlob(session.getUser(), attachmentId);
	}

	@Deprecated
	@Override
	public TrackerItemAttachmentDto findTrackerItemAttachmentById(String token, Integer attachmentId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("attachmentId", attachmentId);

		// Returns the manager's result for the attachment id as is.
		TrackerItemAttachmentDto attachment = trackerItemAttachmentManager.findById(session.getUser(), attachmentId);
		return attachment;
	}

	@Deprecated
	@Override
	public TrackerItemAttachmentDto[] findTrackerItemAttachmentsByTrackerItemId(String token, Integer trackerItemId)
			throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("trackerItemId", trackerItemId);
		// The inverse of the comment filter: entries with a null filename are removed in place.
		// Iterator.remove is used because removing inside a for-each loop would throw
		// ConcurrentModificationException.
		List<TrackerItemAttachmentDto> found = trackerItemAttachmentManager.findByTrackerItem(session.getUser(), trackerItemId);
		for(Iterator<TrackerItemAttachmentDto> it = found.iterator(); it.hasNext(); ) {
			if(it.next().getFilename() == null) {
				it.remove();
			}
		}
		return found.toArray(new TrackerItemAttachmentDto[found.size()]);
	}

	@Deprecated
	@Override
	public TrackerItemAttachmentDto[] findTrackerItemAttachmentsByTrackerItemId(String token, Integer[] trackerItemIds) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		List<TrackerItemAttachmentDto> result = Collections.emptyList();
		Map<Integer, List<TrackerItemAttachmentDto>> found = trackerItemAttachmentManager.findByTrackerItems(session.getUser(), Arrays.asList(trackerItemIds));

		if (found != null && found.size() > 0) {
			// Keeps only entries with a filename; found.size() * 4 is only a starting capacity.
			result = new ArrayList<TrackerItemAttachmentDto>(found.size() * 4);
			for (List<TrackerItemAttachmentDto> attachments : found.values()) {
				for (TrackerItemAttachmentDto attachment : attachments) {
					if (attachment.getFilename() != null) {	// don't return comments
						result.add(attachment);
					}
				}
			}
		}

		return result.toArray(new TrackerItemAttachmentDto[result.size()]);
	}

	@Override
	public ScmPullRequestDto createPullRequest(String token, ScmPullRequestDto pullRequest)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);

		validateRequired("pullRequest", pullRequest);

		// The DTO is created in place and returned with whatever the manager set on it.
		scmPullRequestManager.create(session.getUser(), pullRequest, new ActionData(getServletRequest()));
		return pullRequest;
	}

	@Override
	public void updatePullRequest(String token, ScmPullRequestDto pullRequest)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);

		validateRequired("pullRequest", pullRequest);

		// Updates the DTO as given with request-derived ActionData.
		scmPullRequestManager.update(session.getUser(), pullRequest, new ActionData(getServletRequest()));
	}

	@Override
	public ScmPullRequestDto findPullRequestById(String token, Integer pullRequestId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("pullRequestId", pullRequestId);

		// Returns the manager's result for the id as the session user.
		return scmPullRequestManager.findPullRequestById(session.getUser(), pullRequestId);
	}

	@Override
	public ScmPullRequestDto findPendingPullRequestByEndPoints(String token, Integer sourceScmRepositoryId,
			String sourceBranch, Integer targetScmRepositoryId, String targetBranch) {
		RemoteSession session = getSession(token);

		// Both repository ids must be positive and both branch names non-empty before the pending
		// request is looked up.
		validateRequiredIdentifier("sourceScmRepositoryId", sourceScmRepositoryId);
		validateRequiredNonEmptyString("sourceBranch", sourceBranch);
		validateRequiredIdentifier("targetScmRepositoryId", targetScmRepositoryId);
		validateRequiredNonEmptyString("targetBranch", targetBranch);

		return scmPullRequestManager.findPendingPullRequestByEndPoints(session.getUser(), sourceScmRepositoryId,
				sourceBranch, targetScmRepositoryId, targetBranch);
	}

	@Override
	public ScmPullRequestDto[] findPullRequestsByUser(String token, Integer userId,
			Set<ScmPullRequestManager.ScmPullRequestFilter> filters) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("userId", userId);
		validateRequired("filters", filters);

		// The subject user must be visible to the session user, otherwise
		// IllegalArgumentException; filters must not be null but may be an empty set.
		UserDto subject = userManager.findById(session.getUser(), userId);
		if (subject == null) {
			throw new IllegalArgumentException("userId");
		}

		List<ScmPullRequestDto> found = scmPullRequestManager.findPullRequestsByUser(session.getUser(),
				subject, filters);
		return found.toArray(new ScmPullRequestDto[found.size()]);
	}

	@Override
	public ScmPullRequestDto[] findPullRequestsByProject(String token, Integer[] projectIds,
			Set<ScmPullRequestManager.ScmPullRequestFilter> filters) {
		RemoteSession session = getSession(token);

		// The id array is validated before the list conversion, so the manager receives the ids as
		// a list.
		validateRequiredIdentifierArray("projectIds", projectIds);
		validateRequired("filters", filters);

		List<Integer> projectIdList = projectIds != null ? Arrays.asList(projectIds) : Collections.<Integer>emptyList();

		List<ScmPullRequestDto> found = scmPullRequestManager.findPullRequestsByProject(session.getUser(),
				projectIdList, filters);
		return found.toArray(new ScmPullRequestDto[found.size()]);
	}

	@Override
	public ScmPullRequestDto[] findPullRequestsByRepository(String token, Integer[] repositoryIds,
			Set<ScmPullRequestManager.ScmPullRequestFilter> filters) {
		RemoteSession session = getSession(token);

		// Same pattern as findPullRequestsByProject, filtering by repository ids instead.
		validateRequiredIdentifierArray("repositoryIds", repositoryIds);
		validateRequired("filters", filters);

		List<Integer> repositoryIdList = repositoryIds != null ? Arrays.asList(repositoryIds) : Collections.<Integer>emptyList();

		List<ScmPullRequestDto> found = scmPullRequestManager.findPullRequestsByRepository(session.getUser(),
				repositoryIdList, filters);
		return found.toArray(new ScmPullRequestDto[found.size()]);
	}

	@Override
	public String[] findConflictsByPullRequest(String token, Integer pullRequestId) throws ScmException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("pullRequestId", pullRequestId);

		// The pull request must be visible to the session user; conflicting files are the keys of
		// the map the repository manager returns, and only their paths are sent back, in key-set
		// iteration order.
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

	@Override
	public boolean mergePullRequest(String token, Integer pullRequestId,
			String comment) throws IllegalArgumentException, ScmException, AccessRightsException,
			ChangeVetoedException, TimeoutException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("pullRequestId", pullRequestId);

		// comment is not validated and may be null; the boolean is whatever the manager reports
		// for the merge.
		boolean successfullyMerged = scmPullRequestManager.mergePullRequest(session.getUser(), pullRequestId, comment);
		return successfullyMerged;
	}

	@Override
	public void revokePullRequest(String token, Integer pullRequestId,
			String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,
			TimeoutException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("pullRequestId", pullRequestId);

		// Only the id is validated; the comment goes to the manager as given.
		scmPullRequestManager.revokePullRequest(session.getUser(), pullRequestId, comment);
	}

	@Override
	public void rejectPullRequest(String token, Integer pullRequestId,
			String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,
			TimeoutException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("pullRequestId", pullRequestId);

		// Only the id is validated; the comment goes to the manager as given.
		scmPullRequestManager.rejectPullRequest(session.getUser(), pullRequestId, comment);
	}

	@Override
	public TrackerDto findPullRequestTrackerByProject(String token, Integer projectId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		// Returns the tracker the manager designates for pull requests in the project.
		return scmPullRequestManager.findPullRequestTrackerByProject(session.getUser(), projectId);
	}

	@Override
	public UserDto[] findPotentialIntegratorsByRepository(String token, Integer scmRepositoryId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("scmRepositoryId", scmRepositoryId);

		// Integrators come back as a Set, so array order follows that set's iteration order.
		Set<UserDto> integrators = scmRepositoryManager.findIntegratorsByRepository(session.getUser(),
				scmRepositoryId);
		return integrators.toArray(new UserDto[integrators.size()]);
	}

	@Override
	public TrackerItemCommentDto createPullRequestComment(String token, TrackerItemCommentDto pullRequestComment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Pull request comments go through the tracker item comment methods, so the same token
		// check and validation apply.
		return createTrackerItemComment(token, pullRequestComment);
	}

	@Override
	public void deletePullRequestComment(String token, Integer pullRequestCommentId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// The pull request comment id is deleted as a tracker item comment.
		deleteTrackerItemComment(token, pullRequestCommentId);
	}

	@Override
	public void updatePullRequestComment(String token, TrackerItemCommentDto pullRequestComment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Updates through updateTrackerItemComment.
		updateTrackerItemComment(token, pullRequestComment);
	}

	@Override
	public TrackerItemCommentDto findPullRequestCommentById(String token, Integer pullRequestCommentId)
			throws AccessRightsException {
		// Looks up through findTrackerItemCommentById.
		return findTrackerItemCommentById(token, pullRequestCommentId);
	}

	@Override
	public TrackerItemCommentDto[] findPullRequestCommentsByPullRequest(String token, Integer pullRequestId)
			throws AccessRightsException {
		// The pull request id is used as a tracker item id, and only entries with a null filename
		// come back.
		return findTrackerItemCommentsByTrackerItemId(token, pullRequestId);
	}

	@Override
	public AssociationDto createAssociation(String token, AssociationDto association) throws ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("association", association);

		// The association DTO is created in place and returned with whatever the manager set on
		// it.
		associationManager.create(session.getUser(), association, new ActionData(getServletRequest()));
		return association;
	}

	@Override
	public void updateAssociation(String token, AssociationDto association) throws ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("association", association);

		// Updates the association as given with request-derived ActionData.
		associationManager.update(session.getUser(), association, new ActionData(getServletRequest()));
	}

	@Override
	public void deleteAssociation(String token, Integer associationId) throws ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("associationId", associationId);

		// Deletes by id with request-derived ActionData.
		associationManager.delete(session.getUser(), associationId, new ActionData(getServletRequest()));
	}

	@Override
	public AssociationDto[] findAllAssociations(String token) {
		RemoteSession session = getSession(token);

		// Lists every association the manager returns for the session user.
		List<AssociationDto<?,?>> found = associationManager.findAll(session.getUser());
		return found.toArray(new AssociationDto[found.size()]);
	}

	@Override
	public AssociationDto findAssociationById(String token, Integer associationId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("associationId", associationId);

		return associationManager.findById(session.getUser(), associationId);
	}

	@Override
	public AssociationDto[] findAssociationsByEntity(String token, Integer entityTypeId,
			Integer entityId, boolean bidirectional) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);

		// bidirectional is passed through unchanged to the manager.
		List<AssociationDto<?,?>> found = associationManager.findByEntity(session.getUser(),
				entityTypeId, entityId, bidirectional);
		return found.toArray(new AssociationDto[found.size()]);
	}

	@Deprecated
	@Override
	public BuildDto createBuild(String token, BuildDto build) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("build", build);
		// The build manager takes the DTO first, then the request, then the user, unlike the other
		// managers here.
		buildManager.create(build, getServletRequest(), session.getUser());
		return build;
	}

	@Deprecated
	@Override
	public void deleteBuild(String token, Integer buildId) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("buildId", buildId);

		// A build that is missing or not visible returns silently.
		BuildDto build = buildManager.findById(session.getUser(), buildId);
		if (build == null) {
			return;
		}
		buildManager.delete(build, getServletRequest(), session.getUser());
	}

	@Deprecated
	@Override
	public void updateBuild(String token, BuildDto build) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("build", build);
		// Passes the DTO, the request and the user in the build manager's argument order.
		buildManager.update(build, getServletRequest(), session.getUser());
	}

	@Deprecated
	@Override
	public BuildDto findBuildById(String token, Integer buildId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("buildId", buildId);

		// Returns the manager's result for the id as the session user.
		return buildManager.findById(session.getUser(), buildId);
	}

	@Deprecated
	@Override
	public BuildDto[] findBuildsByRepositoryId(String token, Integer repositoryId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("repositoryId", repositoryId);
		// Reads directly from the build DAO.
		List<BuildDto> found = buildDao.findByRepositoryId(session.getUser(), repositoryId);
		return found.toArray(new BuildDto[found.size()]);
	}

	@Deprecated
	@Override
	public BuildDto[] findBuildsByProjectId(String token, Integer projectId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);
		// A single project id is wrapped in a list for the DAO.
		List<BuildDto> found = buildDao.findByProjects(session.getUser(),  Collections.singletonList(projectId));
		return found.toArray(new BuildDto[found.size()]);
	}

	@Deprecated
	@Override
	public BuildLogDto[] findBuildLogsByBuildId(String token, Integer buildId, long startTime) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("buildId", buildId);

		// startTime is passed through unchanged.
		List<BuildLogDto> found = buildManager.findBuildLogsByBuild(session.getUser(), buildId, startTime);
		return found.toArray(new BuildLogDto[found.size()]);
	}

	@Deprecated
	@Override
	public BuildStatsDto findBuildStatsByBuildId(String token, Integer buildId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("buildId", buildId);
		// Reads the stats directly from the build DAO.
		return buildDao.findStatsByBuildId(session.getUser(), buildId);
	}

	@Deprecated
	@Override
	public BuildStatsDto findBuildStatsByRepositoryId(String token, Integer repositoryId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("repositoryId", repositoryId);
		// The last DAO argument is null.
		return buildDao.findStatsByRepositoryId(session.getUser(), repositoryId, null);
	}

	@Deprecated
	@Override
	public BuildStatsDto findBuildStatsByProjectId(String token, Integer projectId) {
		validateRequiredIdentifier("projectId", projectId);
		return null;
	}

	@Deprecated
	@Override
	public BuildLogDto executeBuildById(String token, Integer buildId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("buildId", buildId);
		// Runs the build through executeSyncBuild and returns the log it produces, with null for
		// the last two arguments.
		return buildManager.executeSyncBuild(session.getUser(), buildId, getServletRequest(), null, null);
	}

	/**
	 * A repository with a non-empty config map is replaced by a ReadOnlyScmRepositoryDto wrapper;
	 * one with a null or empty config is returned unchanged, as is null. The repository find
	 * methods below pass every result through here.
	 */
	protected ScmRepositoryDto filter(ScmRepositoryDto repository) {
		if (repository != null) {
			Map<String,String> config = repository.getConfig();
			if (config != null && config.size() > 0) {
				// always give the repository info only
				repository = new ReadOnlyScmRepositoryDto(repository, false);
			}
		}
		return repository;
	}

	@Override
	public ScmRepositoryDto[] findRepositoriesById(String token, Integer[] repositoryIds) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifierArray("repositoryIds", repositoryIds);

		List<Integer> repositoryIds_ = Collections.<Integer>emptyList();
		if (repositoryIds != null && repositoryIds.length > 0) {
			repositoryIds_ = Arrays.asList(repositoryIds);
		}

		List<ScmRepositoryDto> found = scmRepositoryManager.findById(session.getUser(), repositoryIds_);
		if (found != null && found.size() > 0) {
			// ListIterator.set replaces each element in place, keeping the manager's order.
			for (ListIterator<ScmRepositoryDto> it=found.listIterator(); it.hasNext();) {
				it.set(filter(it.next()));
			}
		}
		return found.toArray(new ScmRepositoryDto[found.size()]);
	}

	@Override
	public ScmRepositoryDto[] findRepositoriesByProject(String token, Integer projectId, String scmType) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("projectId", projectId);

		List<ScmRepositoryDto> found;
		// A blank scmType returns every repository of the project; otherwise only those of that
		// type.
		if (StringUtils.isNotBlank(scmType)) {
			found = scmRepositoryManager.findByProjectAndType(session.getUser(), projectId, scmType);
		} else {
			found = scmRepositoryManager.findByProject(session.getUser(), projectId);
		}
		if (found != null && found.size() > 0) {
			for (ListIterator<ScmRepositoryDto> it=found.listIterator(); it.hasNext();) {
				it.set(filter(it.next()));
			}
		}
		return found.toArray(new ScmRepositoryDto[found.size()]);
	}

	@Override
	public ScmRepositoryDto findRepositoryByProjectAndName(String token, Integer projectId, String name) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);
		validateRequiredNonEmptyString("name", name);

		ScmRepositoryDto found = scmRepositoryManager.findByProjectAndName(session.getUser(),
				projectId, name);
		// A single repository passes through filter like the list results do.
		return filter(found);
	}

	@Override
	public ScmRepositoryDto findRepositoryByTypeAndName(String token, String type, String name) {
		RemoteSession session = getSession(token);

		validateRequiredNonEmptyString("type", type);
		validateRequiredNonEmptyString("name", name);

		ScmRepositoryDto found = scmRepositoryManager.findByTypeAndName(session.getUser(),
				type, name);
		// Both the type and the name must be non-empty.
		return filter(found);
	}

	@Deprecated
	@Override
	public SourceFileDto findSourceFileById(String token, Integer sourceFileId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("sourceFileId", sourceFileId);

		// Reads directly from the source file DAO.
		return sourceFileDao.findById(session.getUser(), sourceFileId);
	}

	@Deprecated
	@Override
	public SourceFileDto findSourceFileByRepositoryAndPath(String token, Integer repositoryId, String path) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("repositoryId", repositoryId);
		validateRequiredNonEmptyString("path", path);

		// The path must be non-empty.
		return sourceFileDao.findByRepositoryIdAndPath(session.getUser(), repositoryId, path);
	}

	@Deprecated
	@Override
	public SourceFileDto[] findSourceFilesByRepository(String token, Integer repositoryId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("repositoryId", repositoryId);

		// Lists the DAO's source files for the repository.
		List<SourceFileDto> found = sourceFileDao.findByRepositoryId(session.getUser(), repositoryId);
		return found.toArray(new SourceFileDto[found.size()]);
	}

	@Deprecated
	@Override
	public SourceFileDto[] findSourceFilesByRepositoriesAndFileNamePattern(
			String token, Integer[] repositoryIds, String likePattern) {
		RemoteSession session = getSession(token);

		validateRequiredNonEmptyString("likePattern", likePattern);

		// A null repository array becomes an empty list, and the pattern must be non-empty.
		List<Integer> repositoryIdList = repositoryIds != null ? Arrays.asList(repositoryIds) : Collections.<Integer>emptyList();

		List<SourceFileDto> sourceFiles = sourceFileDao.findByRepositoryIdsAndFileNameLike(session.getUser(), repositoryIdList, likePattern);
		return sourceFiles.toArray(new SourceFileDto[sourceFiles.size()]);
	}

	@Override
	public ScmChangeSetDto[] findCommitsByTrackerItem(String token, Integer trackerItemId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("trackerItemId", trackerItemId);

		// The item must be visible to the session user, otherwise null; the commits are then read
		// from the change set DAO with zero for both numeric arguments.
		TrackerItemDto trackerItem = trackerItemManager.findById(session.getUser(), trackerItemId);
		if (trackerItem == null) {
			return null;
		}

		List<ScmChangeSetDto> found = scmChangeSetDao.findByTrackerItem(session.getUser(), trackerItemId, 0, 0);
		return found.toArray(new ScmChangeSetDto[found.size()]);
	}

	@Override
	public ScmChangeSetDto[] findCommitsByTrackerItems(String token, Integer[] trackerItemIds) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifierArray("trackerItemIds", trackerItemIds);

		// Only visible items reach the DAO, since it receives the DTOs the manager returned; null
		// comes back when none of the ids is visible.
		List<TrackerItemDto> trackerItems = trackerItemManager.findById(session.getUser(), Arrays.asList(trackerItemIds));
		if (trackerItems == null || trackerItems.isEmpty()) {
			return null;
		}

		List<ScmChangeSetDto> found = scmChangeSetDao.findByTrackerItems(session.getUser(), trackerItems, 0, 0);
		return found.toArray(new ScmChangeSetDto[found.size()]);
	}

	@Override
	public ForumDto createForum(String token, ForumDto forum)
			throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("forum", forum);

		// The forum DTO is created in place and returned with whatever the manager set on it.
		forumManager.create(session.getUser(), forum, new ActionData(getServletRequest()));

		return forum;
	}

	@Override
	public ForumDto createForumFromTemplate(String token, ForumDto forum, Integer templateForumId)
			throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("forum", forum);

		validateRequiredIdentifier("templateForumId", templateForumId);

		// templateForumId 8 gives the history text "Created as copy of [FORUM:8] by remote API.".
		ActionData action = new ActionData("Created as copy of [FORUM:" + templateForumId + "] by remote API.", DescriptionFormat.CB_WIKI, getServletRequest());
		forumManager.create(session.getUser(), forum, action, templateForumId);

		return forum;
	}

	@Override
	public void deleteForum(String token, Integer forumId)
			throws AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("forumId", forumId);

		// Deletes by id with request-derived ActionData.
		forumManager.delete(session.getUser(), forumId, new ActionData(getServletRequest()));
	}

	@Override
	public ForumDto findForumById(String token, Integer forumId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("forumId", forumId);

		// Returns the manager's result for the id as the session user.
		return forumManager.findById(session.getUser(), forumId);
	}

	@Override
	public ForumDto[] findForumsByProject(String token, Integer projectId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		ProjectDto project = projectManager.findById(session.getUser(), projectId);
		if (project == null) {
			return null;
		}

		// Two steps: the forum ids the user may see in the project, then the forums loaded by
		// those ids without a user argument. An unknown project gives null.
		List<Integer> forumIds = forumManager.findForumIdsByUserAndProject(session.getUser(), project);
		List<ForumDto> found = forumManager.findById(forumIds);
		return found.toArray(new ForumDto[found.size()]);
	}

	@Override
	public ForumStatsDto findStatsByForumId(String token, Integer forumId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("forumId", forumId);

		ForumStatsDto forumStats = null;
		// Returns null unless the forum is visible and exactly one stats entry comes back for it.
		ForumDto forum = forumManager.findById(session.getUser(), forumId);

		if (forum != null) {
			List<ForumStatsDto> statsList = forumManager.getForumStatsByProjectAndForum(session.getUser(),
					forum.getProject(), PersistenceUtils.createSingleItemList(forumId));
			if (statsList.size() == 1) {
				forumStats = statsList.get(0);
			}
		}

		return forumStats;
	}

	@Override
	public ForumPostDto createForumPost(String token, ForumPostDto post)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Delegates with no attachment.
		return createForumPostWithAttachment(token, post, null);
	}

	@Override
	public ForumPostDto createForumPostWithAttachment(String token, ForumPostDto post, BinaryStreamDto attachment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("post", post);

		// The attachment may be null; the post is created in place and returned.
		forumPostManager.create(session.getUser(), post, new ActionData(getServletRequest()), attachment);

		return post;
	}

	@Override
	public void updateForumPost(String token, ForumPostDto post)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		// Delegates with no attachment.
		updateForumPostWithAttachment(token, post, null);
	}

	@Override
	public void updateForumPostWithAttachment(String token, ForumPostDto post, BinaryStreamDto attachment)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("post", post);

		// The attachment may be null.
		forumPostManager.update(session.getUser(), post, new ActionData(getServletRequest()), attachment);
	}

	@Override
	public void deleteForumPost(String token, Integer postId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("postId", postId);

		// Deletes by id with request-derived ActionData.
		forumPostManager.delete(session.getUser(), postId, new ActionData(getServletRequest()));
	}

	@Override
	public ForumPostDto findForumPostById(String token, Integer postId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("postId", postId);

		// Returns the manager's result for the id as the session user.
		return forumPostManager.findById(session.getUser(), postId);
	}

	@Override
	public ForumPostDto[] findForumPostsByForum(String token, Integer forumId, int maxCount) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("forumId", forumId);

		// maxCount is passed to the manager unchanged.
		List<ForumPostDto> found = forumPostManager.findRecentlyPostedByForum(session.getUser(),
				PersistenceUtils.createSingleItemList(forumId), null, maxCount);
		return found.toArray(new ForumPostDto[found.size()]);
	}

	@Deprecated
	@Override
	public void saveForumPostBlob(String token, Integer forumPostId, BinaryStreamDto binaryStreamDto) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("forumPostId", forumPostId);

		validateRequired("binaryStreamDto", binaryStreamDto);

		// A missing post is skipped silently; otherwise a clone is sent with the new blob, and
		// checked exceptions are rethrown unchecked.
		ForumPostDto forumPost = forumPostManager.findById(session.getUser(), forumPostId);
		if (forumPost != null) {
			try {
				forumPostManager.update(session.getUser(), (ForumPostDto) forumPost.clone(),
						new ActionData(getServletRequest()), binaryStreamDto);
			} catch (Exception ex) {
				throw new CodebeamerRuntimeException(ex);
			}
		}
	}

	@Override
	public BinaryStreamDto loadForumPostBlob(String token, Integer forumPostId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("forumPostId", forumPostId);

		// Reads the post's attachment as the session user.
		return forumPostManager.getAttachment(session.getUser(), forumPostId);
	}

	@Override
	public ArtifactDto[] findReportsByProject(String token, Integer projectId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		// Reports are found as project artifacts restricted to the single type code passed.
		List<ArtifactDto> found = artifactManager.findByProjectAndType(session.getUser(), projectId, Integer.valueOf(5));
		return found.toArray(new ArtifactDto[found.size()]);
	}

	@Override
	public TrackerItemDto[][] executeReport(String token, Integer reportId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("reportId", reportId);

		TrackerReportResult result = reportManager.executeReport(session.getUser(), reportId);
		// The report result is returned as a two-dimensional array of items.
		return result.toArray();
	}

	@Override
	public byte[] executeAndDownloadReport(String token, Integer reportId, int format,
			boolean exportComments, boolean exportDescriptions,
			String recordSeparator, String fieldSeparator) throws ObjectNotExistsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("reportId", reportId);


		// Comments and descriptions are always set as options; separators are added only for
		// format 4.
		Map<String, Object> options = new HashMap<String, Object>(8);
		options.put("option_comments", new Boolean(exportComments));
		options.put("option_descriptions", new Boolean(exportDescriptions));

		// separators only apply to format 4
		if (format == 4) {
			// Null separators fall back to "\r" between records and "\t" between fields; any
			// format other than 4 sends neither key.
			options.put("record_separator", (recordSeparator != null) ? recordSeparator : "\r");
			options.put("field_separator", (fieldSeparator != null) ? fieldSeparator : "\t");
		}

		byte[] result = reportManager.executeAndDownloadReport(session.getUser(),
				getServletRequest(), reportId, format, options);
		return result;
	}

	@Override
	public WikiPageDto createWikiPage(String token, WikiPageDto wikiPage, String content, String comment, String commentFormat)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Delegates with rewriteLinks set to true.
		return createWikiPage(token, wikiPage, content, comment, commentFormat, true);
	}

	@Override
	public WikiPageDto createWikiPage(String token, WikiPageDto wikiPage, String content, String comment,
			String commentFormat, boolean rewriteLinks)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// content must be non-empty, and the comment is set only when not blank; commentFormat is
		// not read.
		RemoteSession session = getSession(token);
		HttpServletRequest request = getServletRequest();

		validateRequired("wikiPage", wikiPage);
		validateRequiredNonEmptyString("content", content);

		if (StringUtils.isNotBlank(comment)) {
			wikiPage.setComment(comment);
		}

		// whether interwiki link aliases get rewritten
		request.setAttribute("rewriteInterwikiLinks", rewriteLinks);
		// rewriteLinks reaches the manager only as a request attribute, so it has to be set before
		// create is called.
		wikiPageManager.create(session.getUser(), wikiPage, content, request);

		return wikiPage;
	}

	@Override
	public void deleteWikiPage(String token, Integer wikiPageId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("wikiPageId", wikiPageId);

		// The request is passed to the manager directly.
		wikiPageManager.delete(session.getUser(), wikiPageId, getServletRequest());
	}

	@Override
	public void updateWikiPage(String token, WikiPageDto wikiPage)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequired("wikiPage", wikiPage);

		// Updates with null content, passing the request directly.
		wikiPageManager.update(session.getUser(), wikiPage, null, getServletRequest());
	}

	@Override
	public void uploadWikiPage(String token, Integer wikiPageId, String content, String comment, String commentFormat)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Delegates with rewriteLinks set to true.
		uploadWikiPage(token, wikiPageId, content, comment, commentFormat, true);
	}

	@Override
	public void uploadWikiPage(String token, Integer wikiPageId, String content,
			String comment, String commentFormat, boolean rewriteLinks)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("wikiPageId", wikiPageId);

		validateRequiredNonEmptyString("content", content);

		validateRequired("comment", comment);

		// A missing page is a silent no-op. The comment must be present but may be empty; the
		// clone carries it into the update, together with the rewrite flag set on the request.
		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		if (wikiPage != null) {
			wikiPage = (WikiPageDto) wikiPage.clone();
			wikiPage.setComment(comment);
			HttpServletRequest request = getServletRequest();
			// whether interwiki link aliases get rewritten
			request.setAttribute("rewriteInterwikiLinks", rewriteLinks);
			wikiPageManager.update(session.getUser(), wikiPage, content, request);
		}
	}

	@Override
	public void uploadWikiPageInExternalFormat(String token, Integer wikiPageId, byte[] content,
			String comment, String commentFormat, String checksum)
			throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		// The license check comes before the token check, so without the "editInWord" feature the
		// call returns silently whatever token was sent.
		boolean hasEditInWordLicense = licenseCode.isEnabled("editInWord");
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

		// checksum is optional
		validateChecksum("checksum", content, checksum);

		// A missing page is a silent no-op. Otherwise the current markup is downloaded and handed
		// to the converter together with the uploaded document, and the resulting markup replaces
		// the page content on a clone that carries the comment.
		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		if (wikiPage != null) {
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(getServletRequest(), wikiPage.getProject(), wikiPage, session.getUser());

			String oldWikiMarkup = wikiPageManager.download(session.getUser(), wikiPage, ArtifactManager.SILENTLY);
			String wikiMarkup = officeFormatsConverter.convertDocumentToWiki(new ByteArrayInputStream(content), wikiContext, oldWikiMarkup);

			wikiPage = (WikiPageDto) wikiPage.clone();
			wikiPage.setComment(comment);

			wikiPageManager.update(session.getUser(), wikiPage, wikiMarkup, getServletRequest());
		}

	}

	@Override
	public String downloadWikiPage(String token, Integer wikiPageId, boolean render) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("wikiPageId", wikiPageId);

		WikiPageDto wikiPage = wikiPageManager.findById(session.getUser(), wikiPageId);
		// The page is downloaded as wiki markup; with render true the markup is transformed to
		// HTML in wiki format for the page and user.
		String pageContent = wikiPageManager.download(session.getUser(), wikiPage, new ActionData(getServletRequest()));
		if (render) {
			pageContent = wikiMarkupProcessor.transformToHtml(getServletRequest(), pageContent, DescriptionFormat.CB_WIKI, true, wikiPage, session.getUser());
		}
		return pageContent;
	}

	@Override
	public byte[] downloadWikiPageInExternalFormat(String token, Integer wikiPageId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("wikiPageId", wikiPageId);

		UserDto user = session.getUser();
		// A missing page throws IllegalArgumentException naming the user; otherwise the markup is
		// converted to RTF in the page's wiki context.
		WikiPageDto wikiPage = wikiPageManager.findById(user, wikiPageId);
		if (wikiPage == null) {
			throw new IllegalArgumentException(user + " has no access to wiki-page: " + wikiPageId);
		}

		HttpServletRequest request = getServletRequest();
		String pageContent = wikiPageManager.download(user, wikiPage, new ActionData(request));
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);
		byte[] rtf = wikiToRtfConverter.wikiMarkupToRtf(pageContent, wikiContext);

		return rtf;
	}

	@Override
	public WikiPageDto findWikiPageById(String token, Integer wikiPageId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("wikiPageId", wikiPageId);

		// Returns the manager's result for the id as the session user.
		return wikiPageManager.findById(session.getUser(), wikiPageId);
	}

	@Override
	public WikiPageDto findWikiPageByProjectAndName(String token, Integer projectId, String name) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		validateRequiredNonEmptyString("name", name);

		// The name must be non-empty.
		return wikiPageManager.findByProjectAndName(session.getUser(), projectId, name);
	}

	@Override
	public WikiPageDto[] findTopWikiPagesByProject(String token, Integer projectId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("projectId", projectId);

		// The raw list is cast to WikiPageDto only through the array type.
		List found = wikiPageManager.findTopByProject(session.getUser(), projectId);
		return (WikiPageDto[]) found.toArray(new WikiPageDto[found.size()]);
	}

	@Override
	public WikiPageDto[] findWikiPagesByParentWikiPage(String token, Integer parentWikiPageId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("parentWikiPageId", parentWikiPageId);

		// Lists the child pages the manager returns for the parent id.
		List<WikiPageDto> found = wikiPageManager.findByParent(session.getUser(), parentWikiPageId);
		return found.toArray(new WikiPageDto[found.size()]);
	}

	@Override
	public WikiPageDto[] findWikiPageRevisions(String token, Integer wikiPageId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("wikiPageId", wikiPageId);

		// The revision history is read as artifacts and narrowed to wiki pages; the array is sized
		// from the original list.
		PaginatedDtoList<ArtifactDto> found = artifactDao.getRevisionHistory(session.getUser(), wikiPageId, null);
		return WikiPageManager.narrow(found.getList()).toArray(new WikiPageDto[found.getList().size()]);
	}

	@Deprecated
	@Override
	public ArtifactHistoryEntryDto[] findWikiPageHistory(String token, Integer wikiPageId) {
		// Reuses findArtifactHistory, since wiki page revisions are read from the artifact DAO as
		// well.
		return findArtifactHistory(token, wikiPageId);
	}

	@Override
	public String renderContent(String token, String wikiMarkupText) {
		RemoteSession session = getSession(token);

		// Renders with no project context, as the session user.
		String html = wikiMarkupProcessor.transformToHtml(getServletRequest(), wikiMarkupText, DescriptionFormat.CB_WIKI.toString(), true, (ProjectDto)null, session.getUser());
		return html;
	}

	@Deprecated
	@Override
	public WikiPageCommentDto createWikiPageComment(String token, WikiPageCommentDto comment) {
		// Creates the comment through createArtifactComment, which fills in the id of the caller's
		// DTO.
		createArtifactComment(token, comment);
		return comment;
	}

	@Deprecated
	@Override
	public void deleteWikiPageComment(String token, Integer commentId) {
		// Deletes through deleteArtifactComment, which removes the comment artifact.
		deleteArtifactComment(token, commentId);
	}

	@Deprecated
	@Override
	public void updateWikiPageComment(String token, WikiPageCommentDto comment) {
		// Updates through updateArtifactComment.
		updateArtifactComment(token, comment);
	}

	@Deprecated
	@Override
	public WikiPageCommentDto findWikiPageCommentById(String token, Integer commentId) {
		// A missing artifact gives null; otherwise it is wrapped in a WikiPageCommentDto.
		ArtifactDto commentArtifact = findArtifactById(token, commentId);
		return commentArtifact != null ? new WikiPageCommentDto(commentArtifact) : null;
	}

	@Deprecated
	@Override
	public WikiPageCommentDto[] findWikiPageCommentsByWikiPageId(String token, Integer wikiPageId) {
		// Converts each comment artifact into a wiki page comment DTO, keeping the order of
		// findArtifactComments.
		ArtifactDto[] commentArtifacts = findArtifactComments(token, wikiPageId);
		WikiPageCommentDto[] comments = new WikiPageCommentDto[commentArtifacts.length];
		for (int i = 0; i < commentArtifacts.length; i++) {
			comments[i] = new WikiPageCommentDto(commentArtifacts[i]);
		}
		return comments;

	}

	@Override
	public LabelDto createLabel(String token, LabelDto label) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("label", label);

		// The label DTO is created in place and returned to the caller.
		entityLabelManager.createLabel(session.getUser(), label);
		return label;
	}

	@Override
	public void deleteLabel(String token, Integer labelId) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("labelId", labelId);

		// Deletes by id as the session user.
		entityLabelManager.deleteLabel(session.getUser(), labelId);
	}

	@Override
	public void updateLabel(String token, LabelDto label) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("label", label);

		// Updates the label as given.
		entityLabelManager.updateLabel(session.getUser(), label);
	}

	@Override
	public LabelDto[] findAllPublicLabels(String token) {
		// The session is resolved only to validate the token; public labels are fetched without a
		// user.
		getSession(token);

		List<LabelDto> found = entityLabelManager.findAllPublicLabels();
		return found.toArray(new LabelDto[found.size()]);
	}

	@Override
	public LabelDto[] findAllPrivateLabels(String token) {
		RemoteSession session = getSession(token);

		// Private labels are those the manager returns for the session user.
		List<LabelDto> found = entityLabelManager.findAllPrivateLabels(session.getUser());
		return found.toArray(new LabelDto[found.size()]);
	}

	@Override
	public LabelDto findLabelById(String token, Integer labelId) {
		// Validates the token, then looks the label up without a user.
		getSession(token);

		validateRequiredIdentifier("labelId", labelId);

		return entityLabelManager.findLabelById(labelId);
	}

	@Override
	public void setEntityLabels(String token, Integer entityTypeId,
			Integer entityId, LabelDto[] labels) throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);
		// Only null is rejected, so an empty array is passed to the manager as an empty list.
		validateRequired("labels", labels);

		entityLabelManager.setEntityLabels(session.getUser(), entityTypeId, entityId, Arrays.asList(labels));
	}

	@Override
	public EntityLabelDto[] findLabelsByEntity(String token,
			Integer entityTypeId, Integer entityId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("entityTypeId", entityTypeId);
		validateRequiredIdentifier("entityId", entityId);

		// Labels are read for the entity and the session user.
		List<EntityLabelDto> found = entityLabelManager.findEntityLabelsByEntityAndUser(session.getUser(), entityTypeId, entityId);
		return found.toArray(new EntityLabelDto[found.size()]);
	}

	@Override
	public EntityLabelDto[] findEntititesByLabel(String token, Integer labelId) {
		// Validates the token, then lists entities without a user.
		getSession(token);

		validateRequiredIdentifier("labelId", labelId);

		List<EntityLabelDto> found = entityLabelManager.findEntititesByLabel(labelId);
		return found.toArray(new EntityLabelDto[found.size()]);
	}

	@Override
	public EntityReferenceDto[] findEntityReferencesBySource(String token, Integer fromTypeId, Integer fromId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("fromTypeId", fromTypeId);
		validateRequiredIdentifier("fromId", fromId);

		// The shared wikiRefs list is passed as the final argument.
		List<EntityReferenceDto<?, ?>> found = entityReferenceManager.findAndResolveBySource(session.getUser(),
				new ReferenceDto<Integer>(fromTypeId, fromId), wikiRefs);
		return found.toArray(new EntityReferenceDto[found.size()]);
	}

	@Override
	public EntityReferenceDto[] findEntityReferencesByTarget(String token, Integer toTypeId, Integer toId) {
		RemoteSession session = getSession(token);

		validateRequiredIdentifier("toTypeId", toTypeId);
		validateRequiredIdentifier("toId", toId);

		// Same lookup as by source, keyed by the target reference.
		List<EntityReferenceDto<?, ?>> found = entityReferenceManager.findAndResolveByTarget(session.getUser(),
				new ReferenceDto<Integer>(toTypeId, toId), wikiRefs);
		return found.toArray(new EntityReferenceDto[found.size()]);
	}

	@Override
	public WorkingSetDto createWorkingSet(String token, WorkingSetDto workingSet, Integer[] projectIds)
			throws AccessRightsException {
		RemoteSession session = getSession(token);

		validateRequired("workingSet", workingSet);
		validateRequiredIdentifierArray("projectIds", projectIds);

		// Projects are resolved as the session user, so the set gets the projects the manager
		// returns for those ids.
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

		// Same project resolution as createWorkingSet.
		List<ProjectDto> projects = projectManager.findById(session.getUser(), Arrays.asList(projectIds));
		workingSetManager.update(session.getUser(), workingSet, projects);
	}

	@Override
	public void deleteWorkingSet(String token, Integer workingSetId) throws AccessRightsException {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("workingSetId", workingSetId);
		// Deletes by id as the session user.
		workingSetManager.delete(session.getUser(), workingSetId);
	}

	@Override
	public WorkingSetDto[] findAllWorkingSets(String token) {
		RemoteSession session = getSession(token);
		// Lists the working sets the manager returns for the session user.
		List<WorkingSetDto> found = workingSetManager.findAll(session.getUser());
		return found.toArray(new WorkingSetDto[found.size()]);
	}

	@Override
	public WorkingSetDto findWorkingSetById(String token, Integer workingSetId) throws AccessRightsException {
		RemoteSession session = getSession(token);
		// The id is not validated and goes to the manager as given.
		return workingSetManager.findById(session.getUser(), workingSetId);
	}

	@Override
	public ProjectDto[] findProjectsByWorkingSet(String token, Integer workingSetId) {
		RemoteSession session = getSession(token);
		validateRequiredIdentifier("workingSetId", workingSetId);
		// Lists the projects of the working set.
		List<ProjectDto> result = workingSetManager.findItemsByWorkingSet(session.getUser(), workingSetId);
		return result.toArray(new ProjectDto[result.size()]);
	}

	@Override
	public void selectWorkingSet(String token, Integer workingSetId) {
		RemoteSession session = getSession(token);
		// A null id passes a null list; otherwise the single id is wrapped in a list.
		workingSetManager.setSelected(session.getUser(),
				workingSetId == null ? null : Arrays.asList(workingSetId));
	}

	@Override
	public List getSelectedWorkingSetProjects(String token) {
		RemoteSession session = getSession(token);
		// Returns the manager's list as is, typed as a raw List.
		List<ProjectDto> projects = workingSetManager.getSelectedWorkingsetProjects(session.getUser());
		return projects;
	}

	/**
	 * Throws an IllegalArgumentException if the argument is null.
	 */
	protected static void validateRequired(String argumentName, Object obj) {
		// For argumentName "user" the message reads "'user' cannot be null".
		if(obj == null) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be null");
		}
	}

	protected static void validateRequiredIdentifier(String argumentName, Integer id) {
		// Null fails first; 0 or a negative value then fails, for example "'userId' must be
		// positive (not 0)".
		validateRequired(argumentName, id);
		if(id.intValue() < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' must be positive (not " + id.intValue() + ")");
		}
	}

	protected static void validateRequiredIdentifierArray(String argumentName, Integer[] ids) {
		// Rejects a null or empty array and any element below 1; for ids 3, 0, 5 the check stops
		// at 0 with "must contain all positive items (not 0)".
		validateRequired(argumentName, ids);
		if(ids.length < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be empty");
		}
		for(Integer id : ids) {
			if(id.intValue() < 1) {
				throw new IllegalArgumentException("'" + argumentName + "' must contain all positive items (not " + id.intValue() + ")");
			}
		}
	}

	protected static void validateRequiredNonEmptyString(String argumentName, String string) {
		// Only the length is checked, so a string of spaces passes.
		validateRequired(argumentName, string);
		if(string.length() < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be empty string");
		}
	}

	protected static void validateRequiredNonEmptyByteArray(String argumentName, byte[] bytes) {
		// Rejects null and zero-length arrays.
		validateRequired(argumentName, bytes);
		if(bytes.length < 1) {
			throw new IllegalArgumentException("'" + argumentName + "' cannot be zero-length");
		}
	}

	/**
	 * A null checksum skips the check. Otherwise the digest of the bytes from
	 * StreamDigester.createCheckSum must equal the given string exactly, with case counted, and
	 * the exception shows both values.
	 */
	protected static void validateChecksum(String argumentName, byte[] bytes, String checksum) {
		if(checksum != null) {
			try {
				String checksum2 = new StreamDigester().createCheckSum(bytes);
				if(!StringUtils.equals(checksum, checksum2)) {
					throw new IllegalArgumentException("'" + argumentName + "' mismatch: Expected '"
							+ checksum + "' but was '" + checksum2 + "'");
				}
			} catch (NoSuchAlgorithmException ignore) { }
		}
	}

	/**
	 * Accepts only the string forms of HTML, PLAIN and the wiki format, compared with case
	 * counted; null is rejected first.
	 */
	protected static void validateRequiredDescriptionFormat(String argumentName, String descriptionFormat) {
		validateRequired(argumentName, descriptionFormat);
		if(!descriptionFormat.equals(DescriptionFormat.HTML.toString())
				&& !descriptionFormat.equals(DescriptionFormat.PLAIN.toString())
				&& !descriptionFormat.equals(DescriptionFormat.CB_WIKI.toString())) {
			throw new IllegalArgumentException("'" + argumentName + "' is an invalid format '" + descriptionFormat
					+ "' (see the constants in com.oblavel.codebeamer.remoting.DescriptionFormat)");
		}
	}

	// convenience batch methods

	@Override
	public BatchMethodResult[] batch(BatchMethodCall[] calls) {
		// Passes this instance as the target, so each call inside the batch goes through the same
		// methods and resolves its own token.
		return executeBatch(this, calls);
	}

	/**
	 * Invokes each call on the target by its method name and collects the results.
	 */
	public static BatchMethodResult[] executeBatch(final RemoteApi target, final BatchMethodCall[] calls) {
		// A null array returns null. Results line up index by index with the calls, and a failing
		// call is recorded without stopping the rest. Each call is resolved by name on the
		// RemoteApi interface by Spring's ArgumentConvertingMethodInvoker, which converts argument
		// types where needed.
		if(calls == null) {
			return null;
		}
		BatchMethodResult[] results = new BatchMethodResult[calls.length];
		int i = 0;
		for(BatchMethodCall call : calls) {
			if(log.isDebugEnabled()) {
				log.debug("Batch method #" + i + " is called:" + call);
			}
			try {
				Object[] args = call.getArgs();
				ArgumentConvertingMethodInvoker invoker = new ArgumentConvertingMethodInvoker();
				invoker.setArguments(args);
				invoker.setTargetObject(target);
				// Setting RemoteApi as the target class restricts method lookup to that interface,
				// while the call itself still goes to the given target object.
				invoker.setTargetClass(RemoteApi.class);
				invoker.setTargetMethod(call.getMethodName());
				// prepare resolves the method from the name and arguments; an unknown name or
				// unmatched arguments throws here and is captured as that call's result.
				invoker.prepare();
				Object value = invoker.invoke();
				results[i] = new BatchMethodResult(call, value);
				if(log.isDebugEnabled()) {
					log.debug("Batch method result:" + value);
				}
			} catch (Throwable th) {
				// keep the exception in the result, so the caller can get it from there
				results[i] = new BatchMethodResult(call, th);
				if(log.isDebugEnabled()) {
					log.debug("Batch method throws an exception:" + th);
				}
			}
			// Advanced after either branch, so the result array stays aligned with the call array.
			++i;
		}
		return results;
	}

}

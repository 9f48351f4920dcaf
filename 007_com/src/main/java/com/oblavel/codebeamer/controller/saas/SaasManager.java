/*
 * Registers and signs in trial users, creates their first project from a demo-data template,
 * invites other users by email, and runs a background job that sends trial reminder emails and
 * disables expired accounts. Registration goes from registerUser through findOrCreateUser and
 * createUser, then autoLoginUser, which requires the command's password to match. Project creation
 * imports a template pack, creates the project, loads its content and then grants project admin
 * roles to a configured group and to configured users. The scheduled job is started from
 * afterPropertiesSet only when SaaS is enabled at that moment. The job and the registration path
 * both depend on the trial length, PROJECT_EXPIRATION_IN_DAYS, and on per-owner "already sent"
 * tags.
 */
package com.oblavel.codebeamer.controller.saas;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.NotificationSupport;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.social.user.AutoLogin;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.event.impl.DefaultUserListener;
import com.oblavel.codebeamer.event.util.EmailNotificationContext;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.DemoDataLoaderManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.JsonImportExport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.utils.CookieUtils;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.validator.EmailAddressValidator;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;

public class SaasManager implements InitializingBean {

	private static final Logger logger = Logger.getLogger(SaasManager.class);

	@Autowired
	private UserDao userDao;

	@Autowired
	private UserManager userManager;

	@Autowired
	private DemoDataLoaderManager demoDataLoaderManager;

	@Autowired
	protected ProjectDao projectDao;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private EmailAddressValidator emailAddressValidator;

	@Autowired
	private EmailNotifications emailNotifications;

	@Autowired
	private NotificationSupport notificationSupport;

	/**
	 * Default off; isSaasEnabled can still return true on the fixed SaaS host name whatever this
	 * flag holds.
	 */
	private boolean enabled = false;

	/**
	 * When true, registerUser also signs the user in, provided the request and response are both
	 * present.
	 */
	private boolean autoLoginNewUser = true;

	/**
	 * Name of a user group given project admin roles on every project created from a template;
	 * null skips the group.
	 */
	private String projectAdminGroup = null;

	/**
	 * Users with these email addresses get project admin roles on new template projects; an empty
	 * list grants nothing.
	 */
	private List<String> projectAdminsEmailsForNewProjects = new ArrayList<String>(0);

	/**
	 * Trial length in days; the reminder kinds derive their send days from it: 31, 31-7=24 and
	 * 31-16=15.
	 */
	private static final int PROJECT_EXPIRATION_IN_DAYS = 31;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAutoLoginNewUser() {
		return autoLoginNewUser;
	}

	public void setAutoLoginNewUser(boolean autoLoginNewUser) {
		this.autoLoginNewUser = autoLoginNewUser;
	}

	public String getProjectAdminGroup() {
		return projectAdminGroup;
	}

	public void setProjectAdminGroup(String projectAdminGroup) {
		this.projectAdminGroup = projectAdminGroup;
	}

	public List<String> getProjectAdminsEmailsForNewProjects() {
		return projectAdminsEmailsForNewProjects;
	}

	public void setProjectAdminsEmailsForNewProjects(List<String> projectAdminsEmailsForNewProjects) {
		this.projectAdminsEmailsForNewProjects = projectAdminsEmailsForNewProjects;
	}

	public boolean isSaasEnabled() {
		// The host comes from the configured location URL, so the check depends on configuration,
		// not on the incoming request.
		final String hostname = Config.getLocationURL().getHostName();
		logger.info("Checking if the host-name enables Saas ? Hostname:<" + hostname + ">");
		// Case-insensitive match on one fixed host name; any other host falls back to the enabled
		// flag.
		if ("saas.vendor.example".equalsIgnoreCase(hostname)) {
			return true;
		}
		return enabled;
	}

	public void checkIfOnSaasServer() throws AccessRightsException {
		// Guard for SaaS-only entry points: it throws rather than returning false, so callers can
		// let the exception abort the request.
		if (!isSaasEnabled()) {
			throw new AccessRightsException("Saas functionality is not enabled on this server!");
		}
	}

	/**
	 * Non-static inner class, so every instance is tied to a SaasManager; newUser tells whether
	 * findOrCreateUser made the account or found it.
	 */
	public class UserInfo {

		public UserDto user;
		public boolean newUser = false;
		public boolean autoLoggedIn = false;

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	};

	public UserInfo registerUser(SaasCommand command, HttpServletRequest request, HttpServletResponse response) throws AccessRightsException, ChangeVetoedException, UserDisabledException {
		logger.info("Registering user for:" + command);
		// allowExisting is true, so an existing active account is reused rather than refused; only
		// an empty email leaves user null.
		final UserInfo userInfo = findOrCreateUser(command, request, true);
		final UserDto user = userInfo.user;
		if (user == null) {
			throw new IllegalArgumentException("Can not create user for <" + command + ">");
		}
		// Throws on a wrong password even for a fresh account; a new user passes because
		// createUser stored the command's password.
		userInfo.autoLoggedIn = autoLoginUser(command, request, response, user);
		return userInfo;
	}

	public boolean autoLoginUser(SaasCommand command, HttpServletRequest request, HttpServletResponse response, UserDto user) throws AccessRightsException {
		// The password is checked before any login, so a mismatch always ends in
		// AccessRightsException, even when auto-login is turned off.
		final boolean passwordMatches = isPasswordMatches(command, user);
		if (!passwordMatches) {
			throw new AccessRightsException("Invalid password for user " + command);
		}
		boolean result = false;
		// Returns false without error when auto-login is disabled or there is no HTTP request or
		// response, as in background or API calls.
		if (autoLoginNewUser && request != null && response != null) {
			AutoLogin.loginUser(user, true, request, response);
			result = true;
		}
		return result;
	}

	public boolean isPasswordMatches(SaasCommand command, UserDto user) {
		// The stored password is compared two ways: exact equality, or a trimmed, case-insensitive
		// match against the StreamDigester checksum of the stored password.
		final String userPass = CookieUtils.getUserPassword(user);
		final String pass = command.getPass();
		// A command without a password never matches, and this returns before any hashing is
		// tried.
		if (pass == null) {
			return false;
		}
		String hashed = "";
		try {
			final StreamDigester streamDigester = new StreamDigester();
			// If hashing throws, hashed stays blank and only the exact comparison can succeed.
			hashed = streamDigester.createCheckSum(userPass);
		} catch (Exception ignored) {
			logger.info("Ignored hasing exception", ignored);
		}
		final boolean passwordMatches = pass.equals(userPass) || (StringUtils.isNotBlank(hashed) && pass.trim().equalsIgnoreCase(hashed.trim()));
		return passwordMatches;
	}

	public UserDto findUser(SaasCommand command) {
		if (StringUtils.isEmpty(command.getEmail())) {
			return null;
		}
		// The email is passed as both name and email, because createUser stores the email as the
		// account name too; the first match wins.
		List<UserDto> existingUsers = userDao.findByNameOrEmail(command.getEmail(), command.getEmail());
		if (existingUsers != null && !existingUsers.isEmpty()) {
			return existingUsers.get(0);
		}
		return null;
	}

	private UserDto createUser(SaasCommand command,HttpServletRequest request) throws ChangeVetoedException, AccessRightsException {
		UserDto user = new UserDto();
		// The account name is the email address, which findUser relies on when it looks accounts
		// up by either field.
		user.setName(command.getEmail());
		user.setEmail(command.getEmail());
		user.setFirstName(command.getFirst_name());
		user.setLastName(command.getLast_name());
		user.setCompany(command.getCompany());
		user.setCountry(command.getCountry());
		user.setPhone(command.getPhone());
		// Accounts start activated; disableExpiredUsers later clears this flag when the trial
		// expires.
		user.setActivated(true);
		user.setPassword(command.getPass());
		userManager.create(null, user, null, null, UserManager.internalOperation(new ActionData<UserDto>(request)));
		// The password is put back after create, so the returned DTO holds the command's password
		// whatever create did with the field.
		user.setPassword(command.getPass());
		return user;
	}

	/**
	 * Carries the disabled account, so callers can build getAccountDisabledMessage or other
	 * feedback for that user.
	 */
	public static class UserDisabledException extends CodebeamerException {

		private UserDto user;

		public UserDisabledException(String msg, UserDto user) {
			super(msg);
			this.user = user;
		}

		public UserDto getUser() {
			return user;
		}

	};

	public static String getAccountDisabledMessage(final HttpServletRequest request, final UserDto user) {
		// Resolves the saas.user.account.disabled message in the request's locale, with the user's
		// name as the argument.
		return SimpleMessageResolver
				.getInstance(request)
				.getMessage("saas.user.account.disabled", user.getName());
	}

	private UserInfo findOrCreateUser(SaasCommand command, HttpServletRequest request, final boolean allowExisting) throws AccessRightsException, ChangeVetoedException, UserDisabledException {
		final UserInfo userInfo = new UserInfo();
		// An empty email returns a UserInfo with a null user and newUser false; registerUser turns
		// this into IllegalArgumentException.
		if (StringUtils.isEmpty(command.getEmail())) {
			return userInfo;
		}
		final UserDto existing = findUser(command);
		if (existing != null) {
			// A deactivated account, such as an expired trial, is rejected before any other check,
			// so it cannot be reused or re-registered.
			if (!existing.isActivated()) {
				throw new UserDisabledException(getAccountDisabledMessage(request, existing), existing);
			}
			// Refusing an existing account applies only when allowExisting is false and not in
			// development mode; every caller here passes true.
			if (!Config.isDevelopmentMode() && !allowExisting) {
				throw new AccessRightsException("Can not create user, user account with email address " + command.getEmail() + " already exists!");
			}
			logger.warn("User already exists:" + existing);
			userInfo.newUser = false;
			userInfo.user = existing;
			return userInfo;
		}
		userInfo.newUser = true;
		userInfo.user = createUser(command, request);
		return userInfo;
	}

	public ProjectDto createProjectFromTemplate(final UserDto user, final String templateName, HttpServletRequest request, ProjectController projectController) throws Exception {
		logger.info("Creating a new project from template <" + templateName + "> for user <" + user + ">");
		final SafeStopWatch sw = new SafeStopWatch();
		// A blank template name falls back to the default project pack
		File templateFile = null;
		sw.start("Finding demo-data zip");
		if (StringUtils.isBlank(templateName)) {
			templateFile = demoDataLoaderManager.getDemoDataPackFile(request, "Default-Project");
		} else {
			templateFile = demoDataLoaderManager.getDemoDataPackFile(request, templateName);
		}
		sw.stop();
		// A missing pack puts an error message on the request and returns null without creating
		// anything, so callers must handle null.
		if (templateFile == null) {
			GlobalMessages.getInstance(request).error("saas.template.not.found", templateName);
			return null;
		}

		sw.start("Loading project from json");
		ProjectConfiguration config = projectController.importProjectTemplate(templateFile, new JsonImportExport.ProjectImportExportOption());
		// Name and key are adjusted when a project with the same value exists, so repeated signups
		// with one template don't collide.
		config.setName(DemoDataLoaderManager.ensureNotExistingProjectName(projectDao, config.getName()));
		config.setKeyName(DemoDataLoaderManager.ensureNotExistingProjectKey(projectDao, config.getKeyName()));

		//let's create the new project:
		final ActionData actionData = new ActionData<ProjectConfiguration>(request);


		// The new project is owned and created by the registering user, who becomes its creator;
		// later reminders go to that creator.
		projectManager.create(user, config, actionData, null, null);
		sw.stop();

	    sw.start("Loading additional content");
		// Built from the imported configuration after create, so it carries whatever create set on
		// config, such as the id that the role lookup needs.
		ProjectDto project = new ProjectDto(config);
		// Passes the raw templateName, which may be blank, not the resolved default pack name.
		demoDataLoaderManager.loadDemoDataPack(user, project, templateName, request);
		sw.stop();
		logger.info(sw.prettyPrint());
		// Now grant project admin permission to the configured users and group
		grantProjectAdminPermissions(user, project, request);
		return project;
	}

	private void grantProjectAdminPermissions(UserDto projectOwner, ProjectDto project, HttpServletRequest request) {
		try {
			logger.info("Granting project admin permissions on project <" + project
					+ "> to users with email <" + projectAdminsEmailsForNewProjects + ">"
					+ " and group <" + projectAdminGroup + ">, owner <" + projectOwner + ">");
			// Admin role ids are taken from the roles this project actually has, so the grant
			// follows the template's role setup.
			final List<ProjectRole> roles = projectManager.getProjectRoles(projectOwner, project.getId());
			final Set<Integer> projectAdminRoleIds = new HashSet<Integer>();
			for (ProjectRole role : roles) {
				if (role.getPermissions().contains(ProjectPermission.project_admin)) {
					projectAdminRoleIds.add(role.getId());
				}
			}
			// A template without any project_admin role gets no grants; this returns quietly
			// instead of failing project creation.
			if (projectAdminRoleIds.isEmpty()) {
				logger.info("Can not grant project admin roles, because no project admin roles found in project " + project);
				return;
			}
			// Group and users all map to the same role-id set; a user found by two emails is put
			// only once, as Map keys are unique.
			final Map<Principal, Set<Integer>> membersAndRoles = new HashMap<Principal, Set<Integer>>(20);
			if (projectAdminGroup != null) {
				UserGroup group = userManager.getUserGroup(projectAdminGroup);
				if (group != null) {
					logger.info("Granting group <" + group + "> project admin permissions on project <" + project
							+ ">");
					membersAndRoles.put(group, projectAdminRoleIds);
				}
			}
			if (projectAdminsEmailsForNewProjects != null) {
				for (String email : projectAdminsEmailsForNewProjects) {
					// A lookup failure for one email is logged and the loop goes on with the next
					// address.
					try {
						final List<UserDto> users = userManager
								.findActiveUsersByEmail(email);
						logger.info("Granting project admin permissions to <" + users + ">");
						for (UserDto member : users) {
							membersAndRoles.put(member, projectAdminRoleIds);
						}
					} catch (Throwable th) {
						logger.warn("Failed to not find users for email <" + email + ">", th);
					}
				}
			}
			// One setProjectMemberRoles call applies all grants, acting as the project owner;
			// nothing is called when nobody was found.
			if (!membersAndRoles.isEmpty()) {
				projectManager.setProjectMemberRoles(projectOwner, project, membersAndRoles,
						new ActionData("Saas granting project admin roles", null, request));
			}
		} catch (Throwable th) {
			logger.warn("Failed to grant project admin roles to <" + projectAdminsEmailsForNewProjects +
					"> on project <" + project + ">", th);
		}
	}

	public void sendWelcomeEmail(final HttpServletRequest request, final SaasCommand command,
			UserDto user, ProjectDto project, UserDto invitingUser, String invitationComment)  {

		// These keys are the model for the welcome groovy script and velocity templates;
		// invitingUser and invitationComment are null for plain signups.
		Map<String,Object> data = new HashMap<String, Object>();
		data.put("command", command);
		data.put("user", user);
		data.put("project", project);
		data.put("invitingUser", invitingUser);
		// A blank comment becomes null, so the templates can test for its presence instead of for
		// blank text.
		data.put("invitationComment", StringUtils.trimToNull(invitationComment));
		// The auto-login project link is only added when there is a project; without one the
		// template gets no such key.
		if (project != null) {
			final String projectUrl = Config.getCodeBeamerBaseUrl(true)  + project.getUrlLink();
			final String projectUrlWithAutoLogin = CookieUtils.addSecurityTokenToUrl(user, request, projectUrl);
			data.put("projectUrlWithAutoLogin", projectUrlWithAutoLogin);
		}
		Set to = new HashSet(Arrays.asList(user));
		// A throwaway originator exists only to carry the configured registration sender address
		// as the From address.
		UserDto originator = new UserDto();
		originator.setEmail(Config.getRegistrationNotificationSender());
		// Reads the remote address from the request, so a request is required even though the
		// other inputs allow nulls.
		DefaultUserListener.sendNotificationEmail(originator, to, "saas/user_welcome_notification_script.groovy", "saas/user_welcome_notification_email_subject.vm", "saas/user_welcome_notification_email_body.vm", user, request.getRemoteAddr(), false, data);
	}

	public List<UserDto> inviteUsers(UserDto user, ProjectDto project, SaasCommand[] inviteUsers, String invitationComment, HttpServletRequest request) {
		final List<UserDto> users = new ArrayList<UserDto>(20);
		// Null or empty input returns an empty mutable list instead of null.
		if (inviteUsers == null || inviteUsers.length == 0) {
			return users;
		}
		for (SaasCommand inviteCommand: inviteUsers) {
			if (inviteCommand == null) {
				continue;
			}
			final String inviteEmail = inviteCommand.getEmail();
			logger.info("Inviting new user by email: <" + inviteEmail + ">, invited by <" + user + ">, joins project <" + project + ">");
			try {
				final BindException errors = new BindException(inviteEmail, "inviteEmail");
				// Invalid addresses are skipped before any lookup, so no account is created for
				// them.
				emailAddressValidator.validate(inviteEmail, errors );
				if (errors.hasErrors() || errors.hasFieldErrors()) {
					logger.warn("Ignoring invalid email:<" + inviteEmail + ">");
					continue;
				}
				// Existing active users are reused and get the same welcome email; new ones are
				// created with the invite command's data.
				UserDto invitedUser = findOrCreateUser(inviteCommand, request, true).user;
				if (invitedUser != null) {
					users.add(invitedUser);
					logger.debug("Sending invitation email to <" + invitedUser + ">");
					sendWelcomeEmail(request, inviteCommand, invitedUser, project, user, invitationComment);
				}
			} catch (Throwable th) {
				logger.warn(th);
			}
		}
		return users;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * The scheduler starts only if SaaS is enabled when Spring initialises this bean; turning the
	 * flag on later does not start it.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (isSaasEnabled()) {
			startScheduler();
		}
	}

	private void startScheduler() {
		AbstractScheduledService reminderEmailsSender = new AbstractScheduledService() {
			@Override
			protected Scheduler scheduler() {
				// No initial delay, then 23 units between the end of one run and the start of the
				// next: hours in production, seconds in development mode.
				final Scheduler scheduler = Scheduler.newFixedDelaySchedule(//
						0, 23, Config.isDevelopmentMode() ? TimeUnit.SECONDS : TimeUnit.HOURS);
				return scheduler;
			}

			@Override
			protected void runOneIteration() throws Exception {
				// Project reminders go first, then expired accounts are disabled, and the summary
				// email is sent only when one of its lists has entries.
				sendReminderEmails();
				final ExpiringUsers expiring = disableExpiredUsers();
				if (!expiring.isEmpty()) {
					sendEmailAboutExpiredUsers(expiring);
				}
			}

			@Override
			protected ScheduledExecutorService executor() {
				// A single daemon thread, so runs never overlap and the thread does not keep the
				// JVM from exiting.
				return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder() //
						.setDaemon(true) //
						.setNameFormat(SaasManager.class.getSimpleName()) //
						.build());
			}
		};
		// Starts asynchronously and keeps no reference to the service; it runs until the JVM
		// stops.
		reminderEmailsSender.startAsync();
	}

	/**
	 * Each kind pairs a send day, counted from project creation, with a tag name stored per owner,
	 * so that kind is sent to an owner only once.
	 */
	enum ReminderEmailKind {
		ProjectExpiration(PROJECT_EXPIRATION_IN_DAYS, "Expiration Email Sent") {
			@Override
			public EmailNotificationContext getReminderEmailTemplate(UserDto user, ProjectDto project, SaasManager saasManager) {
				// Uses the Spring-injected template; if none was injected this is null and
				// sendReminderEmail sends nothing and returns false.
				return saasManager.expiryEmailContext;
			}
		},
		/**
		 * Sent 31-7=24 days after project creation.
		 */
		OneWeekBeforeExpirationReminder(PROJECT_EXPIRATION_IN_DAYS - 7, "One Week Before Expiration Reminder Email Sent") {
			@Override
			public EmailNotificationContext getReminderEmailTemplate(UserDto user, ProjectDto project, SaasManager saasManager) {
				if (user == null) {
					return null;
				}
				final EmailNotificationContext ctx = new EmailNotificationContext();
				ctx.setScriptFilename("saas/halftime.groovy");
				ctx.setSubjectTemplateFilename("saas/halftime_subject.vm");
				ctx.setBodyTemplateFilename("saas/trial-reminder-7-inlined.html");
				return ctx;
			}
		},
		/**
		 * Sent 31-16=15 days after project creation, the same day disableExpiredUsers counts as
		 * halftime for registration-based trials.
		 */
		HalfTimeReminder(PROJECT_EXPIRATION_IN_DAYS - 16, "Halftime Reminder Email Sent") {
			@Override
			public EmailNotificationContext getReminderEmailTemplate(UserDto user, ProjectDto project, SaasManager saasManager) {
				if (user == null) {
					return null;
				}
				final EmailNotificationContext ctx = new EmailNotificationContext();
				ctx.setScriptFilename("saas/halftime.groovy");
				ctx.setSubjectTemplateFilename("saas/halftime_subject.vm");
				ctx.setBodyTemplateFilename("saas/trial-reminder-14-inlined.html");
				return ctx;
			}
		};

		private int sendAfterDays;
		private String tagName;

		ReminderEmailKind(int sendAfterDays, String tagName) {
			this.sendAfterDays = sendAfterDays;
			this.tagName = tagName;
		}

		public int getSendAfterDays() {
			return sendAfterDays;
		}

		public String getTagName() {
			return tagName;
		}

		/**
		 * Returns null to skip the email; sendReminderEmail then reports it as not sent, so the
		 * tag is not set and a later run may try again.
		 */
		public abstract EmailNotificationContext getReminderEmailTemplate(UserDto user, ProjectDto project, SaasManager saasManager);
	};

	/**
	 * Sends the due reminder emails to the owners of the projects
	 */
	protected void sendReminderEmails() {
		final Date now = new Date();

		logger.info("Sending reminder to SAAS projects at " + now);
		// Every project is checked, not only SaaS-created ones; projects without a creator are
		// skipped further down.
		final List<ProjectDto> projects = projectDao.findAll();
		if (projects == null || projects.isEmpty()) {
			return;
		}

		final List<ProjectDto> remindedProjects = new ArrayList<ProjectDto>();
		for (ProjectDto project : projects) {
			try {
				// All three kinds are checked on every run, but only a kind whose day matches
				// exactly, or whose expiry has passed, goes on to sendReminderEmailOnce.
				for (ReminderEmailKind reminder : ReminderEmailKind.values()) {
					final boolean shouldSendReminder = isTimeToSendReminderToProject(project, reminder);
					if (shouldSendReminder) {
						final boolean sent = sendReminderEmailOnce(project.getCreatedBy(), project, reminder);
						if (sent) {
							// A project is listed once per email sent to it, so it can appear more
							// than once in the log.
							remindedProjects.add(project);
						}
					}
				}
			} catch (Throwable th) {
				logger.warn("Failed to send expiration email to project " + project, th);
			}
		}
		logger.info("Sent project notifications to " + remindedProjects);
	}

	private boolean sendReminderEmailOnce(UserDto owner, ProjectDto project, ReminderEmailKind reminder)
			throws CloneNotSupportedException, AccessRightsException {
		if (owner == null) {
			return false;
		}
		// The tag is stored per owner, not per project, so an owner with several projects gets
		// each reminder kind only once.
		final boolean alreadySentEmail = isAlreadySentReminderEmail(owner, reminder);
		if (!alreadySentEmail) {
			final boolean sent = sendReminderEmail(owner, project, reminder);
			// The tag is set only after a successful send, so a skipped email, for example one
			// with no address, is tried again on a later run.
			if (sent) {
				setAlreadySentReminderEmail(owner, reminder, true);
			}
			return sent;
		}
		return false;
	}

	// Spring injected
	private EmailNotificationContext expiryEmailContext;

	/**
	 * Setter injection of the email context template of the expiration notification
	 * @param expiryEmailContext
	 */
	public void setExpiryEmailContext(EmailNotificationContext expiryEmailContext) {
		this.expiryEmailContext = expiryEmailContext;
	}

	private boolean sendReminderEmail(UserDto owner, ProjectDto project, ReminderEmailKind reminder) throws CloneNotSupportedException {
		if (owner == null) {
			return false;
		}
		// The owner is reloaded by id, so the email address is current rather than taken from the
		// project's user object.
		owner = userDao.findById(owner.getId());
		logger.info("Sending expiration email to owner " + owner + " of project" + project);
		if (owner.getEmail() == null) {
			logger.info("Skipping expiration email, because owner's email is empty");
			// no email to send
			return false;
		}
		EmailNotificationContext emailContext = reminder.getReminderEmailTemplate(owner, project, SaasManager.this);
		logger.info("Sending reminder email to <" + owner + "> of project <" + project + "> about <" + reminder + ">, email:<" + emailContext + ">");
		if (emailContext != null) {
			// The template is cloned before its recipients are replaced, so the shared injected
			// expiry template keeps no recipient from an earlier send.
			final EmailNotificationContext ctx = (EmailNotificationContext) emailContext.clone();
			ctx.recipients.clear();
			ctx.recipients.add(owner);
			sendNotificationEmails(ctx);
			return true;
		}
		return false;
	}


	/**
	 * @param project
	 * @return true if the given reminder is due for the project
	 */
	private boolean isTimeToSendReminderToProject(ProjectDto project, ReminderEmailKind reminder) {
		// Returns false when the creation date is missing.
		final Date now = new Date();
		final Date createdAt = project.getCreatedAt();
		if (createdAt != null) {
			if (project.getCreatedBy() != null) {
				UserDto owner = project.getCreatedBy();
				// A deactivated owner is never reminded, which also stops reminders once an
				// expired trial has been disabled.
				if (!owner.isActivated()) {
					//if owner already deactivated, no need to send reminder email
					return false;
				}
				// check if the user has a different expiry date (e.g. trial user expiry date)
				final Date extendedExpiry = getUserExpiryDate(owner);
				// With an explicit expiry date, only the expiration email applies and it is due
				// once that date has passed; the day-based reminders are skipped.
				if (extendedExpiry != null) {
					if (reminder == ReminderEmailKind.ProjectExpiration) {
						return extendedExpiry.before(now);
					} else {
						return false;
					}
				}
			}

			// Calendar days, so a project created on day 1 of a month and checked on day 16 gives
			// 15, which matches HalfTimeReminder.
			final int daysSinceCreated = getDaysBetween(now, createdAt);
			// Exact equality: the 23-unit schedule normally gives at least one run on each
			// calendar day, and the sent tag stops repeats that day.
			if (daysSinceCreated == reminder.sendAfterDays) {
				return true;
			}
		}
		return false;
	}

	public static int getDaysBetween(final Date now, final Date createdAt) {
		// Both dates are reduced to local calendar dates and the absolute value is taken, so the
		// order of the two arguments does not matter.
		return Math.abs(Days.daysBetween(new LocalDate(createdAt), new LocalDate(now)).getDays());
	}

	private boolean isAlreadySentReminderEmail(UserDto owner, ReminderEmailKind reminder) {
		final boolean alreadySent = notificationSupport.isAlreadySentRemainderEmail(owner, reminder.getTagName());
		if (alreadySent) {
			logger.debug("Already has sent " + reminder + " to owner " + owner);
		}
		return alreadySent;
	}

	protected void setAlreadySentReminderEmail(UserDto owner, ReminderEmailKind reminder, boolean applied) throws AccessRightsException {
		String tagName = reminder.getTagName();
		// The owner is both the acting user and the subject; applied is always true from the
		// callers shown.
		notificationSupport.setAlreadySentRemainderEmail(owner, owner, tagName, applied);
	}

	/**
	 * Gathers the accounts for the summary email: registered in the last 24 hours, just disabled,
	 * or exactly at halftime.
	 */
	public static class ExpiringUsers {
		List<UserDto> newUsers = new ArrayList<UserDto>();
		List<UserDto> expired = new ArrayList<UserDto>();
		List<UserDto> halfTimeUsers = new ArrayList<UserDto>();

		public boolean isEmpty() {
			return 	expired.isEmpty() &&
					halfTimeUsers.isEmpty() &&
					newUsers.isEmpty();
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	};

	/**
	 * Disables an user if it has trial account and it is expired already
	 */
	private ExpiringUsers disableExpiredUsers() {
		// Every user is loaded; the first system administrator found acts for the updates and is
		// null if there is none.
		final List<UserDto> users = userDao.findAll();
		final ExpiringUsers expiring = new ExpiringUsers();
		final UserDto sysadmin = Iterators.find(users.iterator(), new Predicate<UserDto>() {
			@Override
			public boolean apply(UserDto input) {
				return userManager.isSystemAdministrator(input);
			}
		}, null);
		for (UserDto user : users) {
			// Administrators and accounts with the fixed vendor email suffix are skipped entirely,
			// including from the new-user list.
			if (isSaasAdmin(user)) {
				logger.debug("Sys admin or account admin user is never disabled: " + user);
				continue;
			}
			try {
				final Pair<Boolean, Integer> expiry = shouldExpire(user);
				final boolean expire = expiry.getLeft();
				if (expire) {
					logger.info("Disabling/enabling user because account is expired: " + user + ", expired:" + expire);
					// Only send expiration reminder when expiring
					final boolean changed = setUserActive(sysadmin, user, !expire);
					if (changed && expire) {
						// No project is passed; the expiration template ignores it, and the
						// per-owner tag shares one once-only marker with the project-based
						// expiration reminder.
						sendReminderEmailOnce(user, null, ReminderEmailKind.ProjectExpiration);
						expiring.expired.add(user);
					}
				} else if (user.isActivated()) {
					// daysLeft is the distance to the expiry date, so with a 31-day trial a user
					// registered 16 days ago has 15 left and is listed.
					int halftime = 15;
					final int daysLeft = expiry.getRight();
					if (daysLeft == halftime) {
						expiring.halfTimeUsers.add(user);
					}
				}
			} catch (Throwable th) {
				logger.warn("Failed to expire user <" + user + ">", th);
			}
			final Date registryDate = user.getRegistryDate();
			if (registryDate != null) {
				// Milliseconds turned into fractional hours: registered 30 hours ago gives 30.0,
				// which is past 24, so the user is not counted as new.
				final double hoursSinceRegistration = (System.currentTimeMillis() - registryDate.getTime()) / 3600000.0;
				if (hoursSinceRegistration <= 24) {
					expiring.newUsers.add(user);
				}
			}
		}
		logger.info("Following user accounts are expired <" + expiring + ">");
		return expiring;
	}

	private Pair<Boolean, Integer> shouldExpire(UserDto user) {
		final int days = PROJECT_EXPIRATION_IN_DAYS;
		// First check if the users has an expiry time already set
		Date expiryDate = getUserExpiryDate(user);

		if (expiryDate == null) {
			// Reload the user when the registry date is missing
			if (user.getRegistryDate() == null) {
				user = userDao.findById(user.getId());
			}
			if (user.getRegistryDate() != null) {
				// TODO: check if days is right or adjusting to the timezone is required
				expiryDate = new Date(user.getRegistryDate().getTime() + days * 86400000L);
			}
		}

		// Absolute distance, so it is positive both before and after expiry; only the expire flag
		// tells which side of the date it is on.
		final int daysLeft = getDaysBetween(new Date(), expiryDate);

		boolean expire = false;

		// Expiry is compared to the exact current time, not the calendar day.
		if (expiryDate != null && expiryDate.before(new Date())) {
			expire = true;
		}


		logger.info("User is checked for expiration : " + user + ", expiration date:" + expiryDate + ", register date:" + user.getRegistryDate());
		return Pair.of(expire, daysLeft);
	}

	private Date getUserExpiryDate(UserDto user) {
		try {
			// Any failure to read the setting is logged and treated as no stored expiry, so the
			// caller falls back to registration plus the trial length.
			final Date expiryDate = UserSettingSupport.getExpiryDate(user, null);
			logger.info("Expiry date:" + expiryDate);
			return expiryDate;
		} catch (Throwable th) {
			logger.warn("Can not determine user expiry date", th);
			return null;
		}
	}

	private boolean setUserActive(UserDto sysadmin, UserDto user, boolean active) throws AccessRightsException, ChangeVetoedException {
		// Returns false when the status already matches, letting callers act only on real changes.
		if (user.isActivated() == active) {
			return false;
		}
		logger.info("Changing user's status:" + user + " to " + (active ? "Active" : "Expired"));
		//Both UserDto and ReadOnlyUserDto is ReadOnlyUserDto!
		if (user instanceof ReadOnlyDto) {
			// A ReadOnlyDto is swapped for its clone before the flag is set, so the change is made
			// on the copy passed to update.
			user = (UserDto)user.clone();
		}
		user.setActivated(active);
		userManager.update(sysadmin, user, null, null, null);
		return true;
	}

	public boolean isSaasAdmin(UserDto user) {
		// System administrators and account administrators are both counted as SaaS admins, so
		// they are never disabled.
		final boolean sysadmin =
				userManager.isSystemAdministrator(user) ||
				userManager.canAdministrateAccounts(user);
		if (sysadmin) {
			return true;
		}
		if (user.getEmail() != null) {
			// Accounts whose email ends with this fixed domain suffix are also treated as admins.
			if (user.getEmail().endsWith("@vendor.example")) {
				return true;
			}
		}
		return false;
	}

	protected void sendEmailAboutExpiredUsers(ExpiringUsers expiring) {
		final EmailNotificationContext ctx = new EmailNotificationContext();
		// These three lists are the model for the summary script and templates; all are put in
		// even when some are empty.
		ctx.getContext().put("newUsers", expiring.newUsers);
		ctx.getContext().put("expiredUsers", expiring.expired);
		ctx.getContext().put("halftimeUsers", expiring.halfTimeUsers);
		ctx.setScriptFilename("saas/expiredUsers.groovy");
		ctx.setSubjectTemplateFilename("saas/expiredUsersSubject.vm");
		ctx.setBodyTemplateFilename("saas/expiredUsers.vm");
		// One fixed recipient always gets the summary; the second one is added only outside
		// development mode.
		ctx.recipients.add("jane.doe@vendor.example");
		if (!Config.isDevelopmentMode()) {
			ctx.recipients.add("sales@vendor.example");
		}
		logger.info("Sending email about expired users to " + ctx.recipients + "\n" + ctx);
		sendNotificationEmails(ctx);
	}

	protected void sendNotificationEmails(EmailNotificationContext ctx) {
		// A single delegation point for all outgoing notification emails in this class.
		emailNotifications.sendNotificationEmails(ctx);
	}

};

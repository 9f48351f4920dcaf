package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.license.UserLicenseSessions;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.GroupConfiguration;
import com.oblavel.codebeamer.manager.util.GroupMemberPredicate;
import com.oblavel.codebeamer.manager.util.ProjectMemberPredicate;
import com.oblavel.codebeamer.manager.util.UserAlreadyExistsException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.security.acl.SessionData;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.taglib.search.LuceneHighlighter;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.security.Principal;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.transaction.TransactionStatus;

/**
 * Service for managing user- and user-group accounts.
 *
 */
public class UserManager extends AbstractEntityManagerImpl implements FilterHandler<UserDto> {

	private static final Logger log = Logger.getLogger(UserManager.class);

	/**
	 * MessageFormat is not thread-safe, and this shared instance is used by getReference.
	 */
	private static final MessageFormat linkPattern = new MessageFormat("<a href=\"{0}{1}\" target=\"{5}\" class=\"{2}\" title=\"{3}\">{4}</a>");

	public enum Option {
		/** Don't check named user license availability */
		DontCheckLicenseAvailability,
		/** Ignore the user managers admin permission (required for some internal operations) */
		DontCheckUserAdminPermission,
		/** Don't send email notifications */
		DontSendEmails,
		/** Don't check user group edit permissions (required for some internal operations) */
		DontCheckGroupEditPermission
	};

	/**
	 * Replaces any data on the action with an option set containing only
	 * DontCheckUserAdminPermission.
	 */
	public static ActionData<Set<Option>> internalOperation(final ActionData actionData) {
		if (actionData != null) {
			actionData.setData(EnumSet.of(Option.DontCheckUserAdminPermission));
		}
		return actionData;
	}

	/**
	 * Shared instance carrying no request; because its data is one shared EnumSet, changing it
	 * would affect every caller.
	 */
	public static final ActionData INTERNAL_OPERATION = internalOperation(new ActionData(null));

	/** Pseudo system role for named and concurrent user licenses */
	public static final NamedDto USER_LICENSE = new ReadOnlyNamedDto(Integer.valueOf(1), "UL");

	/** Pseudo system role for user groups */
	public static final NamedDto GROUP_MEMBER = new ReadOnlyNamedDto(Integer.valueOf(2), "GM");

	/**
	 * {@link com.oblavel.codebeamer.event.EventMulticaster EventMulticaster} event to deliver user manager {@link com.oblavel.codebeamer.event.EventListener
	 * EventListener} notifications.
	 *
	 * @param <D> the user action data type
	 */
	public static class UserManagerEvent<D> extends BaseEvent<UserDto, UserDto, D> {
		/** @see com.oblavel.codebeamer.event.BaseEvent#BaseEvent(boolean, Object, Object, Object, HttpServletRequest, Object) BaseEvent() */
		public UserManagerEvent(final boolean isPreEvent, final UserDto source, final UserDto secondarySource, final UserDto eventInitiator, final HttpServletRequest request, final D eventData,
				final Set<Option> options) {
			super(isPreEvent, source, secondarySource, eventInitiator, request, eventData);

			readOptions(options);
		}

		/** @see com.oblavel.codebeamer.event.BaseEvent#BaseEvent(boolean, Object, Object, Object, HttpServletRequest) */
		public UserManagerEvent(final boolean isPreEvent, final UserDto source, final UserDto secondarySource, final UserDto eventInitiator, final HttpServletRequest request,
				final Set<Option> options) {
			super(isPreEvent, source, secondarySource, eventInitiator, request);

			readOptions(options);
		}

		/** @see com.oblavel.codebeamer.event.BaseEvent#BaseEvent(boolean, Object, Object, javax.servlet.http.HttpServletRequest) */
		public UserManagerEvent(final boolean isPreEvent, final UserDto source, final UserDto eventInitiator, final HttpServletRequest request, final Set<Option> options) {
			super(isPreEvent, source, eventInitiator, request);

			readOptions(options);
		}

		private UserManagerEvent<D> readOptions(final Set<Option> opts) {
			// Only DontSendEmails affects the event; the other options are checked by the manager
			// itself.
			if ((opts != null) && (opts.contains(Option.DontSendEmails))) {
				setSendEmails(false);
			}
			return this;
		}

		private boolean sendEmails = true;

		public UserManagerEvent<D> setSendEmails(final boolean sendEmails) {
			this.sendEmails = sendEmails;
			return this;
		}

		public boolean isSendEmails() {
			return sendEmails;
		}
	}

	/** The created {@link UserManagerEvent user event} type */
	public static final Event<UserListener, UserManagerEvent> Created = new Event<UserListener, UserManagerEvent>(UserListener.class) {
		public void notify(final UserListener listener, final UserManagerEvent event) throws VetoException {
			listener.userCreated(event);
		}
	};

	/** The updated {@link UserManagerEvent user event} type */
	public static final Event<UserListener, UserManagerEvent> Updated = new Event<UserListener, UserManagerEvent>(UserListener.class) {
		public void notify(final UserListener listener, final UserManagerEvent event) throws VetoException {
			listener.userUpdated(event);
		}
	};

	/** The deleted {@link UserManagerEvent user event} type */
	public static final Event<UserListener, UserManagerEvent> Deleted = new Event<UserListener, UserManagerEvent>(UserListener.class) {
		public void notify(final UserListener listener, final UserManagerEvent event) throws VetoException {
			listener.userDeleted(event);
		}
	};

	private static UserManager instance = new UserManager();

	private UserDao userDao;

	private RoleDao roleDao;

	private ArtifactDao artifactDao;

	private ProjectDao projectDao;

	private GeoLocation geoLocation;

	private TemplateRenderer templateRenderer;

	private ApacheAuthenticationWriter apacheAuthenticationWriter;

	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;

	private ScmRepositoryAccessController scmRepositoryAccessController;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	/** Singleton constructor */
	protected UserManager() {
		// nop
	}

	public static UserManager getInstance() {
		return instance;
	}

	public void updateUserWithGeoLocation(final UserDto user, final HttpServletRequest request, final boolean updateMissingDataFromGeoLocation) {
		// Anonymous users and calls without a request are never geo-located.
		if (request == null || user == null || Config.isAnonymousUser(user)) {
			return;
		}
		final String remoteAddr = request.getRemoteAddr();
		user.setHostName(Common.getCanonicalHostName(remoteAddr));
		final GeoLocationDto location = geoLocation.findByIpAddress(remoteAddr);

		if (location != null && StringUtils.isNotBlank(location.getCountry())) {
			user.setGeoLocation(location);

			if (updateMissingDataFromGeoLocation) {
				// Address fields are filled only when all are empty, so a partially entered
				// address is never mixed with looked-up data.
				final boolean allEmpty = StringUtils.isEmpty(user.getCountry()) && StringUtils.isEmpty(user.getCity()) && StringUtils.isEmpty(user.getZip()) && StringUtils.isEmpty(user.getState());
				if (allEmpty) {
					user.setCountry(CountryCodes.getCountryCode(location.getCountry()));
					user.setCity(location.getCity());
					user.setZip(location.getZip());
					// Only purely alphabetic region values are used as the state.
					if (StringUtils.isAlpha(location.getRegion())) {
						user.setState(location.getRegion());
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Not updating user " + user + " with geo-location data, because it would mix up the previous and geo-location data." + location);
					}
				}
			}
		}

		return;
	}

	/**
	 * Creates a new user account
	 *
	 * @param user
	 *            the persisted user object initiating this operation
	 * @param userToCreate
	 *            the user object of the new user
	 * @param groupIds
	 *            the new user groups
	 * @param licenses
	 *            the user licenses
	 * @param actionData
	 *            additional data to this action (request, user options, etc.)
	 * @throws AccessRightsException
	 *             if the initiating user is not authorized to create new user accounts
	 * @throws ChangeVetoedException
	 *             if an event listener denied this operation
	 */
	public void create(final UserDto user, final UserDto userToCreate, final Collection<Integer> groupIds, final Map<String, UserLicenseType> licenses, final ActionData actionData) throws ChangeVetoedException, AccessRightsException {
		final HttpServletRequest request = (actionData != null ? actionData.getRequest() : null);
		// The options are taken from actionData only when its data is an EnumSet; any other
		// payload, or null, means no options are set.
		final EnumSet<Option> options = ((actionData != null && (actionData.getData() instanceof EnumSet)) ? ((EnumSet<Option>) actionData.getData()) : EnumSet.noneOf(Option.class));
		final String comment = (actionData != null ? actionData.getComment() : null);

		validate(user, userToCreate);

		// only users with "Administrate accounts" permission can create new user accounts,
		final boolean userIsAccountAdmin = canAdministrateAccounts(user) && !Config.isAnonymousUser(user);
		if (!userIsAccountAdmin && !options.contains(Option.DontCheckUserAdminPermission)) {
			throw new AccessRightsException(user == null ? "Unknown user" : "User " + user.getName() + " has no permission to create new user accounts");
		}

		// ignore all licenses on non account admins
		final Map<String, UserLicenseType> userLicenses = validateUserLicenses((userIsAccountAdmin ? licenses : null), true, true);
		// The user type comes from the first validated license. Because validation allows only one
		// user type across all products, any entry gives the same answer; without licenses the
		// type defaults to USER.
		final UserType userType = ((userLicenses != null && userLicenses.size() > 0) ? userLicenses.values().iterator().next().getUser() : UserType.USER);

		// ignore specified groups on non account admins and user types other than users
		final List<UserGroup> userGroups = (userType == UserType.USER ?
			(groupIds != null && userIsAccountAdmin ? getUserGroups(groupIds) : getDefaultUserGroups()) :
			Collections.<UserGroup> emptyList());

		// check if a user with the specified user.name already exists
		final UserDto userExisting = userDao.findByName(userToCreate.getName());
		// This pre-check gives a readable error; the DuplicateKeyException catch below covers a
		// name taken concurrently between this check and the insert.
		if (userExisting != null) {
			log.warn("User <" + userToCreate.getName() + "> already exists");
			throw new UserAlreadyExistsException(getText(request, "user.name.already.exists", "A user with the specified name already exists. Please choose another name."));
		}

		// date formats cannot be null
		computeDateFormats(userToCreate);

		// Geo-location fills address fields only when the new user has none of country, city, zip
		// or state.
		if (actionData != null){
			updateUserWithGeoLocation(userToCreate, actionData.getRequest(), true);
		}

		// forward the event to the created event listeners
		final String message = eventMulticaster.fire(Created, new UserManagerEvent<ActionData>(true, userToCreate, user, request, options));
		if (message != null) {
			log.warn("Creating user [" + userToCreate + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// check the user license counter (by default active log in users will retrieve a named user license)
		if (userToCreate.isActivated() && !options.contains(Option.DontCheckLicenseAvailability)) {
			checkNamedUserLicenseAvailability(request, userToCreate, 1, userLicenses);
		}

		try {
			doInTransaction(new TransactionCallback<Void>() {
				/** @see com.oblavel.codebeamer.persistence.util.TransactionCallback#doInTransaction(org.springframework.transaction.TransactionStatus) doInTransaction() */
				public Void doInTransaction(final TransactionStatus transaction) throws Exception {
					// create user in database
					userDao.create(userToCreate);

					// assign allocated user licenses
					setUserLicenseTypes(transaction, (user != null ? user : userToCreate), userToCreate, userLicenses);

					// assign groups to the user only if its user type is "user" (not "customer" or "unlicensed") and
					// groups have been specified
					if (userGroups != null && userGroups.size() > 0) {
						setUserGroups(transaction, (user != null ? user : userToCreate), userToCreate, userGroups, comment);
					}

					return null;
				}
			});

			// write auth file if needed
			if (userToCreate.isActivated() && userType == UserType.USER) {
				// only update auth file if the new user was activated or a visible user
				apacheAuthenticationWriter.write();

				// only update auth file if the new user was activated or a visible user
				sshAuthorizedKeyWriter.write();

				// update managed repositories if a new activated visible user has been created
				updateManagedRepositories(userGroups, null);
			}

			// forward the event to the created event listeners
			eventMulticaster.fire(Created, new UserManagerEvent<ActionData>(false, userToCreate, (user == null ? userToCreate : user), request, options));

			// reindex the users
			indexer.indexArtifacts(userToCreate.getClass());
		} catch (IllegalArgumentException ex) {
			// IllegalArgumentException from the transaction or from later steps is rethrown with a
			// localized message; the message doubles as resource key and fallback.
			throw new IllegalArgumentException(getText(request, ex.getMessage(), ex.getMessage()), ex);
		} catch (DuplicateKeyException ex) {
			log.warn("User <" + userToCreate.getName() + "> already exists");
			throw new ChangeVetoedException(getText(request, "user.name.already.exists",
					"A user with the specified name already exists. Please choose another name."));
		}
	}

	/**
	 * Changes a user account
	 *
	 * @param user
	 *            the persisted user object initiating this operation
	 * @param userToUpdate
	 *            the user object to update
	 * @param groupIds
	 *            the new user groups
	 * @param licenses
	 *            the user licenses
	 * @param actionData
	 *            additional data to this action (request, user options, etc.)
	 * @throws AccessRightsException
	 *             if the initiating user is not authorized to change the specified user account
	 * @throws ChangeVetoedException
	 *             if an event listener denied this operation
	 */
	public void update(final UserDto user, final UserDto userToUpdate, final Collection<Integer> groupIds, final Map<String, UserLicenseType> licenses, final ActionData actionData) throws AccessRightsException,
			ChangeVetoedException {
		final HttpServletRequest request = (actionData != null ? actionData.getRequest() : null);
		final EnumSet<Option> options = ((actionData != null && (actionData.getData() instanceof EnumSet)) ? ((EnumSet<Option>) actionData.getData()) : EnumSet.noneOf(Option.class));
		final String comment = (actionData != null ? actionData.getComment() : null);

		validate(user, userToUpdate);

		// only users with "Administrate accounts" permission can change other user accounts,
		if ((user != null && !Config.isAnonymousUser(user)) || options.contains(Option.DontCheckUserAdminPermission)) {
			final EntityCache entityCache = EntityCache.getInstance(user);
			// A null user is treated as account admin; this is the internal-operation path reached
			// through DontCheckUserAdminPermission.
			final boolean userIsAccountAdmin = (user == null || entityCache.hasPermission(UserPermission.account_admin));

			if (!userIsAccountAdmin) {
				final boolean edittingOwnAccount = IdentifiableDto.equals(user, userToUpdate);
				final boolean accountSelfAdminPermission = edittingOwnAccount && hasAppropiateUpdatePermission(user, userToUpdate, entityCache, request);
				if (!accountSelfAdminPermission) {
					final String msg = "User '" + user + "' is not authorized to administer account '" + userToUpdate + "'";
					log.warn(msg);
					throw new AccessRightsException(getText(request, "error.account.modification", "User {0} is not authorized to modify this account", user));
				}
			}

			final UserDto oldDto = userDao.findById(userToUpdate.getId());
			if (oldDto == null) {
				throw new IllegalArgumentException("User '" + userToUpdate + "' to update not found");
			}
			final Map<String, UserLicenseType> oldLicenses = getUserLicenseTypes(userToUpdate);

			// ignore all licenses on non account admins
			final Map<String, UserLicenseType> userLicenses = (userIsAccountAdmin && (licenses != null) ? validateUserLicenses(licenses, !userToUpdate.isDisabled(), false) : oldLicenses);
			final UserType oldUserType = ((oldLicenses != null && oldLicenses.size() > 0) ? oldLicenses.values().iterator().next().getUser() : UserType.USER);
			final UserType userType = ((userLicenses != null && userLicenses.size() > 0) ? userLicenses.values().iterator().next().getUser() : UserType.USER);

			final List<UserGroup> oldGroups = getUserGroups(userToUpdate);
			final boolean groupsEditable = (userIsAccountAdmin || options.contains(Option.DontCheckGroupEditPermission));
			// Only USER-type accounts keep group memberships; a change to another type passes an
			// empty list, so setUserGroups removes every membership.
			final List<UserGroup> userGroups = (userType == UserType.USER ? (groupsEditable && groupIds != null ? getUserGroups(groupIds) : oldGroups) : Collections.<UserGroup> emptyList());

			// keep the status flags of the existing user when current user is not admin
			if (!userIsAccountAdmin) {
				// A non-admin cannot change the activation or status flags of the account, even
				// their own.
				userToUpdate.setStatus(oldDto.getStatus());
			}

			// date formats cannot be null
			computeDateFormats(userToUpdate);

			// forward the event to the updated event listeners
			final String message = eventMulticaster.fire(Updated, new UserManagerEvent<ActionData>(true, userToUpdate, oldDto, user, request, options));
			if (message != null) {
				log.warn("Update of user [" + userToUpdate + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}

			// check the user license counters (existing user is re-activated, or existing licensed users are upgraded)
			if (userToUpdate.isActivated() && !options.contains(Option.DontCheckLicenseAvailability)) {
				checkNamedUserLicenseAvailability(request, userToUpdate, 1, userLicenses);
			}

	         try {
				final List<UserGroup> changedGroups = doInTransaction(new TransactionCallback<List<UserGroup>>() {
					/** @see com.oblavel.codebeamer.persistence.util.TransactionCallback#doInTransaction(org.springframework.transaction.TransactionStatus)
					 *      doInTransaction() */
					@Override
					public List<UserGroup> doInTransaction(final TransactionStatus transaction) throws Exception {
			            // update user in database
						userDao.update(userToUpdate);

						// assign allocated user licenses
						setUserLicenseTypes(transaction, (user != null ? user : userToUpdate), userToUpdate, userLicenses);

						// assign groups to the user only if its user type is "user" (not "customer" or "unlicensed")
						final List<UserGroup> result = setUserGroups(transaction, (user != null ? user : userToUpdate), userToUpdate, userGroups, comment);

						// deny the change request, if the sysadmin group would not have active members anymore
						final UserGroup sysadminGroup = findUserGroup(oldGroups, "sysadmin");
						// Only a previously active sysadmin member who is deactivated or leaves
						// the sysadmin group can drop the active-admin count. The check runs
						// inside the transaction after setUserGroups, so the member query already
						// reflects this change, and the exception rolls the whole update back.
						if (oldDto.isActivated() && sysadminGroup != null && (!userToUpdate.isActivated() || !userGroups.contains(sysadminGroup))) {
							int activeSysAdmins = 0;
							// getGroupMembers passes a null user, so no visibility filter applies
							// to the member lookup and every member of the sysadmin group is
							// counted.
							for (final UserDto otherSysAdmin : getGroupMembers(null, sysadminGroup.getId())) {
								if (otherSysAdmin.isActivated()) {
									activeSysAdmins++;
								}
							}
							// Throwing an IllegalArgumentException with a message key lets the
							// outer catch translate the key through getText into a localized
							// message.
							if (activeSysAdmins == 0) {
								// The message is a resource key, not display text; the catch block
								// below resolves it per request.
								throw new IllegalArgumentException("error.nosysadmin.would.exist");
							}
						}

						// verify the account moved to customer status is not a member in more than one project
						if (userType == UserType.CUSTOMER && oldUserType == UserType.USER) {
							// Runs inside the transaction, so a user who belongs to more than one
							// project makes the IllegalStateException roll back the user, license
							// and group changes together.
							checkIfCanBeConvertedToCustomer(oldDto, false);
						}

						return result;
					}
				});

				// refresh auth file if the user was (de-)activated or a visible user
				if ((userToUpdate.isActivated() || oldDto.isActivated()) && (userType != UserType.CUSTOMER || oldUserType != UserType.CUSTOMER)) {
					Map<Integer, Membership> projectRolesToUpdate = null;

					// only update auth file if the user activation, type, name or unused1 field has been changed
					if (userToUpdate.isActivated() != oldDto.isActivated() || userType != oldUserType
							|| !StringUtils.equals(userToUpdate.getName(), oldDto.getName()) || !StringUtils.equals(userToUpdate.getUnused1(), oldDto.getUnused1())) {
						apacheAuthenticationWriter.write();

						sshAuthorizedKeyWriter.write();

						// get the ids of all projects which this user is a member of.
						projectRolesToUpdate = projectDao.getUserProjectMemberships(userToUpdate.getId(), null, true);

						// update managed repositories if a visible user has been activated / deactivated
						updateManagedRepositories(changedGroups, projectRolesToUpdate);

						// invalidate disabled user's session immediately
						if (!userToUpdate.isActivated()) {
							try {
								final List<HttpSession> userSessions = SessionListener.getActiveUserSessions(userToUpdate);
								if ((userSessions != null) && (userSessions.size() > 0)) {
									for (HttpSession session : userSessions) {
										try {
											// invalidate() throws IllegalStateException for a
											// session that is already invalid; such sessions are
											// skipped.
											session.invalidate();
										} catch (IllegalStateException ex) {
											// ignore
										}
									}
								}
							} catch (Throwable ex) {
								log.warn("Invalidating active sessions of user " + userToUpdate + " failed", ex);
							}
						}
					}
				}

				// forward the event to the updated event listeners
				eventMulticaster.fire(Updated, new UserManagerEvent<ActionData>(false, userToUpdate, oldDto, (user == null ? userToUpdate : user), request,
						options));

				// reindex the users
				indexer.indexArtifacts(userToUpdate.getClass());

				// if the user's product licenses have changed, update the user and licenses stored in his active session(s)
				if (!userLicenses.keySet().equals(oldLicenses.keySet())) {
					try {
						final List<HttpSession> userSessions = SessionListener.getActiveUserSessions(userToUpdate);
						if ((userSessions != null) && (userSessions.size() > 0)) {
							for (HttpSession session : userSessions) {
								ControllerUtils.setCurrentUser(session, userToUpdate, userLicenses);
							}
						}
						// The current request is refreshed separately when users edit their own
						// account.
						if (IdentifiableDto.equals(user, userToUpdate)) { // current user
							ControllerUtils.setCurrentUser(request, userToUpdate, userLicenses);

						}
					} catch (Throwable ex) {
						log.warn("Updating update active sessions of user " + userToUpdate + " failed", ex);
					}
				}
			} catch (IllegalArgumentException ex) {
				// The exception message is used as a resource key with itself as the fallback, so
				// both keys and plain messages pass through.
				throw new IllegalArgumentException(getText(request, ex.getMessage(), ex.getMessage()), ex);
			} catch (DuplicateKeyException ex) {
				// A duplicate name found by the database at write time is reported like the
				// pre-check in create.
				throw new ChangeVetoedException(getText(request, "user.name.already.exists",
					"A user with the specified name already exists. Please choose another name."));
			}
		} else {
			throw new AccessRightsException(user == null ? "Unknown" : "Anonymous user cannot update " + userToUpdate);
		}
	}

    /**
     * Checks whether a user without account admin permission may update the given account. Only the own account can be updated,
     * either with the "account admin own" permission, or if only the time zone and date format were changed and the user may modify those.
     *
     * @param user
     *            the persisted user object initiating this operation
     * @param userToUpdate
     *            the user object to update
     * @param entityCache
     *            the entity cache of the initiating user
     * @param request
     *            the HTTP request
     * @return {@code true} if the update is allowed
     */
    private boolean hasAppropiateUpdatePermission(UserDto user, UserDto userToUpdate, EntityCache entityCache, HttpServletRequest request) {
        // only the own account can be edited without admin privileges
		final boolean editOwn = IdentifiableDto.equals(user, userToUpdate);
		if (!editOwn) {
			return false;
		}

        // The account_admin_own permission allows any change to the own account.
        boolean result = entityCache.hasPermission(UserPermission.account_admin_own);

        if (!result) {
            // Without that permission, the edit is allowed only if the diff is empty after
            // removing the time zone and date format difference, and removing that difference
            // requires the matching permission.
            final Collection<UserDto.UserDiff> diffs = user.diff(userToUpdate);
            // modify own timezone / dateformat is allowed without admin privileges
            if (entityCache.hasPermission(UserPermission.account_modify_own_timezone_dateformat)) {
                diffs.remove(UserDto.UserDiff.TimeZoneAndDateFormat);
            }
            if (!diffs.isEmpty()) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
	}

	/**
	 * Deletes a user account
	 *
	 * @param user
	 *            the persisted user object initiating this operation
	 * @param userToDeleteId
	 *            the id of the user object to delete
	 * @param actionData
	 *            additional data to this action (request, user options, etc.)
	 * @throws ChangeVetoedException
	 *             if an event listener denied this operation
	 */
	public void delete(final UserDto user, final Integer userToDeleteId, final ActionData actionData) throws ChangeVetoedException {
		final EnumSet<Option> options = ((actionData != null && (actionData.getData() instanceof EnumSet)) ? ((EnumSet<Option>) actionData.getData()) : EnumSet.noneOf(Option.class));

		// only users with "Administrate accounts" permission can delete other user accounts,
		if (!canAdministrateAccounts(user) && !options.contains(Option.DontCheckUserAdminPermission)) {
			if (user != null) {
				log.warn("User '" + user + "' is not authorized to delete accounts");
			}

			return;
		}

		final UserDto userManipulated = userDao.findById(userToDeleteId);
		// Deleting an unknown ID is a no-op.
		if (userManipulated == null) {
			return;
		}

		// deleting a user account triggers a re-write of the auth file only if the user was activated and
		// of user type "user"
		final Map<String, UserLicenseType> userLicenses = getUserLicenseTypes(userManipulated);
		UserType userType = ((userLicenses != null && userLicenses.size() > 0) ? userLicenses.values().iterator().next().getUser() : UserType.USER);
		// Repository and auth file updates are needed only for activated USER accounts, the same
		// condition used on create.
		final boolean scmRelevant = (userManipulated.isActivated() && userType == UserType.USER);
		final List<UserGroup> userGroups = (scmRelevant ? getUserGroups(userManipulated) : null);

		Map<Integer, Membership> projectMemberships = null;
		if (scmRelevant) {
			// get the ids of all projects which this user is a member of.
			projectMemberships = projectDao.getUserProjectMemberships(userManipulated.getId(), null, false);
		}

		final HttpServletRequest request = (actionData == null ? null : actionData.getRequest());

		// forward the event to the deleted event listeners
		final String message = eventMulticaster.fire(Deleted, new UserManagerEvent<ActionData>(true, userManipulated, user, request, options));
		if (message != null) {
			log.warn("Delete of user [" + userManipulated + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// delete user
		userDao.delete(userManipulated);

		// update managed repositories
		if (scmRelevant) {
			// Repositories are updated with memberships captured before deletion, so the user's
			// access is withdrawn from each project.
			updateManagedRepositories(userGroups, projectMemberships);

			// refresh auth file
			apacheAuthenticationWriter.write();

			// refresh ssh auth file
			sshAuthorizedKeyWriter.write();
		}

		// remove the user from the search index
		indexer.delete(userManipulated);

		// forward the event to the deleted event listeners
		eventMulticaster.fire(Deleted, new UserManagerEvent<ActionData>(false, userManipulated, user, request, options));
	}

	/**
	 * Returns the configured default user licenses
	 *
	 * @param forNewUsers
	 *            use {@link Config#getDefaultNewUserLicenseType() default new user license type}
	 * @return the map of product license types to user license types
	 */
	public Map<String, UserLicenseType> getDefaultUserLicense(final boolean forNewUsers) {
		Map<String, UserLicenseType> result = Collections.emptyMap();

		// A configured default product for new accounts is used when it exists; otherwise the
		// primary product license is used.
		ProductLicense product = (forNewUsers ? licenseCode.getProductLicense(Config.getDefaultNewAccountLicense()) : licenseCode.getProductLicense());
		if (product == null) {
			product = licenseCode.getProductLicense();
		}
		if (product != null) {
			UserLicense pool = product.getUserLicense(forNewUsers ? Config.getDefaultNewUserLicenseType() : null);
			// A pool that exists but holds zero licenses falls back to the product's default pool.
			if (pool == null || pool.getLicenses() == 0) {
				pool = product.getUserLicense(null);
			}
			if (pool != null) {
				// The result is an immutable singleton; validateUserLicenses copies it before
				// returning it.
				result = Collections.singletonMap(product.getType(), pool.getType());
			}
		}

		return result;
	}

	/**
	 * Validates the specified user license types and adds the default user license on demand
	 *
	 * @param licenses
	 *            the user licenses to validate
	 * @param addDefault
	 *            {@code true} if the default user license should be added when no valid license remains
	 * @param forNewUsers
	 *            {@code true} if the given user is about to be created, {@code false} when the license should be assigned to an exisiting user
	 * @return the possibly extended user licenses set
	 */
	protected Map<String, UserLicenseType> validateUserLicenses(final Map<String, UserLicenseType> licenses, final boolean addDefault, final boolean forNewUsers) {
		Map<String, UserLicenseType> result = Collections.emptyMap();

		if (licenses != null && licenses.size() > 0) {
			UserLicenseType license = null;
			UserType type = null;

			// A LinkedHashMap keeps the insertion order, so the first value is the primary
			// product's license if present; callers derive the user type from
			// values().iterator().next().
			result = new LinkedHashMap<String, UserLicenseType>(licenses.size());
			try {
				final ProductLicense primaryProduct = licenseCode.getProductLicense();
				// A license entry keyed by null stands for the primary product. It is resolved
				// first so that its user type fixes the type every other product license must
				// share.
				if (primaryProduct != null && (license = licenses.get(null)) != null) {
					final UserLicense pool = primaryProduct.getUserLicense(license);
					if (pool != null && pool.getLicenses() > 0) {
						type = pool.getUserType();
						result.put(primaryProduct.getType(), pool.getType());
					}
				}
			} catch (Throwable e) {
			}
			for (final ProductLicense product : licenseCode.getProductLicenses()) {
				if ((license = licenses.get(product.getType())) != null) {
					final UserLicense pool = product.getUserLicense(license);
					// Pools with zero licenses are dropped, and once a user type is fixed, pools
					// of a different user type are skipped. A user therefore never ends up with
					// licenses of mixed user types.
					if (pool != null && pool.getLicenses() > 0 && (type == null || pool.getUserType() == type)) {
						type = pool.getUserType();
						// A product already filled from the null-keyed primary entry keeps that
						// entry, so the explicit primary choice wins over a type-keyed duplicate.
						if (!result.containsKey(product.getType())) {
							result.put(product.getType(), pool.getType());
						}
					}
				}
			}
		}

		// The default is added only when no valid license survived validation, not when some
		// licenses were merely dropped.
		if (result.isEmpty() && addDefault) {
			result = getDefaultUserLicense(forNewUsers);
			if (result.size() > 0) {
				// The default is copied into a HashMap so that callers such as setUserLicenseTypes
				// can remove entries from the result; a singleton map would not allow that.
				result = new HashMap<String, UserLicenseType>(result);
			}
		}

		return result;
	}

	/**
	 * Checks the availability of the specified named user licenses.
	 *
	 * @param request
	 *            the HTTP request
	 * @param user
	 *            the user to exclude from count or {@code null}
	 * @param count
	 *            the required count of user licenses
	 * @param licenses
	 *            the required user license types per product license
	 * @throws IllegalStateException
	 *             if there are not enough available licenses
	 */
	public void checkNamedUserLicenseAvailability(final HttpServletRequest request, final UserDto user, final int count, final Map<String, UserLicenseType> licenses) throws IllegalStateException {
		if ((licenses != null) && (licenses.size() > 0)) {
			final Map<String, UserLicenseType> toCheck = new HashMap<String, UserLicenseType>(licenses.size());
			for (Map.Entry<String, UserLicenseType> license : licenses.entrySet()) {
				// Only named licenses are counted here; entries with a null product key are
				// skipped too.
				if ((license.getKey() != null) && (license.getValue() != null) && (license.getValue().kindOf(LicenseKind.NAMED))) {
					toCheck.put(license.getKey(), license.getValue());
				}
			}

			if (toCheck.size() > 0) {
				// The user being updated is excluded from the count, so re-saving an already
				// licensed user does not need an extra seat.
				final Map<String, LicenseUsers> used = getUsersPerProductLicense(user);
				for (Map.Entry<String, UserLicenseType> check : toCheck.entrySet()) {
					final LicenseUsers users = used.get(check.getKey());
					// A product with no usage statistics counts as zero available. Availability is
					// measured against count, e.g. count 1 needs at least one free named seat of
					// that type.
					if (users == null || users.getAvailable(check.getValue()) < count) {
						final String msg = getText(request, "sysadmin.no.license.available", "Not enough {0} {1} available", check.getKey(), check.getValue());
						throw new IllegalStateException(msg);
					}
				}
			}
		}
	}

	/**
	 * Checks the availability of the specified named user licenses.
	 *
	 * @param request
	 *            the HTTP request
	 * @param count
	 *            the required count of user licenses
	 * @param licenses
	 *            the list of required license types per type
	 * @throws IllegalStateException
	 *             if there are not enough available licenses
	 */
	public void checkUserLicenseAvailability(final HttpServletRequest request, final int count, final Map<String, UserLicenseType> licenses) throws IllegalStateException {
		// At least one license is always required, even if count is 0 or negative.
		checkNamedUserLicenseAvailability(request, null, Math.max(1, count), validateUserLicenses(licenses, true, true));
	}

	/**
	 * Collects the counts of various user license types
	 *
	 * @param exclude
	 *            the user to exclude from count or {@code null}
	 * @return the map of product license statistics
	 */
	public Map<String, LicenseUsers> getUsersPerProductLicense(final UserDto exclude) {
		Map<String, LicenseUsers> result = Collections.emptyMap();

		if (licenseCode != null) {
			final Collection<ProductLicense> licensed = licenseCode.getProductLicenses();
			if (licensed != null && licensed.size() > 0) {
				result = new LinkedHashMap<String, LicenseUsers>(licensed.size());
				for (ProductLicense license : licensed) {
					result.put(license.getType(), new LicenseUsers(license));
				}

				// determine default user license
				final ProductLicense defaultLicense = licenseCode.getProductLicense();
				final UserLicense defaultUserPool = (defaultLicense != null ? defaultLicense.getUserLicense(null) : null);

				// count the users per product and user license
				final Map<String, Object> params = new HashMap<String, Object>(8);
				params.put("licenses", new ArrayList<String>(result.keySet()));
				params.put("defaultLicType", defaultLicense != null ? defaultLicense.getType() : null);
				params.put("defaultUsrType", (defaultUserPool != null ? defaultUserPool.getType().getId() : null));
				if (exclude != null) {
					params.put("excludeUserId", exclude.getId());
				}
				// Each returned reference carries the product type as name, the user license type
				// ID as type ID and the user count as ID.
				final List<ReferenceDto> found = findList("countUsersPerLicense", params);
				if (found != null && found.size() > 0) {
					for (ReferenceDto count : found) {
						final LicenseUsers license = result.get(count.getName());
						// Rows for products no longer present in the license are ignored.
						if (license != null && count.getId() != null) {
							license.addCount(UserLicenseType.findById(count.getTypeId()), count.getId());
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Collects the counts of various user license types of a given product
	 *
	 * @param type
	 *            the product license type
	 * @return the user license counts
	 */
	public LicenseUsers getLicensedUsers(final String type) {
		// A blank type gives null without querying the database.
		return StringUtils.isNotBlank(type) ? getUsersPerProductLicense(null).get(type) : null;
	}

	/**
	 * Updates the user licenses based on product type
	 *
	 * The update is done for the target user, and the log is done with the changing user.
	 *
	 * @param transaction
	 *            the connection transaction
	 * @param user
	 *            the changing user
	 * @param subject
	 *            the target user
	 * @param licenses
	 *            the new user licenses
	 */
	protected void setUserLicenseTypes(final TransactionStatus transaction, final UserDto user, final UserDto subject, final Map<String, UserLicenseType> licenses) {
		/** check user licenses */
		final Map<String, UserLicenseType> missing = validateUserLicenses(licenses, false, false);

        // one single mask and default license type: check with default user license of "primary" product-license
        if (missing != null && missing.size() == 1) {
			final ProductLicense defaultLicense = licenseCode.getProductLicense();
			if (defaultLicense != null) {
				final UserLicense defaultUserPool = defaultLicense.getUserLicense(null);
				// remove() returns null if the single entry belongs to a non-primary product; that
				// entry stays in the map unchanged.
				final UserLicenseType defaultUserType = missing.remove(defaultLicense.getType());
				if (defaultUserType != null && defaultUserPool != null && defaultUserType != defaultUserPool.getType()) {
					missing.put(null, defaultUserType);
				}
            }
        }

        // check existing user licenses
        final Map<String, ArtifactDto> existing = userDao.getUserLicenses(subject.getId(), null);
        if (existing != null && existing.size() > 0) {
            final List<ArtifactDto> toUpdate = new ArrayList<ArtifactDto>(existing.size());
            for (Map.Entry<String, ArtifactDto> exists : existing.entrySet()) {
                // Each stored association is matched and removed from the missing map, so whatever
                // remains afterwards has no association yet and must be created.
                final UserLicenseType licenceType = missing.remove(exists.getKey());
                ArtifactDto association = exists.getValue();
                // A null license type for an existing association means the license is no longer
                // wanted, and the status is cleared to null rather than the association being
                // deleted.
                if (IdentifiableDto.compareInteger((association.getStatus() != null ? association.getStatus().getId() : null), (licenceType != null ? licenceType.getId() : null)) != 0) {
                    // update status, if it was changed
                    association = association.clone();
                    association.setLastModifiedBy(user);
                    // A null last-modified time is set here, leaving the timestamp to be supplied
                    // on update.
                    association.setLastModifiedAt(null);
                    association.setStatus((licenceType != null ? (new ArtifactStatusDto(licenceType.getId(), null)) : null));
					association.setComment(null); // create a new transition in the change history table
                    toUpdate.add(association);
                }
            }

            // update user licenses
            artifactDao.update(toUpdate);
        }

        // check missing user license associations
        if (missing.size() > 0) {
            final List<IdentifiableFieldValueDto> userLicenses = new ArrayList<IdentifiableFieldValueDto>(missing.size());
			for (Map.Entry<String, UserLicenseType> userLicense : missing.entrySet()) {
				// Null license values are skipped, so no association without a status is created.
				if (userLicense.getValue() != null) {
					final ArtifactDto association = new ArtifactDto();
					association.setTypeId(Integer.valueOf(17));
					association.setName(USER_LICENSE.getName());
					association.setOwner(user);
					association.setGenericReferenceId(subject.getId());
					association.setStatus(new ArtifactStatusDto(userLicense.getValue().getId(), null));
					artifactDao.create(association);
	                // The association ID is only available after create(), so the batch record
	                // must be built after each artifact is persisted.
	                userLicenses.add(new IdentifiableFieldValueDto(subject, association.getId(), userLicense.getKey(), null));
				}
            }
            // The link rows for all new associations are written in one batch after the loop,
            // within the same transaction.
            batch(transaction, 1, userLicenses.size(), "createUserLicense", userLicenses);
        }
	}

	/**
	 * Collects the product licenses allocated to a user
	 *
	 * @param user
	 *            the user
	 * @return the user's product licenses detail
	 */
	public Map<String, ArtifactDto> getUserLicenses(final UserDto user) {
		Map<String, ArtifactDto> result = Collections.emptyMap();

		if (user != null && user.getId() != null) {
			final Map<String, ArtifactDto> found = userDao.getUserLicenses(user.getId(), null);
			if (found != null && found.size() > 0) {
				result = new HashMap<String, ArtifactDto>(found.size());
				for (Map.Entry<String, ArtifactDto> license : found.entrySet()) {
					ProductLicense product = (license.getKey() != null ? licenseCode.getProductLicense(license.getKey()) : licenseCode.getProductLicense());
					if (product != null) {
						result.put(product.getType(), license.getValue());
					}
				}
			}
		}

		return result;
	}

	/**
	 * Updates the user licenses based on product type
	 *
	 * The update is done for the target user, and the log is done with the changing user.
	 *
	 * @param user
	 *            the changing user
	 * @param subject
	 *            the target user
	 * @param licenses
	 *            the user licenses to set
	 */
	public void setUserLicenseTypes(final UserDto user, final UserDto subject, final Map<String, UserLicenseType> licenses) {
		// The changing user is required because it is recorded as owner and modifier of the
		// license associations.
		if (user == null || user.getId() == null) {
			throw new IllegalArgumentException("Parameter user is invalid");
		}
		if (subject != null && subject.getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {
				/** @see com.oblavel.codebeamer.persistence.util.TransactionCallback#doInTransaction(org.springframework.transaction.TransactionStatus)
				 *      doInTransaction() */
				@Override
				public Void doInTransaction(final TransactionStatus transaction) throws Exception {
					setUserLicenseTypes(transaction, user, subject, licenses);
					return null;
				}
			});
		}
	}

	/**
	 * Collects the product license types allocated to a user
	 *
	 * @param user
	 *            the user
	 * @return the user's product license type map
	 */
	public Map<String, UserLicenseType> getUserLicenseTypes(final UserDto user) {
		Map<String, UserLicenseType> result = Collections.emptyMap();

		if (user != null && user.getId() != null) {
			result = userDao.getUserLicenseTypes(user.getId(), null);
			// Stored licenses are re-validated against the current license, so expired or
			// zero-size pools disappear and non-disabled users receive the default.
			result = validateUserLicenses(result, !user.isDisabled(), false);
		}

		return result;
	}

	/**
	 * Checks the if a codeBeamer feature is enabled by one of the user's product licenses or not.
	 *
	 * @param user
	 *            the user
	 * @param featureKey
	 *            the feature to check
	 * @return {@code true} if the user can use the product feature; {@code false} otherwise
	 */
	public boolean isFeatureEnabledByLicense(final UserDto user, final String featureKey) {
		boolean hasLicense = false;

		if (licenseCode != null) {
			for (String license : getUserLicenseTypes(user).keySet()) {
				final ProductLicense product = licenseCode.getProductLicense(license);
				// getProductLicense may return null for a stored type no longer in the license;
				// this call assumes it does not.
				if (product.isEnabled(featureKey)) {
					hasLicense = true;
					break;
				}
			}
		}

		return hasLicense;
	}

	/**
	 * Collects the product licenses which are granted to a user
	 *
	 * @param user
	 *            The user which will be checked for the license condition
	 * @return The product licenses with the product license (key) where the user has the license and
	 *         the options in the license (each product license could have multiple options)
	 */
	public Map<String, List<String>> getProductLicensesWithOptions(final UserDto user) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();

		if (licenseCode != null) {
			for (String license : getUserLicenseTypes(user).keySet()) {
				final ProductLicense product = licenseCode.getProductLicense(license);
				result.put(product.getType(), product.getOptions());
			}
		}

		return result;
	}

	/**
	 * Collects the product license types of a list of users
	 *
	 * @param users
	 *            the users
	 * @return the map of user id to product license type map
	 */
	public Map<Integer, Map<String, UserLicenseType>> getUserLicenseTypes(final Collection<?> users) {
		final Map<Integer, Map<String, UserLicenseType>> result = userDao.getUserLicenseTypes(users, null);
		if (result != null && result.size() > 0) {
			for (final Map.Entry<Integer, Map<String, UserLicenseType>> user : result.entrySet()) {
				// Here a default is always added, unlike the single-user variant, which skips it
				// for disabled users.
				user.setValue(validateUserLicenses(user.getValue(), true, false));
			}
		}

		return result;
	}

	/**
	 * Removes all user data and leaves an anonymized user clone
	 *
	 * @param user
	 *            the user to sanitize
	 */
	public void sanitizeUserData(final UserDto user) {
		UserDaoImpl.sanitizeUserData(user);
	}

	/**
	 * Checks whether a user can be converted to a customer. Remains a user in case she is a member of multiple projects.
	 *
	 * @param user
	 *            the user to check
	 * @param ignoreGroups
	 *            {@code true} if the user's group (role) membership should be ignored
	 * @throws IllegalStateException
	 *             if the user has multiple memberships
	 */
	public void checkIfCanBeConvertedToCustomer(final UserDto user, final boolean ignoreGroups) throws IllegalStateException {
		if (user != null) {
			final Map<Integer, Membership> projectMemberships = projectDao.getUserProjectMemberships(user.getId(), null, ignoreGroups);
			// Only the project memberships are counted: exactly one project is allowed, and zero
			// is allowed as well.
			if (projectMemberships != null && projectMemberships.size() > 1) {
				final StringBuffer msg = new StringBuffer(200);
				msg.append("User '").append(user.getName()).append("' cannot become a Customer, because he is member in more than one project: ").append(projectMemberships.keySet());
				throw new IllegalStateException(msg.toString());
			}
		}
	}

	/**
	 * Validates a user object.
	 *
	 * @throws IllegalArgumentException
	 *             if the passed object is {@code null} or invalid
	 */
	protected void validate(final UserDto user, final UserDto userManipulated) throws IllegalArgumentException {
		if (userManipulated == null) {
			throw new IllegalArgumentException("UserDto must be passed");
		}

		// The trimmed name is written back, so leading and trailing whitespace is stripped from
		// every created or updated login name.
		final String userManipulatedName = StringUtils.trimToNull(userManipulated.getName());
		if (userManipulatedName == null) {
			throw new IllegalArgumentException("Unknown user cannot access user accounts");
		}

		userManipulated.setName(userManipulatedName);
	}

	/**
	 * Returns all user accounts
	 *
	 * @param user
	 *            {@link UserDto#getId() requesting user ID}
	 * @return the list of users, or an empty list if the user is not an {@link #canAdministrateAccounts(UserDto) account administrator}
	 */
	public List<UserDto> findAll(final UserDto user) {
		validateUser(user);

		// only users with "Administrate accounts" permission can get all accounts
		if (!canAdministrateAccounts(user)) {
			// validateUser is expected to reject a null user before user.getId() is reached.
			log.warn("User (id: " + user.getId() + ") is not authorized to get all accounts");
			return Collections.emptyList();
		}

		return userDao.findAll(user);
	}

	/**
	 * Gets the user by the specified user id
	 *
	 * @param user
	 *            the user to check user permissions for
	 * @param userToFindId
	 *            the ID of the user to find
	 * @return the corresponding user or {@code null}, when not found
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findById(UserDto, Integer)
	 */
	public UserDto findById(final UserDto user, final Integer userToFindId) {
		return userDao.findById(user, userToFindId);
	}

	public UserDto findBySlackUserId(final String slackUserId) {
		return userDao.getUserBySlackUserId(slackUserId);
	}

	/**
	 * Returns a list of users by the specified user IDs
	 *
	 * @param user
	 *            the user to check user permissions for
	 * @param userToFindIds
	 *            the collection of user IDs to find
	 * @return the list of found users
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findById(com.oblavel.codebeamer.persistence.dto.UserDto, Collection)
	 */
	public List<UserDto> findById(final UserDto user, final Collection<?> userToFindIds) {
		return userDao.findById(user, userToFindIds);
	}

	/**
	 * Gets the user by the specified username
	 *
	 * @param user
	 *            the user to check user permissions for
	 * @param userName
	 *            the login name of the user to find
	 * @return the corresponding {@link UserDto user} or {@code null} if a user with the specified name is not found
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByName(java.lang.String)
	 */
	public UserDto findByName(final UserDto user, final String userName) {
		final UserDto found = userDao.findByName(userName);
		// The second lookup applies the requesting user's visibility rules; the first one only
		// resolves the name.
		return (found != null ? findById(user, found.getId()) : null);
	}

	/**
	 * Collects all users assigned to the specified role in the given project
	 *
	 * @param user
	 *            the requesting user
	 * @param projectId
	 *            the project id
	 * @param roleName
	 *            the role to find
	 * @return the users with the specified role in the given project
	 */
	public List<UserDto> findByProjectAndRole(final UserDto user, final Integer projectId, final String roleName) {
		return findByProjectAndRole(user, projectId, PersistenceUtils.createSingleItemList(roleName), true);
	}

	/**
	 * Collects all users assigned to one of the specified roles in the given project
	 *
	 * @param user
	 *            the requesting user
	 * @param projectId
	 *            the project id
	 * @param roleNames
	 *            the roles to find
	 * @param includeLinkedRoles
	 *            if {@code true} find users with roles having a inheritance link to the specified role name as well
	 * @return the users with the specified role in the given project
	 */
	public List<UserDto> findByProjectAndRole(final UserDto user, final Integer projectId, final List<String> roleNames, final boolean includeLinkedRoles) {
		return userDao.findByProjectIdAndRoles(user, projectId, roleNames, includeLinkedRoles);
	}

	/**
	 * Collects all system administrator users
	 *
	 * @return the list of users in the Sys-Admin group
	 */
	public List<UserDto> findSysAdmins() {
		return findGroupMembers(null, "sysadmin");
	}

	/**
	 * Collects all users with the "Project Admin" role in the given project
	 *
	 * @param projectId
	 *            the project id
	 * @return the project administrator users
	 */
	public List<UserDto> findProjectAdminsByProjectId(final Integer projectId) {
		return findByProjectAndRole(null, projectId, "Project Admin");
	}

	/**
	 * Collects all visible users who are a member of the project for which the id is specified
	 *
	 * @param user
	 *            the user to check user permissions for
	 * @param projectId
	 *            the project id to find all users for
	 * @param includeLinkedRoles
	 *            if {@code true} find users with roles having a inheritance link to the specified role name as well
	 * @return the list of users who are a member of the project, sorted by name
	 */
	public List<UserDto> findByProject(final UserDto user, final Integer projectId, final boolean includeLinkedRoles) {
		return userDao.findByProjectId(user, projectId, includeLinkedRoles);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.FilterHandler#getEntityTypeId()
	 */
	@Override
	public Integer getEntityTypeId() {
		return EntityCache.USER_TYPE;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.FilterHandler#evaluate(com.oblavel.codebeamer.persistence.dto.UserDto,
	 *      com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto, com.oblavel.codebeamer.persistence.util.LocalString)
	 */
	@Override
	public List<UserDto> evaluate(final UserDto user, final ReferenceFilterDto filter, final LocalString pattern) {
		return (filter != null && getEntityTypeId().equals(filter.getTypeId()) ? evaluate(user, Collections.singletonList(filter), pattern) : Collections.<UserDto> emptyList());
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.FilterHandler#evaluate(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection,
	 *      com.oblavel.codebeamer.persistence.util.LocalString)
	 */
	@Override
	public List<UserDto> evaluate(final UserDto user, final Collection<? extends ReferenceFilterDto> filters, final LocalString pattern) {
		List<UserDto> result = Collections.emptyList();

		if (filters != null && filters.size() > 0) {
			// The TreeSet removes users matched by several filters and sorts them by their natural
			// order.
			final Set<UserDto> users = new TreeSet<UserDto>();
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && getEntityTypeId().equals(filter.getTypeId())) {
					List<UserDto> found = null;

					final ReferenceDto<?> domain = filter.getReference();
					// A filter referring to a project is read as a comma list of project
					// permissions, numeric role IDs or role names; unknown role names are dropped.
					if (domain != null && EntityCache.PROJECT_TYPE.equals(domain.getTypeId()) && domain.getId() != null) {
						final Set<Integer> roleIds = new TreeSet<Integer>();
						final EnumSet<ProjectPermission> permissions = EnumSet.noneOf(ProjectPermission.class);
						if (StringUtils.isNotBlank(filter.getName())) {
							final StringTokenizer parser = new StringTokenizer(filter.getName(), ",");
							while (parser.hasMoreTokens()) {
								final String token = StringUtils.trimToNull(parser.nextToken());
								if (token != null) {
									ProjectPermission permission = null;
									try {
										// valueOf throws for tokens that are not permission names,
										// which marks them as role IDs or names.
										permission = ProjectPermission.valueOf(token);
									} catch (Throwable ex) {
										permission = null;
									}
									if (permission != null) {
										// add a permission
										permissions.add(permission);
									} else if (StringUtils.isNumeric(token)) {
										// add a role ID
										roleIds.add(Integer.valueOf(token));
									} else {
										// add a role name, resolving it to existing IDs
										final RoleDto role = roleDao.findByName(token);
										if (role != null) {
											roleIds.add(role.getId());
										}
									}
								}
							}
						}

						// Empty sets are passed as null.
						found = userDao.findByProjectAndRolesOrPermissions(user, domain.getId(), (roleIds.isEmpty() ? null : roleIds), (permissions.isEmpty() ? null : permissions), false);
					} else if (StringUtils.isNotBlank(filter.getName())) {
						final Set<Integer> groupIds = new TreeSet<Integer>();
						final EnumSet<UserPermission> permissions = EnumSet.noneOf(UserPermission.class);
						final StringTokenizer parser = new StringTokenizer(filter.getName(), ",");
						while (parser.hasMoreTokens()) {
							final String token = StringUtils.trimToNull(parser.nextToken());
							if (token != null) {
								UserPermission permission = null;
								try {
									permission = UserPermission.valueOf(token);
								} catch (Throwable ex) {
									permission = null;
								}
								if (permission != null) {
									// add a permission
									permissions.add(permission);
								} else if (StringUtils.isNumeric(token)) {
									// add a group ID
									groupIds.add(Integer.valueOf(token));
								}
							}
						}
						found = userDao.findByGroupsOrPermissions(groupIds, permissions);
					} else {
						// A filter with neither project nor tokens matches all users.
						found = userDao.findAll();
					}

					if (found != null && found.size() > 0) {
						for (UserDto candidate : found) {
							// Deactivated users are never returned by a filter.
							if (candidate.isActivated() && (pattern == null || candidate.matches(pattern.toString()))) {
								users.add(candidate);
							}
						}
					}
				}
			}

			result = new ArrayList<UserDto>(users);
		}

		return result;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.FilterHandler#evaluate(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection,
	 *      com.oblavel.codebeamer.persistence.util.LocalString, com.oblavel.codebeamer.persistence.dao.PaginatedDtoList)
	 */
	@Override
	public PaginatedDtoList<UserDto> evaluate(final UserDto user, final Collection<? extends ReferenceFilterDto> filters, final LocalString pattern, final PaginatedDtoList<?> page) {
		return PaginatedDtoList.getPage(evaluate(user, filters, pattern), page);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.FilterHandler#getPredicate(java.util.Collection)
	 */
	@Override
	public FilterPredicate<UserDto> getPredicate(Collection<? extends ReferenceFilterDto> filters) {
		FilterPredicate<UserDto> result = FilterPredicates.alwaysFalse();

		if (filters != null && filters.size() > 0) {
			final List<FilterPredicate<UserDto>> predicates = new ArrayList<FilterPredicate<UserDto>>(filters.size());
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && getEntityTypeId().equals(filter.getTypeId())) {
					final ReferenceDto<?> domain = filter.getReference();
					if (domain != null && EntityCache.PROJECT_TYPE.equals(domain.getTypeId()) && domain.getId() != null) {
						final Set<Integer> roleIds = new TreeSet<Integer>();
						final EnumSet<ProjectPermission> permissions = EnumSet.noneOf(ProjectPermission.class);
						if (StringUtils.isNotBlank(filter.getName())) {
							final StringTokenizer parser = new StringTokenizer(filter.getName(), ",");
							while (parser.hasMoreTokens()) {
								final String token = StringUtils.trimToNull(parser.nextToken());
								if (token != null) {
									ProjectPermission permission = null;
									try {
										permission = ProjectPermission.valueOf(token);
									} catch (Throwable ex) {
										permission = null;
									}
									if (permission != null) {
										// add a permission
										permissions.add(permission);
									} else if (StringUtils.isNumeric(token)) {
										// add a role ID
										roleIds.add(Integer.valueOf(token));
									} else {
										// add a role name, resolving it to existing IDs
										final RoleDto role = roleDao.findByName(token);
										if (role != null) {
											roleIds.add(role.getId());
										}
									}
								}
							}
						}

						predicates.add(new ProjectMemberPredicate(domain.getId(), roleIds, permissions));
					} else if (StringUtils.isNotBlank(filter.getName())) {
						final Set<Integer> groupIds = new TreeSet<Integer>();
						final EnumSet<UserPermission> permissions = EnumSet.noneOf(UserPermission.class);
						final StringTokenizer parser = new StringTokenizer(filter.getName(), ",");
						while (parser.hasMoreTokens()) {
							final String token = StringUtils.trimToNull(parser.nextToken());
							if (token != null) {
								UserPermission permission = null;
								try {
									permission = UserPermission.valueOf(token);
								} catch (Throwable ex) {
									permission = null;
								}
								if (permission != null) {
									// add a permission
									permissions.add(permission);
								} else if (StringUtils.isNumeric(token)) {
									// add a group ID
									groupIds.add(Integer.valueOf(token));
								}
							}
						}
						predicates.add(new GroupMemberPredicate(groupIds, permissions));
					} else {
						// don't filter users at all
						predicates.clear();
						result = FilterPredicates.isInstance(UserDto.class);
						break;
					}
				}
			}
			// Multiple filters are combined with OR; with no matching filter the predicate stays
			// always-false.
			if (predicates.size() > 1) {
				result = FilterPredicates.or(predicates);
			} else if (predicates.size() > 0) {
				result = predicates.get(0);
			}
		}

		return result;
	}

	/**
	 * Checks whether a user is a system administrator or not
	 *
	 * @param user
	 *            the user to check
	 * @return {@code true} if the specified user has the "System Admin" permission
	 */
	public boolean isSystemAdministrator(final UserDto user) {
		return hasUserPermission(user, UserPermission.system_admin);
	}

	/**
	 * Checks whether the user can administrate accounts or not
	 *
	 * @param user
	 *            the user to check
	 * @return {@code true} if the specified user has the account admin permission
	 */
	public boolean canAdministrateAccounts(final UserDto user) {
		return hasUserPermission(user, UserPermission.account_admin);
	}

	/**
	 * Returns account reference for a given user
	 *
	 * @param request
	 *            the web request
	 * @param user
	 *            the user
	 * @return the account reference. Consists of the URL to the account page and the user short name
	 */
	public String getReference(final HttpServletRequest request, UserDto user) {
		return getReference(request, user, (LuceneHighlighter) null);
	}

	/**
	 * Returns account reference for a given user
	 *
	 * @param request
	 *            the web request
	 * @param user
	 *            the user
	 * @param highlighter
	 *            the search highlighter
	 * @return the account reference. Consists of the URL to the account page and the user short name
	 */
	public String getReference(final HttpServletRequest request, UserDto user, final LuceneHighlighter highlighter) {
		String refStr = null;

		if ((user != null) && (user.getId() != null)) {
			// An incompletely loaded user is reloaded by ID; if it no longer exists, no link is
			// produced.
			if (StringUtils.isBlank(user.getName()) || StringUtils.isBlank(user.getLastName())) {
				user = userDao.findById(user.getId());
				if (user == null) {
					return null;
				}
			}

			String name = getAliasName(user);
			String aliasName = StringEscapeUtils.escapeHtml(name);
			// Highlighting applies only when no account-link template is configured, i.e. when the
			// label is the plain login name.
			if (StringUtils.isBlank(Config.getAccountLink()) && highlighter != null) {
				List<String> highlights = highlighter.getHighlights(name, false);
				if (wasHighlighted(highlights)) {
					String escaped = StringEscapeUtils.escapeHtml(name);
					// The name is HTML-escaped before being wrapped in the highlight span.
					aliasName = "<span class=\"" + LuceneHighlighter.HIGHLIGHT_CSS_CLASS + "\">" + escaped + "</span>";
				}
			}

			// Parameter order matches linkPattern: context path, URL, CSS class, title, label and
			// target window.
			final String[] params = { StringUtils.defaultString(request.getContextPath()), user.getUrlLink(),
					(user.isActivated() ? (user.isLoggedIn() && Config.isUserPresenceVisible() ? "loggedinuser" : "loggedoffuser") : "disableduser"),
					StringUtils.defaultString(StringEscapeUtils.escapeHtml(user.getRealName())), aliasName,
					UserSettingSupport.getNewBrowserWindowTarget(ControllerUtils.getCurrentUser(request)) };
			final StringBuffer buf = new StringBuffer(80);
			linkPattern.format(params, buf, new FieldPosition(0));
			refStr = buf.toString();
		}

		return refStr;
	}

	/**
	 * Collects all sessions of active users
	 *
	 * @return the sessions of the active users
	 */
	public Map<String, SessionData> getLoggedInSessions() {
		final Map<String, SessionData> unique = new TreeMap<String, SessionData>();

		final Collection<SessionData> sessions = SessionListener.getSessionValues();
		for (final SessionData session : sessions) {
			if (session != null && session.getUser() != null) {
				try {
					// Sessions are keyed by login name plus remote address, so one user logged in
					// from two hosts yields two entries, while two sessions from the same host
					// yield one.
					String uniqueKey = session.getUser().getName() + "@" + session.getRemoteAddr();

					// The TreeMap orders the result by this key, so callers receive sessions
					// sorted by user name and then by address.
					final SessionData duplicate = unique.put(uniqueKey, session);
					// put() has already replaced the older entry, so if the displaced session was
					// accessed more recently it is put back. The result keeps, per
					// "name@remoteAddr" key, the session with the latest access time; e.g. two
					// browser sessions from the same host collapse into one entry.
					if (duplicate != null && duplicate.getLastAccessedTime() > session.getLastAccessedTime()) {
						unique.put(uniqueKey, duplicate);
					}
				} catch (Throwable ex) {
					// ignore
				}
			}
		}

		return unique;
	}

	/**
	 * Collects all IDs of active users
	 *
	 * @return the IDs of active users
	 */
	public Set<Integer> getLoggedInUserIds() {
		final Set<Integer> loggedInUsers = new HashSet<Integer>();

		// get the full list of logged in users
		if (Config.isUserPresenceVisible()) {
			final Map<String, SessionData> loggedInSessions = getLoggedInSessions();
			// Entries are already one per name and address, so a user with sessions from several
			// hosts is added once through the set.
			for (final String key : loggedInSessions.keySet()) {
				final UserDto user = loggedInSessions.get(key).getUser();
				if (user != null && user.isLoggedIn()) {
					loggedInUsers.add(user.getId());
				}
			}
		}

		return loggedInUsers;
	}

	/**
	 * Converts session data into user session objects
	 *
	 * @param sessions
	 *            the session data to convert
	 * @return the user sessions
	 */
	public static List<UserSessionDto> toUserSessions(final Collection<SessionData> sessions) {
		List<UserSessionDto> result = Collections.emptyList();

		if (sessions != null && sessions.size() > 0) {
			result = new ArrayList<UserSessionDto>(sessions.size());
			for (final SessionData session : sessions) {
				if (session != null && session.getUser() != null) {
					final UserSessionDto userSession = new UserSessionDto();
					userSession.setSessionId(session.getId());
					userSession.setUser(session.getUser());
					userSession.setRemoteHost(session.getRemoteAddr());
					userSession.setLoginAt(session.getLastAccessedDate());
					userSession.setLicenses(ControllerUtils.getCurrentUserLicenses(session.getSession()));
					result.add(userSession);
				}
			}
		}

		return result;
	}

	/**
	 * Collects all active user sessions
	 *
	 * @return the active sessions
	 */
	public List<UserSessionDto> getUserSessions() {
		return toUserSessions(getLoggedInSessions().values());
	}

	/**
	 * Collects all active user sessions grouped by user license and product license
	 *
	 * @return the user sessions grouped by license
	 */
	public Map<String, Map<UserLicenseType, UserLicenseSessions>> getUserLicenseSessions(final boolean includeSessions) {
		return getUserLicenseSessions(getUserSessions(), includeSessions);
	}

	/**
	 * Collects all active user sessions grouped by user license and product license
	 *
	 * @param userSessions
	 *          the active user sessions
	 * @return the user sessions grouped by license
	 */
	public Map<String, Map<UserLicenseType, UserLicenseSessions>> getUserLicenseSessions(List<UserSessionDto> userSessions, final boolean includeSessions) {
		Map<String, Map<UserLicenseType, UserLicenseSessions>> result = Collections.emptyMap();

		final Collection<ProductLicense> productLicenses = licenseCode.getProductLicenses();
		if (productLicenses != null && productLicenses.size() > 0) {
			// group sessions by product and user license type
			final Map<String, Map<UserLicenseType, List<UserSessionDto>>> sessionLookup = UserSessionDto.groupByProductAndUserLicenseType(userSessions);

			// collect user licenses
			result = new LinkedHashMap<String, Map<UserLicenseType, UserLicenseSessions>>(productLicenses.size());
			for (final ProductLicense productLicense : productLicenses) {
				Map<UserLicenseType, UserLicenseSessions> userLicenseSessions = Collections.emptyMap();
				final Collection<UserLicense> userLicenses = productLicense.getUserLicenses();
				if (userLicenses != null && userLicenses.size() > 0) {
					final Map<UserLicenseType, List<UserSessionDto>> productUsers = sessionLookup.get(productLicense.getType());
					userLicenseSessions = new LinkedHashMap<UserLicenseType, UserLicenseSessions>(userLicenses.size());
					for (UserLicense userLicense : userLicenses) {
						final List<UserSessionDto> users = (productUsers != null ? productUsers.get(userLicense.getType()) : null);
			            final UserLicenseSessions usage = new UserLicenseSessions(productLicense, userLicense, users);
			            if (!includeSessions) {
			            	usage.setSessions(null);
			            }
			            userLicenseSessions.put(userLicense.getType(), usage);
		            }
				}
				result.put(productLicense.getType(), userLicenseSessions);
			}
		}

		return result;
	}

	private boolean wasHighlighted(List<String> highlights) {
		if (highlights == null) {
			return false;
		}

		for (String h : highlights) {
			if (h.contains(LuceneHighlighter.HIGHLIGHT_CSS_CLASS)) {
				return true;
			}
		}

		return false;
	}

	public String getAliasName(UserDto user) {
		String link = Config.getAccountLink();
		String label = null;
		if (link != null) {
			// The template may reference any of these fields, so a user with any field missing is
			// reloaded in full.
			boolean toResolve = user.getName() == null || user.getEmail() == null || user.getLastName() == null || user.getFirstName() == null || user.getCompany() == null || user.getCity() == null;
			if (toResolve) {
				UserDto usr = userDao.findById(user.getId());
				if (usr == null) {
					log.warn("User " + user + " is not available");
					return "Unknown user with ID: " + user.getId();
				}
				user = usr;
			}

			VelocityContext ctx = new VelocityContext();
			ctx.put("id", user.getId());
			ctx.put("account", user.getName());
			ctx.put("email", user.getEmail());

			// A template using firstName for a user without one shows the email instead, with an
			// empty last name; the reverse applies to lastName.
			if (user.getFirstName() == null && link.contains("firstName")) {
				ctx.put("lastName", "");
				ctx.put("firstName", user.getEmail());
			} else if (user.getLastName() == null && link.contains("lastName")) {
				ctx.put("lastName", user.getEmail());
				ctx.put("firstName", "");
			} else {
				ctx.put("lastName", user.getLastName());
				ctx.put("firstName", user.getFirstName());
			}

			ctx.put("company", user.getCompany());
			ctx.put("city", user.getCity());
			// Rendering uses the US locale regardless of the viewer.
			label = templateRenderer.render(link, ctx, new TemplateRenderer.Parameters(Locale.US));
		} else {
			label = user.getName();
		}

		return label;
	}

	public List<UserDto> findActiveUsersByEmail(String email) {
		List<UserDto> activeUsers = Collections.emptyList();

		List<UserDto> users = userDao.findByNameOrEmail(null, email);
		if (users != null && !users.isEmpty()) {
			activeUsers = new ArrayList<UserDto>(users.size());
			for (UserDto userByEmail : users) {
				if (userByEmail.isActivated()) {
					activeUsers.add(userByEmail);
				}
			}
		}

		return activeUsers;
	}

	public String getLanguageName(String language, Locale locale) {
		String languageName = null;
		if (StringUtils.isNotBlank(language)) {
			// The language is rendered in the given locale, or in US English when none is given.
			languageName = new Locale(language).getDisplayLanguage((locale != null) ? locale : Locale.US);
		}

		return languageName;
	}

	public String getCountryName(String countryName, Locale locale) {
		return CountryCodes.getCountryName(countryName, locale);
	}

	/**
	 * Returns the configured default user groups
	 *
	 * @return the default user groups
	 */
	public List<UserGroup> getDefaultUserGroups() {
		List<UserGroup> result = Collections.emptyList();

		final String[] groupIds = Config.getDefaultNewAccountRole();
		if (groupIds != null && groupIds.length > 0) {
			result = new ArrayList<UserGroup>(groupIds.length);
			for (UserGroup group : getUserGroups()) {
				// A default group matches by name, by ID or by its generic reference ID.
				if (ArrayUtils.contains(groupIds, group.getName())
						|| ArrayUtils.contains(groupIds, group.getId().toString())
						|| ((group.getAttributes().getGenericReferenceId() != null)
							&& ArrayUtils.contains(groupIds, group.getAttributes().getGenericReferenceId().toString()))) {
					result.add(group);
				}
			}
		}

		return result;
	}

	/**
	 * Returns all user groups
     *
     * @return the list of all user groups
	 */
	public List<UserGroup> getUserGroups() {
		List<UserGroup> groups = Collections.emptyList();

		final List<ArtifactDto> found = artifactDao.findByScopeAndName(null, null, null, null, Boolean.FALSE, true, Collections.singletonList(Integer.valueOf(18)));
		if (found != null && found.size() > 0) {
			groups = new ArrayList<UserGroup>(found.size());
			for (ArtifactDto artifact : found) {
				groups.add(new UserGroupImpl(artifact));
			}
		}

		return groups;
	}

	/**
	 * Constructs a list of user group objects from a collection of user group identifiers
	 *
	 * @param ids
	 *            the user group identifiers
	 * @return the corresponding user group objects
	 */
	public List<UserGroup> getUserGroups(final Collection<?> ids) {
		List<UserGroup> groups = Collections.emptyList();

		final List<ArtifactDto> found = artifactDao.findById(ids);
		if (found != null && found.size() > 0) {
			groups = new ArrayList<UserGroup>(found.size());
			for (ArtifactDto artifact : found) {
				// IDs of artifacts that are not user groups are silently skipped.
				if (artifact.isA(18)) {
					groups.add(new UserGroupImpl(artifact));
				}
			}
		}

		return groups;
	}

	/**
	 * Returns the user group for the given group name
	 *
	 * @param name
	 *            the user group to retrieve
	 * @return the user group corresponding to the specified group name or {@code null} if no group is available with the specified name.
	 */
	public UserGroup getUserGroup(final String name) {
		UserGroup group = null;

		if (StringUtils.isNotBlank(name)) {
			final List<ArtifactDto> found = artifactDao.findByScopeAndName(null, null, null, name, Boolean.FALSE, true, Collections.singletonList(Integer.valueOf(18)));
			if (found != null && found.size() > 0) {
				// Names need not be unique; the most recently modified group wins.
				if (found.size() > 1) {
					Collections.sort(found, ArtifactDto.ByLastModificationDescending);
				}
				group = new UserGroupImpl(found.get(0));
			}
		}

		return group;
	}

	/**
	 * Returns the user group with the given identifier
	 *
	 * @param id
	 *            the user group to retrieve
	 * @return the user group corresponding to the given identifier or {@code null} if no user group is available with the specified identifier.
	 */
	public UserGroup getUserGroup(final Integer id) {
		return getUserGroup(artifactDao.findById(id));
	}

	/**
	 * Returns the user group for the given user group backing artifact object
	 *
	 * @param object
	 *            a user group backing artifact object
	 * @return the corresponding user group or {@code null} if the passed object does not represent a user group
	 */
	public UserGroup getUserGroup(final ArtifactDto object) {
		return (object != null && object.getId() != null && object.isA(18) ? new UserGroupImpl(object) : null);
	}

	/**
	 * Returns the given group's change history
	 *
	 * @param user
	 *            the requesting user
	 * @param id
	 *            the ID of the group to process
	 * @return the change history
	 */
	public List<UserGroup> getUserGroupHistory(final UserDto user, final Integer id) {
		List<UserGroup> result = Collections.emptyList();

		final PaginatedDtoList<ArtifactDto> history = artifactDao.getRevisionHistory(user, id, null, null);
		// Null history lists are handled, but getRevisionHistory must not return null itself.
		if (history.getList() != null && history.getList().size() > 0) {
			result = new ArrayList<UserGroup>(history.getList().size());
			for (ArtifactDto attributes : history.getList()) {
				result.add(new UserGroupImpl(attributes));
			}
		}

		return result;
	}

	/**
	 * Deletes a user group. Only users with account role admin permission can delete user groups.
	 *
	 * @param user
	 *            the user that invoked this operation
	 * @param id
	 *            the group to delete
	 * @throws AccessRightsException
	 *             if the initiating user is not authorized to delete a user group
	 */
	public void deleteUserGroup(final UserDto user, final Integer id) throws AccessRightsException {
		final UserGroup group = getUserGroup(id);
		if (group != null) {
			// only users with the "Account role administration" permission can delete user groups
			if (!hasUserPermission(user, UserPermission.account_role_admin)) {
				throw new AccessRightsException("User '" + user + "' has no permission to delete user groups");
			}

			// the builtin Sys-Admin group cannot be deleted
			if ("sysadmin".equals(group.getName())) {
				throw new AccessRightsException("The default System Admin group must not be deleted");
			}

			// log audit record
			auditTrailSupport.logUserGroupRemoveOrDelete(Collections.singletonList(group.getAttributes()));

			// delete group tracker item
			artifactDao.delete(user, group.getId());
			// Members are read after the group artifact has been deleted. The result depends on
			// the DAO still returning the membership rows at this point; get() may return null if
			// the group had no members.
			final Collection<Integer> groupMembers = userDao.getGroupMembers(Collections.singletonList(group.getId())).get(group.getId());

			// force a reload of the user's permission tables
			userDao.removeCachedPermissionsAndPreferences(groupMembers);

			// force a reload of the members cached by the deleted group for all project ids
			projectDao.removeCachedMemberships(groupMembers);

			// project admins can cache permissions and memberships in the session. in order to reset all user permission and group membership caches, the session cache is reset
			SessionCache.reset();

			// update all locally managed repositories and remove group from all of them if necessary
			if (scmRepositoryAccessController != null) {
				// The pseudo project with ID -1 is the key under which global user groups are
				// passed to repository access control, matching updateManagedRepositories.
				scmRepositoryAccessController.deleteRole(new ProjectDto(Integer.valueOf(-1), null), new RoleDto(group.getId(), group.getName()));
			}
		}
	}

	/**
	 * Finds a group from a list of groups by name. The name must be exact in order to match.
	 *
	 * @param groups
	 *            the list of UserGroup objects to search
	 * @param name
	 *            the name of the group to find
	 * @return the group having a name equal to the given name, or {@code null} if no group is found with the specified name
	 */
	public static UserGroup findUserGroup(final Collection<? extends UserGroup> groups, final String name) {
		if ((groups != null) && (groups.size() > 0) && (name != null)) {
			for (UserGroup group : groups) {
				if ((group != null) && StringUtils.equals(group.getName(), name)) {
					return group;
				}
			}
		}

		return null;
	}

	/**
	 * Assigns a list of users to a group. Only users with account role admin permission can change group members.
	 *
	 * @param admin
	 *            the administrator invoking this operation
	 * @param groupId
	 *            the group to change
	 * @param members
	 *            the users to make members of the specified group
	 * @throws AccessRightsException
	 *             if the initiating user is not authorized to set user group members
	 */
	public void setGroupMembers(final UserDto admin, final Integer groupId, final List<UserDto> members) throws AccessRightsException {
		// A null admin is rejected here, unlike create and update, which accept internal calls
		// without a user.
		if (admin == null || !hasUserPermission(admin, UserPermission.account_role_admin)) {
			throw new AccessRightsException("User '" + admin + "' has no permission to set group members");
		}

		final UserGroup group = getUserGroup(groupId);
		if (group == null) {
			throw new IllegalArgumentException("UserGroup id=" + groupId + " not found");
		}

		final Set<Integer> changed = doInTransaction(new TransactionCallback<Set<Integer>>() {
			/**
			 * @see com.oblavel.codebeamer.persistence.util.TransactionCallback#doInTransaction(org.springframework.transaction.TransactionStatus)
			 *      doInTransaction()
			 */
			@Override
			public Set<Integer> doInTransaction(final TransactionStatus transaction) throws Exception {
				final Set<Integer> result = new TreeSet<Integer>();
				Map<Integer, UserDto> missing = Collections.emptyMap();
				if (members != null && members.size() > 0) {
					missing = new HashMap<Integer, UserDto>(members.size());
					for (UserDto member : members) {
						// Members without an ID are ignored.
						if (member != null && member.getId() != null) {
							missing.put(member.getId(), member);
						}
					}
				}

				final Map<Integer, ArtifactDto> existing = getGroupMemberships(group);
				if (existing != null && existing.size() > 0) {
					final List<ArtifactDto> toUpdate = new ArrayList<ArtifactDto>(existing.size());
					for (Map.Entry<Integer, ArtifactDto> exists : existing.entrySet()) {
						final UserDto member = missing.remove(exists.getKey());
						ArtifactDto assoc = exists.getValue();
						// Membership is modeled as an association whose status 1 means member and
						// null means removed. Only associations whose status really changes are
						// rewritten, so unchanged members produce no history entry.
						if (IdentifiableDto.compareInteger((assoc.getStatus() != null ? assoc.getStatus().getId() : null), (member != null ? Integer.valueOf(1) : null)) != 0) {
							// update status, if it was changed
							assoc = assoc.clone();
							assoc.setLastModifiedBy(admin);
							assoc.setLastModifiedAt(null);
							assoc.setStatus((member != null ? (new ArtifactStatusDto(Integer.valueOf(1), null)) : null));
							// Clearing the comment makes the update record a fresh transition
							// instead of repeating the previous comment.
							assoc.setComment(null); // create a new transition in the change history table
							toUpdate.add(assoc);
							// Only user IDs whose membership actually changed are collected, so
							// caches and repositories below are refreshed only for those users.
							result.add(exists.getKey());
						}
					}

					// update group memberships
					artifactDao.update(toUpdate);
				}

				if (missing.size() > 0) {
					final List<IdentifiableFieldValueDto> groupMembers = new ArrayList<IdentifiableFieldValueDto>(missing.size());
					for (UserDto member : missing.values()) {
						final ArtifactDto association = new ArtifactDto();
						association.setTypeId(Integer.valueOf(17));
						association.setName(GROUP_MEMBER.getName());
						association.setOwner(admin);
						association.setStatus(new ArtifactStatusDto(Integer.valueOf(1), null));
						artifactDao.create(association);
						groupMembers.add(new IdentifiableFieldValueDto(member, association.getId(), null, group.getId()));
					}
					batch(transaction, 1, groupMembers.size(), "createUserGroup", groupMembers);
					// Newly added members are recorded as changed as well.
					result.addAll(missing.keySet());
				}

				return result;
			}
		});

		// if the group membership has somehow changed, the SCM repository permission model must
		// be reset
		if (changed.size() > 0) {
			// Repository permissions are recomputed for the changed users' project memberships and
			// for this group under the pseudo project -1.
			updateManagedRepositories(Collections.singletonList(group), projectDao.getUsersProjectMemberships(changed, true));

			// refresh the user's permission tables
			userDao.removeCachedPermissionsAndPreferences(changed);

			// project admins can cache permissions and is his session. in order to reset all user permission and group
			// membership caches, the user entries are removed from the session entity cache
			projectDao.removeCachedMemberships(changed);
			final SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.USER_TYPE, changed);
			}
		}
	}

	/**
	 * Gets all members of a given group
	 *
	 * @param user
	 *            the requesting user
	 * @param groupId
	 *            the group ID
	 * @return the users which are a member of the specified group
	 */
	public List<UserDto> getGroupMembers(final UserDto user, final Integer groupId) {
		List<UserDto> result = Collections.emptyList();

		if (groupId != null) {
			result = userDao.findById(user, userDao.getGroupMembers(Collections.singleton(groupId)).get(groupId));
		}

		return result;
	}

	/**
	 * Gets all members of a given set of groups
	 *
	 * @param user
	 *            the requesting user
	 * @param groupIds
	 *            the group IDs
	 * @return the group members mapped to the corresponding group
	 */
	public Map<UserGroup, List<UserDto>> getGroupMembers(final UserDto user, final Collection<?> groupIds) {
		Map<UserGroup, List<UserDto>> result = Collections.emptyMap();

		final List<UserGroup> checked = getUserGroups(groupIds);
		if (checked != null && checked.size() > 0) {
			final Map<Integer, Set<Integer>> groupMembers = userDao.getGroupMembers(checked);
			result = new HashMap<UserGroup, List<UserDto>>(checked.size());
			for (UserGroup group : checked) {
				result.put(group, userDao.findById(user, groupMembers.get(group.getId())));
			}
		}

		return result;
	}

	/**
	 * Gets all members of a given group
	 *
	 * @param user
	 *            the requesting user
	 * @param groupName
	 *            the group name
	 * @return the users which are a member of the specified group
	 */
	public List<UserDto> findGroupMembers(final UserDto user, final String groupName) {
		final UserGroup group = getUserGroup(groupName);
		return (group != null ? getGroupMembers(user, group.getId()) : Collections.<UserDto> emptyList());
	}

	/**
	 * Adds a new user group member association
	 *
	 * @param user
	 *            the change issuing user
	 * @param group
	 *            the group to extend
	 * @param member
	 *            the user to add to the group
	 * @param comment
	 *            the audit trail comment
	 * @throws AccessRightsException
	 */
	public void addGroupMember(final UserDto user, final UserGroup group, final UserDto member, final String comment) throws AccessRightsException {
		if (group == null || group.getId() == null) {
			throw new IllegalArgumentException("Invalid group " + group);
		}
		if (member == null || member.getId() == null) {
			throw new IllegalArgumentException("Invalid member " + member);
		}

		// get the groups the user has been assigned to
		final List<UserGroup> groups = getUserGroups(member);
		if (groups == null || groups.isEmpty()) {
			// the user has no groups assigned yet
			setUserGroups(user, member, Collections.singletonList(group), comment);
		} else if (!groups.contains(group)) {
			// a new group is added
			groups.add(group);
			// The full list, including the new group, is passed because setUserGroups replaces all
			// memberships of the member.
			setUserGroups(user, member, groups, comment);
		}
	}

	/**
	 * Removes a user group member association
	 *
	 * @param user
	 *            the change issuing user
	 * @param group
	 *            the group to reduce
	 * @param member
	 *            the user to remove from the group
	 * @param comment
	 *            the audit trail comment
	 * @throws AccessRightsException
	 */
	public void removeGroupMember(final UserDto user, final UserGroup group, final UserDto member, final String comment) throws AccessRightsException {
		if (group == null || group.getId() == null) {
			throw new IllegalArgumentException("Invalid group " + group);
		}
		if (member == null || member.getId() == null) {
			throw new IllegalArgumentException("Invalid member " + member);
		}

		// get the groups the user has been assigned to
		final List<UserGroup> groups = getUserGroups(member);

		// remove user from group
		if (groups != null && groups.remove(group)) {
			setUserGroups(user, member, groups, comment);
		}
	}

	/**
	 * Returns a map of group members to group member policies
	 *
	 * @param group
	 *            the group to process
	 * @return the members to policy map
	 */
	public Map<Integer, ArtifactDto> getGroupMemberships(final UserGroup group) {
		Map<Integer, ArtifactDto> result = Collections.emptyMap();

		if (group != null && group.getId() != null) {
			// direct group membership
			final Map<Integer, Integer> found = userDao.getGroupMemberships(group.getId(), false);
			if (found != null && found.size() > 0) {
				final Map<Integer, ArtifactDto> assocMap = PersistenceUtils.createLookupMap(artifactDao.findById(found.values()));
				result = new HashMap<Integer, ArtifactDto>(found.size());
				for (Map.Entry<Integer, Integer> membership : found.entrySet()) {
					// Keys are user IDs and values the association artifacts; an association not
					// found maps to null.
					result.put(membership.getKey(), assocMap.get(membership.getValue()));
				}
			}
		}

		return result;
	}

	/**
	 * Returns a map of the user's groups to group member policies
	 *
	 * @param user
	 *            the user to process
	 * @return the group to policy map
	 */
	public Map<Integer, ArtifactDto> getGroupMemberships(final UserDto user) {
		Map<Integer, ArtifactDto> result = Collections.emptyMap();

		if (user != null && user.getId() != null) {
			final Map<Integer, Integer> found = userDao.getUserGroups(user.getId(), false);
			if (found != null && found.size() > 0) {
				final Map<Integer, ArtifactDto> assocMap = PersistenceUtils.createLookupMap(artifactDao.findById(found.values()));
				result = new HashMap<Integer, ArtifactDto>(found.size());
				for (Map.Entry<Integer, Integer> membership : found.entrySet()) {
					result.put(membership.getKey(), assocMap.get(membership.getValue()));
				}
			}
		}

		return result;
	}

	/**
	 * Returns the change history of the members of a group
	 *
	 * @param user
	 *            the requesting user (to check permissions) or {@code null}
	 * @param group
	 *            the group to process
	 * @return the change history
	 * @throws AccessRightsException
	 *             if the requesting user is not authorized to view the user group membership history accossiated with the given group
	 */
	public Map<UserDto, List<ArtifactDto>> getGroupMembersHistory(final UserDto user, final UserGroup group) throws AccessRightsException {
		Map<UserDto, List<ArtifactDto>> result = Collections.emptyMap();

		// A null user skips the permission check; this path serves internal callers.
		if (user != null && !hasUserPermission(user, UserPermission.account_role_view)) {
			throw new AccessRightsException();
		}

		final Map<Integer, Integer> groupMemberships = userDao.getGroupMemberships(group.getId(), false);
		if (groupMemberships != null && groupMemberships.size() > 0) {
			final EntityCache cache = EntityCache.getInstance(user);
			cache.load(EntityCache.USER_TYPE, groupMemberships.keySet());
			result = new HashMap<UserDto, List<ArtifactDto>>(groupMemberships.size());
			for (Map.Entry<Integer, Integer> groupMember : groupMemberships.entrySet()) {
				result.put(cache.getUser(groupMember.getKey()), artifactDao.getRevisionHistory(null, groupMember.getValue(), null, null).getList());
			}
		}

		return result;
	}

	/**
	 * Returns the change history of a specific group member
	 *
	 * @param user
	 *            the requesting user (to check permissions) or {@code null}
	 * @param group
	 *            the group to process
	 * @param member
	 *            the group member to process
	 * @return the change history
	 * @throws AccessRightsException
	 *             if the requesting user is not authorized to view the user groups related to the given user
	 */
	public List<ArtifactDto> getGroupMemberHistory(final UserDto user, final UserGroup group, final UserDto member) throws AccessRightsException {
		List<ArtifactDto> result = Collections.emptyList();

		// Users may always view their own membership history.
		if (user != null && !IdentifiableDto.equals(user, member) && !hasUserPermission(user, UserPermission.account_role_view)) {
			throw new AccessRightsException();
		}

		if (group != null && group.getId() != null && member != null && member.getId() != null) {
			// get() returns null if the member was never in the group, and null is passed on to
			// getRevisionHistory.
			final Integer memberAssocId = userDao.getUserGroups(member.getId(), false).get(group.getId());
			result = artifactDao.getRevisionHistory(null, memberAssocId, null, null).getList();
		}

		return result;
	}

	/**
	 * Returns the list of groups the user belongs to.
	 *
	 * @param user
	 *            get the groups for this user
	 * @return the user groups the specified user belongs to
	 */
	public List<UserGroup> getUserGroups(final UserDto user) {
		final List<UserGroup> result = new ArrayList<UserGroup>();

		if (user != null && user.getId() != null) {
			final Map<Integer, Integer> found = userDao.getUserGroups(user.getId(), true);
			if (found != null && found.size() > 0) {
				// The boolean argument passed to getUserGroups differs from the history lookups,
				// which read all associations.
				return getUserGroups(found.keySet());
			}
		}

		return result;
	}

	/**
	 * Updates all user group assignments of a single user. Only users with account role admin permission can set user groups.
	 *
	 * @param admin
	 *            the admin who is changing this assignment
	 * @param user
	 *            the user whose groups will be changed
	 * @param groups
	 *            the user group to assign
	 * @param comment
	 *            the comment to persist
	 * @throws AccessRightsException
	 *             if admin is not authorized to change group membership
	 */
	public void setUserGroups(final UserDto admin, final UserDto user, final Collection<?> groups, final String comment) throws AccessRightsException {
		if (admin == null || !hasUserPermission(admin, UserPermission.account_role_admin)) {
			throw new AccessRightsException("User '" + admin + "' has no permission to change the group memberships of other users");
		}

		if (user != null && user.getId() != null) {
			final List<UserGroup> changed = doInTransaction(new TransactionCallback<List<UserGroup>>() {
				/**
				 * @see com.oblavel.codebeamer.persistence.util.TransactionCallback#doInTransaction(org.springframework.transaction.TransactionStatus)
				 *      doInTransaction()
				 */
				@Override
				public List<UserGroup> doInTransaction(final TransactionStatus transaction) throws Exception {
					return setUserGroups(transaction, admin, user, getUserGroups(groups), comment);
				}
			});

			// if the group membership has somehow changed, the permission model must be reset
			if (changed != null && changed.size() > 0) {
				updateManagedRepositories(changed, projectDao.getUserProjectMemberships(user.getId(), null, true));

				// remove all cached entity objects of this user from the session cache
				final SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.USER_TYPE, user.getId());
				}
			}
		}
	}

	/**
	 * Returns the change history of user group memberships related to the given user
	 *
	 * @param user
	 *            the requesting user (to check permissions) or {@code null}
	 * @param member
	 *            the user to process
	 * @return the user group membership change history
	 * @throws AccessRightsException
	 *             if the requesting user is not authorized to view the user group membership history accossiated with the given user
	 */
	public Map<UserGroup, List<ArtifactDto>> getUserGroupsHistory(final UserDto user, final UserDto member) throws AccessRightsException {
		Map<UserGroup, List<ArtifactDto>> result = Collections.emptyMap();

		if (user != null && !IdentifiableDto.equals(user, member) && !hasUserPermission(user, UserPermission.account_role_view)) {
			throw new AccessRightsException();
		}

		final Map<Integer, Integer> groupMemberships = userDao.getUserGroups(member.getId(), false);
		if (groupMemberships != null && groupMemberships.size() > 0) {
			result = new HashMap<UserGroup, List<ArtifactDto>>(groupMemberships.size());
			for (Map.Entry<Integer, Integer> groupMembership : groupMemberships.entrySet()) {
				result.put(getUserGroup(groupMembership.getKey()), artifactDao.getRevisionHistory(null, groupMembership.getValue(), null, null).getList());
			}
		}

		return result;
	}

	/**
	 * Collects the direct group assignments of multiple users
	 *
	 * @param users
	 *            the list of user ids
	 * @return the groups of all specified users as map from user id to {@link UserGroup} list
	 */
	public Map<Integer, List<UserGroup>> getUsersGroups(final Collection<?> users) {
		Map<Integer, List<UserGroup>> result = Collections.emptyMap();

		final Map<Integer, Map<Integer, Integer>> found = userDao.getUsersGroups(users);
		if (found != null && found.size() > 0) {
			result = new HashMap<Integer, List<UserGroup>>(found.size());
			for (Map.Entry<Integer, Map<Integer, Integer>> user : found.entrySet()) {
				result.put(user.getKey(), getUserGroups(user.getValue().keySet()));
			}
		}

		return result;
	}

	/**
	 * Assigns a list of user groups to the given user.
	 *
	 * @param transaction
	 *            the database transaction
	 * @param admin
	 *            the administrator who is changing this user's group assignments
	 * @param user
	 *            the user to change
	 * @param groups
	 *            the user groups to assign to the specified user
	 * @param comment
	 *            the comment to persist
	 * @return the groups whose membership of the given user has been changed
	 */
	protected List<UserGroup> setUserGroups(final TransactionStatus transaction, final UserDto admin, final UserDto user, final List<UserGroup> groups, final String comment) {
		List<UserGroup> result = Collections.emptyList();
		Map<Integer, UserGroup> missing = Collections.emptyMap();
		if (groups != null && groups.size() > 0) {
			missing = new HashMap<Integer, UserGroup>(groups.size());
			for (UserGroup group : groups) {
				if (group != null && group.getId() != null) {
					missing.put(group.getId(), group);
				}
			}
		}

		final Map<Integer, ArtifactDto> existing = getGroupMemberships(user);
		if (existing != null && existing.size() > 0) {
			final List<ArtifactDto> toUpdate = new ArrayList<ArtifactDto>(existing.size());
			for (Map.Entry<Integer, ArtifactDto> exists : existing.entrySet()) {
				UserGroup group = missing.remove(exists.getKey());
				ArtifactDto assoc = exists.getValue();
				// Same status-1/null membership model as setGroupMembers: a group no longer in the
				// requested list gets its association status cleared, one in the list gets status
				// 1, and unchanged ones are skipped.
				if (IdentifiableDto.compareInteger((assoc.getStatus() != null ? assoc.getStatus().getId() : null), (group != null ? Integer.valueOf(1) : null)) != 0) {
					// update status, if it was changed
					assoc = assoc.clone();
					assoc.setLastModifiedBy(admin);
					assoc.setLastModifiedAt(null);
					assoc.setStatus((group != null ? (new ArtifactStatusDto(Integer.valueOf(1), null)) : null));
					assoc.setComment(comment);
					toUpdate.add(assoc);
					// A removed group is not in the requested list, so it is loaded by ID to
					// report it among the changed groups.
					if (group == null) {
						group = getUserGroup(exists.getKey());
					}
					if (group != null) {
						// result starts as an immutable empty list and is replaced by a mutable
						// list on the first change.
						if (result.isEmpty()) {
							result = new ArrayList<UserGroup>(existing.size());
						}
						result.add(group);
					}
				}
			}

			// update() is called even with an empty list whenever the user had existing
			// associations.
			artifactDao.update(toUpdate);

			List<ArtifactDto> artifacts = new ArrayList<ArtifactDto>();
			for (UserGroup userGroup : result) {
				artifacts.add(userGroup.getAttributes());
			}
			// Only groups whose membership changed in this pass are audited.
			auditTrailSupport.logUserGroupCreateOrUpdate(artifacts);
		}

		if (missing.size() > 0) {
			final List<IdentifiableFieldValueDto> userGroups = new ArrayList<IdentifiableFieldValueDto>(missing.size());
			// result may still be the immutable empty list if no existing association changed; a
			// mutable list is created before adding.
			if (result.isEmpty()) {
				result = new ArrayList<UserGroup>(missing.size());
			}
			for (UserGroup group : missing.values()) {
				final ArtifactDto association = new ArtifactDto();
				association.setTypeId(Integer.valueOf(17));
				association.setName(GROUP_MEMBER.getName());
				association.setOwner(admin);
				association.setStatus(new ArtifactStatusDto(Integer.valueOf(1), null));
				association.setComment(comment);
				artifactDao.create(association);
				userGroups.add(new IdentifiableFieldValueDto(user, association.getId(), null, group.getId()));
				result.add(group);
			}
			batch(transaction, 1, userGroups.size(), "createUserGroup", userGroups);

			// This audit list also contains the groups changed in the update pass above, so those
			// groups are logged a second time when new memberships are added in the same call.
			List<ArtifactDto> artifacts = new ArrayList<ArtifactDto>();
			for (UserGroup userGroup : result) {
				artifacts.add(userGroup.getAttributes());
			}
			auditTrailSupport.logUserGroupCreateOrUpdate(artifacts);
		}

		// remove the cached groups and permissions of this user
		if (result.size() > 0) {
			List<Integer> userIds = Collections.singletonList(user.getId());
			userDao.removeCachedPermissionsAndPreferences(userIds);
			projectDao.removeCachedMemberships(userIds);
		}

		return result;
	}

	/**
	 * Resolves an object reference set to corresponding users or user groups. Missing references are silently ignored.
	 *
	 * @param user
	 *            the user to check visibility of references for
	 * @param members
	 *            the members to resolve
	 * @param filter
	 *            the login name filter in resolved users
	 * @param sorter
	 *            the user comparator to order resulting users or {@code null}
	 * @return the Principal objects corresponding to the passed references
	 */
	@SuppressWarnings("unchecked")
	public List<? extends Principal> resolvePrincipals(final UserDto user, final Collection<? extends ReferenceDto<?>> members, final String filter, final UserComparator sorter) {
		List<Principal> result = Collections.emptyList();

		if (members != null && members.size() > 0) {
			final Set<Integer> groupIds = new HashSet<Integer>();
			final Set<Integer> userIds = new HashSet<Integer>(members.size());
			for (ReferenceDto<?> member : members) {
				// User references become users and artifact references become groups; other
				// reference types are dropped.
				if (EntityCache.USER_TYPE.equals(member.getTypeId())) {
					userIds.add(member.getId());
				} else if (EntityCache.ARTIFACT_TYPE.equals(member.getTypeId())) {
					groupIds.add(member.getId());
				}
			}

			result = new ArrayList<Principal>(members.size());
			// Groups come first in the result, then users, which are filtered and sorted.
			result.addAll(getUserGroups(groupIds));

			final List<UserDto> users = findById(user, userIds);
			if (users != null && users.size() > 0) {
				if (StringUtils.isNotBlank(filter)) {
					for (final Iterator<UserDto> it = users.iterator(); it.hasNext();) {
						// The user list from findById must be modifiable for the filter to remove
						// entries.
						if (!it.next().matches(filter)) {
							it.remove();
						}
					}
				}
				if (users.size() > 1 && sorter != null) {
					Collections.sort(users, sorter);
				}
				result.addAll(users);
			}
		}

		return result;
	}

	/**
	 * Checks whether the specified user has one of the given user permissions
	 *
	 * @param user
	 *            the user to check
	 * @param permission
	 *            the permissions to check
	 * @return {@code true} if the specified user has the requested permission
	 */
	public boolean hasUserPermission(final UserDto user, final EntityPermission<UserDto>... permission) {
		// Users without an ID never have permissions.
		return (user != null && user.getId() != null && EntityCache.getInstance(user).hasPermission(permission));
	}

	/**
	 * Checks whether the specified user has the given user permissions
	 *
	 * @param user
	 *            the user to check
	 * @param permissions
	 *            the permission set to check
	 * @return {@code true} if the specified user has the requested permission
	 */
	public boolean hasUserPermission(final UserDto user, final Collection<? extends EntityPermission<UserDto>> permissions) {
		return (user != null && user.getId() != null && EntityCache.getInstance(user).hasPermission(permissions));
	}

	private void computeDateFormats(final UserDto user) {
		if (user.getTimeZone() == null) {
			final TimeZone tz = TimeZone.getDefault();
			final Date today = new Date();
			// The short display name depends on whether daylight saving time is in effect today;
			// e.g. the same zone can yield two different short names in summer and in winter.
			final String timezone = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.SHORT, Locale.ENGLISH);
			user.setTimeZonePattern(timezone);
		}

		if (user.getDateFormat() == null) {
			user.setDateFormatPattern(Config.getDateFormat());
		}

		if (user.getDateTimeFormatPattern() == null) {
			user.setDateTimeFormatPattern(Config.getDateTimeFormat());
		}

		// getDatePattern() must not return null here, because endsWith would throw; the defaults
		// set above are meant to ensure a pattern is present.
		final String dateFormat = user.getDatePattern();
		String dateTimeFormat = null;
		// A date pattern ending in the time zone letter "z" gets the time inserted before the
		// zone. For example "yyyy-MM-dd z" becomes "yyyy-MM-dd HH:mm z", while "yyyy-MM-dd"
		// becomes "yyyy-MM-dd HH:mm".
		if (dateFormat.endsWith("z")) {
			// indexOf finds the first "z", so any text from the first "z" onward is dropped before
			// the time and zone suffix are appended.
			final int off = dateFormat.indexOf("z");
			dateTimeFormat = dateFormat.substring(0, off).trim();
			dateTimeFormat = dateTimeFormat + " HH:mm z";
		} else {
			dateTimeFormat = dateFormat + " HH:mm";
		}
		// The date-time pattern is always rebuilt from the date pattern here, so any date-time
		// pattern set on the DTO, including the configured default applied above, is overwritten.
		user.setDateFormatPattern(dateFormat);
		user.setDateTimeFormatPattern(dateTimeFormat);
	}

	private void updateManagedRepositories(List<UserGroup> userGroups, Map<Integer, Membership> projectMemberships) {
		if ((scmRepositoryAccessController != null) && ((userGroups != null && userGroups.size() > 0) || (projectMemberships != null && projectMemberships.size() > 0))) {
			// Capacity is the number of projects plus one slot for the pseudo project -1 that
			// carries the groups.
			final Map<ProjectDto, Collection<RoleDto>> projRoles = new HashMap<ProjectDto, Collection<RoleDto>>((projectMemberships != null ? projectMemberships.size() + 1 : 1));

			// add all changed groups under the pseudo project with ID -1
			if (userGroups != null && userGroups.size() > 0) {
				final Set<RoleDto> roles = new HashSet<RoleDto>(userGroups.size());
				for (UserGroup group : userGroups) {
					roles.add(new RoleDto(group.getId(), group.getName()));
				}
				// Groups are registered under a project with ID -1, so the repository controller
				// can tell global groups apart from real project roles.
				projRoles.put(new ProjectDto(Integer.valueOf(-1), null), roles);
			}

			if (projectMemberships != null && projectMemberships.size() > 0) {
				// Projects are loaded in bulk first, so getProject below can read them from the
				// cache without per-project queries.
				final EntityCache cache = EntityCache.getInstance(null);
				cache.load(EntityCache.PROJECT_TYPE, projectMemberships.keySet());
				for (Map.Entry<Integer, Membership> project : projectMemberships.entrySet()) {
					projRoles.put(cache.getProject(project.getKey()), roleDao.findById(project.getValue().getRoleIds()));
				}
			}

			// The controller is only called when at least one project or group entry exists.
			if (projRoles.size() > 0) {
				scmRepositoryAccessController.updateMembers(projRoles);
			}
		}
	}

	/**
	 * Find all users in all project of the given user (only direct member projects of the user)
	 *
	 * @param userDto
	 *            the given user
	 * @return the users in the projects of the given user
	 */
	public Collection<UserDto> findUsersInSameProjects(final UserDto userDto) {
		return findUsersInSameProjects(userDto, true);
	}

	/**
	 * Find all users in all project of the given user
	 *
	 * @param userDto
	 *            the given user
	 * @param onlyDirect
	 *            {@code true} to look up the users by all projects at once, {@code false} to collect them by roles or permissions per project
	 * @return the users in the projects of the given user
	 */
	public Collection<UserDto> findUsersInSameProjects(final UserDto userDto, boolean onlyDirect) {
		final Map<Integer, Membership> projectIds = projectDao.findProjectsWhereUserHasRole(userDto.getId(), null, true);
		if (onlyDirect) {
			// Direct mode makes one DAO query across all projects; otherwise users are collected
			// per project by role or permission and deduplicated in the set.
			return userDao.findByProjects(userDto, projectIds.keySet());
		} else {
			Set<UserDto> users = new HashSet<UserDto>();
			for (Integer projectId : projectIds.keySet()) {
				users.addAll(userDao.findByProjectAndRolesOrPermissions(userDto, projectId, null, null, false));
			}

			return users;
		}
	}

	/** @param dao the userDao to set */
	public void setUserDao(final UserDao dao) {
		userDao = dao;
	}

	/** @param roleDao the roleDao to set */
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	/** @param projectDao the projectDao to set */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/** @param artifactDao the artifactDao to set */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * @param geoLocation the geoLocation to set
	 */
	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	/** @param templateRenderer the templateRenderer to set */
	public void setTemplateRenderer(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	/** @param writer the apacheAuthenticationWriter to set */
	public void setApacheAuthenticationWriter(final ApacheAuthenticationWriter writer) {
		this.apacheAuthenticationWriter = writer;
	}

	/** @param writer the sshAuthorizedKeyWriter to set */
	public void setSshAuthorizedKeyWriter(SshAuthorizedKeyWriter writer) {
		this.sshAuthorizedKeyWriter = writer;
	}

	/** @param controller the scmRepositoryAccessController to set */
	public void setScmRepositoryAccessController(final ScmRepositoryAccessController controller) {
		this.scmRepositoryAccessController = controller;
	}

	/**
	 * Wrapper class providing a {@link java.security.acl.Group Group} like API for tracker user groups.
	 *
	 */
	public class UserGroupImpl implements UserGroup {
		private ArtifactDto attributes;

		/**
		 * Creates a user group wrapper
		 *
		 * @param assoc
		 *            the backing object containing the group data
		 */
		public UserGroupImpl(final ArtifactDto assoc) {
			// Only persisted artifacts of the group type can back a group; anything else is
			// rejected at construction.
			if (assoc != null && assoc.getId() != null && assoc.isA(18)) {
				attributes = assoc;
			} else {
				throw new IllegalArgumentException("Illegal UserGroup attributes: " + assoc);
			}
		}

		/**
		 * @see UserGroup#getId()
		 */
		@Override
		public Integer getId() {
			return attributes.getId();
		}

		/**
		 * @see UserGroup#getName()
		 */
		@Override
		public String getName() {
			return attributes.getName();
		}

		/**
		 * @see UserGroup#getShortDescription()
		 */
		@Override
		public String getShortDescription() {
			return attributes.getDescription();
		}

		/**
		 * @see UserGroup#getAttributes()
		 */
		@Override
		public ArtifactDto getAttributes() {
			return attributes;
		}

		/**
		 * @see UserGroup#hasPermission(EntityPermission...)
		 */
		@Override
		public boolean hasPermission(final EntityPermission<UserDto>... permissions) {
			if (permissions != null && permissions.length > 0) {
				// The group's permissions are carried as a bitmask in the backing artifact's
				// status ID; a missing status or status ID counts as 0, so no permission can match
				// and the method returns false.
				final int bitmask = (attributes.getStatus() != null && attributes.getStatus().getId() != null ? attributes.getStatus().getId().intValue() : 0);
				for (EntityPermission<UserDto> permission : permissions) {
					if (permission != null && permission.check(bitmask)) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * @see UserGroup#getPermissions()
		 */
		@Override
		public Set<UserPermission> getPermissions() {
			// Decodes the same status-ID bitmask that hasPermission checks, so both methods always
			// agree on which permissions a group holds; a missing status decodes from 0L.
			return EnumSetHandler.decode(UserPermission.class, (attributes.getStatus() != null && attributes.getStatus().getId() != null ? attributes.getStatus().getId().longValue() : 0L));
		}

		/**
		 * @see UserGroup#getUrlLink()
		 */
		@Override
		public String getUrlLink() {
			return "/sysadmin/editGroup.spr?groupId=" + getId();
		}

		/**
		 * @see UserGroup#getInterwikiLink()
		 */
		@Override
		public String getInterwikiLink() {
			return "[GROUP:" + getId() + "]";
		}

		/**
		 * @see UserGroup#getIconUrl()
		 */
		@Override
		public String getIconUrl() {
			return "/images/entity/role.gif";
		}

		/**
		 * Not supported by this implementation.
		 *
		 * @see java.security.acl.Group#addMember(java.security.Principal)
		 */
		@Override
		public boolean addMember(final Principal user) {
			throw new UnsupportedOperationException("UserGroup.addMember()");
		}

		/**
		 * Not supported by this implementation.
		 *
		 * @see java.security.acl.Group#removeMember(java.security.Principal)
		 */
		@Override
		public boolean removeMember(final Principal user) {
			throw new UnsupportedOperationException("UserGroup.removeMember()");
		}

		/**
		 * Checks the inclusion of a given member or not
		 *
		 * @see java.security.acl.Group#isMember(java.security.Principal)
		 */
		@Override
		public boolean isMember(final Principal member) {
			if (member instanceof UserDto) {
				final UserDto user = (UserDto) member;
				// Membership lookup uses the same all-associations query as the history methods.
				return userDao.getUserGroups(user.getId(), false).containsKey(getId());
			}

			return false;
		}

		/**
		 * Gets all members of a given group
		 *
		 * @see UserGroup#getMembers()
		 */
		@Override
		public List<UserDto> getMembers() {
			return getGroupMembers(null, getId());
		}

		/**
		 * User group membership enumeration
		 *
		 * @see java.security.acl.Group#members()
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Enumeration<? extends Principal> members() {
			// The member list is loaded when the enumeration is created, not as it is read.
			return (Enumeration<? extends Principal>) new IteratorEnumeration(getMembers().iterator());
		}

		/**
		 * Hash code of the backing artifact
		 *
		 * @see Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// The hash code comes from the artifact, not the ID; a group is consistent with equals
			// only if the artifact's hash is ID-based.
			return attributes.hashCode();
		}

		/**
		 * Universal equals() method accepting UserGroup objects and the backing artifacts
		 *
		 * @see Object#equals(Object)
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof UserGroup) {
				final UserGroup other = (UserGroup) obj;
				// Equality is by ID and also accepts the bare backing artifact, so a list can
				// match a group against its artifact.
				return (getId().equals(other.getId()));
			} else if (obj instanceof ArtifactDto) {
				final ArtifactDto other = (ArtifactDto) obj;
				return (other.isA(18) && getId().equals(other.getId()));
			} else {
				return false;
			}
		}

		/**
		 * @see Comparable#compareTo(Object)
		 */
		@Override
		public int compareTo(final Principal other) {
			if (other == this) {
				return 0;
			}
			if (other != null) {
				return NamedDto.compareString(getName(), other.getName());
			}

			// A null group sorts after this one.
			return -1;
		}

		/** @see Object#toString() */
		@Override
		public String toString() {
			return attributes.toString();
		}

		/** @return the group policy title */
		public String getTitle() {
			return attributes.getString("title");
		}

		/** @return the first name of the user group payload */
		public String getFirstName() {
			return attributes.getString("firstName");
		}

		/** @return the last name of the user group payload */
		public String getLastName() {
			return attributes.getString("lastName");
		}

		/** @return the company name of the user group payload */
		public String getCompany() {
			return attributes.getString("company");
		}

		/** Sets the company name of the user group payload. */
		public void setCompany(String company) {
			attributes.setString("company", company);
		}

		/** @return the contact email address name of the user group payload */
		public String getEmail() {
			return attributes.getString("email");
		}

		/** Sets the contact email address name of the user group payload. */
		public void setEmail(String email) {
			attributes.setString("email", email);
		}

		/** @return the contact phone number name of the user group payload */
		public String getPhone() {
			return attributes.getString("phone");
		}

		/** Sets the contact phone number name of the user group payload. */
		public void setPhone(String phone) {
			attributes.setString("phone", phone);
		}

		/**
		 * Replaces user group objects on serialization
		 *
		 * @return the replacement {@link GroupConfiguration GroupConfiguration} object
		 */
		private Object writeReplace() {
			// On serialization the group is replaced by a GroupConfiguration, so the outer manager
			// instance is not serialized along with it.
			return new GroupConfiguration(attributes, null);
		}
	}

	/**
	 * Check whether the given user is a support user (has the service desk permission).
	 *
	 * @param user
	 * @return true if the user is a support user.
	 */
	public Boolean isSupportUser(UserDto user) {
		// A null user is never a support user.
		if (user == null) {
			return false;
		}

		return hasUserPermission(user, UserPermission.service_desk);
	}

	@Override
	public PaginatedDtoList<UserDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches, PaginatedDtoList<?> page, List<Integer> resolveRefs) {
		// resolveRefs is ignored; the result is the same page as the overload without it.
		return evaluate(user, filters, matches, page);
	}
}

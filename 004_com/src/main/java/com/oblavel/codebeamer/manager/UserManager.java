package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.search.LuceneHighlighter;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.transaction.TransactionStatus;

/**
 * Manages {@link UserDto}s.
 */
public class UserManager extends AbstractEntityManagerImpl implements FilterHandler<UserDto> {

	/** Initialized logger. */
	private static final Logger log = Logger.getLogger(UserManager.class);

	/**
	 * Link template with placeholders in this order: {0} context path, {1} user URL, {2} CSS class
	 * for the user's state, {3} HTML-escaped real name as title, {4} the already escaped or
	 * highlighted label.
	 */
	private static final MessageFormat linkPattern =
			new MessageFormat("<a href=\"{0}{1}\" class=\"{2}\" title=\"{3}\">{4}</a>");

	/**
	 * Each event is fired twice per operation: first with the flag set to true, where a listener
	 * may return a message that vetoes the change, then with false after the change has been
	 * stored.
	 */
	@SuppressWarnings("serial")
	public static final Event<UserListener, BaseEvent<UserDto, Void, Void>> Created =
			new Event<UserListener, BaseEvent<UserDto, Void, Void>>(UserListener.class) {
				@Override
				public void notify(UserListener listener, BaseEvent<UserDto, Void, Void> event) throws VetoException {
					listener.userCreated(event);
				}};

	@SuppressWarnings("serial")
	public static final Event<UserListener, BaseEvent<UserDto, UserDto, Void>> Updated =
			new Event<UserListener, BaseEvent<UserDto, UserDto, Void>>(UserListener.class) {
				@Override
				public void notify(UserListener listener, BaseEvent<UserDto, UserDto, Void> event)
						throws VetoException {
					listener.userUpdated(event);
				}};

	@SuppressWarnings("serial")
	public static final Event<UserListener, BaseEvent<UserDto, Void, Void>> Deleted =
			new Event<UserListener, BaseEvent<UserDto, Void, Void>>(UserListener.class) {
				@Override
				public void notify(UserListener listener, BaseEvent<UserDto, Void, Void> event)
						throws VetoException {
					listener.userDeleted(event);
				}};

	/** Singleton instance. */
	private static UserManager instance = new UserManager();

	private UserDao userDao;
	private RoleDao roleDao;
	private PermissionDao permissionDao;
	private GroupUserRoleDao groupUserRoleDao;
	private GroupRolePermissionDao groupRolePermissionDao;

	private GeoLocation geoLocation;
	private TemplateRenderer templateRenderer;
	private ApacheAuthenticationWriter apacheAuthenticationWriter;
	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;
	private ScmRepositoryAccessController scmRepositoryAccessController;

    private DataAccessSupport dataAccessSupport;

	/** Protected constructor. */
	protected UserManager() {
	}

	/**
	 * Singleton instance.
	 */
	public static UserManager getInstance() {
		return instance;
	}

	/**
	 * Fill the user data with geo location information, parsing the user ip address.
	 * 
	 * @param user user
	 * @param request current http servlet request
	 * @param updateMissingDataFromGeoLocation if TRUE updates the user with the found Geo-Location data
	 */
	public void updateUserWithGeoLocation(UserDto user,
			HttpServletRequest request, boolean updateMissingDataFromGeoLocation) {
		// Without a request there is no address to resolve, and without a user there is nothing to
		// fill, so both cases are silently ignored.
		if (request == null || user == null) {
			return;
		}

		String remoteAddr = request.getRemoteAddr();
		// The host name is always overwritten, even when no geo-location is found for the address.
		user.setHostName(Common.getCanonicalHostName(remoteAddr));

		GeoLocationDto location = geoLocation.findByIpAddress(remoteAddr);

		// A location without a country is treated as not found, so the user keeps no partial
		// location.
		if (location != null && StringUtils.isNotBlank(location.getCountry())) {
			user.setGeoLocation(location);

			// Address fields are only filled when all four are empty, so a partly entered address
			// is never mixed with looked-up values.
			if (updateMissingDataFromGeoLocation) {
				// sets geo-location data only if the previous data is not present!!
				final boolean allEmpty = StringUtils.isEmpty(user.getCountry()) &&
					StringUtils.isEmpty(user.getCity()) && StringUtils.isEmpty(user.getZip()) &&
					StringUtils.isEmpty(user.getState());

				if (allEmpty) {
					user.setCountry(CountryCodes.getCountryCode(location.getCountry()));
					user.setCity(location.getCity());
					user.setZip(location.getZip());

					// The region is only copied when it consists of letters alone, so numeric
					// region codes never become the state.
					if (StringUtils.isAlpha(location.getRegion())) {
						user.setState(location.getRegion());
					}
				} else if (log.isDebugEnabled()) {
					log.debug("Not updating user " + user +
							" with geo-location data, because it would mix up the previous and geo-location data." + location);
				}
			}
		}
	}

	/**
	 * Creates an user.
	 * 
	 * @param user user who creates the account
	 * @param userManipulated user to create
	 * @param groupIds Optional list of {@link GroupDto} identifiers to restrict access. If this is set to null then
	 * newly created user gets the default new account roles.
	 * @param actionData general action data
	 * @throws ChangeVetoedException
	 */
    public void create(final UserDto user, final UserDto userManipulated, final Collection<Integer> groupIds, ActionData actionData)
			throws ChangeVetoedException {
		// Trims the name in place and rejects a null user or a blank name before any license or
		// permission check.
		validate(user, userManipulated);

		boolean userIsAccountAdmin = Acl.hasUserPermission(user, "account_admin");

		// Only account administrators may choose the license type and kind; for everyone else, and
		// for blank values, the configured defaults for new accounts are forced.
		if (!userIsAccountAdmin || StringUtils.isBlank(userManipulated.getType())) {
			userManipulated.setType(Config.getDefaultNewAccountLicense());
		}
		if (!userIsAccountAdmin || userManipulated.getKind() == null) {
			userManipulated.setKind(Config.getDefaultNewUserLicenseType());
		}

		ProductLicense type = licenseCode.getProductLicense(userManipulated);
		final UserLicense kind = type.getUserLicense(userManipulated.getKind());

		// Inactive accounts do not consume a license, so the availability check only applies when
		// the new user is activated.
		if (userManipulated.isActivated() && !licenseCode.isNewUsersAvailable(1, userManipulated.getType(), userManipulated.getKind())) {
			String msg = "No further " + type.getType() + " " + kind.getType() + " [max. "
					+ kind.getLicenses() + "] available";
			throw new IllegalStateException(msg);
		}

		// An existing name makes create a silent no-op: no exception, no event and no roles
		// granted.
		UserDto userExisting = userDao.findByName(userManipulated.getName());
		if (userExisting != null) {
			log.warn("User <" + userManipulated.getName() + "> already exists");
			return;
		}
        // Must run before the veto event so listeners see the final date and time formats.
        computeDateFormats(userManipulated);

        if (actionData != null) {
			// The address lookup only fills empty fields here (false), so address data entered at
			// sign-up is kept.
			updateUserWithGeoLocation(userManipulated, actionData.getRequest(), false);
		}
        
        String remoteAddr = (actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null);
        // Pre-create event: a non-null message vetoes the creation before anything is written.
        String message = eventMulticaster.fire(Created, new BaseEvent<UserDto, Void, Void>(true, userManipulated, user, remoteAddr));
		if (message != null) {
			log.warn("Creating user [" + userManipulated + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// The default product license and the default user kind are stored as null rather than by
		// name. This normalization runs after the veto event, so listeners still see the explicit
		// values.
		userManipulated.setType(type != null && !type.equals(licenseCode.getProductLicense((UserDto)null)) ? type.getType() : null);
		if (userManipulated.getKind() != null && userManipulated.getKind().equals(licenseCode.getUserLicense(
				(UserDto)null).getType())) {
			userManipulated.setKind(null);
		}

        try {
			// The user row and its account role assignments are written in one transaction
			// callback, which returns the roles granted.
			final List<RoleDto> granted = doInTransaction(new TransactionCallback<List<RoleDto>>() {
				@Override
				public List<RoleDto> doInTransaction(SqlMapClient exe, TransactionStatus status)
						throws Exception {
					List<RoleDto> groups = Collections.emptyList();
					userDao.create(userManipulated);

					// Customers never receive account roles, whatever group ids are passed.
					if (!kind.kindOf(UserType.CUSTOMER)) {
						// set account roles and groups
						if (groupIds != null && userIsAccountAdmin) {
							groups = roleDao.findById(groupIds);
						} else {
							groups = Acl.getDefaultNewAccountRoles();
						}
						if (groups != null && groups.size() > 0) {
							List<GroupUserRoleDto> groupUserRoles =
									new ArrayList<GroupUserRoleDto>(groups.size());
							for (RoleDto group : groups) {
								groupUserRoles.add(new GroupUserRoleDto(GroupDto.ACCOUNT_GROUP,
										userManipulated, group));
							}
							groupUserRoleDao.create(GroupDto.ACCOUNT_GROUP.getId(), groupUserRoles);
						}
					}

					return groups;
				}
            });

			// Apache password data, SSH keys and SCM repository membership are refreshed only for
			// activated non-customer users, because they are the only ones these files cover.
			if (userManipulated.isActivated() && !kind.kindOf(UserType.CUSTOMER)) {
				apacheAuthenticationWriter.write();
				sshAuthorizedKeyWriter.write();

				if (granted != null && granted.size() > 0) {
					Set<RoleDto> roles = new HashSet<RoleDto>(granted);
					updateManagedRepositories(Collections.singletonMap(GroupDto.ACCOUNT_GROUP, roles));
				}
			}

			// Post-create event. When no creating user is given, the new user is reported as its
			// own creator.
			eventMulticaster.fire(Created, new BaseEvent<UserDto, Void, Void>(false, userManipulated, user == null ? userManipulated : user, remoteAddr));
			indexer.indexArtifacts(userManipulated.getClass());
        } catch (Exception ex) {
            // A unique-constraint violation means another request created the same name between
            // the lookup above and the insert, so it is reported as a veto instead of a database
            // error.
            if (dataAccessSupport.isSQLIntegrityViolation(ex)) {
                log.warn("User <" + userManipulated.getName() + "> already exists");
                throw new ChangeVetoedException("User is under creation with the same name");
            }
            throw (RuntimeException)ex;
        }
	}

	/**
	 * Updates an user.
	 * 
	 * @param user user who updates the account
	 * @param userToUpdate user to update.
	 * @param groupIds Optional list of {@link GroupDto} identifiers to restrict access. To be used
	 *        by account administrators only, otherwise it is ignored.
	 * @param actionData general action data
	 * @throws ChangeVetoedException
	 */
    public void update(final UserDto user, final UserDto userToUpdate, final Collection<Integer> groupIds, ActionData actionData)
			throws ChangeVetoedException {
		validate(user, userToUpdate);
		String remoteAddr = (actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null);
		// A null editor is treated as an account administrator, so internal calls without a user
		// skip all permission checks.
		boolean userIsAccountAdmin = (user == null || Acl.hasUserPermission(user, "account_admin"));
		if (!userIsAccountAdmin) {
			// Without account_admin, a user may only edit their own account, and only with
			// account_admin_own.
			if (!IdentifiableDto.equals(user, userToUpdate) || !Acl.hasUserPermission(user, "account_admin_own")) {
				String msg = "User '" + user + "' is not authorized to administer account '"
						+ userToUpdate + "'";
				log.warn(msg);
				throw new IllegalArgumentException(msg);
			}
		}

		// The stored state is loaded before any change; it is compared with the new state for
		// license checks, group changes and the SCM refresh.
		final UserDto oldDto = userDao.findById(userToUpdate.getId());
		if (oldDto == null) {
			throw new IllegalArgumentException("User '" + userToUpdate + "' to update not found");
		}

		if (!userIsAccountAdmin) {
			// avoid that a non-account-admin unwillingly changes the kind and account type
			userToUpdate.setType(oldDto.getType());
			userToUpdate.setKind(oldDto.getKind());
			userToUpdate.setStatus(oldDto.getStatus());
		}

		ProductLicense type = licenseCode.getProductLicense(userToUpdate);
		final UserLicense kind = type.getUserLicense(userToUpdate.getKind());
		ProductLicense oldType = licenseCode.getProductLicense(oldDto);
		final UserLicense oldKind = oldType.getUserLicense(oldDto.getKind());

		// when user was inactive or changing license then check license availability
		if (userToUpdate.isActivated() && (!oldDto.isActivated() || !type.equals(oldType)
				|| !kind.equals(oldKind))
				&& !licenseCode.isNewUsersAvailable(1, type.getType(), kind.getType())) {
			String msg = "No further " + type.getType() + " " + kind.getType() + " [max. "
					+ kind.getLicenses() + "] available";
			throw new IllegalStateException(msg);
		}
        
        computeDateFormats(userToUpdate);
        
        String message = eventMulticaster.fire(Updated, new BaseEvent<UserDto, UserDto, Void>(true,
                userToUpdate, oldDto, user, remoteAddr));
        if (message != null) {
			log.warn("Update of user [" + userToUpdate + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// Same default-to-null normalization as in create, applied after the veto event.
		userToUpdate.setType(type != null && !type.equals(licenseCode.getProductLicense((UserDto)null)) ? type.getType() : null);
		if (userToUpdate.getKind() != null && userToUpdate.getKind().equals(licenseCode.getUserLicense(
				(UserDto)null).getType())) {
			userToUpdate.setKind(null);
		}

		// Returns every account role that was added or removed, so that repository membership can
		// be refreshed for exactly those roles.
		Set<RoleDto> changedGroups = doInTransaction(new TransactionCallback<Set<RoleDto>>() {
			@Override
			public Set<RoleDto> doInTransaction(SqlMapClient exe, TransactionStatus status)
					throws Exception {
				Set<RoleDto> result = Collections.emptySet();
				userDao.update(userToUpdate);

				// Turning a user into a customer removes all of the user's account roles, then
				// checks the rest of the user's memberships.
				if (kind.kindOf(UserType.CUSTOMER)) {
					if (!oldKind.kindOf(UserType.CUSTOMER)) {
						List<RoleDto> oldGroups = roleDao.findByGroupAndUserId(
								GroupDto.ACCOUNT_GROUP.getId(), userToUpdate.getId(), false);
						if (oldGroups != null && oldGroups.size() > 0) {
							groupUserRoleDao.delete(GroupDto.ACCOUNT_GROUP.getId(),
									PersistenceUtils.createSingleItemList(userToUpdate), null);

							// Once the roles are removed, at least one sysadmin must remain;
							// otherwise the update is rejected with a message key.
							if (PersistenceUtils.grabNames(oldGroups).contains("sysadmin")) {
								// if sysadmin was changed and if this user is the last sysadmin
								// no more CodeBeamer admin is left
								List<UserDto> admins = userDao.findByGroupIdAndRoles(
										GroupDto.ACCOUNT_GROUP.getId(),
										Collections.singletonList("sysadmin"), false);
								if (admins.isEmpty()) {
									throw new IllegalArgumentException("error.nosysadmin.would.exist");
								}
							}

							result = new HashSet<RoleDto>(oldGroups);
						}
						// Checked against the stored user with account groups counted, so any
						// project memberships that would disqualify a customer reject the update.
						checkIfCanBeConvertedToCustomer(oldDto, false);
					}
				} else if (groupIds != null && userIsAccountAdmin) {
					// get old and new groups, allow passing of empty set!
					List<RoleDto> oldGroups = roleDao.findByGroupAndUserId(
							GroupDto.ACCOUNT_GROUP.getId(), userToUpdate.getId(), false);
					List<RoleDto> newGroups = roleDao.findById(groupIds);
					List<RoleDto> toInsert = newGroups;
					result = new HashSet<RoleDto>();

					// When the user has no roles yet, all new roles are inserted without computing
					// a difference.
					if (oldGroups.size() > 0) {
						// get old, but not newly selected groups
						List<RoleDto> toRemove = new ArrayList<RoleDto>(oldGroups);
						// Role difference, for example old {A, B} and new {B, C}: A is removed and
						// C is inserted, while B is left untouched.
						toRemove.removeAll(newGroups);

						// get newly selected, but not old groups
						toInsert = new ArrayList<RoleDto>(newGroups);
						toInsert.removeAll(oldGroups);

						// delete user only from the group which are not present in the groupIds parameter
						if (toRemove.size() > 0) {
							groupUserRoleDao.delete(GroupDto.ACCOUNT_GROUP.getId(),
									Collections.singletonList(userToUpdate), toRemove);

							if (PersistenceUtils.grabNames(toRemove).contains("sysadmin")) {
								// if sysadmin was changed and if this user is the last sysadmin
								// no more CodeBeamer admin is left
								List<UserDto> admins = userDao.findByGroupIdAndRoles(
										GroupDto.ACCOUNT_GROUP.getId(),
										Collections.singletonList("sysadmin"), false);
								if (admins.isEmpty()) {
									throw new IllegalArgumentException("error.nosysadmin.would.exist");
								}
							}

							result.addAll(toRemove);
						}
					}

					if (toInsert.size() > 0) {
						List<GroupUserRoleDto> groupUserRoles = new ArrayList<GroupUserRoleDto>(
								toInsert.size());
						for (RoleDto group : toInsert) {
							groupUserRoles.add(new GroupUserRoleDto(GroupDto.ACCOUNT_GROUP, userToUpdate,
									group));
						}

						groupUserRoleDao.create(GroupDto.ACCOUNT_GROUP.getId(), groupUserRoles);
						result.addAll(toInsert);
					}
				}

				return result;
			}
        });

        // The SCM and authentication files only change when the user is or was active, and is or
        // was a non-customer.
        if ((userToUpdate.isActivated() || oldDto.isActivated())
			&& (!kind.kindOf(UserType.CUSTOMER) || !oldKind.kindOf(UserType.CUSTOMER))) {
			// A full rewrite is needed when activation, customer kind, name or the Unused1 value
			// changes; otherwise only the changed account roles are pushed to the repositories.
			if ((userToUpdate.isActivated() != oldDto.isActivated())
					|| (kind.kindOf(UserType.CUSTOMER) != oldKind.kindOf(UserType.CUSTOMER))
					|| !StringUtils.equals(userToUpdate.getName(), oldDto.getName())
					|| !StringUtils.equals(userToUpdate.getUnused1(), oldDto.getUnused1())) {
				apacheAuthenticationWriter.write();
				sshAuthorizedKeyWriter.write();

				Map<GroupDto, Set<RoleDto>> allUserGroupRoles = groupUserRoleDao.getUserGroupRoles(
						userToUpdate, false);

				// The user's current roles no longer contain the removed ones, so the changed
				// roles are merged in to make sure revoked access is also propagated.
				if (changedGroups.size() > 0) {
					if (allUserGroupRoles.isEmpty()) {
						allUserGroupRoles = Collections.singletonMap(GroupDto.ACCOUNT_GROUP, changedGroups);
					} else {
						Set<RoleDto> userGroups = allUserGroupRoles.get(GroupDto.ACCOUNT_GROUP);
						if (userGroups == null || userGroups.isEmpty()) {
							allUserGroupRoles.put(GroupDto.ACCOUNT_GROUP, changedGroups);
						} else {
                            userGroups.addAll(changedGroups);
                        }
					}
				}

				updateManagedRepositories(allUserGroupRoles);
			} else if (changedGroups.size() > 0) {
				updateManagedRepositories(Collections.singletonMap(GroupDto.ACCOUNT_GROUP, changedGroups));
			}
        }

		eventMulticaster.fire(Updated, new BaseEvent<UserDto, UserDto, Void>(false, userToUpdate, oldDto, user == null ? userToUpdate : user, remoteAddr));
		indexer.indexArtifacts(userToUpdate.getClass());
    }

	/**
	 * Deletes a single user.
	 *
	 * @param user user who deletes the account
	 * @param userId user to delete
	 * @param actionData general action data
	 * @throws ChangeVetoedException
	 */
    public void delete(UserDto user, Integer userId, ActionData actionData) throws ChangeVetoedException {
		// Only system administrators may delete. Everyone else, including a null user, gets a
		// silent return; only a non-null user is logged.
		if (!isSystemAdministrator(user)) {
			if (user != null) {
				log.warn("User '" + user + "' is not authorized to delete accounts");
			}
			return;
		}

		final UserDto userManipulated = userDao.findById(userId);
		if (userManipulated == null) {
			return;
		}

		// before deleting the users, we should know the old group->roles to update Apache password files
		Map<GroupDto, Set<RoleDto>> allUserGroupRoles = null;
		// Inactive users and customers are not in the authentication files or repository
		// membership, so those are left alone for them.
		final boolean scmRelevant = userManipulated.isActivated() && !licenseCode.getUserLicense(userManipulated).kindOf(UserType.CUSTOMER);
		if (scmRelevant) {
			allUserGroupRoles = groupUserRoleDao.getUserGroupRoles(userManipulated, false);
		}

        String remoteAddr = (actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null);
        String message = eventMulticaster.fire(Deleted, new BaseEvent<UserDto, Void, Void>(true, userManipulated, user, remoteAddr));
		if (message != null) {
			log.warn("Delete of user [" + userManipulated + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		userDao.delete(userManipulated);
		
		// The files are rewritten after the row is gone, so the deleted user drops out of them.
		if (scmRelevant) {
			updateManagedRepositories(allUserGroupRoles);
			apacheAuthenticationWriter.write();
			sshAuthorizedKeyWriter.write();
		}

		eventMulticaster.fire(Deleted, new BaseEvent<UserDto, Void, Void>(false, userManipulated, user, remoteAddr));
	}

	public void sanitizeUserData(UserDto user) {
		UserDaoImpl.sanitizeUserData(user);
	}

	/**
	 * Throws IllegalStateException when the user cannot become a customer: any account role
	 * (unless ignoreGroups) or membership in more than one project. A null user or a user with no
	 * memberships always passes.
	 */
	public void checkIfCanBeConvertedToCustomer(UserDto user, boolean ignoreGroups)
			throws IllegalStateException {
		if (user != null) {
            List<GroupUserRoleDto> memberships = groupUserRoleDao.findAll(user);
			if (memberships != null && !memberships.isEmpty()) {
				// check if user is member of any group or more than one project
				Set<String> groups = ignoreGroups ? Collections.EMPTY_SET : new TreeSet<String>();
				Set<Integer> projects = new TreeSet<Integer>();

				for (GroupUserRoleDto member : memberships) {
					GroupDto group = member.getGroup();
					// Account roles are collected by role description for the error message; with
					// ignoreGroups the set stays empty and immutable, so nothing is added to it.
					if (GroupDto.ACCOUNT_GROUP.equals(group)) {
						if (!ignoreGroups) {
							groups.add(member.getRole().getDescription());
						}
					} else if (group.getTypeId() != null
							&& group.getTypeId().intValue() == 2
							&& group.getObjectId() != null) {
						projects.add(group.getObjectId());
					}
				}

				// Customers must not have privileges or roles in Projects and no roles in accounts.
				// if user has more than one privilege or privilege/role, throw an exception!
				if (!groups.isEmpty() || projects.size() > 1) {
					StringBuffer msg = new StringBuffer(200);
					msg.append("User '").append(user.getName())
							.append("' cannot become a Customer, because he is member");
					if (!groups.isEmpty()) {
						msg.append(" of the groups ").append(groups);
					}
					if (projects.size() > 1) {
						if (!groups.isEmpty()) {
							msg.append(" and member");
						}
						msg.append(" in more than one project ").append(projects);
					}
					throw new IllegalStateException(msg.toString());
				}
			}
		}
	}

	/**
	 * Validates the user to create or update and its creator or editor.
	 *
	 * @param userEditor system user who wants to edit the account data
	 * @param userToEdit enaged user
	 * @throws IllegalArgumentException
	 */
	protected void validate(final UserDto userEditor, final UserDto userToEdit)
			throws IllegalArgumentException {
		// It requires a non-null user
		if (userToEdit == null) {
			throw new IllegalArgumentException("UserDto must be passed");
		}

		// Trims the name and writes it back, so leading or trailing spaces never reach the
		// database or the duplicate-name lookup.
		final String userToEditName = StringUtils.trimToNull(userToEdit.getName());
		if (userToEditName == null) {
			throw new IllegalArgumentException("Unknown user cannot access user accounts");
		}

		userToEdit.setName(userToEditName);
	}

	/**
	 * Gets all users.
	 * 
	 * @param user to get
	 * @return not null list of {@link UserDto}
	 */
	public List<UserDto> findAll(UserDto user) {
		// Callers without account_admin get an empty list, not an exception.
		validateUser(user);
		if (!Acl.hasUserPermission(user, "account_admin")) {
			log.warn("User (id: " + user.getId() + ") is not authorized to get all accounts");
			return Collections.emptyList();
		}
		return userDao.findAll(user);
	}

	/**
	 * Gets the user with the given identifier.
	 *
	 * @param user to get
	 * @param userToFindId unique identifier of the user to find
	 * @return the {@link UserDto} found
	 */
	public UserDto findById(UserDto user, Integer userToFindId) {
		return userDao.findById(user, userToFindId);
	}

	/**
	 * Gets the {@link UserDto}s specified with their <code>userToFindIds</code>
	 * @param user {@link UserDto} who executes the query
	 * @param userToFindIds collection of unique identifiers or {@link IdentifiableDto}s
	 * of users to find
	 * @return List of {@link UserDto}s found
	 */
	public List<UserDto> findById(UserDto user, Collection<?> userToFindIds) {
        return userDao.findById(user, userToFindIds);
	}

	/**
	 * Gets the user with unique user name.
	 * 
	 * @param user to get
	 * @param userName name for which to get user
	 * @return the {@link UserDto} found or null
	 */
	public UserDto findByName(UserDto user, String userName) {
		UserDto found = userDao.findByName(userName);
		// Looked up again by id with the querying user, so the result goes through the same
		// per-user lookup as findById.
		return found != null ? findById(user, found.getId()) : null;
	}

	/**
	 * Gets all users having the role.
	 *
	 * @param roleName for which to get users
	 * @return not null list of {@link UserDto}
	 */
	public List<UserDto> findByRole(String roleName) {
		return userDao.findByGroupIdAndRoles(GroupDto.ACCOUNT_GROUP.getId(), PersistenceUtils.createSingleItemList(roleName), false);
	}

	/**
	 * Gets all active users having the role in the project.
	 * 
	 * @param user an active user who queries, if this is null then all
	 *        the project members will be found even the suspended ones
	 * @param projectId for which to get users
	 * @param roleName name of role for which users should be retrieved or null to get all users
	 * @return not null list of {@link UserDto}
	 */
	public List<UserDto> findByProjectAndRole(UserDto user, Integer projectId, String roleName) {
		return findByProjectAndRole(user, projectId, PersistenceUtils.createSingleItemList(roleName), true);
	}

	/**
	 * Gets all active users having the role in the project.
	 * 
	 * @param user an active user who queries, if this is null then all
	 *        the project members will be found even the suspended ones
	 * @param projectId for which to get users
	 * @param roleNames name of role for which users should be retrieved or null to get all users
	 * @return not null list of {@link UserDto}
	 */
	public List<UserDto> findByProjectAndRole(UserDto user, Integer projectId, List<String> roleNames, boolean includeLinkedRoles) {
		return userDao.findByProjectIdAndRoles(user, projectId, roleNames, includeLinkedRoles);
	}

	/**
	 * Gets all system admins.
	 */
	public List<UserDto> findSysAdmins() {
		return findByRole("sysadmin");
	}

	/**
	 * Gets all project admins of the project.
	 */
	public List<UserDto> findProjectAdminsByProjectId(Integer projectId) {
		return findByProjectAndRole(null, projectId, "Project Admin");
	}

	/**
	 * Gets all active users having the role in the project.
	 *
	 * @param user an active user who queries, if this is null then all
	 *        the project members will be found even the suspended ones
	 * @param projectId for which to get users
	 * @param includeLinkedRoles <code>true</code> if the derived users are required from the
	 * roles linked to the given role within the given project
	 * @return not null list of {@link UserDto}
	 */
	public List<UserDto> findByProject(UserDto user, Integer projectId, boolean includeLinkedRoles) {
		return userDao.findByProjectId(user, projectId, includeLinkedRoles);
	}

	@Override
	public Integer getEntityTypeId() {
		return EntityCache.USER_TYPE;
	}

	/**
	 * Gets all {@link UserDto}s evaluated by <code>filter</code>.
	 *
	 * @param user who executes the query
	 * @param filter to get {@link UserDto}s evaluated
	 * @return a list of all {@link UserDto}s evaluated by the <code>filter</code>
	 */
	@Override
	public List<UserDto> evaluate(UserDto user, ReferenceFilterDto filter) {
		// A filter for another entity type yields an empty list instead of an error.
		return (filter == null || !getEntityTypeId().equals(filter.getTypeId())) ? Collections.<UserDto>emptyList() :
			evaluate(user, Collections.<ReferenceFilterDto>singletonList(filter));
	}

	@Override
	public List<UserDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		List<UserDto> result = Collections.emptyList();

		if (filters != null && filters.size() > 0) {
			// The TreeSet removes users matched by several filters and keeps the result sorted.
			Set<UserDto> users = new TreeSet<UserDto>();
			for (ReferenceFilterDto filter : filters) {
				if (filter == null || !getEntityTypeId().equals(filter.getTypeId())) {
					continue;
				}
				GroupDto group = GroupDto.ACCOUNT_GROUP;
				ReferenceDto<?> domain = filter.getReference();
				// A filter referencing another entity searches within that entity's group;
				// otherwise the account group is searched.
				if (domain != null && domain.getTypeId() != null
						&& !getEntityTypeId().equals(domain.getTypeId())) {
					group = Acl.findGroup(domain.getId().intValue(), domain.getTypeId().intValue());
				}
				users.addAll(findUsers(user, group, filter.getName()));
			}
			result = new ArrayList<UserDto>(users);
		}

		return result;
	}

	/**
	 * Finds users in the group whose roles match the qualifier, or all users of the group when the
	 * qualifier is blank or matches nothing. Returns an empty collection for a null group or one
	 * without an id.
	 */
	public Collection<UserDto> findUsers(UserDto user, GroupDto domain, String qualifier) {
		Collection<UserDto> result = Collections.emptyList();
		if (domain == null || domain.getId() == null) {
			return result;
		}

		// the 'qualifier' is either a permission name or a role name
		GroupDto project = Acl.getParentGroup(domain);
		// Keyed by group type, so a permission can pick the project group or the domain group that
		// its own group type belongs to. When the domain is the project itself, the second put
		// replaces the first.
		Map<Integer, GroupDto> context = new HashMap<Integer, GroupDto>(4);
		context.put(project.getTypeId(), project);
		context.put(domain.getTypeId(), domain);

		Collection<RoleDto> roles = null;

		// The qualifier is tried first as a permission name and only then as a role name in the
		// project.
		if (StringUtils.isNotBlank(qualifier)) {
			PermissionDto permission = permissionDao.findByName(qualifier);
			if (permission != null) {
				roles = groupRolePermissionDao.getGroupRolesWithPermissions(
						context.get(permission.getGroupTypeId()),
						PersistenceUtils.createSingleItemList(permission)).keySet();
			} else {
				// cannot find permission to specified 'qualifier',
				// falling back to a role with that name
				RoleDto role = roleDao.findByNameAndGroupId(qualifier, project.getId());
				if (role != null) {
					roles = PersistenceUtils.createSingleItemList(role);
				}
			}
		}
		if (roles != null && !roles.isEmpty()) {
			result = userDao.findByGroupIdAndRoles(domain.getId(), roles, true);
		} else {
			// get all users having any roles in the 'group'
			if (GroupDto.ACCOUNT_GROUP.equals(domain)) {
				result = Acl.getActivatedUsers();
			} else {
				result = userDao.findByGroupId(domain.getId(), true);
			}
		}
		// With a querying user, the result is passed through the per-user id lookup; without one,
		// it is returned as found.
		if (user != null && !result.isEmpty()) {
			result = userDao.findById(user, result);
		}
		return result;
	}

	/**
	 * Gets a part of the list of {@link UserDto}s evaluated by <code>filter</code>.
	 * The part of the list is defined by the <code>page</code> page descriptor.
	 *
	 * @param user who executes the query
	 * @param filters filters to get {@link UserDto}s evaluated
	 * @param page page descriptor containing the bounds of<sup>*</sup> the list of {@link UserDto}s
	 *        we are interested in
	 * @return the resulted {@link UserDto}s
	 * specified by the <code>filter</code> parameter
	 */
	@Override
	public PaginatedDtoList<UserDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters,
			PaginatedDtoList<?> page) {
		return PaginatedDtoList.getPage(evaluate(user, filters), page);
	}

    /**
	 * Checks if user is system administrator.
	 *
	 * @param user to check
	 * @return true if user is not null and has system admins role, false otherwise.
	 */
	public boolean isSystemAdministrator(UserDto user) {
		return (user != null && Acl.hasUserPermission(user, "system_admin"));
	}

	/**
	 * Checks if user can administrate accounts.
	 *
	 * @param user to check
	 * @return true if user is not null and has account admins perm, false otherwise.
	 */
	public boolean canAdministrateAccounts(UserDto user) {
		return (user != null && Acl.hasUserPermission(user, "account_admin"));
	}

	/**
	 * Generates the reference string for the given {@link UserDto}.
	 *
	 * @param contextPath
	 * @param user object to get reference for
	 * @return escaped reference
	 */
	public String getReference(String contextPath, UserDto user) {
		return getReference(contextPath, user, null);
	}

	/**
	 * Generates the reference string for the given {@link UserDto}.
	 * 
	 * @param contextPath
	 * @param user object to get reference for
	 * @return escaped reference
	 */
	public String getReference(String contextPath, UserDto user, LuceneHighlighter highlighter) {
		String refStr = null;
		if (user != null && user.getId() != null) {
			// The label and link need the name fields, so a reference holding little more than an
			// id is reloaded; a user no longer found yields null.
			if (StringUtils.isBlank(user.getName()) || StringUtils.isBlank(user.getLastName())) {
				// reload the incomplete user
				user = userDao.findById(user.getId());
				if (user == null) {
					return null;
				}
			}

			String name = getAliasName(user);
			String aliasName = StringEscapeUtils.escapeHtml(name);

			// Highlighting is only applied to the plain name, not to a label rendered from the
			// account link template.
			if (StringUtils.isBlank(Config.getAccountLink()) && highlighter != null) {
				List<String> highlights = highlighter.getHighlights(name, false);
				if (wasHighlighted(highlights)) {
					String escaped = StringEscapeUtils.escapeHtml(name);
					aliasName = "<span class=\"" + LuceneHighlighter.HIGHLIGHT_CSS_CLASS + "\">" + escaped + "</span>";
				}
			}

			String[] params = new String[] { StringUtils.defaultString(contextPath), 
					user.getUrlLink(),
					user.isActivated() ? (user.isLoggedIn() ? "loggedinuser" : "loggedoffuser") : "disableduser",
					StringUtils.defaultString(StringEscapeUtils.escapeHtml(user.getRealName())),
					aliasName };

			StringBuffer buf = new StringBuffer(80);
			linkPattern.format(params, buf, new FieldPosition(0));
			refStr = buf.toString();
		}
		return refStr;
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
		// The configured account link is a Velocity template rendered with the user's fields;
		// without one, the label is the login name.
		if (link != null) {
			boolean toResolve = (user.getName() == null || user.getEmail() == null
					|| user.getLastName() == null || user.getFirstName() == null
					|| user.getCompany() == null || user.getCity() == null);
			// A user missing any template field is reloaded by id before rendering.
			if (toResolve) {
                user = userDao.findById(user.getId());
			}

			VelocityContext ctx = new VelocityContext();
			ctx.put("id", user.getId());
			ctx.put("account", user.getName());
			ctx.put("email", user.getEmail());
			ctx.put("lastName", user.getLastName());
			ctx.put("firstName", user.getFirstName());
			ctx.put("company", user.getCompany());
			ctx.put("city", user.getCity());

			label = templateRenderer.render(link, ctx, Locale.US);
		} else {
			label = user.getName();
		}

		return label;
	}

	/**
	 * Gets users by email but filter for emails which belongs to activated user.
	 *
	 * @param email
	 * @return
	 */
	public List<UserDto> findActiveUsersByEmail(String email) {
		List<UserDto> activeUsers = Collections.<UserDto>emptyList();
		List<UserDto> users = userDao.findByNameOrEmail(null, email);
		if (users == null || users.isEmpty()) {
			return activeUsers;
		}
		activeUsers = new ArrayList<UserDto>(users.size());
		// The lookup may match more than the exact address, so only activated users whose own
		// email list contains the exact address are kept.
		for (UserDto userByEmail : users) {
			if (userByEmail.isActivated()) {
				List<String> userEmails = userByEmail.getEmails();
				if (userEmails.contains(email)) {
					activeUsers.add(userByEmail);
				}
			}
		}
		return activeUsers;
	}

	/**
	 * Gets the name of the <tt>language</tt> in the locale of <tt>locale</tt>.
	 * @param language locale of the language to get name of.
	 * @param locale locale in which the language name should be returned or
	 * <tt>null</tt> for English (US).
	 * @return the name of the <tt>language</tt> in the locale of <tt>locale</tt>.
	 */
	public String getLanguageName(String language, Locale locale) {
		String languageName = null;
		if (StringUtils.isNotBlank(language)) {
			// A null locale falls back to English (US).
			languageName = new Locale(language).getDisplayLanguage(locale == null ? Locale.US : locale);
		}
		return languageName;
	}

	/**
	 * Gets the name of the <tt>country</tt> in the locale of <tt>locale</tt>
	 *
	 * @param countryName name of the country
	 * @param locale locale in which the language name should be returned or
	 * <tt>null</tt> for English (US).
	 * @return the name of the <tt>country</tt> in the locale of <tt>locale</tt>
	 */
	public String getCountryName(String countryName, Locale locale) {
		return CountryCodes.getCountryName(countryName, locale);
	}
	
	/**
	 * Fills a missing time zone and formats from the defaults, then derives the date-time pattern
	 * from the date pattern. Any preset date-time pattern is always replaced.
	 */
	private void computeDateFormats(UserDto user) {
        if (user.getTimeZone() == null) {
            // use default timezone
            TimeZone tz = TimeZone.getDefault();
            Date today = new Date();
            String timezone = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.SHORT, Locale.ENGLISH);
            user.setTimeZonePattern(timezone);
        }
        if (user.getDateFormat() == null) {
            user.setDateFormatPattern(Config.getDateFormat());
        }

        if (user.getDateTimeFormatPattern() == null) {
            user.setDateTimeFormatPattern(Config.getDateTimeFormat());
        }
        
        String dateFormat = user.getDatePattern();
        String dateTimeFormat = null;
        // A pattern ending in a zone letter keeps the zone last, for example "yyyy-MM-dd z"
        // becomes "yyyy-MM-dd HH:mm z", while "dd.MM.yyyy" becomes "dd.MM.yyyy HH:mm".
        if (dateFormat.endsWith("z")) {
        	int off = dateFormat.indexOf("z");
        	dateTimeFormat = dateFormat.substring(0, off).trim();
        	dateTimeFormat += " HH:mm z";
        } else {
        	dateTimeFormat = dateFormat + " HH:mm";
        }
        
        user.setDateFormatPattern(dateFormat);
        user.setDateTimeFormatPattern(dateTimeFormat);
    }

	/**
	 * Pushes role membership to SCM-managed repositories. Nothing is done when no controller is
	 * set or when the map is null or empty.
	 */
	private void updateManagedRepositories(Map<GroupDto, Set<RoleDto>> rolesPerGroup) {
		if (scmRepositoryAccessController != null && rolesPerGroup != null && rolesPerGroup.size() > 0) {
			Map<ProjectDto, Collection<RoleDto>> projRoles=
					new HashMap<ProjectDto, Collection<RoleDto>>(rolesPerGroup.size());
			for (Map.Entry<GroupDto, Set<RoleDto>> entry : rolesPerGroup.entrySet()) {
				GroupDto group = entry.getKey();
				// Only groups of type 1 and 2 are turned into projects, using the group's object
				// id as the project id; all other groups, such as the account group, are skipped.
				switch (group.getTypeId()) {
					case 1:
					case 2:
						projRoles.put(new ProjectDto(group.getObjectId(), null), entry.getValue());
						break;
					default:
						//ignore others
						break;
				}
			}
			if (projRoles.size() > 0) {
				scmRepositoryAccessController.updateMembers(projRoles);
			}
		}
	}

	/**
	 * Sets the {@link UserDao} to use to read user information.
	 * @param dao the {@link UserDao} to use to read user information.
	 */
	public void setUserDao(UserDao dao) {
		userDao = dao;
	}

	/**
	 * Sets the role data access object.
	 * @param roleDao the role data access object to set.
	 */
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	/**
	 * Sets the permission data access object.
	 * @param permissionDao the permission data access object to set.
	 */
	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	/**
	 * Sets the group-user data access object.
	 * @param dao the group to use to access group users.
	 */
	public void setGroupUserRoleDao(GroupUserRoleDao dao) {
		groupUserRoleDao = dao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	/**
	 * Sets the data access helper to use by this {@link UserManager}.
	 * @param dataAccessSupport the data access helper to use by this {@link UserManager}.
	 */
    public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
        this.dataAccessSupport = dataAccessSupport;
    }

	/**
	 * Sets the component to use to get geographical location information from IP address.
	 * @param geoLocation the component to use to get geographical location information from IP address.
	 */
	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	/**
	 * Sets the template renderer to use.
	 * @param templateRenderer the template renderer to use.
	 */
	public void setTemplateRenderer(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	/**
	 * Sets the writer to use to write the Apache authentication data.
	 * @param apacheAuthenticationWriter the writer to use to write the Apache authentication data.
	 */
	public void setApacheAuthenticationWriter(ApacheAuthenticationWriter apacheAuthenticationWriter) {
		this.apacheAuthenticationWriter = apacheAuthenticationWriter;
	}

	/**
	 * Sets the writer to use to write the SSH authorized keys.
	 * @param sshAuthorizedKeyWriter the writer to use to write the SSH authorized keys.
	 */
	public void setSshAuthorizedKeyWriter(SshAuthorizedKeyWriter sshAuthorizedKeyWriter) {
		this.sshAuthorizedKeyWriter = sshAuthorizedKeyWriter;
	}

	/**
	 * Sets the {@link ScmRepositoryAccessController} to use to access repositories managed by SCM
	 * plug-ins.
	 * @param scmRepositoryAccessController the {@link ScmRepositoryAccessController} to use to
	 * access repositories managed by SCM plug-ins.
	 */
	public void setScmRepositoryAccessController(ScmRepositoryAccessController scmRepositoryAccessController) {
		this.scmRepositoryAccessController = scmRepositoryAccessController;
	}

}

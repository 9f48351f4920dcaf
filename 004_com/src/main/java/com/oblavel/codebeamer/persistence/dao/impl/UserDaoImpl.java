package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.CachedDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * User DAO implementation
 * 
 *  @see com.oblavel.codebeamer.persistence.dao.UserDao
 *  @see com.oblavel.codebeamer.persistence.dto.UserDto 
 */
public class UserDaoImpl extends AbstractReferableDaoImpl<UserDto> implements UserDao, CachedDao<UserDto> {
	private static final Logger logger = Logger.getLogger(UserDaoImpl.class);

	/** indicating that the user has to be logged in to see a given field */
	public static final String INACCESSIBLE_FIELD_VALUE = "******";

	// ======================================================================================
	// Static constant
	// ======================================================================================

	/** find user DAO query */
	private static final String FIND_USER_QUERY_NAME = "findUser";

    // ======================================================================================
	// Instance variable
	// ======================================================================================

	private static final UserDaoImpl instance = new UserDaoImpl();

	/** cache all the active users, fetched at first usage */
	private Map<Integer, ReadOnlyUserDto> usersCacheById = new HashMap<Integer, ReadOnlyUserDto>();
	private Map<String, ReadOnlyUserDto>  usersCacheByName = new CaseInsensitiveHashMap<ReadOnlyUserDto>();
	private boolean cacheIsEmpty = true;

	private Crypter crypter;

    // ======================================================================================
	// Constructor
	// ======================================================================================
	public static UserDaoImpl getInstance() {
		return instance;
	}

	/**
	 * Constructor
	 */
	protected UserDaoImpl() {
		super(Integer.valueOf(1), UserDto.class);
    }

    // ======================================================================================
	// Public methods
	// ======================================================================================
	public void create(UserDto user) {
		if (user != null) {
			prepareData(user);

			if (user.getStatus() == null) {
				// default status is activated
				user.setActivated(true);
			}

			user.setRegistryDate(new Date());

			create("createUser", user);

			// remove password from object
			user.setPassword(null);

			synchronized (this) {
				cacheItem(user);
			}
		}
	}

	public boolean update(UserDto user) {
		boolean success = false;

		if ( (user != null) && (user.getId() != null) ) {
			prepareData(user);

			// reload user object from DB if something really changed
	        synchronized (this) {
	        	// The old user is read from the cache before the update so that its old name is
	        	// still known after the database row changes.
	        	UserDto oldUser = findById(user.getId());

	        	if (update("updateUser", user) == 1) {
	        		final Map<String, Object> params = new HashMap<String, Object>(2);
	        		params.put("id", PersistenceUtils.createSingleItemList(user.getId()));

	        		// The user is read back from the database instead of caching the input, so
	        		// columns filled by the database end up in the cache.
	        		UserDto updated = (UserDto)findObject(FIND_USER_QUERY_NAME, params);

	        		// If the reload fails, the input object is cached instead, so the cache still
	        		// reflects the update.
	        		if (updated == null) {
	        			logger.error("Reloading updated information for user "+user+" failed");
	        			updated = user;
	        		}

	        		// Make sure that the password has not escaped into the cache!
	        		updated.setPassword(null);

	        		// rename current user in cache
	        		if ( (oldUser != null)
	        				&& (oldUser.getName() != null) ) {
	        			// The name map is keyed by name, so a rename would leave a stale entry
	        			// under the old name; it is removed before the new entry is cached.
	        			this.usersCacheByName.remove(oldUser.getName());
	        		}

	        		this.cacheItem(updated);

	        		// Session-level copies may still hold the previous user state; resetting
	        		// forces them to be rebuilt from the refreshed cache entry.
	        		SessionCache.reset();

	        		success = true;
	        	}
	        }

			// remove password from object
			user.setPassword(null);
		}

		return success;
	}

	public boolean updatePassword(UserDto user) {
		boolean success = false;

		if ((user != null) && (user.getId() != null)) {
			if (Config.isRecoverablePasswords()) {
				if (StringUtils.isNotBlank(user.getPassword())) {
					// Only in recoverable mode is the password also kept encrypted in unused1; a
					// blank password is dropped so no empty value is encrypted.
					user.setUnused1(this.crypter.encrypt(user.getPassword(), Config.getCryptographyKey()));
				} else {
					user.setPassword(null);
				}
			} else {
				// In non-recoverable mode any stored encrypted password is cleared.
				user.setUnused1(null);
			}

			if (update("updateUserPassword", user) == 1) {
				// update user's cached state
				final ReadOnlyUserDto cached = this.usersCacheById.get(user.getId());
				if (cached != null) {
					cached.setUnused1(user.getUnused1());
				}

				success = true;
			}

			// remove password from object
			user.setPassword(null);
		}

		return success;
	}

	public void recryptAllUserPasswords() {
		final List<UserDto> users = findAll();
		final String pwdkey = Config.getCryptographyKey();

        // The list from findAll is mutated in place: users without a stored encrypted password are
        // removed, and the others are replaced with copies so the read-only cache entries are not
        // changed.
        final ListIterator<UserDto> it = users.listIterator();
        while (it.hasNext()) {
			final UserDto user = it.next();
			if (StringUtils.isNotBlank(user.getUnused1())) {
				final UserDto update = new UserDto(user);
				// keep the encrypted password only if passwords are recoverable
				update.setUnused1(Config.isRecoverablePasswords()
						? user.getUnused1()
						: null);
				// extract clear text password using the current key
				update.setPassword(this.crypter.decrypt(user.getUnused1(), pwdkey));
				it.set(update);
			} else {
				it.remove();
			}
		}

        // update the users using the new encryption method
        batch(2, "updateUserPassword", users);
        // The list held clear text passwords, so it is emptied once the batch is done.
        users.clear();
	}

	public synchronized void clearAllUnused() {
		update("clearAllUnused", (Object) null);

		this.clearCache();
	}

	public void updateLastLogin(UserDto user) {
		if ( (user != null)
				&& (user.getId() != null) ) {
			user.setLastLogin(new Date());

			if (update("updateUserLastLogin", user) > 0) {
				// update user's cached state
				final ReadOnlyUserDto cached = this.usersCacheById.get(user.getId());
				if (cached != null) {
					cached.setLastLogin(user.getLastLogin());
				}
			}
		}
	}

	public void delete(UserDto user) {
		if ( (user != null) && (user.getId() != null) ) {
			delete(PersistenceUtils.createSingleItemList(user));
		}
	}

	public void delete(Collection<UserDto> users) {
		if (users != null && !users.isEmpty()) {
			getLogger().warn("Deleting accounts: " + users);

			// delete user and related stuff
			batch(3, "deleteUser", users);
			batch(3, "deleteUserHomePage", users);
			batch(3, "deleteUserHomePageGroup", users);

			this.clearCache();
		}
	}

	@Override
	public synchronized List<UserDto> findAll() {
		if (this.isCacheEmpty()) {
			// Clearing the flag before the reload means a concurrent findByNameOrId that sees a
			// non-empty cache reads the old maps until they are swapped below; the method is
			// synchronized, so no second reload starts.
			this.cacheIsEmpty = false;

			final List<UserDto> items = findList("findAllUser");

			final Map<Integer, ReadOnlyUserDto> newUsersById = new HashMap<Integer, ReadOnlyUserDto>(items.size());
			final Map<String,  ReadOnlyUserDto> newUsersByName = new CaseInsensitiveHashMap<ReadOnlyUserDto>(items.size());

			getLogger().info("Loaded "+NumberFormat.getInstance().format(items.size())+" accounts");

			for (final UserDto user : items) {
				if (user != null
						&& user.getId() != null
						&& user.getName() != null) {
					// normalize the country to its country code, if known
					final String countryCode = CountryCodes.getCountryCode(user.getCountry());
					if (countryCode != null) {
						user.setCountry(countryCode);
					}

					final ReadOnlyUserDto entry = new ReadOnlyUserDto(user);
					newUsersById.put(user.getId(), entry);
					newUsersByName.put(user.getName(), entry);

					// keep "logged in" status of the user
					copyLoginData(this.usersCacheById.get(user.getId()), entry);
				}
			}

			// The new maps replace the old ones as a whole, so users deleted from the database
			// disappear from the cache; the old map is still read above to carry over the
			// logged-in state.
			this.usersCacheById = newUsersById;
			this.usersCacheByName = newUsersByName;
		}

		return new ArrayList<UserDto>(this.usersCacheById.values());
	}

	private void copyLoginData(final ReadOnlyUserDto cachedUser, final UserDto user) {
		if (cachedUser != null && cachedUser.isLoggedIn()) {
			user.setLoggedIn(true);
			user.setLastLogin(cachedUser.getLastLogin());
		}
	}

	@Override
	public List<UserDto> findAll(UserDto user) {
		List<UserDto> result = this.findAll();

		if (user != null) {
			final EntityCache cache = EntityCache.getInstance(user);
			result = cache.put(EntityCache.USER_TYPE, result);
		}

		return result;
	}

	public UserDto findByNameOrId(final Object key) {
		UserDto user = null;

		final Object keyValue =
			key instanceof IdentifiableDto
			? ((IdentifiableDto) key).getId()
			: key;
		if (keyValue != null) {
			// The reload runs outside the lock, so findAll takes the lock itself; the read below
			// takes it again so it sees a complete pair of maps.
			if (this.isCacheEmpty()) {
				this.findAll();
			}
			synchronized(this) {
				// An Integer key is an id; any other key is looked up by name in the
				// case-insensitive map, so "Bob" and "bob" find the same user.
				user =
					keyValue instanceof Integer
					? this.usersCacheById.get(keyValue)
					: this.usersCacheByName.get(keyValue);
			}
		}

		return user;
	}

	public UserDto findByName(String name) {
		return findByNameOrId(StringUtils.trimToNull(name));
	}

	@Override
	public UserDto findById(Integer userId) {
		return findByNameOrId(userId);
	}

	@Override
	public UserDto findById(UserDto user, Integer userId) {
		UserDto found = null;

		if (userId != null) {
			final EntityCache cache = EntityCache.getInstance(user);
			if (cache.containsKey(EntityCache.USER_TYPE, userId)) {
				found = cache.getUser(userId);
			} else {
				found = cache.put(EntityCache.USER_TYPE, userId, this.findById(userId));
			}
		}

		return found;
	}

	@Override
	public synchronized List<UserDto> findById(Collection<?> userIds) {
		if (userIds != null && !userIds.isEmpty()) {
			if (this.isCacheEmpty()) {
				this.findAll();
			}

			if (this.getLogger().isTraceEnabled()) {
				this.getLogger().trace("Search for: " + userIds);
			}

			// Keyed by user name, so duplicate ids or names in the input yield one user, and the
			// result is sorted by name.
			final TreeMap<String, UserDto> foundUsers = new TreeMap<String, UserDto>();

			for (final Object uid : userIds) {
				if (uid != null) {
					ReadOnlyUserDto user = null;

					if (uid instanceof IdentifiableDto) {
						final Integer id = ((IdentifiableDto) uid).getId();
						if (id != null) {
							user = this.usersCacheById.get(id);
						}
					} else if (uid instanceof Integer) {
						user = this.usersCacheById.get(uid);
					} else {
						// A non-numeric key is first tried as a name; only if no user has that
						// name is it parsed as a number, so a user named "12" wins over id 12.
						final String idAsString = StringUtils.trimToNull(uid.toString());

						if (idAsString != null) {
							user = this.usersCacheByName.get(idAsString);

							if (user == null) {
								try {
									// Integer.decode also accepts hex and octal forms, for example
									// "0x1F" finds id 31; any text that does not parse is skipped.
									user = this.usersCacheById.get(Integer.decode(idAsString));
								} catch (final Throwable ex) {
									// ignore decode error
								}
							}
						}
					}

					if (user != null) {
						foundUsers.put(user.getName(), user);
					}
				}
			}

			return
				foundUsers.isEmpty()
					? Collections.EMPTY_LIST
					: new ArrayList<UserDto>(foundUsers.values());
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	protected List<UserDto> findListByIds(UserDto user, final Collection<Integer> userIds) {
		return this.findById(userIds);
	}

	public UserDto findByEauthid(String eauthid) {
		eauthid = StringUtils.trimToNull(eauthid);
		if (eauthid == null) {
			return null;
		}

		final Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("eauthid", eauthid);

		final UserDto found = (UserDto)findObject(FIND_USER_QUERY_NAME, params);

		return found;
	}

	public UserDto authenticate(String name, String credentials) {
		if (StringUtils.isBlank(name) || StringUtils.isBlank(credentials)) {
			return null;
		}

		// The stored spelling of the name is used for the query, so a login that differs only in
		// case from the stored name still matches the database row.
		final UserDto byName = findByName(name);
		if (byName != null) {
			name = byName.getName();
		}

		name = StringUtils.trim(name);

		UserDto result = null;

		try {
			final Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("name", name);
			parameters.put("passwd", credentials);
			// Only activated accounts can authenticate; disabled users get null like a wrong
			// password.
			parameters.put("status", PersistenceUtils.createSingleItemList("activated"));

			result = (UserDto)getSqlMapInstance().queryForObject(FIND_USER_QUERY_NAME, parameters);
		} catch (final Exception ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}

		return result;
	}

	public List<UserDto> findNotIndexed(boolean onlyNotIndexed)
	{
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);

		// Returns at most 500 users per call, so callers index in rounds.
		return findList("findNotIndexedUser", params, 0, 500);
	}

	public void setIndexed(final List<?> ids, final boolean indexed) {
		final List<?> grabbedIds = PersistenceUtils.grabIds(ids);
		if (grabbedIds != null && !grabbedIds.isEmpty()) {
			update(indexed ? "updateUserAsIndexed" : "updateUserNotIndexed", this.dataAccessSupport.getDatabaseProvider().getInClause("id", grabbedIds));
		}
	}

	public void setAllUnIndexed() {
		update("updateUserNotIndexed", (Map) null);
	}

	/**
	 * The statuses of the users whose email address is checked by {@link #isEmailAddressAllowed(String)}.
	 */
	private static final List<String> statusWhetherEmailAddressIsAllowed = Arrays.asList(new String[] {"activated", "disabled"});

	/**
	 * Checks whether a provided email address is allowed to store (=allowed) into the database or not
	 *
	 * @param email - An email address (normally trimmed)
	 * @return true, if no activated or disabled user has this email address, or at least one of them is activated or has a "CMR-" name
	 */
	public boolean isEmailAddressAllowed(String email) {
		// trim email
		email = StringUtils.trimToEmpty(email);

		// get a list of users including special status which has the same email address
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("status", statusWhetherEmailAddressIsAllowed);

		boolean allowed = true;

		final List<UserDto> users = super.findList(FIND_USER_QUERY_NAME, params);
		// An address that no activated or disabled user has is always allowed.
		if (!users.isEmpty()) {
			allowed = false;

			// check the status of all users having the same email address
			for (final UserDto user : users) {
				// if at least 1 user is activated or has a "CMR-" name, the email is allowed
				if (user.isActivated() || (user.getName() != null && user.getName().matches("CMR-[0-9]+$"))) {
					allowed = true;
					break;
				}
			}
		}

		final String msg = "Email address <" + email + "> allowed: " + allowed;
		if (!allowed) {
			getLogger().warn(msg);
		} else if (getLogger().isDebugEnabled()) {
			getLogger().debug(msg);
		}

		return allowed;
	}

	/**
	 * {@inheritDoc}
	 */
	public UserDto findMostRecentUserByFirstNameAndLastName(final String firstName, final String lastName) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		return (UserDto) findFirstObject("findMostRecentUserByFistNameAndLastName", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public UserDto findMostRecentUserByLastName(final String lastName) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("lastName", lastName);
		return (UserDto) findFirstObject("findMostRecentUserByFistNameAndLastName", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByNameOrEmail(String userName, String email) {
		userName = StringUtils.trimToNull(userName);
		email = StringUtils.trimToNull(email);

		if (userName == null && email == null) {
			return Collections.emptyList();
		}

		final Map<String, Object> params = new HashMap<String, Object>();

		if (userName != null) {
			params.put("name", userName);
		}
		if (email != null) {
			params.put("email", email);
		}

		final List<UserDto> result = super.findList(FIND_USER_QUERY_NAME, params);

		return findById(result);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByProjectId(final UserDto user, final Integer projId) {
		return this.findByProjectId(user, projId, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByProjectId(final UserDto user, final Integer projId, final boolean includeLinkedRoles) {
		return this.findByDomainId(user, "projId", projId, includeLinkedRoles);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByProjectIdAndRoles(final UserDto user, final Integer projId, final Collection<?> roles, final boolean includeLinkedRoles) {
		// Without a project the search covers the account group, and linked roles are ignored.
		return (projId == null)
			? this.findByDomainIdAndRoles(user, "groupId", GroupDto.ACCOUNT_GROUP.getId(), roles, false)
			: this.findByDomainIdAndRoles(user, "projId", projId, roles, includeLinkedRoles);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByGroupId(final Integer groupId) {
		return this.findByGroupId(groupId, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByGroupId(final Integer groupId, final boolean includeLinkedRoles) {
		return this.findByDomainId(null, "groupId", groupId, includeLinkedRoles);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByGroupIdAndRoles(final Integer groupId, final Collection<?> roles, final boolean includeLinkedRoles) {
		return this.findByDomainIdAndRoles(null, "groupId", groupId, roles, includeLinkedRoles);
	}

	/**
	 * Get all users that are assigned to the domain identified by the given id.
	 *
	 * <p>
	 * The returned users may be filtered and cloned regarding the given user.
	 * Only the properties you have access to are set (others are masked).
	 * </p>
	 *
	 * @param domainType the type of the domain filter.
	 * @param domainId the id of the domain filter.
	 * @return the list of users.
	 */
	protected List<UserDto> findByDomainId(final UserDto user, final String domainType, final Integer domainId, final boolean includeLinkedRoles) {
		List<UserDto> result = Collections.emptyList();

		if ((domainType != null)
				&& (domainId != null)) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put(domainType, domainId);
			params.put("includeLinkedRoles", includeLinkedRoles);

			result = this.findById(user, this.findList("findGroupUsers", params));
		}

		return result;
	}

	/**
	 * Get all users that are assigned to the domain identified by the given id and
	 * filtered for the given role.
	 *
	 * <p>
	 * The returned users may be filtered and cloned regarding the given user.
	 * Only the properties you have access to are set (others are masked).
	 * </p>
	 *
	 * @param domainType the type of the domain filter.
	 * @param domainId the id of the domain filter.
	 * @param roles the roles (id or name) to filter the list of users with.
	 * @return the list of users.
	 */
	protected List<UserDto> findByDomainIdAndRoles(final UserDto user, final String domainType,
			final Integer domainId, final Collection<?> roles, final boolean includeLinkedRoles) {
		List<UserDto> result = Collections.emptyList();

		// A null role collection means no role filter; an empty one matches nobody and returns an
		// empty list.
		if (roles == null) {
			result = this.findByDomainId(user, domainType, domainId, includeLinkedRoles);
		} else {
			if ((domainType != null)
					&& (domainId != null)
					&& !roles.isEmpty()) {
				final List<Integer> roleIds = new ArrayList<Integer>(roles.size());
				final List<String>  roleNames = new ArrayList<String>(roles.size());

				// Roles may be given as DTOs, ids, or names (trimmed); duplicates are dropped
				// before the query.
				for (final Object role : roles) {
					if (role != null) {
						if (role instanceof IdentifiableDto) {
							final Integer id = ((IdentifiableDto) role).getId();

							if (id != null
									&& !roleIds.contains(id)) {
								roleIds.add(id);
							}
						} else if (role instanceof Integer) {
							if (!roleIds.contains(role)) {
								roleIds.add((Integer) role);
							}
						} else {
							final String name = StringUtils.trimToNull(role.toString());

							if (name != null
									&& !roleNames.contains(name)) {
								roleNames.add(name);
							}
						}
					}
				}

				// search the users for the defined roles if the role
				// set contains assigned roles
				if (!roleIds.isEmpty()
						|| !roleNames.isEmpty()) {
					final Map<String, Object> params = new HashMap<String, Object>(4);
					params.put(domainType, domainId);

					if (!roleIds.isEmpty()) {
						params.put("roleIds", roleIds);
					}

					if (!roleNames.isEmpty()) {
						params.put("roleNames", roleNames);
					}

					params.put("includeLinkedRoles", includeLinkedRoles);

					result = this.findById(user, this.findList("findGroupUsers", params));
				}
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserDto> findByRoleId(final Integer roleId) {
		return this.findByRoleId(PersistenceUtils.createSingleItemList(roleId));
	}

	public List<UserDto> findByRoleId(final Collection<?> roleIds) {
		return this.findById(findListByIds("findUsersByRole", roleIds));
	}

	/**
	 * Appends or updates a set of preferences to the user
	 * if a preference's key points to an existing preference which has a non-empty string value, the existing value will be updated
	 * if a preference's key points to an existing preference which has an empty string value, the existing value will be removed
	 * if a preference's key points to a non-existing preference which has a non-empty string value, a new value will be added
	 * if a preference's key points to a non-existing preference which has an empty string value, there is no effect
	 * @param userId user's id
	 * @param prefs A Map of {(a)key, (b) value} pairs where keys are IDs of pre-defined (parametrizable) static user preferences and pairs' values are the new values for those pre-defined; null or empty removes all preferences of the user
	 */
	public void setUserPreferences(final Integer userId, final Map<Integer, String> prefs) {
		if (userId != null) {
			setUserPreferences(Collections.singletonMap(userId, prefs));
		}
	}

	public void setUserPreferences(final Map<Integer, Map<Integer, String>> userPrefs) {
		if (userPrefs != null && userPrefs.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
					final Set<Integer> removeAllPrefs = new HashSet<Integer>(userPrefs.size());

					final List<IdentifiableFieldValueDto> removePrefs = new ArrayList<IdentifiableFieldValueDto>(userPrefs.size() * 8);
					final List<IdentifiableFieldValueDto> insertPrefs = new ArrayList<IdentifiableFieldValueDto>(userPrefs.size() * 8);


					// firstly delete preferences (deleteUserPref): for every preference which best matches the input
					// second, add new pairs from the values having a non-empty string (createUserPref)
					for (final Map.Entry<Integer, Map<Integer, String>> user : userPrefs.entrySet()) {
						if (user.getKey() != null) {
							if (user.getValue() != null && user.getValue().size() > 0) {
								for (final Map.Entry<Integer, String> pref : user.getValue().entrySet()) {
									if (pref.getKey() != null) {
										final IdentifiableFieldValueDto row = new IdentifiableFieldValueDto(user.getKey(), pref.getKey(), pref.getValue(), null);
										// Every given preference is first deleted and then
										// reinserted only if it has a non-blank value, so a blank
										// value deletes the preference.
										removePrefs.add(row); // all should be removed

										// re-add those which have value
										if (StringUtils.isNotBlank(pref.getValue())) {
											insertPrefs.add(row);
										}
									}
								}
							} else {
								// A null or empty map for a user removes all of that user's
								// preferences.
								removeAllPrefs.add(user.getKey()); // remove all preferences
							}
						}
					}


					// The order matters: the deletes run before the inserts in the same
					// transaction, so a reinserted preference does not clash with the old row.
					batch(sqlMap, 3, removeAllPrefs.size(), "deleteUserPrefs", removeAllPrefs);
					batch(sqlMap, 3, removePrefs.size(), "deleteUserPref", removePrefs);
					batch(sqlMap, 1, insertPrefs.size(), "createUserPref", insertPrefs);
					return null;
				}
			});
		}
	}

	/**
	 * Retrieve user's parametrizable user preferences
	 * @param userId - User's ID
	 * @param prefs - IDs for pre-defined user-based preferences
	 * @return a (non-null) Set of (a)key, (b)value pairs which identifies the current state of user's pre-defined preferences
	 */
	public Map<Integer, String> getUserPreferences(final Integer userId, final Collection<?> prefs) {
		Map<Integer, String> result = null;

		if (userId != null) {
			result = this.getUserPreferences(Collections.singletonList(userId), prefs).get(userId);
		}

		return result != null ? result : Collections.EMPTY_MAP;
	}

	public Map<Integer, Map<Integer, String>> getUserPreferences(final Collection<?> users, final Collection<?> prefs) {
		final List<Integer> userIds = PersistenceUtils.grabIds(users);
		final List<Integer> prefIds = PersistenceUtils.grabIds(prefs);

		Map<Integer, Map<Integer, String>> result = Collections.emptyMap();

		// A null pref list means all preferences; an empty one means none, so an empty map is
		// returned.
		if (userIds != null && userIds.size() > 0 && (prefIds == null || prefIds.size() > 0)) {
			result = new HashMap<Integer, Map<Integer, String>>(userIds.size());

			// fill in missing preferences
			for (final Integer userId : userIds) {
				// Every requested user gets an entry, so users without stored preferences map to
				// an empty map rather than null.
				result.put(userId, Collections.<Integer, String> emptyMap());
			}

			final Map<String, Object> params = new HashMap<String, Object>(4);

			params.put("userIds", userIds);
			params.put("prefIds", prefIds);

			// get existing
			final List<IdentifiableFieldValueDto> found = this.findList("findUserPrefs", params);
			if (found != null && found.size() > 0) {
				for (final IdentifiableFieldValueDto pref : found) {
					Map<Integer, String> userPrefs = result.get(pref.getId());

					// The shared empty map is immutable, so it is replaced with a new map at the
					// first value for that user.
					if (userPrefs == null || userPrefs.isEmpty()) {
						result.put(pref.getId(), (userPrefs = new HashMap<Integer, String>(prefIds != null ? prefIds.size() : 8)));
					}

					userPrefs.put(pref.getFieldId(), pref.getStringValue());
				}
			}
		}

		return result;
	}


    // ======================================================================================
	// Private methods
	// ======================================================================================

	/**
	 * Truncate user input values. Used when creating or updating users.
	 * @param user
	 */
	public static void sanitizeUserData(final UserDto user)
	{
		// remove commas and white spaces
		user.setName(PersistenceUtils.truncateString(StringUtils.deleteWhitespace(StringUtils.remove(user.getName(),',')), 50));
		user.setFirstName(PersistenceUtils.truncateString(user.getFirstName(), 100));
		user.setLastName(PersistenceUtils.truncateString(user.getLastName(), 150));
		user.setEmail(PersistenceUtils.truncateString(user.getEmail(), 255));
		user.setTitle(PersistenceUtils.truncateString(user.getTitle(), 255));
		user.setCity(PersistenceUtils.truncateString(user.getCity(), 255));
		user.setAddress(PersistenceUtils.truncateString(user.getAddress(), 255));
		user.setZip(PersistenceUtils.truncateString(user.getZip(), 15));
		user.setStatus(StringUtils.trimToNull(user.getStatus()));
		user.setReferrerUrl(PersistenceUtils.truncateString(user.getReferrerUrl(), 255));
		user.setState(PersistenceUtils.truncateString(user.getState(), 50));
		user.setSourceOfInterest(PersistenceUtils.truncateString(user.getSourceOfInterest(), 255));
		// normalize the country to its country code, if known
		final String countryCode = CountryCodes.getCountryCode(user.getCountry());
		if (countryCode != null) {
			user.setCountry(countryCode);
		}

		if (user.getDateFormatPattern() == null) {
			user.setDateFormatPattern(null);
		}
		if (user.getDateTimeFormatPattern() == null) {
			user.setDateTimeFormatPattern(null);
		}
	}

	private void prepareData(UserDto user) {
		sanitizeUserData(user);

		// Called by both create and update; outside recoverable mode, or with no password given,
		// unused1 is set to null.
		if (Config.isRecoverablePasswords() && StringUtils.isNotBlank(user.getPassword())) {
			user.setUnused1(this.crypter.encrypt(user.getPassword(), Config.getCryptographyKey()));
		} else {
			user.setUnused1(null);
		}
	}

    // ======================================================================================
	// Implementing AbstractDaoImpl methods
	// ======================================================================================
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<UserDto> objects) {
	}

	@Override
	public UserDto checkPermissions(EntityCache cache, UserDto user) {
		return (cache != null && cache.getUser() != null)
			? filterUserAttributes(cache.getUser(), cache.getUserPermissions(), user, INACCESSIBLE_FIELD_VALUE)
			: user;
	}

	public UserDto filterUserAttributes(final UserDto user, Set<String> permissions, UserDto subject, final String inaccessible) {
		// The user's own record and anonymous access are returned unmasked and uncloned.
		if (user != null
				&& subject != null
				&& !IdentifiableDto.equals(user, subject)) {
			// we want to make a copy in order to not modify the cached object
			subject = (UserDto) (subject.clone());

			if (permissions == null) {
				permissions = Collections.emptySet();
			}

			// user has no permission to see place of living information?
			if (!permissions.contains("account_address_view")) {
				// replace the values with the inaccessible marker
				subject.setAddress(inaccessible);
				subject.setZip(inaccessible);
				subject.setCity(inaccessible);
				subject.setState(inaccessible);
				subject.setCountry(inaccessible);
				subject.setGeoLocation(null);
			}

			// user has no permission to see company information?
			if (!permissions.contains("account_company_view")) {
				// replace the values with the inaccessible marker
				subject.setCompany(inaccessible);
				subject.setScc(inaccessible);
				subject.setTeamSize(inaccessible);
				subject.setDivisionSize(inaccessible);
			}

			// user has no permission to see E-mails?
			if (!permissions.contains("account_email_view")) {
				subject.setEmail(inaccessible);
				subject.setEmailClient(inaccessible);
				subject.setBrowser(inaccessible);
			}

			// user has no permission to see phone numbers?
			if (!permissions.contains("account_phone_view")) {
				subject.setPhone(inaccessible);
				subject.setMobile(inaccessible);
			}

			// user has no permission to see skill information?
			if (!permissions.contains("account_skills_view")) {
				subject.setSkills(inaccessible);
				subject.setSourceOfInterest(inaccessible);
			}

			// remove the value of unused fields
			subject.setUnused0(null);
			subject.setUnused1(null);
		}

		return subject;
	}

	@Override
	public UserDto createCacheEntry(EntityCache cache, UserDto user) {
		return user;
	}

	public void cacheItem(UserDto user) {
		if (user != null
				&& user.getId() != null
				&& user.getName() != null) {
			// Both maps share one read-only entry per user, so an id lookup and a name lookup
			// return the same object.
			final ReadOnlyUserDto entry = new ReadOnlyUserDto(user);
			this.usersCacheById.put(user.getId(), entry);
			this.usersCacheByName.put(user.getName(), entry);

			// The session copy of this user is dropped so the next read picks up the new entry.
			final AclCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(AclCache.USER_TYPE, user.getId());
			}
		}
	}

	public void clearCache() {
		SessionCache.reset();

		// The maps are not emptied here; the next findAll replaces them and carries over login
		// state from the old ones.
		this.cacheIsEmpty = true;
	}

	public boolean isCacheEmpty() {
		return this.cacheIsEmpty;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	public void setCrypter(final Crypter crypter) {
		this.crypter = crypter;
	}
}

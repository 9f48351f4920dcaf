package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.CachedDao;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.ibatis.EhCacheWrapper;
import com.oblavel.codebeamer.persistence.util.ibatis.TransactionalCacheController;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.login.AccountException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.LoginException;

import net.sf.ehcache.Ehcache;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * {@link UserDao} implementation
 */
public class UserDaoImpl extends AbstractReferableDaoImpl<UserDto> implements UserDao, CachedDao<UserDto> {
	private static final Logger logger = Logger.getLogger(UserDaoImpl.class);

	public static final String INACCESSIBLE_FIELD_VALUE = "******";

	private static final String FIND_USER_QUERY_NAME = "findUser";
	private static final UserDaoImpl instance = new UserDaoImpl();
	private RoleDao roleDao;

	/**
	 * Cache of users by id
	 */
	private Map<Integer, ReadOnlyUserDto> usersCacheById = new HashMap<Integer, ReadOnlyUserDto>();
	/**
	 * Cache of users by name (case insensitive)
	 */
	private Map<String, ReadOnlyUserDto> usersCacheByName = new CaseInsensitiveHashMap<ReadOnlyUserDto>();

	/**
	 * Map to keep track of some performance critical objects with lifecycle of the application
	 */
	private Map<String, UserDto> usersForSlackUserId = new CaseInsensitiveHashMap<UserDto>();


	/**
	 * Mark the users cache with this flag to indicate if it is needed to be reloaded from DB
	 */
	private boolean cacheIsEmpty = true;

	/** Cache to store permission bitmasks by id */
	private Cache userPermissionCache;

	/** Cache to store user preferences by id */
	private Cache userPreferencesCache;

	/**
	 * Returns the global instance of {@link UserDaoImpl}
	 */
	public static UserDaoImpl getInstance() {
		return instance;
	}

	/**
	 * Creates an instance of this DAO
	 */
	protected UserDaoImpl() {
		super(EntityCache.USER_TYPE, UserDto.class);
	}

	/**
	 * return the cache for storing a user's permission bitmask
	 */
	public Cache getUserPermissionCache() {
		// The raw cache is wrapped per call by the transactional controller; null when no cache is
		// configured.
		return userPermissionCache != null ? TransactionalCacheController.getController(userPermissionCache, true) : null;
	}

	/**
	 * @param cache the cache for storing a user's permission bitmask
	 */
	public void setUserPermissionCache(Cache cache) {
		this.userPermissionCache = cache;
	}

	public void setUserPermissionEhcache(Ehcache cache) {
		this.userPermissionCache = cache != null ? new EhCacheWrapper(cache) : null;
	}

	/**
	 * @param cache the cache for storing preferences of a user
	 */
	public void setUserPreferencesCache(Ehcache cache) {
		this.userPreferencesCache = cache != null ? new EhCacheWrapper(cache) : null;
	}

	/**
	 * return the cache for storing preferences of a user
	 */
	public Cache getUserPreferencesCache() {
		return userPreferencesCache != null ? TransactionalCacheController.getController(userPreferencesCache, true) : null;
	}

	@Override
	protected void initDao() throws Exception {
		super.initDao();
		// Both caches are registered with the cache support after the base initialisation.
		getDaoCacheSupport().register(userPermissionCache);
		getDaoCacheSupport().register(userPreferencesCache);
	}

	@Override
	public Set<? extends EntityPermission<UserDto>> decode(int bitmask) {
		// The bitmask is decoded into the UserPermission values whose bits are set.
		return EnumSetHandler.decode(UserPermission.class, bitmask);
	}

	@Override
	public EntityPermission<UserDto> decode(String name) {
		return UserPermission.valueOf(name);
	}

	/**
	 * Creates a new user
	 * @param user
	 */
	@Override
	public void create(UserDto user) {
		if (user != null) {
			prepareData(user);

			if (user.getStatus() == null) {
				user.setActivated(true);
			}

			user.setRegistryDate(new Date());
			create("createUser", user);

			// Update password separately
			updatePassword(user);
			user.setPassword(null);

			synchronized (this) {
				cacheItem(user);
			}
		}
	}

	/**
	 * Updates the given user by ID
	 * @param user
	 */
	@Override
	public boolean update(UserDto user) {
		boolean success = false;

		if (user != null && user.getId() != null) {
			prepareData(user);

			synchronized (this) {
				// The old record is read before the update so that its name can be removed from
				// the name map when the user was renamed.
				UserDto oldUser = findById(user.getId());

				if (update("updateUser", user) == 1) {
					//reload the updated user data
					Map<String, Object> params = new HashMap<String, Object>(2);
					params.put("id", PersistenceUtils.createSingleItemList(user.getId()));

					UserDto updated = findObject(FIND_USER_QUERY_NAME, params);
					// If the reload finds nothing, the given object is cached instead, so the
					// cache still reflects the update.
					if (updated == null) {
						logger.error("Reloading updated information for user " + user + " failed");
						updated = user;
					}
					updated.setPassword(null);

					if (oldUser != null && oldUser.getName() != null) {
						// The old name key must go, or the previous name would still resolve to
						// this user.
						usersCacheByName.remove(oldUser.getName());
					}

					cacheItem(updated);
					SessionCache.reset();
					success = true;
				}
			}
			// The password is cleared on the caller's object whether or not the update succeeded.
			user.setPassword(null);
		}

		return success;
	}

	/**
	 * Updates the password of the given user
	 * @param user
	 * @return
	 */
	@Override
	public boolean updatePassword(UserDto user) {
		boolean success = false;

		if (user != null && user.getId() != null) {
			if (Config.isRecoverablePasswords()) {
				if (StringUtils.isNotBlank(user.getPassword())) {
					Crypter.encryptUserPassword(user);
				} else {
					// Don't touch the password
					user.setPassword(null);
				}
			} else {
				user.setUnused1(null);
			}

			if (StringUtils.isNotBlank(user.getPassword())) {
				// The hash is computed with the user object as a second argument, so the id must
				// already be set.
				user.setPassword(Crypter.generateSha2Hash(user.getPassword(), user));
			}

			if (update("updateUserPassword", user) == 1) {
				// Update read-only user map cache too!
				ReadOnlyUserDto cached = usersCacheById.get(user.getId());
				if (cached != null) {
					cached.setUnused1(user.getUnused1());
				}
				success = true;
			}
			user.setPassword(null);
		}

		return success;
	}

	/**
	 * Clears unused data of all users in one statement and invalidates the whole user cache.
	 */
	public synchronized void clearAllUnused() {
		update("clearAllUnused", (Object) null);
		clearCache();
	}

	/**
	 * Updates the last login date and time of the given user.
	 * It does no other modification on the user.
	 *
	 * @param user
	 */
	@Override
	public void updateLastLogin(UserDto user) {
		if (user != null && user.getId() != null) {
			user.setLastLogin(new Date());
			// Only the last login time of the cached entry is updated, so other cached fields stay
			// as they were.
			if (update("updateUserLastLogin", user) > 0) {
				ReadOnlyUserDto cached = usersCacheById.get(user.getId());
				if (cached != null) {
					cached.setLastLogin(user.getLastLogin());
				}
			}
		}
	}

	/**
	 * Deletes the given user
	 * @param user
	 */
	@Override
	public void delete(UserDto user) {
		if (user != null && user.getId() != null) {
			delete(PersistenceUtils.createSingleItemList(user));
		}
	}

	/**
	 * Deletes the given users
	 * @param users
	 */
	@Override
	public void delete(Collection<UserDto> users) {
		if (users != null && !users.isEmpty()) {
			getLogger().warn("Deleting accounts: " + users);

			batch(3, "deleteUser", users);
			batch(3, "deleteUserHomePage", users);

			removeCachedPermissionsAndPreferences(PersistenceUtils.grabIdSet(users));
			clearCache();
		}
	}

	/**
	 * Returns all items of this entity type from the database
	 *
	 * @return list of data objects
	 */
	@Override
	public List<UserDto> findAll() {
		// Double-checked loading: the flag is read once without the lock and again inside it, so
		// only one thread reloads the maps.
		if (isCacheEmpty()) {
			synchronized (this) {
				if (isCacheEmpty()) {
					// The flag is cleared before the query, so a clearCache() that arrives during
					// loading marks the cache empty again and forces a later reload.
					cacheIsEmpty = false;

					List<UserDto> items;
					try {
						items = findList("findAllUser");
					} catch (RuntimeException ex) {
						cacheIsEmpty = true;
						throw ex;
					}

					Map<Integer, ReadOnlyUserDto> newUsersById = new HashMap<Integer, ReadOnlyUserDto>(items.size());
					Map<String, ReadOnlyUserDto> newUsersByName = new CaseInsensitiveHashMap<ReadOnlyUserDto>(items.size());

					getLogger().info("Loaded " + NumberFormat.getInstance().format(items.size()) + " accounts");

					for (UserDto user : items) {
						// Rows without id or name are left out of both maps, so they can never be
						// found through this cache.
						if (user != null && user.getId() != null && user.getName() != null) {
							String countryCode = CountryCodes.getCountryCode(user.getCountry());
							if (countryCode != null) {
								user.setCountry(countryCode);
							}

							ReadOnlyUserDto entry = new ReadOnlyUserDto(user);
							newUsersById.put(user.getId(), entry);
							newUsersByName.put(user.getName(), entry);

							// Login state lives only in the cache, so isLoggedIn and lastLogin are
							// carried over from the previous map entry for the same id; without
							// this a reload would show everyone as logged out.
							copyLoginData(usersCacheById.get(user.getId()), entry);
						}
					}

					// Both maps are built aside and swapped in whole, so readers outside the lock
					// see either the old or the new pair of maps, never a half-filled one.
					usersCacheById = newUsersById;
					usersCacheByName = newUsersByName;
				}
			}
		}

		// Callers get a new list of the cached read-only entries, not the backing map values.
		return new ArrayList<UserDto>(usersCacheById.values());
	}

	/**
	 * Copies {@code isLoggedIn} and {@code lastLogin} fields from {@code ReadOnlyUserDto cachedUser} to user dto
	 *
	 * @param cachedUser
	 * @param user
	 */
	private void copyLoginData(ReadOnlyUserDto cachedUser, UserDto user) {
		if (cachedUser != null && cachedUser.isLoggedIn()) {
			user.setLoggedIn(true);
			user.setLastLogin(cachedUser.getLastLogin());
		}
	}



	@Override
	public int getUserCount() {
		if (isCacheEmpty()) {
			findAll();
		}
		return usersCacheById.size();
	}

	/**
	 * Returns all items of this entity type from the database
	 * Puts the result list in user's {@link EntityCache} and returns that
	 *
	 * @param user the user which requested the information
	 *
	 * @return list of data objects
	 */
	@Override
	public List<UserDto> findAll(UserDto user) {
		List<UserDto> result = findAll();

		if (user != null) {
			EntityCache cache = EntityCache.getInstance(user);
			result = cache.put(EntityCache.USER_TYPE, result);
		}
		return result;
	}

	/**
	 * Find the User by name or id.
	 *
	 * @param key
	 * @return the UserDto with the name or id given
	 */
	@Override
	public UserDto findByNameOrId(Object key) {
		UserDto user = null;
		if (key instanceof IdentifiableDto) {
			key = ((IdentifiableDto)key).getId();
		}

		if (key != null) {
			if (isCacheEmpty()) {
				findAll();
			}

			if (key instanceof Integer) {
				user = usersCacheById.get(key);
			} else {
				String name = key.toString();
				// The name map is case-insensitive and is tried first, so a user named "42"
				// shadows the user whose id is 42.
				user = usersCacheByName.get(name);
				if (user == null) {
					try {
						user = usersCacheById.get(Integer.valueOf(name));
					} catch (Throwable ex) {
						user = null;
					}
				}
			}
		}

		return user;
	}

	/**
	 * Finds the User by name.
	 *
	 * @param name
	 * @return the UserDto with the name given
	 */
	@Override
	public UserDto findByName(String name) {
		// Surrounding whitespace is trimmed, and a blank name becomes null and yields null.
		return findByNameOrId(StringUtils.trimToNull(name));
	}

	@Override
	public UserDto findById(Integer userId) {
		return findByNameOrId(userId);
	}


	/**
	 * Returns the user with the given ID
	 *
	 * If the users was loaded before it is taken from the {@code user}'s cache if any
	 * Otherwise it will be loaded from DB and put to cache
	 *
	 * @param user the user which requested the information
	 * @param userId
	 *
	 * @return the user with given id
	 */
	@Override
	public UserDto findById(UserDto user, Integer userId) {
		UserDto found = null;

		if (userId != null) {
			EntityCache cache = EntityCache.getInstance(user);

			// The per-user EntityCache is checked first; on a miss the result of findById, even
			// null, is stored there.
			if (cache.containsKey(EntityCache.USER_TYPE, userId)) {
				found = cache.getUser(userId);
			} else {
				found = cache.put(EntityCache.USER_TYPE, userId, findById(userId));
			}
		}

		return found;
	}

	/**
	 * Finds the user by id
	 *
	 * @param userIds
	 * @return {@link List} with {@link UserDto} objects
	 */
	@Override
	public List<UserDto> findById(Collection<?> userIds) {
		if (userIds != null && !userIds.isEmpty()) {
			if (isCacheEmpty()) {
				findAll();
			}

			if (getLogger().isTraceEnabled()) {
				getLogger().trace("Search for: " + userIds);
			}

			// Results are keyed by user name, so the list is sorted by name and a user given twice
			// appears once.
			TreeMap<String, UserDto> foundUsers = new TreeMap<String, UserDto>();
			for (Object uid : userIds) {
				if (uid == null) {
					continue;
				}
				ReadOnlyUserDto user = null;

				if (uid instanceof IdentifiableDto) {
					Integer id = ((IdentifiableDto)uid).getId();
					if (id != null) {
						user = usersCacheById.get(id);
					}
				} else if (uid instanceof Integer) {
					user = usersCacheById.get(uid);
				} else {
					String idAsString = StringUtils.trimToNull(uid.toString());
					if (idAsString != null) {
						user = usersCacheByName.get(idAsString);
						if (user == null) {
							try {
								// Integer.decode also accepts hex and octal forms such as "0x2A",
								// which resolves to id 42.
								user = usersCacheById.get(Integer.decode(idAsString));
							} catch (Throwable ex) {
								// not a numeric id
							}
						}
					}
				}

				if (user != null) {
					foundUsers.put(user.getName(), user);
				}
			}

			return foundUsers.isEmpty() ? Collections.<UserDto>emptyList()
										: new ArrayList<UserDto>(foundUsers.values());
		}
		return Collections.emptyList();
	}



	@Override
	protected List<UserDto> findListByIds(UserDto user, Collection<Integer> userIds) {
		return findById(userIds);
	}

	/**
	 * Fetches the first matching record
	 *
	 * @param predicate for selecting the first occurrence
	 * @return UserDto
	 */
	@Override
	public UserDto findByPredicate(Predicate<UserDto> predicate) {
		if (predicate != null) {
			List<UserDto> allUsers = findAll();
			for (UserDto user : allUsers) {
				if (predicate.apply(user)) {
					return user;
				}
			}
		}

		return null;
	}

	/**
	 * Finds and returns the user who has the given eAuthID
	 * @param eauthid
	 * @return
	 */
	@Override
	public UserDto findByEauthid(String eauthid) {
		eauthid = StringUtils.trimToNull(eauthid);
		if (eauthid == null) {
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("eauthid", eauthid);

		return findObject(FIND_USER_QUERY_NAME, params);
	}

	/**
	 * @param username login name of the user
	 * @param password clear text password for user validation (should come from user input)
	 * @return valid {@link UserDto}
	 * @throws LoginException if user or password is not valid
	 */
	@Override
	public UserDto authenticate(String username, String password) throws LoginException {
		return authenticate(username, password, false);
	}

	/**
	 * @param username login name of the user
	 * @param password clear text password for user validation
	 * @param allowPwHash not evaluated, the given password is always hashed before the check
	 * @return valid {@link UserDto}
	 * @throws LoginException if user or password is not valid
	 */
	@Override
	public UserDto authenticate(String username, String password, boolean allowPwHash) throws LoginException {
		if (StringUtils.isBlank(username)) {
			throw new AccountNotFoundException("login.error.username.required");
		}

		if (StringUtils.isBlank(password)) {
			throw new CredentialNotFoundException("login.error.password.required");
		}

		UserDto byName = findByName(username);

		if (byName == null) {
			throw new AccountNotFoundException("login.error.username.invalid");
		}

		// Disabled accounts are rejected before the password is checked.
		if (!byName.isActivated()) {
			throw new AccountException("login.error.account.disabled");
		}

		// Trim because username may come from request (and not from the DB)
		username = StringUtils.trim(byName.getName());

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("name", username);
		// The hash is computed against the cached user, which must be the same user the query
		// finds by name.
		parameters.put("passwd", Crypter.generateSha2Hash(password, byName));
		parameters.put("status", PersistenceUtils.createSingleItemList("activated"));

		UserDto result = getSqlSession().selectOne(FIND_USER_QUERY_NAME, parameters);

		// A wrong password and a user that no longer matches the query both give the same password
		// error.
		if (result == null) {
			throw new CredentialNotFoundException("login.error.password.invalid");
		}

		return result;
	}

	@Override
	public List<UserDto> findNotIndexed(boolean onlyNotIndexed, Date fromDate, Date toDate, int page, Criteria criteria) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);

		// At most 1000 rows are returned per call.
		return findList("findNotIndexedUser", params, 0, 1000);
	}

	/**
	 * Marks the given users as indexed or not
	 * @param ids the users (integer id list, object, array or single user object)
	 * @param indexed the new indexed state
	 */
	@Override
	public void setIndexed(List<?> ids, boolean indexed) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			update(indexed ? "updateUserAsIndexed" : "updateUserNotIndexed", getInClause("id", ids));
		}
	}

	/**
	 * Marks all the users as unindexed
	 */
	@Override
	public void setAllUnIndexed() {
		// A null parameter map makes the statement apply to all users.
		update("updateUserNotIndexed", (Map<String, ?>)null);
	}

	/**
	 * Only accounts in these states block an email address; other states are ignored.
	 */
	private static final List<String> statusWhetherEmailAddressIsAllowed = Arrays.asList("activated", "disabled");

	@Override
	public boolean isEmailAddressAllowed(String email) {
		email = StringUtils.trimToEmpty(email);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("status", statusWhetherEmailAddressIsAllowed);

		boolean allowed = true;
		List<UserDto> users = super.findList(FIND_USER_QUERY_NAME, params);
		// An address used by existing accounts is allowed only if one of them is activated or has
		// a name of the form "CMR-" followed by digits, for example "CMR-123".
		if (!users.isEmpty()) {
			allowed = false;
			for (UserDto user : users) {
				if(user.isActivated() || (user.getName() != null && user.getName().matches("CMR-[0-9]+$"))) {
					allowed = true;
					break;
				}
			}
		}

		String msg = "Email address <" + email + "> allowed: " + allowed;
		if (!allowed) {
			getLogger().warn(msg);
		} else if (getLogger().isDebugEnabled()) {
			getLogger().debug(msg);
		}

		return allowed;
	}

	@Override
	public UserDto findMostRecentUserByFirstNameAndLastName(String firstName, String lastName) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		// The same query serves both lookups; with only lastName set the first name is not used as
		// a filter.
		return findFirstObject("findMostRecentUserByFistNameAndLastName", params);
	}

	@Override
	public UserDto findMostRecentUserByLastName(String lastName) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lastName", lastName);
		return findFirstObject("findMostRecentUserByFistNameAndLastName", params);
	}

	/**
	 * Finds the users with the given name and/or email
	 *
	 * @param userName if null (or empty) the name is ignored
	 * @param email if null (or empty) the email is ignored
	 * @return
	 */
	@Override
	public List<UserDto> findByNameOrEmail(String userName, String email) {
		userName = StringUtils.trimToNull(userName);
		email = StringUtils.trimToNull(email);

		if (userName == null && email == null) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>();
		if (userName != null) {
			params.put("name", userName);
		}

		if (email != null) {
			params.put("email", email);
		}
		List<UserDto> result = super.findList(FIND_USER_QUERY_NAME, params);
		// The query rows are mapped back through the user cache, so the result holds cached
		// entries sorted by name.
		return findById(result);
	}

	/**
	 * Finds all User who has access to the project from given projectId
	 * @param user the user which requested the information
	 * @param projectId the project identifier
	 */
	@Override
	public List<UserDto> findByProjectId(UserDto user, Integer projectId) {
		return findByProjectIdAndRoles(user, projectId, null, true);
	}

	/**
	 * Finds all User who has access to the project from given projectId
	 * @param user the user which requested the information
	 * @param projectId the project identifier
	 * @param includeLinkedRoles if TRUE also finds the members nested with a group role
	 */
	@Override
	public List<UserDto> findByProjectId(UserDto user, Integer projectId, boolean includeLinkedRoles) {
		return findByProjectIdAndRoles(user, projectId, null, includeLinkedRoles);
	}

	/**
	 * Finds all User who has access to the projects from given projectIds
	 * @param user the user which requested the information
	 * @param projectIds the project identifiers
	 */
	@Override
	public List<UserDto> findByProjects(UserDto user, Collection<Integer> projectIds) {
		return findByProjectAndRolesOrPermissions(user, projectIds, null, null, true);
	}

	/**
	 * Returns all users who have any of the listed {@code roles} assigned on the project with the given {@code projectId}
	 *
	 * @param user which requested the information
	 * @param projectId the searched project
	 * @param roles List of searched project roles
	 * @param includeLinkedRoles if TRUE also finds the members nested with a group role
	 * @return List of users who have one of the listed roles on the project
	 */
	@Override
	public List<UserDto> findByProjectIdAndRoles(UserDto user, Integer projectId, Collection<?> roles, boolean includeLinkedRoles) {
		List<UserDto> result = Collections.emptyList();
		// A non-null but empty roles collection returns an empty list; only null means "any role".
		if (projectId != null && (roles == null || roles.size() > 0)) {
			List<Integer> roleIds = null;
			if (roles != null && roles.size() > 0) {
				roleIds = new ArrayList<Integer>(roles.size());
				for (Object role : roles) {
					if (role != null) {
						if (role instanceof IdentifiableDto) {
							Integer id = ((IdentifiableDto)role).getId();
							if (id != null && !roleIds.contains(id)) {
								roleIds.add(id);
							}
						} else if (role instanceof Integer) {
							if (!roleIds.contains((Integer)role)) {
								roleIds.add((Integer)role);
							}
						} else {
							// Anything that is neither a DTO nor an Integer is resolved as a role
							// name through the role DAO; unknown names are skipped.
							RoleDto dto = roleDao.findByName(role.toString());
							if (dto != null && !roleIds.contains(dto.getId())) {
								roleIds.add(dto.getId());
							}
						}
					}
				}
				// When roles were given but none resolved to an id, an empty list is returned
				// rather than falling back to all users of the project.
				if (roleIds.isEmpty()) {
					// none of the given roles could be found
					return result;
				}
			}

			// Linked group roles are included by turning off onlyDirect, so
			// includeLinkedRoles=true passes onlyDirect=false.
			result = findByProjectAndRolesOrPermissions(user, projectId, roleIds, null, !includeLinkedRoles);
		}
		return result;
	}

	/**
	 * Returns all users who have any of the listed {@link ProjectPermission project-level}
	 * permissions or any of the listed {@code roles} assigned on the project with the given {@code projectId}
	 *
	 * @param user which requested the information
	 * @param projectId the searched project
	 * @param roleIds List of searched project roles ids
	 * @param permissions List of searched project level permissions
	 * @param onlyDirect if TRUE the results will not include the members nested with a group role
	 * @return List of users who have one of the listed roles on the project
	 */
	@Override
	public List<UserDto> findByProjectAndRolesOrPermissions(UserDto user, Integer projectId, Collection<Integer> roleIds, Set<ProjectPermission> permissions, boolean onlyDirect) {
		return findByProjectAndRolesOrPermissions(user, Collections.singletonList(projectId), roleIds, permissions, onlyDirect);
	}

	private List<UserDto> findByProjectAndRolesOrPermissions(UserDto user, Collection<Integer> projectIds, Collection<Integer> roleIds, Set<ProjectPermission> permissions, boolean onlyDirect) {
		List<UserDto> result = Collections.emptyList();
		// A null roleIds means any role, but an empty one with no permissions returns an empty
		// list.
		if (projectIds != null && (roleIds == null || roleIds.size() > 0 || permissions != null && permissions.size() > 0)) {
			Set<Integer> userIds = new HashSet<Integer>();
			// The project ids are split into several IN clauses and queried chunk by chunk; the
			// set merges the user ids of all chunks and drops duplicates.
			for (String currentClause : getInClauses("PRL.proj_id", projectIds)) {
				Map<String, Object> params = new HashMap<String, Object>(8);
				params.put("projectIdClause", currentClause);
				if (roleIds != null && roleIds.size() > 0) {
					params.put("roleIds", new ArrayList<Integer>(roleIds));
				}
				if (permissions != null && permissions.size() > 0) {
					params.put("permissions", (int)EnumSetHandler.encode(permissions));
				}
				params.put("indirect", !onlyDirect);

				List<Integer> currentUserIds = findList("findUsersWithProjectRole", params);
				userIds.addAll(currentUserIds);
			}
			result = findById(user, userIds);
		}
		return result;
	}

	/**
	 * Returns all UserGroups
	 */
	@Override
	public List<NamedDto> getUserGroups() {
		return findList("findUserGroup");
	}

	@Override
	public void setUserPreferences(Integer userId, Map<Integer, String> prefs) {
		if (userId != null) {
			setUserPreferences(Collections.singletonMap(userId, prefs));
		}
	}

	@Override
	public void setUserPreferences(final Map<Integer, Map<Integer, String>> userPrefs) {
		if (userPrefs != null && userPrefs.size() > 0) {
			final Cache cache = getUserPreferencesCache();

			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					Set<Integer> removeAllPrefs = new HashSet<Integer>(userPrefs.size());
					List<IdentifiableFieldValueDto> removePrefs = new ArrayList<IdentifiableFieldValueDto>(userPrefs.size() * 8);
					List<IdentifiableFieldValueDto> insertPrefs = new ArrayList<IdentifiableFieldValueDto>(userPrefs.size() * 8);

					for (Map.Entry<Integer, Map<Integer, String>> user : userPrefs.entrySet()) {
						if (user.getKey() == null) {
							// ignored
							continue;
						} else if (user.getValue() == null || user.getValue().size() <= 0) {
							// all preferences removed
							removeAllPrefs.add(user.getKey());
							continue;
						}

						for (Map.Entry<Integer, String> pref : user.getValue().entrySet()) {
							if (pref.getKey() != null) {
								IdentifiableFieldValueDto row = new IdentifiableFieldValueDto(user.getKey(), pref.getKey(), pref.getValue(), null);

								// Each given preference is deleted first and re-inserted only when
								// non-blank, so a blank value removes that preference.
								removePrefs.add(row);
								if (StringUtils.isNotBlank(pref.getValue())) {
									insertPrefs.add(row);
								}
							}
						}
					}

					// Order matters: whole-user deletes and single deletes run before the inserts
					// within one transaction.
					batch(transaction, 3, removeAllPrefs.size(), "deleteUserPrefs", removeAllPrefs);
					batch(transaction, 3, removePrefs.size(), "deleteUserPref", removePrefs);
					batch(transaction, 1, insertPrefs.size(), "createUserPref", insertPrefs);

					// Cache entries are dropped for all given users, including those whose
					// preferences were wiped; this also clears their Slack user id mappings.
					removeEntriesFromCache(cache, userPrefs.keySet());
					return null;
				}
			});
		}
	}

	@Override
	public Map<Integer, String> getUserPreferences(Integer userId, Collection<?> prefs) {
		Map<Integer, String> result = null;
		if (userId != null) {
			result = getUserPreferences(Collections.singletonList(userId), prefs).get(userId);
		}

		return result != null ? result : Collections.<Integer, String>emptyMap();
	}

	/**
	 * Preferences are served from the cache; users not yet cached are loaded in one query and
	 * cached, including users that have none.
	 */
	@Override
	public Map<Integer, Map<Integer, String>> getUserPreferences(Collection<?> users, Collection<?> prefs) {
		List<Integer> userIds = users != null ? PersistenceUtils.grabIds(users) : Collections.<Integer>emptyList();
		List<Integer> prefIds = PersistenceUtils.grabIds(prefs);
		Cache cache = getUserPreferencesCache();
		Set<Integer> missingUserIds = new HashSet<Integer>();

		for (Integer userId : userIds) {
			if (cache.getObject(userId) == null) {
				missingUserIds.add(userId);
			}
		}

		if (missingUserIds.size() > 0) {
			Map<Integer, Map<Integer, String>> resultToCache = new HashMap<Integer, Map<Integer, String>>();
			for (Integer missingUserId : missingUserIds) {
				// Every missing user starts with an empty map, so a user without preferences is
				// cached as empty and not queried again.
				resultToCache.put(missingUserId, new HashMap<Integer, String>());
			}

			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userIds", missingUserIds);

			List<IdentifiableFieldValueDto> found = findList("findUserPrefs", params);
			if (found != null && found.size() > 0) {
				Map<Integer, String> userPrefs;
				for (IdentifiableFieldValueDto pref : found) {
					userPrefs = resultToCache.get(pref.getId());
					// The shared empty starting map is replaced by a new map before the first
					// value is added.
					if(userPrefs == null || userPrefs.isEmpty()){
						resultToCache.put(pref.getId(),userPrefs = new HashMap<Integer, String>());
					}

					userPrefs.put(pref.getFieldId(), pref.getStringValue());
				}
			} // else: user without preferences - yes we cache.putObject(userId, empty) here is needed too!

			cachePreferences(resultToCache);
		}

		Map<Integer, Map<Integer, String>> result = new HashMap<Integer, Map<Integer,String>>();
		for (Integer userId : userIds) {
			Map<Integer, String> currentUserResult = new HashMap<Integer, String>();
			result.put(userId, currentUserResult);

			Map<Integer, String> cacheData = (Map<Integer, String>) cache.getObject(userId);
			if (cacheData != null) {
				// With prefIds given, every requested id appears in the result, mapped to null
				// when the user has no such preference; with null prefIds all preferences are
				// returned.
				if (prefIds != null) {
					for (Integer prefId : prefIds) {
						String prefValue = cacheData.get(prefId);

						currentUserResult.put(prefId, prefValue);
					}
				} else {
					// A copy is returned, so callers cannot change the cached map.
					currentUserResult.putAll(new HashMap<Integer, String>(cacheData));
				}
			}
		}

		return result;
	}

	/**
	 * Returns user for the given Slack user id or null if user not found
	 *
	 * @param slackUserId
	 * @return {@link UserDto} or null if user not found
	 */
	@Override
	public UserDto getUserBySlackUserId(String slackUserId) {
		if (StringUtils.isNotBlank(slackUserId)) {
			// Null results are cached too, so an unknown Slack id is queried only once until that
			// cache is cleared.
			if (usersForSlackUserId.containsKey(slackUserId)) {
				return usersForSlackUserId.get(slackUserId);
			}

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("prefId", UserSetting.SLACK_USER_ID.getId());
			params.put("slackUserId", slackUserId);

		        List<UserDto> users = findList("findUserBySlackId", params);
		        UserDto userDto = null;
		        if (!users.isEmpty() && users.size() >= 1) {
		        	// When several users share the Slack id, the first row is used.
		        	userDto = users.get(0);
		        }

		        usersForSlackUserId.put(slackUserId, userDto);

		        return userDto;
		}
		return null;
	}

	@Override
	public Map<String, ArtifactDto> getUserLicenses(Integer userId, Collection<String> types) {
		Map<String, ArtifactDto> result = Collections.<String, ArtifactDto>emptyMap();

		if (userId != null && (types == null || types.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userId", userId);
			if (types != null) {
				// A null element in types means only license types without a license association;
				// remove(null) also takes it out of the caller's collection.
				if (types.remove(null)) {
					// only the license types without license association should be returned
					params.put("license", null);
				} else {
					params.put("licenses", new ArrayList<String>(types));
				}
			}

			List<IdentifiableFieldValueDto> found = findList("findUserLicenses", params);

			if (found != null && found.size() > 0) {
				Set<Integer> associationIds = new HashSet<Integer>(found.size());
				result = new HashMap<String, ArtifactDto>(found.size());

				for (IdentifiableFieldValueDto userLicense : found) {
					if (userLicense.getFieldId() != null) {
						associationIds.add(userLicense.getFieldId());
					}
				}

				// All referenced license artifacts are loaded in one call before the per-row
				// lookup.
				EntityCache cache = EntityCache.getInstance(null);
				cache.load(EntityCache.ARTIFACT_TYPE, associationIds);

				for (IdentifiableFieldValueDto userLicense : found) {
					ArtifactDto licenseType = cache.getArtifact(userLicense.getFieldId());
					if (licenseType != null) {
						// Rows whose artifact cannot be loaded are left out, so the map may have
						// fewer entries than rows.
						result.put(userLicense.getStringValue(), licenseType);
					}
				}
			}
		}

		return result;
	}

	@Override
	public Map<String, UserLicenseType> getUserLicenseTypes(Integer userId, Collection<String> types) {
		Map<String, UserLicenseType> result = Collections.<String, UserLicenseType>emptyMap();

		if (userId != null && (types == null || types.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userId", userId);
			if (types != null) {
				if (types.remove(null)) {
					// only the license types without license association should be returned
					params.put("license", null);
				} else {
					params.put("licenses", new ArrayList<String>(types));
				}
			}

			List<IdentifiableFieldValueDto> found = findList("findUserLicenses", params);

			if (found != null && found.size() > 0) {
				result = new HashMap<String, UserLicenseType>(found.size());

				for (IdentifiableFieldValueDto userLicense : found) {
					UserLicenseType type = UserLicenseType.findById(userLicense.getTypeId());
					if (type != null) {
						result.put(userLicense.getStringValue(), type);
					}
				}
			}
		}

		return result;
	}

	@Override
	public Map<Integer, Map<String, UserLicenseType>> getUserLicenseTypes(Collection<?> users, Collection<String> types) {
		Map<Integer, Map<String, UserLicenseType>> result = Collections.<Integer, Map<String, UserLicenseType>>emptyMap();
		List<Integer> userIds = PersistenceUtils.grabIds(users);

		// A null users argument leaves userIds null and the query is run without a user filter; an
		// empty one returns an empty map.
		if ((userIds == null || userIds.size() > 0) && (types == null || types.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userIds", userIds);
			if (types != null) {
				if (types.remove(null)) {
					// only the license types without license association should be returned
					params.put("license", null);
				} else {
					params.put("licenses", new ArrayList<String>(types));
				}
			}

			List<IdentifiableFieldValueDto> found = findList("findUserLicenses", params);

			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Map<String, UserLicenseType>>(userIds != null ? userIds.size() : found.size());
				if (userIds != null) {
					for (Integer userId : userIds) {
						// Requested users start with an immutable empty map, replaced by a new map
						// on their first license.
						result.put(userId, Collections.<String,UserLicenseType>emptyMap());
					}
				}

				Map<String, UserLicenseType> userLicenses;
				for (IdentifiableFieldValueDto userLicense : found) {
					UserLicenseType type = UserLicenseType.findById(userLicense.getTypeId());
					if (type != null) {
						userLicenses = result.get(userLicense.getId());
						if(userLicenses == null || userLicenses.isEmpty()){
							result.put(userLicense.getId(), userLicenses = new HashMap<String, UserLicenseType>(4));
						}

						userLicenses.put(userLicense.getStringValue(), type);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Cached memberships are used where present; the rest are loaded in one query, and users with
	 * no groups get an empty Membership so they are cached too.
	 */
	@Override
	public Map<Integer, Membership> getUserPermissions(Collection<?> users) {
		Map<Integer, Membership> result = Collections.emptyMap();
		List<Integer> userIds = PersistenceUtils.grabIds(users);

		if (userIds != null && userIds.size() > 0) {
			result = new HashMap<Integer, Membership>(userIds.size());

			Cache cache = getUserPermissionCache();
			if (cache != null) {
				// check which permissions are cached already
				for (Integer userId : userIds) {
					Membership member = (Membership)cache.getObject(userId);
					if (member != null) {
						result.put(userId, member);
					}
				}
				// The list from grabIds is narrowed in place to the ids still missing.
				userIds.removeAll(result.keySet());
			}

			// load missing permissions
			if (userIds.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("userIds", userIds);
				params.put("notDeleted", Boolean.TRUE);

				for (Integer userId : userIds) {
					result.put(userId, new Membership());
				}

				List<IdentifiableFieldValueDto> found = findList("findUserGroups", params);
				if (found != null && found.size() > 0) {
					for (IdentifiableFieldValueDto member : found) {
						Membership membership = result.get(member.getId());
						if (membership != null) {
							membership.add(member.getTypeId(), member.getIntValue());
						}
					}
				}

				// cache permissions for future usage
				if (cache != null) {
					// Every entry of the result is written back, including those that came from
					// the cache.
					for (Map.Entry<Integer, Membership> entry : result.entrySet()) {
						cache.putObject(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param userId checked user
	 * @return the {@link Membership} of the user (group ids and combined permission bitmask), never null
	 */
	@Override
	public Membership getUserPermissions(Integer userId) {
		Membership result = null;

		if (userId != null) {
			Cache cache = getUserPermissionCache();

			// A missing cache disables caching; a cache miss falls through to the query.
			if (cache == null || ((result = (Membership)cache.getObject(userId)) == null)) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("userId", userId);
				params.put("notDeleted", Boolean.TRUE);

				List<IdentifiableFieldValueDto> found = findList("findUserGroups", params);
				if (found != null && found.size() > 0) {
					Set<Integer> groups = new TreeSet<Integer>();
					int bitmask = 0;

					for (IdentifiableFieldValueDto group : found) {
						Integer permissions = group.getOrdinal();
						if (permissions != null) {
							bitmask |= permissions;
						}
						groups.add(group.getTypeId());
					}
					result = new Membership(groups, bitmask);
				} else {
					result = new Membership();
				}

				if (cache != null) {
					cache.putObject(userId, result);
				}
			}
		}
		// Null userId also yields an empty Membership, so callers never get null.
		return result != null ? result : new Membership();
	}

	/**
	 * Removes all cached permissions and preferences for the given users.
	 *
	 * @param userIds the ids of the changed users, or null to clear all entries
	 */
	@Override
	public void removeCachedPermissionsAndPreferences(Collection<Integer> userIds) {
		Cache cache = getUserPermissionCache();
		removeEntriesFromCache(cache, userIds);
		cache = getUserPreferencesCache();
		removeEntriesFromCache(cache, userIds);
	}

	/**
	 * @param userId checked user
	 * @param notDeleted if true only the non-deleted memberships are returned
	 * @return map of the groups of the specified user, key is the group id (type id), value is the field id
	 */
	@Override
	public Map<Integer, Integer> getUserGroups(Integer userId, boolean notDeleted) {
		Map<Integer, Integer> result = Collections.emptyMap();

		if (userId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userId", userId);
			params.put("notDeleted", notDeleted);

			List<IdentifiableFieldValueDto> found = findList("findUserGroups", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (IdentifiableFieldValueDto group : found) {
					result.put(group.getTypeId(), group.getFieldId());
				}
			}
		}
		return result;
	}

	/**
	 * @param users checked users
	 * @return the groups of the specified users (map keys are ids of the users, values are maps of group id (type id) and field id)
	 */
	@Override
	public Map<Integer, Map<Integer, Integer>> getUsersGroups(Collection<?> users) {
		Map<Integer, Map<Integer, Integer>> result = Collections.emptyMap();
		List<Integer> userIds = PersistenceUtils.grabIds(users);

		if (userIds != null && userIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("userIds", userIds);
			params.put("notDeleted", Boolean.TRUE);

			// Every requested user is present in the result, with an empty map when the user has
			// no groups.
			result = new HashMap<Integer, Map<Integer, Integer>>(userIds.size());
			for (Integer userId : userIds) {
				result.put(userId, new TreeMap<Integer, Integer>());
			}

			List<IdentifiableFieldValueDto> found = findList("findUserGroups", params);
			if (found != null && found.size() > 0) {
				for (IdentifiableFieldValueDto member : found) {
					Map<Integer, Integer> user = result.get(member.getId());
					if(user != null){
						user.put(member.getTypeId(), member.getFieldId());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the members of Groups
	 */
	@Override
	public Map<Integer, Set<Integer>> getGroupMembers(Collection<?> groups) {
		Map<Integer, Set<Integer>> result = Collections.emptyMap();
		List<Integer> groupIds = PersistenceUtils.grabIds(groups);

		if (groupIds != null && groupIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("groupIds", groupIds);
			params.put("notDeleted", Boolean.TRUE);

			// Every requested group is present in the result, with an empty set when it has no
			// members.
			result = new HashMap<Integer, Set<Integer>>(groupIds.size());
			for (Integer groupId : groupIds) {
				result.put(groupId, new TreeSet<Integer>());
			}

			List<IdentifiableFieldValueDto> found = findList("findGroupMembers", params);
			if (found != null && found.size() > 0) {
				for (IdentifiableFieldValueDto member : found) {
					Set<Integer> group = result.get(member.getTypeId());
					if(group != null){
						group.add(member.getId());
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Integer> getGroupMemberships(Integer groupId, boolean notDeleted) {
		Map<Integer, Integer> result = Collections.emptyMap();

		if (groupId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("groupId", groupId);
			params.put("notDeleted", notDeleted);

			List<IdentifiableFieldValueDto> found = findList("findGroupMembers", params);

			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (IdentifiableFieldValueDto member : found) {
					result.put(member.getId(), member.getFieldId());
				}
			}
		}

		return result;
	}


	/**
	 * Users are returned if they are in any of the groups or hold any of the permissions; with
	 * neither given the list is empty.
	 */
	@Override
	public List<UserDto> findByGroupsOrPermissions(Collection<Integer> groupIds, Set<UserPermission> permissions) {
		List<UserDto> result = Collections.emptyList();
		if ((groupIds != null && groupIds.size() > 0) || (permissions != null && permissions.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (groupIds != null && groupIds.size() > 0) {
				params.put("groupIds", new ArrayList<Integer>(groupIds));
			}
			if (permissions != null && permissions.size() > 0) {
				params.put("permissions", (int)EnumSetHandler.encode(permissions));
			}
			result = findById(findList("findUserIdsByGroupOrPermission", params));
		}
		return result;
	}

	/**
	 * Removes commas and whitespace from the user name and truncates it to 50 characters
	 * @param userName client input, maybe null
	 * @return null or the sanitized user name
	 */
	public static String sanitizeUserName(String userName) {
		userName = PersistenceUtils.truncateString(StringUtils.deleteWhitespace(StringUtils.remove(userName, ',')), 50);
		return userName;
	}

	/**
	 * Prepares user data for Database storage
	 * @param user the {@link UserDto} to sanitize
	 */
	public static void sanitizeUserData(UserDto user) {
		user.setName(sanitizeUserName(user.getName()));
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

		// Countries that CountryCodes can map are stored as their code; other values are kept as
		// given.
		String countryCode = CountryCodes.getCountryCode(user.getCountry());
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

	/**
	 * Prepares data for work with it
	 * @param user
	 */
	private void prepareData(UserDto user) {
		sanitizeUserData(user);

		// Both encryption and hashing need an existing id, so on create they are skipped here and
		// done in updatePassword.
		if (Config.isRecoverablePasswords() && user.getId() != null && StringUtils.isNotBlank(user.getPassword())) {
			Crypter.encryptUserPassword(user);
		} else {
			// never store passwords in database if Config.isRecoverablePasswords() is disabled
			user.setUnused1(null);
		}

		if (user.getId() != null && StringUtils.isNotBlank(user.getPassword())) {
			user.setPassword(Crypter.generateSha2Hash(user.getPassword(), user));
		}

		// An encrypted value longer than 255 characters is rejected with an
		// IllegalArgumentException.
		if (StringUtils.length(user.getUnused1()) > 255) {
			throw new IllegalArgumentException("user.password.too.long");
		}

	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<UserDto> objects) {
		// empty
	}

	@Override
	public UserDto checkPermissions(EntityCache cache, UserDto user) {
		// Without a viewer in the cache the subject is returned unfiltered.
		return (cache != null && cache.getUser() != null) ? filterUserAttributes(cache.getUser(), cache.getUserPermissions(), user, INACCESSIBLE_FIELD_VALUE) : user;
	}

	/**
	 * Filters the attributes of the given {@code subject} so only the attributes allowed by security permissions and characteristics of {@code user} and {@code subject} are available
	 *
	 * @param user is the viewer
	 * @param permissions are the permissions granted for the viewer (user not for the subject!)
	 * @param subject is the subject to filter
	 * @param inaccessible the value to set for filtered values (to hide them)
	 *
	 * @return a modified clone if needed or the original immutable {@code subject} if no modification needed
	 */
	public UserDto filterUserAttributes(UserDto user, int permissions, UserDto subject, String inaccessible) {
		// Viewers see their own record unchanged; for anyone else a clone is filtered, so the
		// cached object is never modified.
		if (user != null && subject != null && !IdentifiableDto.equals(user, subject)) {
			subject = (UserDto)subject.clone();

			if (!UserPermission.account_address_view.check(permissions)) {
				subject.setAddress(inaccessible);
				subject.setZip(inaccessible);
				subject.setCity(inaccessible);
				subject.setState(inaccessible);
				subject.setCountry(inaccessible);
				subject.setGeoLocation(null);
			}

			if (!UserPermission.account_company_view.check(permissions)) {
				subject.setCompany(inaccessible);
				subject.setScc(inaccessible);
				subject.setTeamSize(inaccessible);
				subject.setDivisionSize(inaccessible);
			}

			if (!UserPermission.account_email_view.check(permissions)) {
				subject.setEmail(inaccessible);
				subject.setEmailClient(inaccessible);
				subject.setBrowser(inaccessible);
			}

			if (!UserPermission.account_phone_view.check(permissions)) {
				subject.setPhone(inaccessible);
				subject.setMobile(inaccessible);
			}

			if (!UserPermission.account_skills_view.check(permissions)) {
				subject.setSkills(inaccessible);
				subject.setSourceOfInterest(inaccessible);
			}

			// sensitive attributes
			subject.setUnused0(null);
			subject.setUnused1(null);
		}
		return subject;
	}

	/**
	 * @param cache
	 * @param user
	 */
	@Override
	public UserDto createCacheEntry(EntityCache cache, UserDto user) {
		return user;
	}

	/**
	 * Puts the given user to this DAO's static cache
	 *
	 * @param user
	 */
	@Override
	public void cacheItem(UserDto user) {
		if (user != null && user.getId() != null && user.getName() != null) {
			ReadOnlyUserDto entry = new ReadOnlyUserDto(user);

			usersCacheById.put(user.getId(), entry);
			usersCacheByName.put(user.getName(), entry);

			// Clear the session cache entry of the user
			AclCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(AclCache.USER_TYPE, user.getId());
			}
		}
	}

	/**
	 * Resets the global static cache of user data
	 */
	@Override
	public void clearCache() {
		SessionCache.reset();
		cacheIsEmpty = true;
	}

	/**
	 * Waits for a load in progress (findAll clears the flag before it swaps the maps in), so a reader never finds a
	 * user missing from the maps that are being replaced (e.g. the first load, by a task thread at the start).
	 *
	 * @return TRUE if cache must be (re)load
	 */
	@Override
	public synchronized boolean isCacheEmpty() {
		return cacheIsEmpty;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}


	/**
	 * Removes all given user IDs from given {@link Cache} object or all objects if {@code userIds} is {@code null}
	 *
	 * @param cache to remove entry
	 * @param userIds to remove from cache
	 */
	private void removeEntriesFromCache(Cache cache, Collection<Integer> userIds) {
		if (cache != null) {
			if (userIds == null) {
				cache.clear();
			} else if (userIds.size() > 0) {
				// Any per-user removal also clears the Slack mappings of those users and all
				// cached null mappings.
				removeUserFromSlackUserIdCache(userIds);

				for (Integer userId : userIds) {
					if (userId != null) {
						cache.removeObject(userId);
					}
				}
			}
		}
	}

	/**
	 * removes all cached slack user entries for given user Ids
	 *
	 * @param userIds list of user Ids
	 */
	private void removeUserFromSlackUserIdCache(Collection<Integer> userIds) {
		Iterator<Map.Entry<String, UserDto>> iterator = usersForSlackUserId.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, UserDto> entry = iterator.next();

			// Null mappings are removed as well, so unresolved Slack ids are looked up again.
			if (entry.getValue() == null || userIds.contains(entry.getValue().getId())) {
				iterator.remove();
			}
		}
	}

	private void cachePreferences(Map<Integer, Map<Integer, String>> values) {
		Cache cache = getUserPreferencesCache();
		for (Integer userId : values.keySet()) {
			// A copy is stored, so later changes to the passed maps do not affect the cache.
			Map<Integer, String> cachedPreferences = new HashMap<Integer, String>(values.get(userId));
			cache.putObject(userId, cachedPreferences);
		}
	}



	@Override
	public boolean hasUserPhoto(Integer userId) {
		boolean result = false;

		// Any returned row counts as having a photo.
		List<Object> userList = findListById("hasUserPhoto", userId);
		if (userList != null && !userList.isEmpty()) {
			result = true;
		}
		return result;
	}
}

/*
 * Stores, looks up and filters user accounts through named SQL statements inherited from the base
 * DAO, backed by an in-memory cache of every account. The cache map holds each account twice,
 * under its Integer id and under its lower-cased name. findAll rebuilds it in full whenever the
 * cacheIsEmpty flag is set, and clearCache only sets that flag. Lookups load the cache lazily and
 * then read from it, while create, update, password and login writes go to the database first and
 * then refresh or patch cached entries. Passwords are encrypted with the injected Crypter into
 * unused1 before saving, so setCrypter must run before any password write. checkPermissions masks
 * fields of other accounts according to the viewer's permissions.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.CachedDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * User access object IBatis implementation. This class is thread safe.
 */
public class UserDaoImpl extends AbstractReferableDaoImpl<UserDto> implements UserDao, CachedDao<UserDto> {

	private static final Logger logger = Logger.getLogger(UserDaoImpl.class);

	/** Value for fields that inaccessible for current user */
	public static final String INACCESSIBLE_FIELD_VALUE = "******";

	private static final String FIND_USER_QUERY_NAME = "findUser";

	/**
	 * Shared instance handed out by getInstance; the constructor is protected, so outside code
	 * reaches the DAO through this field.
	 */
	private static final UserDao instance = new UserDaoImpl();

	/** Transient cache for all known users including the disabled and locked ones */
	private Map<Object, ReadOnlyUserDto> allItems = new Hashtable<Object, ReadOnlyUserDto>();

	/** Contains whether the cache is empty */
	private boolean cacheIsEmpty = true;

	/**
	 * Used by create, update, updatePassword and recryptAllUserPasswords to encrypt or decrypt the
	 * stored password value; it is set only through setCrypter.
	 */
	private Crypter crypter;

	public static UserDao getInstance() {
		return instance;
	}

	protected UserDaoImpl() {
		super(UserDto.class);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#create(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public void create(UserDto user) {
		// A null user is ignored without error.
		if (user == null) {
			return;
		}

		// Blank status is trimmed to null here, which is what makes the next check activate the
		// account.
		prepareData(user);

		if (user.getStatus() == null) {
			user.setActivated(true);
		}

		user.setRegistryDate(new Date());

		// Only a non-blank password produces an encrypted copy in unused1; otherwise unused1 keeps
		// whatever the caller set.
		if (StringUtils.isNotBlank(user.getPassword())) {
			user.setUnused1(crypter.encrypt(user.getPassword(), Config.getCryptographyKey()));
		}

		super.create("createUser", user);
		// The plain password is cleared after saving and before cacheItem copies the object, so
		// the cached entry never holds it.
		user.setPassword(null);

		// Cache writes take the instance lock, the same lock findAll holds while swapping the map.
		synchronized(this) {
			cacheItem(user);
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#update(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public synchronized void update(UserDto user) {
		if (user == null) {
			return;
		}

		prepareData(user);

		// A blank password sets unused1 to null for the save; the previous value is put back on
		// the caller's object after the update.
		if (StringUtils.isNotBlank(user.getPassword())) {
			user.setUnused1(crypter.encrypt(user.getPassword(), Config.getCryptographyKey()));
		} else {
			user.setUnused1(null);
		}

		// Reads the previous state from the cache, which loads all accounts first if the cache is
		// flagged empty.
		UserDto oldUser = findById(user.getId());
		// Null homepage ids become -1 so both sides compare as ints; for example old null and new
		// 5 give -1 against 5, which forces a flush.
		int oldWikiHomepageId = oldUser != null && oldUser.getWikiHomepageId() != null ? oldUser.getWikiHomepageId() : -1;
		int newWikiHomepageId = user.getWikiHomepageId() == null ? -1 : user.getWikiHomepageId();

		// With no previous record in the cache the flush path is always taken.
		boolean flushDataCache = true;
		if (oldUser != null) {
			flushDataCache = !StringUtils.equals(oldUser.getName(), user.getName())
				|| !StringUtils.equals(oldUser.getFirstName(), user.getFirstName())
				|| !StringUtils.equals(oldUser.getLastName(), user.getLastName())
				|| !StringUtils.equals(oldUser.getEmail(), user.getEmail())
				|| !StringUtils.equals(oldUser.getCompany(), user.getCompany())
				|| !StringUtils.equals(oldUser.getType(), user.getType())
				|| oldUser.getKind() != user.getKind()
				|| oldWikiHomepageId != newWikiHomepageId;
		}

		super.update("updateUser", user);

		if (StringUtils.isNotBlank(user.getPassword())) {
			user.setPassword(null);
		} else if (oldUser != null) {
			user.setUnused1(oldUser.getUnused1());
		}

		// When a name or other listed field changed, only the id key is replaced, the data cache
		// is flushed, and the cache is flagged empty so the next lookup rebuilds both keys; the
		// old lower-cased name key would otherwise still point at the stale entry.
		if (flushDataCache) {
			allItems.put(user.getId(), new ReadOnlyUserDto(user));
			dataAccessSupport.flushDataCache();
			clearCache();
		} else {
			// Otherwise the row is re-read by id with findUser and cached again under both keys.
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("id", PersistenceUtils.createSingleItemList(user.getId()));
			user = (UserDto) findObject(FIND_USER_QUERY_NAME, params);
			user.setPassword(null);
			cacheItem(user);
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#updatePassword(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public boolean updatePassword(UserDto user) {
		boolean success = false;
		if (user != null && user.getId() != null) {
			if (StringUtils.isNotBlank(user.getPassword())) {
				user.setUnused1(crypter.encrypt(user.getPassword(), Config.getCryptographyKey()));
			}

			// Success means exactly one row changed; the cached entry's unused1 is then patched in
			// place instead of reloading the cache.
			if (update("updateUserPassword", user) == 1) {
				ReadOnlyUserDto cached = allItems.get(user.getId());
				if (cached != null) {
					cached.setUnused1(user.getUnused1());
				}
				success = true;

				user.setPassword(null);
			}
		}
		return success;
	}

	/**
	 * Loads every account, decrypts each stored value with the current cryptography key into the
	 * password of a copy, drops accounts without a stored value, and writes the rest through
	 * updateUserPassword in one batch. findAll returns a new list, so removing items here leaves
	 * the cache untouched.
	 */
	public void recryptAllUserPasswords() {

		// Load all user with passwords
		List<UserDto> users = findAll();

		String pwdkey = Config.getCryptographyKey();

		ListIterator<UserDto> it = users.listIterator();
		while (it.hasNext()) {
			UserDto user = (UserDto) it.next();
			if (StringUtils.isNotBlank(user.getUnused1())) {
				UserDto update = new UserDto(user);
				// The copy keeps the stored value as well as the decrypted password, and it
				// replaces the read-only cached entry in the list.
				update.setUnused1(user.getUnused1());
				update.setPassword(crypter.decrypt(user.getUnused1(), pwdkey));
				it.set(update);
			} else {
				it.remove();
			}
		}

		// Update all user with a new crypted password
		batch(2, "updateUserPassword", users);

		// Emptying the list drops its references to the decrypted passwords.
		users.clear();
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#updateLastLogin(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public void updateLastLogin(UserDto user) {
		// The login time is stamped now; the cached entry is patched only when at least one row
		// changed.
		if (user != null && user.getId() != null) {
			user.setLastLogin(new Date());
			if (update("updateUserLastLogin", user) > 0) {
				ReadOnlyUserDto cached = allItems.get(user.getId());
				if (cached != null) {
					cached.setLastLogin(user.getLastLogin());
				}
			}
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#delete(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public void delete(UserDto user) {
		// A single account goes through the collection version so both paths run the same batches.
		if (user != null && user.getId() != null) {
			delete(PersistenceUtils.createSingleItemList(user));
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#delete(java.util.Collection)
	 */
	public void delete(Collection<UserDto> users) {
		// Runs the three delete batches in this order, then flags the cache empty so the deleted
		// accounts disappear on the next rebuild.
		if (users != null && !users.isEmpty()) {
			getLogger().warn("Deleting accounts: " + users);
			batch(3, "deleteUser", users);
			batch(3, "deleteUserHomePage", users);
			batch(3, "deleteUserHomePageGroup", users);
			clearCache();
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findAll()
	 */
	@Override
	public synchronized List<UserDto> findAll(){
		// The flag is cleared before the query runs; other callers that take the instance lock
		// wait until the new map is installed.
		if (isCacheEmpty()) {
			cacheIsEmpty = false;
			final List<UserDto> items = findList("findAllUser");

			final Map<Object, ReadOnlyUserDto> newItems = new HashMap<Object, ReadOnlyUserDto>(2 * items.size());
			getLogger().info("Loaded " + NumberFormat.getInstance().format(items.size()) + " accounts");
			for (UserDto user : items) {
				// Rows without an id or a name are skipped, since both cache keys need them.
				if (user != null && user.getId() != null && user.getName() != null) {
					ReadOnlyUserDto entry = new ReadOnlyUserDto(user);
					newItems.put(user.getId(), entry);
					newItems.put(user.getName().toLowerCase(), entry);
					// Carries the logged-in state and last login time from the old entry, so a
					// rebuild keeps track of who is logged in.
					copyLoginData(allItems.get(user.getId()), entry);
				}
			}

			// The new map is built aside and swapped in by reference, and only then is the old one
			// emptied.
			final Map<Object, ReadOnlyUserDto> oldAllItems = allItems;
			synchronized (allItems) {
				allItems = newItems;
			}
			oldAllItems.clear();
		}

		// Each account fills two entries, so half the map size is the capacity; for example 3
		// accounts give 6 entries and capacity 3, and an empty map uses 1. Keeping only Integer
		// keys lists each account once.
		final List<UserDto> result = new ArrayList<UserDto>(allItems.size() == 0 ? 1 : allItems.size() / 2);
		Iterator<Map.Entry<Object,ReadOnlyUserDto>> iter = allItems.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object,ReadOnlyUserDto> entry = iter.next();
			if (entry.getKey() instanceof Integer) {
				result.add(entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Copies only when an old entry exists and is marked logged in.
	 */
	private void copyLoginData(ReadOnlyUserDto cachedUser, UserDto user) {
		if (cachedUser != null && cachedUser.isLoggedIn()) {
			user.setLoggedIn(true);
			user.setLastLogin(cachedUser.getLastLogin());
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findAll(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	@Override
	public List<UserDto> findAll(UserDto user){
		List<UserDto> result = findAll();
		if (user != null) {
			// With a viewer, the list is passed through that viewer's EntityCache and whatever put
			// returns becomes the result.
			EntityCache cache = EntityCache.getInstance(user);
			result = cache.put(EntityCache.USER_TYPE, result);
		}
		return result;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByNameOrId(Object)
	 */
	public UserDto findByNameOrId(Object key) {
		UserDto user = null;
		
		// A DTO argument is reduced to its id.
		if (key instanceof IdentifiableDto) {
			key = ((IdentifiableDto)key).getId();
		}
		
		if (key != null) {
			if (isCacheEmpty()) {
				findAll(); // load all accounts into the cache
			}
			synchronized (this) {
				// Integer keys are used as they are; anything else is turned into a string,
				// trimmed and lower-cased, so " Admin " finds the entry cached as "admin", while a
				// string such as "42" is matched only as a name.
				user = allItems.get(key instanceof Integer ? key : key.toString().trim().toLowerCase());
			}
		}
		
		return user;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByName(String)
	 */
	public UserDto findByName(String name) {
		// A blank name becomes null and yields null.
		return findByNameOrId(StringUtils.trimToNull(name));
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findById(Integer)
	 */
	@Override
	public UserDto findById(Integer userId) {
		return findByNameOrId(userId);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findById(UserDto, Integer)
	 */
	@Override
	public UserDto findById(UserDto user, Integer userId) {
		UserDto found = null;
		
		// The viewer's EntityCache is consulted first; on a miss the shared-cache result is stored
		// in it and returned through it.
		if (userId != null) {
			EntityCache cache = EntityCache.getInstance(user);
			if (cache.containsKey(EntityCache.USER_TYPE, userId)) {
				found = cache.getUser(userId);
			} else {
				found = cache.put(EntityCache.USER_TYPE, userId, findById(userId));
			}
		}
		
		return found;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findById(java.util.Collection)
	 */
	@Override
	public synchronized List<UserDto> findById(Collection<?> userIds) {
		// Null or empty input returns an empty list without loading the cache.
		if (userIds == null || userIds.isEmpty()) {
			return Collections.emptyList();
		}

		if (isCacheEmpty()) {
			findAll(); // load all users into the cache
		}

		if (getLogger().isTraceEnabled()) {
			getLogger().trace("Search for: " + userIds);
		}

		// Keying results by name sorts the returned list by name and keeps one copy of an account
		// given several times, for example once by id and once by name.
		TreeMap<String, UserDto> foundUsers = new TreeMap<String, UserDto>();
		for (Object uid: userIds) {
			if (uid == null) {
				continue;
			}

			ReadOnlyUserDto user = null;

			if (uid instanceof IdentifiableDto) {
				Integer id = ((IdentifiableDto)uid).getId();
				if (id != null) {
					user = allItems.get(id);
				}
			} else if (uid instanceof Integer) {
				user = allItems.get(uid);
			} else { // string
				// A string is first matched as a lower-cased name, then through Integer.decode, so
				// "42" or "0x2A" finds id 42 when no account has that name; unparsable strings are
				// skipped.
				String idAsString = StringUtils.trimToNull(uid.toString());
				if (idAsString != null) {
					user = allItems.get(idAsString.toLowerCase());

					if (user == null) {
						// try to parse it as an integer type
						try {user = allItems.get(Integer.decode(idAsString));} catch (Throwable ex) {/*ignored*/}
					}
				}
			}

			if (user != null) {
				foundUsers.put(user.getName(), user);
			}
		}

		return foundUsers.isEmpty() ? Collections.<UserDto>emptyList() : new ArrayList<UserDto>(foundUsers.values());
	}

	/**
	 * Base-class hook for id-list lookups, answered from the shared cache; the user argument is
	 * not used.
	 */
	@Override
	protected List<UserDto> findListByIds(UserDto user, Collection<Integer> userIds) {
		return findById(userIds);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByEauthid(java.lang.String)
	 */
	public UserDto findByEauthid(String eauthid) {
		// Bypasses the cache and queries the database on each call; blank input returns null.
		eauthid = StringUtils.trimToNull(eauthid);
		if (eauthid == null) {
			return null;
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("eauthid", eauthid);

		final UserDto found = (UserDto) findObject(FIND_USER_QUERY_NAME, params);

		return found;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#authenticate(java.lang.String,
	 *      java.lang.String)
	 */
	public UserDto authenticate(final String name, final String credentials) {
		// A blank name or blank credentials return null without a query.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(credentials)) {
			return null;
		}

		// try to find the correct username
		UserDto byName = findByName(name);
		// The name is resolved through the cache to its stored spelling, so "ADMIN" is queried as
		// "admin" when cached that way; unknown names are passed on trimmed.
		String finalName = byName != null ? byName.getName() : name;
		finalName = StringUtils.trim(finalName);
		
		UserDto result = null;

		try {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("name", finalName);
			parameters.put("passwd", credentials);
			// Name, credentials and an activated-only status list go to the findUser statement; a
			// null result means no activated account matched.
			parameters.put("status", PersistenceUtils.createSingleItemList("activated"));

			result = (UserDto) getSqlMapInstance().queryForObject(
					FIND_USER_QUERY_NAME, parameters);
		} catch (Exception ex) {
			// Any exception is logged and rethrown wrapped in PersistenceException.
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<UserDto> findNotIndexed(boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		// Reads from the database rather than the cache, with 0 and 500 passed as findList's
		// paging arguments.
		return findList("findNotIndexedUser", params, 0, 500);
	}

	public void setIndexed(List<?> ids, boolean indexed) {
		// The arguments are reduced to ids first; a null or empty result runs no batch.
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			batch(2, indexed ? "updateUserAsIndexed" : "updateUserNotIndexed", ids);
		}
	}

	public void setAllUnIndexed() {
		// Runs the statement with a null parameter map instead of an id list.
		super.update("updateUserNotIndexed", (Map<String, ?>) null);
	}

	/**
	 * Only accounts in these statuses can block an email address.
	 */
	private static final List<String> statusWhetherEmailAddressIsAllowed = Arrays.asList(
			"activated", "disabled");

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#isEmailAddressAllowed(java.lang.String)
	 */
	public boolean isEmailAddressAllowed(String email) {
		email = StringUtils.trimToEmpty(email);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("status", statusWhetherEmailAddressIsAllowed);

		// Allowed when no such account has the address, or at least one of them is activated; for
		// example a single disabled account blocks it, while a disabled plus an activated account
		// allows it.
		boolean allowed = true;
		List<UserDto> users = super.findList("findUser", params);
		if (!users.isEmpty()) {
			allowed = false;
			for (UserDto user: users) {
				if (user.isActivated()) {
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

	public UserDto findMostRecentUserByFirstNameAndLastName(String firstName, String lastName) {
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("firstName", firstName);
        params.put("lastName", lastName);
		// Only the first row returned by the statement is used.
		return (UserDto) findFirstObject("findMostRecentUserByFistNameAndLastName", params);
	}

	public UserDto findMostRecentUserByLastName(String lastName) {
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("lastName", lastName);
		// Same statement as above, with only the last name as parameter.
		return (UserDto) findFirstObject("findMostRecentUserByFistNameAndLastName", params);
	}

	public List<UserDto> findByNameOrEmail(String userName, String email) {

		userName = StringUtils.trimToNull(userName);
		email = StringUtils.trimToNull(email);
		// Blank arguments are dropped; when both are blank no query runs.
		if (userName == null && email == null) {
			return Collections.<UserDto>emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>();
		if (userName != null) {
			params.put("name", userName);
		}
		if (email != null) {
			params.put("email", email);
		}

		List<UserDto> result = super.findList(FIND_USER_QUERY_NAME, params);

    	// Database matches are mapped through the shared cache, so the result is sorted by name,
    	// has no duplicates, and leaves out accounts missing from the cache.
    	return findById(result);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByProjectId(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
	 */
	public List<UserDto> findByProjectId(UserDto user, Integer projId){
		// Linked roles are included by default.
		return findByProjectId(user, projId, true);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByProjectId(UserDto, Integer, boolean)
	 */
	public List<UserDto> findByProjectId(UserDto user, Integer projId, boolean includeLinkedRoles){
    	return findByDomainId(user, "projId", projId, includeLinkedRoles);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByProjectIdAndRoles(UserDto, Integer, Collection, boolean)
	 */
	public List<UserDto> findByProjectIdAndRoles(final UserDto user, final Integer projId, final Collection<?> roles, boolean includeLinkedRoles) {
		if (projId == null) {
			// With no project, users of the account group are returned, and linked roles are
			// excluded regardless of the flag.
			return findByDomainIdAndRoles(user, "groupId", GroupDto.ACCOUNT_GROUP.getId(), roles, false);
		}
		return findByDomainIdAndRoles(user, "projId", projId, roles, includeLinkedRoles);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByGroupId(java.lang.Integer)
	 */
	public List<UserDto> findByGroupId(Integer groupId) {
		// Linked roles are included by default.
		return findByGroupId(groupId, true);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByGroupId(Integer, boolean)
	 */
	public List<UserDto> findByGroupId(Integer groupId, boolean includeLinkedRoles) {
		return findByDomainId(null, "groupId", groupId, includeLinkedRoles);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.UserDao#findByGroupIdAndRoles(Integer, Collection, boolean)
	 */
	public List<UserDto> findByGroupIdAndRoles(final Integer groupId, final Collection<?> roles, boolean includeLinkedRoles) {
		return findByDomainIdAndRoles(null, "groupId", groupId, roles, includeLinkedRoles);
	}

	/**
	 * @param domainType The domain parameter name, e.g. 'groupId' or 'projId'
	 * @param domainId The domain ID. Can be null.
	 * @param includeLinkedRoles whether users of linked roles are included
	 * @return The users of the domain
	 */
	protected List<UserDto> findByDomainId(UserDto user, final String domainType, final Integer domainId, final boolean includeLinkedRoles) {
		List<UserDto> result = Collections.emptyList();

		// A null domain type or id gives an empty list; the rows found are resolved through
		// findById with the viewer.
		if (domainType != null && domainId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put(domainType, domainId);
			params.put("includeLinkedRoles", includeLinkedRoles);

			result = findById(user, findList("findGroupUsers", params));
		}

		return result;
	}

	/**
	 * @param domainType The domain parameter name, e.g. 'groupId' or 'projId'
	 * @param domainId The domain ID. Can be null.
	 * @param roles All appropriate user roles
	 * @return The users of the domain having one of the roles
	 */
	protected List<UserDto> findByDomainIdAndRoles(final UserDto user, final String domainType, final Integer domainId, final Collection<?> roles, final boolean includeLinkedRoles) {
		List<UserDto> result = Collections.emptyList();

		// Null roles means no role filter, while an empty collection returns an empty list.
		if (roles == null) {
			result = findByDomainId(user, domainType, domainId, includeLinkedRoles);
		} else {
			if (domainType != null && domainId != null && !roles.isEmpty()) {
				// Roles are split into id and name lists with nulls and duplicates dropped and
				// names trimmed; for example 3, a role DTO with id 3, " Dev " and "Dev" give ids
				// [3] and names ["Dev"].
				List<Integer> roleIds = new ArrayList<Integer>(roles.size());
				List<String> roleNames = new ArrayList<String>(roles.size());

				for (Object role: roles) {
					if (role != null) {
						if (role instanceof IdentifiableDto) {
							Integer id = ((IdentifiableDto)role).getId();
							if (id != null && !roleIds.contains(id)) {
								roleIds.add(id);
							}
						} else if (role instanceof Integer) {
							if (!roleIds.contains(role)) {
								roleIds.add((Integer)role);
							}
						} else { // string
							String name = StringUtils.trimToNull(role.toString());
							if (name != null && !roleNames.contains(name)) {
								roleNames.add(name);
							}
						}
					}
				}

				// If every role was null, id-less or blank, no query runs and the list stays
				// empty.
				if (!roleIds.isEmpty() || !roleNames.isEmpty()) {
					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put(domainType, domainId);

					if (!roleIds.isEmpty()) {
						params.put("roleIds", roleIds);
					}

					if (!roleNames.isEmpty()) {
						params.put("roleNames", roleNames);
					}
					params.put("includeLinkedRoles", includeLinkedRoles);
					result = findById(user, findList("findGroupUsers", params));
				}
			}
		}

		return result;
	}

	public List<UserDto> findByRoleId(Integer roleId) {
		return findByRoleId(PersistenceUtils.createSingleItemList(roleId));
	}

	public List<UserDto> findByRoleId(Collection<?> roleIds) {
		// Role ids are resolved to user rows in the database, then mapped through the shared
		// cache.
		return findById(findListByIds("findUsersByRole", roleIds));
	}

	/**
	 * Each text field is cut to a fixed maximum length, for example name to 50 and zip to 15
	 * characters, and status is trimmed to null.
	 */
	private static void prepareData(UserDto user) {
		user.setName(PersistenceUtils.truncateString(user.getName(), 50));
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

		if (user.getDateFormatPattern() == null) {
			user.setDateFormatPattern(null);
		}
		if (user.getDateTimeFormatPattern() == null) {
			user.setDateTimeFormatPattern(null);
		}
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<UserDto> objects) {
		// do nothing
	}

	@Override
	public UserDto checkPermissions(EntityCache cache, UserDto user) {
		// Without a cache the user is returned unfiltered; otherwise the viewer and its
		// permissions come from the cache.
		return cache != null ? filterUserAttributes(cache.getUser(), cache.getUserPermissions(), user, INACCESSIBLE_FIELD_VALUE) : user;
	}

	public UserDto filterUserAttributes(UserDto user, Set<String> permissions, UserDto subject, final String inaccessible) {
		// Filtering happens only when both users are present and differ; the viewer's own record
		// and null cases are returned as given, without cloning. Masking works on a clone, so the
		// object passed in stays unchanged.
		if (user != null && subject != null && !IdentifiableDto.equals(user, subject)) {
			// clone the subject
			subject = (UserDto) subject.clone();

			if (permissions == null) {
				// Null permissions count as none, so every group below is masked.
				permissions = Collections.emptySet();
			}

			if (!permissions.contains("account_address_view")) {
				subject.setAddress(inaccessible);
				subject.setZip(inaccessible);
				subject.setCity(inaccessible);
				subject.setState(inaccessible);
				subject.setCountry(inaccessible);
				subject.setGeoLocation(null);
			}

			if (!permissions.contains("account_company_view")) {
				subject.setCompany(inaccessible);
				subject.setScc(inaccessible);
				subject.setTeamSize(inaccessible);
				subject.setDivisionSize(inaccessible);
			}

			if (!permissions.contains("account_email_view")) {
				subject.setEmail(inaccessible);
				subject.setEmailClient(inaccessible);
				subject.setBrowser(inaccessible);
			}

			if (!permissions.contains("account_phone_view")) {
				subject.setPhone(inaccessible);
				subject.setMobile(inaccessible);
			}

			if (!permissions.contains("account_skills_view")) {
				subject.setSkills(inaccessible);
				subject.setSourceOfInterest(inaccessible);
			}

			// These two fields are cleared on every view of another account, whatever the
			// permissions.
			subject.setUnused0(null);
			subject.setUnused1(null);
		}
		return subject;
	}

	@Override
	public UserDto createCacheEntry(EntityCache cache, UserDto user) {
		// Entries are stored as given, without copying or filtering.
		return user;
	}

	/**
	 * Store a given user to the transient cache.
	 * @param user the instance to be stored
	 */
	public void cacheItem(UserDto user) {
		// An entry needs both an id and a name, since it is stored under both keys; the
		// lower-cased name makes name lookups case-insensitive. The entry is also pushed into the
		// current SessionCache when one exists.
		if (user != null && user.getId() != null && user.getName() != null) {
			ReadOnlyUserDto entry = new ReadOnlyUserDto(user);
			allItems.put(user.getId(), entry);
			allItems.put(user.getName().toLowerCase(), entry);

			AclCache session = SessionCache.getInstance();
			if (session != null) {
				session.put(AclCache.USER_TYPE, entry);
			}
		}
	}

	public void clearCache() {
		// The map itself is kept until the next findAll replaces it, which lets that rebuild copy
		// login state from the old entries.
		SessionCache.reset();
		cacheIsEmpty = true;
	}

	/**
	 * @return true if the local cache is empty
	 */
	public boolean isCacheEmpty() {
		return cacheIsEmpty;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	public void setCrypter(Crypter crypter) {
		this.crypter = crypter;
	}

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		// do nothing
	}

}

/*
 * Extends the LDAP realm so that, when synchronization is enabled, a successful authentication
 * copies the directory account into the local user database. Both authentication entry points call
 * synchronizeAccount. It finds the local account by directory name and then by login name, creates
 * or updates it through the user manager, and rejects deactivated accounts. It then reconciles
 * membership of groups that carry an "ldapGroup" attribute and fires Created or Updated to
 * AccountSynchronizationHook listeners. The user manager, project manager and event multicaster
 * are injected through setters and must be set before the first synchronized login.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.event.AccountSynchronizationHook;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.ldap.LdapGroupDto;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.security.auth.login.AccountException;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * LDAP Realm that synchronizes authenticated accounts and their groups with the codeBeamer database
 * 
 */
public class LdapSynchronizingRealm extends LdapRealm {

	private static final Logger log = Logger.getLogger(LdapSynchronizingRealm.class);

	/**
	 * Fired by accountSynchronizationHook when no local account existed before login; notify
	 * routes the event to the listener's accountCreated.
	 */
	public static final Event<AccountSynchronizationHook, BaseEvent<UserDto, LdapDao, Void>> Created = new Event<AccountSynchronizationHook, BaseEvent<UserDto, LdapDao, Void>>(AccountSynchronizationHook.class) {
		@Override
		public void notify(AccountSynchronizationHook listener, BaseEvent<UserDto, LdapDao, Void> event) {
			listener.accountCreated(event);
		}
	};

	/**
	 * Fired when an existing local account was updated during login; notify routes the event to
	 * the listener's accountSynchronized.
	 */
	public static final Event<AccountSynchronizationHook, BaseEvent<UserDto, LdapDao, Void>> Updated = new Event<AccountSynchronizationHook, BaseEvent<UserDto, LdapDao, Void>>(AccountSynchronizationHook.class) {
		@Override
		public void notify(AccountSynchronizationHook listener, BaseEvent<UserDto, LdapDao, Void> event) {
			listener.accountSynchronized(event);
		}
	};

	/**
	 * When false, the password is nulled and written back through userDao.updatePassword after
	 * each create or update, so the supplied password does not stay stored.
	 */
	private boolean storePassword = true;

	private UserManager userManager;

	private ProjectManager projectManager;

	private EventMulticaster eventMulticaster;

	/**
	 * Gate checked by both authentication entry points; when false, the parent realm's result is
	 * returned untouched.
	 */
	private boolean synchronizationEnabled = true;

	public void setStorePassword(boolean storePassword) {
		this.storePassword = storePassword;
	}

	public boolean isStorePassword() {
		return storePassword;
	}

	public boolean isSynchronizationEnabled() {
		return synchronizationEnabled;
	}

	public void setSynchronizationEnabled(boolean synchronizationEnabled) {
		this.synchronizationEnabled = synchronizationEnabled;
	}

	/**
	 * Authenticates and synchronizes the user against the LDAP server
	 */
	@Override
	public UserDto ldapAuthenticate(final String username, final String password, boolean updateAccount) throws LoginException {
		// The parent realm does the directory authentication; a null or unauthenticated result is
		// returned as is, with no database changes.
		UserDto user = super.ldapAuthenticate(username, password, updateAccount);
		if (user != null && user.isAuthenticated() && isSynchronizationEnabled()) {
			user = synchronizeAccount(username, password, user, updateAccount);
		}

		return user;
	}
	
	/**
	 * Authenticates and synchronizes the user against the LDAP server
	 */
	@Override
	protected UserDto doAuthenticate(HttpServletRequest request) throws LoginException {
		UserDto user = super.doAuthenticate(request);
		if (user != null && user.isAuthenticated() && isSynchronizationEnabled()) {
			// Request-based login has no username or password, so nulls are passed and
			// updateAccount is forced to true; the account lookup then depends on the name from
			// the directory.
			user = synchronizeAccount(null, null, user, true);
		}

		return user;
	}

	/**
	 * Synchronizes the user account with the codeBeamer database
	 * @throws AccountException 
	 */
	protected UserDto synchronizeAccount(final String username, final String password, UserDto user, boolean updateAccount) throws AccountException {
		if (user != null && user.isAuthenticated()) {
			// The DN is taken here because user is replaced below by the record reloaded from the
			// database, while group synchronization still needs the directory DN.
			Name userDn = user.getLdapName();
			// if the user name retrieved from the directory is empty,
			// fall back to the username used for login
			UserDto existing = userDao.findByName(StringUtils.defaultIfEmpty(user.getName(), username));
			if (existing == null) {
				// A second lookup runs only when the directory name differs from the login name,
				// e.g. directory name "jdoe" and login "JDoe": findByName("jdoe") returns null, so
				// findByName("JDoe") is tried next.
				if (!StringUtils.equals(StringUtils.defaultIfEmpty(user.getName(), username), username)) {
					existing = userDao.findByName(username);
				}
			}

			if (existing == null) {
				// if the user name doesn't exist yet, create account in database
				user = createAccount(username, password, user);
			} else {
				// A deactivated local account blocks login even after successful directory
				// authentication; the exception carries a message key rather than text.
				if (!existing.isActivated()) {
					if (log.isInfoEnabled()) {
						log.info("CodeBamer user <" + username + "> is not activated");
					}
					throw new AccountLockedException("login.error.account.disabled");
				}

				// Without updateAccount, the stored record is returned marked authenticated, and
				// group synchronization and hooks are skipped.
				if (!updateAccount) {
					existing.setAuthentication(true);
					return existing;
				}

				// if the user name already exists, update the existing account
				user = updateAccount(username, password, (UserDto) existing.clone(), user);
			}

			// in any case, synchronize groups if needed
			if (user != null) {
				// A malformed DN only logs a warning, so login still succeeds without group
				// changes.
				try {
					syncUserGroups(userDn, user);
				} catch (InvalidNameException e) {
					log.warn("Ivalid name specified: <" + userDn + ">", e);
				}
				
				// Set on the record returned by create or update, since both return a fresh copy
				// loaded by id.
				user.setAuthentication(true);

	            boolean isNew = existing == null ? true : false;
	            // Any Throwable from listeners is caught so a failing hook cannot abort the login.
	            try {
	                accountSynchronizationHook(user, isNew);
	            } catch (Throwable ex) {
	                log.error("Exception in accountSynchronizationHook", ex);
	            }
			}
		}

		return user;
	}

	/**
	 * Create account object in correspondence of the LDAP user account
	 */
	protected UserDto createAccount(String username, String password, UserDto user) {
		// The password is set so that create persists it; it is removed afterwards if
		// storePassword is false.
		user.setPassword(password);
        user.setLastLogin(new Date());

        if (StringUtils.isBlank(user.getName())) {
        		user.setName(username);
        }

        // Only a missing status defaults to activated, so the new account can log in immediately;
        // a status supplied by the directory is kept.
        if (user.getStatus() == null) {
        		user.setActivated(true);
        }

		try {
			// Failures are rethrown unchecked and propagate out of synchronizeAccount and the
			// login call.
			userManager.create(null, user, null, null, UserManager.INTERNAL_OPERATION);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}

        if (!isStorePassword()) {
        		user.setPassword(null);	// remove password if not required by conf
    			userDao.updatePassword(user);
        }

        log.info("Account <" + username + "> created from LDAP");

   		projectManager.addUserToDefaultProjects(user);

   		// Reloaded by id so the caller gets the persisted state, including the id assigned on
   		// create.
   		return userDao.findById(user.getId());
	}

	/**
	 * Update account object in database so that correspondence of the account details with LDAP user account are retained.
	 */
	protected UserDto updateAccount(String username, String password, UserDto user, UserDto data) {
		// The boolean result of updateProperties marks whether a full update through the user
		// manager is needed.
		boolean update = getLdapDao().updateProperties(user, data);

		// When no property changed, the supplied password is encrypted on a clone and its
		// getUnused1 value compared with the stored one; a difference means the directory password
		// changed, so a full update runs. A blank password, as in request login, skips this check.
		if (!update && StringUtils.isNotBlank(password)) {
			UserDto clone = (UserDto) user.clone();
			clone.setPassword(password);
			Crypter.encryptUserPassword(clone);
			update = !StringUtils.equals(clone.getUnused1(), user.getUnused1());
		}
			
        user.setPassword(password);
        user.setLastLogin(new Date());

        if (StringUtils.isBlank(user.getName())) {
        		user.setName(username);
        }

        // Update failures are only logged, and the reload below still returns the stored record.
        if (update) {
	        try {
	        	userManager.update(null, user, null, null, UserManager.INTERNAL_OPERATION);
	
	            if (!isStorePassword()) {
	            		user.setPassword(null);	// remove password if not required by conf
	        			userDao.updatePassword(user);
	            }
	
	        	log.info("Account <" + username + "> updated from LDAP");
	        } catch (Exception ex) {
	        	log.error("Updating account <" + username + "> after login failed", ex);
	        }
        } else {
            // With no changes, only the password column is written, nulled first if storePassword
            // is false.
            if (!isStorePassword()) {
            		user.setPassword(null);	// remove password if not required by conf
            }

            userDao.updatePassword(user);
        }

        return userDao.findById(user.getId());
    }

	/**
	 * Synchronize user groups with LDAP groups
	 */
	private void syncUserGroups(Name ldapDn, UserDto user) throws InvalidNameException {
		// Get all user groups
		List<UserGroup> allGroup = userManager.getUserGroups();
		log.debug("User <" + user + "> has <" + allGroup.size() + "> groups!");
		// Keys are lower-cased so matching against directory group names ignores case, e.g.
		// "Developers" and "developers" share one key; a later group with the same key replaces
		// the earlier one.
		Map<String, UserGroup> userGroupsWithLdapName = new HashMap<String, UserGroup>();
		for (UserGroup userGroup: allGroup) {
			ArtifactDto attributes = userGroup.getAttributes();
			if (attributes != null && attributes.getAttributes().containsKey("ldapGroup")) {
				String groupLdapName = (String)attributes.getAttribute("ldapGroup");
				if (StringUtils.isNotBlank(groupLdapName)) {
					log.debug("User group with LDAP name <" + groupLdapName + "> found: " + userGroup);
					userGroupsWithLdapName.put(groupLdapName.toLowerCase(), userGroup);
				}
			}
		}

		// Without any linked groups, the directory is not queried for the user's groups.
		if (userGroupsWithLdapName.size() == 0) {
			log.info("There is no group with LDAP name for user <" + user + ">");
			return;
		}
		
		// Get all user groups of the LDAP user
		List<LdapGroupDto> findUserGroups = getLdapDao().findUserGroups(ldapDn);
		log.debug("Found <" + findUserGroups.size() + "> LDAP groups for user: " + user);

		Set<Integer> newUserGroups = new HashSet<Integer>();
		boolean needUpdateGroups = false;
		// Get all groups of the user and do not touch the groups which have no LDAP-origin at all
		List<UserGroup> userGroups = userManager.getUserGroups(user);
		Set<String> ldapGroupNames = new HashSet<String>();
		for (UserGroup userGroup: userGroups) {
			// Every current membership is kept as the starting set, so groups without an ldapGroup
			// attribute are never touched.
			newUserGroups.add(userGroup.getId());
			ArtifactDto attributes = userGroup.getAttributes();
			if (attributes != null && attributes.getAttributes().containsKey("ldapGroup")) {
				String groupLdapName = (String)attributes.getAttribute("ldapGroup");
				if (StringUtils.isNotBlank(groupLdapName) && !ldapGroupNames.contains(groupLdapName)) {
					log.info("User not member of the following group anymore: <" + ldapGroupNames + ">. Remove user from group.");
					newUserGroups.remove(userGroup.getId());
					needUpdateGroups = true;
				} else {
					log.debug("User still member of the following LDAP group: <" + ldapGroupNames + ">.");
				}
			}
		}

		// Only directory groups matching a linked local group are added; other directory groups
		// are ignored.
		for (LdapGroupDto ldapGroupDto: findUserGroups) {
			String ldapGroupName = ldapGroupDto.getName();
			if (StringUtils.isNotBlank(ldapGroupName) && userGroupsWithLdapName.containsKey(ldapGroupName.toLowerCase())) {
				log.debug("Found synchronized group: <" + ldapGroupName + ">");
				UserGroup userGroup = userGroupsWithLdapName.get(ldapGroupName.toLowerCase());
				if (!newUserGroups.contains(userGroup.getId())) {
					log.info("User not member of the following group: <" + ldapGroupName + ">. Add user to group.");
					newUserGroups.add(userGroup.getId());
					needUpdateGroups = true;
				} else {
					log.debug("User already member of the following group: <" + ldapGroupName + ">.");
				}
			}

			ldapGroupNames.add(ldapGroupName);
		}

		// Update and save user's user groups
		if (needUpdateGroups) {
			log.info("User group shuold be updated, new group ids: " + StringUtils.join(newUserGroups, ","));
			try {
				ActionData actionData = new ActionData<Void>(null);
				actionData.setData(EnumSet.of(UserManager.Option.DontCheckGroupEditPermission));
				userManager.update(user, (UserDto)user.clone(), newUserGroups, null, actionData);
			} catch (Exception ex) {
				log.warn("User groups cannot be updated!", ex);
			}
		}
	}

    /**
     * Notifies various SPI subscribers.
     * 
     * @param user
     * @param justCreated if this is a just created account
     */
    protected void accountSynchronizationHook(UserDto user, boolean justCreated) {
    	// The event carries the synchronized user and the realm's LdapDao to the listeners.
    	eventMulticaster.fire(justCreated ? Created : Updated, new BaseEvent<UserDto, LdapDao, Void>(false, user, getLdapDao(), user, null));
    }
    
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}
	
	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}
}

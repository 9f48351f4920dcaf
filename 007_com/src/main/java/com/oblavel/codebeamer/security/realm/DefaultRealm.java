/*
 * Checks usernames and passwords against the user DAO and turns the result into the stored
 * account; it also serves Spring Security as a UserDetailsService. authenticate trims the name,
 * lets doAuthenticate check the password, then postProcess reloads the account by id, refuses
 * disabled accounts, may record the last login and marks the account authenticated. Request-based
 * login goes through the same postProcess, but doAuthenticate(HttpServletRequest) here only
 * throws, so it works only where a subclass overrides it.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.List;

import javax.security.auth.login.AccountException;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class DefaultRealm implements Realm, UserDetailsService {

	private static final Logger log = Logger.getLogger(DefaultRealm.class);
	private static final Crypter crypter = Crypter.getInstance();
	/**
	 * The single authority given to every user loaded through loadUserByUsername.
	 */
	private static final List<? extends GrantedAuthority> defaultAuthority = Collections.singletonList(new SimpleGrantedAuthority("codeBeamer"));

	protected UserDao userDao;
	protected RoleDao roleDao;

	public DefaultRealm() {
	}

	/**
	 * Copies only userDao; roleDao stays null until setRoleDao is called.
	 */
	public DefaultRealm(DefaultRealm realm) {
		if (realm != null) {
			this.userDao = realm.userDao;
		}
	}

	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public RoleDao getRoleDao() {
		return roleDao;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	/**
	 * Users that are missing, deactivated or without a usable password all surface as
	 * UsernameNotFoundException.
	 */
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
		UserDto user = userDao.findByName(username);
		if (user == null) throw new UsernameNotFoundException("User '" + username + "' not found");
		if (!user.isActivated()) throw new UsernameNotFoundException("User '" + username + "' is disabled");
		String pwcl = user.getPassword();
		// When the plain password field is blank, falls back to decrypting getUnused1() with the
		// configured cryptography key; if both end up blank, the user is rejected below.
		if (StringUtils.isBlank(pwcl) && StringUtils.isNotBlank(user.getUnused1())) {
			pwcl = crypter.decrypt(user.getUnused1(), Config.getCryptographyKey());
		}
		if (StringUtils.isBlank(pwcl)) {
			throw new UsernameNotFoundException("User '" + username + "' is unusable");
		}
		List<? extends GrantedAuthority> authorities = defaultAuthority;
		// The three true flags mark the account as non-expired, with non-expired credentials, and
		// non-locked.
		return new User(username, pwcl, user.isActivated(), true, true, true, authorities);
	}

	/**
	 * Being final, this keeps trimming and post-processing fixed, so subclasses change checking
	 * only through doAuthenticate; " bob " becomes "bob", and a null or blank name fails before
	 * any DAO call.
	 */
	public final UserDto authenticate(String username, String password, boolean updateAccount) throws LoginException {
		final String principal = StringUtils.trimToNull(username);
		if (principal == null) {
			log.warn("Cannot authenticate empty principal");
			throw new AccountNotFoundException("login.error.username.required");
		}
		UserDto user = this.doAuthenticate(principal, password, updateAccount);
		user = this.postProcess(user, updateAccount);
		return user;
	}

	/**
	 * Passes the inverse of updateAccount to the DAO; failures are logged with the password masked
	 * as one asterisk per character and are rethrown unchanged.
	 */
	protected UserDto doAuthenticate(String principal, String password, boolean updateAccount) throws LoginException {
		UserDto user = null;
		try {
			user = userDao.authenticate(principal, password, !updateAccount);
			log.info("User <" + principal + "> successfully authenticated");
			return user;
		}
		catch (LoginException ex) {
			String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(password).length());
			log.warn("User <" + principal + "> not authenticated password <" + loggedPassword + ">: " + ex.toString());
			throw ex;
		}
	}

	public UserDto authenticate(HttpServletRequest request) throws LoginException {
		// postProcess is called with updateAccount true, so request logins may always record the
		// last login.
		UserDto user = this.doAuthenticate(request);
		user = this.postProcess(user, true);
		return user;
	}

	protected UserDto doAuthenticate(HttpServletRequest request) throws LoginException {
		throw new UnsupportedOperationException("DefaultRealm.authenticate(HttpServletRequest)");
	}

	/**
	 * Null means this realm supplies no login page of its own.
	 */
	public String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) {
		return null;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Reloads the account by id so the caller gets the stored account, not the DAO's
	 * authentication result; a null user or a missing account ends in AccountNotFoundException.
	 */
	private UserDto postProcess(UserDto user, boolean updateAccount) throws AccountException {
		if (user != null) {
			UserDto account = userDao.findById(user.getId());
			if (account != null) {
				if (!account.isActivated()) {
					throw new AccountLockedException("login.error.account.disabled");
				}
				// Writes the last login at most once a minute: one 30 s ago is left alone, while
				// one 90 s ago or none at all gets updated.
				if (updateAccount && (account.getLastLogin() == null || account.getLastLogin().getTime() < System.currentTimeMillis() - 60000L)) {
					userDao.updateLastLogin(account);
				}
				account.setAuthentication(true);
				user = account;
			}
			else {
				log.error("Assertion error (ISSUE:29641), there should be an user found by id or name for name <" + user.getName() + "> principal:"+ user);
				user = null;
			}
		}
		if (user == null) {
			throw new AccountNotFoundException("login.error.username.invalid");
		}
		return user;
	}
}

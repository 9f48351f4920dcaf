package com.oblavel.codebeamer.security.openIdConnect;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.security.AuthenticationRequiredException;
import com.oblavel.codebeamer.security.realm.CachingRealm;
import com.oblavel.codebeamer.security.realm.Realm;

import java.net.URI;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.login.AccountException;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.mitre.openid.connect.model.Address;
import org.mitre.openid.connect.model.OIDCAuthenticationToken;
import org.mitre.openid.connect.model.UserInfo;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * OIDCRealm extends OIDCAuthenticationFlowManager to provide the implementation authentication and access checks for OpenID Connect.
 * 
 * <p><ul>
 * <li> OAuth2 access tokens are authenticated via OIDC, other credentials are passed on to the delegate realm
 * <li> The protected {@link #updateProperties(UserDto, UserDto)} can be overriden to handle additional {@link UserInfo} values.
 * </ul></p>
 * 
 * @see OIDCAuthenticationFlowManager
 */
public class OIDCRealm extends OIDCAuthenticationFlowManager implements Realm {

	private static final Logger log = Logger.getLogger(OIDCRealm.class);	

	/** Challenge for Bearer authorization */
	public static final String BEARER_AUTHENTICATION = "Bearer realm=\"CodeBeamer\"";

	/** User management */
	private UserManager userManager;

	/** User data access */
	private UserDao userDao;
	
	private ProjectManager projectManager;
	
	/** Credentials other than OAuth access tokens are passed on to this realm */
	private Realm delegateRealm;
	
	private CachingRealm OAuthRealm;

	public OIDCRealm() {
		super();
	}
	
	@Override
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		
		// Bearer tokens are checked through a caching realm so a repeated token does not cost a
		// new round trip to the OAuth server.
		OAuthRealm = new CachingRealm(new Realm() {
		
			@Override
			public UserDto authenticate(String userName, String password, boolean updateAccount) throws LoginException {
				UserDto user = null;
				// This inner realm accepts only the fixed bearer pseudo user name and rejects any
				// other.
				if (!StringUtils.equals(userName, "OAuth2.Bearer.access_token")) {
					throw new IllegalArgumentException("Only OAuth2.Bearer.access_token supported");
				}
				if (StringUtils.isBlank(password)) {
					throw new CredentialNotFoundException("No OAuth2.Bearer.access_token provided");
				}
				Authentication ctxtAuth = SecurityContextHolder.getContext().getAuthentication();
				OIDCAuthenticationToken oidcAuth = ctxtAuth instanceof OIDCAuthenticationToken ? (OIDCAuthenticationToken)ctxtAuth : null;
				// Reuses the user info from the current security context only when it holds the
				// very same access token.
				if (oidcAuth != null && oidcAuth.isAuthenticated() && StringUtils.equals(oidcAuth.getAccessTokenValue(), password)) {
					// avoid potential round trip to OAuth server if already authenticated or...
					user = getUser(oidcAuth.getUserInfo());
				} else {
					try {
						Pair<OAuth2AccessToken, UserInfo> authenticated = bearerAuthentication(password);
						user = getUser(authenticated.getValue()); // ...or make round trip to OAuth server if not yet authenticated
					} catch (AuthenticationException ex) {
						// Failures whose message mentions "expired" become
						// CredentialExpiredException so callers can tell them from other
						// credential errors.
						CredentialException cx = StringUtils.contains(ex.getMessage(), "expired") ?
								new CredentialExpiredException(ex.getMessage()) :
									new CredentialException(ex.getMessage());
						cx.initCause(ex);
						throw cx;
					}
				}
				// Only a user built from info with a preferred user name reaches account
				// synchronization.
				if (user != null && user.isAuthenticated()) {
					user = synchronizeAccount(user, updateAccount);
				}
				return user;
			}
			
			@Override
			public UserDto authenticate(HttpServletRequest request) throws LoginException {
				return null;
			}
	
			@Override
			public String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) throws FailedLoginException {
				return null;
			}
		});
		OAuthRealm.setEnabled(true);
		// Successful token checks are cached for 5 minutes, failures for 10 minutes.
		OAuthRealm.setSuccessTTL(5 * 60 * 1000);
		OAuthRealm.setFailureTTL(10 * 60 * 1000);
	}
	
	/**
	 * This realm has no login page.
	 */
	@Override
	public final String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) throws FailedLoginException {
		return null;
	}	

	/**
	 * Authenticate the user with given OAuth access token, or delegate other credentials. 
	 */
	@Override
	public final UserDto authenticate(final String username, final String password, final boolean updateAccount) throws LoginException {
		UserDto user = null;
		
		// Only the fixed pseudo user name selects token authentication; any other name goes to the
		// delegate realm, or yields null without one.
		if (StringUtils.equals(username, "OAuth2.Bearer.access_token")) {
			/*
			 * The running client (for example, Java API client) uses an OAuth2 access token.
			 */
			if (StringUtils.isBlank(password)) {
				throw new CredentialNotFoundException("Missing OAuth access token");
			}
			user = OAuthRealm.authenticate(username, password, updateAccount);
		} else if (delegateRealm != null) {
			user = delegateRealm.authenticate(username, password, updateAccount);
		}
		return user;
	}
	
	@Override
	public final UserDto authenticate(HttpServletRequest request) throws LoginException {
		UserDto user = null;
		String accessToken = getAccessToken(request);
		if (StringUtils.isNotBlank(accessToken)) {
			try {
				// OIDC resources are accessed using an encoded OAuth 2.0 Bearer Token 
				user = OAuthRealm.authenticate("OAuth2.Bearer.access_token", accessToken, true);
			} catch (CredentialException ex) {
				// Rejected tokens answer with a Bearer challenge marked invalid_token and carrying
				// the error text.
				throw (LoginException)new AuthenticationRequiredException(ex.getMessage(), "Bearer realm=\"CodeBeamer\", error=\"invalid_token\", error_description=\"" + ex.getMessage() + "\"").initCause(ex);
			}
		} else if (delegateRealm != null) {
			user = delegateRealm.authenticate(request);
		}
		
		// Null or unauthenticated results, including no token and no delegate, always raise a
		// Bearer challenge rather than returning null.
		if ((user != null) && user.isAuthenticated()) {
			return user;
		} else {
			throw new AuthenticationRequiredException("Oauth2 authentication required", BEARER_AUTHENTICATION);
		}
	}

	/**
	 * Forget the cached access token of the given OIDC authentication and revoke it.
	 * 
	 * @param authentication - Authentication to revoke
	 * 
	 * @return Possibly empty URI, where the user should be redirected, after the login session ends.
	 */
	@Override
	public URI revokeAuthentication(OIDCAuthenticationToken authentication) {
		// Drops the token from the cache so a revoked token is not accepted again during the
		// success TTL.
		if (authentication != null && StringUtils.isNotBlank(authentication.getAccessTokenValue())) {
			OAuthRealm.forget("OAuth2.Bearer.access_token", authentication.getAccessTokenValue());
		}
		return super.revokeAuthentication(authentication);
	}

	/**
	 * Convert the given OIDC user info to CodeBeamer user.
	 * 
	 * @param info - user info the should be converted
	 * 
	 * @return {@link UserDto user data} to access CodeBeamer, or null if the info has no preferred username.
	 */
	protected UserDto getUser(UserInfo info) {
		UserDto user = null;
		if ((info != null) && StringUtils.isNotBlank(info.getPreferredUsername())) {
			user = new UserDto();
			user.setName(info.getPreferredUsername());
			user.setFirstName(info.getGivenName());
			user.setLastName(info.getFamilyName());
			user.setEmail(info.getEmail());
			user.setPhone(info.getPhoneNumber());
			Address address = info.getAddress();
			if (address != null) {
				user.setAddress(address.getStreetAddress());
				user.setZip(address.getPostalCode());
				user.setCity(address.getLocality());
				user.setState(address.getRegion());
				// An address country is preferred; the locale country is used only when this is
				// null.
				user.setCountry(CountryCodes.getCountryCode(address.getCountry()));
			}
			if (StringUtils.isNotBlank(info.getLocale())) {
				Locale locale = Locale.forLanguageTag(info.getLocale());
				if (locale != null) {
					user.setLanguage(locale.getLanguage());
					if (user.getCountry() == null) {
						user.setCountry(locale.getCountry());
					}
				}
			}
			user.setTimeZonePattern(info.getZoneinfo());
			user.setAuthentication(true);
		}
		return user;
	}

	/**
	 * Copy new properties from {@link UserInfo} to existing {@link UserDto} data.
	 * 
	 * @param target - existing {@link UserDto}
	 * @param source - {@link UserDto} from OIDC {@link UserInfo}
	 * 
	 * @return true if target was updated, false otherwise.
	 */
	protected boolean updateProperties(UserDto target, UserDto source) {
		boolean update = false;
		// Only non-blank source values that differ overwrite the target, so blank claims never
		// clear stored data; the same object is never compared with itself.
		if ((target != null) && (source != null) && (source != target)) {
			// check properties from user info response, and update if they don't match and are not empty
			if (StringUtils.isNotBlank(source.getFirstName()) && !StringUtils.equals(source.getFirstName(), target.getFirstName())) {
				target.setFirstName(source.getFirstName());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getLastName()) && !StringUtils.equals(source.getLastName(), target.getLastName())) {
				target.setLastName(source.getLastName());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getEmail()) && !StringUtils.equals(source.getEmail(), target.getEmail())) {
				target.setEmail(source.getEmail());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getPhone()) && !StringUtils.equals(source.getPhone(), target.getPhone())) {
				target.setPhone(source.getPhone());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getAddress()) && !StringUtils.equals(source.getAddress(), target.getAddress())) {
				target.setAddress(source.getAddress());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getZip()) && !StringUtils.equals(source.getZip(), target.getZip())) {
				target.setZip(source.getZip());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getCity()) && !StringUtils.equals(source.getCity(), target.getCity())) {
				target.setCity(source.getCity());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getState()) && !StringUtils.equals(source.getState(), target.getState())) {
				target.setState(source.getState());
				update = true;
			}
			if (StringUtils.isNotBlank(source.getCountry()) && !StringUtils.equals(source.getCountry(), target.getCountry())) {
				target.setCountry(source.getCountry());
				update = true;
			}
		}
		return update;
	}
	
	/**
	 * Synchronize CodeBeamer account with OpenID Connect.
	 *
	 * <p>The account is created, when it doesn't exist yet or updated (only if <b>updateAccount</b> is set),
	 * when it doesn't match the OIDC idendity.
	 * <ul>
	 * <li>The account must always match, using the username
	 * <li>First, last names, email, telephone and address fields are checked and updated on account update.
	 * </ul></p>
	 * 
	 * @param user		- "virtual" user from OIDC
	 * @param updateAccount
	 * 
	 * @return User - logged in user, or null if synchronization failed
	 * 
	 * @throws AccountException if the username is missing or the account is not activated.
	 * 
	 * @see UserInfo 
	 */
	protected UserDto synchronizeAccount(UserDto user, boolean updateAccount) throws AccountException {
		// Reads the name before the null check below, so a null user fails here with
		// NullPointerException.
		if (StringUtils.isBlank(user.getName())) {
			throw new AccountNotFoundException("login.error.username.required");
		}
		
		if ((user != null) && user.isAuthenticated()) {

			// OIDC user must exist in CodeBeamer database
			UserDto existing = userDao.findByName(user.getName());
			// Unknown users are created on first login.
			if (existing == null) {
				user = createAccount(user);
			} else if (!existing.isActivated()) {
				/*
				 * Don't authenticate locked accounts.
				 */
				if (log.isInfoEnabled()) {
					log.info("CodeBamer user <" +user.getName()+ "> is not activated");
				}
				throw new AccountLockedException("login.error.account.disabled");
			} else if (!updateAccount) {
				// Without updateAccount the stored account is returned as is and OIDC data is
				// ignored.
				existing.setAuthentication(true);
				return existing;
			} else {
				/*
				 * Updating existing user only if something has changed
				 */
				user = updateAccount((UserDto)existing.clone(), user);
			}
			if (user != null) {
				user.setAuthentication(true);
			}
		}
		return user;
	}

	/**
	 * Create a new account with given user info data.
	 * 
	 * @param user		- "virtual" user from OIDC
	 * 
	 * @return User - the created user
	 * 
	 * @throws IllegalStateException if the account could not be created.
	 */
	protected UserDto createAccount(UserDto user) {
		/*
		 * Auto-create, if it doesn't exist.
		 */
		user.setActivated(true);
		user.setLastLogin(new Date());
		try {
			// Creation failures are wrapped as IllegalStateException and stop the login.
			userManager.create(null, user, null, null, UserManager.INTERNAL_OPERATION);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		log.info("Account <" + user.getName() + "> created from OAuth2/OpenID Connect");

		/*
		 * Auto-add the user to all default projects
		 */
		projectManager.addUserToDefaultProjects(user);

		// Reloaded by id so callers get the stored state after creation and project membership.
		return userDao.findById(user.getId());
	}

	/**
	 * Updating existing user only if something has changed
	 * 
	 * @return  updated user
	 */
	protected UserDto updateAccount(UserDto user, UserDto data) {
		if (updateProperties(user, data)) {
			user.setLastLogin(new Date());
			try {
				userManager.update(null, user, null, null, UserManager.INTERNAL_OPERATION);
				log.info("Account <"+user+"> updated from OAuth2/OpenID Connect");
			} catch (Exception ex) {
				// A failed update is only logged; login proceeds with the reloaded account.
				log.error("Updating account <" + user + "> after login failed", ex);
			}
		} else if ((user.getLastLogin() == null) || (user.getLastLogin().getTime() < System.currentTimeMillis() - 60000L)) {
			user.setLastLogin(new Date());
			userDao.updateLastLogin(user);
		}
		return userDao.findById(user.getId());
	}
	
	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public ProjectManager getProjectManager() {
		return projectManager;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	/** Realm to delegate to if no OAuth access token is given. */
	public Realm getDelegateRealm() {
		return delegateRealm;
	}

	public void setDelegateRealm(Realm delegateRealm) {
		// Delegating to another OIDCRealm is refused so a token path cannot loop through realms.
		if (delegateRealm instanceof OIDCRealm) {
			throw new IllegalArgumentException("OIDCRealm cannot delegate to another OIDCRealm");
		}
		this.delegateRealm = delegateRealm;
	}

}

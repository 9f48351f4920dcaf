/*
 * Authenticates a caller from an OAuth2/OpenID Connect access token and creates or updates the
 * matching local account. A token comes either from an OIDC authentication already in the Spring
 * security context or from introspecting the token string passed as the password. The identity
 * claims are mapped to a UserDto, which is then checked against the stored account by name: a
 * missing account is created, a deactivated one is refused, and an active one may have its profile
 * refreshed. Logins that are not token-based go to an optional delegate realm.
 */
package com.oblavel.codebeamer.security.openIdConnect;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.security.AuthenticationRequiredException;
import com.oblavel.codebeamer.security.realm.Realm;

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
import org.apache.log4j.Logger;
import org.mitre.openid.connect.model.Address;
import org.mitre.openid.connect.model.OIDCAuthenticationToken;
import org.mitre.openid.connect.model.UserInfo;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * OAuth2 Bearer authentication and account provisioning via OpenID Connect.
 */
public class OIDCRealm extends OIDCAuthenticationFlowManager implements Realm {

    private static final Logger log = Logger.getLogger(OIDCRealm.class);

    /**
     * Challenge value carried by AuthenticationRequiredException. The invalid-token case appends
     * error and error_description parameters to it.
     */
    public static final String BEARER_AUTHENTICATION = "Bearer realm=\"CodeBeamer\"";

    /**
     * Used by createAccount and updateAccount to persist account changes with
     * UserManager.INTERNAL_OPERATION.
     */
    private UserManager userManager;

    /**
     * Used to look accounts up by name and by id, and to write only the last-login time.
     */
    private UserDao userDao;

    private ProjectManager projectManager;

    /**
     * Handles every login that does not carry the access-token username. When it is null, such
     * logins end with a null user or an AuthenticationRequiredException.
     */
    private Realm delegateRealm;

    @Override
    public final String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) throws FailedLoginException {
        // Token logins have no login page to redirect to, so null is returned for every request.
        return null;
    }

    @Override
    public final UserDto authenticate(String username, String password, boolean updateAccount) throws LoginException {
        UserDto user = null;

        if (StringUtils.equals(username, "OAuth2.Bearer.access_token")) {
            Authentication contextAuth = SecurityContextHolder.getContext().getAuthentication();
            OIDCAuthenticationToken authentication = null;

            // An OIDC token already in the security context takes precedence, so the password is
            // introspected only when none is present.
            if (contextAuth instanceof OIDCAuthenticationToken) {
                authentication = (OIDCAuthenticationToken) contextAuth;
            } else if (StringUtils.isNotBlank(password)) {
                try {
                    authentication = introspect(password);
                } catch (AuthenticationException ex) {
                    // The exception message is the only signal checked. A message containing
                    // "expired" becomes CredentialExpiredException, and any other message becomes
                    // a plain CredentialException, with the Spring exception kept as the cause.
                    CredentialException cx = StringUtils.contains(ex.getMessage(), "expired") ? new CredentialExpiredException(ex.getMessage())
                            : new CredentialException(ex.getMessage());

                    cx.initCause(ex);

                    throw cx;
                }
            }

            if (authentication == null) {
                throw new CredentialNotFoundException("Missing OAuth access token");
            }

            // The account is synchronized only when the claims produced an authenticated user. A
            // token without a preferred username makes getUser return null, and that null is
            // returned as is.
            if ((user = getAuthenticatedUser(authentication)) != null && user.isAuthenticated()) {
                user = synchronizeAccount(user, updateAccount);
            }
        }

        else if (delegateRealm != null) {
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
                // Always passes true as updateAccount, so request-based token logins may write
                // profile changes to the stored account.
                user = authenticate("OAuth2.Bearer.access_token", accessToken, true);
            } catch (CredentialException ex) {
                // A rejected token becomes a challenge that names the failure. For example, an
                // "expired" message yields the realm challenge followed by error="invalid_token",
                // error_description="…expired…". The cast is needed because initCause returns
                // Throwable.
                throw (LoginException) new AuthenticationRequiredException(
                        ex.getMessage(),
                        BEARER_AUTHENTICATION + ", error=\"invalid_token\", error_description=\"" + ex.getMessage() + "\"").initCause(ex);
            }
        } else if (delegateRealm != null) {
            user = delegateRealm.authenticate(request);
        }

        if (user != null && user.isAuthenticated()) {
            return user;
        } else {
            throw new AuthenticationRequiredException("Oauth2 authentication required", BEARER_AUTHENTICATION);
        }
    }

    protected UserDto getAuthenticatedUser(OIDCAuthenticationToken authentication) {
        // Claims are read only from a token that reports itself authenticated. Otherwise the
        // result is null and no account work follows.
        return (authentication != null && authentication.isAuthenticated()) ? getUser(authentication.getUserInfo()) : null;
    }

    protected UserDto getUser(UserInfo info) {
        UserDto user = null;
        // The preferred username is the only required claim, since it becomes the account name
        // that synchronizeAccount looks up.
        if (info != null && StringUtils.isNotBlank(info.getPreferredUsername())) {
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
                // The address country claim is converted through CountryCodes before it is stored.
                user.setCountry(CountryCodes.getCountryCode(address.getCountry()));
            }

            // The locale claim fills the language and, only when the address gave no country, the
            // country too. For example, "de-AT" with no address yields language "de" and country
            // "AT".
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

            // Marks the transient DTO as authenticated, which is the condition that authenticate
            // checks before synchronizing.
            user.setAuthentication(true);
        }

        return user;
    }

    /**
     * Copies each of nine profile fields from source to target only when the source value is
     * non-blank and differs from the target value. It returns true if any field changed. Blank
     * claims therefore never erase stored data, and name, language and time zone are not copied.
     * Null arguments or one object passed twice give false.
     */
    protected boolean updateProperties(UserDto target, UserDto source) {
        boolean update = false;

        if (target != null && source != null && source != target) {
            if (StringUtils.isNotBlank(source.getFirstName()) &&
                    !StringUtils.equals(source.getFirstName(), target.getFirstName())) {
                target.setFirstName(source.getFirstName());
                update = true;
            }
            if (StringUtils.isNotBlank(source.getLastName()) &&
                    !StringUtils.equals(source.getLastName(), target.getLastName())) {
                target.setLastName(source.getLastName());
                update = true;
            }

            if (StringUtils.isNotBlank(source.getEmail()) &&
                    !StringUtils.equals(source.getEmail(), target.getEmail())) {
                target.setEmail(source.getEmail());
                update = true;
            }
            if (StringUtils.isNotBlank(source.getPhone()) &&
                    !StringUtils.equals(source.getPhone(), target.getPhone())) {
                target.setPhone(source.getPhone());
                update = true;
            }

            if (StringUtils.isNotBlank(source.getAddress()) &&
                    !StringUtils.equals(source.getAddress(), target.getAddress())) {
                target.setAddress(source.getAddress());
                update = true;
            }
            if (StringUtils.isNotBlank(source.getZip()) &&
                    !StringUtils.equals(source.getZip(), target.getZip())) {
                target.setZip(source.getZip());
                update = true;
            }
            if (StringUtils.isNotBlank(source.getCity()) &&
                    !StringUtils.equals(source.getCity(), target.getCity())) {
                target.setCity(source.getCity());
                update = true;
            }
            if (StringUtils.isNotBlank(source.getState()) &&
                    !StringUtils.equals(source.getState(), target.getState())) {
                target.setState(source.getState());
                update = true;
            }
            if (StringUtils.isNotBlank(source.getCountry()) &&
                    !StringUtils.equals(source.getCountry(), target.getCountry())) {
                target.setCountry(source.getCountry());
                update = true;
            }
        }

        return update;
    }

    protected UserDto synchronizeAccount(UserDto user, boolean updateAccount) throws AccountException {
        // Fails with the message key login.error.username.required before any lookup, so no
        // account is created or found under a blank name.
        if (StringUtils.isBlank(user.getName())) {
            throw new AccountNotFoundException("login.error.username.required");
        }

        if (user != null && user.isAuthenticated()) {
            // Accounts are matched only by login name, which is the preferred-username claim.
            UserDto existing = userDao.findByName(user.getName());

            if (existing == null) {
                user = createAccount(user);
            } else {
                if (!existing.isActivated()) {
                    if (log.isInfoEnabled()) {
                        log.info("CodeBamer user <" + user.getName() + "> is not activated");
                    }

                    throw new AccountLockedException("login.error.account.disabled");
                } else if (!updateAccount) {
                    existing.setAuthentication(true);
                    return existing;
                } else {
                    // The claims are merged into existing.clone() rather than into the record
                    // returned by the DAO.
                    user = updateAccount((UserDto) existing.clone(), user);
                }
            }

            if (user != null) {
                user.setAuthentication(true);
            }
        }

        return user;
    }

    protected UserDto createAccount(UserDto user) {
        // A new account is activated at once and stamped with the current login time before it is
        // persisted.
        user.setActivated(true);
        user.setLastLogin(new Date());

        try{
            userManager.create(null, user, null, null, UserManager.INTERNAL_OPERATION);
        } catch (Exception ex) {
            // Any creation failure is rethrown unchecked, so it escapes the LoginException
            // contract of authenticate.
            throw new IllegalStateException(ex);
        }

        log.info("Account <" + user.getName() + "> created from OAuth2/OpenID Connect");

        projectManager.addUserToDefaultProjects(user);

        // Returns the account re-read by the id that the DTO carries after creation, not the DTO
        // that was passed in.
        return userDao.findById(user.getId());
    }

    protected UserDto updateAccount(UserDto user, UserDto data) {
        // Claim changes trigger a full update, and a failure there is only logged, so login still
        // succeeds with whatever is stored. With no changes, only the last-login time is written,
        // and only when it is null or older than 60000 ms. For example, a login 45 s after the
        // last one writes nothing, while one 90 s after writes the new time.
        if (updateProperties(user, data)) {
            user.setLastLogin(new Date());

            try{
                userManager.update(null, user, null, null, UserManager.INTERNAL_OPERATION);

                log.info("Account <" + user + "> updated from OAuth2/OpenID Connect");
            } catch (Exception ex) {
                log.error("Updating account <" + user + "> after login failed", ex);
            }
        } else if (user.getLastLogin() == null || user.getLastLogin().getTime() < System.currentTimeMillis() - 60000L) {
            user.setLastLogin(new Date());

            userDao.updateLastLogin(user);
        }

        // The stored record is re-read in both branches, so the caller gets the persisted state
        // rather than the merged DTO.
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

    public Realm getDelegateRealm() {
        return delegateRealm;
    }

    public void setDelegateRealm(Realm delegateRealm) {
        // Only a direct OIDCRealm instance is rejected as a delegate. Any other Realm, or null, is
        // accepted.
        if (delegateRealm instanceof OIDCRealm) {
            throw new IllegalArgumentException("OIDCRealm cannot delegate to another OIDCRealm");
        }

        this.delegateRealm = delegateRealm;
    }

}

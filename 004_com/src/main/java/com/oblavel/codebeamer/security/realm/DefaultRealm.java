package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Default implementation of the Realm interface. Works with the User objects stored in the
 * persistent storage, and authenticates users by the login name and their password.
 */
public class DefaultRealm implements Realm, UserDetailsService
{
    private static final Logger log = Logger.getLogger(DefaultRealm.class);
    /**
     * One shared Crypter serves every instance; it decrypts passwords kept in unused1.
     */
    private static final Crypter crypter = Crypter.getInstance();
    private static final List<? extends GrantedAuthority> defaultAuthority = Collections.singletonList(new SimpleGrantedAuthority("codeBeamer"));

    protected UserDao userDao;
    protected RoleDao roleDao;

    public DefaultRealm() {}

    /**
     * The COPY constructor. Creates an uninitialized DefaultRealm as the extending classes' super(),
     * but with only the user DAO copied from another DefaultRealm.
     * @param realm an other realm (can be null, which won't copy anything)
     */
    public DefaultRealm(DefaultRealm realm)
    {
        if (realm != null) {
            userDao = realm.userDao;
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

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException
    {
        UserDto user = userDao.findByName(username);
        if (user == null) {
            throw new UsernameNotFoundException("User '" + username + "' not found");
        }
        if (user.isActivated() == false) {
            throw new UsernameNotFoundException("User '" + username + "' is disabled");
        }

        String pwcl = user.getPassword();
        // A blank password field falls back to the encrypted value in unused1, if there is one.
        if (StringUtils.isBlank(pwcl) && StringUtils.isNotBlank(user.getUnused1())) {
            // Use the encrypted password stored in unused1 instead:
            pwcl = crypter.decrypt(user.getUnused1(), Config.getCryptographyKey());
        }
        // A blank password after decryption makes the user unusable, so empty-password logins are
        // never possible.
        if (StringUtils.isBlank(pwcl)) { // We simply do not allow empty passwords
            throw new UsernameNotFoundException("User '" + username + "' is unusable");
        }

        // TODO: Authorities from roles?
        List<? extends GrantedAuthority>  authorities = defaultAuthority;
        // Every user gets only the single "codeBeamer" authority; the three true flags mean not
        // expired, not locked and credentials not expired.
        return new User(username, pwcl, user.isActivated(), true, true, true, authorities);
    }

    @Override
    public final UserDto authenticate(String username, String password)
    {
        username = StringUtils.trimToNull(username);
        if (username == null) {
            log.warn("Cannot authenticate empty principal");
            return null;
        }

        UserDto user = doAuthenticate(username, password);
        if (user != null) {
            // Reload the user by id
            UserDto u = userDao.findById(user.getId());
            if (u != null) {
                userDao.updateLastLogin(u);

                // Mark the reloaded user as authenticated
                u.setAuthentication(true);
                user = u;
            }
            else {
                // When the reload finds nothing, the unreloaded user is still returned, and it is
                // not marked as authenticated.
                log.error("Assertion error (ISSUE:29641), there should be an user found by id or name" +
                    " for name <" + username + "> principal:" + user);
            }
        }
        return user;
    }

    /**
     * Authenticates user by the (clean) password.
     * @param username the username of the user
     * @param password the (clean) password, which is usually a password from a login web page
     * @return the user if authenticated, otherwise null
     */
    protected UserDto doAuthenticate(String username, String password)
    {
        UserDto user = userDao.authenticate(username, password);

        if (user == null) {
            String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(password).length());
            log.warn("User <" + username + "> not authenticated password <" + loggedPassword + ">");
        }
        else {
            log.info("User <" + username + "> successfully authenticated");
        }
        return user;
    }

    @Override
    public UserDto authenticate(HttpServletRequest request) {
        // This realm supports only username and password authentication.
        throw new UnsupportedOperationException("DefaultRealm.authenticate(HttpServletRequest)");
    }
}

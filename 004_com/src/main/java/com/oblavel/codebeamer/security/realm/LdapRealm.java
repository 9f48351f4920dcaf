package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of Realm using LDAP directories.
 */
public class LdapRealm extends DefaultRealm implements LicenseAware
{
    private static final Logger log = Logger.getLogger(LdapRealm.class);

    // Fallback to database when the user is not found in LDAP
    private boolean enabled = false;
    private boolean fallback = true;

    private String userPattern;
    private String userSearch;
    private String userBase;
    private boolean userSubtree;

    private String[] userPatternArray;
    private MessageFormat[] userDNFormatArray;
    private MessageFormat userSearchFormat;

    private LdapDao ldapDao;
    private LicenseCode licenseCode;

    public LdapRealm() {}

    /**
     * The COPY constructor. Creates an uninitialized LdapRealm as the extending classes' super(),
     * but with only values copied from another LdapRealm.
     * @param realm an other realm (can be null, which won't copy anything)
     */
    public LdapRealm(LdapRealm realm)
    {
        super(realm);
        if (realm != null) {
            // isEnabled() also applies the license check, so the copy stores the effective state
            // and not the raw flag.
            enabled = realm.isEnabled();
            fallback = realm.isFallback();
            ldapDao = realm.getLdapDao();
            licenseCode = realm.getLicenseCode();
            userPattern = realm.getUserPattern();
            userSearch = realm.getUserSearch();
            userBase = realm.getUserBase();
            userSubtree = realm.isUserSubtree();
            // The parsed formats are shared, not copied, with the source realm.
            userPatternArray = realm.userPatternArray;
            userDNFormatArray = realm.userDNFormatArray;
            userSearchFormat = realm.userSearchFormat;
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        // Throws a NullPointerException if no LicenseCode was set, so setLicenseCode must be
        // called before use.
        return enabled && licenseCode.isEnabled("LDAP");
    }

    public void setFallback(boolean fallback)
    {
        this.fallback = fallback;
    }

    public boolean isFallback()
    {
        return fallback;
    }

    /**
     * Returns the pattern for constructing a DN to LDAP Authentication.
     * @return DN pattern
     */
    public String getUserPattern()
    {
        return userPattern;
    }

    /**
     * Sets the pattern for constructing a DN to LDAP Authentication.
     * The pattern is used for authentication by binding to the server.
     * The path format is based on the java.text.MessageFormat class,
     * with username as the only parameter. Authentication by LDAP
     * requires either this pattern or userSearch property to be set.
     *
     * Example: uid={0},cn=users,dc=example,dc=com
     *
     * @param pattern DN pattern
     */
    public void setUserPattern(String pattern) {
        this.userPattern = pattern;

        // Check for a User Pattern String
        if ((userPattern = StringUtils.trimToNull(pattern)) != null) {
            this.userPatternArray = parseUserPatternString(userPattern);
            int len = userPatternArray.length;
            userDNFormatArray = new MessageFormat[len];
            // One MessageFormat per alternative pattern; they are tried in this order during
            // authentication.
            for (int i = 0; i < len; i++)
                userDNFormatArray[i] = new MessageFormat(userPatternArray[i]);
        }
        else {
            this.userPatternArray = null;
            this.userDNFormatArray = null;
        }
    }

    /**
     * Returns the search filter for checking on if a user is permitted
     * to be authenticated in LDAP. This is not the password of the user!
     *
     * @return search filter. This may return null, if it doesn't exists.
     */
    public String getUserSearch() {
        return userSearch;
    }

    /**
     * Sets the search filter used for searching a user in an LDAP server.
     * The format is based on java.text.MessageFormat, using a single parameter
     * '{0}' representing the username.
     *
     * Example: (uid={0}) (note that ( and ) as well as * are special
     *                             characters in the LDAP protocol)
     *
     * @param filter search filter, or null to clear it
     */
    public void setUserSearch(String filter) {
        this.userSearch = filter;
        // Create MessageFormat object
        if ((userSearch = StringUtils.trimToNull(filter)) != null) {
            userSearchFormat = new MessageFormat(userSearch);
        }
        else {
            userSearchFormat = null;
        }
    }

    /**
     * Returns the base DN to use for LDAP search
     * @return LDAP Base DN
     */
    public String getUserBase() {
        return userBase;
    }

    /**
     * Sets the base DN to use for LDAP search (BaseDN)
     * @param userBase LDAP Base DN
     */
    public void setUserBase(String userBase) {
        this.userBase = StringUtils.trimToNull(userBase);
    }

    /**
     * Returns if LDAP search scope is subtree or one level
     * @return true if subtree, false if one level
     */
    public boolean isUserSubtree() {
        return userSubtree;
    }

    /**
     * Set if LDAP search scope is subtree or one level
     * @param userSubtree if true then the search scope is set to subtree
     */
    public void setUserSubtree(boolean userSubtree) {
        this.userSubtree = userSubtree;
    }

    /**
     * Splits the pattern string into the patterns enclosed in parentheses.
     *
     * A sample pattern string is:
     * "(cn={0},ou=people,o=example)(cn={0},ou=People,o=example)", which
     * would return 2 patterns. A string without parentheses is returned as the only pattern.
     *
     * @param userPatternString
     *            string containing the pattern string
     * @return the patterns in the pattern string, or null if the string is null
     */
    protected String[] parseUserPatternString(String userPatternString) {

        int startingPoint = 0;
        if (userPatternString != null) {

            int startParenLoc = userPatternString.indexOf('(');
            if (startParenLoc == -1) {
                // no parens here; return whole thing

                return new String[] { userPatternString };
            }
            List<String> pathList = new ArrayList<String>();

            // weed out escaped '(' characters for later
            while (startParenLoc > -1) {
                int endParenLoc = 0;

                // Skips "(|" groups and escaped "\(" so that only the real pattern parentheses
                // start a part.
                while (userPatternString.charAt(startParenLoc + 1) == '|' || // this
                        // deals
                        // with
                        // (|(x)(y))
                        // patterns:
                        (startParenLoc != 0 && userPatternString
                                .charAt(startParenLoc - 1) == '\\')) {

                    startParenLoc = userPatternString.indexOf("(",
                            startParenLoc + 1);
                }
                endParenLoc = userPatternString.indexOf(")", startParenLoc + 1);
                // Skips escaped "\)" so a pattern may contain literal parentheses.
                while (userPatternString.charAt(endParenLoc - 1) == '\\') {
                    // this is an escaped ')' character

                    endParenLoc = userPatternString.indexOf(")",
                            (endParenLoc + 1));
                }
                // An unbalanced "(" makes endParenLoc -1, and then charAt or substring throws.
                String nextPathPart = userPatternString.substring(
                        startParenLoc + 1, endParenLoc);
                pathList.add(nextPathPart);
                startingPoint = endParenLoc + 1;

                startParenLoc = userPatternString.indexOf('(', startingPoint);
            }

            return pathList.toArray(new String[pathList.size()]);
        }
        return null;
    }

    @Override
    protected final UserDto doAuthenticate(String username, String password)
    {
        UserDto user = null;
        if (isEnabled()) {
            long time1 = System.currentTimeMillis();
            user = ldapAuthenticate(username, password);
            if (user != null) {
                if (user.isAuthenticated()) {
                    if (log.isInfoEnabled()) {
                        log.info("User <" + username + "> successfully authenticated"
                                + ", elapsed: " + (System.currentTimeMillis() - time1) + " ms.");
                    }
                }
                else {
                    if (log.isInfoEnabled()) {
                        String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(password).length());
                        log.warn("User <" + username + "> with password <" + loggedPassword + "> not authenticated"
                                + ", elapsed: " + (System.currentTimeMillis() - time1) + " ms.");
                    }
                    // An LDAP entry that is found but not authenticated counts as a failure and
                    // never falls back to the database.
                    user = null;
                }
            }
            else {
                if (log.isInfoEnabled()) {
                    log.info("User <" + username + "> not found, elapsed: " + (System.currentTimeMillis() - time1) + " ms.");
                }
                // Only a user missing from LDAP may fall back to the database password, when
                // fallback is on.
                if (isFallback()) {
                    user = super.doAuthenticate(username, password);
                }
            }
        }
        else {
            user = super.doAuthenticate(username, password);
        }
        return user;
    }


    /**
     * Delegates LDAP authentication to the configured LdapDao.
     * @param username the username of the user
     * @param password the password supplied by the user
     * @return the user if found, otherwise null
     */
    public UserDto ldapAuthenticate(String username, String password)
    {
        UserDto user = null;
        String dn;

        // Form the dn from the user alias
        // Set up the MessageFormat
        Object[] args = new Object[] { username != null ? Rdn.escapeValue(username) : null };

        log.debug("Starting authentication");

        // Had a Pattern (preferred)
        if (userDNFormatArray != null) {
            for (MessageFormat dnFormat : userDNFormatArray) {
                if (dnFormat != null) {
                    dn = dnFormat.format(args);
                    // The first pattern that binds successfully wins.
                    if ((user = ldapDao.authenticate(dn, password)) != null) {
                        break;
                    }
                }
            }
        }
        // Had a search format
        else if (userSearchFormat != null) {
            // Filter values need their own escaping per RFC 4515, which is different from DN
            // escaping.
            String filter = userSearchFormat.format(new Object[] { escapeFilterValue(username) });
            user = ldapDao.authenticate(getUserBase(), isUserSubtree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE, filter, password);
        }
        return user;
    }

    /** Escapes the special characters of a value put into an LDAP search filter. */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                // The backslash has to be escaped as well, otherwise input such as "\2a" would be
                // read as an escape sequence.
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public LdapDao getLdapDao() {
        return ldapDao;
    }

    public void setLdapDao(LdapDao ldapDao) {
        this.ldapDao = ldapDao;
    }

    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }
}

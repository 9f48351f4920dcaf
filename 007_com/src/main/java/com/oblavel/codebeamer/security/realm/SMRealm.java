/*
 * Authenticates web requests from SM headers and links each one to a local user account. On the
 * first request, an XML mapping is parsed once, with Digester callbacks into addProperty, into a
 * map from property names to header names, defaults and sync flags. authenticateAndStatus then
 * reads eauthid, name and the other attributes through that map. It finds an account by eauthid,
 * then by login name, then by first and last name, and either creates an account or updates the
 * one it found. Finally it reloads the account and accepts it only if it is activated. loadMapping
 * must run before any getAttribute call; until the map loads, every attribute reads as null.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.SecurityFilterConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AccountException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.digester.Digester;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Realm whose user lookup depends on request headers and on a mapping held in instance fields, so
 * one instance serves every request once the mapping is loaded.
 */
public class SMRealm extends DefaultRealm {

    private static final Logger log = Logger.getLogger(SMRealm.class);

    /**
     * Status of the user account in SM.
     */
    public static enum Status {
        created, // user account created
        pending; // existing account matched without eauthid
    }

    /**
     * Filled by addProperty while Digester parses the mapping file, in document order;
     * readProperties then turns it into the properties map.
     */
    private List<SMProperty> propertiesList = null;
    /**
     * Keyed by property name such as "eauthid" or "mail". It stays null while loading fails, so
     * loadMapping tries again on each request.
     */
    private Map<String, SMProperty> properties = null;
    /**
     * Collaborators injected through the setters below and used only when an account is created or
     * updated.
     */
    private UserManager userManager;
    private ProjectManager projectManager;
    private Indexer indexer;

    /**
     * Supplies smLoginUrl for getLoginPageUrl.
     */
    @Autowired
    private SecurityFilterConfig securityFilterConfig;

    /**
     * Resolved against the deployed web application with getRealPath, not against the classpath.
     */
    private static final String CONFIG_SMMAPPING_XML = "/config/smmapping.xml";

    /**
     * Authenticates the user from the Siteminder headers of the request.
     */
    @Override
    public UserDto authenticate(HttpServletRequest request) throws LoginException {
        // Drops the account status and keeps only the user.
        return authenticateAndStatus(request).getLeft();
    }

    /**
     * Reads the configuration /config/smmapping.xml maps SM properties to attribute names used in codeBeamer.
     *
     * @param request
     */
    private void loadMapping(HttpServletRequest request) {
        if (properties == null) {
            // The servlet context is reached through the session, so this call creates a session
            // if the request has none.
            String mappingFile = request.getSession().getServletContext().getRealPath(CONFIG_SMMAPPING_XML);
            try {
                properties = readProperties(mappingFile);
                if (log.isDebugEnabled()) {
                    log.debug("Properties loaded:" + properties);
                }
            } catch (Exception ex) {
                // The failure is only logged, so the realm goes on with no mapping; every
                // attribute is then null and authentication fails with
                // login.error.username.required.
                log.warn("Can not find/load Siteminder configuration file " + CONFIG_SMMAPPING_XML, ex);
            }
        }

    }

    /**
     * This is used by the authentication via Siteminder. If the eauthid is found in the codeBeamer DB, then the corresponding account
     * is returned. If the eauthid is NOT found in the codeBeamer DB, then there is found an account matching to the names, this
     * account's eauthid is updated, i.e. only the first time there is a SM login for an account. If the eauthid is NOT found in the
     * codeBeamer DB, but names cannot locate an account, then a new account is created.
     *
     * @param request
     * @return a pair of the authenticated user and status of the account.
     * @throws LoginException
     */
    public Pair<UserDto, Status> authenticateAndStatus(HttpServletRequest request) throws LoginException {

        // Header keys are lower case, so the header names in the mapping file must also be lower
        // case to be matched by getAttribute.
        Map<String, String> headers = getHeaders(request);

        // Has to run before the first getAttribute call below, which reads the loaded map.
        loadMapping(request);

        // "eauthid" is the unique ID from SM. This must be used for identifying the user.
        String eauthid = getAttribute(headers, "eauthid", true);
        // Reads with admin=true so eauthid is returned even when its property is not marked for
        // sync.
        if (StringUtils.isBlank(eauthid)) {
            log.warn("eauthid is empty");
            throw new AccountNotFoundException("login.error.username.required");
        }

        // "name" from SM is used in codeBeamer as login name when needed.
        String username = UserDaoImpl.sanitizeUserName(StringUtils.defaultIfBlank(getAttribute(headers, "name", true), eauthid));
        // The name falls back to eauthid when its header is blank. For example, name "" and
        // eauthid "x1" give username "x1", which is then sanitized. The blank check runs after
        // sanitizing, because sanitizing could leave nothing.
        if (StringUtils.isBlank(username)) {
            log.error("name is not set in header.");
            throw new AccountNotFoundException("login.error.username.required");
        }

        // status of the account: pending or created
        Status status = (Status) null;

        // try to get user from DB via eauthid
        UserDto user = userDao.findByEauthid(eauthid);

        // Lookup order: eauthid first, then login name, then first and last name. Status stays
        // null only when eauthid matched directly.
        if (user == null) {
            // User account with eauthid not found in database
            // Check for username, and in case this same user name is found,
            // i.e. the account has not set eauthid yet,
            // then set eauthid after initial login with Siteminder.
            // If same display name is found, but eauthid is set for this user, then exception.
            log.info("No user found for eauthid: <" + eauthid + ">");

            // Set before the fallback lookups; if no account is found at all, the creation branch
            // overwrites it with created.
            status = Status.pending;
            // An account with the same login name is adopted only if it has no eauthid yet;
            // otherwise the mismatch below rejects the login.
            if ((user = userDao.findByName(username)) == null) {
                // Again, no user found
                // use distinctive attributes to find/create user account for siteminder
                String first_name = getAttribute(headers, "firstName", true);
                String last_name = getAttribute(headers, "lastName", true);
                // Returns null when the names match nothing or match an account already bound to
                // another eauthid, which leads to creating a new account.
                user = findUserWithoutEauthid(first_name, last_name);
            } else if (user.getEauthid() != null) {
                log.error("User " + user + " has same name, but different eauthid: <" + user.getEauthid() + "> versus <" + eauthid + ">");
                throw new AccountException("login.error.eauthid.mismatch");
            }
        }

        if (user == null) {
            // No user found at all

            user = setAttributes(new UserDto(), headers, true);
            user.setName(username);
            user.setEauthid(eauthid);
            user.setActivated(true);
            user.setLastLogin(new Date());

            try {
                // A failure here is wrapped in IllegalStateException, not LoginException, so
                // callers that only catch LoginException will not handle it.
                userManager.create(null, user, null, null, UserManager.INTERNAL_OPERATION);
            } catch (Exception ex) {
                log.warn("Failed to create " + user, ex);
                throw new IllegalStateException(ex);
            }

            // Only newly created accounts are added to the default projects; existing accounts
            // keep their project membership.
            projectManager.addUserToDefaultProjects(user);

            status = Status.created;
        } else {
            // Reached for accounts found by eauthid (status null) or by name (status pending).
            // setAttributes works on a clone with syncAll=false, so only properties marked for
            // sync are overwritten.
            log.info("User " + user + " is assigned to eauthid: <" + eauthid + ">, activated: " + user.isActivated());
            // Update existing user account, i.e. account was created with eauthid as login name or user name changed in SM
            user = setAttributes((UserDto) user.clone(), headers, false);
            // The login name follows SM on every login, so a rename in SM renames the account.
            // Setting eauthid here binds accounts that were found by name.
            user.setName(username);
            user.setEauthid(eauthid);

            // Disabled accounts are still updated and bound to the eauthid, but their last login
            // is not touched; they are refused further down.
            if (user.isActivated()) {
                user.setLastLogin(new Date());
            }

            userDao.update(user);

            // Reindexes artifacts of the user class after each update so search results show the
            // changed attributes.
            indexer.indexArtifacts(user.getClass());
        }

        // If user comes here, user has been updated successfully
        user = userDao.findById(user.getId());
        // Reloads by id so the returned user and the activation check reflect the stored state
        // rather than the in-memory copy.
        if (user != null) {
            if (user.isActivated()) {
                user.setAuthentication(true);
                // The status is null here when the account was found directly by eauthid.
                return Pair.of(user, status);
            } else {
                throw new AccountException("login.error.account.disabled");
            }
        } else {
            throw new AccountNotFoundException("login.error.username.invalid");
        }
    }

    /**
     * Collects the request headers with lower case names.
     *
     * @param request
     * @return the headers mapped by lower case name
     */
    private Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<String, String>();
        for (Enumeration<?> en = request.getHeaderNames(); en.hasMoreElements();) {
            String hdr = (String) en.nextElement();
            String value = request.getHeader(hdr);
            // Lower-casing makes lookups case-insensitive. Header names that differ only in case
            // collapse into one entry, and the last one read wins.
            String hdrInLowerCase = hdr.toLowerCase();
            if (log.isDebugEnabled()) {
                log.debug("Header <" + hdrInLowerCase + "> <" + value + ">");
            }
            // getHeader gives only the first value of a header that has several.
            headers.put(hdrInLowerCase, value);
        }
        return headers;
    }

    /**
     * Finds the most recent user account by first and last name, or by last name only.
     *
     * @param first_name
     * @param last_name
     * @return the found user or null
     */
    private UserDto findUserWithoutEauthid(String first_name, String last_name) {
        // Second step in finding user account: multiple names together with last name. Last name can denote different users.
        UserDto user = userDao.findMostRecentUserByFirstNameAndLastName(first_name, last_name);
        // Only tried when the first-and-last-name search finds nothing; an account matched by both
        // names but already bound is not replaced by a last-name match.
        if (user == null) {
            // try to find by last name only. Last resort, but ambiguities possible. Return most recent user account.
            user = userDao.findMostRecentUserByLastName(last_name);
        }
        // An account bound to another eauthid is never reused. Returning null makes the caller
        // create a new account.
        if (user != null && user.getEauthid() != null) {
            log.info("User " + user + " found by names is already assigned to eauthid: <" + user.getEauthid() + ">");
            return null;
        }
        return user;
    }

    /**
     * Returns an attribute by property name
     *
     * @param headers
     * @param propName
     * @param admin
     *            if true, the attribute is returned even if the property is not marked for sync.
     * @return the header value, the property's default, or null if the property is not mapped
     */
    protected String getAttribute(Map<String, String> headers, String propName, boolean admin) {
        SMProperty prop = getProperty(propName);
        // With admin=false, properties that are not marked for sync read as null, so setAttributes
        // leaves those fields unchanged.
        if (prop != null && (admin || prop.isSync())) {
            // prop.getValue() is the header name. A blank header trims to null and is replaced by
            // the property's default. For example, mail mapped to "mail" with header "  " and
            // default "n/a" gives "n/a"; with no default it gives null.
            return StringUtils.defaultString(StringUtils.trimToNull(headers.get(prop.getValue())), prop.getDefault());
        } else {
            return null;
        }
    }

    /**
     * Set user fields retrieved from the mapped headers
     *
     * @param user
     *            the user.
     * @param headers
     *            from SM
     * @param syncAll
     *            if true, all mapped properties are set, not only those marked for sync.
     * @return the user
     */
    protected UserDto setAttributes(UserDto user, Map<String, String> headers, boolean syncAll) {

        // Only non-blank values are written, so a missing or empty header never clears a field
        // that is already stored.
        String mail = getAttribute(headers, "mail", syncAll);
        if (StringUtils.isNotBlank(mail))
            user.setEmail(mail);

        String company = getAttribute(headers, "company", syncAll);
        if (StringUtils.isNotBlank(company))
            user.setCompany(company);

        String telephoneNumber = getAttribute(headers, "telephoneNumber", syncAll);
        if (StringUtils.isNotBlank(telephoneNumber))
            user.setPhone(telephoneNumber);

        String country = getAttribute(headers, "country", syncAll);
        if (StringUtils.isNotBlank(country))
            user.setCountry(country);

        String city = getAttribute(headers, "city", syncAll);
        if (StringUtils.isNotBlank(city))
            user.setCity(city);

        String postalCode = getAttribute(headers, "postalCode", syncAll);
        if (StringUtils.isNotBlank(postalCode))
            user.setZip(postalCode);

        String first_name = getAttribute(headers, "firstName", syncAll);
        if (StringUtils.isNotBlank(first_name))
            user.setFirstName(first_name);

        String last_name = getAttribute(headers, "lastName", syncAll);
        if (StringUtils.isNotBlank(last_name))
            user.setLastName(last_name);

        String title = getAttribute(headers, "title", syncAll);
        if (StringUtils.isNotBlank(title))
            user.setTitle(title);

        // The mapped "address" property fills the user's address field.
        String street = getAttribute(headers, "address", syncAll);
        if (StringUtils.isNotBlank(street))
            user.setAddress(street);

        String state = getAttribute(headers, "state", syncAll);
        if (StringUtils.isNotBlank(state))
            user.setState(state);

        return user;
    }

    /**
     * Returns the mapped property of the given name, or null if none is loaded.
     *
     * @param propName
     */
    protected SMProperty getProperty(String propName) {
        // Null for every name until the mapping has been loaded.
        return properties == null ? null : properties.get(propName);
    }

    /**
     * Reads the property mapping from the specified XML file.
     *
     * @param filename
     *            the mapping file
     * @return the properties mapped by name
     * @throws IOException
     *
     * @throws SAXException
     */
    @SuppressWarnings("rawtypes")
    protected Map<String, SMProperty> readProperties(String filename) throws IOException, SAXException {
        File file = new File(filename);
        log.info("Reading properties from <" + file.getAbsolutePath() + ">");
        // FileReader decodes with the platform default charset, not the encoding declared in the
        // XML.
        Reader reader = new BufferedReader(new FileReader(file));
        try {
            Digester d = null;
            try {
                d = new Digester();
                d.clear();
                addQueryRules(d);
                // Pushing the realm makes it the root object, so the addSetNext rule calls
                // addProperty on this instance for each parsed property.
                d.push(this);
                d.setValidating(false);
                d.parse(reader);
                Map<String, SMProperty> props = new HashMap<String, SMProperty>();
                for (SMProperty prop : propertiesList) {
                    String propName = prop.getName();
                    if (log.isDebugEnabled()) {
                        log.debug("Property <" + propName + "> value: <" + prop.getValue() + "> sync: " + prop.isSync());
                    }
                    // Entries without a name are skipped. For duplicate names, the later entry
                    // replaces the earlier one.
                    if (propName != null) {
                        props.put(propName, prop);
                    }
                }
                return props;
            } catch (SAXParseException ex) {
                log.fatal("parsing error at line: " + ex.getLineNumber() + " col: " + ex.getColumnNumber(), ex);
                // Rethrown after logging the position, so loadMapping logs it again and leaves the
                // mapping unloaded.
                throw ex;
            }
        } finally {
            // Closed whether parsing succeeds or fails.
            reader.close();
        }
    }

    /**
     * Add rules for addition propertyList item as well as for SMProperty object creation out of each entry. Note: rules have to be in
     * that precise order for the propertiesList list to be in the same order than the <property> list. If it was not the case,
     * some property that has to be sync could be ignored, as its default value (sync=false) will be taken by the object created when
     * sync info will be set.
     */
    protected void addQueryRules(Digester d) {
        final String PROPERTIES_RULE_PREFIX = "map/properties";
        final String PROPERTY_RULE_PREFIX = "map/properties/property";

        // Copies the attributes of the root map element onto the realm at the top of the stack.
        d.addSetProperties("map");

        // Creates one SMProperty per property element and passes it to addProperty when the
        // element ends.
        d.addObjectCreate(PROPERTY_RULE_PREFIX, SMProperty.class);
        d.addSetNext(PROPERTY_RULE_PREFIX, "addProperty");

        // Copies each attribute of the property element onto the matching SMProperty setter.
        d.addSetProperties(PROPERTY_RULE_PREFIX);

        // Calls setSync with the sync attribute converted to a boolean primitive.
        d.addCallMethod(PROPERTY_RULE_PREFIX, "setSync", 1, new Class[] { Boolean.TYPE });
        d.addCallParam(PROPERTY_RULE_PREFIX, 0, "sync");
    }

    /**
     * Add a Property Object built from parser.
     */
    public void addProperty(SMProperty prop) {
        // The list is created on the first call, so it stays null if the file has no property
        // elements.
        if (propertiesList == null) {
            propertiesList = new ArrayList<SMProperty>();
        }
        propertiesList.add(prop);
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setIndexer(Indexer indexer) {
        this.indexer = indexer;
    }

    /**
     * Returns the URL of the login site.
     * <p>
     * This implementation returns the configured Siteminder login URL, with the intercepted URL as <code>targetURL</code> parameter if given.
     *
     * @return URL of the login site.
     */
    @Override
    public String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) {
        // The base URL comes from the injected filter configuration.
        String path = securityFilterConfig.smLoginUrl;
        if (interceptedUrl != null) {
            try {
                // The intercepted URL is form-encoded so it survives as one parameter. For
                // example, "/a b?x=1" becomes "%2Fa+b%3Fx%3D1".
                path += "?targetURL=" + URLEncoder.encode(interceptedUrl, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always supported by the Java platform, so this branch cannot be reached
                // in practice.
                throw new IllegalStateException(ex);
            }
        }

        return path;
    }

}

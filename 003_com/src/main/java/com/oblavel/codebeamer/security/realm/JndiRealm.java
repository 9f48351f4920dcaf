/*
 * Authenticates users for a Tomcat container against an LDAP directory through the inherited
 * JNDIRealm, and against the application's user database either as the only source or as a
 * fallback when the directory rejects a login. A successful directory login reads the user's entry
 * through the configurable attribute-name fields and creates or updates the matching local
 * UserDto, so the local record follows the directory. Directory handling runs only when setJndi
 * switched it on and the license enables the LDAP feature; start and stop reach the container
 * realm only in that case. The DAO, managers, license code and crypter come in through setters and
 * must be set before authenticate runs. findUsers searches the directory and maps each hit to an
 * unsaved UserDto.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;


import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.management.ObjectName;
import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.realm.JNDIRealm;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class JndiRealm extends JNDIRealm {
	
	private static final Logger log = Logger.getLogger(JndiRealm.class);
	
	/**
	 * Read once when the class loads; used only to encrypt the submitted password for comparison
	 * with the stored value in updateAccountAfterLogin.
	 */
	private static final String CryptographyKey = Config.getCryptographyKey();
	
	/** should the Fallback occur if the jndi is used and fails or not */
	protected boolean fallback = true;

	/**
	 * Class name put into the JNDI environment as the LDAP socket factory, only for connection
	 * URLs starting with "ldaps"; null keeps the default factory.
	 */
	protected String sslSocketFactory = null;
	
	/** jndi user field name */
	protected String userName = "uid";

	/** jndi phone field name */
	protected String telephoneNumberName = "telephoneNumber";

    /** jndi user name field name */
    protected String cnName = "cn";

	/** jndi mail field name */
	protected String emailName = "mail";

	/** jndi mail suffix */
	protected String emailSuffix = null;

     /** jndi post code field name */
	protected String postalCodeName = "postalCode";
	 
	 /** jndi organization field name */
	protected String companyName = "ou";

	 /** jndi country field name */
	protected String countryName = "co";

	 /** jndi mobile field name */
	protected String mobileName = "mobile";

	/** jndi first name field name */
	protected String firstName = "firstName";

	/** jndi last name field name */
	protected String lastName = "lastName";

	/** jndi title field name */
	protected String titleName = "title";

	/** jndi address field name */
	protected String addressName = "streetAddress";

	/** jndi city field name */
	protected String cityName = "L";

	/** jndi state field name */
	protected String stateName = "st";

	/** jndi time zone field name */
	protected String timeZoneName = "timeZone";

	/** should the LDAP authentication enabled */
	protected boolean activeJNDI = false;
	
	/**
	 * When false, the password written into the local record after a directory login is cleared
	 * again; init turns it back on while fallback is on.
	 */
	protected boolean storePassword = true;
	
	/**
	 * Dereferenced by isJndi only when activeJNDI is true, so it must be set before directory
	 * login is switched on.
	 */
	private LicenseCode licenseCode;
	
	protected UserDao userDao;
	
	protected UserManager userManager;
	
	protected ProjectManager projectManager;
	
	/**
	 * Optional; when null, a login with no changed profile field skips the password comparison and
	 * takes the password-only write path.
	 */
	private Crypter crypter;
	
	protected boolean firstAndLastNameEditable = true;
	
	/**
	 * When non-null, decodeValue re-decodes every attribute string read from the directory; null
	 * returns values as read.
	 */
	protected String characterEncoding = null;

	public JndiRealm(){
	}
	
	/**
	 * Initialize this realm component.
	 * <p>
	 * This implementation initializes the containerLog and the ObjectName,
	 * and forces storing the password if fallback is enabled.
	 */
	public void init(){
		// Returns at once when the inherited initialized flag is already set; this method does not
		// set that flag itself.
		if (initialized) {
			return;
		}

		// Each setup step has its own try, so a failure in one is logged and the next still runs.
		try {
			containerLog = LogFactory.getLog(JndiRealm.class);
		} catch (Throwable ex) {
			log.error(ex);
		}
		
		try {
			oname = new ObjectName("CodeBeamer:type=Engine");
		} catch (Throwable ex) {
			log.error(ex);
		}
		
		// A database fallback login needs the password kept in the local record, so fallback
		// overrides a configured storePassword of false.
		if (fallback && !storePassword) {
			storePassword = true;
			log.warn("Setting \"storePassword\" to true to assure \"fallback\" can work");
		}
	}
	
	@Override
	protected Hashtable getDirectoryContextEnvironment() {
		Hashtable env = super.getDirectoryContextEnvironment();
		
		String url = getConnectionURL();
		if (url != null && url.toLowerCase().startsWith("ldaps")) {
			if (sslSocketFactory != null) {
				env.put("java.naming.ldap.factory.socket", sslSocketFactory);
			}
		}
		return env;
	}

	@Override
	public void start() throws LifecycleException {
		log.info("start jndi: " + activeJNDI);
		
		// With directory login off, the container realm is not started and no directory connection
		// is opened; authenticate then uses the database only, because isJndi is false.
		if (activeJNDI) {
			super.start();
		}
	}

	@Override
	public void stop() throws LifecycleException {
		log.info("stop jndi: " + activeJNDI);
		if (activeJNDI) {
			super.stop();
		}
	}

	/**
	 * Only logs; no connection or collaborator is released here.
	 */
	public void destroy() {
		log.info("destroy");
	}
	
	/**
	 * Authentication logic. If LDAP authentication is enabled, authenticate
	 * against the jndi entry first; if that fails and fallback is enabled,
	 * the database is used. Otherwise authenticate against the database.
	 */
	@Override
	public Principal authenticate(String username, String credentials) {
		// " bob " and "bob" are the same login; a null or blank name returns null without touching
		// the directory or the database.
		username = StringUtils.trimToNull(username);
		
		if(username == null) {
			log.warn("Cannot authenticate empty principal");
			return null;
		}
		
		UserDto user  = null;
		
		if (isJndi()) {
			Principal principal = null;
			
			long time1 = System.currentTimeMillis();
			try {
				if (log.isDebugEnabled()) {
					log.debug("Starting authenticattion");
				}
				// Any throwable from the container realm, such as a connection failure, is logged
				// and handled as a rejected login, so fallback still applies.
				principal = super.authenticate(username, credentials);
			} catch (Throwable ex) {
				log.error(ex.getMessage(), ex);
			}
			long time2 = System.currentTimeMillis();
			if (principal != null) {
				log.info("JNDI user <" + username + "> successfully authenticated, elapsed: " + (time2 - time1) + " ms.");
				try {
					// Reads the entry through the inherited context field; if no entry is found,
					// or syncing throws a NamingException, user stays null and the login fails
					// with no database fallback, even though the directory accepted the password.
					Attributes attr = getAttributes(context, username);
					if (attr != null) {
						user = updateAccountAfterLogin(username, credentials, attr);
					}
					
					if (log.isDebugEnabled()) {
						long time3 = System.currentTimeMillis();
						log.debug("JNDI authentication total time: " + (time3 - time1)); 
					}
					
				} catch (NamingException ex) {
					log.error(ex.toString(), ex);
				}
			} else {
				// The password is logged only as asterisks of the same length; null counts as
				// empty and logs nothing between the brackets.
				String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(credentials).length());
				log.warn("JNDI user <" + username + "> with password <" + loggedPassword + "> not authenticated, elapsed: " + (time2 - time1) + " ms.");
				
				// Reached only when the directory rejected or threw; a disabled local account, for
				// which updateAccountAfterLogin returns null, never gets here.
				if (fallback == true) {
					log.info("Trying it from internal database");
					user = authenticateAgainstCodeBeamerDatabase(username, credentials);
				}
			}			
		} else {
			user = authenticateAgainstCodeBeamerDatabase(username, credentials);
		}
	   
		// get a valid user from the database if any
		if (user != null) {
			// Re-reading by id swaps the synced or fallback DTO for the stored record, records the
			// last login and flags it authenticated; that record is the principal handed to the
			// container.
			UserDto u = userDao.findById(user.getId());
			if (u != null) {
				userDao.updateLastLogin(u);
				u.setAuthentication(true);
				user = u;
			} else {
				// If the id lookup finds nothing, the DTO from the earlier step is still returned,
				// without the last-login write or the authentication flag.
				log.error("Assertion error (ISSUE:29641), there should be an user found by id or name for name <" + username + "> principal:" + user);
			}
		}
		
		return user;
	}

	public List<UserDto> findUsers(Object[] values) {
		// Uses the realm's configured user base, search filter and subtree setting.
		return findUsers(getUserBase(), getUserSearch(), values, getUserSubtree());
	}
	
	/**
	 * Finds the users with the given filter
	 * @param base
	 * @param filter
	 * @param values
	 * @param recursive
	 * @return
	 */
	public List<UserDto> findUsers(String base, String filter, Object[] values, boolean recursive) {
		List<UserDto> result = Collections.emptyList();
		
		// The result stays an immutable empty list when directory login is off, base or filter is
		// blank, or any naming error occurs; search errors never reach the caller.
		if (isJndi() && StringUtils.isNotBlank(base) && StringUtils.isNotBlank(filter)) {
			DirContext ctxt = null;
			
			try {
				ctxt = open();
				
				try {
					// A broken or unavailable connection gets one retry on a fresh connection
					// below; any other NamingException, or a failure in the retry, goes to the
					// outer catch, which closes the connection and keeps the empty result.
					result = findUsers(ctxt, base, filter, values, recursive);
				} catch (CommunicationException e) {
					// retry with a newly opened connection
					close(ctxt);
					ctxt = open();
					result = findUsers(ctxt, base, filter, values, recursive);
				} catch (ServiceUnavailableException e) {
					// retry with a newly opened connection
					close(ctxt);
					ctxt = open();
					result = findUsers(ctxt, base, filter, values, recursive);
				}
				// The connection is released only after a successful search; on the error path it
				// is closed instead.
				release(ctxt);
			} catch (NamingException e) {
				close(ctxt);
			}
		}
		
		return result;
	}
	
	/**
	 * @param ctxt
	 * @param base
	 * @param filter
	 * @param values
	 * @param recursive
	 * @return
	 * @throws NamingException
	 */
	protected List<UserDto> findUsers(DirContext ctxt, String base, String filter, Object[] values, boolean recursive) throws NamingException {
		// Returns an immutable empty list when ctxt is null or nothing matches, otherwise a new
		// ArrayList with one DTO per entry.
		List<UserDto> users = Collections.emptyList();
		
		if (ctxt != null) {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(recursive ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
			// Only the mapped attributes are fetched, the same set getAccount reads.
			constraints.setReturningAttributes(getReturnAttributes());
			
			if (log.isDebugEnabled()) {
				// MessageFormat fills the {0}, {1} placeholders only for this log line; the search
				// passes values as filter arguments, and the directory call substitutes them
				// itself.
				log.debug("Searching for '" + MessageFormat.format(filter, values) + "' in '" + base + "'");
			}
			
			NamingEnumeration<SearchResult> results = ctxt.search(base, filter, values, constraints);			
			if (results != null && results.hasMore()) {
				users = new ArrayList<UserDto>();
				while (results.hasMore()) {			
					SearchResult found = results.next();
					// A null name makes getAccount take the login name from the userName
					// attribute; these DTOs are only mapped, never saved.
					UserDto user = getAccount(null, found.getAttributes());
					users.add(user);
				}
			}
		}

		return users;
	}

	/**
	 * @param username
	 * @param password
	 * @return
	 */
	protected UserDto authenticateAgainstCodeBeamerDatabase(String username, String password) {
		// The DAO does the password check; null means the name or password was rejected.
		UserDto user = userDao.authenticate(username, password);		
		if (user == null) {
			// Only asterisks of the password's length are logged; null counts as empty.
			String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(password).length());
			log.warn("User <" + username + "> not authenticated password <" + loggedPassword + ">");
		} else {
			log.info("User <" + username + "> successfully authenticated");
		}

		return user;
	}

	/**
	 * Constructs and returns a new User object based on the Attributes
	 * 
	 * @param username
	 *            username
	 * @param attrs
	 *            Attributes for the specified user
	 */
	protected UserDto getAccount(String username, Attributes attrs) throws NamingException {
		// Builds a detached DTO from one entry; nothing is saved or looked up in the database
		// here.
		UserDto user = new UserDto();
		
		// set the user name
		if (StringUtils.isBlank(username)) {
			username = getAttributeValue(userName, attrs);
		}
		user.setName(username);
		
		// set the email address
		String mail = getAttributeValue(emailName, attrs);			
		// The suffix is added only to a non-blank mail value; for example "ada" with suffix "X"
		// becomes "adaX".
		if (StringUtils.isNotBlank(mail)) {
			if (StringUtils.isNotBlank(emailSuffix)) {
				mail = mail + emailSuffix;
			}
		}
		user.setEmail(mail);
		
		// determine the first and last name
		String cn = getAttributeValue(cnName, attrs);

		// check if the cn name matches the pattern : firstName lastName
		// and try to assign first and last name from the cn
		String[] firstLastName = StringUtils.split(cn);
		// Whitespace splitting comes first, so the comma branch is reached only for a cn without
		// whitespace: "Ada Lovelace" gives first "Ada", last "Lovelace"; "Lovelace,Ada" gives last
		// "Lovelace", first "Ada"; a three-word cn keeps only its first two tokens.
		if (firstLastName != null && firstLastName.length > 1) {
			user.setFirstName(firstLastName[0]);
			user.setLastName(firstLastName[1]);
		} else {
			// check if the cn name matches the pattern : lastname, firstname
			// and try to assign first and last name from the cn
			firstLastName = StringUtils.split(cn, ',');
			if (firstLastName != null && firstLastName.length > 1) {
				user.setLastName(firstLastName[0]);
				user.setFirstName(firstLastName[1]);
			}
		}
		
		// firstName field in the LDAP schema wins
		String first_name = getAttributeValue(firstName, attrs);
		// Explicit name attributes override whatever the cn parsing produced.
		if (StringUtils.isNotBlank(first_name)) {
			user.setFirstName(first_name);
		}
		
		// lastName field in the LDAP schema wins
		String last_name = getAttributeValue(lastName, attrs);
		if (StringUtils.isNotBlank(last_name)) {
			user.setLastName(last_name);
		}
		
		// The remaining fields are copied as read, null where the entry lacks the attribute.
		user.setTitle(getAttributeValue(titleName, attrs));
		user.setPhone(getAttributeValue(telephoneNumberName, attrs));
		user.setMobile(getAttributeValue(mobileName, attrs));
		user.setCompany(getAttributeValue(companyName, attrs));
		user.setAddress(getAttributeValue(addressName, attrs));
		user.setZip(getAttributeValue(postalCodeName, attrs));
		user.setCity(getAttributeValue(cityName, attrs));
		user.setState(getAttributeValue(stateName, attrs));
		user.setCountry(getAttributeValue(countryName, attrs));
		user.setTimeZonePattern(getAttributeValue(timeZoneName, attrs));

		return user;
	}
	
	/**
	 * @param username
	 * @param credentials
	 * @param attrs
	 * @return
	 */
	protected UserDto updateAccountAfterLogin(String username, String credentials, Attributes attrs) throws NamingException {
		String mail = getAttributeValue(emailName, attrs);
		// The suffix setter keeps emailSuffix either null or non-blank, so a non-null check is
		// enough here.
		if ((mail != null) && (mail.length() != 0) && (emailSuffix != null)) {
			mail = mail + emailSuffix;
		}
		String telephoneNumber = getAttributeValue(telephoneNumberName, attrs);
        String cn = getAttributeValue(cnName, attrs);
        String country = getAttributeValue(countryName, attrs);
        String mobile = getAttributeValue(mobileName, attrs);
        String company = getAttributeValue(companyName, attrs);
        String postalCode = getAttributeValue(postalCodeName, attrs);
        String first_name = getAttributeValue(firstName, attrs);
        String last_name = getAttributeValue(lastName, attrs);
		String title = getAttributeValue(titleName, attrs);
		String timezone = getAttributeValue(timeZoneName, attrs);
        String street = getAttributeValue(addressName, attrs);
        String city = getAttributeValue(cityName, attrs);
        String state = getAttributeValue(stateName, attrs);
        
        // The local account is matched by the login name, not by any directory attribute.
        UserDto user = userDao.findByName(username);
        
		// A disabled local account returns null, so authenticate fails the login even though the
		// directory accepted the password.
		if (user != null && !user.isActivated()) {
			// Users which are marked as inactive should not be authenticated
			log.info("User " + username + " is disabled");
			return null;
		}
        
		boolean updateUser = false;		
		// True when no local account of that name exists; the later updateUser tracking is then
		// not consulted.
		boolean createUser = (user == null);
		
		if (createUser) {
			user = new UserDto();
			user.setName(username);
			
			// determine the first and last name
			String[] firstLastName = StringUtils.split(cn, ',');
			// Unlike getAccount, the comma form is tried first and its parts are trimmed:
			// "Lovelace, Ada" gives last "Lovelace", first "Ada", and "Ada Lovelace" falls through
			// to the whitespace split.
			if (firstLastName != null && firstLastName.length > 1) {
				user.setLastName(StringUtils.trim(firstLastName[0]));
				user.setFirstName(StringUtils.trim(firstLastName[1]));
			} else {
				firstLastName = StringUtils.split(cn);
				if (firstLastName != null && firstLastName.length > 1) {
					user.setFirstName(firstLastName[0]);
					user.setLastName(firstLastName[1]);
				}
			}
		} else {
			// attach a clone
			user = (UserDto)user.clone();
		}
		
		// email
		if (StringUtils.isNotBlank(mail)) {
			// Once updateUser is true it stays true; until then it becomes true only if the
			// directory value differs from the stored one, for example stored email "a" and
			// directory "a" leave it false.
			updateUser = (!updateUser) ? !mail.equals(user.getEmail()) : true;
			user.setEmail(mail);
		}
		
		// company
		if (StringUtils.isNotBlank(company)) {
			updateUser = (!updateUser) ? !company.equals(user.getCompany()) : true;
			user.setCompany(company);
		}
		
		// phone
        if (StringUtils.isNotBlank(telephoneNumber)) {
			updateUser = (!updateUser) ? !telephoneNumber.equals(user.getPhone()) : true;
			user.setPhone(telephoneNumber);
		}
        
        // mobile
        if (StringUtils.isNotBlank(mobile)) {
			updateUser = (!updateUser) ? !mobile.equals(user.getMobile()) : true;
			user.setMobile(mobile);
		}
        
		// country
        if (StringUtils.isNotBlank(country)) {
        	updateUser = (!updateUser) ? !country.equals(user.getCountry()) : true;
			user.setCountry(country);
        }
        
        // postal code
		if (StringUtils.isNotBlank(postalCode)) {
			updateUser = (!updateUser) ? !postalCode.equals(user.getZip()) : true;
			user.setZip(postalCode);
		}
		
		// city
		if (StringUtils.isNotBlank(city)) {
			updateUser = (!updateUser) ? !city.equals(user.getCity()) : true;
			user.setCity(city);
		}
		
		// firstName field in the LDAP schema wins
		if (StringUtils.isNotBlank(first_name)) {
			updateUser = (!updateUser) ? !first_name.equals(user.getFirstName()) : true;
			user.setFirstName(first_name);
		}
		
		// lastName field in the LDAP schema wins
		if (StringUtils.isNotBlank(last_name)) {
			updateUser = (!updateUser) ? !last_name.equals(user.getLastName()) : true;
			user.setLastName(last_name);
		}

		// title
		if (StringUtils.isNotBlank(title)) {
			updateUser = (!updateUser) ? (!title.equals(user.getTitle())) : true;
			user.setTitle(title);
		}
		
        // street address
        if (StringUtils.isNotBlank(street)) {
        	updateUser = (!updateUser) ? (!street.equals(user.getAddress())) : true;
			user.setAddress(street);
        }
        
        // state
        if (StringUtils.isNotBlank(state)) {
        	updateUser = (!updateUser) ? (!state.equals(user.getState())) : true;
			user.setState(state);
        }
        
        // timezone
        if (StringUtils.isNotBlank(timezone)) {
        	// A time zone is copied but never sets updateUser, so a changed time zone alone does
        	// not lead to userManager.update.
        	user.setTimeZonePattern(timezone);
        }
        
        // The submitted password goes into the record before any save, so the local account can
        // serve later database fallback logins.
        user.setPassword(credentials);
        if (createUser) {
			try {					
				// Any failure in create or in the password write is rethrown as a NamingException,
				// which authenticate logs and turns into a failed login.
				userManager.create(null, user, null, null);
				if (!isStorePassword()) {
					user.setPassword(null);
					userDao.updatePassword(user);
				}
			} catch (Exception ex) {
				throw new NamingException(ex.getMessage());
			}
			// Reloads by the id the create gave the DTO, so the hook and the caller get the stored
			// record.
			user = userDao.findById(user.getId());
			
			log.info("User <" + username + "> created from LDAP");
			
			// adds the new user to the default projects
			projectManager.addUserToDefaultProjects(user);
		} else {
			// With no profile change, the encrypted submitted password is compared with the stored
			// getUnused1 value; a difference forces a full update, so the password the directory
			// just accepted replaces the local one.
			if (!updateUser && crypter != null && StringUtils.isNotBlank(credentials)) {
				updateUser = !StringUtils.equals(crypter.encrypt(credentials, CryptographyKey), user.getUnused1()); 
			}
			
			if (updateUser) {
				try {				
					userManager.update(null, user, null, null);
					if (!isStorePassword()) {
						user.setPassword(null);
						userDao.updatePassword(user);
					}
				} catch (Exception ex) {
					throw new NamingException(ex.getMessage());
				}
				
				log.info("User <" + username + "> updated from LDAP");
				user = userDao.findById(user.getId());
			} else {
				// Without a profile change, only the password is written; if storePassword is off,
				// null is written, and the in-memory copy is returned without a reload.
				if (!isStorePassword()) {
					user.setPassword(null);
				}
				userDao.updatePassword(user);
			}
		}
	
		// Runs after every successful create or update path, with justCreated telling the two
		// apart.
		accountSynchronizationHook(user, createUser);
		return user;
	}
	
	/**
	 * This method can be overridden to hook into the login after accounting
	 * operation, to do further synchronisation operations.
	 * @param user
	 * @param justCreated
	 */
	protected void accountSynchronizationHook(UserDto user, boolean justCreated) {
	}

	/**
	 * An array of JNDI attributes to return.
	 */
	protected String[] getReturnAttributes() {
		// Includes userName so search results carry the login name that getAccount needs.
		return new String[] { userName, emailName, telephoneNumberName, cnName, countryName, mobileName, companyName,
				postalCodeName, firstName, lastName, titleName, timeZoneName, addressName, cityName, stateName };
	}

	/**
	 * Return the Attributes for the user with the given username.
	 * 
	 * @param ctx
	 *            the DirContext
	 */
	protected Attributes getAttributes(DirContext ctx, String username) throws NamingException {
		String[] attrIds = getReturnAttributes();
		// Use pattern or search for user entry
		if (userPatternFormatArray != null) {
			return getAttributesbyPattern(ctx, username, attrIds);
		} else {
			return getAttributesBySearch(ctx, username, attrIds);
		}
	}

	/**
	 * Tries each DN pattern in order and stops at the first entry found; NameNotFoundException
	 * moves on to the next pattern, other naming errors propagate, and null means no pattern
	 * matched.
	 */
	protected Attributes getAttributesbyPattern(DirContext ctx, String username, String[] attrIds) throws NamingException {
		Attributes attrs = null;
		String param[] = new String[] { (String) username };
		for (int i = 0; i < userPatternFormatArray.length && attrs == null; i++) {
			String dn = userPatternFormatArray[i].format(param);
			if (log.isDebugEnabled()) {
				log.debug("Get attributes > dn: <" + dn + ">");
			}
			try {
				// Reads through the inherited context field.
				attrs = context.getAttributes(dn, attrIds);
			} catch (NameNotFoundException e) {
				log.info("NameNotFoundException", e);
			}
		}
		return attrs;
	}

	protected Attributes getAttributesBySearch(DirContext ctx, String username, String[] attrIds) throws NamingException {
		String filter;
		// Returns null when the name or the inherited search format is missing.
		if (username != null && userSearchFormat != null) {
			filter = userSearchFormat.format(new String[] { username });
			SearchControls constraints = new SearchControls();
			if (userSubtree) {
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			} else {
				constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			}
			// An empty array asks the directory for no attributes, whereas null would ask for all
			// of them.
			if (attrIds == null) {
				attrIds = new String[0];
			}
			constraints.setReturningAttributes(attrIds);
			if (log.isDebugEnabled()) {
				log.debug("Searching for <" + username + "> base: <" + userBase + "> filter: <" + filter + "> constraints: " + constraints);
			}
			NamingEnumeration<SearchResult> results = context.search(userBase, filter, constraints);
			if (results != null && results.hasMore()) {
				SearchResult result = results.next();
				// More than one matching entry is treated like no entry: null is returned and
				// authenticate then returns no user.
				if (results.hasMore()) {
					log.debug("User <" + username + "> has multiple entries");
					return null;
				} else {
					// The full name joins the connection's own name, the user base and the entry's
					// relative name; it is used only in the debug log.
					String dn = null;
					NameParser parser = context.getNameParser("");
					Name contextName = parser.parse(context.getNameInNamespace());
					Name baseName = parser.parse(userBase);
					Name entryName = parser.parse(result.getName());
					Name nm = contextName.addAll(baseName);
					nm = nm.addAll(entryName);
					dn = nm.toString();
					if (log.isDebugEnabled()) {
						log.debug("entry found for <" + username + "> with dn <" + dn + ">");
					}
					return result.getAttributes();
				}
			} else {
				log.warn("User <" + username + "> not found");
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Return a string based attribute of an Attributes entry.
	 * 
	 * @param attrId
	 *            the attribute name
	 * @param attrs
	 *            the Attributes entry
	 */
	protected String getAttributeValue(String attrId, Attributes attrs) throws NamingException {
		// Returns null when the id, the entry or the attribute's value is missing.
		log.debug("retrieving attribute <" + attrId + ">");
		if ((attrId == null) || (attrs == null)) {
			return null;
		}
		Attribute attr = attrs.get(attrId);
		if (attr == null) {
			return null;
		}
		// Only the first value of a multi-valued attribute is read.
		Object value = attr.get();
		if (value == null) {
			return null;
		}
		String valueString = null;
		if (value instanceof byte[]) {
			// Binary values are decoded with the platform default charset.
			valueString = new String((byte[]) value);
		} else {
			valueString = value.toString();
		}
		// The value is trimmed before decodeValue, so " Ada " reaches the hook as "Ada".
		valueString = valueString.trim();
		log.debug("attribute: <" + attrId + "> value: <" + valueString + ">");
		valueString = decodeValue(valueString);
		return valueString;
	}

	public void setUserName(String userName) {
		// Blank input keeps the previous attribute name; the same rule holds for the
		// attribute-name setters below.
		if (StringUtils.isNotBlank(userName)) {
			this.userName = userName.trim();
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setCn(String cn) {
		if (StringUtils.isNotBlank(cn)) {
			this.cnName = cn.trim();
		}
	}

	public String getCn() {
		return cnName;
	}

	public void setMailSuffix(String mailSuffix) {
		if (mailSuffix != null) {
			mailSuffix = mailSuffix.trim();
			// Blank input keeps the earlier suffix, so once set it cannot be cleared through this
			// setter.
			if (mailSuffix.length() != 0) {
				this.emailSuffix = mailSuffix;
			}
		}
	}

	public String getMailSuffix() {
		return emailSuffix;
	}

	public void setMail(String mail) {
		if (StringUtils.isNotBlank(mail)) {
			mail = mail.trim();
			this.emailName = mail;
		}
	}

	public String getMail() {
		return emailName;
	}

	public void setTelephoneNumber(String n) {
		if (StringUtils.isNotBlank(n)) {
			n = n.trim();
			this.telephoneNumberName = n;
		}
	}

	public String getTelephoneNumber() {
		return telephoneNumberName;
	}

	public void setCompany(String company) {
		if (StringUtils.isNotBlank(company)) {
			this.companyName = company.trim();
		}
	}

	public String getCompany() {
		return companyName;
	}

	public void setCountry(String country) {
		if (StringUtils.isNotBlank(country)) {
			this.countryName = country.trim();
		}
	}

	public String getCountry() {
		return countryName;
	}

	public void setMobile(String mobile) {
		if (StringUtils.isNotBlank(mobile)) {
			this.mobileName = mobile.trim();
		}
	}

	public String getMobile() {
		return mobileName;
	}

	public void setPostalCode(String postalCode) {
		if (StringUtils.isNotBlank(postalCode)) {
			this.postalCodeName = postalCode.trim();
		}
	}

	public String getPostalCode() {
		return postalCodeName;
	}

	public void setFirstName(String firstName) {
		if (StringUtils.isNotBlank(firstName)) {
			this.firstName = firstName.trim();
		}
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		if (StringUtils.isNotBlank(lastName)) {
			this.lastName = lastName.trim();
		}
	}

	public String getLastName() {
		return lastName;
	}

	public void setTitle(String title) {
		if (StringUtils.isNotBlank(title)) {
			this.titleName = title.trim();
		}
	}

	public String getTitle() {
		return titleName;
	}

	public void setState(String state) {
		if (StringUtils.isNotBlank(state)) {
			this.stateName = state.trim();
		}
	}

	public String getState() {
		return stateName;
	}

	public void setAddress(String address) {
		if (StringUtils.isNotBlank(address)) {
			this.addressName = address.trim();
		}
	}

	public String getAddress() {
		return addressName;
	}

	public void setCity(String city) {
		if (StringUtils.isNotBlank(city)) {
			this.cityName = city.trim();
		}
	}

	public String getCity() {
		return cityName;
	}

	public void setTimeZone(String timeZone) {
		if (StringUtils.isNotBlank(timeZone)) {
			this.timeZoneName = timeZone.trim();
		}
	}

	public String getTimeZone() {
		return timeZoneName;
	}

	/**
	 * @param fallback the fallback to set
	 */
	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	/**
	 * @return the fallback
	 */
	public boolean isFallback() {
		return fallback;
	}

	public boolean isJndi() {
		// Both the configured flag and the license must allow directory login; the license is
		// consulted only when the flag is true.
		return activeJNDI && licenseCode.isEnabled("LDAP");
	}

	public void setJndi(boolean c) {
		this.activeJNDI = c;
	}

	public void setLDAPAuthenticationEnabled(boolean enabled) {
		// Alias kept for configuration under this property name; it only sets the same flag as
		// setJndi.
		this.setJndi(enabled);
	}

	public boolean isLDAPAuthenticationEnabled() {
		return this.isJndi();
	}

	@Override
	public String toString() {
		// Shows only the connection URL and connection name, never the connection password.
		return "JndiRealm(LDAP)[connectionURL='" + connectionURL + "', connectionName='" + connectionName + "']";
	}

	public void setStorePassword(boolean storePassword) {
		this.storePassword = storePassword;
	}

	public boolean isStorePassword() {
		return storePassword;
	}
	
	
	public boolean canEditFirstAndLastNames() {
		// Only reported to callers; the name sync in this class does not consult it.
		return firstAndLastNameEditable;
	}
	
	public void setFirstAndLastNameEditable(boolean firstAndLastNameEditable) {
		this.firstAndLastNameEditable = firstAndLastNameEditable;
	}
	
	/**
	 * A hook to transform lookup attributes before they are further processed
	 * @param value
	 * @return
	 */
	public String decodeValue(String value) {
		if (characterEncoding != null && value != null) {
			try {
				// Turns the string back into single bytes and decodes them with the configured
				// charset: with "UTF-8", the two characters "Ã©" become "é". An unknown charset
				// name leaves the value unchanged.
				value = new String(value.getBytes("ISO8859-1"), characterEncoding);
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		
		return value;
	}
	
	/**
	 * @return the characterEncoding
	 */
	public String getCharacterEncoding() {
		return characterEncoding;
	}
	
	/**
	 * @param characterEncoding the characterEncoding to set
	 */
	public void setCharacterEncoding(String characterEncoding) {
		if (characterEncoding != null) {
			characterEncoding = characterEncoding.trim();
			// Blank input becomes null, which turns decoding off.
			if (characterEncoding.length() == 0) {
				characterEncoding = null;
			}
		}
		
		this.characterEncoding = characterEncoding;
	}

	/**
	 * @return the sslSocketFactory
	 */
	public String getSslSocketFactory() {
		return sslSocketFactory;
	}
	
	/**
	 * @param sslSocketFactory the sslSocketFactory to set
	 */
	public void setSslSocketFactory(String sslSocketFactory) {
		// Stored as given, without trimming; null leaves the default socket factory in place.
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * @param userDao the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		// Used for password checks, name and id lookups, last-login and password writes; must be
		// set before authenticate.
		this.userDao = userDao;
	}

	/**
	 * @param userManager the userManager to set
	 */
	public void setUserManager(UserManager userManager) {
		// Used to create and update local accounts during directory sync.
		this.userManager = userManager;
	}

	/**
	 * @param projectManager the projectManager to set
	 */
	public void setProjectManager(ProjectManager projectManager) {
		// Used to add newly created directory users to the default projects.
		this.projectManager = projectManager;
	}

	/**
	 * @param licenseCode the licenseCode to set
	 */
	public void setLicenseCode(LicenseCode licenseCode) {
		// Must be set before isJndi runs with activeJNDI true.
		this.licenseCode = licenseCode;
	}
	
	/**
	 * @param crypter the crypter to set
	 */
	public void setCrypter(Crypter crypter) {
		// Optional; without it the password comparison for unchanged profiles is skipped.
		this.crypter = crypter;
	}
}

/*
 * Authenticates HTTP requests from the identity headers a SiteMinder agent adds, and maps those
 * headers onto user accounts. On the first call, authenticate loads a static mapping from an XML
 * file through Digester. Digester calls addProperty for each property element, and readProperties
 * turns the collected list into a map keyed by name. Each request's headers are copied into a map
 * with lowercased names, and getAttribute resolves a logical property name to a header value or to
 * the mapping's default. The eauthid value then selects an existing user, matches one by name, or
 * creates a new account, and synchronizeAccount copies header values onto a clone of the user and
 * stores it.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.Indexer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.digester.Digester;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The mapping state is static, so every instance of this realm shares it and it is loaded only
 * once. propertiesList is filled by Digester callbacks, and properties is the lookup map built
 * from that list.
 */
public class SMRealm extends JndiRealm {

	/**
	 * Our log
	 */
	private static final Logger log = Logger.getLogger(SMRealm.class);

	/**
	 * User created flag
	 */
	public static final String CREATED = "created";

	/**
	 * User pending flag
	 */
	public static final String PENDING = "pending";

	/**
	 * List of properties mapping from SiteMinder attributes to codebeamer
	 * properties. This list is for digester.
	 */
	private static List<SMProperty> propertiesList = null;

	/**
	 * Map of properties
	 */
	private static Map<String, SMProperty> properties = null;


	/**
	 * Indexer
	 */
	private Indexer indexer;

	/**
	 * Return attribute value for the given property name. Always return the value if the property is mandatory in the mapping file
	 * or non-mandatory when the sync property in the mapping file is true.
	 * @param headers The list of headers passed by the SiteMinder agent.
	 * @param propName Property name we want to read.
	 * @param always Always get the value from header and do not rely on the sync flag.
	 * @return Value of the attribute that corresponds with propName.
	 */
	protected String getAttribute(Map<String, String> headers, String propName, boolean always) {
		SMProperty prop = getProperty(propName);
		String value = null;
		// When always is false and the property's sync flag is off, the header is not read and
		// null is returned; synchronizeAccount treats null as "leave the field unchanged".
		if(always || prop.isSync()) {
			// The mapping's value is the header name. Header keys were lowercased in getHeaders,
			// so a mapping value with uppercase letters, such as SM_USER, never matches the header
			// and always falls back to the default.
			value = StringUtils.trimToNull(headers.get(prop.getValue()));
			// A header made only of spaces is trimmed to null here, so the mapping default is
			// returned, just as it is for an absent header.
			if( StringUtils.isBlank(value) ) {
				value = prop.getDefault();
			}
		}

		return value;
	}

	private Map<String,String> getHeaders(HttpServletRequest request) {
		Map<String, String> headers = new HashMap<String, String>();
		Enumeration<String> headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements()) {
			String hdr = headerNames.nextElement();
			// getHeader returns only the first value of a header that repeats.
			String value = request.getHeader(hdr);
			value = decodeValue(value);
			String hdrInLowerCase = hdr.toLowerCase();
			if(log.isDebugEnabled()) {
				// header values may carry session tokens, so only the name is logged
				log.debug("Header <" + hdrInLowerCase + ">");
			}
			// Two header names that differ only in case collapse to one key, and the one
			// enumerated last wins.
			headers.put(hdrInLowerCase, value);
		}

		return headers;
	}

	
	/**
	 * The eauthid header is mapped to an existing user. If none is found, a user is looked up by first and last name; if that
	 * user exists it is reported as PENDING, otherwise a new account is created and, when activated, synchronized with all
	 * SiteMinder attributes. Known users are synchronized on every login.
	 * @param request The request submitted.
	 * @param status Contains CREATED string for a newly created account, PENDING for a matched account without eauthid.
	 * @return the logged-in user, or null if the user was not authenticated.
	 */
	@SuppressWarnings("unchecked")
	public Principal authenticate(HttpServletRequest request, StringBuffer status) {
		// read properties
		if( properties == null ) {
			// The path is resolved against the web application root. If reading fails, properties
			// stays null and the next request tries again.
			String mappingFile = request.getSession().getServletContext().getRealPath("/config/smmapping.xml");
			try {
				properties = this.readProperties(mappingFile);
			}catch (IOException ex) {
				log.debug("IOException:", ex);
			}catch (SAXException ex) {

			}
		}
		
		Map<String, String> headers = getHeaders(request);
		// always is true, so eauthid is read whatever its sync flag says; a blank value yields no
		// principal and no account lookup.
		String eauthid = getAttribute(headers, "eauthid" ,true);

		if(StringUtils.isBlank(eauthid)) {
			log.warn("eauthid is empty");
			return (null);
		}

		UserDto user = this.userDao.findByEauthid(eauthid);
		if(user == null) {
			// never seen this eauth id before
			log.info("No user found for eauthid: <" + eauthid + ">");
			String first_name = getAttribute(headers, "firstName" ,true);
			String last_name = getAttribute(headers, "lastName" ,true);
			// No account carries this eauthid, so an existing account is matched by name before a
			// new one is created.
			user = findUserWithoutEauthid(first_name, last_name);
			if( user == null ) {
				// create new user
		        String username = getAttribute(headers, "name" ,true);
		        // A login name is required only when a new account is created.
		        if(StringUtils.isBlank(username)) {
		        	log.error("name is not set in header.");
		        	return (null);
		        }

		        user = new UserDto();
		        user.setName(username);
		        user.setEauthid(eauthid);
		        user.setFirstName(first_name);
		        user.setLastName(last_name);
		        user.setEmail(getAttribute(headers, "mail" ,true));
		        try {	                     
		        	// If the creation is vetoed, authentication fails and null is returned.
		        	this.userManager.create(null, user, null, null);
		        } catch (ChangeVetoedException ex) {
		        	// User wasn't created, so the user cannot be authenticated.
		        	log.warn("Failed to create " + user, ex);
		        	return (null);
		        }
				// The account is reloaded by id so that its activation is checked on the stored
				// state. A new account that is not activated is still returned, but without the
				// authentication flag, status text or synchronization.
				user = userDao.findById(user.getId());
				if(user.isActivated()) {
			        if( status != null ) {
			        	status.append(CREATED);
			        }
			        user.setAuthentication(true);

			        // first login, synchronize with all other attributes
			        this.synchronizeAccount(headers, user, true, eauthid);
			        
			        this.projectManager.addUserToDefaultProjects(user);
				}
			}
			else {
				// The account matched by name is returned as PENDING without being stored or
				// synchronized here; its eauthid is set only on this in-memory object.
				if( status != null ) {
					status.append(PENDING);
					user.setEauthid(eauthid);
				}
			}
		}
		else {
			// Activation is read before the reload, and it controls both the authentication flag
			// and whether null is returned.
			boolean activated = user.isActivated();
			if (activated) {
				user = userDao.findById(user.getId());
			}
			log.info("User <" + user.getName() + "> with user-id: " + user.getId() + " is assigned to eauthid: <" + eauthid + "> activated: " + activated);
			user.setAuthentication(activated);
			// update user attributes such as first name, last name, email, address etc.
			this.synchronizeAccount(headers, user, false, eauthid);
			if(!activated) {
				// user is not activated
				user = null;
			}
		}

		return user;
	}

	/**
	 * Search for the most recent user account with the given first and last name, falling back to the last name only.
	 * @param first_name
	 * @param last_name
	 * @return null if no user match.
	 */
	private UserDto findUserWithoutEauthid(String first_name, String last_name) {
		// When several accounts share the name, the most recent one is taken. The fallback matches
		// on last name alone, so it can pick a different person who has the same last name.
		UserDto user = userDao.findMostRecentUserByFirstNameAndLastName(first_name, last_name);
		if( user == null ) {
			// user not found by first name and last name, try to find out without first name as first name might have changed!
			user = userDao.findMostRecentUserByLastName(last_name);
		}

		return user;
	}

	/**
	 * Synchronize account on every login
	 * @param headers HTTP headers
	 * @param user Current user
	 * @param syncAll Sync all properties regardless of property's sync flag
	 * @param eauthid SiteMinder id assigned to the user
	 */
	@SuppressWarnings("unchecked")
	protected void synchronizeAccount(Map headers, UserDto user, boolean syncAll, String eauthid) {
		// clone user and update the new user and then update user
		user = (UserDto)user.clone();
		// The parameter was reassigned to a clone above, so the setters below change the clone
		// that gets stored, not the object that authenticate holds and returns.
		String username = getAttribute(headers, "name", syncAll);
		String mail = getAttribute(headers, "mail", syncAll);
		String title = getAttribute(headers, "title", syncAll);
		String first_name = getAttribute(headers, "firstName", syncAll);
		String last_name = getAttribute(headers, "lastName", syncAll);
		String telephoneNumber = getAttribute(headers, "telephoneNumber", syncAll);
		String country = getAttribute(headers, "country", syncAll);
		String company = getAttribute(headers, "company", syncAll);
		String city = getAttribute(headers, "city", syncAll);
		String postalCode = getAttribute(headers, "postalCode", syncAll);
		String street = getAttribute(headers, "address", syncAll);
		String state = getAttribute(headers, "state", syncAll);

		// Blank values are skipped, so a header can never clear a stored field. With syncAll
		// false, properties whose sync flag is off come back null and leave the account unchanged.
		if(StringUtils.isNotBlank(username)) {
			user.setName(username);
		}
		if(StringUtils.isNotBlank(mail)) {
			user.setEmail(mail);
		}
		if(StringUtils.isNotBlank(company)) {
			user.setCompany(company);
		}
		if(StringUtils.isNotBlank(telephoneNumber)) {
			user.setPhone(telephoneNumber);
		}
		if(StringUtils.isNotBlank(country)) {
			user.setCountry(country);
		}
		if(StringUtils.isNotBlank(city)) {
			user.setCity(city);
		}
		if(StringUtils.isNotBlank(postalCode)) {
			user.setZip(postalCode);
		}
		if(StringUtils.isNotBlank(first_name)) {
			user.setFirstName(first_name);
		}
		if(StringUtils.isNotBlank(last_name)) {
			user.setLastName(last_name);
		}
		if(StringUtils.isNotBlank(title)) {
			user.setTitle(title);
		}
		if(StringUtils.isNotBlank(street)) {
			user.setAddress(street);
		}
		if(StringUtils.isNotBlank(state)) {
			user.setState(state);
		}
		// eauthid and the last login time are written on every synchronization, whatever the sync
		// flags say.
		user.setEauthid(eauthid);
		user.setLastLogin(new Date());
		// update user with new attributes
		this.userDao.update(user);

		// Re-indexing goes by the user class, not by this one account; indexer must have been set
		// through setIndexer before any login.
		indexer.indexArtifacts(user.getClass());
	}

	/**
	 * Return a SMProperty
	 * @param propName Property name
	 * @return SMProperty object that contains all information about property <b>propName</b>
	 */
	protected SMProperty getProperty(String propName) {
		// Returns null for a name that has no mapping entry.
		return properties.get(propName);
	}

	/**
	 * Reads SiteMinder mapping file with the specified filename using digester.
	 * @param filename File name of the SiteMinder mapping file.
	 * @return Map of properties read from the properties file.
	 * @throws IOException
	 * @throws SAXException
	 *
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, SMProperty> readProperties(String filename) throws IOException, SAXException {

		File file = new File(filename);
		log.info("Reading properties from <" + file.getAbsolutePath() + ">");
		Reader reader = new BufferedReader(new FileReader(file));
		try {
			Digester digester = new Digester();
			digester.clear();
			this.addQueryRules(digester);
			// The realm is pushed as the root object, so the SetNext rule calls addProperty on
			// this instance for each parsed property.
			digester.push(this);
			digester.setValidating(false);
			try {
				digester.parse(reader);
				Map<String, SMProperty> props = new HashMap<String, SMProperty>();
				// propertiesList was filled during parse through addProperty. Entries with no name
				// are dropped, and when names repeat, the later entry replaces the earlier one in
				// the map.
				for(SMProperty prop : propertiesList) {
					String propName = prop.getName();
					if(log.isDebugEnabled()) {
						log.debug("Property <" + propName + "> value: <" + prop.getValue() + "> sync: " + prop.isSync());
					}
					if(propName != null) {
						props.put(propName, prop);
					}
				}

				return props;
			}catch (SAXParseException ex) {
				// The position of the parse error is logged, and the exception is then rethrown to
				// the caller.
				log.fatal("parsing error at line: " + ex.getLineNumber() + " col: " + ex.getColumnNumber(), ex);
				throw ex;
			}
		}finally {
			// The reader is closed whether parsing succeeds or fails.
			reader.close();
		}
	}

	/**
	 * Adds the digester rules for SiteMinder mapping file.
	 * @param digester
	 *
	 */
	protected void addQueryRules(Digester digester ) {
		String PROPERTIES_RULE_PREFIX = "map/properties";
		String PROPERTY_RULE_PREFIX = PROPERTIES_RULE_PREFIX+"/property";
		// Attributes of the root map element are applied as properties of the realm, which is at
		// the top of the stack.
		digester.addSetProperties( "map" );
	    // Each map/properties/property element creates an SMProperty, whose attributes are set
	    // through matching setters. The sync attribute is converted to boolean and passed to
	    // setSync, and the finished object is handed to addProperty.
	    digester.addObjectCreate(PROPERTY_RULE_PREFIX, SMProperty.class);
		digester.addSetNext( PROPERTY_RULE_PREFIX, "addProperty" );
	    digester.addSetProperties(PROPERTY_RULE_PREFIX);
	    digester.addCallMethod(PROPERTY_RULE_PREFIX, "setSync", 1, new Class[]{boolean.class});
	    digester.addCallParam(PROPERTY_RULE_PREFIX, 0, "sync");
	}

	/**
	 * Adds a property from SiteMinder mapping file to the internal property list.
	 * @param property SiteMinderProperty.
	 */
	public void addProperty(SMProperty property) {
		// The list is created lazily on the first property, so it stays null if the file declares
		// no properties.
		if(propertiesList == null) {
			propertiesList = new ArrayList<SMProperty>();
		}

		propertiesList.add(property);
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}
}

/*
 * Authenticates web requests from SiteMinder-style request headers instead of a user name and
 * password, matching or creating a user account and copying header values onto it. An XML mapping
 * file, read once on the first request into static fields shared by every instance, maps logical
 * attribute names such as "eauthid" or "mail" to header names, default values and a sync flag.
 * authenticate(request, status) collects the headers, finds the user by eauthid, falls back to
 * name lookups or creates a new user, then calls synchronizeAccount to store the mapped values and
 * reindex users. The injected DAO, managers and indexer must be set through the setters before the
 * first request.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.Indexer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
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
 * This class handles the initialization and authentication of realm with the help of a SiteMinder provider.
 */
public class SMRealm implements Realm {

	private static final Logger log = Logger.getLogger(SMRealm.class);

	public static final String CREATED = "created";
	public static final String PENDING = "pending";

	/**
	 * Filled by addProperty while the Digester parses the mapping file; readProperties then builds
	 * the name-keyed map from every entry collected here.
	 */
	private static List<SMProperty> propertiesList = null;
	/**
	 * Stays null until the first authenticate call loads the mapping file; from then on every
	 * instance reads it through getProperty.
	 */
	private static Map<String, SMProperty> properties = null;

	private UserDao userDao;
	private UserManager userManager;
	private ProjectManager projectManager;
	private Indexer indexer;

	/**
	 * Not supported: SiteMinder authentication relies on the HttpServletRequest.
	 *
	 * @param userName String user name
	 * @param password String password
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public UserDto authenticate(String userName, String password) {
		throw new UnsupportedOperationException(
				"SiteMinder realm has a different method signature for authenticate() "
				+ "because it relies on HttpServletRequest, not on a username-password pair");
	}

	@Override
	public UserDto authenticate(HttpServletRequest request) {
		// A throwaway buffer is passed, so the created or pending marker is discarded.
		return authenticate(request, new StringBuffer());
	}

	/**
	 * Appends CREATED to status for a newly created activated user, or PENDING when the user was
	 * matched only by name; status may be null. Returns null when the mapping cannot be read,
	 * eauthid is blank, a new user has no name header, creation is vetoed, or the eauthid user is
	 * not activated.
	 */
	public UserDto authenticate(HttpServletRequest request, StringBuffer status) {
		// A failed load leaves properties null and returns null, so the next request tries to read
		// the file again.
		if (properties == null) {
			String mappingFile = request.getSession().getServletContext().getRealPath("/config/smmapping.xml");
			try {
				properties = readProperties(mappingFile);
			} catch (IOException ex) {
				log.error("IOException:", ex);
				return null;
			} catch (SAXException ex) {
				log.error("SAXException:", ex);
				return null;
			}
		}

		Map<String, String> headers = getHeaders(request);

		// Passing true reads the header even when the property is not marked sync, and substitutes
		// the configured default when the header is blank.
		String eauthid = getAttribute(headers, "eauthid", true);
		if (StringUtils.isBlank(eauthid)) {
			log.warn("eauthid is empty");
			return null;
		}

		// look up the user by eauthid
		UserDto user = userDao.findByEauthid(eauthid);

		if (user == null) {
			log.info("No user found for eauthid: <" + eauthid + ">");

			String first_name = getAttribute(headers, "firstName", true);
			String last_name = getAttribute(headers, "lastName", true);
			// Tries the most recent user with the same first and last name, then the most recent
			// user with the same last name alone.
			user = findUserWithoutEauthid(first_name, last_name);

			if (user == null) {
				String username = getAttribute(headers, "name", true);
				if (StringUtils.isBlank(username)) {
					log.error("name is not set in header.");
					return null;
				}

				// create user from eauthid / Siteminder headers
				user = new UserDto();
				user.setName(username);
				user.setEauthid(eauthid);
				user.setFirstName(first_name);
				user.setLastName(last_name);
				user.setEmail(getAttribute(headers, "mail", true));

				try {
					userManager.create(null, user, null, null);
				} catch (ChangeVetoedException ex) {
					log.warn("Failed to create " + user, ex);
					return null;
				}

				// Reloaded by the id assigned during create, so the activation state and stored
				// fields come from the database.
				user = userDao.findById(user.getId());

				// Only an activated new user gets the authentication flag, a full sync of every
				// mapped attribute, and default project membership; an inactive one is returned
				// without a status marker.
				if (user.isActivated()) {
					if (status != null) {
						status.append(CREATED);
					}

					user.setAuthentication(true);
					synchronizeAccount(headers, user, true, eauthid);

					// add the user to the default projects
					projectManager.addUserToDefaultProjects(user);
				}
			} else {
				// The eauthid is set only on the returned object, and only when a status buffer
				// was given; nothing is saved or synchronized on this path.
				if (status != null) {
					status.append(PENDING);
					user.setEauthid(eauthid);
				}
			}
		} else {
			// An existing user is synchronized with only the sync-marked attributes, so an
			// inactive user's record is still updated even though null is returned.
			boolean activated = user.isActivated();

			if (activated) {
				user = userDao.findById(user.getId());
			}

			log.info("User <" + user.getName() + "> with user-id: " + user.getId() + " is assigned to eauthid: <" + eauthid + "> activated: " + activated);
			user.setAuthentication(activated);

			synchronizeAccount(headers, user, false, eauthid);

			if (!activated) {
				user = null;
			}
		}

		return user;
	}

	/**
	 * With always false and a property whose sync flag is false, the headers are not read and null
	 * is returned; with a header of "  " trimToNull yields null and the property's default is
	 * used.
	 */
	protected String getAttribute(Map<String, String> map, String propName, boolean always) {
		SMProperty prop = getProperty(propName);

		String value = null;
		if (always || prop.isSync()) {
			// Header keys were lowercased by getHeaders, so a mapping value must be lowercase to
			// match, e.g. "SM_MAIL" never finds anything.
			value = StringUtils.trimToNull(map.get(prop.getValue()));
			if (StringUtils.isBlank(value)) {
				value = prop.getDefault();
			}
		}
		return value;
	}

	/**
	 * getHeader returns only the first value of a repeated header, and names differing only in
	 * case collapse into one lowercased key, the last one read winning.
	 */
	private Map<String, String> getHeaders(HttpServletRequest request) {
		Map headers = new HashMap();
		Enumeration<String> en = request.getHeaderNames();
		while (en.hasMoreElements()) {
			String hdr = en.nextElement();

			String value = request.getHeader(hdr);
			String hdrInLowerCase = hdr.toLowerCase();

			if (log.isDebugEnabled()) {
				log.debug("Header <" + hdrInLowerCase + "> <" + value + ">");
			}

			headers.put(hdrInLowerCase, value);
		}

		return headers;
	}

	private UserDto findUserWithoutEauthid(String first_name, String last_name) {
		UserDto user = userDao.findMostRecentUserByFirstNameAndLastName(first_name, last_name);
		if (user == null) {
			user = userDao.findMostRecentUserByLastName(last_name);
		}
		return user;
	}

	protected void synchronizeAccount(Map headers, UserDto user, boolean syncAll, String eauthid) {
		// Works on a clone, so the setters below never change the object the caller holds.
		user = (UserDto)user.clone();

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

		// Update User with given attribute from CA
		if (StringUtils.isNotBlank(username)) {
			user.setName(username);
		}

		if (StringUtils.isNotBlank(mail)) {
			user.setEmail(mail);
		}

		if (StringUtils.isNotBlank(company)) {
			user.setCompany(company);
		}

		if (StringUtils.isNotBlank(telephoneNumber)) {
			user.setPhone(telephoneNumber);
		}

		if (StringUtils.isNotBlank(country)) {
			user.setCountry(country);
		}

		if (StringUtils.isNotBlank(city)) {
			user.setCity(city);
		}

		if (StringUtils.isNotBlank(postalCode)) {
			user.setZip(postalCode);
		}

		if (StringUtils.isNotBlank(first_name)) {
			user.setFirstName(first_name);
		}

		if (StringUtils.isNotBlank(last_name)) {
			user.setLastName(last_name);
		}

		if (StringUtils.isNotBlank(title)) {
			user.setTitle(title);
		}

		if (StringUtils.isNotBlank(street)) {
			user.setAddress(street);
		}

		if (StringUtils.isNotBlank(state)) {
			user.setState(state);
		}

		user.setEauthid(eauthid);
		user.setLastLogin(new Date());

		// Every call saves the user and then reindexes all artifacts of the user class, not just
		// this one user.
		userDao.update(user);

		// reindex the whole user table
		indexer.indexArtifacts(user.getClass());
	}

	/**
	 * Yields null for a name the mapping file does not define.
	 */
	protected SMProperty getProperty(String propName) {
		return properties.get(propName);
	}

	/**
	 * Method which reads properties from the given mapping file.
	 */
	protected Map<String, SMProperty> readProperties(String filename) throws IOException, SAXException {
		// Parses the file with rules from addQueryRules; the Digester calls addProperty on this
		// realm for each property element, and the collected list is then keyed by name.
		File file = new File(filename);
		log.info("Reading properties from <" + file.getAbsolutePath() + ">");

		Reader reader = new BufferedReader(new FileReader(file));
		try {
			try {
				// set up the digester
				Digester d = new Digester();
				d.clear();

				addQueryRules(d);

				// Assign the current java object to the digester. All methods calls will use it.
				d.push(this);

				// don't fetch the dtd
				d.setValidating(false);

				// parse the given xml
				d.parse(reader);

				// Entries with no name are skipped, and a later entry with the same name replaces
				// an earlier one.
				Map<String, SMProperty> props = new HashMap<String, SMProperty>();

				for (SMProperty prop : propertiesList) {
					String propName = prop.getName();

					if (log.isDebugEnabled()) {
						log.debug("Property <" + propName + "> value: <" + prop.getValue() + "> sync: " + prop.isSync());
					}

					if (propName != null) {
						props.put(propName, prop);
					}
				}

				return props;
			} catch (SAXParseException ex) {
				log.fatal("parsing error at line: " + ex.getLineNumber() + " col: "
						+ ex.getColumnNumber(), ex);
				throw ex;
			}
		} finally {
			// Runs on success and on any parse or read failure, so the file handle is always
			// released.
			reader.close();
		}
	}

	/**
	 * Adds specific rules to the digester.
	 */
	protected void addQueryRules(Digester d) {
		String PROPERTIES_RULE_PREFIX = "map/properties";
		String PROPERTY_RULE_PREFIX = PROPERTIES_RULE_PREFIX + "/property";

		// Attributes of the root element are set onto the realm itself, because it is the object
		// pushed onto the Digester stack.
		d.addSetProperties("map");

		// Each property element creates an SMProperty, fills it from its attributes, and hands it
		// to addProperty when the element ends.
		d.addObjectCreate(PROPERTY_RULE_PREFIX, SMProperty.class);
		d.addSetNext(PROPERTY_RULE_PREFIX, "addProperty");

		d.addSetProperties(PROPERTY_RULE_PREFIX);

		// convert sync to bool
		d.addCallMethod(PROPERTY_RULE_PREFIX, "setSync", 1, new Class[] { boolean.class });
		d.addCallParam(PROPERTY_RULE_PREFIX, 0, "sync");
	}

	/**
	 * Called by the Digester during parsing; creates the static list lazily on the first property.
	 */
	public void addProperty(SMProperty property) {
		if (propertiesList == null) {
			propertiesList = new ArrayList<SMProperty>();
		}
		propertiesList.add(property);
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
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
}

package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.core.ContextAssembler;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.AbstractContextMapper;

/**
 * The <code>LdapUserContextMapper</code> class.
 */
public class LdapUserContextMapper extends AbstractContextMapper implements ContextAssembler {

	private static final Logger logger = Logger.getLogger(LdapUserContextMapper.class);

	// LDAP Properties

	private String userId = "uid";
	private String lastName = "cn";
	private String firstName = "sn";
	private String phone = "telephoneNumber";
	private String email = "mail";
	private String zip = "postalCode";
	private String company = "ou";
	private String country = "co";
	private String mobile = "mobile";
	private String title = "title";
	private String address = "streetAddress";
	private String city = "L";
	private String state = "st";
	private String timeZone = "timeZone";
	private String password = "userPassword";

	/**
	 * Key is the LDAP attribute name, value the UserDto property name. Two fields set to the same
	 * attribute collapse into one key, and the later put wins.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * Initializes the mapping between LDAP and database fields.
	 */
	protected void initMapping() {
		// Built lazily and rebuilt after any setter clears it, so a changed attribute name takes
		// effect on the next mapping.
		if (map.isEmpty()) {
			map.put(this.userId, "name");
			map.put(this.lastName, "lastName");
			map.put(this.firstName, "firstName");
			map.put(this.phone, "phone");
			map.put(this.email, "email");
			map.put(this.zip, "zip");
			map.put(this.company, "company");
			map.put(this.country, "country");
			map.put(this.mobile, "mobile");
			map.put(this.title, "title");
			map.put(this.address, "address");
			map.put(this.city, "city");
			map.put(this.state, "state");
			map.put(this.timeZone, "timeZonePattern");
			map.put(this.password, "password");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object doMapFromContext(final DirContextOperations context) {
		initMapping();
		if (logger.isDebugEnabled()) {
			logger.debug("DN <" + context.getDn() + "> name-in-name-space <" + context.getNameInNamespace() + ">");
		}
		final UserDto user = new UserDto();
		// The DN is relative to the configured base, which is the form the DAO and tests compare
		// against.
		user.setLdapName(context.getDn());
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			final String ldapKey = it.next();
			final String userKey = map.get(ldapKey);
			// Only the first value of a multi-valued attribute is used. An absent attribute leaves
			// the property unset.
			final Object value = context.getObjectAttribute(ldapKey);
			if (value != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("ldap-property <" + ldapKey + "> user-property <" + userKey + "> value <" + value + ">");
				}
				try {
					// Every value is set as a String. A property of another type fails here and is
					// skipped.
					PropertyUtils.setProperty(user, userKey, value.toString());
				} catch (Exception ex) {
					// One failing property does not stop the others from being mapped.
					logger.warn(ex.toString());
				}
			}
		}
		return user;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mapToContext(final Object obj, final Object ctx) {
		final UserDto user = (UserDto) obj;
		final DirContextOperations context = (DirContextOperations) ctx;
		initMapping();
		// The object classes are written on every call, updates included.
		context.setAttributeValues("objectclass", new String[] { "person", "inetOrgPerson" });
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			final String ldapKey = it.next();
			final String userKey = map.get(ldapKey);
			try {
				// Every mapped property is read and written, so update also resends fields that
				// were not changed.
				final Object value = PropertyUtils.getProperty(user, userKey);
				context.setAttributeValue(ldapKey, value);
			} catch (Exception ex) {
				logger.warn(ex.toString());
			}
		}
	}

	/**
	 * @param userId
	 *            the userId to set.
	 */
	public void setUserId(String userId) {
		// Clearing makes initMapping rebuild with the new attribute name. Otherwise the old name
		// would stay mapped.
		this.map.clear();
		this.userId = userId;
	}

	/**
	 * @param lastName
	 *            the lastName to set.
	 */
	public void setLastName(String lastName) {
		this.map.clear();
		this.lastName = lastName;
	}

	/**
	 * @param firstName
	 *            the firstName to set.
	 */
	public void setFirstName(String firstName) {
		this.map.clear();
		this.firstName = firstName;
	}

	/**
	 * @param phone
	 *            the phone to set.
	 */
	public void setPhone(String phone) {
		this.map.clear();
		this.phone = phone;
	}

	/**
	 * @param email
	 *            the email to set.
	 */
	public void setEmail(String email) {
		this.map.clear();
		this.email = email;
	}

	/**
	 * @param zip
	 *            the zip to set.
	 */
	public void setZip(String zip) {
		this.map.clear();
		this.zip = zip;
	}

	/**
	 * @param company
	 *            the company to set.
	 */
	public void setCompany(String company) {
		this.map.clear();
		this.company = company;
	}

	/**
	 * @param country
	 *            the country to set.
	 */
	public void setCountry(String country) {
		this.map.clear();
		this.country = country;
	}

	/**
	 * @param mobile the mobile to set
	 */
	public void setMobile(String mobile) {
		this.map.clear();
		this.mobile = mobile;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.map.clear();
		this.title = title;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.map.clear();
		this.address = address;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.map.clear();
		this.city = city;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.map.clear();
		this.state = state;
	}

	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
		this.map.clear();
		this.timeZone = timeZone;
	}

	/**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.map.clear();
        this.password = password;
    }
}

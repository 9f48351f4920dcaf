package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.core.ContextAssembler;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextOperations;

public class UserMapper implements ContextMapper, ContextAssembler {

	/** Class logger. */
	public static final Logger logger = Logger.getLogger(UserMapper.class);

	/** Properties which should not be mapped to LDAP. */
	public static final Set<String> DONT_MAP = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
			"realName", "ldapName", "iconUrl", "urlLink", "interwikiLink", "shortDescription",
			"mapUrl", "datePattern", "dateTimePattern", "dateFormatPattern", "dateTimeFormatPattern",
			"unused0", "unused1",
	})));

    /** Default template, usable with {@link #getMapping(UserDto)}. */
	public static final UserDto DEFAULT_MAPPING = new ReadOnlyUserDto(createDefaultMapping());

	/** Creates the default mapping from {@link UserDto} properties to standard LDAP attribute names. */
    private static UserDto createDefaultMapping() {

    	final UserDto dflt = new UserDto();

        dflt.setName("uid");
        dflt.setPassword("userPassword");
        dflt.setTitle("title");
        dflt.setFirstName("givenName");
        dflt.setLastName("sn");
        dflt.setCompany("ou");
        dflt.setAddress("streetAddress");
        dflt.setZip("postalCode");
        dflt.setCity("L");
        dflt.setState("st");
        dflt.setCountry("co");
        dflt.setTimeZonePattern("timeZonePattern");
        dflt.setEmail("mail");
        dflt.setPhone("telephoneNumber");
        dflt.setMobile("mobile");

        return dflt;
    }

    /**
	 * Creates attribute mapping - provide only strings, i.e. Strings
	 *
	 * @return {@link UserDto} property names as key, LDAP attribute names as
	 *         value, or <code>null</code> if <code>template</code> is <code>null</code>
	 */
	public static Map<String, String> getMapping(UserDto template) {

		Map<String, String> mapping = null;
		if (template != null) {
			mapping = new HashMap<String, String>(16);
			PropertyDescriptor[] properties = PropertyUtils.getPropertyDescriptors(UserDto.class);
			for (PropertyDescriptor property : properties) {
				// Properties which are not required in LDAP mapping
				if (!DONT_MAP.contains(property.getName())) {
					Method getter = property.getReadMethod();
					Method setter = property.getWriteMethod();
					// Exclude read-only and write-only properties, and those of non-String type
					if (getter != null && setter != null && String.class.equals(getter.getReturnType())) {
						try {
							String ldapAttribute = (String) getter.invoke(template);
							if (StringUtils.isNotBlank(ldapAttribute)) {
								mapping.put(property.getName(), ldapAttribute);
							}
						}
						catch (Throwable ex) {
							// Failing getter -> ignore this property
						}
					}
				}
			}
		}
		return mapping;
	}

	/** @see #getMapping(UserDto) */
	private Map<String, String> mapping;

	/** Mail suffix as specified @ {@link #setMailSuffix(String)}. */
	private String emailSuffix;

	public UserMapper(UserDto template) {
		this(getMapping(template)); // could be null -> uses an empty mapping
	}

	public UserMapper(Map<String, String> mapping) {
		super();
		setMapping(mapping);
	}

	protected void setMapping(Map<String, String> mapping) {
		this.mapping = ((mapping != null) && (mapping.size() > 0)) ? Collections.unmodifiableMap(mapping) : Collections.<String, String> emptyMap();
	}

	public Map<String, String> getMapping() {
		return mapping;
	}

	/**
	 * @return {@link #getMapping() mapping} values converted to an array of
	 *         attribute names.
	 */
	public String[] getAttributes() {
		return mapping.values().toArray(new String[mapping.size()]);
	}

    /**
     * Sets the mail suffix used from/to appending to/from {@link UserDto#setEmail(String) UserDto.email}
     * Avoid setting trivial suffix, like <code>@</code>
     */
	public void setMailSuffix(String suffix) {
		emailSuffix = StringUtils.trimToNull(suffix);
	}

    /** @return Optional String suffix which is trimmed from email. Default is <code>null</code>. */
	public String getMailSuffix() {
		return emailSuffix;
	}

    /**
     * Maps LDAP data to {@link UserDto} according to the {@link #getMapping() mapping}.
     * The {@link #setMailSuffix(String) suffix}, if specified, is appended to the mail address.
     */
	public UserDto mapFromContext(Object ctx) {

		DirContextOperations context = (DirContextOperations)ctx;
		// Initialize result
		final UserDto user = new UserDto();

		user.setLdapName(context.getDn());

		// Loop through all set attributes values
		for (Map.Entry<String, String> property : mapping.entrySet()) {
			try {
				Object value = context.getObjectAttribute(property.getValue());
				if (value != null) {
					String strval = StringUtils.trimToNull(value.toString());

					if (strval != null) {
						if (emailSuffix != null && "email".equals(property.getKey())) {
							strval += emailSuffix;
						}
						PropertyUtils.setProperty(user, property.getKey(), strval);
					}
				}
			} catch (Exception ex) {
				logger.warn("Setting UserDto." + property.getKey() + " from LDAP attribute '" + property.getValue() + "' failed: " + ex);
			}
		}

		return user;
	}

	/**
	 * Streamlines the {@link #getMapping() provided attributes} to the
	 * supplied LDAP context.
	 */
	public void mapToContext(Object obj, Object ctx) {

		DirContextOperations context = (DirContextOperations)ctx;
		if (obj instanceof UserDto) {
			UserDto user = (UserDto)obj;
			context.setAttributeValues("objectclass", new String[] { "person", "inetOrgPerson" });
			// Loop through all set attributes values
			for (Map.Entry<String, String> property : mapping.entrySet()) {
				if (property.getValue() != null) {
					try {
						Object value = PropertyUtils.getProperty(user, property.getKey());
						if (value != null) {
							if (emailSuffix != null && "email".equals(property.getKey())) {
								value = StringUtils.substringBefore((String)value, emailSuffix);
							}
							context.setAttributeValue(property.getValue(), value);
						}
					}
					catch (Exception ex) {
						logger.warn("Setting LDAP attribute '" + property.getValue() + "' from UserDto." + property.getKey() + " failed: " + ex);
					}
				}
			}
		}
	}

	/**
	 * Copies the mapped, non-blank properties (except the password) from <code>updatedPerson</code>
	 * to <code>person</code> where they differ.
	 * @return Is <code>true</code> when <code>person</code> was changed
	 */
	public boolean updateProperties(UserDto person, UserDto updatedPerson){
		boolean modified = false;
		if ((person != null) && (updatedPerson != null)) {
			// Loop through all attributes
			for (Map.Entry<String, String> property : mapping.entrySet()) {
				final String propertyKey = property.getKey();
				// The password is never copied
				if (!"password".equals(propertyKey)) {
					if (property.getValue() != null) {
						try {
							String oldVal = (String)PropertyUtils.getProperty(person, propertyKey);
							String newVal = StringUtils.trimToNull((String)PropertyUtils.getProperty(updatedPerson, propertyKey));
							// Changes actually updated to "person"?
							if (newVal != null) {
								if (NamedDto.compareString(oldVal, newVal) != 0) {
									PropertyUtils.setProperty(person, propertyKey, newVal);
									modified = true;
								}
							}
						} catch (Exception ex) {
							logger.warn("updateProperty <" + propertyKey + "> failed: " + ex);
						}
					}
				}
			}
		}
		return modified;
	}
}

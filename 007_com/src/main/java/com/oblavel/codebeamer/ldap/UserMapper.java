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
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.core.ContextAssembler;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextOperations;

/**
 * Maps attributes from an LDAP record to properties of a user object and back.
 */
public class UserMapper implements ContextMapper, ContextAssembler {

	public static final Logger logger = Logger.getLogger(UserMapper.class);
	
	/**
	 * These UserDto properties should not be mapped to LDAP attributes.
	 */
	public static final Set<String> DONT_MAP;
	static {
		// Properties listed here are never read from or written to LDAP, even when the template
		// holds a value for them.
		Set<String> dontMap = new HashSet<String>(Arrays.asList(
				"realName",
				"ldapName",
				"iconUrl", "urlLink", "interwikiLink", "shortDescription", "mapUrl", "datePattern", "dateTimePattern", "dateFormatPattern", "dateTimeFormatPattern", "unused0", "unused1",
				"status"
		));
		DONT_MAP = Collections.unmodifiableSet(dontMap);
	}

	/**
	 * The default mapping used to create a new user mapping.
	 * Each property holds the name of the LDAP attribute it is mapped to.
	 */
	public static final UserDto DEFAULT_MAPPING;
	
	private static UserDto createDefaultMapping() {
        UserDto dflt = new UserDto();

		dflt.setName("uid");
		dflt.setPassword("userPassword");
		
		dflt.setTitle("title");
		// Note that first name maps to "givenName" and last name to "sn"; changing these alters every
		// mapping built from the default.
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

	static {
	    // Wrapped read-only so shared default values cannot be changed through this constant.
	    DEFAULT_MAPPING = new ReadOnlyUserDto(createDefaultMapping());
	}
	
	/**
	 * Convert the UserDto that maps LDAP attributes to UserDto properties to a map.
	 * 
	 * @param template	the template object whose properties will be mapped to LDAP attributes, may be NULL
	 * @return			the map which is suitable to be passed to the {@link UserMapper#UserMapper(Map) mapper's constructor}
	 */
	public static Map<String,String> getMapping(UserDto template) {
		// Returns null for a null template; setMapping turns null into an empty mapping.
		Map<String,String> mapping = null;
		if (template != null) {
			mapping = new HashMap<String,String>(16);
			
			for (PropertyDescriptor property: PropertyUtils.getPropertyDescriptors(UserDto.class)) {
				if (DONT_MAP.contains(property.getName())) continue;
				
				Method getter = property.getReadMethod();
				Method setter = property.getWriteMethod();
				// Only read-write String properties qualify, since values are set back as strings.
				if (getter == null || setter == null) continue;
				if (!String.class.equals(getter.getReturnType())) continue;
	
				try {
					String ldapAttribute = (String) getter.invoke(template);
					// Blank template values mean the property is unmapped.
					if (StringUtils.isNotBlank(ldapAttribute)) {
						mapping.put(property.getName(), ldapAttribute);
					}
				} catch(Throwable ignored) {}
			}
		}
		
		return mapping;
	}
	
	
	//
	// members
	//
	
	private Map<String,String> mapping;
	
	/**
	 * If != null then append this suffix to the email when reading it from LDAP.
	 * When writing it to LDAP strip the email suffix from users email address.
	 */
	private String emailSuffix;
	
	
	//
	// ctor
	//
	
	/**
	 * Create a new UserMapper using the given {@link UserDto} as a template to setup the mapping between
	 * user properties and LDAP attributes.
	 * 
	 * @param template	the mapping template
	 */
	public UserMapper(UserDto template) {
		this(getMapping(template));
	}
	
	/**
	 * Create a new UserMapper
	 * 
	 * @param mapping	a map of user-property to LDAP-attribute-name pairs
	 */
	public UserMapper(Map<String,String> mapping) {
		setMapping(mapping);
	}

	
	//
	// operations
	//
	
	protected void setMapping(Map<String,String> mapping) {
		// Null or empty input becomes an immutable empty map, so later loops never see null; the
		// stored map is a read-only view, not a copy.
		this.mapping = (mapping == null || mapping.size() <= 0) ? Collections.<String,String>emptyMap() : Collections.unmodifiableMap(mapping);
	}
	
	public Map<String,String> getMapping() {
		return mapping;
	}

	/**
	 * Create a string array from all the attribute names so it can be passed to JNDI.
	 */
	public String[] getAttributes() {
		// Several properties mapped to the same attribute give repeated names in the array.
		return mapping.values().toArray(new String[mapping.size()]);
	}
	
	public void setMailSuffix(String suffix) {
		// Blank suffixes become null, which disables suffix handling in both directions.
		this.emailSuffix = StringUtils.trimToNull(suffix);
	}
	
	/**
	 * @return an email suffix to be appended to email addresses read from LDAP (may be NULL)
	 */
	public String getMailSuffix() {
		return this.emailSuffix;
	}
	
	/**
	 * Creates an object (e.g. User) corresponding to the contents of the Context.
	 * 
	 * @param ctx	the Context object from which the attributes are read
	 * @return		a new UserDto object
	 * 
	 * @see org.springframework.ldap.core.ContextMapper#mapFromContext(java.lang.Object)
	 */
	@Override
	public UserDto mapFromContext(Object ctx) {
		DirContextOperations context = (DirContextOperations) ctx;
		
		UserDto user = new UserDto();
		user.setLdapName( context.getDn() );
		
		for (Entry<String,String> property: mapping.entrySet()) {
			try {
				Object value = context.getObjectAttribute( property.getValue() );
				if (value != null) {
					// Blank attribute values are skipped, leaving the property at its default.
					String strval = StringUtils.trimToNull( value.toString() );
					if (strval != null) {
						if (this.emailSuffix != null && "email".equals(property.getKey())) {
							strval += this.emailSuffix;
						}
						PropertyUtils.setProperty(user, property.getKey(), strval);
					}
				}
			} catch (Exception ex) {
				logger.warn("Setting UserDto."+property.getKey()+" from LDAP attribute '"+property.getValue()+"' failed: "+ex);
			}
		}
		
		return user;
	}

	/**
	 * Stores the state of obj into ctx.
	 * 
	 * @param obj	the object from which the state should be stored (probably a UserDto)
	 * @param ctx	the context into which the state should be stored
	 * 
	 * @see org.springframework.ldap.core.ContextAssembler#mapToContext(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void mapToContext(Object obj, Object ctx) {
		DirContextOperations context = (DirContextOperations) ctx;
		
		if (obj instanceof UserDto) {
			UserDto user = (UserDto) obj;
			
			/*
			 * A person entry gets the object classes (person) and (inetOrgPerson).
			 */
			context.setAttributeValues("objectclass", new String[]{"person","inetOrgPerson"});
			
			for (Entry<String,String> property: this.mapping.entrySet()) {
				if (property.getValue() != null) {
					try {
						Object value = PropertyUtils.getProperty(user, property.getKey());
						if (value != null) {
							// strip email extension suffix
							if (this.emailSuffix != null && "email".equals(property.getKey())) {
								// Removes the first occurrence of the suffix and everything after
								// it; an address without the suffix is written unchanged.
								value = StringUtils.substringBefore((String)value, this.emailSuffix); 
							}
							context.setAttributeValue(property.getValue(), value);
						}
					} catch (Exception ex) {
						logger.warn("Setting LDAP attribute '"+property.getValue()+"' from UserDto."+property.getKey()+" failed: "+ex);
					}
				}
			}
			
		}
	}

	
	/**
	 * Retrieves all attribute values from 'source' that are mapped to properties that are
	 * updateable via LDAP attributes and copies them from 'source' into 'target'.
	 * The password is never copied.
	 * 
	 * @param target	the target user into which the values should be copied, may be null
	 * @param source	the source user from which the values should be read, may be null
	 * @return			true if the target object was modified, false if not
	 */
	public boolean updateProperties(UserDto target, UserDto source) {
		boolean modified = false;

		if (target != null && source != null) {
			for (Entry<String,String> property: this.mapping.entrySet()) {
				String propertyKey = property.getKey();
				// Password is never copied, whatever the mapping says.
				if (!"password".equals(propertyKey) && property.getValue() != null) {
					try {
						String oldVal = (String) PropertyUtils.getProperty(target, propertyKey);
						String newVal = StringUtils.trimToNull( (String)PropertyUtils.getProperty(source, propertyKey) );
						
						// Blank source values never erase a target value; only differing non-blank
						// values are copied.
						if (newVal != null && NamedDto.compareString(oldVal, newVal) != 0) {
							PropertyUtils.setProperty(target, propertyKey, newVal);
							modified = true;
						}
					} catch (Exception ex) {
						logger.warn("updateProperty <"+propertyKey+"> failed: "+ex);
					}
				}
			}
		}
		
		return modified;
	}
	
}

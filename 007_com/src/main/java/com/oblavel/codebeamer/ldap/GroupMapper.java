/*
 * Turns an LDAP group entry into an LdapGroupDto for read-only group lookups; writing back to LDAP
 * is not supported. The group's DN is always set. Each configured attribute is then copied onto
 * the DTO bean property of the same key through reflection. Missing, blank or failing attributes
 * are logged and skipped, so one bad attribute never stops the group from being returned.
 */
package com.oblavel.codebeamer.ldap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.core.ContextAssembler;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextOperations;

/**
 * Maps a LDAP record to a LdapGroupDto instance.
 */
public class GroupMapper implements ContextMapper, ContextAssembler {
	/** Logger. */
	public static final Logger logger = Logger.getLogger(GroupMapper.class);

	/** Fieldmapping between the fields of the LdapGroupDto class and the LDAP attributes. */
	private final Map<String, String> fieldMapping = new HashMap<String, String>()	{
		{
			// Key is the DTO property set through PropertyUtils, so it needs a matching setter on
			// LdapGroupDto; the value is the LDAP attribute name used in log messages.
			put("name", "name");
		}
	};

	@Override
	public void mapToContext(Object obj, Object ctx) {
		// not supported, groups are only read
	}

	@Override
	public Object mapFromContext(Object ctx) {
		DirContextOperations context = (DirContextOperations) ctx;
		LdapGroupDto group = new LdapGroupDto();

		// The DN is copied unconditionally, so every returned group carries its LDAP name even if
		// no attribute could be mapped.
		group.setLdapName(context.getDn());

		for (String ldapGroupDtoField : fieldMapping.keySet()) {
			String ldapField = fieldMapping.get(ldapGroupDtoField);

			try {
				Object attribute = context.getObjectAttribute(ldapGroupDtoField);
				// Values whose text is empty or whitespace are treated as absent and leave the
				// property null.
				if (attribute != null && StringUtils.trimToNull(attribute.toString()) != null) {
					logger.debug("Setting LdapGroupDto." + ldapGroupDtoField + " from LDAP attribute <" + ldapField
							+ "> to: <" + attribute + ">");
					PropertyUtils.setProperty(group, ldapGroupDtoField, attribute);
				} else {
					logger.debug("LDAP attribute <" + ldapField + "> is not exist or empty!");
				}
			} catch (Exception ex) {
				logger.warn("Setting LdapGroupDto." + ldapGroupDtoField + " from LDAP attribute <"
						+ ldapField + "> failed: " + ex);
			}
		}

		return group;
	}
}

package com.oblavel.codebeamer.ldap;

import javax.naming.Name;

/**
 * Holds what GroupMapper reads for a group: its DN and the "name" attribute, which is set through
 * the property name "name".
 */
public class LdapGroupDto {
	private Name ldapName;
	private String name;

	/**
	 * Sets the group's DN.
	 *
	 * @param dn Group's DN
	 */
	public void setLdapName(final Name dn) {
		this.ldapName = dn;
	}

	public Name getLdapName() {
		return ldapName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

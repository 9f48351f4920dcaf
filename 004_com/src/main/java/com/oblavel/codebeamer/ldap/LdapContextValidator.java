package com.oblavel.codebeamer.ldap;

import javax.naming.directory.SearchControls;

import org.springframework.ldap.pool.validation.DefaultDirContextValidator;

public class LdapContextValidator extends DefaultDirContextValidator {

	/**
	 * Default constructor for LDAP validator, uses {@link SearchControls#OBJECT_SCOPE} by default.
	 * 
	 * @see SearchControls#OBJECT_SCOPE
	 * @see #LdapContextValidator(int)
	 */
	public LdapContextValidator() {
		this(SearchControls.OBJECT_SCOPE);
	}
	
	/**
	 * Creates validator with the given search scope set on its {@link #getSearchControls() search controls}.
	 * 
	 * @param searchScope the search scope, e.g. {@link SearchControls#OBJECT_SCOPE} or {@link SearchControls#ONELEVEL_SCOPE}
	 */
	public LdapContextValidator(int searchScope) {
		
		// The validator runs its check search with this scope. Object scope reads only the base
		// entry, so each check stays cheap.
		getSearchControls().setSearchScope(searchScope);
	}

}

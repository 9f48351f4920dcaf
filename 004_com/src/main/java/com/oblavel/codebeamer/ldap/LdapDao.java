/*
 * Declares the user-directory operations: writing entries from a UserDto, searching or listing
 * under a base, looking up by DN, and checking a password. Results come back as UserDto objects.
 * Lookup and DN-based authentication accept either a String or a javax.naming.Name.
 */
package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.naming.Name;

public interface LdapDao {

	public abstract void create(UserDto person);

	public abstract void delete(UserDto person);

	public abstract void update(UserDto person);

	public abstract List<UserDto> search(String base, String searchFilter);

	public abstract List<UserDto> search(final String base, int searchScope, final String searchFilter);

	public abstract List<UserDto> listBindings(String base);

	public abstract List<String> list(String base);

	public abstract List<UserDto> findAll();

	public abstract UserDto lookup(String dn);

	public abstract UserDto authenticate(String userAuthDN, String userPassword);

	public abstract UserDto lookup(Name dn);

	public abstract UserDto authenticate(Name userAuthDN, String userPassword);
	
	/**
	 * In the shown implementation, this searches with subtree scope and returns null unless
	 * exactly one entry matches the filter.
	 */
	public abstract UserDto authenticate(String base, String filter, final String userPassword);
	
	public abstract UserDto authenticate(String base, int searchScope, String filter, final String userPassword);
	
	public abstract boolean updateProperties(UserDto person, UserDto updatedPerson);
}

package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.naming.Name;

/**
 * User Data Access Interface.
 */
public interface LdapDao {

	/**
	 * Writes a new entry under the user's LDAP name, with attributes taken from the user's
	 * properties.
	 */
	public abstract void create(final UserDto newUser);

	public abstract void update(final UserDto updatedUser);

	public abstract void delete(final UserDto newUser);

	/**
	 * Returns the matching user when the credentials are accepted, and null when no entry under
	 * base accepts them.
	 */
	public abstract UserDto authenticate(String base, String name,
			String credentials);

	/**
	 * Returns all users filtered by the specified parameter. The default filter
	 * '(objectclass=*)' means empty filter, hence this method returns all
	 * entries.
	 * 
	 * @param filter
	 *            the search filter
	 * @return the list of users.
	 */
	public abstract List<UserDto> search(String base, String filter);

	/**
	 * Returns all users.
	 * 
	 * @return the list of users.
	 */
	public abstract List<UserDto> findAll();
	
	/**
	 * Returns a list of context names below the specified base context.
	 * 
	 * @param base
	 *            the base context.
	 * @return the list of context names.
	 */
	public abstract List<String> list(final String base);

	/**
	 * Returns a list of user bindings bellow the specified base context.
	 * 
	 * @param base
	 *            the base context.
	 * @return the list of bindings.
	 */
	public abstract List<UserDto> listBindings(final String base);

	/**
	 * Returns a user with the specified dn. Same as
	 * {@link #lookup(Name dn)}.
	 * 
	 * @param dn
	 *            the name
	 * @return the user with the specified name.
	 */
	public abstract UserDto lookup(final String dn);

	/**
	 * Returns a user with the specified dn. Same as
	 * {@link #lookup(String dn)}.
	 * 
	 * @param dn
	 *            the name
	 * @return the user with the specified name.
	 */
	public abstract UserDto lookup(Name dn);
}

package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.security.auth.login.LoginException;

/**
 * Data access for LDAP users and groups. The authenticate methods throw LoginException subtypes
 * whose messages are message keys, and they return the user with its authentication flag set.
 */
public interface LdapDao {

	/** Create a user. */
	public void create(UserDto user);

	/** Update a user. */
	public void update(UserDto user);

	/** Remove a user. */
	public void delete(UserDto user);

	/** List all users. */
	public List<UserDto> findAll();

	/** List the names of the entries under a specified base. */
	public List<String> list(String base);

	/** List the users bound under a specified base. */
	public List<UserDto> listBindings(String base);

	/** Lookup one user. */
	public UserDto lookup(Name dn);

	/** Lookup a single user. */
	public UserDto lookup(String dn);

	/** Search for users. Equivalent to search(base, SearchControls.SUBTREE_SCOPE, filter) */
	List<UserDto> search(String base, String filter);

	/** Search for users. */
	List<UserDto> search(String base, int scope, String filter);

	/**
	 * Searches each base in turn and joins the results; null or empty input gives an empty list.
	 */
	List<UserDto> search(Enumeration<String> base, int scope, String filter);

	/**
	 * Same as the Enumeration variant, iterating the given bases.
	 */
	List<UserDto> search(Iterable<String> base, int scope, String filter);

	/** Authenticate a user. */
	public UserDto authenticate(Name dn, String password) throws LoginException;

	/** Authenticate a single user. */
	public UserDto authenticate(String dn, String password) throws LoginException;

	/** Authenticate a user. Equivalent to authenticate(base, SearchControls.SUBTREE_SCOPE, filter, password) */
	UserDto authenticate(String base, String filter, String password) throws LoginException;

	/**
	 * Succeeds only when exactly one entry matches; zero or several matches throw
	 * AccountNotFoundException.
	 */
	UserDto authenticate(String base, int scope, String filter, String password) throws LoginException;

	/**
	 * The first base with exactly one match is used. If a base has several matches, the search
	 * stops and the login fails; later bases are not tried.
	 */
	UserDto authenticate(Enumeration<String> base, int scope, String filter, String password) throws LoginException;

	/**
	 * Same as the Enumeration variant, iterating the given bases.
	 */
	UserDto authenticate(Iterable<String> base, int scope, String filter, String password) throws LoginException;

	/**
	 * Update properties of the UserDto pojo without modifying the LDAP databse.
	 *
	 * @param dest <code>UserDto</code> instance to be updated.
	 * @param src <code>UserDto</code> instance to update <param>dst</param> with.
	 * @return <code>true</code> when any of <param>dst</param> were changed.
	 */
	boolean updateProperties(UserDto dest, UserDto src);

	/**
	 * Find all user group that the user belongs to.
	 *
	 * @param userDN
	 *            DN of the user to search the user's groups for.
	 * @return Returns the list of the user's groups.
	 * @throws InvalidNameException
	 */
	List<LdapGroupDto> findUserGroups(Name userDN) throws InvalidNameException;
}

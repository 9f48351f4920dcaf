/*
 * Integration tests that run the LdapDao against a live directory, which must hold exactly one
 * top-level entry, an "ou=people" branch and a "test3" account whose password is "test3". The dao
 * is injected through setLdapDao before the tests run. The create tests take a findAll snapshot,
 * add a user under ou=people with random values, check that the count rose by one, then delete the
 * user and check that the count is back, so they assume nothing else writes to the directory
 * meanwhile. Lookups of missing names are expected to throw, not to return null.
 */
package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.ldap.core.DistinguishedName;

/**
 * Tests Ldap Data Access Layer.
 */
public class LdapDaoTests extends AbstractCodeBeamerTests {

	private static Logger logger = Logger.getLogger(LdapDaoTests.class);

	/**
	 * Relative base for every entry the tests create or search; appending a suffix such as "X" or
	 * "xNEVERx" gives a base that does not exist.
	 */
	public static final String OU_PEOPLE = "ou=people";
	private LdapDao ldapDao;

	/**
	 * Random text keeps the created uids and attribute values unique between runs, so a leftover
	 * entry from an earlier run does not clash.
	 */
	protected String getRandomString() {
		return TestObjectFactory.getRandomString();
	}

	/**
	 * Tests lookup existing nodes.
	 */
	public void testLookup() throws Exception {
		// Only entries with a non-null name are re-read by their DN and compared field by field;
		// entries without one are skipped but still must not make the whole list empty.
		final List<UserDto>users = this.ldapDao.findAll();
		assertFalse(users.isEmpty());
		int matchingAccounts = 0;
		for (UserDto user : users) {
			if (user.getName() != null) {
				final UserDto user2 = this.ldapDao.lookup(user.getLdapName());
				assertNotNull(user.getName());
				assertNotNull(user.getFirstName());
				assertNotNull(user.getLastName());
				assertNotNull(user.getEmail());
				assertEquals(user.getName(), user2.getName());
				assertEquals(user.getFirstName(), user2.getFirstName());
				assertEquals(user.getLastName(), user2.getLastName());
				assertEquals(user.getEmail(), user2.getEmail());
				matchingAccounts++;
			}
		}
		logger.info("Accounts: " + matchingAccounts);
		// there must be test LDAP accounts ("test3" etc.)
		assertTrue(matchingAccounts > 0);
		// A random uid plus "x" under ou=people must not exist, so lookup has to throw; fail()
		// raises an Error, which catch (Exception) does not swallow.
		final DistinguishedName nonExistingName = new DistinguishedName(OU_PEOPLE);
		nonExistingName.add("uid="+getRandomString() + "x");
		try {
			this.ldapDao.lookup(nonExistingName);
			fail(nonExistingName.toString());
		} catch (Exception ex) {
			// expected
		}
	}

	/**
	 * Tests listing bindings.
	 */
	public void testListBindings() {
		// The root must have exactly one binding, and each binding's LDAP name, used as a base,
		// must list at least one child.
		final List<UserDto>names = this.ldapDao.listBindings("");
		assertEquals(1, names.size());
		for (final UserDto user : names) {
			final List<UserDto>users = this.ldapDao.listBindings(user.getLdapName().toString());
			assertFalse(users.isEmpty());
		}
	}

	/**
	 * Tests listing context names.
	 */
	public void testList() {
		// An unknown base gives an empty list rather than an exception.
		assertTrue(this.ldapDao.list(OU_PEOPLE + "xNEVERx").isEmpty());
		assertFalse(this.ldapDao.list(OU_PEOPLE).isEmpty());
		final List<String> result = this.ldapDao.list("");
		assertEquals(1, result.size());
		for (final String entry : result) {
			// Names returned by list are fed back as bases, so they must be usable as base
			// contexts two levels down.
			final List<String> subResult = this.ldapDao.list(entry);
			assertFalse(subResult.isEmpty());
			for (final String subEntry : subResult) {
				final List<String> subResult2 = this.ldapDao.list(subEntry);
				assertNotNull(subResult2);
			}
		}
	}

	/**
	 * Tests creating and deleting nodes with international characters. Note
	 * that the created nodes are also deleted.
	 */
	public void testCrudInternational() throws Exception {
		final List<UserDto>allUsers = this.ldapDao.findAll();
		// German characters in the uid and names check that non-ASCII values survive create,
		// findAll and delete.
		final String id = "uid=" + getRandomString() + TestObjectFactory.createGermanCharacters();
		final DistinguishedName ldapName = new DistinguishedName(OU_PEOPLE);
		ldapName.add(id);
		final UserDto newUser = new UserDto();
		newUser.setLdapName(ldapName);
		newUser.setFirstName("first-" + getRandomString() + TestObjectFactory.createGermanCharacters());
		newUser.setLastName("last-" + getRandomString() + TestObjectFactory.createGermanCharacters());
		newUser.setEmail("m" + getRandomString() + "@company.example");
		newUser.setPhone("0711-" + getRandomString());
		newUser.setPassword("pwd-" + getRandomString());
		this.ldapDao.create(newUser);
		List<UserDto>allUsers2 = this.ldapDao.findAll();
		assertEquals(allUsers.size() + 1, allUsers2.size());
		this.ldapDao.delete(newUser);
		allUsers2 = this.ldapDao.findAll();
		assertEquals(allUsers.size(), allUsers2.size());
	}

	/**
	 * Tests create & read & update & delete new nodes. Note that the created
	 * nodes are also deleted.
	 */
	public void testCrud() throws Exception {
		final List<UserDto>allUsers = this.ldapDao.findAll();
		final String id = "uid=" + getRandomString();
		final DistinguishedName ldapName = new DistinguishedName(OU_PEOPLE);
		ldapName.add(id);
		final UserDto newUser = new UserDto();
		newUser.setLdapName(ldapName);
		newUser.setFirstName("first-" + getRandomString());
		newUser.setLastName("last-" + getRandomString());
		newUser.setEmail("m" + getRandomString() + "@company.example");
		newUser.setPhone("0711-" + getRandomString());
		newUser.setPassword("pwd-" + getRandomString());
		this.ldapDao.create(newUser);
		List<UserDto>allUsers2 = this.ldapDao.findAll();
		assertEquals(allUsers.size() + 1, allUsers2.size());
		// Reading the new entry back by its DN must return every field that was set.
		final UserDto user2 = this.ldapDao.lookup(newUser.getLdapName());
		assertEquals(ldapName, user2.getLdapName());
		assertEquals(newUser.getFirstName(), user2.getFirstName());
		assertEquals(newUser.getLastName(), user2.getLastName());
		assertEquals(newUser.getEmail(), user2.getEmail());
		assertEquals(newUser.getPhone(), user2.getPhone());
		assertNotNull(user2.getPassword());
		// The password read back must exist but differ from the plain text that was set.
		assertFalse(newUser.getPassword().equals(user2.getPassword()));
		final String newFirstName = "fi " + getRandomString();
		final String newLastName = "ls " + getRandomString();
		final String newEmail = "em " + getRandomString();
		final String newPhone = "ph " + getRandomString();
		user2.setFirstName(newFirstName);
		user2.setLastName(newLastName);
		user2.setEmail(newEmail);
		user2.setPhone(newPhone);
		// user2 carries the DN from the lookup, so update changes the same entry, and the
		// following lookup must show all four new values.
		this.ldapDao.update(user2);
		final UserDto user3 = this.ldapDao.lookup(newUser.getLdapName());
		assertEquals(ldapName, user3.getLdapName());
		assertEquals(newFirstName, user3.getFirstName());
		assertEquals(newLastName, user3.getLastName());
		assertEquals(newEmail, user3.getEmail());
		assertEquals(newPhone, user3.getPhone());
		this.ldapDao.delete(user2);
		// After delete, looking up the same DN must throw.
		try {
			this.ldapDao.lookup(user2.getLdapName());
			fail(user2.getLdapName().toString());
		} catch (Exception ex) {
			// expected
		}
		// The final count must match the first snapshot, proving the delete removed exactly the
		// one created entry.
		allUsers2 = this.ldapDao.findAll();
		assertEquals(allUsers.size(), allUsers2.size());
	}

	/**
	 * Tests searching for "test3" account.
	 */
	public void testSearch() throws Exception {
		List<UserDto> result = this.ldapDao.search("", "uid=test3");
		assertFalse(result.isEmpty());

		result = this.ldapDao.search(OU_PEOPLE, "uid=test3");
		assertFalse(result.isEmpty());

		result = this.ldapDao.search("", "uid=test3X");
		assertTrue(result.isEmpty());

		result = this.ldapDao.search(OU_PEOPLE + "X", "uid=test3");
		assertTrue(result.isEmpty());
	}

	/**
	 * Tests authenticating with password for existing accounts.
	 */
	public void testAuthenticateExistingAccount() throws Exception {
		// Both an empty base and ou=people must find the test3 account by its relative uid.
		assertNotNull(this.ldapDao.authenticate("", "uid=test3", "test3"));

		assertNotNull(this.ldapDao.authenticate(OU_PEOPLE, "uid=test3", "test3"));
	}

	/**
	 * Tests authenticating with password.
	 */
	public void testAuthenticate() throws Exception {
		final String id = "uid=" + getRandomString();
		final DistinguishedName ldapName = new DistinguishedName(OU_PEOPLE);
		ldapName.add(id);
		final UserDto newUser = new UserDto();
		newUser.setName(null);
		newUser.setLdapName(ldapName);
		newUser.setFirstName("first-" + getRandomString());
		newUser.setLastName("last-" + getRandomString());
		newUser.setEmail("m" + getRandomString() + "@company.example");
		newUser.setPhone("0711-" + getRandomString());
		final String password = "pwd" + getRandomString();
		newUser.setPassword(password);
		this.ldapDao.create(newUser);
		final UserDto createdUser = this.ldapDao.lookup(newUser.getLdapName());
		assertNotNull(createdUser);
		try {
			// A user can be authenticated either by the full DN with an empty base or by the bare
			// uid with the ou=people base; each form is tried twice and must return the same DN.
			UserDto user2 = this.ldapDao.authenticate("", ldapName.toString(), password);
			assertEquals(ldapName.toString(), ldapName, user2.getLdapName());
			user2 = this.ldapDao.authenticate(OU_PEOPLE, id, password);
			assertEquals(ldapName.toString(), ldapName, user2.getLdapName());
			user2 = this.ldapDao.authenticate("", ldapName.toString(), password);
			assertEquals(ldapName.toString(), ldapName, user2.getLdapName());
			user2 = this.ldapDao.authenticate(OU_PEOPLE, id, password);
			assertEquals(ldapName.toString(), ldapName, user2.getLdapName());
			// A wrong base or a wrong password may either return null or throw, and both outcomes
			// pass; the finally block deletes the created entry in every case.
			try {
				user2 = this.ldapDao.authenticate(OU_PEOPLE + "X", id, password);
				assertNull(user2);
				user2 = this.ldapDao.authenticate("", ldapName.toString(), "  -- NEVER --");
				assertNull(user2);
			} catch (Exception ex) {
				// ignored
			}
		} finally {
			// remove the created node
			this.ldapDao.delete(newUser);
		}
	}
	
	/**
	 * Setter used to inject the dao under test.
	 */
	public void setLdapDao(LdapDao ldapDao) {
		this.ldapDao = ldapDao;
	}
}

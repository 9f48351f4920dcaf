package com.oblavel.codebeamer.security.realm.test;

import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.ldap.core.DistinguishedName;

public class JNDIRealmTests extends AbstractJNDIRealmTests {

	private static final Logger logger = Logger.getLogger(JNDIRealmTests.class);

	private ApacheAuthenticationWriter apacheAuthenticationWriter;
	private LdapDao ldapDao;

	private static final Date testStartedAt = new Date();

	/**
	 * A null expected user means authentication must fail; otherwise both equality and the id must
	 * match.
	 */
	private UserDto assertUserAuthentication(UserDto expectedUser, String userName, String password) {
		UserDto authenticatedUser = (UserDto) realm.authenticate(userName, password);
		if (expectedUser == null) {
			assertNull(authenticatedUser);
		} else {
			assertEquals(expectedUser, authenticatedUser);
			assertEquals(expectedUser.getId(), authenticatedUser.getId());
		}
		return authenticatedUser;
	}

	public void testBaseAuthenticationWithDatabase() {
		// Jndi off, so this test checks authentication against the database alone.
		realm.setJndi(false);

		// test authentications for non-exsistent users
		assertUserAuthentication(null, null, null);

		// create (insert) a new user to test with
		UserDto user = TestObjectFactory.createUser();
		user.setLastLogin(null);
		String pwd = user.getPassword();
		userDao.create(user);

		// fetch newly created user from database
		UserDto user2 = userDao.findById(user.getId());
		// createUser values are cleared before insert so the first login can be shown to set
		// lastLogin.
		assertNull(user2.getLastLogin());

		// user can not authenticate with wrong password
		assertUserAuthentication(null, user.getName(), getRandomString());
		// authenticate user for the first time
		assertUserAuthentication(user, user.getName(), pwd);

		// change user name
		UserDto user3 = (UserDto) user2.clone();
		// Math.abs keeps the suffix non-negative except for Integer.MIN_VALUE.
		user3.setName("truffaze_" + Math.abs(TestObjectFactory.nextRandomInt()));
		userDao.update(user3);

		// with the old name user can't authenticate
		assertUserAuthentication(null, user.getName(), pwd);
		// user can log in with the new name
		assertUserAuthentication(user3, user3.getName(), pwd);

		// check if last login has been set
		UserDto user4 = userDao.findById(user2.getId());
		// A fresh read is needed; the cached user2 would not show the lastLogin written by
		// authenticate.
		assertNotSame(user2, user4);
		assertNotNull(user4.getLastLogin());
		// testStartedAt is set once at class load, so any login during this run is after it.
		assertTrue(testStartedAt.before(user4.getLastLogin()));

		// deactivate user
		user3.setActivated(false);
		userDao.update(user3);

		// deactivated user can't log in
		assertUserAuthentication(null, user3.getName(), pwd);

		// activate user
		user3.setActivated(true);
		userDao.update(user3);

		// user can log in again
		assertUserAuthentication(user3, user3.getName(), pwd);

		// submit new password
		String newPassword = getRandomString();
		user3.setPassword(newPassword);
		userDao.update(user3);

		// with wrong password shouldn't be able to authenticate
		assertUserAuthentication(null, user3.getName(), pwd);
		// should return user with the new password
		assertUserAuthentication(user3, user3.getName(), newPassword);

		// delete user
		userDao.delete(user3);

		// so deleted user can not log in
		assertUserAuthentication(null, user3.getName(), newPassword);
	}

	public void testStorePasswordAndFallback() throws Exception {
		String userName = getRandomString();
		// The DN becomes uid=<name>,ou=people relative to the LDAP base.
		String id = "uid=" + userName;
		DistinguishedName ldapName = new DistinguishedName("ou=people");
		ldapName.add(id);
		UserDto user = new UserDto();
		user.setLdapName(ldapName);
		user.setName(userName);
		user.setFirstName("first-" + getRandomString());
		user.setLastName("last-" + getRandomString());
		user.setEmail("m" + getRandomString() + "@mail.example");
		user.setPhone("0711-" + getRandomString());

		String pwd = "pwd-" + getRandomString();
		user.setPassword(pwd);

		// create user in  LDAP only
		ldapDao.create(user);
		// The finally block removes the LDAP entry even when an assertion fails.
		try {
			// switch storePassword to 'true' for first authentication
			realm.setStorePassword(true);

			// authenticate once
			UserDto ldapUser = (UserDto) realm.authenticate(userName, pwd);
			// A positive id shows the first LDAP login created a local user.
			assertTrue(ldapUser.getId().intValue() > 0);

			// change password in LDAP so password is not synchronized anymore
			user.setPassword(getRandomString());
			// After this the local stored password and the LDAP password differ.
			ldapDao.update(user);

			// Without fallback the old password, now wrong in LDAP, is refused.
			realm.setFallback(false);
			// with wrong password, fallback turned off, should not authenticate
			assertUserAuthentication(null, userName, pwd);

			// With fallback the locally stored old password is accepted again.
			realm.setFallback(true);
			// with wrong password, fallback turned on, should authenticate
			assertUserAuthentication(ldapUser, userName, pwd);
		} finally {
			ldapDao.delete(user);
		}
	}

	public void testLDAPAuthenticate() throws Exception {
		// remove the apache password file
		apacheAuthenticationWriter.getFile().delete();
		// The file is deleted first so isUserNameKnown below can only pass if the login rewrote
		// it.
		assertFalse(apacheAuthenticationWriter.getFile().exists());

		// test authentications for non-exsistent users
		assertUserAuthentication(null, null, null);
		assertUserAuthentication(null, getRandomString(), getRandomString());

		// create (insert) user in LDAP only to test with
		String userName = getRandomString();
		String id = "uid=" + userName;
		DistinguishedName ldapName = new DistinguishedName("ou=people");
		ldapName.add(id);
		UserDto user = new UserDto();
		user.setLdapName(ldapName);
		user.setName(userName);
		user.setFirstName("first-" + getRandomString());
		user.setLastName("last-" + getRandomString());
		user.setEmail("m" + getRandomString() + "@mail.example");
		user.setPhone("0711-" + getRandomString());

		String pwd = "pwd-" + getRandomString();
		user.setPassword(pwd);

		ldapDao.create(user);
		try {
			// test authentication
			UserDto ldapUser = null;
			{
				// authenticate once
				ldapUser = (UserDto) realm.authenticate(userName, pwd);
				// should return the new user
				assertTrue(ldapUser.getId().intValue() > 0);
				// Each field checks that the local user was filled from the LDAP entry.
				assertEquals(user.getName(), ldapUser.getName());
				assertEquals(user.getFirstName(), ldapUser.getFirstName());
				assertEquals(user.getLastName(), ldapUser.getLastName());
				assertEquals(user.getEmail(), ldapUser.getEmail());
				assertEquals(user.getPhone(), ldapUser.getPhone());

				//check apache password file rewrite
				assertTrue(apacheAuthenticationWriter.isUserNameKnown(userName));

				Date lastLogin = ldapUser.getLastLogin();
				assertTrue(testStartedAt.before(lastLogin));
			}

			{
				// authenticate again
				UserDto ldapUser2 = (UserDto) realm.authenticate(userName, pwd);
				// should return a copy of the user
				assertEquals(ldapUser.getId(), ldapUser2.getId());
			}

			String newPassword = getRandomString();
			String newEmail = "nm" + getRandomString() + "@mail.example";
			user.setPassword(newPassword);
			user.setEmail(newEmail);
			// Both password and email change in LDAP so the next login can show the sync.
			ldapDao.update(user);
			// authenticate again:
			// with wrong password shouldn't be able to authenticate
			assertUserAuthentication(null, user.getName(), pwd);

			// should sync local user with ldap now
			UserDto ldapUser3 = assertUserAuthentication(ldapUser, ldapUser.getName(), newPassword);
			// The new email proves the local copy was updated from LDAP on login.
			assertEquals(newEmail, ldapUser3.getEmail());

			//deacivate user in codeBeamer
			UserDto ldapUser4 = (UserDto) ldapUser3.clone();
			ldapUser4.setActivated(false);
			// Deactivation is stored locally only; LDAP still holds the user as valid.
			userDao.update(ldapUser4);
			// synced user should be deactivated now
			assertUserAuthentication(null, ldapUser4.getName(), newPassword);

			// activate user again
			ldapUser4.setActivated(true);
			userDao.update(ldapUser4);

			// user should log in again
			long beginTime = System.currentTimeMillis();
			// The message and maxAuthentications say 50, but the loop runs 10 times; the 4000 ms
			// limit covers those 10.
			int maxAuthentications = 50;
			for (int i = 0; i < 10; i++) {
				assertUserAuthentication(ldapUser, ldapUser4.getName(), newPassword);
			}
			long endTime = System.currentTimeMillis();
			String msg = "50 authentications took: " + (endTime - beginTime) + " ms.";
			logger.info(msg);
			assertTrue(msg, 4000L > (endTime - beginTime));
		} finally {
			ldapDao.delete(user);
		}
	}

	protected String getRandomString() {
		return TestObjectFactory.getRandomString();
	}

	public void setApacheAuthenticationWriter(ApacheAuthenticationWriter apacheAuthenticationWriter) {
		this.apacheAuthenticationWriter = apacheAuthenticationWriter;
	}

	public void setLdapDao(LdapDao ldapDao) {
		this.ldapDao = ldapDao;
	}
}

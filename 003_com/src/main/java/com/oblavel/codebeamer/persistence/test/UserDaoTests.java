/*
 * Integration tests that drive the user DAO inherited from the base test class through create,
 * find, update, delete, authentication, password handling, indexing flags and date-format storage
 * against the test database. Most tests build a user with TestObjectFactory, persist it, then
 * reload it by id or name and compare fields. Several steps depend on the DAO cache: a second
 * findById returns the same instance, so reloaded objects are cloned before being changed. Stored
 * passwords are checked by decrypting getUnused1 with the configured cryptography key, since
 * loaded DTOs carry a null password.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The DAO tests for the <code>UserDao</code> singleton stateless bean.
 * All the other constraints from the <code>AbstractPersistenceTests</code> holds
 * for the tests of this class.  
 */
public class UserDaoTests extends AbstractPersistenceTests {
	
	/**
	 * The id of the <code>BOND</code> user from the unit-test database dataset.
	 */
	protected static final int BOND_USER_ID = 1;
	
	/**
	 * Checks the commons CRUD operations.
	 */
	public void testCrud() {
		UserDto user = TestObjectFactory.createUser();
		user.setEauthid("Eauthid-" + TestObjectFactory.getRandomString());
		assertNotNull(user.getEauthid());
		
		userDao.create(user);
		assertNotNull(user.getId());
		assertTrue(user.getId().intValue() > 0);
		
		UserDto user2 = userDao.findById(user.getId());
		// The first lookup after create must build a new object rather than hand back the instance
		// passed to create.
		assertNotSame(user, user2); // comes from database
		assertEquals(user.getName(), user2.getName());
		
		UserDto user3 = userDao.findById(user.getId());
		// A repeated findById without an update in between must return the identical instance,
		// which is why later steps clone before modifying.
		assertSame(user2, user3); // comes from cache 
		
		user.setFirstName("Rick");
		user.setCompany("Acme " + TestObjectFactory.getRandomString());
		user.setTitle("Developer " + TestObjectFactory.getRandomString());
		user.setPassword("abcdef " + TestObjectFactory.getRandomString());
		user.setLastLogin(new Date());
		user.setActivated(true);
		user.setRegistryDate(new Date());
		user.setTimeZonePattern("EST");
		user.setDateFormatPattern("MM dd yy");
		user.setDateTimeFormatPattern("MM dd yy HH:mm");
		user.setSkills("skill " + TestObjectFactory.getRandomString());
		userDao.update(user);
		
		user3 = userDao.findById(user.getId());
		// Cloning keeps the registry-date override below from altering the cached instance that
		// later findById calls return.
		user3 = (UserDto) user3.clone();
		// workaround for too different registry dates
		user3.setRegistryDate(user.getRegistryDate());
		// Compares every bean property of the updated DTO with the reloaded copy, so each setter
		// above must round-trip through update and findById.
		assertBeanEquals(user, user3);
		
		user.setTitle("Developer " + TestObjectFactory.getRandomString());
		user.setLastLogin(new Date());
		try {
			// Failure to resolve the local host name is ignored, leaving the host name as it was;
			// the test does not depend on it.
			user.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (Throwable ex) {
		}
		userDao.update(user);
        UserDto user4 = userDao.findById(user.getId());
		assertEquals(user, user4);
        assertEquals(user.getTitle(), user4.getTitle());
        
        user4 = (UserDto) user4.clone();
        // An empty name and empty status must not overwrite the stored values: the reload below
        // still shows the original name and status.
        user4.setName("");
        user4.setStatus("");
		userDao.update(user4);
		UserDto user5 = userDao.findById(user4.getId());
		assertEquals(user.getName(), user5.getName());
		assertNotNull(user5.getName());
		assertEquals(user.getStatus(), user5.getStatus());
		assertNotNull(user5.getStatus());

        userDao.delete(user);
        assertNull(userDao.findById(user.getId()));
        
        UserDto newUser = TestObjectFactory.createUser();
		userDao.create(newUser);
		// Assumes ids are handed out sequentially with no other insert in between: if the deleted
		// user had id 41, the next created user gets 42.
		assertEquals(user.getId().intValue() + 1, newUser.getId().intValue());
        userDao.delete(newUser);
        assertNull(userDao.findById(newUser.getId()));
	}
	/**
	 * Checks that an user with long integer-like account-name can be retrieved by
	 * <code>findByName(java.lang.String)</code>.
	 */
	public void testIntegerAccountName() {
		UserDto user = TestObjectFactory.createUser();
		
		// an integer-like account name of at least 1000
		int id = TestObjectFactory.nextRandomInt();
		// Moves small values up by 1000, e.g. a random 37 becomes account name "1037".
		if (id < 1000) {
            id += 1000;
        }
		String accountName = Integer.toString(id);
		user.setName(accountName);
		userDao.create(user);
		assertNotNull(user.getId());
		assertTrue(user.getId().intValue() > 0);

		UserDto user2 = userDao.findByName(accountName);
		assertEquals(user.getId(), user2.getId());
		assertEquals(accountName, user2.getName());
		
		// with surrounding spaces
		UserDto user3 = userDao.findByName("     " + accountName + "     "); 
		assertEquals(user.getId(), user3.getId());

		userDao.delete(user);
		assertNull(userDao.findByName(accountName));
	}
	
	/**
	 * Checks the various finder methods. 
	 */
	public void testFinders() {
		List/*<UserDto>*/ users = userDao.findAll();
		UserDto user = TestObjectFactory.createUser();
		user.setId(null);
		userDao.create(user); 
		assertTrue(user.getId().intValue() > 0);
		
		List/*<UserDto>*/ users2 = userDao.findAll();
		// Exactly one row is added by the create, so the total grows by one.
		assertEquals(users.size() + 1, users2.size());
		
		UserDto user2 = userDao.findById(user.getId());
		assertEquals(user2.getId(), user.getId());
		
		// findById
		List/*Integer*/ ids = TestObjectFactory.shuffleIdSet(users);
		// findById also accepts a list of ids and returns one DTO per user in the shuffled id
		// list.
		users2 = userDao.findById(ids);
		assertEquals(users2.size(), users.size());
		
		ids = new ArrayList();
		ids.add(user.getId());
		ids.add(user.getId());
		// The same id given twice yields a single result, so duplicates are collapsed.
		List result = userDao.findById(ids);
		assertEquals(1, result.size());

		List names = new ArrayList();
		names.add(user.getName());
		names.add(user.getName());
		names.add(null);
		names.add("-------------- NEVER ----------------" + TestObjectFactory.getRandomString());
		// The list form also resolves account names; the duplicate name, the null entry and the
		// unmatched name together still produce only the one user.
		result = userDao.findById(names);
		assertEquals(1, result.size());

		// find with not already trimmed strings
		names = new ArrayList();
		names.add("    " + user.getName() + "       ");
		// Names in the list are trimmed before matching, as in findByName.
		result = userDao.findById(names);
		assertEquals(1, result.size());
		
		List mixed = new ArrayList();
		mixed.add(user.getId());
		mixed.add(user.getName());
		// An id and a name that point to the same user produce one result, not two.
		result = userDao.findById(mixed);
		assertEquals(1, result.size());
		
		// A null list gives an empty result rather than null.
		result = userDao.findById((List) null);
		assertEquals(0, result.size());
		
		// findByName
		UserDto user3 = userDao.findByName(user.getName());
		assertEquals(user.getId(), user3.getId());
		
		// findByName with swapped case
		String swapCaseName = StringUtils.swapCase(user.getName());
		// The name must contain letters for the swapped-case lookup to prove that matching ignores
		// case.
		assertFalse(user.getName().equals(swapCaseName));
		user3 = userDao.findByName(swapCaseName);
		assertEquals(user.getId(), user3.getId());
		
		user3 = userDao.findByName("    " + user.getName() + "     ");
		assertEquals(user.getId(), user3.getId());
		
		// findByNameOrEmail
		users = userDao.findByNameOrEmail(null, null);
		// With both name and email null the finder returns an empty list.
		assertTrue(users.isEmpty());
		
		UserDto user1 = TestObjectFactory.createUser();
		// The random suffix gives user1 an email different from the first user's.
		user1.setEmail(user1.getEmail() + TestObjectFactory.getRandomString());
		userDao.create(user1);
		
		users = userDao.findByNameOrEmail(user.getName(), null);
		assertEquals(1, users.size());
		assertTrue(user.equals(users.get(0)));
		
		// An email may match several users, so the loop below only requires that the created user
		// is among them and stops at the first match.
		users = userDao.findByNameOrEmail(null, user.getEmail());
		assertFalse("Email address: <" + user.getEmail() + ">", users.isEmpty());
		boolean foundByEmail = false;
		for (Iterator it = users.iterator(); !foundByEmail && it.hasNext();)
			foundByEmail = user.equals(it.next());
		assertTrue(foundByEmail);
		
		// findByName
		String swapCaseUserName = StringUtils.swapCase(user.getName());
		user3 = userDao.findByName(swapCaseUserName);
		assertEquals(user.getId(), user3.getId());
		
		// updateLastLogin
		userDao.updateLastLogin(user);
		
		// findMostRecentUserByFirstNameAndLastName
		UserDto user4 = userDao.findMostRecentUserByFirstNameAndLastName(user.getFirstName(), user.getLastName());
		assertEquals(user.getId(), user4.getId());
		
		// findMostRecentUserByLastName
		UserDto user5 = userDao.findMostRecentUserByLastName(user.getLastName());
		assertEquals(user.getId(), user5.getId());
		
        String hostName = TestObjectFactory.getRandomString();
	    user5.setHostName(hostName);
	    // updateLastLogin stores the new host name; the next update, made with a null host name,
	    // must keep it, as checked by the reload.
	    userDao.updateLastLogin(user5);
	    
	    // update a part of a user
	    user5.setHostName(null);
	    user5.setLastName(TestObjectFactory.getRandomString());
	    userDao.update(user5); // should see the last updated host name value
	    
	    UserDto user6 = userDao.findById(user5.getId());
	    assertEquals(user5.getId(), user6.getId());
	    assertEquals(hostName, user6.getHostName());

        userDao.updateLastLogin(user6);
        UserDto user7 = userDao.findById(user6.getId());
        // After updateLastLogin the cache still returns the identical instance on the next
        // findById.
        assertSame(user6, user7);

        // findByGroupId
        result = userDao.findByGroupId(GroupDto.ACCOUNT_GROUP.getId());
        assertNotNull(result);
        assertFalse("No default group members found", result.isEmpty());
        
        // findByGroupIdAndRoles
        List roles = PersistenceUtils.createSingleItemList("sysadmin");
        // Looks up members of the account group holding the sysadmin role; the test database must
        // contain at least one.
        result = userDao.findByGroupIdAndRoles(GroupDto.ACCOUNT_GROUP.getId(), roles, false);
        assertNotNull(result);
        assertFalse("No system admins found", result.isEmpty());
	}
	
	/**
	 * Checks the indexing finders and updaters methods.
	 */
	public void testIndexing() {
		List/*<UserDto>*/ users = userDao.findAll();
		List/*Integer*/ ids = TestObjectFactory.shuffleIdSet(users);
		// Marks every existing user as indexed, after which findNotIndexed(true) must return
		// nothing while findNotIndexed(false) still returns users.
		userDao.setIndexed(ids, true);
		
		// findNotIndexed
		users = userDao.findNotIndexed(true);
		assertEquals(0, users.size());
		users = userDao.findNotIndexed(false);
		assertFalse(users.isEmpty());
		
		// setAllUnIndexed
		userDao.setAllUnIndexed();
		users = userDao.findNotIndexed(true);
		assertFalse(users.isEmpty());
	}

    /**
     * Checks the user authentication.
     */
    public void testAuthentication() throws Exception {
        UserDto user = TestObjectFactory.createUser();
        userDao.create(user);
        assertTrue(user.getId() != null);
        
        // Unknown logins and wrong passwords return null instead of throwing.
        assertNull(userDao.authenticate("nosuchlogin", "nosuchpassword"));
        assertNull(userDao.authenticate(user.getName(), "nosuchpassword"));
        
        user.setActivated(true);
        String password = "hello";
        user.setPassword("hello");
        userDao.update(user);
        // The update stores the password encrypted in unused1; decrypting it gives back "hello",
        // which then authenticates with the account name as given and with its case swapped.
        assertNotNull("authenticate", userDao.authenticate(user.getName(), crypter.decrypt(user.getUnused1(),Config.getCryptographyKey())));
        assertNotNull("authenticate", userDao.authenticate(StringUtils.swapCase(user.getName()), crypter.decrypt(user.getUnused1(),Config.getCryptographyKey())));
        
        // change test
        UserDto user2 = userDao.findById(user.getId());
        assertNotNull(user2);
        assertEquals("hello", crypter.decrypt(user2.getUnused1(),Config.getCryptographyKey()));

        String password2 = TestObjectFactory.getRandomString();
        user2 = (UserDto) user2.clone();
        // Both the account name and the password change at once; the reload must be a new instance
        // and its decrypted stored value must equal the new password.
        user2.setName(TestObjectFactory.getRandomString());
        user2.setPassword(password2);
        userDao.update(user2);
        
        UserDto user3 = userDao.findById(user2.getId());
        assertNotNull(user3);
		assertNotSame(user2, user3);
        assertEquals(password2, crypter.decrypt(user3.getUnused1(),Config.getCryptographyKey()));
    }
    	
    /**
     * Checks the <code>UserDto.password</code> update.
     */
    public void testPasswordUpdate() throws Exception {
    	UserDto user = TestObjectFactory.createUser();
    	String passwd = user.getPassword();
    	userDao.create(user);
    	
    	// testAuthenticate:
        UserDto check1 = userDao.authenticate(user.getName(), passwd);
        assertNotNull(check1);
    	
        // testChangePassword:
        user.setPassword(null);
        // Unlike update, updatePassword with a null password replaces the stored one, so the old
        // password stops authenticating.
        assertTrue(userDao.updatePassword(user));
        UserDto check2 = userDao.authenticate(user.getName(), passwd);
        assertNull(check2);
        
        // testDirectSetPassword
        passwd = TestObjectFactory.getRandomString();
        user.setPassword(passwd);
        assertTrue(userDao.updatePassword(user));
        UserDto check3 = userDao.authenticate(user.getName(), passwd);
        assertNotNull(check3);
        assertEquals(passwd, crypter.decrypt(check3.getUnused1(),Config.getCryptographyKey()));
    }
    
    /**
     * Checks which email address is allowed and which is not.
     */
    public void testIsEmailAddressAllowed() {
    	UserDto user = TestObjectFactory.createUser();
    	userDao.create(user);

        // test: create > check allowed by activated
        assertTrue("isEmailAddressAllowed", userDao.isEmailAddressAllowed(user.getEmail()));

        String email = "disabled@mail.example";
        user.setEmail(email);
        // The changed address of a deactivated user is no longer allowed.
        user.setActivated(false);
        userDao.update(user);

        // test: modified and deactivated
        assertFalse("isEmailAddressAllowed", userDao.isEmailAddressAllowed(user.getEmail()));
    }
    
    /**
     * Checks that the user DTO password is set to <code>null</code> after loading.
     * @throws Exception if any exception occurs in the method
     */
    public void testPasswordAvailability() throws Exception {
        // create
        UserDto user = TestObjectFactory.createUser();
        String password = user.getPassword();
        userDao.create(user);
        // create clears the plain password on the DTO it was given.
        assertNull(user.getPassword());

        // load
        UserDto user2 = userDao.findById(user.getId());
        assertNull(user2.getPassword());
        // The loaded DTO has no plain password, but the encrypted copy in unused1 still decrypts
        // to the original.
        assertEquals(password, crypter.decrypt(user2.getUnused1(),Config.getCryptographyKey()));

        // update dto without password
        user2 = (UserDto) user2.clone();
        user2.setLastName(user2.getLastName() + "1");
        userDao.update(user2);

        // check the dto after update
        assertNull(user2.getPassword());
        UserDto user3 = userDao.findById(user2.getId());
        assertNull(user3.getPassword());
        assertEquals(password, crypter.decrypt(user3.getUnused1(),Config.getCryptographyKey()));
        
        // changes another non-password property
        user3 = (UserDto) user3.clone();
        user3.setTitle(user3.getTitle() + "1");
        userDao.update(user3);

		// data check of the dto after update
        assertNull(user3.getPassword());
        UserDto user4 = userDao.findById(user3.getId());
        assertNull(user4.getPassword());
        assertEquals(password, crypter.decrypt(user4.getUnused1(),Config.getCryptographyKey()));

        // explicitly set password into null
        user4 = (UserDto) user4.clone();
        user4.setPassword(null);
        // With update, a null password leaves the stored one untouched, unlike updatePassword.
        userDao.update(user4);

		// data check after update
        UserDto user5 = userDao.findById(user4.getId());
        assertNull(user5.getPassword());
        assertEquals(password, crypter.decrypt(user5.getUnused1(),Config.getCryptographyKey()));

        // explicitly change last name and email at once
        user5 = (UserDto) user5.clone();
        user5.setLastName(TestObjectFactory.getRandomString());
        user5.setEmail(TestObjectFactory.getRandomString());
        userDao.update(user5);

		// data check of the dto after update
        assertNull(user5.getPassword());
        UserDto user6 = userDao.findById(user4.getId());
        assertNull(user6.getPassword());
        assertEquals(password, crypter.decrypt(user6.getUnused1(),Config.getCryptographyKey()));
    }

    /**
     * Sets the indexed flag for a very long list of user ids, which must not throw any exception.
     */
    public void testIndexedInClauseLimit() {
        // The id list is large enough to test the limit on IN-clause size; the call must complete
        // without an exception.
        userDao.setIndexed(TestObjectFactory.getLargeIdList(), true);
    }

    /**
     * Checks that the date and date-time format patterns are stored and loaded.
     */
    public void testDateTimeFormats() {
        UserDto user = TestObjectFactory.createUser();
        String dateFormat = "MM dd yy";
        // Concatenation gives "MM dd yyHH:mm"; both patterns must come back unchanged and must
        // also be the pattern of the format objects built from them.
        String dateTimeFormat = dateFormat + "HH:mm";
        user.setDateFormatPattern(dateFormat);
        user.setDateTimeFormatPattern(dateTimeFormat);
        userDao.create(user);

        UserDto user2 = userDao.findById(user.getId());
        assertEquals(user.getId(), user2.getId());
        assertEquals(dateFormat, user2.getDateFormatPattern());
        assertEquals(dateFormat, user2.getDateFormat().getPattern());
        assertEquals(dateTimeFormat, user2.getDateTimeFormatPattern());
        assertEquals(dateTimeFormat, user2.getDateTimeFormat().getPattern());

        dateFormat = "dd.MM.yy";
        dateTimeFormat = dateFormat + "HH:mm";
        user.setDateFormatPattern(dateFormat);
        user.setDateTimeFormatPattern(dateTimeFormat);
        // Updating the original instance, not a clone, must also persist the new patterns.
        userDao.update(user);

        UserDto user3 = userDao.findById(user.getId());
        assertEquals(user.getId(), user3.getId());
        assertEquals(dateFormat, user3.getDateFormatPattern());
        assertEquals(dateFormat, user3.getDateFormat().getPattern());
        assertEquals(dateTimeFormat, user3.getDateTimeFormatPattern());
        assertEquals(dateTimeFormat, user3.getDateTimeFormat().getPattern());
    }
}

/*
 * Exercises the user-key DAO on keys belonging to a freshly created user: create, find by user, by
 * name and by filter, update of single keys and lists, then delete of one key and of all keys.
 * After each step, findAll(user) is compared with the expected keys regardless of order.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Arrays;
import java.util.List;

public class UserKeyDaoTests extends AbstractPersistenceTests {
	
	public void testCrud() {
		UserDto user = TestObjectFactory.createUser();
		userDao.create(user);
		// The user is added to the base class's garbage collection.
		garbage.add(user);

		// CREATE
		UserKeyDto key1 = TestObjectFactory.createUserKey(user);
        byte[] encoded = key1.getEncoded();
		userKeyDao.create(key1);
		
		// FIND ALL
        List<UserKeyDto> found = userKeyDao.findAll();
        assertNotNull(found);
        assertTrue(found.contains(key1));

        // FIND USER
        found = userKeyDao.findAll(user);
        assertEqualCollections(PersistenceUtils.createSingleItemList(key1), found);
        
        // FIND
        UserKeyDto _key1 = userKeyDao.find(user, key1.getName());
        assertEquals(key1, _key1);

        // UPDATE
        TestObjectFactory.nextBytes(encoded);
        userKeyDao.update(key1);
        found = userKeyDao.findAll(user);
        assertEqualCollections(PersistenceUtils.createSingleItemList(key1), found);        
		
        // ADD MORE
        byte[] encoded2 = new byte[512];
        TestObjectFactory.nextBytes(encoded2);
        // A second key with algorithm DES3 and 512 random bytes, so the algorithm filter below can
        // tell the two keys apart.
        UserKeyDto key2 = new UserKeyDto(user, "Secret", "DES3", "PKCS#8", encoded2);
        userKeyDao.create(key2);
        
        // FIND
        found = userKeyDao.findAll(user);
        assertEqualCollections(Arrays.asList(key1, key2), found);
        
        // FIND WITH PARAMETERS
        found = userKeyDao.findAll(user, null, "RSA", null);
        // With the other filter arguments null, filtering on "RSA" returns only key1.
        assertEqualCollections(Arrays.asList(key1), found);
        
        found = userKeyDao.findAll(user, null, "DES3", null);
        assertEqualCollections(Arrays.asList(key2), found);
        
        // UPDATE
        TestObjectFactory.nextBytes(encoded);
        TestObjectFactory.nextBytes(encoded2);
        userKeyDao.update(Arrays.asList(key1, key2));
        found = userKeyDao.findAll(user);
        assertEqualCollections(Arrays.asList(key1, key2), found);        
		
        // DELETE
        userKeyDao.delete(key1);
        found = userKeyDao.findAll(user);
        assertEqualCollections(Arrays.asList(key2), found);
        
        // Removes every key of the user, leaving an empty but non-null list.
        userKeyDao.deleteAll(user);
        found = userKeyDao.findAll(user);
        assertNotNull(found);
        assertTrue(found.isEmpty());
	}

}

package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

public class DatabaseEncodingTests extends AbstractPersistenceTests {

	/**
	 * Tests whether German characters supported or not.
	 */
	public void testGerman() {
		testEncoding(TestObjectFactory.createGermanCharacters());
	}

	/**
	 * Tests whether Hungarian characters supported or not.
	 */
	public void testHungarian() {
		testEncoding(TestObjectFactory.createHungarianCharacters());
	}

	/**
	 * Tests whether Japanese characters supported or not.
	 */
	public void testJapanese() {
		testEncoding(TestObjectFactory.createJapaneseCharacters());
	}

	/**
	 * Stores the text as a user's first name and reads it back by id; any lossy column or
	 * connection encoding makes the strings differ.
	 */
	protected void testEncoding(String text) {
		UserDto user = TestObjectFactory.createUser();

		user.setFirstName(text);
		userDao.create(user);
		UserDto user2 = userDao.findById(user.getId());
		assertEquals(text, user2.getFirstName());
	}

}

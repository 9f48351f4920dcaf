/*
 * Checks how MailMessage turns an e-mail string and an optional personal name into an
 * InternetAddress. Null or malformed input must give null, and isValidAddress must report the same
 * input as invalid. A valid address must keep its address, and its personal name is set only when
 * one is given.
 */
package com.oblavel.codebeamer.mail.test;

import com.oblavel.codebeamer.mail.MailMessage;

import javax.mail.internet.InternetAddress;

import junit.framework.TestCase;

/**
 * A set of tests to test {@link MailMessage} manipulation.
 */
public class MailMessageTests extends TestCase {

	public void testConvertEmailToInternetAddress() {
		final String INVALID_EMAIL = "invalid";
		final String VALID_EMAIL = "user@mail.example";

		/*
		 * Null tests,
		 */
		assertNull(MailMessage.convertEmailToInternetAddress(null, null));
		// Null counts as invalid, matching the null returned by the conversion just above.
		assertFalse(MailMessage.isValidAddress(null));

		/*
		 * Invalid value tests,
		 */
		// without personal name
		InternetAddress address = null;
		// A string with no "@" or domain must be rejected by the conversion, which returns null
		// instead of an address.
		address = MailMessage.convertEmailToInternetAddress(INVALID_EMAIL, null);
		assertNull(address);
		assertFalse(MailMessage.isValidAddress(INVALID_EMAIL));

		/*
		 * Valid values, 
		 */
		// without personal name
		address = MailMessage.convertEmailToInternetAddress(VALID_EMAIL, null);
		assertNotNull(address);
		assertEquals(VALID_EMAIL, address.getAddress());
		// With no name passed, the personal part stays null rather than being set to an empty
		// string.
		assertNull(address.getPersonal());
		assertTrue(MailMessage.isValidAddress(VALID_EMAIL));
		// with personal name
		String name = "Jane Sample";
		address = MailMessage.convertEmailToInternetAddress(VALID_EMAIL, name);
		assertNotNull(address);
		assertEquals(VALID_EMAIL, address.getAddress());
		// The name passed in must come back unchanged as the personal part.
		assertEquals(name, address.getPersonal());
	}

}

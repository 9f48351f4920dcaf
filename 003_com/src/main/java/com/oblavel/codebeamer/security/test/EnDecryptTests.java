/*
 * Round-trip tests for EnDecrypt. Strings and raw bytes are encrypted and then decrypted, and the
 * result must equal the input. The cases are a fixed known value, random text, accented and
 * Chinese text, blank and null input, a binary document resource and a one-digit string.
 */
package com.oblavel.codebeamer.security.test;

import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 * Tests for Encrypting/Decrypting
 */

public class EnDecryptTests extends TestCase {

	private static final Logger logger = Logger.getLogger(EnDecryptTests.class);

	public void testEncryptDecrypt() {
		final String pwd = "007";
		// The expected value ends with the platform line separator, so this assertion depends on
		// the JVM that runs the test.
		final String enpwd = "MDA3"+System.getProperty("line.separator");	
		assertEquals(enpwd, EnDecrypt.encrypt(pwd));
		assertEquals(pwd, EnDecrypt.decrypt(enpwd));
		
		testPwd(TestObjectFactory.getRandomString());
		testPwd(TestObjectFactory.createHungarianCharacters());
		testPwd(TestObjectFactory.createGermanCharacters());
		testPwd(TestObjectFactory.createChineseCharacters());
	}
	
	public void testBlank() {
		assertEquals("", EnDecrypt.encrypt(""));
		assertEquals("", EnDecrypt.decrypt(""));
		// The cast selects the String overload, since a byte[] overload also exists; null must
		// give an empty string, not null or an exception.
		assertEquals("", EnDecrypt.encrypt((String) null));
		assertEquals("", EnDecrypt.decrypt((String) null));
	}
	
	private void testPwd(String text) {	
		String encyptedText = EnDecrypt.encrypt(text);
		logger.info("Text <"+text+"> <"+encyptedText+">");
		// A round trip alone would also pass for an encrypt that returns its input unchanged, so
		// this check rejects that case.
		assertFalse(text.equals(encyptedText));
		
		String decryptedText = EnDecrypt.decrypt(encyptedText);
		assertEquals(text, decryptedText);
	}
	
	/** Special test for encoding Word-documents (bytes), which can be EXTENDED character-sets often unusable as String! */
	public void testWithWordDocument() throws IOException {
		String fileName = "testdata.doc";
		final String docName = "/com/oblavel/codebeamer/test/data/"+fileName;
		InputStream inputStream = this.getClass().getResourceAsStream(docName);
		ByteArrayOutputStream documentContent = new ByteArrayOutputStream();
		// Copies the whole resource into memory so the same bytes can be both encrypted and
		// compared.
		Common.copyStream(inputStream, documentContent);
		
		String encodedString = EnDecrypt.encrypt(documentContent.toByteArray());
		byte[] data = EnDecrypt.decryptIntoBytes(encodedString);
		// Checking the length first gives a clearer failure when data is truncated than
		// Arrays.equals alone.
		assertEquals(documentContent.toByteArray().length, data.length);
		assertTrue(Arrays.equals(documentContent.toByteArray(), data));
	}

	public void testWithInteger() {
		// A one-character numeric string checks the shortest kind of input.
		String id = "6";
		final String encodedString = EnDecrypt.encrypt(id);
		String decodedString = EnDecrypt.decrypt(encodedString);
		
		assertEquals(id, decodedString);
	}
	
}

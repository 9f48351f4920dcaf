package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Encrypts and decrypts texts (e.g. passwords stored for later use) with a key, and computes the
 * one-way hash of the users' passwords.
 * <p>
 * The text is encrypted with AES (CBC, random IV) under a key derived from the SHA-256 hash of the
 * key text; the result is the IV followed by the cipher text, in URL-safe Base64 without padding.
 */
public class Crypter {

	/**
	 * PKCS5 padding makes the cipher text a non-empty multiple of 16 bytes, which decrypt and
	 * isEncrypted check.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * The AES block size; the IV is stored in front of the cipher text.
	 */
	private static final int IV_LENGTH = 16;

	private static final Crypter instance = new Crypter();

	private final SecureRandom random = new SecureRandom();

	public static Crypter getInstance() {
		return instance;
	}

	/**
	 * The users' own key: the cryptography key of the installation and the user's id, so the id
	 * must be set.
	 */
	private static String getUserKey(UserDto user) {
		// The id makes each user's key different, so a password encrypted for one user id only
		// decrypts with that id.
		return Config.getCryptographyKey() + "#" + user.getId();
	}

	/**
	 * Stores the user's (clear text) password encrypted with the user's key in unused1.
	 */
	public static void encryptUserPassword(UserDto user) {
		user.setUnused1(getInstance().encrypt(user.getPassword(), getUserKey(user)));
	}

	/**
	 * @return the user's clear text password decrypted from unused1, or null if there is none
	 */
	public static String decryptUserPassword(UserDto user) {
		return getInstance().decrypt(user.getUnused1(), getUserKey(user));
	}

	/**
	 * @return the hex SHA-256 hash of the password salted with the user's id, or null for a null password
	 */
	public static String generateSha2Hash(String password, UserDto user) {
		if (password == null) {
			return null;
		}
		// The id salt gives different hashes for equal passwords of different users, e.g. id 5 and
		// "secret" hash "5:secret".
		return DigestUtils.sha256Hex(user.getId() + ":" + password);
	}

	private static SecretKeySpec createKey(String key) throws GeneralSecurityException {
		// String.valueOf turns a null key into the text "null" instead of failing.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
		// The first 16 bytes of the 32-byte hash make an AES-128 key.
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/**
	 * @return the encrypted text, or null for a null text
	 */
	public String encrypt(String text, String key) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per call makes equal texts encrypt to different results.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, createKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// The result is 16 IV bytes then the cipher text, e.g. a 5-byte text gives 16 + 16 =
			// 32 bytes, 43 Base64 characters.
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("Encryption failed", ex);
		}
	}

	/**
	 * @return the decrypted text, or null if the text is null or cannot be decrypted with this key
	 */
	public String decrypt(String text, String key) {
		if (text == null) {
			return null;
		}
		try {
			byte[] data = Base64.getUrlDecoder().decode(text);
			// Data that is too short or not block-aligned is rejected before the cipher sees it.
			if (data.length <= IV_LENGTH || (data.length - IV_LENGTH) % 16 != 0) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, createKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException ex) {
			// Malformed Base64 raises IllegalArgumentException, and a wrong key usually fails the
			// padding check; both give null.
			return null;
		}
	}

	/**
	 * @return true if the text has the form of an encrypted text (see the class comment)
	 */
	public boolean isEncrypted(String text) {
		if (text == null) {
			return false;
		}
		try {
			int length = Base64.getUrlDecoder().decode(text).length;
			// Only the length is checked, so a Base64 text of a suitable length counts as
			// encrypted even if no key decrypts it.
			return length > IV_LENGTH && (length - IV_LENGTH) % 16 == 0;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}
}

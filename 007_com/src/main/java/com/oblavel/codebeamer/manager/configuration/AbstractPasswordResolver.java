/*
 * Turns a configured password between its plain form in memory and its stored form, which is left
 * alone, encrypted in place, or moved to a separate password file. Subclasses supply the password
 * and its storage-type text. loadPassword decrypts on read and savePassword encrypts on write.
 * Encrypted values carry the "CB-ENCRYPTED-" prefix, which marks them for decryption and
 * validation. In the file, each subclass owns one properties entry, keyed by the name passed to
 * the constructor.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ApplicationConfigFolderHandler;
import com.oblavel.codebeamer.config.DatabaseConfig.PasswordStorageType;
import com.oblavel.codebeamer.manager.support.Crypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractPasswordResolver {
	private static final Logger logger = Logger.getLogger(AbstractPasswordResolver.class);

	/**
	 * Key of this resolver's entry in the shared password properties file. Other keys in that file
	 * are kept when it is rewritten.
	 */
	private String propertyName;

	public AbstractPasswordResolver(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * For EXTERNAL, the value read from the file becomes the in-memory password, replacing what
	 * the configuration held. For ENCRYPTED, the held value is decrypted in place. PLAIN, blank
	 * and unknown types leave the password untouched.
	 */
	public void loadPassword() {
		PasswordStorageType type = resolveStorageType(getPasswordStorageType());
		if (type == null) {
			return;
		}

		if (type == PasswordStorageType.PLAIN) {
			return;
		}

		if (type == PasswordStorageType.EXTERNAL) {
			String externalPassword = loadPasswordFromFile();
			setPassword(decrypt(externalPassword));
		}

		if (type == PasswordStorageType.ENCRYPTED) {
			setPassword(decrypt(getPassword()));
		}
	}

	abstract void setPassword(String password);

	abstract String getPassword();

	abstract String getPasswordStorageType();

	/**
	 * Encrypts whatever getPassword currently holds. For EXTERNAL the ciphertext goes to the
	 * password file and the in-memory value is set to "", so only the file keeps it. For ENCRYPTED
	 * the prefixed ciphertext replaces the in-memory value.
	 */
	public void savePassword() {
		PasswordStorageType type = resolveStorageType(getPasswordStorageType());
		if (type == null) {
			return;
		}

		if (type == PasswordStorageType.PLAIN) {
			return;
		}

		if (type == PasswordStorageType.EXTERNAL) {
			storePasswordToFile(encrypt(getPassword(), type));
			setPassword("");
		}

		if (type == PasswordStorageType.ENCRYPTED) {
			setPassword(encrypt(getPassword(), type));
		}
	}

	/**
	 * Returns true for PLAIN, blank or unrecognised types, because isStoredEncrypted is false for
	 * them, null included. Otherwise it checks whichever stored value applies for the prefix.
	 */
	public boolean isValidEncryptedValue() {
		PasswordStorageType storageType = resolveStorageType(getPasswordStorageType());
		if (isStoredEncrypted(storageType)) {

			if (storageType == PasswordStorageType.EXTERNAL) {
				return StringUtils.startsWith(loadPasswordFromFile(), "CB-ENCRYPTED-");
			}

			return StringUtils.startsWith(getPassword(), "CB-ENCRYPTED-");
		}
		return true;
	}

	private String encrypt(String password, PasswordStorageType storageType) {
		if (isStoredEncrypted(storageType)) {
			return "CB-ENCRYPTED-" + Crypter.getInstance().encrypt(password, Config.getCryptographyKey());
		}
		return password;
	}

	private boolean isStoredEncrypted(PasswordStorageType storageType) {
		return storageType == PasswordStorageType.ENCRYPTED || storageType == PasswordStorageType.EXTERNAL;
	}

	/**
	 * A value without the prefix is returned unchanged, so a plain password in an ENCRYPTED
	 * setting still loads. A null value also comes back as null.
	 */
	private String decrypt(String password) {
		if (StringUtils.startsWithIgnoreCase(password, "CB-ENCRYPTED-")) {
			return Crypter.getInstance().decrypt(StringUtils.removeStartIgnoreCase(password, "CB-ENCRYPTED-"),
					Config.getCryptographyKey());
		}
		return password;
	}

	private String loadPasswordFromFile() {
		try {
			return getPasswordFromFile(getPropertyFile(false));
		} catch (Exception e) {
			throw new IllegalStateException("Password cannot be loaded from file");
		}
	}

	/**
	 * Loads the whole password properties file, read as UTF-8. The boolean is passed on to
	 * ApplicationConfigFolderHandler.
	 */
	private Properties getPropertyFile(boolean createIfNotExist) throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		try (InputStream stream = new FileInputStream(getPasswordFile(createIfNotExist));
				Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);) {
			properties.load(reader);
		}
		return properties;
	}

	private void storePasswordToFile(String password) {
		try {
			// existing entries are read before the output stream truncates the file
			Properties properties = getPropertyFile(true);
			try (OutputStream out = new FileOutputStream(getPasswordFile(true));
					Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);) {
	            // Only this resolver's key is set, so entries written by other resolvers survive
	            // the rewrite.
	            properties.setProperty(propertyName, password);
	            properties.store(writer, "Update password.");
			}
		} catch (Exception e) {
			throw new IllegalStateException("Password cannot be saved to file", e);
		}
	}

	private File getPasswordFile(boolean createIfNotExist) throws IOException {
		File passwordFile = ApplicationConfigFolderHandler.getPasswordFile(createIfNotExist);
		// Whatever the folder handler returns, a file that is missing or unreadable ends in
		// IllegalStateException.
		if (passwordFile.exists() && passwordFile.canRead()) {
			return passwordFile;
		}
		throw new IllegalStateException("Password cannot be loaded from file");
	}

	/**
	 * Matching ignores case, so "external" resolves to EXTERNAL. Blank text counts as PLAIN. Text
	 * that is not a constant name gives null after a warning, and each caller then treats it as
	 * nothing to do.
	 */
	private PasswordStorageType resolveStorageType(String passwordStorageType) {
		if (StringUtils.isBlank(passwordStorageType)) {
			return PasswordStorageType.PLAIN;
		}
		try {
			return PasswordStorageType.valueOf(passwordStorageType.toUpperCase());
		} catch (Exception e) {
			logger.warn("PasswordStoregeType cannot be resolved", e);
			return null;
		}
	}

	private String getPasswordFromFile(Properties properties) {
		return properties.getProperty(propertyName);
	}
}

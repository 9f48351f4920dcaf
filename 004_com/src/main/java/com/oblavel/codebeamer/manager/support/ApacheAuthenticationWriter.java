/*
 * Generates an Apache password file named .htaccess in the managed SCM repository top directory,
 * and answers simple questions about the file currently on disk. The overridden hooks from
 * AbstractAuthFileWriter supply the file location, the UTF-8 encoding, whether writing is enabled
 * and the content itself. writeContent emits two comment header lines and then one SHA entry for
 * each eligible account, returning the number of lines written. isUserNameKnown and
 * numberOfEntries re-read that same file line by line. The crypter and user DAO must be set before
 * writeContent runs with recoverable passwords enabled.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import javax.crypto.Cipher;

import org.apache.commons.lang.StringUtils;

/**
 *
 * This is a <code>.htaccess</code> file generator for the managed SCM repositories.
 * The file is written into the top directory of the managed repositories and
 * contains the user/password pairs in SHA format (user:{SHA}password).
 *
 */
public class ApacheAuthenticationWriter extends AbstractAuthFileWriter {
	/**
	 * Read once when the class loads and used only to build the decrypt cipher.
	 */
	private static final String CryptographyKey = Config.getCryptographyKey();

	private static final String FILE_ENCODING = "UTF-8";

	public static final String ACCESS_FILE_NAME = ".htaccess";

	private UserDao userDao;

	private Crypter crypter;

	/**
	 * Static, so every instance shares one path, resolved on the first getFile call and kept from
	 * then on.
	 */
	private static File htAccessFile = null;

	@Override
	public File getFile() {
		if (htAccessFile == null) {
			htAccessFile = new File(CBPaths.getInstance().getManagedScmRepositoryTopDir(), ACCESS_FILE_NAME);
		}
		return htAccessFile;
	}

	/**
	 * Very simple and ineffective method, it perhaps won't scale well with big .htaccess files
	 * @param name user name
	 * @return true, if username occurs in the existing file, false otherwise
	 */
	public boolean isUserNameKnown(String name) {
		// Any IOException, including a missing file, leaves this false.
		boolean found = false;
		try {
			final ApacheAuthentication apacheAuthentication = new ApacheAuthentication();

			final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile()), FILE_ENCODING));
			try {
				// The loop stops at the first match, so later lines are not read once a name is
				// found.
				for (String line = null; !found && (line = reader.readLine()) != null; ) {
					line = line.trim();
					// The separator is appended to the name, so "bob" does not match a "bobby"
					// entry.
					found = line.startsWith(name + apacheAuthentication.getSHA1UserNameSeparator());
				}
			} finally {
				reader.close();
			}
		} catch (IOException ex) {
			/*ignore*/;
		}
		return found;
	}

	/**
	 * Count number of entries
	 * user:{SHA}password
	 * @return the number of user/password entries in the file
	 */
	public int numberOfEntries() {
		int entries = 0;
		try {
			ApacheAuthentication apacheAuthentication = new ApacheAuthentication();

			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile()), FILE_ENCODING));
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// Skips blank lines and the "#" header lines that writeContent produces.
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					// The index must be greater than zero, so a line that starts with the
					// separator has no user name and is not counted.
					if (line.indexOf(apacheAuthentication.getSHA1UserNameSeparator()) > 0) {
						entries++;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException ex) {
			/*ignore*/;
		}
		return entries;
	}

	/**
	 * @param crypter the crypter to set
	 */
	public void setCrypter(Crypter crypter) {
		this.crypter = crypter;
	}

	/**
	 * @param userDao the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Override
	protected String getEncoding() {
		return FILE_ENCODING;
	}

	@Override
	protected long writeContent(final BufferedWriter out) throws Exception {
		// Header lines are counted too, so three eligible accounts give a result of 5.
		long writtenLines = 0;

		ApacheAuthentication apacheAuthentication = new ApacheAuthentication();

		out.write("#CodeBeamer");
		out.newLine();
		writtenLines++;

		out.write("#" + new Date());
		out.newLine();
		writtenLines++;

		// With recoverable passwords disabled, only the two header lines are written and 2 is
		// returned.
		if (Config.isRecoverablePasswords()) {
			// Built once and reused for every account in the loop.
			Cipher decryptCipher = crypter.getDecryptCipher(CryptographyKey);
			for(UserDto acc : userDao.findAll()) {
				if (!acc.isActivated()) {
					continue;	// skip inactive accounts
				}
				if(acc.kindOf(UserType.CUSTOMER)) {
					continue;	// customer accounts are not written
				}
				String password = acc.getPassword();
				// The stored password takes priority; getUnused1 is decrypted only when the
				// password is blank and getUnused1 is not.
				if(StringUtils.isBlank(password) && StringUtils.isNotBlank(acc.getUnused1())) {
					// no plain password: decrypt the recoverable one
					password = crypter.decrypt(acc.getUnused1(), decryptCipher);
				}
				if(StringUtils.isNotBlank(password)) {
					// don't save empty password
					out.write(apacheAuthentication.getSHA1Password(acc.getName(), password));
					out.newLine();
					writtenLines++;
				}
			}
		}
		return writtenLines;
	}

	@Override
	protected boolean isWriteable() {
		return Config.isApacheHtaccess();
	}
}

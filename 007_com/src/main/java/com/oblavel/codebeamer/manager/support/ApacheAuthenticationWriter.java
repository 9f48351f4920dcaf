/*
 * Builds and reads an Apache password file named .htaccess in the managed SCM repository top
 * directory. The configured encryption, "sha1" or "md5", picks which ApacheAuthentication
 * user-name separator the readers match and which hash the writer produces. Files are read as
 * UTF-8. Writing goes through AbstractAuthFileWriter, which calls writeContent. setUserDao must be
 * called before any write, because writeContent lists every user from that dao.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for apache authentication
 *
 *
 */
public class ApacheAuthenticationWriter extends AbstractAuthFileWriter {
	public static final String ACCESS_FILE_NAME = ".htaccess";

	public static final String MD5_ENCRYPTION = "md5";
	public static final String SHA1_ENCRYPTION = "sha1";

	private static final String FILE_ENCODING = "UTF-8";

	/**
	 * Static, so all instances share it. It is resolved on the first getFile call and kept
	 * afterwards.
	 */
	private static File htAccessFile;

	private UserDao userDao;

	@Override
	public File getFile() {
		if (htAccessFile == null) {
			htAccessFile = new File(CBPaths.getInstance().getManagedScmRepositoryTopDir(), ACCESS_FILE_NAME);
		}

		return htAccessFile;
	}

	/**
	 * Stops at the first trimmed line that starts with the user name followed by the separator.
	 * Any IOException, such as a missing file, gives false. If the encryption is neither value,
	 * the result is always false.
	 */
	public boolean isUserNameKnown(String userName) {
		boolean found = false;
		try {
			ApacheAuthentication apacheAuthentication = new ApacheAuthentication();

			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile()), FILE_ENCODING));
			try {
				String line = null;
				while (!found && (line = reader.readLine()) != null) {
					line = line.trim();
					// The encryption setting is read again for every line rather than once per
					// call.
					if (SHA1_ENCRYPTION.equals(Config.getApachePasswordEncryption())) {
						found = line.startsWith(userName + apacheAuthentication.getSHA1UserNameSeparator());
					} else if (MD5_ENCRYPTION.equals(Config.getApachePasswordEncryption())) {
						found = line.startsWith(userName + apacheAuthentication.getMD5UserNameSeparator());
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException gex) {
		}
		return found;
	}

	/**
	 * Counts non-blank lines that are not comments and whose separator appears after position 0. A
	 * line that begins with the separator gives indexOf 0 and is not counted. On an IOException
	 * partway through, the count reached so far is returned.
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
					if (line.length() != 0 && !line.startsWith("#")) {
						if (SHA1_ENCRYPTION.equals(Config.getApachePasswordEncryption())) {
							if (line.indexOf(apacheAuthentication.getSHA1UserNameSeparator()) > 0) {
								entries++;
							}
						} else if (MD5_ENCRYPTION.equals(Config.getApachePasswordEncryption())) {
							if (line.indexOf(apacheAuthentication.getMD5UserNameSeparator()) > 0) {
								entries++;
							}
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException gex) {
		}

		return entries;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * @see com.oblavel.codebeamer.manager.support.AbstractAuthFileWriter#getEncoding()
	 */
	@Override
	protected String getEncoding() {
		return FILE_ENCODING;
	}

	/**
	 * @see com.oblavel.codebeamer.manager.support.AbstractAuthFileWriter#isWriteable()
	 */
	@Override
	protected boolean isWriteable() {
		return Config.isApacheHtaccess();
	}

	/**
	 * @see com.oblavel.codebeamer.manager.support.AbstractAuthFileWriter#writeContent(java.io.BufferedWriter)
	 */
	@Override
	protected long writeContent(BufferedWriter out) throws Exception {
		long writtenLines = 0;

		ApacheAuthentication apacheAuthentication = new ApacheAuthentication();

		// print header
		out.write("#CodeBeamer");
		out.newLine();
		writtenLines++;

		// Both header lines count toward the returned total, so a file with no users yields 2.
		out.write("#" + new Date());
		out.newLine();
		writtenLines++;

		// print each user
		String apachePasswordEncryption = Config.getApachePasswordEncryption();
		// Only activated accounts whose password ends up non-blank get an entry. The encryption is
		// read once, before the loop.
		for (UserDto account : userDao.findAll()) {
			if (account.isActivated()) {
				String password = account.getPassword();
				// When the plain password is blank but getUnused1 holds a value, the password is
				// recovered with Crypter.decryptUserPassword.
				if (StringUtils.isBlank(password) && StringUtils.isNotBlank(account.getUnused1())) {
					password = Crypter.decryptUserPassword(account);
				}

				if (StringUtils.isNotBlank(password)) {
					String cryptedPassword = null;
					if (SHA1_ENCRYPTION.equals(apachePasswordEncryption)) {
						cryptedPassword = apacheAuthentication.getSHA1Password(account.getName(), password);
					} else if (MD5_ENCRYPTION.equals(apachePasswordEncryption)) {
						cryptedPassword = apacheAuthentication.getMD5Password(account.getName(), password);
					}

					if (cryptedPassword != null) {
						out.write(cryptedPassword);
						out.newLine();
					}
					writtenLines++;
				}
			}
		}

		return writtenLines;
	}

}

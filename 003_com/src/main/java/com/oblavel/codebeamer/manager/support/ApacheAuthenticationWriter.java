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

/**
 * ApacheAuthenticationWriter simply creates the .htaccess in the repository directory
 *
 */
public class ApacheAuthenticationWriter extends AbstractAuthFileWriter {

    /** Access file name */
    public static final String ACCESS_FILE_NAME = ".htaccess";

    /** Access file in the repository directory */
    private static final File htAccessFile = new File(CBPaths.getInstance().getRepositoryDir(), ACCESS_FILE_NAME);

    /**
     * Read once when the class loads, as is the file path above.
     */
    private static final String CryptographyKey = Config.getCryptographyKey();

    private static final String FILE_ENCODING = "UTF-8";

    /** User Dao */
    private UserDao userDao;

    /** Crypter */
    private Crypter crypter;

    @Override
    public File getFile() {
        return htAccessFile;
    }

    /**
     * Checks if the <code>userName</code> is known in <code>.htaccess</code> file.
     *
     * @param userName the user name to look for
     * @return true if the user name exists, false otherwise or if the file can't be read
     */
    public boolean isUserNameKnown(String userName) {

        boolean result = false;
        try {

            ApacheAuthentication apacheAuthentication = new ApacheAuthentication();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile()), FILE_ENCODING));
            try {
                String line = null;
                while (!result && (line = reader.readLine()) != null) {
                    line = line.trim();

                    // The separator is part of the match, so "jdo" does not match a "jdoe" line.
                    result = line.startsWith(userName + apacheAuthentication.getSHA1UserNameSeparator());
                }
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            // A missing or unreadable file reports the user as unknown.
            return result;
        }
        return result;

    }

    /**
     * Returns the number of valid (passwords) entries in .htaccess file
     *
     * @return int always 0 or greater
     */
    public int numberOfEntries() {
        int result = 0;
        try {
            ApacheAuthentication apacheAuthentication = new ApacheAuthentication();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile()), FILE_ENCODING));
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Blank and "#" lines are skipped. A separator at index 0 means an empty name,
                    // which is not counted.
                    if (line.length() != 0 && !line.startsWith("#") && line.indexOf(apacheAuthentication.getSHA1UserNameSeparator()) > 0) {
                        result++;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
        }

        return result;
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
    protected boolean isWriteable() {
        return Config.isApacheHtaccess();
    }

    @Override
    protected long writeContent(BufferedWriter out) throws Exception {
        long writtenLines = 0;
        ApacheAuthentication apacheAuthentication = new ApacheAuthentication();

        // Header lines start with "#" so numberOfEntries does not count them.
        out.write("#CodeBeamer");
        out.newLine();
        writtenLines++;

        out.write("#" + new Date());
        out.newLine();
        writtenLines++;

        for (UserDto account : userDao.findAll()) {
            // Only activated users that are not customers get an entry.
            if (account.isActivated() && !account.kindOf(UserType.CUSTOMER)) {
                String password = crypter.decrypt(account.getUnused1(), CryptographyKey);

                out.write(apacheAuthentication.getSHA1Password(account.getName(), password));
                out.newLine();
                writtenLines++;
            }
        }

        // The count includes the two header lines.
        return writtenLines;
    }
}

/*
 * Tests that the SSH authorized-keys writer turns stored user public keys into an authorized_keys
 * file, with entries that run a command script and end with the original key. onSetUp first clears
 * all stored keys. It then creates one account with one parsed key and points the writer at a
 * temporary path whose file has been deleted, so the file starts absent. Each test calls getFile
 * and write, then reads the result line by line: two header comment lines, then one entry per key.
 * onTearDown removes the file and any keys the tests created, and created accounts are added to
 * garbage.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.persistence.test.AbstractUserPersistenceTests;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class SshAuthorizedKeyWriterTests extends AbstractUserPersistenceTests {

	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;

	private UserKeyDao userKeyDao;

	private UserDto user;

	private UserKeyDto userKey;

	private UserKeyDto userKey2;

	/**
	 * onSetUp reserves this path with createTempFile and then deletes the file, so each test can
	 * assert that the writer itself creates it.
	 */
	private File authorizationFile;

	/**
	 * A key in one-line OpenSSH form. onSetUp parses it into userKey, and each written entry must
	 * end with this exact text, trailing comment included, so the writer must reproduce it
	 * verbatim.
	 */
	private static String testSshPubKey = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABAQCToMT+JEZcwlycnF085NmM1hCQDUEMpcvTPE54/k45pGS0hjDjLF/YdqBY8JYO/iKZQHv+BxLHybhpgtLj3TCoXNWt5iVPFddUzGotLfOk58qalIB6WwIMNelJR8Ccb5f9qCCyZ2LZHR8dwGU5w91hSyCMNEn/I/AdarhMnmPnjgHUBYsS575Lmv/pT0pZSbw25xFLn8OPknA778mwgyWEzFEuw4+sFqKIC2vm8dHmMrtQZQ1Xh8lOkYtVpcXgBvpHvwg4zj3ABq6I+l3FWB5kExQ+GpxJ8iFG7Th5OpOj/yXYNJfwJQp17H73D6rYVuVP1GI0PviwCmUJhCo25V5V testuser1";

	/**
	 * This second key is stored only by the multi-key and multi-user tests, through userKey2.
	 */
	private static String testSshPubKey2 = "ssh-rsa AAAAB3NzaC1yc2EAAAABIwAAAQEA6Wy+X9//nG4IXAFjF60A8Qek9CLrFl+MHmsxhz3pQO2THD761sKru/YeP5MFMKeciXOiHIvu/wO1N6DCJ8EdcBFc7QeVI48LdFSl4//u6VSGeUi065ltGbnwt5nZk+0ykbygNkY6Forc1zY6wdGcb2qaNUZuT2wmbQiOnG3hWZDZ34jor/9u4UpJB8FPLkOsnU5X/TSRL3eG2y09Og29gQreCLNSck6DVwYO254PiuLXVbkkbYrVYQWK5XhEns6SObgQW0Cq/6yMk26J1bdx5sA2DJAoP8I4JBMYuBEN/D3+/CXEM4LKCqWkYl6XKsX3YLHl8EBji/0TRlLFoocj9w== testuser2";

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();
        // Removing every stored key first means the written file holds only keys created by this
        // class, which the per-line endsWith checks depend on.
        userKeyDao.deleteAll(null);

        user = createAccount();

        userKey = SSHPublicKeyEncoder.parsePublicSSHKey(testSshPubKey);
        userKey.setUser(user);
        userKeyDao.create(userKey);

        // The account goes into the inherited garbage list, while its key is deleted explicitly in
        // onTearDown.
        garbage.add(user);

        // createTempFile supplies a unique name, and deleting the file at once leaves only the
        // path, so write is tested against a missing file.
        authorizationFile = File.createTempFile("cbauttmp", "");
        authorizationFile.delete();
        sshAuthorizedKeyWriter.setAuthorizedKeysPath(authorizationFile.getAbsolutePath());
    }

    @Override
    protected void onTearDown() throws Exception {
        // Base teardown runs first. The file and key deletions follow, guarded by checks because a
        // test may have deleted the file or never set userKey2.
        super.onTearDown();
        if (authorizationFile != null && authorizationFile.exists()) {
        	authorizationFile.delete();
        }

        if (userKey != null) {
        	userKeyDao.delete(userKey);
        }

        if (userKey2 != null) {
        	userKeyDao.delete(userKey2);
        }
    }

    /**
     * One user with one key: expects the two header lines and at least one forced-command entry
     * ending with testSshPubKey.
     */
    public void testWrite() throws IOException {
        File authKeysFile = sshAuthorizedKeyWriter.getFile();
        assertFalse(authKeysFile.exists());
        sshAuthorizedKeyWriter.write();

        if (Common.isWinPlatform() && !Config.getGitConfig().isSshSupportOnWindows()) {
        	return;	// file content is only checked where SSH is supported
        }

		assertTrue("authorized_keys not exist!", authKeysFile.isFile());
		assertTrue("authorized_keys file not exist!", authKeysFile.length() > 0);
        BufferedReader reader = new BufferedReader(new FileReader(authKeysFile));
        int readLines = 0;
        try {
            String line = reader.readLine();
            // The first header line must start with the product marker; the second may be any
            // comment line.
            assertTrue(line, line.startsWith("#CodeBeamer"));
            line = reader.readLine();
            assertTrue(line, line.startsWith("#"));

            while ((line = reader.readLine()) != null) {
            	// Each entry must open with a quoted command holding a single-quoted argument,
            	// then a comma and the rest of the entry, for example command="/path/script
            	// 'x'",rest-of-line.
            	assertTrue(line, line.matches("command=\".+ '.+'\",.+"));
            	// substringBetween takes the text after command=" plus a single quote, up to the
            	// next single quote. Trimmed, that text is used as a path that must name an
            	// existing file.
            	String command = StringUtils.trim(StringUtils.substringBetween(line, "command=\"'", "'"));
            	File commandScript = new File(command);
            	assertTrue("Scm-ssh script must be valid!", commandScript.isFile());
                assertTrue(line, StringUtils.endsWith(line, testSshPubKey));
                ++readLines;
            }
        } finally {
            reader.close();
            // The written file is removed whether or not an assertion above failed.
            authKeysFile.delete();
        }
        assertTrue(readLines > 0);
    }

    /**
     * After the account is deactivated, write must emit only the two header lines. The third read
     * must return null, so no entry appears for the disabled user's key.
     */
    public void testWriteDisabled() throws IOException {
    	user.setActivated(false);
    	userDao.update(user);

    	File authKeysFile = sshAuthorizedKeyWriter.getFile();
        assertFalse(authKeysFile.exists());
        sshAuthorizedKeyWriter.write();

        if (Common.isWinPlatform() && !Config.getGitConfig().isSshSupportOnWindows()) {
        	return;	// file content is only checked where SSH is supported
        }

		assertTrue("authorized_keys not exist!", authKeysFile.isFile());
		assertTrue("authorized_keys file not exist!", authKeysFile.length() > 0);
        BufferedReader reader = new BufferedReader(new FileReader(authKeysFile));
        int readLines = 0;
        try {
            String line = reader.readLine();
            assertTrue(line, line.startsWith("#CodeBeamer"));
            line = reader.readLine();
            assertTrue(line, line.startsWith("#"));

            line = reader.readLine();
            assertNull(line);
        } finally {
            reader.close();
            authKeysFile.delete();
        }
        assertTrue(readLines == 0);

    }

    /**
     * Two keys for one user. Every entry must end with one of the two keys, though the final count
     * only requires at least one entry.
     */
    public void testWriteMultipleKeys() throws Exception {
        userKey2 = SSHPublicKeyEncoder.parsePublicSSHKey(testSshPubKey2);
        userKey2.setUser(user);
        userKeyDao.create(userKey2);

        File authKeysFile = sshAuthorizedKeyWriter.getFile();
        assertFalse(authKeysFile.exists());
        sshAuthorizedKeyWriter.write();

        if (Common.isWinPlatform() && !Config.getGitConfig().isSshSupportOnWindows()) {
        	return;	// file content is only checked where SSH is supported
        }

		assertTrue("authorized_keys not exist!", authKeysFile.isFile());
		assertTrue("authorized_keys file not exist!", authKeysFile.length() > 0);
        BufferedReader reader = new BufferedReader(new FileReader(authKeysFile));
        int readLines = 0;
        try {
            String line = reader.readLine();
            assertTrue(line, line.startsWith("#CodeBeamer"));
            line = reader.readLine();
            assertTrue(line, line.startsWith("#"));

            while ((line = reader.readLine()) != null) {
            	assertTrue(line, line.matches("command=\".+ '.+'\",.+"));
            	String command = StringUtils.trim(StringUtils.substringBetween(line, "command=\"'", "'"));
            	File commandScript = new File(command);
            	assertTrue("Scm-ssh script must be valid!", commandScript.isFile());
            	boolean isContainsKey = StringUtils.endsWith(line, testSshPubKey) || StringUtils.endsWith(line, testSshPubKey2);
            	assertTrue(isContainsKey);
                ++readLines;
            }
        } finally {
            reader.close();
            authKeysFile.delete();
        }
        assertTrue(readLines > 0);

    }

    /**
     * A second account owns the second key, so one file must hold entries for both users. That
     * account is also added to garbage.
     */
    public void testWriteMultipleUsers() throws Exception {

        UserDto user2 = createAccount();
        garbage.add(user2);

        userKey2 = SSHPublicKeyEncoder.parsePublicSSHKey(testSshPubKey2);
        userKey2.setUser(user2);
        userKeyDao.create(userKey2);

        File authKeysFile = sshAuthorizedKeyWriter.getFile();
        assertFalse(authKeysFile.exists());
        sshAuthorizedKeyWriter.write();

        if (Common.isWinPlatform() && !Config.getGitConfig().isSshSupportOnWindows()) {
        	return;	// file content is only checked where SSH is supported
        }

		assertTrue("authorized_keys not exist!", authKeysFile.isFile());
		assertTrue("authorized_keys file not exist!", authKeysFile.length() > 0);
        BufferedReader reader = new BufferedReader(new FileReader(authKeysFile));
        int readLines = 0;
        try {
            String line = reader.readLine();
            assertTrue(line, line.startsWith("#CodeBeamer"));
            line = reader.readLine();
            assertTrue(line, line.startsWith("#"));

            while ((line = reader.readLine()) != null) {
            	assertTrue(line, line.matches("command=\".+ '.+'\",.+"));
            	String command = StringUtils.trim(StringUtils.substringBetween(line, "command=\"'", "'"));
            	File commandScript = new File(command);
            	assertTrue("Scm-ssh script must be valid!", commandScript.isFile());
            	boolean isContainsKey = StringUtils.endsWith(line, testSshPubKey) || StringUtils.endsWith(line, testSshPubKey2);
            	assertTrue(isContainsKey);
                ++readLines;
            }
        } finally {
            reader.close();
            authKeysFile.delete();
        }
        assertTrue(readLines > 0);

    }

    /**
     * Here the writer targets a file that already holds a plain key line. After write, that line
     * must stay first, with the generated header and entries after it, so write keeps existing
     * content ahead of its own block.
     */
    public void testWriteToExisting() throws IOException {
        File authFile = File.createTempFile("cbauthtemp", null);
        try {
        FileUtils.writeStringToFile(authFile, testSshPubKey, Config.getCharaterEncoding());
        sshAuthorizedKeyWriter.setAuthorizedKeysPath(authFile.getAbsolutePath());

        File authKeysFile = sshAuthorizedKeyWriter.getFile();
        // getFile must resolve exactly the configured path, here an existing file rather than the
        // deleted path from onSetUp.
        assertEquals(authFile, authKeysFile);
        assertTrue(authKeysFile.isFile());

        sshAuthorizedKeyWriter.write();

        if (Common.isWinPlatform() && !Config.getGitConfig().isSshSupportOnWindows()) {
        	return;	// file content is only checked where SSH is supported
        }

		assertTrue("authorized_keys not exist!", authKeysFile.isFile());
		assertTrue("authorized_keys file not exist!", authKeysFile.length() > 0);

        BufferedReader reader = new BufferedReader(new FileReader(authKeysFile));
        int readLines = 0;
        try {
            String line = reader.readLine();
            // The pre-existing line was written without a line terminator, yet it must still read
            // back as its own line before the header.
            assertTrue(line, line.startsWith("ssh-rsa"));
            line = reader.readLine();
            assertTrue(line, line.startsWith("#CodeBeamer"));
            line = reader.readLine();
            assertTrue(line, line.startsWith("#"));

            while ((line = reader.readLine()) != null) {
            	assertTrue(line, line.matches("command=\".+ '.+'\",.+"));
            	String command = StringUtils.trim(StringUtils.substringBetween(line, "command=\"'", "'"));
            	File commandScript = new File(command);
            	assertTrue("Scm-ssh script must be valid!", commandScript.isFile());
                ++readLines;
            }
        } finally {
            reader.close();
        }
        assertTrue(readLines > 0);
        } finally {
        	// The outer finally deletes the temp file even after the early platform return.
        	// Asserting the result fails the test if the file cannot be removed.
        	assertTrue(authFile.getAbsolutePath(), authFile.delete());
        }

    }

    /**
     * This override stores the DAO in this class's own field and does not call the base setter.
     */
    @Override
    public void setUserKeyDao(UserKeyDao userKeyDao) {
    	this.userKeyDao = userKeyDao;
    }

	/**
	 * The writer under test is supplied through this setter, and every test uses it starting from
	 * onSetUp.
	 */
	public void setSshAuthorizedKeyWriter(SshAuthorizedKeyWriter sshAuthorizedKeyWriter) {
		this.sshAuthorizedKeyWriter = sshAuthorizedKeyWriter;
	}

}

/*
 * Deletes the writer's .htaccess file and calls write(). It then checks that the file was
 * recreated and is not empty. The file must start with two comment lines, and every later line
 * must look like "name:{SHA}digest", with at least one such line. The test relies on Config
 * enabling htaccess writing, since write() does nothing otherwise, and it deletes the file again
 * at the end.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class ApacheAuthenticationWriterTests extends AbstractPersistenceTests {

    /**
     * Log4j logger
     */
    private static final Logger logger = Logger.getLogger(AbstractPersistenceTests.class);

    private ApacheAuthenticationWriter apacheAuthenticationWriter;

    public void testWrite() throws IOException {
        File htAccess = apacheAuthenticationWriter.getFile();

        // Deleting first makes the existence checks prove that write() created the file, not that
        // a leftover one was found.
        htAccess.delete();

        assertFalse(htAccess.exists());

        apacheAuthenticationWriter.write();

        assertTrue(".htaccess file not exist!", htAccess.isFile());
        assertTrue(".htaccess file not exist!", htAccess.length() > 0);

        List<UserDto> allUsers = userDao.findAll();

        if (allUsers.isEmpty()) {
            UserDto user = TestObjectFactory.createUser();
            userDao.create(user);
        }

        BufferedReader reader = new BufferedReader(new FileReader(htAccess));
        int readLines = 0;
        try {
            String line = reader.readLine();
            assertTrue(line, line.startsWith("#"));

            line = reader.readLine();
            assertTrue(line, line.startsWith("#"));

            while ((line = reader.readLine()) != null) {
                logger.info("read <" + line + ">");

                // The pattern needs at least one character, then the literal ":{SHA}", then only
                // non-whitespace characters up to the end of the line.
                assertTrue(line, line.matches(".+\\:\\{SHA\\}\\S+"));
                readLines++;

            }
        } finally {
            reader.close();
            // Removing the file in finally keeps the repository directory clean for later tests,
            // even when an assertion fails.
            htAccess.delete();
        }

        // At least one account line must have been written after the two header lines.
        assertTrue(readLines > 0);
    }

    /**
     * @param apacheAuthenticationWriter the apacheAuthenticationWriter to set
     */
    public void setApacheAuthenticationWriter(ApacheAuthenticationWriter apacheAuthenticationWriter) {
        this.apacheAuthenticationWriter = apacheAuthenticationWriter;
    }
}

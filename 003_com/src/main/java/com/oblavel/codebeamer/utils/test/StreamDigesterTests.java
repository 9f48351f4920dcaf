/*
 * Checks StreamDigester checksums. The digester must default to MD5, and its MD5 of a generated
 * data file must equal the value that Ant's Checksum task stores in a project property. Switching
 * to SHA must give a different digest. The temporary file is deleted in finally, whatever the
 * assertions do.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.StreamDigester;

import java.io.File;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Checksum;

/**
 * StreamDigesterTests unit tests.
 */
public class StreamDigesterTests extends TestCase {

	/**
	 * Creates, validates and compares file checksums.
	 * @throws Exception
	 */
	public void testFileCheckSum() throws Exception {
		StreamDigester checksum = new StreamDigester();
		assertEquals("MD5", checksum.getAlgorithm());

		File testFile = TestObjectFactory.createDataFile(TestObjectFactory.createBigData());
		try {
			String md5Result = checksum.createCheckSum(testFile);
			String antMD5Result = antCheckSum(testFile);
			assertTrue(md5Result.length() > 0);
			assertEquals(antMD5Result, md5Result);
			
			// check if MD5 and SHA do really compute different checksums
			checksum.setAlgorithm("SHA");
			String shaResult = checksum.createCheckSum(testFile);
			assertTrue(shaResult.length() > 0);
			assertFalse(md5Result.equals(shaResult));
		} finally {
			testFile.delete();
		}
	}

	/**
	 * Gets checksum from ant's Checksum class.
	 *
	 * @param file the file
	 *
	 * @return the checksum string
	 */
	protected String antCheckSum(File file) {
		// An Ant task needs a Project, a task type and name, and an owning Target before execute;
		// this local subclass sets up a freshly initialised Project in its constructor.
		final class MyChecksum extends Checksum {
			public MyChecksum() {
				setProject(new Project());
				getProject().init();
				this.setTaskType("checksum");
				this.setTaskName("checksum");
				this.setOwningTarget(new Target());
			}

		}

		MyChecksum chk = new MyChecksum();
		chk.setFile(file);
		final String propertyName = "fileChecksum";
		chk.setProperty(propertyName);
		try {
			// If execute throws, the error is dropped and the property stays unset, so this method
			// returns null and the comparison with the digester's result fails.
			chk.execute();
		}
		catch (Exception ex) {
			;
		}

		// Ant writes the hex digest into the named property; trimToNull turns a missing or blank
		// value into null.
		String chkSum = StringUtils.trimToNull(chk.getProject().getProperty(propertyName));

		return chkSum;
	}

}

/*
 * Checks that the local file system can store and list a file with a non-ASCII name, then plugs
 * svn and a dump holding such a name into the shared load/import/relocate test base. After the
 * base loads that dump and checks it out, checkFilesCheckedOutFromDump looks for the name both in
 * the repository listing and in the working copy's trunk.
 */
package com.oblavel.codebeamer.scm.provider.svn.test;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.test.AbstractScmLoadImportRelocateTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ScmSvnLoadDumpWithUTF8FilenamesTests extends AbstractScmLoadImportRelocateTests {

	private static final Logger logger = Logger.getLogger(ScmSvnLoadDumpWithUTF8FilenamesTests.class);

	private static final String searchForFileName = "\u65b0\u589e\u6587\u5b57\u6587\u4ef6.txt";
	
	public void testFileSystemSupportsUTF8() throws IOException, FileNotFoundException {
		try {
			logger.info("Environment-LANG <" + System.getenv("LANG") + ">");
		} catch (Throwable ex) {
			//ignore
		}
		// createTempFile followed by delete and mkdir turns a unique temporary file name into an
		// empty directory.
		File tempDir = File.createTempFile("cb-utf8", "");
		tempDir.delete();
		tempDir.mkdir();
		assertTrue(tempDir.isDirectory());
		File file = new File(tempDir, searchForFileName);
		file.delete();
		file.createNewFile();
		logger.debug("File created:" + file.getAbsolutePath());
		// The absolute path must still contain the exact name, so the file system did not alter
		// the characters on creation.
		assertTrue(file.getAbsolutePath().indexOf(searchForFileName) != -1);
		
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(TestObjectFactory.getRandomString().getBytes());
		} finally {
			out.close();
		}
				
		// Existence and the name are read before the directory is removed, since the file is gone
		// after rmdir.
		boolean exists = file.exists();
		String foundFileName = file.getName();
		
		String[] filesInDir = tempDir.list();
		boolean found = false;
		// The raw directory listing must give back the identical string, so the name survives a
		// full write and read round trip.
		for (int i = 0; i < filesInDir.length; i++) {
			if (filesInDir[i].equals(searchForFileName)) {
				found = true;
				break;
			}
		}
		assertTrue(found);
			
		Common.rmdir(tempDir);
		
		assertTrue(searchForFileName, exists);
		assertEquals(searchForFileName, foundFileName);
	}

	@Override
	public String getProviderType() {
		return "svn";
	}
	@Override
	protected String getDumpFileName() {
		return "svnUTF8FileNames.dmp";
	}
	
	@Override
	protected void checkFilesCheckedOutFromDump(File checkoutDir) throws Exception {
		String trunkName = "trunk";
		
		boolean found = false;
				
		// The name must appear in the repository listing as the relative path "trunk/<name>".
		List list = getProvider().list(getRepository(), null, true, null);
		Iterator it = list.iterator();
		while (!found && it.hasNext()) {
			ScmDirEntry entry = (ScmDirEntry) it.next();

			found = entry.getRelativePath().equals(trunkName + "/" + searchForFileName);
		}
		assertTrue("not found in repository list", found);
		
		found = false;
		// It must also appear among the files under trunk in the checked-out working copy.
		File trunk = new File(checkoutDir, trunkName);
		File[] files = trunk.listFiles();
		for (int i = 0; !found && i < files.length; i++) {
			found = files[i].getName().equals(searchForFileName);
		}
		assertTrue("working copy not found", found);
	}
}

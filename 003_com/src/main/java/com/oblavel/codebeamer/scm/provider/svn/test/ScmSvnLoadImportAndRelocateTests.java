/*
 * Runs the shared load/import/relocate tests against the svn provider and adds a test of versioned
 * properties on a working copy. testProperties checks out a fresh copy, reads its properties and
 * passes null and empty maps to setProperties. It then adds one random key and expects exactly one
 * more property with the value it set. A dump check confirms that trunk contains build.xml.
 */
package com.oblavel.codebeamer.scm.provider.svn.test;

import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.test.AbstractScmLoadImportRelocateTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScmSvnLoadImportAndRelocateTests extends AbstractScmLoadImportRelocateTests {

	private static final Logger logger = Logger.getLogger(ScmSvnLoadImportAndRelocateTests.class);

	@Override
	public String getProviderType() {
		return "svn";
	}

	
	public void testProperties() throws Exception {
		// The created temp file is deleted at once so only its unique path is kept, and checkOut
		// creates the directory there.
		File checkoutDir = TestObjectFactory.createTestFile("checkoutdir", "");
		checkoutDir.delete();

		ScmFileSet fileSet = new ScmFileSet(checkoutDir);
		getProvider().checkOut(getRepository(), fileSet, true, null, null);
		
		assertTrue(checkoutDir.isDirectory());
		assertTrue(isProviderControlFileIsAvailable(checkoutDir.listFiles()));
				
		Map properties = getProvider().getProperties(getRepository(), fileSet, null);
		assertNotNull(properties);
		// Random key and value mean the new entry cannot match an existing property, so the count
		// must grow by exactly one.
		String key1 = "prop-key-" + TestObjectFactory.getRandomString();
		String value1 = "prop-value-" + TestObjectFactory.getRandomString();
		
		// setProperties is called with null and then with an empty map; the test only requires
		// that these calls do not throw.
		getProvider().setProperties(getRepository(), fileSet, null, false, null);
		
		getProvider().setProperties(getRepository(), fileSet, null, false, new HashMap());
		
		Map properties2 = new HashMap();
		properties2.put(key1, value1);
		
		getProvider().setProperties(getRepository(), fileSet, null, false, properties2);
		
		Map properties3 = getProvider().getProperties(getRepository(), fileSet, null);
		assertNotNull(properties3);
		assertEquals(properties.size() + 1, properties3.size());
		assertTrue(properties3.containsKey(key1));
		assertEquals(value1, properties3.get(key1));
		
		Iterator it = properties3.keySet().iterator();
		while (it.hasNext()) {
			String propName = (String) it.next();
			Object value = properties3.get(propName);
			logger.info("Property name <" + propName + "> value: <" + value + ">");
		}
		
		// With a null file set the provider is still expected to return a non-empty map.
		Map properties4 = getProvider().getProperties(getRepository(), null, null);
		assertNotNull(properties4);
		assertFalse(properties4.isEmpty());
		
		Common.rmdir(checkoutDir);
	}

	@Override
	protected void checkFilesCheckedOutFromDump(File checkoutDir) {
		File trunk = new File(checkoutDir, "trunk");
		// The trunk of the checkout from the loaded dump must contain build.xml.
		File[] files = trunk.listFiles();
		boolean found = false;
		for (int i = 0; !found && i < files.length; i++) {
			found = files[i].getName().equals("build.xml");
		}
		assertTrue(found);
	}
	
	@Override
	public void testImport() throws Exception {
		// The override only delegates to the base class's testImport.
		super.testImport();
	}
}

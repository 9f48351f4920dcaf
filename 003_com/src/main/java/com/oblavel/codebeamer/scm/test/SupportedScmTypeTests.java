/*
 * Unit tests for how SupportedScmType maps SCM type names. findByName must return SVN for "SVN" in
 * either case, and NONE for an unknown, empty or null name. isSupported must give the same answers
 * as booleans. The capability test first registers a default capability for the lower-cased "svn"
 * provider with the singleton ScmProviderCapabilityManager, and only then reads SVN's capability
 * map, so that order of calls matters. The registration also stays in the shared manager after the
 * test.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.manager.ScmProviderCapabilityManager;
import com.oblavel.codebeamer.scm.provider.DefaultScmProviderCapability;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.Collection;
import java.util.Map;

/**
 * Perform unit-tests for SupportedScmType enumeration
 */
public class SupportedScmTypeTests extends AbstractCodeBeamerTests {

	/**
	 * Check findByName() method
	 */
	public void testFindByName() throws Exception {
		String type="SVN";
		assertEquals(SupportedScmType.SVN, SupportedScmType.findByName(type));
		
		type="svn";
		// The lower-case spelling must resolve too, so the lookup has to ignore case.
		assertEquals(SupportedScmType.SVN, SupportedScmType.findByName(type));

		type="perforce";
		// An unknown type yields NONE rather than null or an exception.
		assertEquals(SupportedScmType.NONE, SupportedScmType.findByName(type));

		type="";
		assertEquals(SupportedScmType.NONE, SupportedScmType.findByName(type));

		type=null;
		// A null name must not throw; it falls back to NONE like the empty string.
		assertEquals(SupportedScmType.NONE, SupportedScmType.findByName(type));

	}

	/**
	 * Check isSupported() method
	 */
	public void testIsSupported() throws Exception {
		String type="SVN";
		assertTrue(SupportedScmType.isSupported(type));
		
		type="svn";
		assertTrue(SupportedScmType.isSupported(type));

		type="perforce";
		assertFalse(SupportedScmType.isSupported(type));

		type="";
		assertFalse(SupportedScmType.isSupported(type));

		type=null;
		assertFalse(SupportedScmType.isSupported(type));

	}
	
	/**
	 * Test getTypeNames() method
	 */
	public void testGetTypeNames() throws Exception {
		Collection<String> typeNames=SupportedScmType.getTypeNames();
		// Only checks that some names exist, not which ones.
		assertTrue((typeNames!=null)&&(typeNames.size()>0));
	}
	
	/**
	 * Check the SCM capability map
	 * @throws Exception
	 */
	public void testGetCapabilityMap() throws Exception {
		DefaultScmProviderCapability defaultCapability=new DefaultScmProviderCapability();
		// registering a provider with all default capabilities
		ScmProviderCapabilityManager.getInstance().registerProvider("SVN".toLowerCase(), defaultCapability);

		Map<String,Boolean> svnCapabilites=SupportedScmType.SVN.getCapabilityMap();
		assertTrue((svnCapabilites!=null)&&(svnCapabilites.size()>0));
		
		// verify the capabilities keys
		for(String capability : svnCapabilites.keySet()){
			try{
				// Every key in the map must resolve back to a known capability;
				// findCapabilityByName signals an unknown name with ScmException, which is turned
				// into a failure carrying its message.
				ScmProviderCapabilityManager.ScmCapabilites.findCapabilityByName(capability);
			}catch(ScmException scmEx){
				assertTrue(scmEx.getMessage(), false);
			}
		}
	}
	
}

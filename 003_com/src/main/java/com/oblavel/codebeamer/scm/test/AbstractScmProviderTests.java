package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.io.File;

/**
 * Base class for SCM tests
 * 
 */
public abstract class AbstractScmProviderTests extends AbstractCodeBeamerTests {
	public static final String PROVIDER_CVS = "cvs";
	public static final String PROVIDER_SVN = "svn";
	public static final String PROVIDER_SYNERGY = "synergy";

	public abstract String getProviderType();

	/**
	 * Check if SCM providers control file exists in files
	 * 
	 * @param files
	 *            the files to check
	 * @return true if control file exists
	 */
	public boolean isProviderControlFileIsAvailable(File[] files) {
		// Every provider except svn is checked for a "CVS" directory; only svn uses ".svn".
		String controlFileName = PROVIDER_SVN.equals(getProviderType()) ? ".svn" : "CVS";
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			// Only directories count; a plain file with the control name is ignored.
			if (f.isDirectory()) {
				if (controlFileName.equals(f.getName())) {
					return true;
				}
			}
		}
		return false;
	}
}

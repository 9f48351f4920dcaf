/*
 * Exercises the "cvs" provider against a CVS server reached over ssh. Each test gets the provider
 * from the ScmManager singleton and builds an SCM URL from the fixed host, root, user, password
 * and module fields, with port -1. It turns that URL into a repository and then either pings it or
 * lists its files.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.test.AbstractScmProviderTests;

import java.io.File;
import java.util.List;

public class ScmCvsSshTests extends AbstractScmProviderTests {
	
	private String cvsHost = "cvs.example";	
	private String cvsRoot = "/home/cvsroot/CVS";
	private String cvsUser = "cvsuser";
	private String cvsPassword = "?";
	private String cvsModule = "se/java/utils";
	
	@Override
	public String getProviderType() {
		return "cvs";
	}

	public void testPing() throws Exception {
		ScmProvider provider = ScmManager.getInstance().getProviderByType(getProviderType());
		String url = provider.makeScmUrl(cvsRoot, "ssh", cvsUser, cvsPassword, cvsHost, -1, cvsModule);
		ScmRepository repos = ScmManager.getInstance().makeScmRepository(url);
		
		try {
			provider.ping(repos);
		}
		catch (Throwable ex) {
			// On a platform whose separator is '/', any failure is rethrown. Elsewhere, a failure
			// is tolerated only when its message contains "rsh:".
			if (File.separatorChar == '/' || ex.getMessage().indexOf("rsh:") == -1) {
				throw new Exception(ex);
			}
		}
	}

	public void testList() throws Exception {
		ScmProvider provider = ScmManager.getInstance().getProviderByType(getProviderType());
		String url = provider.makeScmUrl(cvsRoot, "ssh", cvsUser, cvsPassword, cvsHost, -1, cvsModule);
		ScmRepository repository = ScmManager.getInstance().makeScmRepository(url);
		List fileList = provider.list(repository, null, true, null);

		// The test passes only when the module lists at least one entry.
		assertFalse(fileList.isEmpty());
	}

}

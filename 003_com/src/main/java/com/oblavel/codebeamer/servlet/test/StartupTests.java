/*
 * Checks that Startup's upgrade routines rewrite existing repository configuration so that it
 * points at the current repository directory. Each test builds a throwaway directory tree and
 * seeds a Subversion hook script or a Mercurial hgrc file that refers to some other location. It
 * then runs the upgrade through the MyStartup subclass, rereads the file and compares it line by
 * line with the expected text. The create and assert helpers share the same path layout (svn or hg
 * under the repository, then hooks or .hg beneath), so a change in one must be mirrored in the
 * other.
 */
package com.oblavel.codebeamer.servlet.test;

import com.oblavel.codebeamer.scm.HgConfigurationWriter;
import com.oblavel.codebeamer.servlet.Startup;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class StartupTests extends AbstractCodeBeamerTests {
	/**
	 * Unix hook scripts have no extension, so the hook file is named by its mode alone, e.g.
	 * hooks/post-commit, while Windows ones become hooks/post-commit.bat.
	 */
	private static final String unixHookFileNameExtension = "";
	private static final String windosHookFileNameExtension = ".bat";
	private static final String POST_COMMIT = "post-commit";
	private static final String PRE_COMMIT = "pre-commit";
	private static final String UNIX_SHELL_COMMENT = "#!/bin/sh";
	private static final String WINDOWS_SHELL_COMMENT = "@ECHO OFF";
	
	/**
	 * Seeds each Unix hook with an exec line pointing outside the temp tree, upgrades it, and
	 * checks that the line now names the temp tree's scmloop script; post-commit and pre-commit
	 * run in turn in the same repository.
	 */
	public void testUnixSvnHookUpgarde() throws Exception {
		
		Number projectId = 1;
		File cbRepositoryDir = createCbRepositoryDir();
		File svnRepositoryDir = createSvnRepositoryDir(cbRepositoryDir, "ux");
		try {
			MyStartup startup = new MyStartup();
			
			createUnixHookFileWithExec(svnRepositoryDir, POST_COMMIT, projectId);
			startup.updateSvnHookFile(svnRepositoryDir, cbRepositoryDir, POST_COMMIT, unixHookFileNameExtension, projectId);
			assertUnixHookFileContent(svnRepositoryDir, cbRepositoryDir, POST_COMMIT, projectId);
	
			createUnixHookFileWithExec(svnRepositoryDir, PRE_COMMIT, projectId);
			startup.updateSvnHookFile(svnRepositoryDir, cbRepositoryDir, PRE_COMMIT, unixHookFileNameExtension, projectId);
			assertUnixHookFileContent(svnRepositoryDir, cbRepositoryDir, PRE_COMMIT, projectId);
		}
	    finally {
	    	// The parent is the temp top directory made by createCbRepositoryDir, so this removes
	    	// everything the test created, even when an assertion fails.
	    	Common.rmdir(cbRepositoryDir.getParentFile());	        	
	    }
	}
	
	/**
	 * Same flow as the Unix test but for .bat hooks, whose command spans two lines joined by the
	 * caret continuation, so three lines are checked.
	 */
	public void testWindowsSvnHookUpgarde() throws Exception {
		
		Number projectId = 2;
		File cbRepositoryDir = createCbRepositoryDir();
		File svnRepositoryDir = createSvnRepositoryDir(cbRepositoryDir, "win");
		try {
			MyStartup startup = new MyStartup();
	
			createWindowsHookFile(svnRepositoryDir, POST_COMMIT, projectId);
			startup.updateSvnHookFile(svnRepositoryDir, cbRepositoryDir, POST_COMMIT, windosHookFileNameExtension, projectId);
			assertWindowsHookFileContent(svnRepositoryDir, cbRepositoryDir, POST_COMMIT, projectId);

			createWindowsHookFile(svnRepositoryDir, PRE_COMMIT, projectId);
			startup.updateSvnHookFile(svnRepositoryDir, cbRepositoryDir, PRE_COMMIT, windosHookFileNameExtension, projectId);
			assertWindowsHookFileContent(svnRepositoryDir, cbRepositoryDir, PRE_COMMIT, projectId);
		}
	    finally {
	    	Common.rmdir(cbRepositoryDir.getParentFile());	        	
	    }
	}
	
    /**
     * Uses two separate temp trees: an hgrc written for the old one is copied into the new one,
     * and updateHgrcFile must rewrite its extension path to point into the new tree.
     */
    public void testHgrcUpgarde() throws Exception
    {
		Number projectId = 1;
        File cbRepositoryDirOld = createCbRepositoryDir();
        File cbRepositoryDirNew = createCbRepositoryDir(); 
        File hgRepositoryDirOld = createHgRepositoryDir(cbRepositoryDirOld, "ux");
        File hgRepositoryDirNew = createHgRepositoryDir(cbRepositoryDirNew, "ux");
        File extensionFileOld = new File(cbRepositoryDirOld, "scmloop/hg/hgext/codebeamer.py");
        File extensionFileNew = new File(cbRepositoryDirNew, "scmloop/hg/hgext/codebeamer.py");
        extensionFileOld.getParentFile().mkdirs();
        // createNewFile returning true shows the extension file did not exist yet; both files are
        // left empty.
        assertTrue(extensionFileOld.getAbsolutePath(), extensionFileOld.createNewFile());
        extensionFileNew.getParentFile().mkdirs();
        assertTrue(extensionFileNew.getAbsolutePath(), extensionFileNew.createNewFile());
        try {
	        MyStartup startup = new MyStartup();
	        createDefaultHgrcFile(hgRepositoryDirOld, cbRepositoryDirOld, projectId);
	        // Checking the seed first means a later failure comes from the upgrade and not from
	        // the writer.
	        assertHgrcFileContent(hgRepositoryDirOld, cbRepositoryDirOld);
	        File hgrcOld = new File(hgRepositoryDirOld, ".hg/hgrc");
	        File hgrcNew = new File(hgRepositoryDirNew, ".hg/hgrc");
	        FileUtils.copyFile(hgrcOld, hgrcNew);
	        
	        startup.updateHgrcFile(hgRepositoryDirNew, cbRepositoryDirNew, projectId);
	        assertHgrcFileContent(hgRepositoryDirNew, cbRepositoryDirNew);	        	        
        }
        finally {
        	Common.rmdir(cbRepositoryDirOld.getParentFile());	        	
        	Common.rmdir(cbRepositoryDirNew.getParentFile());	    	
        }
    }	
        
	protected void assertWindowsHookFileContent(File svnRepositoryDir, File cbRepositoryDir, String hookMode, Number projectId) throws IOException {
		File svnHooksRepositoryDir = new File(svnRepositoryDir, "hooks");
		File file = new File(svnHooksRepositoryDir, hookMode + windosHookFileNameExtension);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		File scmloopScript = new File(cbRepositoryDir, "scmloop" + File.separator + "scmloop");
		// Separators become forward slashes before .bat is appended, so
		// C:\t\repository\scmloop\scmloop gives C:/t/repository/scmloop/scmloop.bat.
		final String scmloopScriptName = scmloopScript.getAbsolutePath().replace('\\', '/') + ".bat";
		try {
			String line = reader.readLine();
			assertEquals(WINDOWS_SHELL_COMMENT, line);
			line = reader.readLine();
			// The mode goes into the option with hyphens turned into underscores, so post-commit
			// yields -mode svn_post_commit.
			assertEquals("\"" + scmloopScriptName + "\" -mode svn_" + hookMode.replace('-', '_') + " ^", line);
			line = reader.readLine();
			// Only the first three lines are read; anything after them is not checked.
			assertEquals("%1 %2 %3 %4 %5 %6 %7 %8", line);			
		}
		finally {
			reader.close();
		}
	}
	
	protected void assertUnixHookFileContent(File svnRepositoryDir, File cbRepositoryDir, String hookMode, Number projectId) throws IOException {
		File svnHooksRepositoryDir = new File(svnRepositoryDir, "hooks");
		File file = new File(svnHooksRepositoryDir, hookMode);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		File scmloopScript = new File(cbRepositoryDir, "scmloop" + File.separator + "scmloop");
		// Only separators are normalised here; no extension is added because the Unix hook runs
		// the script directly.
		final String scmloopScriptName = scmloopScript.getAbsolutePath().replace('\\', '/');
		try {
			String line = reader.readLine();
			assertEquals(UNIX_SHELL_COMMENT, line);
			line = reader.readLine();
			// The quoted $@ forwards every hook argument to the script unchanged, each as its own
			// word.
			assertEquals("exec \"" + scmloopScriptName + "\" -mode svn_" + hookMode.replace('-', '_') + " \"$@\"", line);
		}
		finally {
			reader.close();
		}
	}
	
	protected void createWindowsHookFile(File svnRepositoryDir, String hookMode, Number projectId) throws IOException {
		File svnHooksRepositoryDir = new File(svnRepositoryDir, "hooks");
		File file = new File(svnHooksRepositoryDir, hookMode + windosHookFileNameExtension);
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			writer.write(WINDOWS_SHELL_COMMENT);
			writer.newLine();
			// This path is fixed and unrelated to the temp tree, so the later assertion passes
			// only if the upgrade replaces it.
			writer.write("\"C:/DOKUME~1/user1/EIGENE~1/OFFICI~1/411/repository/scmloop/scmloop.bat\" -mode svn_" + hookMode.replace('-', '_') + " ^");
			writer.newLine();			
			writer.write("%1 %2 %3 %4 %5 %6 %7 %8");
			writer.newLine();
		}
		finally {
			writer.close();
		}
	}

	protected void createUnixHookFileWithExec(File svnRepositoryDir, String hookMode, Number projectId) throws IOException {
		File svnHooksRepositoryDir = new File(svnRepositoryDir, "hooks");
		File file = new File(svnHooksRepositoryDir, hookMode);
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			writer.write(UNIX_SHELL_COMMENT);
			writer.newLine();
			// As with the Windows seed, the fixed path differs from the temp tree, so the upgrade
			// must rewrite it for the assertion to pass.
			writer.write("exec \"/home/codebeamer/CB-4.2/repository/scmloop/scmloop\" -mode svn_" + hookMode.replace('-', '_') + " \"$@\"");
			writer.newLine();
		}
		finally {
			writer.close();
		}
	}
	
	protected File createCbRepositoryDir() throws IOException {
        // createTempFile reserves a unique name by creating a file; deleting it lets the same path
        // serve as a directory, which mkdirs then creates together with repository beneath it.
        File top = File.createTempFile("cbsvnhk", "");
        top.delete();
        File repository = new File(top, "repository");
        repository.delete();
        repository.mkdirs();
        return repository;
	}	
	
    protected File createSvnRepositoryDir(File repository, String repositoryName) {
        // The layout is repository/svn/<name> with hooks and conf beneath; hooks must exist before
        // the hook helpers write into it, since FileWriter does not create missing directories.
        File svnRepository = new File(repository, "svn" + File.separatorChar + repositoryName);
        File svnHooksDir = new File(svnRepository, "hooks");
        svnHooksDir.mkdirs();
        assertTrue(svnHooksDir.isDirectory());
        File svnConfigDir = new File(svnRepository, "conf");
        svnConfigDir.mkdirs();
        assertTrue(svnConfigDir.isDirectory());
        return svnRepository;
	}

    protected void createDefaultHgrcFile(File hgRepositoryDir, File cbRepositoryDir, Number projectId) {
        File config = new File(hgRepositoryDir, ".hg/hgrc");
        // Writes the hgrc through the production writer, with the project id as an int and the
        // extension path inside the given tree, producing the line the assertion later looks for.
        HgConfigurationWriter writer = new HgConfigurationWriter(config, projectId.intValue());
        File extensionsDir = new File(cbRepositoryDir, "scmloop/hg/hgext/codebeamer.py");
        writer.setCbExtensionPath(extensionsDir);
        writer.write();
	}
    
    protected File createHgRepositoryDir(File repository, String repositoryName) {
        File hgRepository = new File(repository, "hg" + File.separatorChar + repositoryName);
        // .hg must exist before an hgrc can be written into it.
        File hgRepoDir = new File(hgRepository, ".hg");
        hgRepoDir.mkdirs();
        assertTrue(hgRepoDir.isDirectory());
        return hgRepository;
	}    

	protected void assertHgrcFileContent(File hgRepositoryDir, File cbRepositoryDir) throws IOException {
		File config = new File(hgRepositoryDir, ".hg/hgrc");
		BufferedReader reader = new BufferedReader(new FileReader(config));
		File extensionPath = new File(cbRepositoryDir, "scmloop/hg/hgext/codebeamer.py");
		boolean foundLine = false;
		try {
			String line = reader.readLine();
			while (line != null) {
				// Every line starting with codebeamer is checked, not only the first; the value is
				// whatever follows the first = with surrounding blanks trimmed, e.g. codebeamer =
				// /t/repository/scmloop/hg/hgext/codebeamer.py.
				if (StringUtils.startsWith(line, "codebeamer")) {
					File extension = new File(StringUtils.trimToEmpty(StringUtils.substringAfter(line, "=")));
					// Comparing File objects compares abstract pathnames, so case handling follows
					// the platform.
					assertEquals(extensionPath, extension);
					foundLine = true;
				}
				line = reader.readLine();
			}
		}
		finally {
			reader.close();
		}
		// Fails when no matching line exists at all, which the loop alone would not detect.
		assertTrue("No extension line found in hgrc", foundLine);
	}

	/**
	 * Overrides that only delegate to Startup; declaring them in this package makes them callable
	 * from the tests here.
	 */
	static class MyStartup extends Startup {
		@Override
		public void updateSvnHookFile(File reposDir, File cbRepositoryDir, String filename, String extension, Number projectId) throws IOException {
			super.updateSvnHookFile(reposDir, cbRepositoryDir, filename, extension, projectId);
		}
		
		@Override
		protected void updateHgrcFile(File reposDir, File cbRepositoryDir, Number projectId) {
			super.updateHgrcFile(reposDir, cbRepositoryDir, projectId);
		}
	}
}

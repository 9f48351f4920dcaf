/*
 * Shared Subversion behaviour for SCM providers, covering three tasks. It builds "scm:svn:" URLs
 * from a repository DTO or from separate parts. It loads dump files into a local repository by
 * running svnadmin as an external process. It lists branch and tag names by asking the repository
 * through SVNKit. Branch and tag listing both go through one private helper that reads a
 * configurable directory, "branches" or "tags" by default, and branch lists also get a trunk
 * symbol. Both default pull and push URLs come from the global Config, and the directory setters
 * only affect later listing calls.
 */
package com.oblavel.codebeamer.scm.provider.svn;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;

public abstract class AbstractSvnScmProvider extends AbstractScmProvider<ScmRepository> {
	private static final Logger logger = Logger.getLogger(AbstractSvnScmProvider.class);

	/** svnadmin executable */
	public static final String SVNADMIN_EXE = "svnadmin";

	/** svn branches directory */
	public static final String DEFAULT_BRANCHES_DIR = "branches";

	/** svn tags directory */
	public static final String DEFAULT_TAGS_DIR = "tags";

	/** The name of the trunk. */
	public static final String TRUNK = "trunk";

    /**
     * Repository-relative directory that listLocalBranches reads; tagsDirectory below plays the
     * same role for listLocalTags.
     */
    private String branchesDirectory = DEFAULT_BRANCHES_DIR;

    private String tagsDirectory = DEFAULT_TAGS_DIR;

	/** {@inheritDoc} */
	@Override
	public String getScmSpecificFilename() {
		return ".svn";
	}

	/** {@inheritDoc} */
	@Override
	public String getScmType() {
		return ScmRepositoryType.svn.name();
	}

	/**
	 * Strip leading and trailing '/' characters and trim
	 * @param folder a path (can be emtpy or null)
	 * @return a String or null if the path was empty
	 */
	protected String stripAndTrimPath(String folder) {
		// Trimming first turns blank input into null, and strip and trimToNull both pass null
		// through; the second trim catches text left empty or padded after stripping, so " /a/b/ "
		// becomes "a/b" and "/" becomes null.
		folder = StringUtils.trimToNull(folder);
		folder = StringUtils.strip(folder, "/");
		folder = StringUtils.trimToNull(folder);
		return folder;
	}

	/**
	 * Builds the SCM URL of the repository, optionally including the module name.
	 * @param repository the repository DTO
	 * @param includeModuleName true if the final URL should include the module name
	 * @return a SCM URL string, or null if the repository URL is empty
	 */
	@Override
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		String repositoryURL = stripAndTrimPath(repository.getRepositoryURL());
		if (repositoryURL == null) {
			return null;
		}

		StringBuilder url = new StringBuilder("scm:" + getScmType() + ':' + repositoryURL);
		if (includeModuleName) {
			String pck = stripAndTrimPath(repository.getSourcePackage());
			if (pck != null) {
				url.append('/');
				url.append(pck);
			}
		}

		String result = url.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Repository Url <" + result + ">");
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String makeScmUrl(
			String repository, String username, String password,
			String protocol, String host, int port, String module) {

		StringBuilder url = new StringBuilder("scm:" + getScmType() + ':');
		url.append(stripAndTrimPath(repository));
		// The module is appended only when it is non-blank after stripping slashes, so "/" or " "
		// leaves the URL at the repository part.
		String pck = stripAndTrimPath(module);
		if (pck != null) {
			url.append('/');
			url.append(pck);
		}

		String result = url.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Repository Url <" + result + ">");
		}
		return result;
	}

	protected File getAdminExecutable() {
		// The search result is accepted only if it names an existing regular file; null from here
		// is what canImportDump and importDump treat as "svnadmin unavailable".
		String admin = ExePaths.search(SVNADMIN_EXE);
		File adminFile = new File(admin);
		if (!adminFile.isFile()) {
			logger.warn("svnadmin not found in environment!");
			return null;
		}

		return adminFile;
	}

	/**
	 * @return true if svnadmin is available to load dumps
	 */
	@Override
	public boolean canImportDump() {
		File admin = getAdminExecutable();
		return admin != null;
	}

	/**
	 * Loads a dump file into the repository using svnadmin.
	 */
	public void importDump(File repository, File dumpFile) throws ScmException {
		if (!canImportDump()) {
			throw new ScmException("Cannot load dump files, check your PATH");
		}

		File outfile = null;
		OutputStream out = null;
		InputStream input = null;
		try {
			// svnadmin's standard output goes to this temporary file, which the finally block
			// deletes; only standard error is kept in memory, for the failure message.
			outfile = File.createTempFile("stdout", null);

			input = new BufferedInputStream(new FileInputStream(dumpFile));
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			out = new BufferedOutputStream(new FileOutputStream(outfile));
			// The dump file is pumped into the process's standard input, which is where "svnadmin
			// load" reads the dump from.
			PumpStreamHandler handler = new PumpStreamHandler(out, err, input);
			Execute exec = new Execute(handler);

			List<String> command = new ArrayList<String>();
			if (getAdminExecutable() == null) {
				throw new ScmException("svnadmin not found in environment!");
			}
			command.add(getAdminExecutable().getAbsolutePath());
			command.add("--quiet");
			command.add("load");
			command.add(repository.getAbsolutePath());

			String[] cmd = command.toArray(new String[0]);
			// Quoted form used only for the log line, e.g. "/usr/bin/svnadmin" "--quiet" "load"
			// "/data/repo".
			String execString = "\"" + StringUtils.join(cmd, "\" \"") + "\"";
			logger.info("Executing: " + execString);
			exec.setCommandline(cmd);
			// Ant's Execute.isFailure reports a non-zero exit code, and in that case the captured
			// standard error becomes the exception message.
			if (Execute.isFailure(exec.execute())) {
				String errorMessage = err.toString();
				logger.warn("Error: " + errorMessage);
				throw new ScmException(errorMessage);
			}
		} catch (Throwable ex) {
			// Every error, including the ScmExceptions thrown inside the try, leaves this method
			// as a new ScmException wrapping the cause.
			throw new ScmException(ex);
		} finally {
			// Close failures are swallowed so that the remaining streams are still closed and the
			// temporary file is still deleted.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (outfile != null) {
				outfile.delete();
			}
		}
	}

	/**
	 * @return always true
	 */
	@Override
	public boolean isManageable() {
		return true;
	}

	/**
	 * @return true if the directory exists in the repository
	 */
	protected boolean directoryExists(ScmRepository repository, String directory) {
		// False covers a null repository, any SVNException, and a path that is missing or is not a
		// directory; a null directory means the repository root.
		if (repository == null) {
			return false;
		}
		if (directory == null) {
			directory = "";
		}
		String repositoryUrl = repository.getProviderRepository().toString();
		try {
			SVNURL svnUrl = SVNURL.parseURIEncoded(repositoryUrl);
			SVNRepository svnRepository = SVNRepositoryFactory.create(svnUrl);
			// A revision number of -1 (SVNRevision.UNDEFINED) makes SVNKit check the path at HEAD.
			SVNNodeKind kind = svnRepository.checkPath(directory, SVNRevision.UNDEFINED.getNumber());
			if (kind == null || !kind.equals(SVNNodeKind.DIR)) {
				return false;
			}
		} catch (SVNException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the name of every entry under the directory at HEAD, each flagged false. A null
	 * repository yields an empty list. A missing directory (FS_NOT_FOUND) is logged and also
	 * yields an empty list, while other SVN errors propagate as ScmException.
	 */
	private List<ScmSymbol> listLocalBranchesOrTags(ScmRepository repository, String directory) throws ScmException {
		List<ScmSymbol> result = new ScmSymbolList();

		if (repository != null) {
			try {
				String repositoryUrl = repository.getProviderRepository().toString();
				SVNURL svnUrl = SVNURL.parseURIEncoded(repositoryUrl);
				SVNRepository svnRepository = SVNRepositoryFactory.create(svnUrl);
				List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
				svnRepository.getDir(directory, SVNRevision.UNDEFINED.getNumber(), null, entries);
				for (SVNDirEntry entry : entries) {
					// we dont know whether its a tag or branch
					result.add(new ScmSymbol(entry.getName(), false));
				}
			} catch (SVNException e) {
				if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND) {
					throw new ScmException(e);
				}
				logger.warn(e);
			}
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<ScmSymbol> listLocalBranches(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		if (repository == null) {
			return Collections.emptyList();
		}

		List<ScmSymbol> branches = listLocalBranchesOrTags(repository, getBranchesDirectory());
		// The trunk is added last and flagged true, even when the branches directory is missing; a
		// null repository instead returns the immutable empty list above, without a trunk.
		branches.add(new ScmSymbol(TRUNK, true));  // the trunk is not a configurable value
		return branches;
	}

	/** {@inheritDoc} */
	@Override
	public List<ScmSymbol> listLocalTags(ScmRepository repository, ScmFileSet fileSet) throws ScmException {
		return listLocalBranchesOrTags(repository, getTagsDirectory());
	}

	public void setBranchesDirectory(String branchesDirectory) {
		this.branchesDirectory = branchesDirectory;
	}

	public String getBranchesDirectory() {
		return branchesDirectory;
	}

	public void setTagsDirectory(String tagsDirectory) {
		this.tagsDirectory = tagsDirectory;
	}

	public String getTagsDirectory() {
		return tagsDirectory;
	}

	/**
	 * @return the configured SVN access URL
	 */
	protected String getDefaultUrl() {
		return Config.getSvnMRAccessUrl();
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getDefaultPullUrls() {
		// Pull and push defaults are the same single Config value.
		return Collections.singletonList(getDefaultUrl());
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getDefaultPushUrls() {
		return Collections.singletonList(getDefaultUrl());
	}

	/**
	 * Branches or tags are not returned in the file browser listing.
	 * @return false
	 */
	@Override
	public final boolean isSupportsBranchesTagsOnFileListing() {
		return false;
	}
}

package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CvsAdapter extends AbstractScmAdapter {

	private static final Logger log = Logger.getLogger(CvsAdapter.class);

	private List<ChangeSetInfo> commits;

	@Override
	protected List<Set<ScmChangeFileDto>> onPreUpdate(ChangeSetInfo info) throws Exception {
		// Only the first changeset is used, and an empty changeset list throws here.
		return Collections.singletonList(info.getChangesets().get(0).getChangeFiles());
	}

	@Override
	protected List<Set<ScmChangeFileDto>> onPostUpdate(ChangeSetInfo info) {
		return Collections.singletonList(info.getChangesets().get(0).getChangeFiles());
	}

	@Override
	protected List<ChangeSetInfo> getCommitInfos() {
		return this.commits;
	}

	/**
	 * Checks if the given dirName points to a CVS repository 
	 * and returns the corresponding directory name of the file in the
	 * checked out project. Returns null if the directory is invalid.
	 * @param repository
	 * 		the repository whose checked out project is used.
	 * @param dirName
	 * 		the given directory name, to be checked.
	 * 
	 * @return
	 * 		the corresponding directory name in the checked 
	 * 		out project path.
	 */
	@Override
	public String getRepositoryRelativeDirectory(ScmRepositoryDto repository, String dirName, String packageName) {
		File srcdir = new File(CBPaths.getInstance().getProjectsDir(), repository.getId() + "/src");
		// CVS stores the module path of a checked-out directory as the first line of
		// CVS/Repository.
		File scmReposFile = new File(srcdir, "CVS" + File.separator + "Repository");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(scmReposFile));
			String reposDirName = reader.readLine();
			reader.close();
			if (!dirName.startsWith(reposDirName)) {
				return null;
			}
			// An exact match with the repository path leaves this empty, which resolves to the
			// checkout root itself.
			String projectRelativeDirname = "";
			if (dirName.length() > reposDirName.length()) {
				// The +1 skips the separator after the prefix, so repository "proj/mod" and
				// dirName "proj/mod/src/a" give "src/a".
				projectRelativeDirname = dirName.substring(reposDirName.length() + 1);
			}
			File realDir = new File(srcdir, projectRelativeDirname);
			log.info("Project relative directory: <" + projectRelativeDirname + "> absolute path: " + realDir.getAbsolutePath() + " exists: " + realDir.isDirectory());
			// Returns null when the derived path is not an existing directory in the checkout.
			return (realDir.isDirectory() ? projectRelativeDirname : null);
		} catch (IOException ex) {
			log.error(ex.toString(), ex);
			return null;
		}
	}

	@Override
	protected boolean isDistributed() {
		return false;
	}
}

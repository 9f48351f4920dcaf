package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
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

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A non-distributed SCM: each event carries one changeset, and only its files are used.
 */
public class CvsAdapter extends AbstractScmAdapter {

    private static final Logger log = Logger.getLogger(CvsAdapter.class);

    private List<ChangeSetInfo> commits;

    @Override
    protected List<Set<ScmChangeFileDto>> onPreUpdate(HttpServletRequest request, ChangeSetInfo info) throws Exception {
        // The info must hold at least one changeset, otherwise get(0) throws.
        return Collections.singletonList(((ScmChangeSetDto) info.getChangesets().get(0)).getChangeFiles());
    }

    @Override
    protected List<Set<ScmChangeFileDto>> onPostUpdate(HttpServletRequest request, ChangeSetInfo info) {
        return Collections.singletonList(((ScmChangeSetDto) info.getChangesets().get(0)).getChangeFiles());
    }

    @Override
    protected List<ChangeSetInfo> getCommitInfos() {
        return commits;
    }

    /**
     * Computes the relative project directory that belongs to the working directory. It also checks if the
     * specified directory exists in the file system.
     *
     * @param repository the ScmRepository in which the dirname is located
     * @param dirName the repository directory name
     * @return the project relative directory or null if it is unknown or doesn't exist
     */
    @Override
    public String getRepositoryRelativeDirectory(ScmRepositoryDto repository, String dirName, String packageName) {
        File srcdir = new File(CBPaths.getInstance().getProjectsDir(), repository.getId() + "/src");
        File scmReposFile = new File(srcdir, "CVS" + File.separator + "Repository");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(scmReposFile));
            String reposDirName = reader.readLine();
            reader.close();

            if (!dirName.startsWith(reposDirName)) {
                return null;
            }

            String projectRelativeDirname = "";
            if (dirName.length() > reposDirName.length()) {
                // reposDirName.length() + 1 -> omit the file separator character
                projectRelativeDirname = dirName.substring(reposDirName.length() + 1);
            }

            File realDir = new File(srcdir, projectRelativeDirname);
            log.info("Project relative directory: <" + projectRelativeDirname + "> absolute path: "
                    + realDir.getAbsolutePath() + " exists: " + realDir.isDirectory());
            // Null when the computed directory is absent from the checkout, and also on any read
            // failure.
            return realDir.isDirectory() ? projectRelativeDirname : null;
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

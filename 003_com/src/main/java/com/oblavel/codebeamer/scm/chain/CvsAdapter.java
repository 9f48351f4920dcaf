package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.scm.ScmUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class CvsAdapter extends AbstractScmAdapter {
    private static final Logger log = Logger.getLogger(CvsAdapter.class);

    /**
     * Uses the default pre-commit handling.
     */
    protected List<ScmChangeFileDto> onPreCommit(HttpServletRequest request, CommitInfo commitInfo) throws Exception {
        return super.onPreCommit(request, commitInfo);
    }

    /**
     * Persists the changes of the CVS commit.
     */
    protected List<ScmChangeFileDto> onPostCommit(HttpServletRequest request, CommitInfo commitInfo) {
	    return persistCvsCommitInfo(request, commitInfo);
    }

    /**
     * We try to interpret the CVS commit log data.
     * @param request originating servlet request
     * @param commitInfo data of the reported commit
     * @return List of the persisted changes of the CVS affected files
     */
    protected List<ScmChangeFileDto> persistCvsCommitInfo(HttpServletRequest request, CommitInfo commitInfo) {
        // The format holds the directory name followed by the quoted file names,
        // each with its old and new revision: "file",old,new

    	List changeList = new ArrayList();
        // Without a project id nothing is persisted and the list is empty.
        if (commitInfo.getProject() == null || commitInfo.getProject().getId() == null) {
        	return changeList;
        }

    	String pattern = commitInfo.getFormat();
        String dirname = ScmUtils.parseDirName(pattern, false, null);
        // Drops the directory name and the two characters after it, so the pattern starts at the
        // first file entry.
        pattern = pattern.substring(dirname.length() + 2);

    	try {
    		// Matches a backslash followed by a space. Such escaped spaces become plain spaces in
    		// directory and file names.
    		RE fixFilename = new RE("\\\\ ");
    		dirname = fixFilename.subst(dirname, " ");

    		// Get the realtive name to the current repository
			String relname = ScmUtils.getProjectRelativeDirectory(commitInfo.getProject().getId(), "CVS", dirname, null);
    		if (log.isDebugEnabled())
    			log.debug("Directory: <" + dirname + "> relative: <" + relname + ">");
    		// The absolute directory is kept when it is not under the project's directory.
    		if (relname != null)
    			dirname = relname;

    		// Expression to catch revision change
	        // The first parenthesis stands for the old revision, and the second for the new revision
    	    // the old revision can be NONE, if this is a new file commit
    	    // the new revision can be NONE, if the revision is removed
    		RE versionExpr = new RE("," + "(NONE|-?[0-9.]+)" + ",(NONE|-?[0-9.]+)");	        //for branch nr '-'
    		while (versionExpr.match(pattern)) {
    			if (log.isDebugEnabled())
    				log.debug("Pattern: <" + pattern + ">");

    			String oldVersion = versionExpr.getParen(1);
    			if (oldVersion.equals("NONE"))
    				oldVersion = null; // For ScmChangeInfo
    			String newVersion = versionExpr.getParen(2);
    			int endoff = versionExpr.getParenEnd(2) + 1;
    			// The file name is the text between the first two quotes of the remaining pattern.
    			String filename = StringUtils.substringBetween(pattern, "\"");
    			filename = fixFilename.subst(filename, " ");
    			log.debug("Revision: <" + oldVersion + "> -> <" + newVersion + "> filename: <" + filename + ">");

    			String action = "M";
    			// NONE as old revision means added. NONE or a "-" prefix on the new revision means
    			// deleted. Everything else is modified.
    			if (oldVersion == null) {
    				action = "A";
    			} else if (newVersion != null && (newVersion.equals("NONE") || newVersion.startsWith("-"))) {
    				action = "D";
    			}

    			// Persist the change
	            ScmChangeFileDto change = persistChangeInfo(dirname, filename, newVersion, oldVersion, action, false, null, null);
        	    if (change != null)
    	            changeList.add(change);

    			// endoff is one past the new revision, skipping the following separator. The loop
    			// stops once nothing is left.
    			if (endoff >= pattern.length())
    				break;
	            pattern = pattern.substring(endoff);
    		}
    	} catch (RESyntaxException ex) { /* ignored */ }

    	return changeList;
    }
}

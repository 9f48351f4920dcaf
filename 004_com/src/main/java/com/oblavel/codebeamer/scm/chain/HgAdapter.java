/*
 * Adapts the distributed SCM hook chain to Mercurial. It names the default branch and reports
 * changed files the same way before and after an update. After an update it also clears the
 * current bookmark of the pushed repository through the hg controller's provider, parses commit
 * dates given as text, and cuts a directory name out of a text line.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.scm.provider.hg.AbstractHgScmProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class HgAdapter extends AbstractDistributedScmAdapter {

	private static final Logger log = Logger.getLogger(HgAdapter.class);

	/**
	 * This name matches the branch that HgUtils assigns to changesets that carry no branch.
	 */
	public HgAdapter() {
		this.setDefaultBranchName("default");
	}

	@Override
	protected void afterNewBranchCreated(final ScmRepositoryDto repository, final String branch) {
	}

	@Override
	protected List<Set<ScmChangeFileDto>> onPostUpdate(final HttpServletRequest request, final ChangeSetInfo info) throws Exception {
		final List<ScmChangeSetDto> dtos = info.getChangesets();
		// With no changesets there is nothing to clean; otherwise only the repository of the first
		// changeset's push is looked up, passing true to getScmRepository.
		if (dtos != null && dtos.size() > 0) {
			final ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) ScmRepositoryManager.getInstance().getController(ScmRepositoryType.hg.name());
			final AbstractHgScmProvider provider = (AbstractHgScmProvider) ctrl.getProvider();
			provider.cleanCurrentBookmark(ctrl.getScmRepository(dtos.get(0).getPush().getRepository(), true));
		}
		return getChangedFilesFromInfo(info);
	}

	@Override
	protected List<Set<ScmChangeFileDto>> onPreUpdate(final HttpServletRequest request, final ChangeSetInfo info) throws Exception {
		return getChangedFilesFromInfo(info);
	}

	@Override
	protected Date getCommitDateFromString(String commitDate)
	{
		try {
			// The pattern expects minute precision and a numeric zone such as +0100, and Locale.US
			// keeps parsing independent of the server locale; a new format is built per call
			// because SimpleDateFormat is not thread-safe.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.US);
			return dateFormat.parse(commitDate);
		}
		catch (ParseException ex) {
			// Unparseable text yields null, so callers must accept a missing date.
			log.warn("Couldn't parse date <" + commitDate + ">", ex);
			return null;
		}
	}

	@Override
	protected boolean isDistributed() {
		return true;
	}

	@Override
	public String parseDirName(String pattern, boolean convert) {
		// Takes the text after the first space, keeps only its first line and drops the last slash
		// and what follows: "Modified: a/b/c.txt" gives "a/b", and a pattern without a space gives
		// an empty string.
		String dir_nm = "";
		int off = pattern.indexOf(' ');
		if (off != -1) {
			dir_nm = pattern.substring(off+1).trim();
			off = dir_nm.indexOf('\n');
			if (off != -1)
				dir_nm = dir_nm.substring(0,off).trim();
			off = dir_nm.lastIndexOf('/');
			if (off != -1)
				dir_nm = dir_nm.substring(0,off).trim();
		}

		if (log.isDebugEnabled())
			log.debug("parseDirName <" + dir_nm + "> pattern <" + pattern + ">");

		return dir_nm;
	}

}

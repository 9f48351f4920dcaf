/*
 * Builds the source-control diff page in one of two modes: two revisions of a single file, or
 * every modified file of a stored changeset. The request fills the fields, parseParameters checks
 * them, and the inherited page flow then calls getRevisions, getDiffRenderers and renderDiff. Both
 * modes go through getDiffForFile, which gets HTML either from the repository manager or from the
 * chosen renderer and adds notices for line-ending-only or binary changes. A non-null changesetId
 * selects changeset mode throughout the class.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.security.ipfilter.IIPFilter;
import com.oblavel.codebeamer.security.ipfilter.IPFilterPolicy;
import com.oblavel.codebeamer.utils.diff.CatRevisionContentLoader;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;
import com.oblavel.codebeamer.utils.diff.IDiffRenderer;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;

public class SCMDiffViewerCommand extends AbstractDiffViewerCommand {
	private static final Logger logger = Logger.getLogger(SCMDiffViewerCommand.class);


	/** used to separate the diffs in the snapshot diffs */
	private static final String DIFF_SEPARATOR = "";
	/** The action when creating a snapshot (added, deleted, modified) */
	private static final String MODIFIED = "M";

	private String filename;
	private Integer repositoryId;
	/**
	 * When non-null, selects changeset mode; renderDiff parses it as an integer changeset id.
	 */
	private String changesetId;
	@Autowired
	private transient ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private ScmChangeSetDao scmChangeSetDao;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getChangesetId() {
		return changesetId;
	}

	public void setChangesetId(String changesetId) {
		this.changesetId = changesetId;
	}

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * Adds the three fields to the base parameters so links built from this page keep the same
	 * file, repository and changeset.
	 */
	@Override
	public Map<String, Object> getParametersToKeep() {
		Map<String, Object> params = super.getParametersToKeep();

		params.put("filename", filename);
		params.put("repositoryId", repositoryId);
		params.put("changesetId", changesetId);

		return params;
	}

	@Override
	protected boolean parseParameters(HttpServletRequest request) {
		boolean valid = super.parseParameters(request);
		// A request is valid only with a repository id and at least one of filename or
		// changesetId.
		valid = valid && (repositoryId != null);
		valid = valid && (!StringUtils.isEmpty(filename) || !StringUtils.isEmpty(changesetId));

		if (!valid) {
			GlobalMessages.getInstance(request).error("scm.diffviewer.invalid.page.parameters");
		}

		// Runs even when validation failed, so any given changesetId hides the action bar.
		if (changesetId != null) {
			setHideActionBar(true); // Hide the action bar on the snapshots diff page
		}

		return valid;
	}

	@Override
	protected List<? extends RevisionInfo> getRevisions() {
		// Changeset mode has no single-file history to list.
		if (changesetId != null)
			return Collections.emptyList();

		try {
			// History is loaded only when both revisions are set; otherwise the method falls
			// through to an empty list.
			if (getRevision1() != null && getRevision2() != null) {
				ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
				List<ScmChangeSet> changes = scmRepositoryManager.changeLog(repository, null, filename, false);
				if (changes == null) {
					return new ArrayList<RevisionInfo>();
				}

				List<RevisionInfo> revisions = new ArrayList<RevisionInfo>(changes.size());
				for (ScmChangeSet changeSet : changes) {
					RevisionInfo revInfo = new RevisionInfo(changeSet.getRevision(), changeSet.getDate(), changeSet.getMessage(), changeSet.getAuthor());
					revisions.add(revInfo);
				}

				// The changelog will be in the ascending order, but we need it descending
				Collections.reverse(revisions);

				// Keeps both compared revisions selectable even when the changelog lacks them.
				// contains relies on RevisionInfo equality, and revision 1 is inserted last, so it
				// ends up at the top.
				if (!revisions.contains(getRevisionInfo2())) {
					revisions.add(0, getRevisionInfo2());
				}

				if (!revisions.contains(getRevisionInfo1())) {
					revisions.add(0, getRevisionInfo1());
				}

				return revisions;
			}
		} catch (Throwable ex) {
			logger.warn("Can not fetch SCM changes for <" + filename + "> in repository " + repositoryId, ex);
			GlobalMessages.getInstance(getHttpServletRequest()).error("scm.diffviewer.can.not.load.scm.history", GlobalMessages.getMessage(ex, false));
			return Collections.EMPTY_LIST;
		}

		return Collections.emptyList();
	}

	@Override
	public String getModule() {
		return "sources";
	}

	@Override
	protected String getEntityName() {
		if (filename == null) {
			return null;
		}

		// Moves the directory into brackets after the name: "src\main\A.java" gives
		// "A.java&nbsp;[src/main]", and "A.java" gives "A.java&nbsp;[]".
		String shownFilename = filename.replace('\\', '/');
		int off = shownFilename.lastIndexOf('/');
		if (off == -1) {
			shownFilename = shownFilename + "&nbsp;[]";
		} else {
			String dir = shownFilename.substring(0, off);
			shownFilename = shownFilename.substring(off + 1);
			shownFilename = shownFilename + "&nbsp;[" + dir + "]";
		}

		return shownFilename;
	}

	@Override
	protected String getContentId() {
		return filename;
	}

	@Override
	protected IRevisionContentLoader getRevisionContentLoader() {
		// Uses a caching loader for this repository, which renderers use to fetch file contents
		// per revision.
		return CatRevisionContentLoader.getCachingInstance(repositoryId, scmRepositoryManager);
	}

	private boolean isAllowFullSourceView() {
		IIPFilter ipFilter = Config.getIpFilterConfig().getSourcesIPFilter();
		return IPFilterPolicy.allows(ipFilter, getHttpServletRequest());
	}

	@Override
	public Set<DiffRenderer> getDiffRenderers() {
		Set<DiffRenderer> renderers = super.getDiffRenderers();

		// If the sources IP filter rejects this request, removes every renderer whose instance
		// reports that it shows full source. Each renderer is created here only to ask this.
		if (!isAllowFullSourceView()) {
			logger.debug("Removing those diff renderes which are showing the full-source");
			Iterator<DiffRenderer> iterator = renderers.iterator();
			while (iterator.hasNext()) {
				DiffRenderer renderer = iterator.next();
				if (renderer.create().isShowsFullSource()) {
					iterator.remove();
				}
			}

			logger.debug("diff-renderers left:" + renderers);
		}

		return renderers;
	}

	@Override
	protected DiffRenderer getDefaultDiffRenderer() {
		return DiffRenderer.Unidiff;
	}

	@Override
	protected String renderDiff(IDiffRenderer renderer) throws Exception {
		if (changesetId == null) {
			return getDiffForFile(getContentId(), getRevisionInfo1().getRevision(), getRevisionInfo2().getRevision(), renderer);
		} else {
			StringBuilder diffs = new StringBuilder();

			// Changeset mode: the changeset is found by its numeric id. Only files with action "M"
			// are diffed, and each is preceded by an HTML-escaped heading built from
			// dirName/fileName.
			ScmChangeSetDto changeset = scmChangeSetDao.findById(NumberUtils.createInteger(changesetId));
			Set<ScmChangeFileDto> changedFiles = changeset.getChangeFiles();
			if (changedFiles != null) {
				for (ScmChangeFileDto f : changedFiles) {
					if (f.getAction().equals(MODIFIED)) {

						String fileName = f.getFileName();
						if (f.getDirName() != null) {
							fileName = f.getDirName() + "/" + fileName;
						}
						diffs.append("<h3 class='filename'>" + HtmlUtils.htmlEscape(fileName) + "</h3>");

						String diff = getDiffForFile(fileName, f.getOldRevision(), f.getNewRevision(), renderer);
						diffs.append(diff).append(DIFF_SEPARATOR);
					}
				}
			}

			return diffs.toString();
		}
	}

	private String getDiffForFile(String fileName,
								  String oldRevision,
								  String newRevision,
								  IDiffRenderer renderer)
			throws ScmException {
		ScmRepositoryDto repo = scmRepositoryManager.findById(repositoryId);
		DiffOutputStream dst = new DiffOutputStream();
		String diff = null;
		// The inline unidiff renderer takes the raw unified diff text from the manager. Other
		// renderers load both revisions through the content loader, and their exceptions are only
		// logged, which leaves diff null.
		if (renderer instanceof InlineUnidiffRenderer) {
			scmRepositoryManager.diff(repo, fileName, oldRevision, newRevision, dst, false, false);
			diff = ((InlineUnidiffRenderer) renderer).generateHtml(dst.toString());
		} else {
			try {
				// In file mode, the page's own content id and revisions are used, which are the
				// same values renderDiff passes in.
				if (changesetId != null) {
					diff = renderer.renderDiff(fileName, oldRevision, newRevision, getRevisionContentLoader());
				} else {
					diff = renderer.renderDiff(getContentId(), getRevisionInfo1().getRevision(), getRevisionInfo2().getRevision(), getRevisionContentLoader());
				}
			} catch (Exception e) {
				logger.warn(e);
			}
		}

		if (diff != null) {
			// A leading marker is stripped, and a localized notice is appended after the remaining
			// HTML.
			if (diff.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
				diff = diff.substring(DiffGenerator.EOL_CHANGE_MARKER.length());
				diff = diff + "<span class=\"diff-binary\">" + getMessage("scm.commit.only.eols.differ") + "</span>";
			} else if (diff.startsWith(DiffGenerator.BINARY_FILE)) {
				diff = diff.substring(DiffGenerator.BINARY_FILE.length());
				diff = diff + "<span class=\"diff-binary\">" + getMessage("scm.commit.binary.file.changed", new Object[] {fileName}) + "</span>";
			}
		}
		return diff;
	}

	@Override
	public final String getPageTitle() {
		// With both revisions set, the base title for a two-revision comparison is used; otherwise
		// the fixed snapshot-comparison title.
		if (getRevision1() != null && getRevision2() != null) {
			return super.getPageTitle(); // Comparing between two revisions of the file
		}

		return getMessage("scm.diffviewer.page.title"); // Comparing between two snapshots
	}
}

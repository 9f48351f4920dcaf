package com.oblavel.codebeamer.wicket.pages.diffviewer;

import com.oblavel.codebeamer.Config;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.PageParameters;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Allows to show the difference from the SCM.
 * <br>
 * <br>
 * Page parameters are:<br>
 * repositoryId=<the repository id> <br>
 * filename=<the name of the file> <br>
 * revision1=<the first revision to compare> <br>
 * revision2=<the last revision to compare> <br>
 * <br>
 * OR<br>
 * <br>
 * repositoryId=<the repository id> <br>
 * changesetId=<the changeset id> <br>
 * <br>
 */
public class SCMDiffViewerPage extends AbstractDiffViewerPage {

	private static final Logger logger = Logger.getLogger(SCMDiffViewerPage.class);

	/** A separator which is appended after the diff of each changed file */
	private static final String DIFF_SEPARATOR = "";

	private static final String CHANGESET_ID_PARAM = "changesetId";

	private static final String MODIFIED = "M";

	/** SCM file to compare */
	private String filename;

	/** The repository id */
	private int repositoryId;

	/**
	 * Id of the SCM changeset. If present, only changes of the changeset will be
	 * shown.
	 */
	private String changesetId;

	@SpringBean
	private ScmRepositoryManager scmRepositoryManager;

	@SpringBean
	private ScmChangeSetDao scmChangeSetDao;

	public SCMDiffViewerPage(PageParameters params) {
		super(params);
		setHideActionBar(true);
	}

	@Override
	protected boolean parseParameters(PageParameters params) {
		boolean valid = super.parseParameters(params);

		changesetId = params.getString(CHANGESET_ID_PARAM);
		filename = params.getString("filename");
		repositoryId = NumberUtils.toInt(params.getString("repositoryId"));

		// A missing or non-numeric repositoryId becomes 0 and is rejected; besides that, either a
		// filename or a changesetId is needed.
		valid = valid && repositoryId > 0;
		valid = valid && (!StringUtils.isEmpty(filename) || !StringUtils.isEmpty(changesetId));

		if (!valid) {
			getGlobalMessages().error("scm.diffviewer.invalid.page.parameters");
		}

		if (changesetId != null) {
			setHideActionBar(true);
		}

		return valid;
	}

	private transient IModel<List<? extends RevisionInfo>> revisionsModel = null;

	@Override
	protected IModel<List<? extends RevisionInfo>> getRevisions() {
		// Built once per page instance; the model reloads the history each request and is not
		// serialized with the page.
		if (revisionsModel == null) {
			revisionsModel = new LoadableDetachableModel<List<? extends RevisionInfo>>() {
				@Override
				protected List<? extends RevisionInfo> load() {
					try {
						// Without both revisions there is nothing to compare, so the SCM history
						// is not queried.
						if (getRevision1() == null || getRevision2() == null) {
							return Collections.emptyList();
						}

						final ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
						final List<ScmChangeSet> changes = scmRepositoryManager.changeLog(repository, null, filename, false);

						if (changes == null) {
							return new ArrayList<RevisionInfo>();
						}

						List<RevisionInfo> revisions = new ArrayList<RevisionInfo>(changes.size());
						for (ScmChangeSet changeSet : changes) {
							RevisionInfo revInfo = new RevisionInfo(changeSet.getRevision(), changeSet.getDate(), changeSet.getMessage(), changeSet.getAuthor());
							revisions.add(revInfo);
						}

						// The change log is reversed so the list runs the other way round from the
						// order the SCM returned it.
						Collections.reverse(revisions);

						// If by some reason the latest revision is non-existent, then add it to the list so
						// that it can be selected as a valid revision at least
						if (!revisions.contains(revision2)) {
							revisions.add(0, revision2);
						}

						// If by some reason the first revision is non-existent, then add it to the list so
						// that it can be selected as a valid revision at least
						if (!revisions.contains(revision1)) {
							revisions.add(0, revision1);
						}

						return revisions;
					} catch (ScmException ex) {
						logger.warn("Can not fetch SCM changes for <" + filename + "> in repository " + repositoryId, ex);

						getGlobalMessages().error("scm.diffviewer.can.not.load.scm.history", ex.getMessage());

						return Collections.emptyList();
					}
				}
			};
		}

		return revisionsModel;
	}

	public String getModule() {
		return "sources";
	}

	@Override
	protected String getEntityName() {
		if (filename == null) {
			return null;
		}

		// Backslashes are normalised so Windows paths split the same way; for example
		// "src\\a\\B.java" shows as "B.java&nbsp;[src/a]" and "B.java" as "B.java&nbsp;[]".
		String shownFilename = filename.replace('\\', '/');
		int off = shownFilename.lastIndexOf('/');

		if (off == -1) {
			// The name and directory are HTML-escaped because the result is emitted as markup with
			// the &nbsp; entity.
			shownFilename = StringEscapeUtils.escapeHtml(shownFilename) + "&nbsp;[]";
		} else {
			String dir = shownFilename.substring(0, off);
			shownFilename = shownFilename.substring(off + 1);

			shownFilename = StringEscapeUtils.escapeHtml(shownFilename) + "&nbsp;[" + StringEscapeUtils.escapeHtml(dir) + "]";
		}

		return shownFilename;
	}

	@Override
	protected String getContentId() {
		return filename;
	}

	@Override
	protected IRevisionContentLoader getRevisionContentLoader() {
		return CatRevisionContentLoader.getCachingInstance(repositoryId, scmRepositoryManager);
	}

	/**
	 * @return TRUE if user can view the full-file
	 */
	private boolean isAllowFullSourceView() {
		final IIPFilter ipFilter = Config.getIpFilterConfig().getSourcesIPFilter();
		return IPFilterPolicy.allows(ipFilter, getHttpServletRequest());
	}

	/**
	 * @return the available diff renderers
	 */
	protected LinkedHashMap<String, IDiffRenderer> getDiffRenderers() {
		final LinkedHashMap<String, IDiffRenderer> renderers = super.getDiffRenderers();

		// Clients that the sources IP filter rejects may see only diffs, never whole files, so
		// renderers that show the full source are removed.
		if (!isAllowFullSourceView()) {
			logger.debug("Removing those diff renderes which are showing the full-source");
			// Entries are removed through the iterator to avoid a ConcurrentModificationException.
			Iterator<Map.Entry<String, IDiffRenderer>> iterator = renderers.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, IDiffRenderer> entry = iterator.next();
				if (entry.getValue().isShowsFullSource()) {
					iterator.remove();
				}
			}
			logger.debug("diff-renderers left:" + renderers);
		}

		return renderers;
	}

	/**
	 * @return the unified diff renderer
	 */
	protected DiffRenderer getDefaultDiffRenderer() {
		return DiffRenderer.Unidiff;
	}

	@Override
	protected String renderDiff(final IDiffRenderer renderer) throws Exception {
		// Without a changesetId this is a single-file diff between the two chosen revisions.
		if (changesetId == null) {
			return getDiffForFile(getContentId(), getRevision1().getRevision(), getRevision2().getRevision(), renderer);
		}

		StringBuilder diffs = new StringBuilder();
		ScmChangeSetDto changeset = scmChangeSetDao.findById(NumberUtils.createInteger(changesetId));
		Set<ScmChangeFileDto> changedFiles = changeset.getChangeFiles();
		if (changedFiles != null) {
			// Only modified files are diffed; for example added or deleted files in the changeset
			// are left out.
			for (ScmChangeFileDto f : changedFiles) {
				if (f.getAction().equals(MODIFIED)) {
					String fileName = f.getFileName();
					if (f.getDirName() != null) {
						// The repository-relative path is the directory and file name joined with
						// '/'.
						fileName =  f.getDirName() + '/' + fileName;
					}

					String diff = getDiffForFile(fileName, f.getOldRevision(), f.getNewRevision(), renderer);
					diffs.append(diff).append(DIFF_SEPARATOR);
				}
			}
		}

		return diffs.toString();
	}

	private String getDiffForFile(String fileName, String oldRevision, String newRevision, IDiffRenderer renderer) throws ScmException {
		final ScmRepositoryDto repo = scmRepositoryManager.findById(repositoryId);
		final DiffOutputStream dst = new DiffOutputStream();

		String diff = null;
		// The inline unidiff renderer works from the SCM's own unified diff text; all other
		// renderers load both revisions through the content loader.
		if (InlineUnidiffRenderer.class.isInstance(renderer)) {
			scmRepositoryManager.diff(repo, fileName, oldRevision, newRevision, dst, false, false);
			diff = ((InlineUnidiffRenderer)renderer).generateHtml(dst.toString());
		} else {
			try {
				diff = renderer.renderDiff(fileName, oldRevision, newRevision, getRevisionContentLoader());
			} catch (Exception e) {
				// A renderer failure is only logged, which leaves diff null for this file.
				logger.warn(e);
			}
		}

		if (diff != null) {
			// A leading marker from the diff generator is stripped and replaced by a trailing
			// localized note, so the marker text never reaches the page.
			if (diff.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
				diff = diff.substring(DiffGenerator.EOL_CHANGE_MARKER.length());
				diff = diff + "<span class=\"diff-binary\">" + getMessage("scm.commit.only.eols.differ") + "</span>";
			} else if (diff.startsWith(DiffGenerator.BINARY_FILE)) {
				diff = diff.substring(DiffGenerator.BINARY_FILE.length());
				// The file name is escaped because it is placed inside HTML.
				diff = diff + "<span class=\"diff-binary\">" + getMessage("scm.commit.binary.file.changed", new Object[] { StringEscapeUtils.escapeHtml(fileName) }) + "</span>";
			}
		}

		return diff;
	}

	@Override
	public final String getPageTitle() {
		if (getRevision1() == null || getRevision2() == null) {
			return getMessage("scm.diffviewer.page.title");
		}

		return super.getPageTitle();
	}
}

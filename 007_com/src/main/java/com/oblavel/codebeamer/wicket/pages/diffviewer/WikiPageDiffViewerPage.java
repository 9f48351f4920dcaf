/*
 * Shows the differences between versions of one wiki page. The page id comes from the doc_id
 * parameter, and the page itself is loaded during parameter parsing. Both are then used by the
 * base diff viewer through getContentId, getEntityName, the revision list and the content loader.
 * Revisions are built from the page's version history. Each revision's text is fetched through
 * WikiPageControllerSupport by version number. The default view is the word-level diff.
 */
package com.oblavel.codebeamer.wicket.pages.diffviewer;

import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.PageParameters;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Shows the differences between versions of a wiki page.
 */
public class WikiPageDiffViewerPage extends AbstractDiffViewerPage {

	private int wikiPageId;
	private WikiPageDto wikiPage;

	@SpringBean
	private WikiPageManager wikiPageManager;

	@SpringBean
	private WikiPageControllerSupport support;

	public WikiPageDiffViewerPage(PageParameters params) {
		super(params);
	}

	/**
	 * The doc_id and page lookup run only when the base class accepted its own parameters.
	 */
	protected boolean parseParameters(PageParameters params) {
		boolean valid = super.parseParameters(params);
		if (valid) {
			try {
				// A missing or non-numeric doc_id throws here, which adds an error message and
				// rejects the parameters.
				wikiPageId = Integer.parseInt(params.getString("doc_id"));
			} catch (Throwable th) {
				getGlobalMessages().error("scm.diffviewer.invalid.doc.id.parameter");
				return false;
			}

			// The lookup is made on behalf of the current user; a null result adds the not-found
			// error and rejects the parameters.
			this.wikiPage = wikiPageManager.findById(getUser(), wikiPageId);
			if (wikiPage == null) {
				getGlobalMessages().error("scm.diffviewer.error.wiki.page.not.found");
				return false;
			}
		}

		return valid;
	}

	protected String getContentId() {
		return String.valueOf(wikiPageId);
	}

	protected String getEntityName() {
		// The name is HTML-escaped because it is inserted into markup through the message
		// arguments.
		String pageName = StringEscapeUtils.escapeHtml(wikiPage.getName());
		return getMessage("scm.diffviewer.wiki.page.name", "Wiki page:" + pageName, new Object[] { pageName });
	}

	@Override
	protected IRevisionContentLoader getRevisionContentLoader() {
		// The request is captured once, and every later content load through this loader uses it.
		final HttpServletRequest request = getHttpServletRequest();
		return new IRevisionContentLoader() {
			@Override
			public String loadRevisionContent(String contentName, String revision) throws Exception {
				// The revision string is parsed as a version number; a null revision passes null
				// on, and a non-numeric one throws to the caller.
				return support.getWikiPageContent(request, wikiPage, revision != null ? Integer.valueOf(revision) : null, false);
			}
		};
	}

	private IModel<List<? extends RevisionInfo>> revisionsModel;

	@Override
	protected IModel<List<? extends RevisionInfo>> getRevisions() {
		if (revisionsModel == null) {
			revisionsModel = new LoadableDetachableModel<List<? extends RevisionInfo>>() {
				@Override
				protected List<? extends RevisionInfo> load() {
					// Loads the history starting from the head version and maps each entry to a
					// RevisionInfo.
					List<WikiPageDto> history = wikiPageManager.findHistoryByWikiPage(getUser(), wikiPageId, VersionedReferableDto.HEAD_VERSION);

					List<RevisionInfo> revisions = new ArrayList<RevisionInfo>(history.size());
					for (WikiPageDto hist : history) {
						UserDto user = hist.getLastModifiedBy();
						// A null modifier gives a null author; otherwise the author reads like
						// "admin (Administrator)".
						String userName = user == null ? null : user.getName() + " (" + user.getRealName() + ")";
						// Wiki history carries no modification comment, so every entry's message
						// is null.
						String modificationComment = null;
						RevisionInfo revInfo = new RevisionInfo(String.valueOf(hist.getVersion()), hist.getLastModifiedAt(), modificationComment, userName);
						// An entry equal to one already listed is skipped, so the first one seen
						// in history order is kept.
						if (!revisions.contains(revInfo)) {
							revisions.add(revInfo);
						}
					}

					return revisions;
				}
			};
		}
		return revisionsModel;
	}

	@Override
	public String getModule() {
		return "wikispace";
	}

	@Override
	protected DiffRenderer getDefaultDiffRenderer() {
		return DiffRenderer.WordLevelDiff;
	}
}

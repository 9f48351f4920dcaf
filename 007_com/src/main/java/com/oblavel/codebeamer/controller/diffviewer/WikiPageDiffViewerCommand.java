/*
 * Backs the wiki page revision comparison with the page id, the two revisions to compare, the
 * page's revision list and a loader for each revision's content. The page id arrives as either
 * wikiPageId or doc_id, since both property pairs write the same field. parseParameters must
 * succeed before the other hooks run: it rewrites both chosen revisions into page versions and
 * loads the page for the current user. getEntityName and the content loader read that loaded page.
 * getRevisions and the loader both work in version numbers.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class WikiPageDiffViewerCommand extends AbstractDiffViewerCommand {
	
	private Integer wikiPageId;
	private WikiPageDto wikiPage;
	
	public Integer getWikiPageId() {
		return wikiPageId;
	}

	public void setWikiPageId(Integer wikiPageId) {
		this.wikiPageId = wikiPageId;
	}
	
	/**
	 * Alias so a request parameter named doc_id binds to the same field as wikiPageId.
	 */
	public Integer getDoc_id() {
		return getWikiPageId();
	}
	
	public void setDoc_id(Integer doc_id) {
		setWikiPageId(doc_id);
	}

	@Override
	public Map<String, Object> getParametersToKeep() {
		Map<String, Object> params = super.getParametersToKeep();
		// Keeps the page id among the preserved parameters under doc_id, the name this command
		// also accepts on input.
		params.put("doc_id", getDoc_id());
		return params;
	}
	
	@Override
	protected boolean parseParameters(HttpServletRequest request) {
		boolean valid = super.parseParameters(request);
		if (valid) {
			// Both revisions are converted before the page itself is loaded; the conversion only
			// needs wikiPageId and the user.
			_revision1 = tryConvertRevisionToVersion(_revision1);
			_revision2 = tryConvertRevisionToVersion(_revision2);
			try {
				UserDto user = ControllerUtils.getCurrentUser(request);
				// A null result means the page is not found or is not visible to this user; any
				// exception, for example from a missing id, is reported as a bad doc_id instead.
				wikiPage = wikiPageManager.findById(user, wikiPageId);
				if (wikiPage != null) {
					return valid;
				}
				GlobalMessages.getInstance(request).error("scm.diffviewer.error.wiki.page.not.found");
				return false;
			} catch (Throwable th) {
				GlobalMessages.getInstance(request).error("scm.diffviewer.invalid.doc.id.parameter");
				return false;
			}
		}
		return valid;
	}

	private RevisionInfo tryConvertRevisionToVersion(RevisionInfo revisionInfo) {
		RevisionInfo result = revisionInfo;
		if (revisionInfo != null) {
			String revisionId = revisionInfo.getRevision();
			// parseInt throws NumberFormatException for a non-numeric revision string, and this
			// call lies outside the try block in parseParameters.
			Integer revision = Integer.parseInt(revisionId);
			ArtifactRevision<WikiPageDto> wikiRevision = wikiPageManager.findRevision(getUser(), wikiPageId, revision);
			// If no matching revision exists, the original RevisionInfo is returned untouched; for
			// example, revision "12" whose page revision has version 4 becomes "4" with the same
			// date, comment and author.
			if (wikiRevision != null) {
				// replace the given revision number with the version of the matching wiki page revision
				result = new RevisionInfo(wikiRevision.getVersion().toString(), revisionInfo.getChangeDate(), revisionInfo.getComment(), revisionInfo.getChangedBy()); 
			} 
		}
		return result;
	}

	@Override
	protected String getContentId() {
		// An unset id yields the string "null", because String.valueOf is applied to a null
		// Integer.
		return String.valueOf(wikiPageId);
	}

	@Override
	protected String getEntityName() {
		// Reads wikiPage, so it needs a successful parseParameters first; the page name is passed
		// both inside the literal fallback text and as the message argument.
		return getMessage("scm.diffviewer.wiki.page.name", "Wiki page:" + wikiPage.getName(), new Object[] {wikiPage.getName()});
	}

	@Override
	protected IRevisionContentLoader getRevisionContentLoader() {
		// The request is copied into a final local when the loader is created, so later loads use
		// that request.
		final HttpServletRequest request = getHttpServletRequest();
		return new IRevisionContentLoader() {
			@Override
			public String loadRevisionContent(String contentName, String revision) throws Exception {
				// The revision string is parsed as an Integer version and passed on; a null
				// revision goes through as null.
				return support.getWikiPageContent(request, wikiPage, revision != null ? Integer.valueOf(revision) : null, false);
			}
		};
	}

	@Override
	protected List<? extends RevisionInfo> getRevisions() {
		// Reads the page history starting from the head version; each entry becomes one selectable
		// revision.
		List<WikiPageDto> history = wikiPageManager.findHistoryByWikiPage(getUser(), wikiPageId, VersionedReferableDto.HEAD_VERSION);
		List<RevisionInfo> revisions = new ArrayList<RevisionInfo>(history.size());
		for (WikiPageDto hist : history) {
			UserDto user = hist.getLastModifiedBy();
			// Formats the author as "login (Real Name)"; an entry with no last modifier gets a
			// null name.
			String userName = user == null? null : user.getName() + " (" + user.getRealName() + ")";
			String modificationComment = null;
			RevisionInfo revInfo = new RevisionInfo(String.valueOf(hist.getVersion()), hist.getLastModifiedAt(), modificationComment, userName);
			// Duplicates are dropped by RevisionInfo equality, keeping the first one in history
			// order; contains scans the whole list for each entry.
			if (!revisions.contains(revInfo)) {
				revisions.add(revInfo);
			}
		}
		return revisions;
	}

	/**
	 * Injected services are transient, so Java serialization of the command leaves them out.
	 */
	@Autowired
	private transient WikiPageManager wikiPageManager;
	@Autowired
	private transient WikiPageControllerSupport support;



	@Override
	public String getModule() {
		return "wikispace";
	}
	
	@Override
	protected DiffRenderer getDefaultDiffRenderer() {
		return AbstractDiffViewerCommand.DiffRenderer.WordLevelDiff;
	}

}

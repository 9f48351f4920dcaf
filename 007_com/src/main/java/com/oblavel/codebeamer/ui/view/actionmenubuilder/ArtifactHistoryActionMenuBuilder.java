/*
 * Builds the history menu for one artifact revision, with a display entry and a restore entry. The
 * subject is normalised as in the comment menu: a bare ArtifactDto is wrapped in a revision at its
 * own version, and any other type leaves the revision null and the menu empty.
 * createDisplayRevision picks the viewer URL from the kind of artifact.
 * createRestoreRevisionAction offers a restore only when the head version is editable and the
 * revision is not the latest. The restore controller path and the latest-revision test are
 * protected methods, so subclasses can replace them.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.VersionUrlBuilder;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class ArtifactHistoryActionMenuBuilder extends AbstractActionMenuBuilder<Object> {

	private ArtifactManager artifactManager;

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {

		ArtifactDto artifact = null;
		ArtifactRevision<? extends ArtifactDto> revision = null;

		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		if (subject instanceof ArtifactRevision) {
			revision = (ArtifactRevision<? extends ArtifactDto>)subject;
			artifact = revision.getDto();
		} else if (subject instanceof ArtifactDto) {
			artifact = (ArtifactDto)subject;
			revision = new ArtifactRevision<ArtifactDto>(artifact, artifact.getVersion(), null);
		}

		// restore and display revision
		if (revision != null) {
			addAction(actions, "displayRevision", createDisplayRevision(request, revision));
			addAction(actions, "restoreRevision", createRestoreRevisionAction(request, user, revision));
		}

		return actions;
	}

	/**
	 * The target is chosen in this order. A name ending in ".cbmxml" opens documentEditor through
	 * JavaScript, with "#" as the link. Wiki pages link to the revision's own URL link. Artifacts
	 * for which isA(1) holds use the DisplayDocument URL in a popup. Everything else goes through
	 * VersionUrlBuilder. Example: artifact 42 named "a.cbmxml" at version 3 gives
	 * showDocumentDiagramEditor('<context>/mxGraph/documentEditor.spr?doc_id=42&revision=3').
	 */
	protected ActionItem createDisplayRevision(HttpServletRequest request, ArtifactRevision<? extends ArtifactDto> revision) {
		String url = null;
		String onclick = null;

		final ArtifactDto artifact = revision.getDto();

		boolean popup = false;

		// open diagram in editor
		if (artifact != null && StringUtils.isNotEmpty(artifact.getName()) && artifact.getName().endsWith(".cbmxml")) {

			String docId = "?doc_id=" + artifact.getId();
			String rev = "";
			if (revision != null && revision.getVersion() != null) {
				rev = "&revision=" + revision.getVersion();
			}

			url = request.getContextPath() + "/mxGraph/documentEditor.spr" + docId + rev;
			onclick = String.format("javascript:showDocumentDiagramEditor('%s');", url);
			url = "#";
			popup = false;
		} else if (artifact.isWikiPage()) { // wiki page display
			url = request.getContextPath() + revision.getUrlLink();
		} else if (artifact.isA(1)) { // file viewer
			url = revision.getUrlLink(request.getContextPath(), DisplayDocument.buildUrl(artifact.getName()) + "?doc_id=");
			popup = true;
		} else {
			VersionUrlBuilder ub = new VersionUrlBuilder(true);
			url = ub.buildVersionUrlForArtifactRevision(request.getContextPath(), revision);
		}

		// A notification request parameter is carried over, URL-encoded, as an extra "&" parameter
		// on whichever URL was chosen above.
		String notification = request.getParameter("notification");
		if (notification != null) {
			url += "&notification=" + URLCoder.encode(notification);
		}

		// This runs after the notification step, so a popup URL already contains that parameter
		// when it moves into launch_url and the link becomes "#".
		if (popup) {
			onclick = String.format("launch_url('%s'); return false;", url);
			url = "#";
		}

		ActionItem action = new ActionItem("document.version.show.label", url);
		action.setOnClick(onclick);

		return action;
	}


	@SuppressWarnings("unchecked")
	private ActionItem createRestoreRevisionAction(HttpServletRequest request, UserDto user, ArtifactRevision<? extends ArtifactDto> revision) {
		// Dashboards never get a restore entry, whatever the user's rights.
		if (revision.getDto().isDashboard()) {
			return null;
		}

		// Editability is checked against the head version of the same id and type, not against the
		// shown revision. The latest revision is excluded because there is nothing to restore. The
		// restore URL is built from the revision link with a "?doc_id=" prefix, and forward_doc_id
		// is added only when that request attribute is set.
		if (artifactManager.isArtifactVersionEditable(user, revision.getId(), VersionedReferableDto.HEAD_VERSION, revision.getTypeId()) && !isLatestRevision(revision)) {
			String url = revision.getUrlLink(request.getContextPath(), getRestoreRevisionURL() + "?doc_id=");
			Object forwardDocId = request.getAttribute("forwardDocId");
			if (forwardDocId != null) {
				url += "&forward_doc_id=" + forwardDocId;
			}
			ActionItem action = new ActionItem("document.version.restore.label", url);
			// The confirmation dialog receives the revision's version number to show.
			action.setOnClick(String.format("return confirmRestore('%s');", revision.getVersion()));
			return action;
		}

		return null;
	}

	protected String getRestoreRevisionURL() {
		return "/proj/doc/restoreRevision.do";
	}

	/**
	 * Counts as latest when the DTO's version equals its head revision according to
	 * IdentifiableDto.compareInteger. A null revision or DTO counts as not latest.
	 */
	protected boolean isLatestRevision(ArtifactRevision<? extends ArtifactDto> revision) {
		return revision != null && revision.getDto() != null && IdentifiableDto.compareInteger(revision.getDto().getVersion(), revision.getDto().getHeadRevision()) == 0;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}

/*
 * Builds the context menu for a comment artifact. The subject may be an ArtifactRevision or a bare
 * ArtifactDto; a bare DTO is wrapped in a revision at its own version. Edit and delete entries are
 * added only when the ArtifactManager reports both that revision and that comment as editable.
 * Their URLs target wiki controllers when the comment's parent is a WikiPageDto and document
 * controllers otherwise. Every accepted subject also gets a properties entry, and the
 * LinkedHashMap keeps the order edit, delete, properties. The ArtifactManager must be set through
 * its setter before the first build.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ArtifactCommentActionMenuBuilder extends AbstractActionMenuBuilder<Object> {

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
		} else {
			// Any other subject type, null included, fails both instanceof tests and yields an
			// empty menu.
			return actions;
		}

		final String contextPath = request.getContextPath();

		boolean editable = artifactManager.isArtifactVersionEditable(user, revision) && artifactManager.isArtifactCommentEditable(request, user, artifact);

		if (editable) {
			// The parent is reloaded through the manager so that its concrete type can be tested.
			// A comment without a parent gets null here, which takes the document branch and
			// leaves docId out of the delete URL.
			ArtifactDto parent = artifact.getParent() != null ? artifactManager.findById(user, artifact.getParent().getId()) : null;

			String editURL;
			String deleteURL;
			if (parent instanceof WikiPageDto) {
				editURL = contextPath + "/proj/wiki/editComment.do?commentId=" + artifact.getId();
				deleteURL = contextPath + "/proj/wiki/deleteComment.do?commentId=" + artifact.getId() + "&docId=" + parent.getId() + "&method=delete&action=DELETE";
			} else {
				editURL = contextPath + "/proj/doc/editComment.do?commentId=" + artifact.getId();
				deleteURL = contextPath + "/proj/doc/deleteComment.do?commentId=" + artifact.getId() + (parent != null ? "&docId=" + parent.getId() : "") + "&action=DELETE";
			}

			ActionItem action = new ActionItem("comment.edit.label", "#");
			// The edit entry keeps "#" as its link and opens the edit form in an inline popup 450
			// pixels high; returning false stops the browser from following the link.
			String js = "showPopupInline('" + editURL + "',{height : 450}); return false;";
			action.setOnClick(js);
			actions.put("editComment", action);

			action = new ActionItem("comment.delete.label", deleteURL);
			action.setOnClick("return confirmDeleteComment();");
			actions.put("deleteComment", action);
		}

		// Added whether or not the comment is editable, so a read-only viewer still gets this
		// single entry linking to the revision.
		ActionItem action = new ActionItem("document.properties.label", contextPath + revision.getUrlLink());
		actions.put("commentProperties", action);

		return actions;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}

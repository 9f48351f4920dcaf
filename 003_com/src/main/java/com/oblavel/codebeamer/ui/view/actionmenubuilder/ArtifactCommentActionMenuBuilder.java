/*
 * Builds the edit and delete menu for a single document comment or wiki page comment. A null
 * subject, or a user the comment manager does not allow to modify the comment, gives an empty map.
 * Otherwise both entries are added. Wiki page comments point at the /proj/wiki handlers and all
 * other comments at /proj/doc.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactCommentManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ArtifactCommentActionMenuBuilder extends AbstractActionMenuBuilder<ArtifactCommentDto> {
	private ArtifactCommentManager artifactCommentManager;
	
	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ArtifactCommentDto subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		if (subject == null) {
			return actions;	
		}
		
		if (artifactCommentManager.canModifyArtifactComment(user, subject)) {
			String contextPath = request.getContextPath();
			String editURL;
			String deleteURL;
			// The type check picks the URL family. Both families take the same query parameters.
			if (subject instanceof WikiPageCommentDto) {
				editURL = contextPath + "/proj/wiki/editComment.do?commentId=" + subject.getId();
				// For comment 4 on artifact 9 this gives
				// ".../proj/wiki/deleteComment.do?commentId=4&docId=9&action=delete". The artifact
				// must not be null here.
				deleteURL = contextPath + "/proj/wiki/deleteComment.do?commentId=" + subject.getId() + "&docId=" + subject.getArtifact().getId() + "&action=delete";
			} else {
				editURL = contextPath + "/proj/doc/editComment.do?commentId=" + subject.getId();
				deleteURL = contextPath + "/proj/doc/deleteComment.do?commentId=" + subject.getId() + "&docId=" + subject.getArtifact().getId() + "&action=delete";
			}
			
			ActionItem action = new ActionItem("Edit Comment", "#");
			// Edit links to "#". The onclick opens editURL through launch_url with true as the
			// second argument, then returns false so the link is not followed.
			action.setOnClick("launch_url('" + editURL + "',true);return false;");
			action.setIcon("/images/Editor.gif");
			actions.put("editComment", action);
		
			// Unlike edit, delete keeps the real URL as its href.
			action = new ActionItem("Delete Comment", deleteURL);
			// The handler returns confirmDeleteComment's result, so the browser follows the delete
			// link only when that result is true.
			action.setOnClick("return confirmDeleteComment();");
			action.setIcon("/images/edittrash.gif");
			actions.put("deleteComment", action);
		}
		
		return actions;
	}

	/**
	 * @param artifactCommentManager the artifactCommentManager to set
	 */
	public void setArtifactCommentManager(ArtifactCommentManager artifactCommentManager) {
		this.artifactCommentManager = artifactCommentManager;
	}


}

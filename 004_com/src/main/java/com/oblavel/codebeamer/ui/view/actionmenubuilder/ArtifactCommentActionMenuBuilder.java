/*
 * Builds the menu for an artifact comment given as an ArtifactRevision or a bare ArtifactDto; any
 * other subject gives an empty map. When artifactManager finds both the version and the comment
 * editable, it adds an inline edit popup and a confirmed delete. The parent's type chooses between
 * wiki and document endpoints. A properties link to the revision is then always added.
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
    /**
     * Setter-injected; it must be set before doBuild, which uses it for every valid subject.
     */
    private ArtifactManager artifactManager;

    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        ArtifactDto artifact = null;
        ArtifactRevision<? extends ArtifactDto> revision = null;
        Map<String, ActionItem> actions= new LinkedHashMap<String, ActionItem>();

        if(subject instanceof ArtifactRevision) {
            revision = (ArtifactRevision<? extends ArtifactDto>) subject;
            artifact = revision.getDto();
        } else if(subject instanceof ArtifactDto) {
            artifact = (ArtifactDto) subject;
            // A bare artifact is wrapped as its own current version with no baseline, so both
            // subject kinds take the same path.
            revision = new ArtifactRevision<ArtifactDto>(artifact, artifact.getVersion(), null);
        } else { // invalid argument
            return actions;
        }

        String contextPath = request.getContextPath();

        // Both checks must pass; && skips the comment check when the version is not editable.
        boolean editable = artifactManager.isArtifactVersionEditable(user, revision) && artifactManager.isArtifactCommentEditable(request, user, artifact);
        if(editable) {
            // The parent is loaded through the manager to learn its type; a comment without a
            // parent gets null and takes the document branch.
            ArtifactDto parent = (artifact.getParent() != null) ? artifactManager.findById(user, artifact.getParent().getId()) : (null);

            String editURL, deleteURL;
            if (parent instanceof WikiPageDto) {
                editURL = contextPath + "/proj/wiki/editComment.do?commentId="+artifact.getId();
                deleteURL = contextPath + "/proj/wiki/deleteComment.do?commentId="+artifact.getId()+"&docId="+parent.getId()+"&method=delete&action=DELETE";
            } else {
                editURL = contextPath + "/proj/doc/editComment.do?commentId="+artifact.getId();
                // The delete URL carries the docId parameter only when the comment has a parent.
                deleteURL = contextPath + "/proj/doc/deleteComment.do?commentId="+artifact.getId()+(parent != null ? "&docId="+parent.getId() : "")+"&action=DELETE";
            }

            ActionItem action = new ActionItem("comment.edit.label", "#");
            // return false stops the "#" link, so only the inline popup opens.
            String js = "showPopupInline('" + editURL + "',{geometry : 'half_half'}); return false;";
            action.setOnClick(js);
            action.setIcon(request.getContextPath() + "/images/Editor.gif");
            actions.put("editComment", action);
            
            action = new ActionItem("comment.delete.label", deleteURL);
            // The delete link is a real URL, and the browser follows it only when
            // confirmDeleteComment returns true.
            action.setOnClick("return confirmDeleteComment();");
            action.setIcon(request.getContextPath() + "/images/edittrash.gif");
            actions.put("deleteComment", action);
        }

        // Added for every valid subject, editable or not.
        ActionItem action = new ActionItem("document.properties.label", contextPath+revision.getUrlLink());
        actions.put("commentProperties", action);

        return actions;
    }

    /**
     * @param artifactManager the artifactManager to set
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}

/*
 * Builds a history row's menu for an artifact revision given as an ArtifactRevision or a bare
 * ArtifactDto; other subjects give an empty map. It adds a display item and a restore item. The
 * restore builder returns null unless the user may edit the head version and the revision is not
 * the latest. The protected hooks createDisplayRevision, getRestoreRevisionURL and
 * isLatestRevision let subclasses change the display link, the restore endpoint and the
 * latest-revision test.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class ArtifactHistoryActionMenuBuilder extends AbstractActionMenuBuilder<Object> {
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
            // A bare artifact is wrapped as its own current version with no baseline.
            revision = new ArtifactRevision<ArtifactDto>(artifact, artifact.getVersion(), null);
        }
        if (revision != null) {
            addAction(actions, "displayRevision", createDisplayRevision(request, revision));
            addAction(actions, "restoreRevision", createRestoreRevisionAction(request, user, revision));
        }

        return actions;
    }

    protected ActionItem createDisplayRevision(HttpServletRequest request, ArtifactRevision<? extends ArtifactDto> revision) {
        ArtifactDto artifact = revision.getDto();

        boolean popup = false;
        String url;
        // Non-wiki artifacts for which isA(1) holds get a popup link under /displayDocument/ with
        // the URL-encoded name; all others use the revision's own link in place.
        if(!artifact.isWikiPage() && artifact.isA(1)) {
            popup = true;
            url = revision.getUrlLink(request.getContextPath(), "/displayDocument/"+URLCoder.encodeString(artifact.getName())+"?doc_id=");
        } else {
            url = request.getContextPath() + revision.getUrlLink();
        }

        String notification = request.getParameter("notification");
        // A notification request parameter is carried over, URL-encoded, after a leading &.
        if(notification != null) {
            url += "&notification=" + URLCoder.encodeString(notification);
        }

        String onclick = null;
        // For a popup the URL is JavaScript-escaped into a launch_url call and the href becomes
        // "#"; return false stops navigation. Otherwise onclick stays null.
        if(popup) {
            onclick = String.format("launch_url('%s'); return false;", StringEscapeUtils.escapeJavaScript(url));
            url = "#";
        }

        ActionItem action = new ActionItem("document.version.show.label", url);
        action.setOnClick(onclick);
        return action
                ;
    }

    private ActionItem createRestoreRevisionAction(HttpServletRequest request, UserDto user, ArtifactRevision<? extends ArtifactDto> revision) {
        // Editability is checked against the head version, not this revision.
        if(artifactManager.isArtifactVersionEditable(user, revision.getId(), VersionedReferableDto.HEAD_VERSION) && !isLatestRevision(revision)) {
            String url = revision.getUrlLink(request.getContextPath(), getRestoreRevisionURL() + "?doc_id=");

            // handle forwarding after restoring the history revision
            Object forwardDocId = request.getAttribute("forwardDocId");
            // A forwardDocId request attribute, when present, is passed on as forward_doc_id.
            if (forwardDocId != null) {
                url += "&forward_doc_id=" + forwardDocId;
            }

            ActionItem action = new ActionItem("document.version.restore.label", url);
            // The restore link is followed only when confirmRestore, given this revision's
            // version, returns true.
            action.setOnClick(String.format("return confirmRestore('%s');", revision.getVersion()));
            return action;
        } else {
            return null;
        }
    }

    /**
     * Overridable so a subclass can point restore at another endpoint.
     */
    protected String getRestoreRevisionURL() {
        return "/proj/doc/restoreRevision.do";
    }

    /**
     * Latest means the DTO's version compares equal to its head revision, for example version 3
     * with head 3. A null revision or DTO counts as not latest, so restore can still be offered.
     */
    protected boolean isLatestRevision(ArtifactRevision<? extends ArtifactDto> revision) {
        return (revision != null && revision.getDto() != null && IdentifiableDto.compareInteger(revision.getDto().getVersion(), revision.getDto().getHeadRevision()) == 0);
    }

    /**
     * @param artifactManager the artifactManager to set
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

}

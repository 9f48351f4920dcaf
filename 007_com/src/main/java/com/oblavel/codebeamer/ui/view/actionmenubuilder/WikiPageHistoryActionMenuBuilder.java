/*
 * Adds a compare-to-current-revision item to the artifact history menu built by the parent class,
 * and points the restore action at the wiki restore URL. The subject may be a revision or a page.
 * A page is wrapped as a revision at its current version, so both follow one path.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WikiPageHistoryActionMenuBuilder extends ArtifactHistoryActionMenuBuilder {

    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request,
                                              UserDto user, Object subject) throws Exception {
        Map<String, ActionItem> actions = super.doBuild(request, user, subject);

        ArtifactDto artifact = null;
        ArtifactRevision<? extends ArtifactDto> revision = null;
        if (subject instanceof ArtifactRevision) {
            revision = (ArtifactRevision<? extends ArtifactDto>) subject;
            artifact = revision.getDto();
        } else if (subject instanceof ArtifactDto) {
            artifact = (ArtifactDto) subject;
            // Wrapping the page at its own version makes it the revision to compare. Any other
            // subject type leaves revision null, so no item is added.
            revision = new ArtifactRevision<ArtifactDto>(artifact, artifact.getVersion(), null);
        }

        // Dashboards never get a compare item.
        if (revision != null && !revision.getDto().isDashboard()) {
            addAction(actions, "compareToCurrentRevision",
                    createCompareToCurrentRevisionAction(request, revision));
        }

        return actions;
    }

    @Override
    protected String getRestoreRevisionURL() {
        return "/proj/wiki/restoreWikiPageRevision.spr";
    }

    private ActionItem createCompareToCurrentRevisionAction(HttpServletRequest request, ArtifactRevision<? extends ArtifactDto> revision) {
        // For the latest revision there is nothing newer to compare against, so null is handed to
        // addAction.
        if (isLatestRevision(revision)) {
            return null;
        }

        String url = revision.getUrlLink(request.getContextPath(), "/proj/wiki/compareWikiPageRevisions?doc_id=");

        ActionItem action = new ActionItem("wiki.compare.latest.label", "#");
        // The link stays "#" and the compare page opens through launch_url; returning false keeps
        // the browser from following the link.
        action.setOnClick(String.format("launch_url('%s'); return false;", url));
        action.setToolTip("wiki.compare.latest.tooltip");
        return action;
    }

}

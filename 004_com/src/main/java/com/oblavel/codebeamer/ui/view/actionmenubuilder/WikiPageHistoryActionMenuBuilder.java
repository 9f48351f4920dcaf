/*
 * Extends the generic artifact history menu for wiki pages: it keeps every item the superclass
 * builds and adds a compare-to-current item, and it points the restore action at the wiki restore
 * endpoint. The subject may be an ArtifactRevision or a bare ArtifactDto, which is wrapped as a
 * revision at its own version with no baseline; any other subject type gets only the superclass
 * items.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The MenuBuilder which creates the menu actions for a wiki page history
 */
public class WikiPageHistoryActionMenuBuilder extends ArtifactHistoryActionMenuBuilder {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map<String, ActionItem> actions = super.doBuild(request, user, subject);

        ArtifactDto artifact = null;
        ArtifactRevision<? extends ArtifactDto> revision = null;

        if (subject instanceof ArtifactRevision) {
            revision = (ArtifactRevision) subject;
            artifact = revision.getDto();
        } else if (subject instanceof ArtifactDto) {
            artifact = (ArtifactDto) subject;
            // Wrapping the DTO at its current version lets the same compare logic serve both kinds
            // of subject.
            revision = new ArtifactRevision<ArtifactDto>(artifact, artifact.getVersion(), null);
        }

        if (revision != null) {
            // -- compare to active revision
	    addAction (actions, "compareToCurrentRevision", createCompareToCurrentRevisionAction (request, revision));
        }
		return actions;
	}

    @Override
	protected String getRestoreRevisionURL () {
    	return "/proj/wiki/restoreWikiPageRevision.spr";
    }
    /**
     * Create 'compareToCurrent' action menu-item
     */
    private ActionItem createCompareToCurrentRevisionAction (HttpServletRequest request, ArtifactRevision<? extends ArtifactDto> revision) {
		// No comparison item is offered for the latest revision, since it would compare the
		// revision with itself; returning null there leaves the decision to addAction.
		if (isLatestRevision (revision)) return null;

		String url = revision.getUrlLink(request.getContextPath(), "/proj/wiki/compareWikiPageRevisions?doc_id=");
		ActionItem action = new ActionItem("wiki.compare.latest.label", "#");
		// The revision-specific compare URL opens through launch_url, and the onclick returns
		// false so the "#" href does not navigate.
		action.setOnClick(String.format("launch_url('%s'); return false;", url));
		action.setToolTip("wiki.compare.latest.tooltip");
		return action;
    }
}

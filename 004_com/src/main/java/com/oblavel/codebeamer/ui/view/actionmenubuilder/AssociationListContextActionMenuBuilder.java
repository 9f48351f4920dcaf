/*
 * Builds the edit and delete entries of the context menu for one association, deciding both from
 * what the user may do with the association's source: write access on a document (type 5) or
 * access to the dependency field of a tracker item (type 9). doBuild works out that access first.
 * It then calls createEditAction and createDeleteAction, which write javascript onclick handlers
 * whose URLs depend on the source type and on the request attribute isWikiPageAssociations. The
 * two injected fields are used only for sources of type 5 or 9.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AssociationListContextActionMenuBuilder extends AbstractActionMenuBuilder {

    private TrackerItemDao          trackerItemDao;

    private ArtifactManager         artifactManager;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        // A LinkedHashMap keeps insertion order, so edit is always shown before delete. The map
        // stays empty when the source is neither type 5 nor type 9, or when access is denied.
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

        // The subject is cast without a type check, so any non-null subject that is not an
        // AssociationDto throws ClassCastException; a null subject yields an empty menu.
        AssociationDto association = (AssociationDto) subject;
        if (association == null) {
            return actions;
        }

        ReferenceDto<?> from = association.getFrom();
        // The switch below unboxes getTypeId(), so a null type id would throw
        // NullPointerException. Returning early here avoids that and also skips lookups with a
        // null id.
        if (from == null || from.getTypeId() == null || from.getId() == null) {
            return actions;
        }

        boolean canEdit = false;
        boolean canDelete = false;

        // 5: document, 9: tracker item
        switch (from.getTypeId()) {
            case 5:
                ArtifactDto artifact = artifactManager.findById(user, from.getId());
                canEdit = artifact != null && artifact.isWritable();
                // For documents, deleting needs exactly the same right as editing: a found
                // artifact that is writable. A missing artifact leaves both flags false.
                canDelete = canEdit;
                break;
            case 9:
                TrackerItemDto item = trackerItemDao.findById(user, from.getId());
                if (item != null) {
                    TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
                    TrackerLayoutDto layout = handler.getItemLayout(item);
                    TrackerLayoutLabelDto field = layout.getField(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID);
                    // The access check runs against the dependency field of the item's layout and
                    // passes the constant 3 as given. A missing item leaves both flags false, and
                    // any other type id matches no case, so no actions are added.
                    canEdit = handler.hasAccess(user, item, layout, field, 3);
                    canDelete = canEdit;
                }
                break;
        }

        // Both flags can only become true inside case 5 or case 9, so the create methods below are
        // reached only for those source types, which their own switches rely on.
        if (canEdit) {
            ActionItem editAction = createEditAction(association, request);
            actions.put("edit", editAction);
        }

        if (canDelete) {
            ActionItem deleteAction = createDeleteAction(association, request);
            actions.put("delete", deleteAction);
        }

        return actions;
    }

    private ActionItem createEditAction(AssociationDto association, HttpServletRequest request) {

        String referrerURL = "";
        String params = "";
        ReferenceDto<?> from = association.getFrom();
        switch (from.getTypeId()) {
            case 5:
                params = "&amp;doc_id=" + from.getId();
                if (request.getAttribute("isWikiPageAssociations") != null) {
                    referrerURL = "/proj/wiki/displayWikiPageProperties.spr?doc_id=" + from.getId();
                } else {
                    referrerURL = "/proj/doc/details.do?doc_id=" + from.getId();
                }
                break;
            case 9:
                // The reference may already carry a loaded item; otherwise the item is looked up
                // by id through trackerItemDao.checkItem, and its URL link becomes the referrer.
                ReferableDto referrer = from.getDto();
                if (referrer == null) {
                    referrer = trackerItemDao.checkItem(new IdentifiableDto(from.getId()));
                }
                params = "&amp;task_id=" + from.getId();
                referrerURL = referrer.getUrlLink();
                break;
        }

        // Passing the association id makes this an edit URL. For context path /cb, association 7
        // and tracker item 42 it starts
        // /cb/proj/tracker/addAssociation.do?assoc_id=7&amp;from_type_id=9&amp;from_id=42,
        // followed by the encoded referrer.
        String editAssocURL = createAddAssociationURL(request.getContextPath(), association.getId(), association.getFrom().getTypeId(),
                association.getFrom().getId(), referrerURL);
        // The type-specific id parameter is appended after the shared query string. The result
        // looks like ...&amp;from_id=42&amp;referrer=...&amp;task_id=42.
        editAssocURL += params;

        ActionItem editAction = new ActionItem("action.edit.label", "");
        // The entry acts through its onclick: launch_url opens the edit page, and return false
        // stops the browser from following the entry's own URL.
        editAction.setOnClick("launch_url('" + editAssocURL + "');return false;");
        editAction.setIcon(request.getContextPath() + "/images/Editor.gif");

        return editAction;
    }

    /**
     * Separators are written as "&amp;" because the URL is embedded in HTML attributes. A null
     * associationId builds an "add" URL instead of an edit URL. The referrer is URL-encoded so
     * that its own query characters do not split the outer query.
     */
    public static final String createAddAssociationURL(String contextPath, Integer associationId, int from_type_id, Integer from_id, String referrerURL) {
        StringBuilder buf = new StringBuilder(100);
        buf.append(contextPath).append("/proj/tracker/addAssociation.do?");
        if (associationId != null) {
            buf.append("assoc_id=").append(associationId).append("&amp;");
        }
        buf.append("from_type_id=" + from_type_id);
        buf.append("&amp;from_id=" + from_id);
        // A null referrer leaves the parameter out entirely. createEditAction always passes a
        // non-null string, so its URLs always carry a referrer.
        if (referrerURL != null) {
            buf.append("&amp;referrer=" + URLCoder.encode(referrerURL));
        }
        return buf.toString();
    }

    private ActionItem createDeleteAction(AssociationDto association, HttpServletRequest request) {
        String deleteUrl = null;
        ReferenceDto<?> from = association.getFrom();
        switch (from.getTypeId()) {
            case 5:
                if (request.getAttribute("isWikiPageAssociations") != null) {
                    deleteUrl = request.getContextPath() + "/proj/wiki/deleteAssociation.do";
                } else {
                    deleteUrl = request.getContextPath() + "/proj/doc/deleteAssociation.do";
                }

                deleteUrl += "?doc_id=" + from.getId();
                break;
            case 9:
                // Tracker items use task_id on the tracker endpoint, for example
                // /cb/proj/tracker/deleteAssociation.do?task_id=42&amp;assoc_id=7, while documents
                // use doc_id on either the wiki endpoint or the document endpoint.
                deleteUrl = request.getContextPath() + "/proj/tracker/deleteAssociation.do";
                deleteUrl += "?task_id=" + from.getId();
                break;
        }

        // Every branch above ends in a "?" query, so this parameter always joins with "&amp;".
        deleteUrl += "&amp;assoc_id=" + association.getId();

        ActionItem deleteAction = new ActionItem("action.delete.label", "#");
        // The delete goes ahead only if confirmDeleteAssociation returns true, since its result is
        // the onclick's return value; the entry's own URL is just "#".
        deleteAction.setOnClick("return confirmDeleteAssociation('" + deleteUrl + "');");
        deleteAction.setIcon(request.getContextPath() + "/images/edittrash.gif");
        return deleteAction;
    }

    /**
     * Injected dependency that must be set before doBuild or createEditAction handles a tracker
     * item source.
     */
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    /**
     * Injected dependency that must be set before doBuild handles a document source.
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

}

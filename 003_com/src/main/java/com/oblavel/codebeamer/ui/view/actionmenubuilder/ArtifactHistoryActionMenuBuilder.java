/*
 * Builds the menu for one entry of a document's revision history, with a display entry and a
 * restore entry. The display URL and whether it opens in a popup depend on the MIME type found
 * from the artifact's file name. Restore is offered only for a writable artifact when the entry is
 * not its latest revision. The protected methods let subclasses change the display action, the
 * restore URL and the latest-revision test.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ArtifactHistoryActionMenuBuilder extends AbstractActionMenuBuilder<ArtifactHistoryEntryDto> {
    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ArtifactHistoryEntryDto subject) throws Exception {
        LinkedHashMap<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
        if (subject != null) {
            addAction(actions, "displayRevision", createDisplayRevision(request, subject));
	        addAction(actions, "restoreRevision", createRestoreRevisionAction(request, subject));
        }
        return actions;
    }

    protected ActionItem createDisplayRevision(HttpServletRequest request, ArtifactHistoryEntryDto subject) {
        ArtifactDto artifact = subject.getArtifact();
        // trimToEmpty turns a null name into "", and the name is lowercased before the MIME
        // lookup.
        String filename = StringUtils.trimToEmpty(artifact.getName()).toLowerCase();
        String mimetype;
        // Only names that contain a dot are looked up through the servlet context. Otherwise the
        // lowercased name itself becomes the type, so a name equal to "text/wiki" also takes the
        // wiki branch.
        if (filename.indexOf('.')!=-1){
        	mimetype = request.getSession().getServletContext().getMimeType(filename);
        } else {
        	mimetype = filename;
        }

        boolean popup = false;
        String notification = request.getParameter("notification");
        String url;
    	if ("text/wiki".equals(mimetype)) {
    		url = "/proj/doc/displayWikiDocument.do?doc_id=" + artifact.getId();
    		// Boolean.valueOf is true only for "true", ignoring case. A missing or any other
    		// notification value means the revision is added to the URL.
    		if (!Boolean.TRUE.equals(Boolean.valueOf(notification))){
    			url += "&revision=" + subject.getRevision();
    		}
    		popup = false;
       	} else {
       		// For any other type the URL has the form "/displayDocument/<encoded
       		// name>?doc_id=5&revision=3", plus an encoded notification value when one is given. It
       		// opens as a popup unless the target check below turns that off.
       		url = "/displayDocument/" + URLCoder.encodeString(artifact.getName());
            url += "?doc_id=" + artifact.getId();
            url += "&revision=" + subject.getRevision();
        	if (notification != null) {
        		url += "&notification=" + URLCoder.encodeString(notification);
        	}
    		popup = true;
    	}
    	url = request.getContextPath() + url;

        String target = MimeTargetWindow.getTarget(request, mimetype);
        // A "_top" target from MimeTargetWindow overrides the popup choice, so the document opens
        // in the current window.
        if ("_top".equals(target)) {
        	popup = false;
        }

        String onclick = null;
        // For a popup, the real URL moves into a launch_url onclick and the href becomes "#".
        // Otherwise onclick stays null and the link navigates directly.
        if (popup) {
        	onclick = String.format("launch_url('%s'); return false;", url);
        	url = "#";
        }
        ActionItem action = new ActionItem("Display this version", url);
        action.setOnClick(onclick);
        action.setToolTip("Display version " + subject.getRevision());
       	return action;
    }

    private ActionItem createRestoreRevisionAction(HttpServletRequest request, ArtifactHistoryEntryDto subject) {
        ArtifactDto artifact = subject.getArtifact();
        // A null or read-only artifact gives no restore action, and neither does the latest
        // revision.
        if (artifact != null && artifact.isWritable()) {
            if (isLatestRevision(subject, artifact)) {
                return null;
            }
            String url = request.getContextPath() + getRestoreRevisionURL() + "?doc_id=" + artifact.getId();
            // A forwardDocId request attribute, when present, is passed along as forward_doc_id.
            Object forwardDocId = request.getAttribute("forwardDocId");
            if (forwardDocId != null) {
                url += "&forward_doc_id=" + forwardDocId;
            }
            url += "&revision=" + subject.getRevision();
            ActionItem action = new ActionItem("Restore this version", url);
            // The revision is shown to confirmRestore, and the link is followed only if that call
            // returns true.
            action.setOnClick(String.format("return confirmRestore('%s');", subject.getRevision()));
            return action;
        }
        return null;
    }

    /**
     * @return dispatcher URL of restore action
     */
    protected String getRestoreRevisionURL() {
        return "/proj/doc/restoreRevision.do";
    }

    protected boolean isLatestRevision(ArtifactHistoryEntryDto subject, ArtifactDto artifact) {
        // Returns false only when both revisions are known and differ. For example, entry revision
        // 2 and artifact revision 3 give false, so restore is offered. If either revision is null,
        // the entry counts as latest and restore is withheld.
        if (subject.getRevision() != null && artifact.getAdditionalInfo() != null && !subject.getRevision().equals(artifact.getAdditionalInfo().getRevision())) {
            return false;
        }
        return true;
    }
}

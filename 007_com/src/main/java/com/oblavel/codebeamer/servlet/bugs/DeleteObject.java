/*
 * Struts action that removes tracker item attachments or an association, then redirects. With both
 * task_id and artifact_id it deletes that one attachment, or with group=true the whole group
 * holding it. Otherwise, with assoc_id, it deletes that association. Manager failures become
 * request messages instead of exceptions, and the response goes back to the Referer when it points
 * at this server, else to the item's page.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.ActionUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The primary purpose of this action class is to delete attachments and associations.
 *
 */
public class DeleteObject extends Action {
	
	/** {@link Logger} for this class. */
	private static final Logger log = Logger.getLogger(DeleteObject.class);
	
	/**
	 * These singletons are fetched once at class load and shared by every request this action
	 * serves.
	 */
	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
	private static final AssociationManager associationManager = AssociationManager.getInstance();
	private static final AddAttachmentSupport addAttachmentSupport = AddAttachmentSupport.getInstance();
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		Integer task_id = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("task_id")));
		Integer artifact_id = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("artifact_id")));
		String assoc_id = StringUtils.trimToNull(request.getParameter("assoc_id"));
		
		if (task_id!=null && artifact_id!=null) {
			List<?> attachmentIds = null;
			// parseBoolean yields false for null or any text but "true" in any case, so a missing
			// group parameter means one attachment.
			boolean wholeGroup = Boolean.parseBoolean(StringUtils.trimToNull(request.getParameter("group")));
			if (wholeGroup) {
				TrackerItemDto item = trackerItemManager.findById(user, task_id);
				ArtifactDto group = addAttachmentSupport.getAttachment(item, artifact_id);
				// An artifact not found on the item leaves attachmentIds null, and the size check
				// below then skips the removal.
				if (group != null) {
					attachmentIds = addAttachmentSupport.getGroup(item, group);
				}
			}
			else {
				attachmentIds = Collections.singletonList(artifact_id);
			}
			// delete the attachment(s)
			try {
				if (attachmentIds != null && attachmentIds.size() > 0) {
					trackerItemManager.removeAttachments(user, task_id, attachmentIds, new ActionData<>(request));
				}
			} catch (ChangeVetoedException ex) {
				GlobalMessages.getInstance(request).error(ex);
			} catch (AccessRightsException e) {
				ActionMessages errors = new ActionMessages();
				// The user is passed as the message argument, and the errors go under
				// Globals.ERROR_KEY, where Struts error tags look for them.
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("tracker.delete.attachment.permission.denied", user));
	            request.setAttribute(Globals.ERROR_KEY, errors);
			}
		}
		else if (assoc_id!=null) {
			 // delete the association
			try {
				// A non-numeric assoc_id makes new Integer throw NumberFormatException, which the
				// catch below reports like any other failure.
				associationManager.delete(user, new Integer(assoc_id), new ActionData<>(request));
			} catch (Exception ex) {
				GlobalMessages.getInstance(request).error(ex);
			}
		}
		
        ActionForward forw = null;
		String path = request.getHeader("referer");
        // A blank Referer or one naming another host falls back to the tracker item found from
        // task_id.
        if (StringUtils.isBlank(path) || !isSameHost(path, request)) {
            // Then set the ActionForward to the tracker item
    		forw = buildForwardToTrackerItem(trackerItemManager.findById(user, task_id), null);
        }
        else {
        	// The second argument marks the forward as a redirect, so the browser is sent to the
        	// Referer URL.
        	forw = new ActionForward(path, true);
        }
		log.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
    }

	private static boolean isSameHost(String url, HttpServletRequest request) {
		try {
			URI uri = new URI(url.trim());
			String scheme = uri.getScheme();
			if (scheme == null) {
				return uri.getRawAuthority() == null;
			}
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			return uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException ex) {
			return false;
		}
	}

	
	public static ActionForward buildForwardToTrackerItem(TrackerItemDto item, String params) {
		String url = item.getUrlLink();
		// Blank or null params leave the item URL unchanged; otherwise they are appended with
		// ActionUtils.appendParam before the redirect is built.
		if (StringUtils.trimToNull(params) != null) {
			url = ActionUtils.appendParam(url, params);
		}
		return new ActionForward(url, true);
	}
}

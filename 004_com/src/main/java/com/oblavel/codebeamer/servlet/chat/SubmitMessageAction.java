/*
 * Stores a chat message and redirects back to the chat. The submitter is the request principal,
 * and the chat artifact is loaded through the artifact manager with that user's rights. A trimmed,
 * non-empty message is saved through the DAO singleton. A message that is empty after trimming is
 * dropped, but the request still redirects.
 */
package com.oblavel.codebeamer.servlet.chat;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.ChatMessageDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChatMessageDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SubmitMessageAction extends Action {

	/**
     * Log object for this class.
     */
    private static final Logger log = Logger.getLogger(SubmitMessageAction.class);

    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionForward forw = mapping.findForward("success");
        DynaActionForm frm = (DynaActionForm)form;

        String chat_id = (String)frm.get("chat_id");

        if (isCancelled(request)) {
	        forw = mapping.findForward("cancel");
		} else {
			UserDto user = (UserDto)request.getUserPrincipal();
			String message = (String)frm.get("message");

			log.debug("User: " + user.getId() + " chat_id: " + chat_id);

			// insert message
			message = message.trim();
			// An all-whitespace message is empty after trim and is not stored.
			if (message.length() != 0) {
                ArtifactManager mgr = ArtifactManager.getInstance();
				// chat_id must be numeric, since new Integer throws NumberFormatException
				// otherwise.
				ArtifactDto chat = mgr.findById(user, new Integer(chat_id));

                ChatMessageDto dto = new ChatMessageDto();
				dto.setChat( chat );
				dto.setMessage(message);
				dto.setSubmitter( user );

                ChatMessageDaoImpl.getInstance().create(dto);
			}

	        // Always a redirect carrying the chat id; the cancel branch instead returns the
	        // configured forward without the id.
	        forw = new ActionForward(forw.getPath()+"?chat_id="+chat_id, true);
		}
		return forw;
	}
}

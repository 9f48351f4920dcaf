/*
 * Shows and saves a chat, which is stored as an artifact with type id 4. doExecute checks whether
 * the mapping defines an "editing" forward. If it does, doForward fills the form from the chat
 * named by the chat_id request parameter. Otherwise doSubmit writes the form back through the
 * injected ArtifactDao, creating, deleting or updating the artifact. Both paths return a forward
 * that doExecute logs.
 */
package com.oblavel.codebeamer.servlet.chat;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Chat configuration edit page. For details refer to doForward/doSubmit.
 */
public class ChatConfigAction extends AutowiringAction {

    /**
     * Log object for this class.
     */
    private static final Logger log = Logger.getLogger(ChatConfigAction.class);

    /**
     * Set through setArtifactDao before any request is handled; every load and save below goes
     * through it.
     */
    private ArtifactDao artifactDao;

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    /**
     * Execute action method.
     */
    public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        DynaActionForm frm = (DynaActionForm) form;
        // The mapping's forwards, not a request parameter, choose between showing the form and
        // submitting it.
        ActionForward forw = mapping.findForward("editing");
        if (forw != null) {
            doForward(mapping, forw, frm, request);
        } else {
            forw = mapping.findForward("success");
            forw = doSubmit(mapping, forw, frm, request);
        }
        log.info("Forward - name: " + forw.getName()
                + " path: <" + forw.getPath()
                + "> redirect: " + forw.getRedirect());
        return forw;
    }

    /**
     * Creates the first view by loading the data to the form.
     */
    private void doForward(ActionMapping mapping, ActionForward forw, DynaActionForm frm, HttpServletRequest request) {
    	String chat_id = request.getParameter("chat_id");
    	// With no chat_id the form is for a new chat, and only its description format is preset.
    	// An id that finds nothing leaves the form empty and sets no "chat" attribute.
    	if (StringUtils.isNotBlank(chat_id)) {
    		ArtifactDto chat = artifactDao.findById(new Integer(chat_id));
    		if (chat != null) {
    			frm.set("chat_id", chat.getId().toString());
    			frm.set("name", chat.getName());
    			frm.set("description", chat.getDescription());
    			frm.set("descriptionFormat", chat.getDescriptionFormat());
    			request.setAttribute("chat", chat);
    		}
    	} else {
    		frm.set("descriptionFormat", "W");
    	}
    }

    /**
     * Updating the chat config object according to the user's inputs
     * and return with the next form.
     */
    private ActionForward doSubmit(ActionMapping mapping, ActionForward forw, DynaActionForm frm, HttpServletRequest request) {
        String path = forw.getPath();
        ProjectDto project = ControllerUtils.getCurrentProject(request);
        // Appends the current project's id to the success path, keeping its redirect flag; for
        // example, "/chats.do" with project 7 becomes "/chats.do?proj_id=7".
        forw = new ActionForward(path + "?proj_id=" + project.getId(), forw.getRedirect());
        if (isCancelled(request)) {
            forw = mapping.findForward("cancel");
        } else {
        	String chat_id = frm.getString("chat_id");
        	String name = frm.getString("name");
        	String description = frm.getString("description");
            String descriptionFormat = StringUtils.trimToEmpty(frm.getString("descriptionFormat"));
            // A blank or "-1" chat_id creates a chat; any other value, such as "12", edits
            // artifact 12.
            boolean create = StringUtils.isBlank(chat_id) || "-1".equals(chat_id);
            ArtifactDto chat = null;
            if (create) {
               	chat = new ArtifactDto();
               	chat.setProject(project);
            } else {
            	chat = artifactDao.findById(new Integer(chat_id));
            	if (chat != null) {
            		// The form values are applied to a clone, not to the instance findById
            		// returned. An id that matches no artifact returns the project forward and
            		// saves nothing.
            		chat = chat.clone();
            	} else {
            		return forw;
            	}
            }
           	chat.setName(name);
           	chat.setDescription(description);
           	chat.setDescriptionFormat(descriptionFormat);

            if (create) {
                UserDto user = (UserDto) request.getUserPrincipal();
                chat.setOwner(user);
                chat.setTypeId(new Integer(4));
            	artifactDao.create(chat);
            } else {
            	// A DELETE request parameter turns the edit into a removal by the current user.
            	if (request.getParameter("DELETE") != null) {
            		artifactDao.remove((UserDto) request.getUserPrincipal(), chat);
            	} else {
            		artifactDao.update(chat);
            	}
            }
        }
        // A cancelled submit returns the "cancel" forward without the project id; every other path
        // returns the project-qualified success forward.
        return forw;
    }
}

/*
 * Lists the chat statistics of the request's current project. The DAO is injected through the
 * setter, and each request looks up the project, asks the DAO for that project's per-chat stats,
 * stores the list in the "chats" request attribute and forwards to "success".
 */
package com.oblavel.codebeamer.servlet.chat;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ChatMessageDao;
import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BrowseChatAction extends AutowiringAction {

	private ChatMessageDao chatMessageDao;

	public void setChatMessageDao(ChatMessageDao chatMessageDao) {
		this.chatMessageDao = chatMessageDao;
	}

	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// A current project must be set on the request, because its id is read here; the DAO
		// decides what the list holds.
		List<ChatStatsDto> stats = chatMessageDao.findChatStatsByProjectId(project.getId());
		request.setAttribute("chats", stats);
		return mapping.findForward("success");
	}
}

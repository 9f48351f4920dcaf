/*
 * Deletes a forum reply or a whole forum topic as the current user, then redirects to a forum
 * page. The thread comes from the thread_id parameter, and a positive msg_id picks a single reply.
 * Without one, the whole topic is removed. Errors are logged and shown as a global error message,
 * and the redirect is still returned.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Comment action controller.
 */
public class CommentMultiActionController extends MultiActionController {

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Returns a Model view used to redirect to the appropriate forum page.
	 */
	public ModelAndView deleteComment(HttpServletRequest request, HttpServletResponse response) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		// Default target, used only when no thread is found; otherwise it is replaced before the
		// delete call, so even a failed delete lands on the thread or forum page.
		String viewURL = "redirect:/proj/forum.do?proj_id="+project.getId();
		TrackerItemDto thread = trackerItemManager.findById(currentUser, NumberUtils.createInteger(request.getParameter("thread_id")));
		if (thread!=null) {
			try {
				ActionData parameters = new ActionData<>(request);
				// A missing or non-numeric msg_id gives 0, which deletes the whole topic.
				int msgId = NumberUtils.toInt(request.getParameter("msg_id"));
				if (msgId>0) {
					// Delete a current REPLY only
					viewURL = "redirect:/proj/forum/viewMessage.do?thread_id="+thread.getId();
					trackerItemManager.removeAttachments(
							currentUser, thread.getId(), Collections.singletonList(msgId), parameters);
				} else {
					// Delete the whole topic
					viewURL = "redirect:/proj/forum/browseForum.do?forum_id="+thread.getTracker().getId();
					trackerItemManager.remove(currentUser, thread.getId(), parameters);
				}
			} catch (Exception ex) {
				logger.debug(ex);
				// Falls back to the exception's toString when its message is null or empty.
				GlobalMessages.getInstance(request).error(
					StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
			}
		}
		return new ModelAndView(viewURL);
	}
}

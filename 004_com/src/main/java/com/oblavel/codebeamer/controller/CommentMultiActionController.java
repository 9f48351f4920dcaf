/*
 * Deletes either a whole forum thread or a single post and then redirects the browser. A positive
 * thread_id deletes the thread; otherwise a positive msg_id deletes that one post. After a thread
 * deletion the redirect goes to the forum listing, and in every other case it goes back to the
 * thread view. Access-right failures are only logged at debug level and vetoed changes become a
 * global error message, but the redirect happens either way.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class CommentMultiActionController extends MultiActionController {

	private static Logger logger = Logger.getLogger(CommentMultiActionController.class);

	private ForumPostManager forumPostManager;

	public void setForumPostManager(ForumPostManager forumPostManager) {
		this.forumPostManager = forumPostManager;
	}


	public ModelAndView deleteComment(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		// NumberUtils.toInt gives 0 for a missing or non-numeric parameter, and 0 falls through
		// both branches below, so nothing is deleted.
		int messageId = NumberUtils.toInt(request.getParameter("msg_id"));
		int topicId = NumberUtils.toInt(request.getParameter("thread_id"));

		int forumId = 0;
		try {
			ActionData actionData = new ActionData(request);
			if (topicId > 0) {
				ForumPostDto post = forumPostManager.findById(user, topicId);
				if (post != null) {
					// The forum id is read before the thread is deleted; a non-zero value is what
					// sends the redirect to the forum listing.
					forumId = post.getForum().getId();
					forumPostManager.deleteByThreadId(user, topicId, actionData);
				}
			} else if (messageId > 0) {
				ForumPostDto post = forumPostManager.findById(user, messageId);
				if (post != null) {
					// The post's thread id replaces topicId so that the redirect returns to the
					// thread that contained the deleted post.
					topicId = post.getThreadId();
					forumPostManager.delete(user, messageId, actionData);
				}
			}
		} catch (AccessRightsException ex) {
			logger.debug(ex);
		} catch (ChangeVetoedException ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}

		String targetUrl = null;
		// forumId stays 0 when no thread was deleted, including when the thread lookup returned
		// null. With neither id given, the redirect uses thread_id=0.
		if (forumId > 0) {
			targetUrl = "redirect:/proj/forum/browseForum.do?forum_id="+forumId;
		} else {
			targetUrl = "redirect:/proj/forum/viewMessage.do?thread_id="+topicId;
		}

		return new ModelAndView(targetUrl);
	}

}

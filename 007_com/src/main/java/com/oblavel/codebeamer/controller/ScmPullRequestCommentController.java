/*
 * Handles POST requests that add, edit and delete comments on a pull request through
 * TrackerItemAttachmentManager, and then redirects the browser back to the pull request's page.
 * The pull request is found by casting the comment's tracker item with ScmPullRequestDto.cast.
 * Exceptions from the manager are logged and not shown to the user, so the redirect happens
 * whether or not the change was saved.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.AddPullRequestCommentForm;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ScmPullRequestCommentController {

	private static final Logger logger = Logger.getLogger(ScmPullRequestCommentController.class);
	
	@Autowired
	private TrackerItemAttachmentManager trackerItemAttachmentManager;

	@RequestMapping(value = "/proj/scm/pullrequest/addcomment.spr", method = RequestMethod.POST)
	public String add(HttpServletRequest request, @Valid @ModelAttribute AddPullRequestCommentForm addPullRequestCommentForm, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemCommentDto comment = addPullRequestCommentForm.getComment();
        // The redirect target comes from the form's comment before anything is saved, so it is
        // used even if the save below fails.
        ScmPullRequestDto pullRequest = ScmPullRequestDto.cast(comment.getTrackerItem());

        // A null, empty or whitespace-only description saves nothing, but the user is still
        // redirected.
        if(StringUtils.isNotBlank(comment.getDescription())) {
        	try {
				trackerItemAttachmentManager.create(user, comment, new ActionData(request));
			} catch (Exception ex) {
				logger.error("Failed to add pull request comment", ex);
			}
        }		
        return "redirect:" + pullRequest.getUrlLink();
	}

	@RequestMapping(value = "/proj/scm/pullrequest/updatecomment.spr", method = RequestMethod.POST)
	public String update(HttpServletRequest request, @Valid @ModelAttribute AddPullRequestCommentForm addPullRequestCommentForm, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemCommentDto comment = addPullRequestCommentForm.getComment();
		ScmPullRequestDto pullRequest = ScmPullRequestDto.cast(comment.getTrackerItem());
		
		if (StringUtils.isNotBlank(comment.getDescription())) {
			try {
				// The stored comment is loaded to check its owner: only its original submitter may
				// update it, and anyone else is redirected with no change made.
				TrackerItemCommentDto oldComment = trackerItemAttachmentManager.findById(user, comment.getId());
				if(oldComment != null && oldComment.getSubmitter().equals(user)) {
					trackerItemAttachmentManager.update(user, comment, new ActionData(request));
				}
			} catch (Exception ex) {
				logger.error("Failed to add pull request comment", ex);
			}
		}
		return "redirect:" + pullRequest.getUrlLink();
	}
	
	@RequestMapping(value = "/proj/scm/pullrequest/deletecomment.spr", method = RequestMethod.POST)
	public String delete(HttpServletRequest request, @RequestParam("comment_id") Integer commentId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = null;
		try {
			// An unknown id returns null here, so nothing is deleted and pullRequest stays null.
			TrackerItemCommentDto comment = trackerItemAttachmentManager.findById(user, commentId);
			
			if(comment != null) {
				pullRequest = ScmPullRequestDto.cast(comment.getTrackerItem());
				trackerItemAttachmentManager.delete(user, comment.getId(), new ActionData(request));
			}
		} catch (Exception ex) {
			logger.error("Failed to delete pull request comment", ex);
		}		
		// An unknown comment id leaves pullRequest null.
		if (pullRequest == null) {
			// With no pull request to return to, the user is sent to the application root.
			return "redirect:/";
		}
		return "redirect:" + pullRequest.getUrlLink();
	}
}

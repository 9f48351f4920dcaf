/*
 * Handles form posts that add, edit and delete comments on pull requests, each ending in a
 * redirect to the pull request page. For add and update, the comment and its pull request come
 * from the bound form; for delete, they come from a lookup by id. The actual work goes to
 * TrackerItemAttachmentManager together with an ActionData built from the request. Any exception
 * thrown inside the try blocks is logged, and the user is still redirected.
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

/**
 * Adding comments for a pull request
 */
@Controller
public class ScmPullRequestCommentController {

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(ScmPullRequestCommentController.class);

	@Autowired
	private TrackerItemAttachmentManager trackerItemAttachmentManager;

	/**
	 * A blank description is skipped without an error. The pull request is taken from the
	 * comment's tracker item, cast to a pull request, before anything is saved, and its link is
	 * used for the redirect in every case.
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/addcomment.spr", method = RequestMethod.POST)
	public String add (final HttpServletRequest request, @Valid @ModelAttribute final AddPullRequestCommentForm addPullRequestCommentForm, final Model model ) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemCommentDto comment = addPullRequestCommentForm.getComment();
		ScmPullRequestDto pullRequest = ScmPullRequestDto.cast(comment.getTrackerItem());


		if (StringUtils.isNotBlank(comment.getDescription())) {
			try {
				this.trackerItemAttachmentManager.create(user, comment, new ActionData(request));
			} catch (Exception ex) {
				logger.error("Failed to add pull request comment", ex);
			}
		}

		return "redirect:" + pullRequest.getUrlLink();
	}

	/**
	 * Only the comment's original submitter may change it. The stored comment is loaded by the
	 * submitted id and its submitter is compared with the current user; if they differ, the
	 * request redirects without updating.
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/updatecomment.spr", method = RequestMethod.POST)
	public String update (final HttpServletRequest request, @Valid @ModelAttribute final AddPullRequestCommentForm addPullRequestCommentForm, final Model model ) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemCommentDto comment = addPullRequestCommentForm.getComment();
		ScmPullRequestDto pullRequest = ScmPullRequestDto.cast(comment.getTrackerItem());


		if (StringUtils.isNotBlank(comment.getDescription())) {
			try {
				TrackerItemCommentDto oldComment = this.trackerItemAttachmentManager.findById(user, comment.getId());
				if (oldComment != null && oldComment.getSubmitter().equals(user)) {
					this.trackerItemAttachmentManager.update(user, comment, new ActionData(request));
				}
			} catch (Exception ex) {
				logger.error("Failed to add pull request comment", ex);
			}
		}

		return "redirect:" + pullRequest.getUrlLink();
	}

	/**
	 * If the comment is not found, or if loading fails before the pull request is known, the
	 * redirect goes to the site root instead of the pull request page.
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/deletecomment.spr", method = RequestMethod.POST)
	public String delete (final HttpServletRequest request, @RequestParam("comment_id") final Integer commentId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = null;

		try {
			TrackerItemCommentDto comment = this.trackerItemAttachmentManager.findById(user, commentId);
			if (comment != null) {
				pullRequest = ScmPullRequestDto.cast(comment.getTrackerItem());
				this.trackerItemAttachmentManager.delete(user, comment.getId(), new ActionData(request));
			}
		} catch (Exception ex) {
			logger.error("Failed to delete pull request comment", ex);
		}

		if (pullRequest == null) {
			return "redirect:/";
		}

		return "redirect:" + pullRequest.getUrlLink();
	}
}

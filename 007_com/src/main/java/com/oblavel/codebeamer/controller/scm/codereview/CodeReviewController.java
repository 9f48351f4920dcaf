/*
 * Stores code-review comments as issue attachments. Each description starts with a first line of
 * "//" plus the serialized review data, followed by the free-text comment. submitReview resolves
 * the issue, builds such an attachment, adds it and returns it rendered. loadReviews reloads the
 * issue, can keep only attachments newer than a given id, and renders them. Rendering parses the
 * first line back into a CodeReviewComment and adds an HTML header (photo, user link, date) plus
 * the wiki-rendered description. An unknown or non-issue entity yields a JSON object with an
 * errorMessage instead of a list.
 */
package com.oblavel.codebeamer.controller.scm.codereview;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.UserPhotoWrapper;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller related to code-review functionality. Code review data is stored in an issue comment.
 */
@Controller
public class CodeReviewController {

	private static final Logger logger = Logger.getLogger(CodeReviewController.class);

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private WikiMarkupProcessor WikiMarkupProcessor;

	/**
	 * Attachment name that marks a review comment; renderReview skips attachments with any other
	 * name.
	 */
	private static final String REVIEW_COMMENT_NAME = "ReviewComment";

	/**
	 * Marks the metadata line; splitToReviewCommentMetaData treats a description as a review only
	 * if its first line starts with this.
	 */
	private static final String COMMENT_PREFIX="//";

	/**
	 * Action triggered from frontend to submit a new review comment.
	 */
	@RequestMapping(value = "/scm/submitReview", method = RequestMethod.POST)
	public JsonView submitReview(HttpServletRequest request, @Valid CodeReviewCommand command) throws AccessRightsException, ChangeVetoedException, JsonGenerationException, JsonMappingException, IOException {
		logger.info("Saving review comment:"+command);

		UserDto user = ControllerUtils.getCurrentUser(request);

		try {
			// Throws IllegalArgumentException when the entity is missing or not an issue; the
			// catch below turns that into error JSON.
			TrackerItemDto issue=findEntityHoldsComments(command, user);
			ArtifactDto comment=setupReviewComment(user, issue, command);
			List<ArtifactPlusContent> arts = Arrays.asList(new ArtifactPlusContent(comment, null));
			trackerItemManager.addAttachments(user, issue.getId(), arts, null, new ActionData<>(request));
			// Returns the new comment in the same list format that loadReviews produces.
			return sendReviews(request, Lists.newArrayList(comment));
		} catch (IllegalArgumentException ex) {
			// Only IllegalArgumentException is caught here; AccessRightsException,
			// ChangeVetoedException and IO errors propagate to the caller.
			logger.warn("Could not submit review! Reason: "+ex.getMessage()+" Command: "+command);
			return renderError("Could not submit review comment!");
		}
	}

	private TrackerItemDto findEntityHoldsComments(CodeReviewCommand command, UserDto user) {
		// Looks up the entity in the per-user cache by type id and id; a null result and a
		// non-issue result are rejected separately.
		NamedDto entity=EntityCache.getInstance(user).get(command.getEntityTypeId(), command.getEntityId());
		if (entity==null) {
			throw new IllegalArgumentException("Entity not found!");
		}
		if (!(entity instanceof TrackerItemDto)) {
			throw new IllegalArgumentException("Only issues supported now, but found:"+entity.getClass());
		}

		return (TrackerItemDto) entity;
	}

	/**
	 * Setup a new comment for the new review.
	 */
	private ArtifactDto setupReviewComment(UserDto user, TrackerItemDto issue, CodeReviewCommand command) throws JsonGenerationException, JsonMappingException, IOException {
		ArtifactDto comment=new ArtifactDto();
		comment.setOwner(user);
		comment.setDescriptionFormat("W");
		// Both parts go through trimToEmpty, so a null comment or null serialization becomes an
		// empty string rather than "null".
		String commentText=StringUtils.trimToEmpty(command.getReview().getComment());
		String serialized=StringUtils.trimToEmpty(command.getReview().serializeToComment());
		// Layout is prefix, metadata, newline, text: metadata S with comment "Fix this" gives
		// "//S\nFix this". An empty comment still ends with "\n", which
		// splitToReviewCommentMetaData needs.
		commentText=COMMENT_PREFIX+serialized+"\n"+commentText;
		comment.setDescription(commentText);
		comment.setName(REVIEW_COMMENT_NAME);
		Date date=new Date();
		comment.setCreatedAt(date);
		comment.setLastModifiedAt(date);
		comment.setTypeId(15);

		return comment;
	}

	@RequestMapping(value = "/scm/loadReviews", method = RequestMethod.GET)
	public JsonView loadReviews(HttpServletRequest request, @Valid CodeReviewCommand command) throws JsonGenerationException, JsonMappingException, IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		try {
			TrackerItemDto issue=findEntityHoldsComments(command, user);

			// Reloads the issue through the manager and reads its attachments from that copy; the
			// cached entity only supplies the id.
			issue=trackerItemManager.findById(user, issue.getId());
			List<? extends ArtifactDto> comments=issue.getAttachments();

			// Filtering happens only when fromCommentId is given, and it builds a new list. With
			// fromCommentId 10, ids 11 and up are kept and id 10 is dropped.
			if (comments!=null && command.getFromCommentId()!=null) {
				//including comment ids >command.fromCommentId
				final int fromCommentId=command.getFromCommentId();
				comments=Lists.newArrayList(Iterables.filter(comments, new Predicate<ArtifactDto>(){
					@Override
					public boolean apply(ArtifactDto input) {
						// The null check comes first because comparing a null Integer with an int
						// would throw on unboxing; attachments without an id are kept.
						return (input.getId()==null || input.getId()>fromCommentId);
					}
				}));
			}
			return sendReviews(request, comments);
		} catch (IllegalArgumentException ex) {
			logger.warn("Could not load review! Reason: "+ex.getMessage()+" Command: "+command);
			return renderError("Could not load review comment(s)!");
		}
	}

	/**
	 * Each attachment is rendered on its own. A null result (not a review) is skipped, and any
	 * Throwable is logged and that attachment dropped, so one malformed description cannot fail
	 * the whole response. A null list gives an empty JSON list.
	 */
	private JsonView sendReviews(HttpServletRequest request, List<? extends ArtifactDto> comments) throws IOException, JsonGenerationException, JsonMappingException {
		List<CodeReviewComment> reviews=new ArrayList<CodeReviewComment>();
		if (comments!=null) {
			for (ArtifactDto comment : comments) {
				try {
					CodeReviewComment reviewComment=renderReview(request, comment);
					if (reviewComment!=null) {
						reviews.add(reviewComment);
					}
				} catch (Throwable th) {
					logger.warn("Failed to read review meta-data from issue comment, ignoring it:"+comment+", description=<"+comment.getDescription()+">");
				}
			}
		}

		JsonView result=new JsonView();
		result.setJsonObject(reviews);

		return result;
	}

	private JsonView renderError(String message) throws IOException, JsonGenerationException, JsonMappingException {
		JsonView result=new JsonView();
		// Errors are a single-key object, while success is a JSON array, so the client can tell
		// them apart by shape.
		result.setJsonObject("errorMessage", message);
		return result;
	}

	/**
	 * Returns null for a null attachment, a wrong name, or a description without a metadata line.
	 * Otherwise it fills the review from the metadata and sets its comment to HTML.
	 */
	private CodeReviewComment renderReview(HttpServletRequest request, ArtifactDto comment) throws JsonProcessingException, IOException {
		if (comment==null || !REVIEW_COMMENT_NAME.equals(comment.getName())) {
			return null;
		}
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Left holds the text after the first line, and right holds the metadata without the
		// prefix.
		Pair<String,String> split=splitToReviewCommentMetaData(comment.getDescription());
		String serialized=split.getRight();
		if (serialized==null) {
			return null;
		}

		CodeReviewComment reviewComment=new CodeReviewComment();
		reviewComment.deserializeFromComment(serialized);

		String description = comment.getDescription();

		UserDto owner = comment.getOwner();

		UserPhotoWrapper userPhoto = new UserPhotoWrapper();
		// Without an owner, userId stays unset and the photo wrapper keeps its defaults.
		if (owner != null) {
			reviewComment.setUserId(owner.getId());

			userPhoto.userId = String.valueOf(owner.getId());
			userPhoto.userName = owner.getName();
		}

		String userLink = UserLink.write(request, "", owner);
		String date = new FancyDate(comment.getCreatedAt(), user, false).toString();

		String rendered = "<span class='reviewHeader'><span class='userInfo'>" + userPhoto.render(request) + userLink + "</span>" + date + "</span>";

		String commentAsWiki = WikiMarkupProcessor.transformToHtml(request, description, comment.getDescriptionFormat(), false, false, comment.getProject(), comment, user);

		rendered += "<div class='reviewComment'>" + commentAsWiki + "</div>";

		reviewComment.setComment(rendered);
		// This id is the value that loadReviews compares against fromCommentId.
		reviewComment.setCommentId(comment.getId());

		return reviewComment;
	}

	/**
	 * Example: "  //S  \nFix" has its first line trimmed to "//S", giving ("Fix", "S"). A
	 * description with no "\n" is never a review, even if it starts with "//". Only the first
	 * newline matters, and a "\r" before it is removed by the trim.
	 */
	private Pair<String, String> splitToReviewCommentMetaData(String commentText) {
		final Pair<String, String> NOT_A_REVIEW_COMMENT=Pair.of(null, null);
		if (commentText==null) {
			return NOT_A_REVIEW_COMMENT;
		}
		int firstLineEnd=commentText.indexOf("\n");
		if (firstLineEnd==-1) {
			return NOT_A_REVIEW_COMMENT;
		}
		String firstLine=StringUtils.trimToEmpty(commentText.substring(0, firstLineEnd));
		if (!firstLine.startsWith(COMMENT_PREFIX)) {
			return NOT_A_REVIEW_COMMENT;
		}
		firstLine=StringUtils.removeStart(firstLine, COMMENT_PREFIX);
		String rest=commentText.substring(firstLineEnd+1);
		return Pair.of(rest, firstLine);
	}

}

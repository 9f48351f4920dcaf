/*
 * Serves REST endpoints under /v2/item/{itemId}/comment that list, read, delete, post, reply to
 * and edit the comments of a tracker item. The handlers follow the same order. First, the post,
 * reply and edit handlers reject binding errors. Then the inherited permission check yields the
 * user. getTrackerItemById loads the item, or gives 404 when the manager returns null. An
 * attachment view, edit or add check follows. Last, the converter from converterStore does the
 * mapping. Writes go through TrackerItemManager.addAttachments or removeAttachments with an
 * ActionData built from the request. AccessRightsException and ChangeVetoedException from those
 * writes become ResourceForbiddenException. After a post, reply or edit, the item is loaded again
 * so the returned model is built from the stored state.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE;

import com.oblavel.codebeamer.controller.rest.v2.converter.CommentConverter;
import com.oblavel.codebeamer.controller.rest.v2.exception.BadRequestException;
import com.oblavel.codebeamer.controller.rest.v2.exception.InternalServerErrorException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.CommentModel;
import com.oblavel.codebeamer.controller.rest.v2.model.EditCommentModel;
import com.oblavel.codebeamer.controller.rest.v2.model.PostCommentModel;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@OpenAPIDefinition
@Controller
public class TrackerItemCommentRestController extends AbstractAttachmentRestController {

	/**
	 * Used only to reload the item after a post or reply, so the converter sees the comment just
	 * added.
	 */
	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Handles item lookups in getTrackerItemById and every comment write or removal.
	 */
	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Returns every comment of the item, as the comment converter maps them from the loaded
	 * TrackerItemDto. It needs the view-attachment check on top of the general permission check.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Get comments of tracker item", tags = {"Tracker item's comments"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Comments of tracker item by id"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Tracker item not found")})
	@RequestMapping(value = "/v2/item/{itemId}/comment", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public List<CommentModel> getTrackerItemComments(
			@io.swagger.v3.oas.annotations.Parameter(description = "Id of a tracker item")
			@PathVariable("itemId") Integer itemId)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/item/{}/comment", itemId));

		TrackerItemDto trackerItem = getTrackerItemById(itemId, user);

		checkUserHasPermissionToViewAttachment(user, trackerItem, "/item/{}/comment");

		return this.converterStore.getCommentConverter().convert(trackerItem);
	}

	/**
	 * Returns one comment. Two 404 cases are kept apart: the item missing (from
	 * getTrackerItemById) and the comment id missing on an existing item (null from the
	 * converter).
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Get comment of tracker item by id", tags = {"Tracker item's comment"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Comment of tracker item by id"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Tracker item not found")})
	@RequestMapping(value = "/v2/item/{itemId}/comment/{commentId}", method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public CommentModel getTrackerItemComment(
			@PathVariable("itemId") Integer itemId,
			@PathVariable("commentId") Integer commentId)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/item/{}/comment/{}", itemId, commentId));

		TrackerItemDto trackerItem = getTrackerItemById(itemId, user);

		checkUserHasPermissionToViewAttachment(user, trackerItem, "/item/{}/comment");

		// The converter looks commentId up inside the already loaded item, so a comment that
		// belongs to another item also yields null here.
		CommentModel comment = this.converterStore.getCommentConverter().convert(trackerItem, commentId);

		if (comment == null) {
			throw new ResourceNotFoundException("Tracker item's comment is not found", "/item/{}/comment/{}", itemId, commentId);
		}

		return comment;
	}

	/**
	 * Deletes one comment and answers with the model read before removal, so the body shows the
	 * comment as it was just before deletion. It needs the edit-attachment check, not the view
	 * check.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Delete comment of tracker item by id", tags = {"Tracker item's comment"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Comment of tracker item by id"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Tracker item not found")})
	@RequestMapping(value = "/v2/item/{itemId}/comment/{commentId}", method = RequestMethod.DELETE, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public CommentModel deleteTrackerItemComment(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) HttpServletRequest request,
			@PathVariable("itemId") Integer itemId,
			@PathVariable("commentId") Integer commentId)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/item/{}/comment/{}", itemId, commentId));

		TrackerItemDto trackerItem = getTrackerItemById(itemId, user);

		checkUserHasPermissionToEditAttachment(user, trackerItem, "/item/{}/comment");

		// Looking the comment up first turns an unknown id into a 404 before removeAttachments is
		// ever called.
		CommentModel comment = this.converterStore.getCommentConverter().convert(trackerItem, commentId);

		if (comment == null) {
			throw new ResourceNotFoundException("Tracker item's comment is not found", "/item/{}/comment/{}", itemId, commentId);
		}

		try {
			// The converter turns the found comment into the list of identifiable DTOs that
			// removeAttachments takes as one group. It is keyed by the model's id, not the raw
			// path value.
			List<IdentifiableDto> group = this.converterStore.getCommentConverter().convertToIdentifiableDtoList(trackerItem, comment.getId());

			this.trackerItemManager.removeAttachments(user, trackerItem.getId(), group, new ActionData<>(request));
		} catch (AccessRightsException | ChangeVetoedException e) {
			// Manager refusals, whether access rights or a vetoed change, are reported to the
			// client as 403 with the comment's path.
			throw new ResourceForbiddenException(e.getMessage(), "/item/{}/comment/{}", itemId, commentId);
		}

		return comment;
	}

	/**
	 * Removes every comment of the item in one removeAttachments call and returns no body. Unlike
	 * the single delete, it does no existence check beyond the item itself.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Delete comments of tracker item by id", tags = {"Tracker item's comments"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Tracker item not found")})
	@RequestMapping(value = "/v2/item/{itemId}/comment", method = RequestMethod.DELETE)
	@ResponseBody
	public void deleteTrackerItemComments(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) HttpServletRequest request,
			@PathVariable("itemId") Integer itemId)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/item/{}/comment", itemId));

		TrackerItemDto trackerItem = getTrackerItemById(itemId, user);

		checkUserHasPermissionToEditAttachment(user, trackerItem, "/item/{}/comment");

		try {
			// The one-argument overload gathers the DTOs of all the item's comments rather than of
			// one id.
			List<IdentifiableDto> group = this.converterStore.getCommentConverter().convertToIdentifiableDtoList(trackerItem);

			this.trackerItemManager.removeAttachments(user, trackerItem.getId(), group, new ActionData<>(request));
		} catch (AccessRightsException | ChangeVetoedException e) {
			throw new ResourceForbiddenException(e.getMessage(), "/item/{}/comment", itemId);
		}
	}

	/**
	 * Adds a new top-level comment from multipart form fields bound into PostCommentModel. It
	 * returns the stored comment as the converter maps it after the write.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Comment on a tracker item", tags = {"Tracker item's comment"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Comment of tracker item by id"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Tracker item not found")})
	@RequestMapping(value = "/v2/item/{itemId}/comment", method = RequestMethod.POST, consumes = {MULTIPART_FORM_DATA_VALUE}, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public CommentModel commentOnTrackerItem(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) HttpServletRequest request,
			@PathVariable("itemId") Integer itemId,
			@Valid PostCommentModel postCommentModel,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) BindingResult bindingResult)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, BadRequestException {
		// Binding errors are checked before the user is resolved, so a malformed form fails with
		// 400 even when the permission check would also fail.
		checkValidationErrors(bindingResult, MessageFormatterUtil.format("/item/{}/comment", itemId));
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/item/{}/comment", itemId));

		TrackerItemDto trackerItem = getTrackerItemById(itemId, user);

		checkUserHasPermissionToAddAttachment(user, trackerItem, "/item/{}/comment");

		try {
			CommentConverter commentConverter = this.converterStore.getCommentConverter();
			// Converts the form into the ArtifactPlusContent list that addAttachments consumes. No
			// parent comment is given here, unlike in the reply handler.
			List<ArtifactPlusContent> comments = commentConverter.convertToArtifactPlusContent(postCommentModel);

			List<ArtifactDto> ourComment = addComment(user, request, trackerItem, comments);

			// trackerItem is reassigned with a fresh read. The instance loaded before the write
			// would not contain the new comment, and convert(trackerItem, id) would not find it.
			trackerItem = this.trackerItemDao.findById(user, itemId);
			// The first artifact of the created group is taken as the comment to return. This
			// relies on addComment returning at least one element.
			ArtifactDto newComment = ourComment.get(0);
			return this.converterStore.getCommentConverter().convert(trackerItem, newComment.getId());
		} catch (IOException | AccessRightsException | ChangeVetoedException e) {
			throw new ResourceForbiddenException(e.getMessage(), "/item/{}/comment", itemId);
		}
	}

	/**
	 * Posts a reply under commentId. The flow is the same as for a new comment, except that the
	 * converter gets the item and parent id so the new artifacts are tied to that parent.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Reply on a comment of a tracker item", tags = {"Tracker item's comment"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Comment of tracker item by id"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Tracker not found")})
	@RequestMapping(value = "/v2/item/{itemId}/comment/{commentId}", method = RequestMethod.POST, consumes = {MULTIPART_FORM_DATA_VALUE}, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public CommentModel replyOnCommentOfTrackerItem(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) HttpServletRequest request,
			@PathVariable("itemId") Integer itemId,
			@PathVariable("commentId") Integer commentId,
			@Valid PostCommentModel postCommentModel,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) BindingResult bindingResult)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, BadRequestException {
		checkValidationErrors(bindingResult, MessageFormatterUtil.format("/item/{}/comment/{}", itemId, commentId));
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/item/{}/comment/{}", itemId, commentId));

		TrackerItemDto trackerItem = getTrackerItemById(itemId, user);

		checkUserHasPermissionToAddAttachment(user, trackerItem, "/item/{}/comment");

		try {
			// The converter resolves commentId inside the loaded item. An empty or null result is
			// treated as the parent comment not existing.
			List<ArtifactPlusContent> comments = this.converterStore.getCommentConverter().convertToArtifactPlusContent(postCommentModel, trackerItem, commentId);

			if (CollectionUtils.isEmpty(comments)) {
				// This ResourceNotFoundException is not among the caught types, so it leaves the
				// method as a 404 rather than being turned into a 403.
				throw new ResourceNotFoundException("Comment of tracker item is not found", "/item/{}/comment/{}", itemId, commentId);
			}

			List<ArtifactDto> ourComment = addComment(user, request, trackerItem, comments);

			trackerItem = this.trackerItemDao.findById(user, itemId);
			ArtifactDto newComment = ourComment.get(0);
			return this.converterStore.getCommentConverter().convert(trackerItem, newComment.getId());
		} catch (IOException | AccessRightsException | ChangeVetoedException e) {
			throw new ResourceForbiddenException(e.getMessage(), "/item/{}/comment", itemId);
		}
	}

	/**
	 * Edits an existing comment. The old attachment group is found first, and the new content is
	 * then written through addAttachments together with the found group, as built by
	 * buildArtifacts. IOException is reported as 500, manager refusals as 403.
	 */
	@io.swagger.v3.oas.annotations.Operation(summary = "Edit comment on a tracker item", tags = {"Tracker item's comment"})
	@io.swagger.v3.oas.annotations.responses.ApiResponses(value = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200", description = "Edited comment"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Authentication is required"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Tracker not found"),
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "500", description = "Unexpected error")})
	@RequestMapping(value = "/v2/item/{itemId}/comment/{commentId}", method = RequestMethod.PUT, consumes = {MULTIPART_FORM_DATA_VALUE}, produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public CommentModel editCommentOnTrackerItem(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) HttpServletRequest request,
			@PathVariable("itemId") Integer itemId,
			@PathVariable("commentId") Integer commentId,
			@Valid EditCommentModel editCommentModel,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) BindingResult bindingResult)
			throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException, InternalServerErrorException, BadRequestException {
		checkValidationErrors(bindingResult, MessageFormatterUtil.format("/item/{}/comment/{}", itemId, commentId));
		UserDto user = checkUserHasPermission(MessageFormatterUtil.format("/item/{}/comment/{}", itemId, commentId));

		TrackerItemDto trackerItem = getTrackerItemById(itemId, user);

		checkUserHasPermissionToEditAttachment(user, trackerItem, "/item/{}/comment");

		try {
			// Optional lookup of the existing comment group. Its presence is the 404 test, and the
			// same Optional is later handed to buildArtifacts.
			Optional<TrackerItemAttachmentGroup> commentOptional = this.converterStore.getCommentConverter().findCommentById(trackerItem, commentId);

			if (!commentOptional.isPresent()) {
				throw new ResourceNotFoundException("Comment of tracker item is not found", "/item/{}/comment/{}", itemId, commentId);
			}

			// This conversion is only used to reject an edit whose form yields no artifacts. Its
			// result is not passed on, because the written artifacts come from buildArtifacts.
			List<ArtifactPlusContent> comments = this.converterStore.getCommentConverter().convertToArtifactPlusContent(editCommentModel, null);

			if (CollectionUtils.isEmpty(comments)) {
				throw new ResourceNotFoundException("Comment of tracker item is not found", "/item/{}/comment/{}", itemId, commentId);
			}

			// Edits are written with the same addComment helper as new comments. Its returned list
			// is ignored, because the answer is looked up by the path commentId.
			addComment(
					user,
					request,
					trackerItem,
					this.converterStore.getCommentConverter().buildArtifacts(trackerItem, editCommentModel, commentOptional));

			// The item is reloaded through the manager-based helper, not the DAO used by post and
			// reply, so a vanished item gives 404 here too.
			TrackerItemDto updatedTrackerItem = getTrackerItemById(itemId, user);
			return this.converterStore.getCommentConverter().convert(updatedTrackerItem, commentId);
		} catch (AccessRightsException | ChangeVetoedException e) {
			throw new ResourceForbiddenException(e.getMessage(), "/item/{}/comment", itemId);
		} catch (IOException e) {
			throw new InternalServerErrorException(e.getMessage(), "/item/{}/comment", itemId);
		}
	}

	/**
	 * Loads the item for the given user through the manager. A null result becomes a 404 that
	 * names the item path without any comment part.
	 */
	private TrackerItemDto getTrackerItemById(Integer itemId, UserDto user) throws ResourceNotFoundException {
		TrackerItemDto trackerItem = this.trackerItemManager.findById(user, itemId);

		if (trackerItem == null) {
			throw new ResourceNotFoundException("Tracker item is not found", "/item/{}", itemId);
		}

		return trackerItem;
	}

	/**
	 * Adds the given artifacts to the item as one attachment group and returns the ArtifactDto
	 * list the converter derives from the resulting TrackerItemAttachmentGroup. The fourth
	 * argument of addAttachments is always null here.
	 */
	private List<ArtifactDto> addComment(UserDto user, HttpServletRequest request, TrackerItemDto trackerItem, List<ArtifactPlusContent> comments) throws AccessRightsException, ChangeVetoedException {
		TrackerItemAttachmentGroup addAttachments = this.trackerItemManager.addAttachments(user, trackerItem.getId(), comments, null, new ActionData<>(request));

		return this.converterStore.getCommentConverter().convert(addAttachments);
	}

	/**
	 * Only field errors are inspected, so global object errors on the BindingResult let the method
	 * return normally. With no field errors it also returns without effect.
	 */
	private void checkValidationErrors(BindingResult bindingResult, String resourceUri) throws BadRequestException {
		// Only the first field error is reported
		for (FieldError fieldError : bindingResult.getFieldErrors()) {
			throw new BadRequestException(fieldError.getDefaultMessage(), resourceUri);
		}
	}
}

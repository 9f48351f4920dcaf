/*
 * REST endpoints under /v2/item/{itemId}/attachment that list, read, upload, stream and delete the
 * attachments of one tracker item. Every handler runs the same steps in the same order: the
 * inherited checkUserHasPermission returns the calling user, getTrackerItem loads the item as that
 * user and fails with 404 when it is absent, and only then the attachment-specific check (view,
 * add or edit) decides access. Single attachments are looked up only in the loaded item's own
 * attachment list, so an id that belongs to another item yields 404. The converter from the
 * inherited converterStore maps between DTOs and AttachmentModel, and manager exceptions are
 * rethrown as ResourceNotFoundException or ResourceForbiddenException.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.v2.converter.AttachmentConverter;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.AttachmentModel;
import com.oblavel.codebeamer.controller.rest.v2.model.UploadAttachmentModel;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@OpenAPIDefinition
@Controller
public class TrackerItemAttachmentRestController extends AbstractAttachmentRestController {

	/**
	 * Loads tracker items on behalf of a given user; used only by getTrackerItem.
	 */
	@Autowired
	private TrackerItemDao trackerItemDao;
	/**
	 * Performs attachment deletion for both delete endpoints.
	 */
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Returns every attachment of the item once the user has passed the view-attachment check; no
	 * filtering by attachment is done here.
	 */
	@Operation(summary = "Get attachments of tracker item", tags = { "Tracker item's attachment" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Attachments of tracker item"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Tracker not found") })
	@RequestMapping(value = "/v2/item/{itemId}/attachment", method = RequestMethod.GET, produces = {
			MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public List<AttachmentModel> getTrackerItemAttachments(
			@PathVariable("itemId") final Integer itemId
	) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = super.checkUserHasPermission(MessageFormatterUtil.format("/item/{}/attachment", itemId));
		TrackerItemDto trackerItem = getTrackerItem(itemId, user);
		// Runs after the item is loaded, so a missing item yields 404 before any attachment
		// permission is evaluated.
		super.checkUserHasPermissionToViewAttachment(user, trackerItem, "/item/{}/attachment");

		return super.converterStore.getAttachmentConverter().convert(trackerItem.getAttachments());
	}

	/**
	 * Returns one attachment, matched by id within the item's own attachments.
	 */
	@Operation(summary = "Get attachment of tracker item by id", tags = { "Tracker item's attachment" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Attachment of tracker item by id"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Tracker / Attachment not found") })
	@RequestMapping(value = "/v2/item/{itemId}/attachment/{attachmentId}", method = RequestMethod.GET, produces = {
			MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public AttachmentModel getTrackerItemAttachment(
			@PathVariable("itemId") final Integer itemId,
			@PathVariable("attachmentId") final Integer attachmentId
	) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = super.checkUserHasPermission(MessageFormatterUtil.format("/item/{}/attachment/{}", itemId, attachmentId));
		TrackerItemDto trackerItem = getTrackerItem(itemId, user);
		super.checkUserHasPermissionToViewAttachment(user, trackerItem, "/item/{}/attachment");

		// An attachmentId that exists elsewhere but is not attached to this item is treated the
		// same as a missing one.
		Optional<? extends ArtifactDto> attachment = getAttachmentById(attachmentId, trackerItem);
		if (!attachment.isPresent()) {
			throw new ResourceNotFoundException("Tracker item's attachment is not found", "/item/{}/attachment/{}",
					itemId, attachmentId);
		}

		return super.converterStore.getAttachmentConverter().convert(attachment.get());
	}

	/**
	 * Stores the uploaded multipart files on the item and returns the models of the stored
	 * attachments.
	 */
	@Operation(summary = "Upload an attachment to a tracker item", tags = { "Tracker item's attachment" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Attachment of tracker item by id"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Tracker not found") })
	@RequestMapping(value = "/v2/item/{itemId}/attachment", method = RequestMethod.POST, consumes = {
			MediaType.MULTIPART_FORM_DATA_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public List<AttachmentModel> updloadTrackerItemAttachment(
			@Parameter(hidden=true) final HttpServletRequest request,
			@PathVariable("itemId") final Integer itemId,
			final UploadAttachmentModel uploadAttachmentModel)
			throws ResourceForbiddenException, ResourceNotFoundException, ResourceUnauthorizedException {
		UserDto user = super.checkUserHasPermission("/item/{}/attachment");
		TrackerItemDto trackerItem = getTrackerItem(itemId, user);
		// Adding needs its own permission, separate from viewing; a user may be allowed to add but
		// not to view.
		super.checkUserHasPermissionToAddAttachment(user, trackerItem, "/item/{}/attachment");

		try {
			AttachmentConverter attachmentConverter = super.converterStore.getAttachmentConverter();
			// IOException caught below can come only from this conversion step, because
			// addAttachments does not declare it and the inner block catches everything itself.
			List<ArtifactPlusContent> attachments = attachmentConverter.convertToArtifactPlusContent(uploadAttachmentModel.getAttachments());
			List<ArtifactDto> uploadedAttachment = addAttachments(user, request, trackerItem, attachments);

			// The attachments are already saved at this point, so a failing view check must not
			// turn the request into an error; the upload still succeeds but the caller gets an
			// empty list instead of the stored models.
			try {
				super.checkUserHasPermissionToViewAttachment(user, trackerItem, "/item/{}/attachment");
				return attachmentConverter.convert(uploadedAttachment);
			} catch(Exception e) {
				return Collections.emptyList();
			}
		} catch (IOException | AccessRightsException | ChangeVetoedException e) {
			// All three failures, I/O included, become a 403-style ResourceForbiddenException
			// carrying the original message.
			throw new ResourceForbiddenException(e.getMessage(), "/item/{}/attachment", itemId);
		}
	}

	/**
	 * Serves the attachment bytes indirectly: the method builds a document URL and lets the
	 * servlet container forward to it.
	 */
	@Operation(summary = "Get content of an attachment of tracker item by id", tags = { "Tracker item's attachment" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Attachment of tracker item by id"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Tracker / Attachment not found") })
	@RequestMapping(value = "/v2/item/{itemId}/attachment/{attachmentId}/content", method = RequestMethod.GET, produces = {
			MediaType.APPLICATION_OCTET_STREAM_VALUE })
	@Schema(format = "binary")
	public String getTrackerItemAttachmentContent(
			@PathVariable("itemId") final Integer itemId,
			@PathVariable("attachmentId") final Integer attachmentId
	) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = super.checkUserHasPermission("/item/{}/attachment");
		TrackerItemDto trackerItem = getTrackerItem(itemId, user);
		super.checkUserHasPermissionToViewAttachment(user, trackerItem, "/item/{}/attachment");

		Optional<? extends ArtifactDto> attachmentOptional = getAttachmentById(attachmentId, trackerItem);
		if (!attachmentOptional.isPresent()) {
			throw new ResourceNotFoundException("Tracker item's attachment is not found", "/item/{}/attachment/{}",
					itemId, attachmentId);
		}

		ArtifactDto attachment = attachmentOptional.get();
		// Without @ResponseBody the returned String is a Spring view name, and the "forward:"
		// prefix makes Spring forward the request internally to the URL built from the
		// attachment's name and id, so the download is streamed by that target and not by this
		// method.
		return "forward:" + DisplayDocument.buildUrl(attachment.getName(), attachment.getId());
	}

	/**
	 * Deletes all attachments of the item in one manager call; the response has no body.
	 */
	@Operation(summary = "Delete attachments of tracker item", tags = { "Tracker item's attachment" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Attachments of tracker item removed"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Tracker not found") })
	@RequestMapping(value = "/v2/item/{itemId}/attachment", method = RequestMethod.DELETE)
	@ResponseBody
	public void deleteTrackerItemAttachments(
			@Parameter(hidden=true) final HttpServletRequest request,
			@PathVariable("itemId") final Integer itemId
	) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = super.checkUserHasPermission(MessageFormatterUtil.format("/item/{}/attachment", itemId));
		TrackerItemDto trackerItem = getTrackerItem(itemId, user);
		// Edit permission is required here, stricter than the view check used by the read
		// endpoints.
		super.checkUserHasPermissionToEditAttachment(user, trackerItem, "/item/{}/attachment");
		// Ids are taken from the item as loaded at the start of the request, so attachments added
		// after that load are not included.
		List<Integer> attachmentIds = super.converterStore.getAttachmentConverter().convertToIds(trackerItem.getAttachments());

		try {
			artifactManager.delete(user, attachmentIds, request);
		} catch (IllegalArgumentException e) {
			throw new ResourceNotFoundException(e.getMessage(), "/item/{itemId}/attachment", itemId);
		} catch (AccessRightsException | ChangeVetoedException e) {
			throw new ResourceForbiddenException(e.getMessage(), "/item/{itemId}/attachment", itemId);
		}
	}

	/**
	 * Deletes one attachment and returns its model, or an empty body when the user may edit but
	 * not view attachments.
	 */
	@Operation(summary = "Delete attachment of tracker item by id", tags = { "Tracker item's attachment" })
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Attachment of tracker item by id"),
			@ApiResponse(responseCode = "403", description = "Authentication is required"),
			@ApiResponse(responseCode = "404", description = "Tracker not found") })
	@RequestMapping(value = "/v2/item/{itemId}/attachment/{attachmentId}", method = RequestMethod.DELETE,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public AttachmentModel deleteTrackerItemAttachment(
			@Parameter(hidden=true) final HttpServletRequest request,
			@PathVariable("itemId") final Integer itemId,
			@PathVariable("attachmentId") final Integer attachmentId
	) throws ResourceNotFoundException, ResourceForbiddenException, ResourceUnauthorizedException {
		UserDto user = super.checkUserHasPermission(MessageFormatterUtil.format("/item/{}/attachment/{}", itemId, attachmentId));
		TrackerItemDto trackerItem = getTrackerItem(itemId, user);
		super.checkUserHasPermissionToEditAttachment(user, trackerItem, "/item/{}/attachment");
		Optional<? extends ArtifactDto> attachment = getAttachmentById(attachmentId, trackerItem);
		if (!attachment.isPresent()) {
			throw new ResourceNotFoundException("Tracker item's attachment is not found", "/item/{}/attachment/{}",
					itemId, attachmentId);
		}

		try {
			// The DTO is captured before deletion so its data can still be converted and returned
			// afterwards.
			ArtifactDto artifactDto = attachment.get();
			artifactManager.delete(user, Collections.singletonList(artifactDto.getId()), request);

			// Unlike the upload path, only ResourceForbiddenException is caught here; other
			// runtime errors from conversion propagate after the delete has already happened.
			try {
				super.checkUserHasPermissionToViewAttachment(user, trackerItem, "/item/{}/attachment");
				return super.converterStore.getAttachmentConverter().convert(artifactDto);
			} catch(ResourceForbiddenException e) {
				// A null return with @ResponseBody produces a response without a body.
				return null;
			}
		} catch (IllegalArgumentException e) {
			throw new ResourceNotFoundException(e.getMessage(), "/item/{itemId}/attachment", itemId);
		} catch (AccessRightsException | ChangeVetoedException e) {
			throw new ResourceForbiddenException(e.getMessage(), "/item/{itemId}/attachment", itemId);
		}
	}

	/**
	 * Looks the item up as the given user and turns a null result into ResourceNotFoundException,
	 * so callers never receive null.
	 */
	private TrackerItemDto getTrackerItem(Integer itemId, UserDto user) throws ResourceNotFoundException {
		TrackerItemDto trackerItem = trackerItemDao.findById(user, itemId);
		if (trackerItem == null) {
			throw new ResourceNotFoundException("Tracker item is not found", "/item/{}", itemId);
		}
		return trackerItem;
	}

	/**
	 * Saves the prepared attachments through the tracker item manager with an ActionData built
	 * from the current request, then converts the saved group into a list of ArtifactDto for the
	 * caller.
	 */
	private List<ArtifactDto> addAttachments(UserDto user, HttpServletRequest request, TrackerItemDto taskItem,
			List<ArtifactPlusContent> attachments) throws AccessRightsException, ChangeVetoedException {
		TrackerItemAttachmentGroup savedAttachments = trackerItemManager.addAttachments(user, taskItem.getId(),
				attachments, null, new ActionData<>(request));
		return super.converterStore.getAttachmentConverter().convert(savedAttachments);
	}

	/**
	 * Returns the first attachment of the item whose id equals attachmentId; a null or empty
	 * attachment list gives an empty Optional without streaming.
	 */
	private Optional<? extends ArtifactDto> getAttachmentById(Integer attachmentId,
			TrackerItemDto trackerItem) {
		if (CollectionUtils.isEmpty(trackerItem.getAttachments())) {
			return Optional.empty();
		}
		// Integer.equals is false for a null argument, so a null attachmentId always ends as
		// empty; with duplicate ids findFirst returns the earliest in list order.
		return trackerItem.getAttachments().stream().filter(a -> a.getId().equals(attachmentId)).findFirst();
	}
}

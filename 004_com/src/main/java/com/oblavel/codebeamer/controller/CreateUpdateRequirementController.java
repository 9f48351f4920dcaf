/*
 * Serves the browser-side requirement editor over HTTP: it loads, creates, updates and deletes
 * tracker items and returns them as small JSON objects, and manages each item's comments (groups
 * of attachments), related issues, suspected links, baselines and revision diffs. Every handler
 * starts from the current user taken from the request, calls the tracker, association and wiki
 * managers or DAOs, and then returns either a JsonView built from hand-assembled JSON or a JSP
 * path with model attributes. Uploaded files reach the handlers through UploadStorage
 * conversations keyed by user and a conversation id. The handlers that consume a conversation
 * remove it afterwards so its files are not applied twice. Create and update end by calling
 * getRequirement, so their response matches a plain load and also records navigation history. The
 * comment handlers end by re-rendering the attachment list through renderRequirementsAttachments.
 */
package com.oblavel.codebeamer.controller;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage.UploadConversation;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentController;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.View;

@Controller
public class CreateUpdateRequirementController extends TreeControllerSupport {

	private static final Logger logger = Logger.getLogger(CreateUpdateRequirementController.class);

	@Autowired
	private ArtifactDao artifactDao;
	@Autowired
	private AssociationManager associationManager;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private WikiPageManager wikiPageManager;
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * Holds uploaded files per user and conversation id until a handler reads them through
	 * getFilesMap and then removes the conversation.
	 */
	@Autowired
	private UploadStorage uploadStorage;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	/**
	 * Turns the client-supplied type id and entity id into a referable object, so that a new issue
	 * can be linked to it.
	 */
	@Autowired
	private EntityReferenceResolver entityReferenceResolver;

	/**
	 * Use Jackson to convert the creating newly entities to JSON
	 */
	private ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Load requirement
	 */
	@RequestMapping(value = "/proj/tracker/getrequirement.spr", method = RequestMethod.GET)
	public View getRequirement(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer requirementId) throws IOException {
		// findById may return null, and the code handles that case. The response body is then an
		// empty string rather than JSON, and no history entry is written.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto requirement = trackerItemManager.findById(user, requirementId);
		String json = requirement != null
				? trackerItemToJson(request, "requirement", requirement)
				: "";

		// create history
		if (requirement != null) {
			// Each successful load adds a history entry: user, current time, project, the literal
			// type id 9 (the same literal that clearSuspectedLink filters on), item id and item
			// version.
			NavigationHistoryDto history = new NavigationHistoryDto(user, 
					new Date(), 
					requirement.getProject().getId(), 
					Integer.valueOf(9) /*TypeId*/, 
					requirement.getId(), 
					requirement.getVersion());
			navigationHistoryDao.create(history);
		}

		return new JsonView(json);
	}

	/**
	 * Create a new requirement
	 */
	@RequestMapping(value = "/proj/tracker/createrequirement.spr", method = RequestMethod.POST)
	public View createRequirement(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("parent.id") final Integer parentId,
			@RequestParam("reference.id") final Integer referenceId,
			@RequestParam("position") final String position,
			@ModelAttribute final TrackerItemDto requirement) 
					throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, IOException {

		// The requirement is bound from request fields, but its tracker id is always overwritten
		// with tracker_id, so getTracker must already be non-null after binding.
		UserDto user = ControllerUtils.getCurrentUser(request);

		requirement.getTracker().setId(trackerId);

		// create and move
		requirement.setParent(new TrackerItemDto(parentId));
		// Only "before" and "after" reposition the item relative to referenceId. Any other value
		// leaves it placed only under parentId.
		if (position.equals("before") || position.equals("after")) {
			// The move is computed on the unsaved DTO, before createTrackerItemWithDefaults runs,
			// so the position is part of what gets created.
			final TrackerDto tracker = trackerManager.findById(user, trackerId);
			moveIssueToPosition(user, tracker, requirement, position, referenceId);
		}

		// Every new requirement starts with the fixed description "--" in format "W", replacing
		// whatever description was bound from the request.
		requirement.setDescription("--");
		requirement.setDescriptionFormat("W");
		createTrackerItemWithDefaults(new ActionData(request), user, requirement);

		// create assigns the id that is read here. The response is therefore the same JSON as a
		// GET of the new item, and the call also writes a history entry.
		return getRequirement(request, requirement.getId());
	}

	/**
	 * Update the requirement
	 */
	@RequestMapping(value = "/proj/tracker/updaterequirement.spr", method = RequestMethod.POST)
	public View updateRequirement(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer requirementId,
			@ModelAttribute final TrackerItemDto requirement) 
					throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto oldRequirement = trackerItemManager.findById(user, requirementId);
		if (oldRequirement != null) {
			// dirty makes sure update runs only when the name, the description or the uploads
			// actually change something.
			boolean dirty = false;
			// Blank values are ignored, so this endpoint cannot clear a name or a description. For
			// example, a name of "  " keeps the stored name.
			if (StringUtils.isNotBlank(requirement.getName())) {
				oldRequirement.setName(requirement.getName());
				dirty = true;
			}
			if (StringUtils.isNotBlank(requirement.getDescription())) {
				oldRequirement.setDescription(requirement.getDescription());
				dirty = true;
			}
			final ActionData actionData = new ActionData(request);
			// The id is derived from the item, so requirement 42 reads the conversation
			// "uploadForRequirement-42" that the upload widget filled.
			final String conversationId = "uploadForRequirement-" + String.valueOf(requirementId);
			final UploadConversation uploads = uploadStorage.getConversation(user, conversationId);
			// Uploaded files count as a change even when the name and description are blank, and
			// they travel to update inside the ActionData.
			if (uploads != null && !uploads.getFileNames().isEmpty()) {
				dirty = true;
				actionData.setUploads(uploads.getFilesMap());
			}
			if (dirty) {
				trackerItemManager.update(user, oldRequirement, actionData);
			}

			// The conversation is dropped whether or not an update ran. This line is reached only
			// if update returned normally.
			uploadStorage.removeConversation(user, conversationId);
		}

		// If the item was not found, this returns an empty body, as getRequirement does.
		return getRequirement(request, requirementId);
	}

	/**
	 * Delete the requirement
	 */
	@RequestMapping(value = "/proj/tracker/deleterequirement.spr", method = RequestMethod.DELETE)
	@ResponseBody
	public String deleteRequirement(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer requirementId) 
					throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Removal goes through the manager with the current user and request-derived ActionData.
		// The response body is always empty.
		trackerItemManager.remove(user, requirementId, new ActionData(request));

		return "";
	}

	/**
	 * Return accessible trackers
	 */
	@RequestMapping(value = "/proj/gettrackers.spr", method = RequestMethod.GET)
	public View getTrackersByProject(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("proj_id") final Integer projectId) 
					throws JsonProcessingException, IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		// Lists only trackers where the user can add items, then passes them through
		// filterTrackersForCategory with false.
		final List<TrackerDto> trackers = trackerManager.filterTrackersForCategory(
				trackerManager.findTrackersWhereUserCanAddItems(user, projectId),
				false);

		// The JSON array is assembled by hand. Each tracker is serialized separately, and a comma
		// is added only while more trackers follow. Two trackers give "[{..},{..}]"; none gives
		// "[]".
		final StringBuilder jsonElementList = new StringBuilder();
		jsonElementList.append("[");
		for (final Iterator<TrackerDto> trackerIterator = trackers.iterator(); trackerIterator.hasNext();) {
			final TrackerDto tracker = trackerIterator.next();
			// A HashMap is used, so the order of trackerID and trackerName inside each object is
			// not fixed. Both values are strings, including the id.
			final Map<String, String> trackerIdentityNameMap = new HashMap<String, String>(2);
			trackerIdentityNameMap.put("trackerID", tracker.getId().toString());
			trackerIdentityNameMap.put("trackerName", tracker.getName());
			jsonElementList.append(jsonMapper.writeValueAsString(trackerIdentityNameMap));

			if (trackerIterator.hasNext()) {
				jsonElementList.append(",");
			}
		}
		jsonElementList.append("]");

		// Wraps the array as {"trackers":[...]}, the shape the client reads.
		final String json = "{\"trackers\":" + jsonElementList.toString() + "}";

		return new JsonView(json);
	}

	/**
	 * Create and assign the requirement-related issue
	 */
	@RequestMapping(value = "/proj/tracker/createRelatedIssue.spr", method = RequestMethod.POST)
	public View createRequirementRelatedIssue(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam final String summary,
			@RequestParam final String description,
			@RequestParam("relatedEntityTypeId") final Integer relatedEntityTypeId,
			@RequestParam("relatedEntityId") final Integer relatedEntityId,
			@RequestParam("uploadConversationId") final String uploadConversationId) throws Exception {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto issue = null;
		try {
			// Item creation and association run inside one manager transaction callback, so a
			// failure while linking happens within the same transaction as the create.
			issue = trackerItemManager.doInTransaction(new TransactionCallback<TrackerItemDto>() {
				@Override
				public TrackerItemDto doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {

					// This ActionData carries format "W" and the request. The association below
					// gets its own ActionData built from the request alone.
					final ActionData actionData = new ActionData(null, "W", request);
					final TrackerItemDto trackerItem = new TrackerItemDto();
					// Only the tracker id is set on the tracker. The summary becomes the item
					// name, and the description is stored in format "W".
					trackerItem.setTracker(new TrackerDto(trackerId, null));
					trackerItem.setName(summary);
					trackerItem.setDescription(description);
					trackerItem.setDescriptionFormat("W");
					trackerItem.setSubmitter(user);

					// Here the conversation id comes from the client, unlike the update endpoints,
					// which derive it from the item id.
					final UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId);
					if (uploads != null && !uploads.isEmpty()) {
						actionData.setUploads(uploads.getFilesMap());
					}
					// The item is created before the association is built, so the association
					// refers to a stored item.
					createTrackerItemWithDefaults(actionData, user, trackerItem);

					// A link is made only when both ids are present and the resolver finds the
					// entity. If the reference does not resolve, no link is made, but the issue is
					// still created.
					if (relatedEntityTypeId != null && relatedEntityId != null) {
						final ReferableDto related = entityReferenceResolver.resolve(user, relatedEntityTypeId, relatedEntityId);
						if (related != null) {
							final AssociationDto association = new AssociationDto(trackerItem, related);
							associationManager.create(user, association, new ActionData(request));
						}
					}

					return trackerItem;
				}
			});
		} catch (final Exception ex) {
			// The exception from the transaction is checked against five checked exception types,
			// in order, and anything else goes to reThrow.
			TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
			TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
			TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
			TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
			TransactionSupport.reThrow(ex);
		} finally {
			// In finally, so the conversation is removed on both success and failure. A retry
			// after a failure needs the files uploaded again.
			uploadStorage.removeConversation(user, uploadConversationId);
		}

		// issue is the item returned by the callback, rendered under the root name "issue".
		final String json = trackerItemToJson(request, "issue", issue);

		return new JsonView(json);
	}

	/**
	 * Get the requirement's comment
	 */
	@RequestMapping(value = "/proj/tracker/getRequirementComment.spr", method = RequestMethod.GET)
	public View getRequirementComment(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer requirementId,
			@RequestParam("comment_id") final Integer commentId)
					throws IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		String json = "";

		final TrackerItemDto requirement = trackerItemManager.findById(user, requirementId);
		if (requirement != null) {
			// The comment is found by id among the requirement's attachments. The result stays an
			// empty string when either the requirement or the comment is missing.
			final ArtifactDto comment = AddAttachmentController.getAttachment(requirement, commentId);
			if (comment != null) {
				final Map<String, Object> props = new HashMap<String, Object>();
				props.put("id", comment.getId());
				props.put("name", comment.getName());
				// A null description becomes "", so the client always receives a string field.
				props.put("description", comment.getDescription()!= null ? comment.getDescription() : "");
				json = "{\"comment\":"+ jsonMapper.writeValueAsString(props) + "}";
			}
		}

		return new JsonView(json);
	}

	/**
	 * Add the comment to the requirement
	 */
	@RequestMapping(value = "/proj/tracker/addCommentToRequirement.spr", method = RequestMethod.POST)
	public String addCommentToRequirement(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer requirementId,
			@ModelAttribute final TrackerItemDto requirement,
			final Model model)
					throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerItemDto oldRequirement = trackerItemManager.findById(user, requirementId);
		// trimToNull turns a comment made only of whitespace into null, which counts as no text
		// below.
		final String comment = StringUtils.trimToNull(requirement.getDescription());
		if (oldRequirement != null) {
			// With no uploads and no comment text, the list stays empty and addAttachments
			// receives nothing to add.
			List<ArtifactPlusContent> attachments = Collections.emptyList();

			final ArtifactDto attachment = new ArtifactDto();
			attachment.setDescription(comment);
			attachment.setDescriptionFormat("W");

			// The "uploadForRequirementComment-" prefix keeps comment uploads apart from the
			// requirement's own "uploadForRequirement-" conversation.
			final String uploadConversationId = "uploadForRequirementComment-" + requirementId;
			final UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId);
			if (uploads != null && !uploads.isEmpty()) {
				// One attachment is created per uploaded file, and each carries the same comment
				// text. The text is not stored as a separate extra entry.
				attachments = prepareUploadsAsAttachments(attachment, uploads.getFilesMap());
			} else if (comment != null) {
				// No attachment - just a comment
				attachments = Collections.singletonList(new ArtifactPlusContent(attachment, null));
			}

			// The requirement id goes to the manager, not oldRequirement, and the null argument is
			// passed as given.
			trackerItemManager.addAttachments(user, requirementId, attachments, null, new ActionData(request));
			uploadStorage.removeConversation(user, uploadConversationId);
		}

		// The list is rendered after the change whether or not the requirement was found.
		return renderRequirementsAttachments(request, requirementId, model, user);
	}

	private String renderRequirementsAttachments(final HttpServletRequest request,
			final Integer requirementId, final Model model, final UserDto user) {
		// The item is re-read after the change, so the rendered list includes attachments just
		// added, updated or removed.
		final TrackerItemDto newRequirement = trackerItemManager.findById(user, requirementId);

		// Wraps the current item as a revision with both other arguments null, because the
		// decorator builds attachment groups from a revision.
		final TrackerItemRevisionDto newRequirementRevision = new TrackerItemRevisionDto(newRequirement, null, null);

		final TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);

		model.addAttribute("item", newRequirement);

		// Each element of the list is a TrackerItemAttachmentGroup, the same grouping that the
		// update and delete handlers act on through getGroup.
		final List<TrackerItemAttachmentGroup> attList = decorator.getAttachments(false, newRequirementRevision);
		model.addAttribute("attachments", attList);

		// The JSP gets a boolean from the "issue_attachment_add" permission on the item's tracker,
		// deciding whether adding comments and attachments is offered.
		final boolean canAddCommentsAttachments = trackerManager.hasPermission(user, newRequirement.getTracker(), "issue_attachment_add");
		model.addAttribute("canAddCommentsAttachments", canAddCommentsAttachments);

		return "/bugs/tracker/docview/requirementAttachments.jsp";
	}

	/**
	 * Update the comment of a requirement
	 */
	@RequestMapping(value = "/proj/tracker/updateRequirementComment.spr", method = RequestMethod.POST)
	public String updateRequirementComment(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer requirementId,
			@RequestParam("comment_id") final Integer commentId,
			@ModelAttribute final TrackerItemDto requirement,
			final Model model) 
					throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerItemDto oldRequirement = trackerItemManager.findById(user, requirementId);
		final String comment = StringUtils.trimToNull(requirement.getDescription());

		if (oldRequirement != null) {
			final String uploadConversationId = "uploadForRequirementComment-" + requirementId;
			final UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId);

			// Get the attachment to update - if any
			final ArtifactDto commentToUpdate = AddAttachmentController.getAttachment(oldRequirement, commentId);
			// An unknown commentId changes nothing, but the upload conversation is still removed
			// below.
			if (commentToUpdate != null) {
				// Get all the artifact belong to update
				final List<ArtifactDto> toUpdate = AddAttachmentController.getGroup(oldRequirement, commentToUpdate);

				// The uploads are copied into a LinkedHashMap so that entries can be removed as
				// they are matched, without touching the conversation's own map, and upload order
				// is kept.
				final Map<String, File> files = new LinkedHashMap<String, File>(uploads != null && !uploads.isEmpty()
						? uploads.getFilesMap() : Collections.<String, File>emptyMap());

				final List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>();	
				for (ArtifactDto artifact : toUpdate) {
					// The artifact is cloned so the DTOs loaded with oldRequirement are not
					// modified. Only the copies are sent to the manager.
					artifact = artifact.clone();
					artifact.setDescription(comment);
					artifact.setDescriptionFormat("W");

					BinaryStreamDto blob = null;
					// An upload named like an existing artifact of the group replaces that
					// artifact's content. If the group holds a.png and b.txt and the uploads are
					// a.png and c.pdf, a.png gets new content, b.txt only gets the new text, and
					// c.pdf is left over.
					final File file = files.remove(artifact.getName());
					if (file != null) {
						blob = BinaryStreamDtoHelper.createFromFile(file, false, null);
						blob.setFileName(artifact.getName());
					}
					attachments.add(new ArtifactPlusContent(artifact, blob));
				}

				// Uploads with no matching name are left over and become new artifacts cloned from
				// the edited comment.
				if (files != null && files.size() > 0) {
					// Create new artifacts for the remaining uploads, ...
					final List<ArtifactPlusContent> uploadList = prepareUploadsAsAttachments(commentToUpdate, files);
					// ... but we copy the description, so it will look the same
					for (ArtifactPlusContent apc : uploadList) {
						apc.getArtifact().setDescription(comment);
						apc.getArtifact().setId(null);  // Do insert, not update
						attachments.add(apc);
					}
				}

				// A single call carries both the updates (artifacts with ids) and the inserts
				// (artifacts with null ids).
				trackerItemManager.addAttachments(user, requirementId, attachments, null, new ActionData(request));
			}

			// Removed only when the requirement exists, whether or not the comment was found.
			uploadStorage.removeConversation(user, uploadConversationId);
		}

		return renderRequirementsAttachments(request, requirementId, model, user);
	}

	/**
	 * Delete the comment of the requirement
	 */
	@RequestMapping(value = "/proj/tracker/deleteRequirementComment.spr", method = RequestMethod.POST)
	public String deleteRequirementComment(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer requirementId,
			@RequestParam("comment_id") final Integer commentId,
			final Model model) 
					throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerItemDto requirement = trackerItemManager.findById(user, requirementId);
		if (requirement != null) {
			// The lookup works the same way as in getRequirementComment.
			final ArtifactDto commentToDelete = AddAttachmentController.getAttachment(requirement, commentId);
			// The whole group that contains the comment is passed for removal, so its attached
			// files go with it.
			final List<?> attachmentIds = AddAttachmentController.getGroup(requirement, commentToDelete);

			trackerItemManager.removeAttachments(user, requirementId, attachmentIds, new ActionData(request));
		}

		return renderRequirementsAttachments(request, requirementId, model, user);
	}

	/**
	 * Create the tracker item, initialized with its default field values
	 */
	private TrackerItemDto createTrackerItemWithDefaults(final ActionData actionData, final UserDto user, final TrackerItemDto trackerItem) 
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		// The handler supplies the layouts. The field list from the chosen layout decides what
		// initialize fills in.
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		WorkflowTransitionDto transition = null;
		TrackerLayoutDto layout = null;
		// Exactly one available initial transition selects that transition and its layout. With
		// zero transitions, several, or a null list, the item's plain layout is used and the
		// transition stays null. For example, two transitions lead to getItemLayout.
		final List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(user, trackerItem);
		if (initialTransitions != null && initialTransitions.size() == 1) {
			transition = initialTransitions.get(0);
			layout = resolver.getTransitionLayout(trackerItem.getTracker().getId(), transition);
		}
		else {
			layout = resolver.getItemLayout(trackerItem);
		}
		// Default field values are filled before create, so the stored item already holds them.
		// The layout must be non-null here.
		trackerItemManager.initialize(user, trackerItem, layout.getFields(), transition, null);
		// create gives the DTO its id, which createRequirement reads afterwards.
		trackerItemManager.create(user, trackerItem, actionData);

		return trackerItem;
	}

	/**
	 * helper funcion to transform data into JSON
	 */
	private String trackerItemToJson(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			final String rootName,
			final TrackerItemDto trackerItem) 
					throws JsonProcessingException, IOException {

		// The description is rendered to HTML using its own format, and the JSON carries both the
		// raw text and the HTML.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final String descriptionHtml = wikiMarkupProcessor.transformToHtml(
				request, trackerItem.getDescription(), trackerItem.getDescriptionFormat(), false, false, trackerItem.getProject(), trackerItem, user);

		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("id", trackerItem.getId());
		props.put("name", trackerItem.getName());
		props.put("interwikiLink", trackerItem.getInterwikiLink());
		props.put("description", trackerItem.getDescription());
		props.put("descriptionHtml", descriptionHtml);
		// rootName names the wrapper object, for example "issue" gives {"issue":{...}}.
		// trackerItem must be non-null.
		final String json = "{\"" + rootName + "\":"+ jsonMapper.writeValueAsString(props) + "}";

		return json;
	}

	@RequestMapping(value = "/proj/tracker/clearsuspectedlink.spr", method = RequestMethod.DELETE)
	@ResponseBody
	public String clearSuspectedLink(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer sourceTrackerItemId,
			@RequestParam("target_task_id") final Integer targetTrackerItemId,
			final Model model)  {

		logger.info("Clearing suspected link from #" + sourceTrackerItemId + " to #" + targetTrackerItemId);

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Loads the associations of the source item under type id 9 that are of type DEPENDS and
		// carry the Suspected flag. The null and false arguments are passed as given.
		final List<AssociationDto<?, ?>> associations = associationDao.findByItem(user, 
				sourceTrackerItemId, 9, 
				Collections.singleton(AssociationTypeDto.DEPENDS), 
				Collections.singleton(AssociationDto.Flag.Suspected),
				null,
				false);

		if (!CollectionUtils.isEmpty(associations)) {
			for (AssociationDto<?, ?> association : associations) {
				// Only associations whose target has type id 9 and the requested id are changed.
				// Other suspected links of the source stay flagged.
				if (association.getTo().getTypeId().equals(9) && association.getTo().getId().equals(targetTrackerItemId)) {
					// Clears only the Suspected bit and keeps any other flags in the value.
					association.setFlags(AssociationDto.Flag.Suspected.clear(association.getFlags()));

					// Each match is written directly through the DAO, one update per association.
					associationDao.update(association);
				}
			}
		}

		// The response is always an empty body, even when nothing matched.
		return "";
	}

	/**
	 * Shows the baselines for a tracker
	 */
	@RequestMapping(value = "/proj/tracker/baselines.spr", method = RequestMethod.GET)
	public String showBaselines(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam(value = "tracker_id") final Integer trackerId,
			final Model model) {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		final List<ArtifactRevision<WikiPageDto>> baselines = new ArrayList<ArtifactRevision<WikiPageDto>>();

		// First add the "head" pseudo baseline
		{
			// A nameless "head" entry is always first, labeled from the message resource, so the
			// list is never empty, even for an unknown tracker.
			final ArtifactRevision<WikiPageDto> headBaseline = new ArtifactRevision<WikiPageDto>();
			headBaseline.setName(resolver.getMessage("document.baselines.head.label"));

			baselines.add(headBaseline);
		}

		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker != null) {
			// The tracker's wiki page is looked up by the tracker id as text, so tracker 1234 uses
			// the page named "1234" in its project.
			final WikiPageDto trackerPage = wikiPageManager.findTrackerPageByName(user, tracker.getProject().getId(), tracker.getId().toString());
			if (trackerPage != null) {
				// Real baselines are appended after the head entry, in the order the DAO returns
				// them. A null result adds nothing.
				final List<ArtifactRevision<WikiPageDto>> realBaselines = artifactDao.findArtifactBaselines(user, trackerPage);
				if (realBaselines != null) {
					baselines.addAll(realBaselines);
				}
			}
		}

		// tracker may be null here when findById found nothing.
		model.addAttribute("tracker", tracker);
		model.addAttribute("baselines", baselines);

		return "/bugs/tracker/trackerBaselines.jsp";
	}

	@RequestMapping(value = "/bugs/viewTrackerItemRevisionDiff.spr", method = RequestMethod.GET)
	public String viewTrackerItemRevisionDiff(
			@SuppressWarnings("rawtypes") final HttpServletRequest request,
			@RequestParam("task_id") final Integer taskId,
			@RequestParam("revision1") final Integer revision1,
			@RequestParam("revision2") final Integer revision2,
			final Model model) {

		// The raw parameters are always put into the model, even when the item cannot be loaded.
		model.addAttribute("taskId", taskId);
		model.addAttribute("revision1", revision1);
		model.addAttribute("revision2", revision2);

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The revisions are read only when findById returns the item for this user. Otherwise both
		// revisions are null.
		final TrackerItemDto trackerItem = trackerItemManager.findById(user, taskId);

		// Revisions are read from the item DAO by item id and revision number, and each may be
		// null.
		final TrackerItemRevisionDto tiRevision1 = trackerItem != null ? trackerItemManager.getTrackerItemDao().findRevision(taskId, revision1) : null;
		model.addAttribute("tiRevision1", tiRevision1);

		final TrackerItemRevisionDto tiRevision2 = trackerItem != null ? trackerItemManager.getTrackerItemDao().findRevision(taskId, revision2) : null;
		model.addAttribute("tiRevision2", tiRevision2);

		return "/bugs/trackerItemRevisionDiff.jsp";
	}

	/**
	 * Creates one new attachment per uploaded file, each a copy of the parent artifact
	 */
	protected List<ArtifactPlusContent> prepareUploadsAsAttachments(final ArtifactDto parent, final Map<String, File> files) throws IOException {
		// Creates one entry per map entry, in the map's iteration order.
		final List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>(files.size());
		for (Map.Entry<String, File> file : files.entrySet()) {
			// The stored file name is the map key, the name under which the file was uploaded, not
			// the temporary File's name.
			final BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(file.getValue(), false, null);
			blob.setFileName(file.getKey());
			// Each copy of the parent gets a null id, so it is inserted rather than updated, and
			// is named after the upload.
			ArtifactDto artifact = parent.clone();
			artifact.setId(null);
			artifact.setName(file.getKey());
			attachments.add(new ArtifactPlusContent(artifact, blob));
		}
		return attachments;
	}
}

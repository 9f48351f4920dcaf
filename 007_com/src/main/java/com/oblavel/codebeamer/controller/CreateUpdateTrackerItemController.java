/*
 * Serves the document view's ajax and page requests for tracker items: reading one item as JSON,
 * creating items one at a time, through form validation or in batches, updating, renaming and
 * deleting them, and handling their comments, baselines and revision diffs. The create and update
 * paths get the current user from the request and hand saving to the tracker item manager. They
 * take pending files from upload storage by conversation id and answer with JSON built by
 * trackerItemAsMap. The ajax and batch variants wrap the plain handlers and turn exceptions or
 * validation messages into JSON. The comment handlers re-render the item's attachments JSP
 * fragment after each change.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.bugs.TimeRecordingController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilterForm;
import com.oblavel.codebeamer.servlet.bugs.docview.EditIssueCommand;
import com.oblavel.codebeamer.text.html.ConversionContext;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

/**
 * Controller for document view ajax calls
 */
@Controller
public class CreateUpdateTrackerItemController extends TreeControllerSupport {
	/**
	 * Placeholder written by setDescriptionIfEmpty when the layout marks the description as
	 * required and gives no default, so the item gets non-blank text for that field.
	 */
	private static final String DEFAULT_EMPTY_DESCRIPTION_PARAGRAPH = "--";

	/**
	 * Used only for the warning about an unparsable formParameters value and the info line when a
	 * suspected link is cleared.
	 */
	private static final Logger logger = Logger.getLogger(CreateUpdateTrackerItemController.class);

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private AssociationManager associationManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private UploadStorage uploadStorage;

	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	@Autowired
	private EntityReferenceResolver entityReferenceResolver;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private CardboardSupport cardboardSupport;

	@Autowired
	private BaselineRenderer baselineRenderer;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private DocumentViewSupport documentViewSupport;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;

	@Autowired
	private LocalizedTextRetriever localizedTextRetriever;

	@Autowired
	private DtoFieldRenderers dtoFieldRenderers;

	/**
	 * Shared mapper for most responses; the error paths in createRequirementAjax and
	 * createRequirementAjaxWithValidation create their own ObjectMapper instead.
	 */
	private final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * If the user's lookup finds the item, returns it under the "requirement" key after masking
	 * fields the user may not read; otherwise returns an empty JsonView body. updateRequirement
	 * also calls it with showEmptyName true to send back the saved state.
	 */
	@RequestMapping(value = "/proj/tracker/getrequirement.spr", method = RequestMethod.GET)
	public View getRequirement(final HttpServletRequest request, @RequestParam("task_id") final Integer requirementId, @RequestParam(value = "showEmptyName", required = false) final boolean showEmptyName) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto requirement = trackerItemManager.findById(user, requirementId);
		if (requirement != null) {
			// All masking is done on the clone, so the placeholder name or the cleared description
			// never reaches the instance that findById returned.
			TrackerItemDto cloned = requirement.clone();

			// 3: summary field, 80: description field
			final boolean nameReadable = isFieldReadable(user, cloned, 3);
			final boolean descriptionReadable = isFieldReadable(user, cloned, 80);

			// The readability check takes priority: an unreadable summary always gets the
			// localized placeholder, even if the stored name is null.
			if (!nameReadable) {
				SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
				String notReadableMessage = simpleMessageResolver.getMessage("tracker.view.layout.document.summary.not.readable", "[Summary not readable]");
				cloned.setName(notReadableMessage);
			} else if (requirement.getName() == null && !showEmptyName) {
				String descritpion = requirement.getDescription();
				String name = StringUtils.abbreviate(descritpion, 25);
				cloned.setName(name);
			}

			// With the description nulled, trackerItemAsMap sends an empty string as the
			// description for this item.
			if (!descriptionReadable) {
				cloned.setDescription(null);
			}

			// add to the navigation history
			NavigationHistoryDto history = new NavigationHistoryDto(user, new Date(), cloned.getProject().getId(),
					EntityCache.TRACKER_ITEM_TYPE, cloned.getId(), cloned.getVersion());

			// A history entry is stored on every successful read, including the re-read that ends
			// updateRequirement.
			navigationHistoryDao.create(history);

			String json = trackerItemToJson(request, "requirement", cloned);
			return new JsonView(json);
		}
		// the requirement was not found
		return new JsonView("");
	}

	/**
	 * Asks the per-user field handler whether the given field id may be read on this item;
	 * getRequirement uses it for its summary and description checks.
	 */
	private boolean isFieldReadable(UserDto user, TrackerItemDto item, int fieldId) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		return fieldHandler.isFieldReadable(item, fieldId);
	}

	/**
	 * Returns the localized rejection text as a plain body when XSSPreventionTools flags the name.
	 * Otherwise it links the tracker and parent, places the item, forces wiki format, fills a
	 * required empty description, adds uploads and creates the item. The JSON it sends carries the
	 * item, the id before it in the tracker outline, the later paragraphs that follow it, and
	 * whether it passes the current document view filters. The creation steps are skipped when the
	 * tracker is not found.
	 */
	@RequestMapping(value = "/proj/tracker/createtrackeritem.spr", method = RequestMethod.POST)
	public View createTrackerItem(
			HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("parent.id") Integer parentId,
			@RequestParam("reference.id") Integer referenceId,
			@RequestParam("position") String position,
			@RequestParam("type") String type,
			@RequestParam(value = "uploadConversationId", required = false) String uploadConversationId,
			@ModelAttribute TrackerItemDto requirement,
			@ModelAttribute DocumentViewFilterForm filterForm
				) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, IOException {

		if (!XSSPreventionTools.isXSSInjectionAttempt(requirement.getName())) {

			final UserDto user = ControllerUtils.getCurrentUser(request);
			TrackerDto tracker = trackerManager.findById(user, trackerId);
			if (tracker != null) {
				requirement.setTracker(tracker);

				// Only the parent id is carried; no lookup of the parent happens here.
				final TrackerItemDto parentItem = new TrackerItemDto(parentId);
				requirement.setParent(parentItem);

				// Only the exact values "before" and "after" place the item next to referenceId
				// through moveIssueToPosition from the superclass; any other value leaves
				// placement to the manager's create call.
				if (position.equals("before") || position.equals("after")) {
					moveIssueToPosition(user, tracker, requirement, position, referenceId);
				}

				// set the description format to wiki
				requirement.setDescriptionFormat("W");

				// Has to come after setTracker, because setDescriptionIfEmpty reads the tracker id
				// to choose the layout.
				setDescriptionIfEmpty(user, requirement);

				// type can be folder or requirement
				final boolean isFolder = type.equals("folder");

				ActionData actionData = new ActionData(request);

				// Files are attached only when a conversation id is sent and that conversation
				// holds files.
				if (uploadConversationId != null) {
					UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId, request);
					if (uploads != null && !uploads.isEmpty()) {
						actionData.setUploads(uploads.getFilesMap());
					}
				}

				// The outline lookups below match entries by requirement.getId(), so they find the
				// new item only if it has an id by this point.
				trackerItemManager.createTrackerItemWithDefaults(user, requirement, isFolder, actionData);
			}

			Map<String, Object> props = trackerItemAsMap(request, requirement);
			Map<String, Object> result = new HashMap<>();

			// precedingId is sent as -1 when the item is first in the outline or not in it;
			// changedParagraphs is built by findChangedParagraphIds from the same outline.
			TreeMap<ReleaseId, Integer> outline = getTrackerOutline(requirement);
			Integer precedingId = findPrecedingRequirement(requirement, outline);
			Map<Integer, String> changedParagraphIds = findChangedParagraphIds(requirement, outline);

			result.put("requirement", props);
			result.put("precedingId", precedingId == null ? -1 : precedingId);
			result.put("changedParagraphs", changedParagraphIds);

			/*
			 * Try to hide the requirement if it does not match with the current filter
			 */
			final List<DocumentViewFilter> filters = documentViewSupport.getFilters(request, filterForm);
			// The filters are combined with AND: the first one that rejects the item ends the loop
			// with false, and an empty filter list gives true.
			boolean matchesFilters = true;
			for (DocumentViewFilter filter : filters) {
				if (!filter.matches(requirement)) {
					matchesFilters = false;
					break;
				}
			}
			result.put("matchesFilters", Boolean.valueOf(matchesFilters));

			String json = jsonMapper.writeValueAsString(result);
			return new JsonView(json);
		}

		// The same localized key and fallback text as in updateRequirement and renameTrackerItem,
		// sent as a plain body rather than a JSON object.
		return new JsonView(localizedTextRetriever.getText(request.getLocale(), "tracker.view.layout.document.tree.create.error", "This name is not allowed, please change it before saving."));
	}

	/**
	 * Acts only when the issue is non-null and its description is null or whitespace, and needs
	 * issue.getTracker() to be set. It reads the description field from the tracker's
	 * initial-status layout, or from the basic layout when CardboardSupport returns none, and
	 * writes the placeholder only when that field is required and has no default value.
	 */
	private void setDescriptionIfEmpty(final UserDto user, final TrackerItemDto issue) {
		if (issue != null && StringUtils.trimToNull(issue.getDescription()) == null) {
			final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			final Integer tracekrIdToCheck = issue.getTracker().getId();

			TrackerLayoutDto layout = cardboardSupport.getInitialStatusLayout(tracekrIdToCheck, fieldHandler);
			if (layout == null) {
				// no initial status layout, fall back to the basic layout
				layout = fieldHandler.getBasicLayout(tracekrIdToCheck);
			}

			// 80: description field
			final TrackerLayoutLabelDto descriptionField = layout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
			if (descriptionField != null) {
				// A null required flag counts as not required, so such a field never gets the
				// placeholder.
				boolean required = descriptionField.getRequired() == null ? false : descriptionField.getRequired();
				if (required && descriptionField.getDefaultValue() == null) {
					issue.setDescription(DEFAULT_EMPTY_DESCRIPTION_PARAGRAPH);
				}
			}
		}
	}

	/**
	 * Walks the outline in paragraph order. Once the requirement's own entry is seen, each later
	 * entry goes into the map with its release string, until an entry with fewer numbers than the
	 * requirement's ends the walk. If the item's ReleaseId has 2 numbers, later entries with 2 or
	 * more are collected and the first with only 1 stops the walk. The item's own entry is never
	 * included, and the map is empty when the item is not in the outline.
	 */
	private Map<Integer, String> findChangedParagraphIds(final TrackerItemDto requirement, final TreeMap<ReleaseId, Integer> outline) {
		Map<Integer, String> changedParagraphIds = new HashMap<>();

		ReleaseId issueReleaseId = null;
		for (Map.Entry<ReleaseId, Integer> entry : outline.entrySet()) {
			if (entry.getValue().equals(requirement.getId())) {
				issueReleaseId = entry.getKey();
			} else if (issueReleaseId != null) {
				final ReleaseId releaseId = entry.getKey();
				// Entries at the same depth or deeper are kept; only a shallower entry ends the
				// run.
				if (releaseId.getNumbers().size() < issueReleaseId.getNumbers().size()) {
					break;
				}

				changedParagraphIds.put(entry.getValue(), releaseId.getRelease());
			}
		}

		return changedParagraphIds;
	}

	/**
	 * Returns the id of the outline entry just before the requirement's, or null when the
	 * requirement is first or not in the outline; createTrackerItem sends null as -1.
	 */
	private Integer findPrecedingRequirement(final TrackerItemDto requirement, final TreeMap<ReleaseId, Integer> outline) {
		// find the preceding entry in the outline
		final Integer id = requirement.getId();
		Integer previousId = null;

		List<Map.Entry<ReleaseId, Integer>> entries = new ArrayList<>(outline.entrySet());

		for (Map.Entry<ReleaseId, Integer> entry : entries) {
			if (entry.getValue().equals(id)) {
				return previousId;
			}

			previousId = entry.getValue();
		}

		return null;
	}

	/**
	 * Inverts the DAO's item-id to ReleaseId map into a TreeMap keyed by ReleaseId, so iteration
	 * follows ReleaseId ordering. If two items had equal ReleaseIds, the later put would keep only
	 * one of the ids.
	 */
	private TreeMap<ReleaseId, Integer> getTrackerOutline(final TrackerItemDto requirement) {
		final Map<Integer, ReleaseId> paragraphs = trackerItemDao.getTrackerItemParagraphs(requirement.getTracker().getId());

		TreeMap<ReleaseId, Integer> outline = new TreeMap<>();

		for (Map.Entry<Integer, ReleaseId> entry : paragraphs.entrySet()) {
			outline.put(entry.getValue(), entry.getKey());
		}

		return outline;
	}

	/**
	 * Applies the posted name, description and version to a clone of the stored item and saves
	 * only when something is marked dirty. It then removes the item's upload conversation,
	 * releases a lock held by this user, and answers by re-reading through getRequirement with
	 * showEmptyName true. A flagged name returns the localized rejection text at once. A save
	 * failure answers 500 with the exception message and skips the cleanup and unlock steps.
	 */
	@RequestMapping(value = "/proj/tracker/updaterequirement.spr", method = RequestMethod.POST)
	public View updateRequirement(final HttpServletRequest request, final HttpServletResponse response, @RequestParam(value = "task_id") final Integer requirementId, @ModelAttribute TrackerItemDto requirement) throws IllegalArgumentException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		if (XSSPreventionTools.isXSSInjectionAttempt(requirement.getName())) {
			return new JsonView(localizedTextRetriever.getText(request.getLocale(), "tracker.view.layout.document.tree.create.error", "This name is not allowed, please change it before saving."));
		}

		View view = null;
		// The clone keeps all edits off the instance returned by findById until update is called.
		TrackerItemDto oldRequirement = trackerItemManager.findById(user, requirementId);
		if (oldRequirement != null) {
			oldRequirement = oldRequirement.clone();

			boolean dirty = false;
			
			// A blank posted name clears the stored name without setting dirty on its own; it gets
			// saved only when a later step marks the item dirty.
			if (StringUtils.isNotBlank(requirement.getName())) {

				final String name = requirement.getName().trim();
				// dirty starts false, so at this point it reflects only the name comparison; the
				// trimmed name is compared, so surrounding spaces alone do not count as a change.
				dirty |= !StringUtils.equals(oldRequirement.getName(), name);
				if(dirty) {
					oldRequirement.setName(name);
				}

			} else {
				oldRequirement.setName(null);
			}

			// the description is expected to be in wiki format already
			String newDescription = WikiHookUtils.fixLineEndings(requirement.getDescription());
			// Both descriptions go through WikiHookUtils.fixLineEndings, so the comparison is made
			// on the fixed forms of both texts.
			if (StringUtils.isNotBlank(newDescription)) {

				String oldDescription = WikiHookUtils.fixLineEndings(oldRequirement.getDescription());

				dirty |= !StringUtils.equals(oldDescription, newDescription);

				// dirty may already be true from the name, in which case the fixed description is
				// written back even when it equals the stored one.
				if (dirty) {
					oldRequirement.setDescription(newDescription);
				}

			} else {
				// clear the description, then fill in the default if the field is required
				oldRequirement.setDescription("");
				setDescriptionIfEmpty(user, oldRequirement);

				// Clearing counts as a change even when the stored description was already empty,
				// so this branch always leads to an update call.
				dirty = true;
			}
			/**
			 * Do not remove description on change the name / drag & drop
			 **/
			if (StringUtils.isNotBlank(requirement.getDescription())) {
				// A non-blank posted description is then written back as sent, replacing the fixed
				// form set above, and always marks the item dirty, so any request that carries a
				// description ends in an update.
				String description = requirement.getDescription();
				oldRequirement.setDescription(description);
				dirty = true;
			}

			// Only a non-null posted version replaces the stored one; otherwise the clone keeps
			// the version read by findById.
			if (requirement.getVersion() != null) {
				oldRequirement.setVersion(requirement.getVersion());
			}

			/**
			 * Enable drag 'n' drop on tracker document view.
			 */
			String rewrittenDescription = DataUriConverter.mutate(request, oldRequirement.getDescription(), oldRequirement.getDescriptionFormat());

			// DataUriConverter.mutate receives the current description and its format; a non-null
			// result that differs replaces the description and forces a save.
			if (rewrittenDescription != null && !rewrittenDescription.equals(oldRequirement.getDescription())) {
				oldRequirement.setDescription(rewrittenDescription);
				dirty = true;
			}

			ActionData actionData = new ActionData(request);
			// The conversation id is derived from the item id, for example
			// "uploadForRequirement-42" for item 42, so uploads for this edit must be stored under
			// that id.
			String conversationId = "uploadForRequirement-" + requirementId;
			UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, conversationId, request);
			// Pending files alone are enough to make the item dirty and trigger a save.
			if (uploads != null && !uploads.getFileNames().isEmpty()) {
				dirty = true;
				actionData.setUploads(uploads.getFilesMap());
			}

			if (dirty) {
				try {
					// Any exception from update, checked or not, becomes a 500 response whose body
					// is the message; the early return means removeConversation and unlock do not
					// run, and the files stay in upload storage.
					trackerItemManager.update(user, oldRequirement, actionData);
				} catch (Exception ex) {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return new JsonView(ex.getMessage());
				}
			}

			// Runs whether or not a save happened, once update has not failed.
			uploadStorage.removeConversation(user, conversationId);

			// The lock is released only when this user holds it; a lock held by another user, or
			// no lock at all, is left alone.
			if (user.equals(trackerItemManager.getLocker(user, oldRequirement.getId()))) {
				trackerItemManager.unlock(user, oldRequirement.getId());
			}
		}

		// Runs even when the item was not found, which gives an empty body; when it is found, it
		// also records a navigation history entry.
		view = getRequirement(request, requirementId, true);

		return view;
	}

	/**
	 * Exposes updateRequirement under the /ajax path with the same parameters and behaviour.
	 */
	@RequestMapping(value = "/ajax/proj/tracker/updaterequirement.spr", method = RequestMethod.POST)
	public View updateRequirementAjax(final HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "task_id") final Integer requirementId, @ModelAttribute TrackerItemDto requirement) throws IllegalArgumentException, IOException {
		return updateRequirement(request, response, requirementId, requirement);
	}

	/**
	 * Sets the branch flag, turns an optional descriptionHtml parameter into wiki markup when it
	 * has non-whitespace content, and delegates to createTrackerItem. Any exception from that call
	 * is answered as JSON with success "false" and errorMessage; a successful answer has no
	 * success key.
	 */
	@RequestMapping(value = "/ajax/proj/tracker/createtrackeritem.spr", method = RequestMethod.POST)
	public View createRequirementAjax(
			HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("parent.id") Integer parentId,
			@RequestParam("reference.id") Integer referenceId,
			@RequestParam("position") String position,
			@RequestParam("type") String type,
			@RequestParam(value = "uploadConversationId", required = false) String uploadConversationId,
			@ModelAttribute TrackerItemDto requirement,
			@ModelAttribute DocumentViewFilterForm filterForm,
			@RequestParam(value = "branchItem", required = false) boolean branchItem
				)  throws IllegalArgumentException, IOException {
		// A missing branchItem parameter arrives as false, because Spring binds an absent
		// primitive boolean to false.
		requirement.setBranchItem(branchItem);
		final String descriptionHtml = request.getParameter("descriptionHtml");
		if (StringUtils.trimToNull(descriptionHtml) != null) {

			UserDto user = ControllerUtils.getCurrentUser(request);

			// The converted wiki text replaces any description already bound from the request; the
			// converter's context gets the request, the user and the item.
			String wiki = new HtmlToWikiConverter().convertHtmlToWiki(descriptionHtml, new ConversionContext(request, user, requirement));

			requirement.setDescription(wiki);
		}

		View result = null;
		try {
			result = createTrackerItem(request, trackerId, parentId, referenceId, position, type, uploadConversationId, requirement, filterForm);
		} catch (Exception e) {
			// A null exception message is written as JSON null under errorMessage.
			Map<String, String> resultMap = Maps.newHashMap();
			resultMap.put("success", String.valueOf(false));
			resultMap.put("errorMessage", e.getMessage());
			result = new JsonView(new ObjectMapper().writeValueAsString(resultMap));
		}

		return result;
	}

	/**
	 * Binds the request onto a new EditIssueCommand, validates it, and passes the bound tracker
	 * item on to createRequirementAjax. The id is -1 while the form is reset, bound and validated,
	 * and is set back to null before creation, so createTrackerItem receives an item without an
	 * id. Validation errors arrive as IllegalArgumentException and are returned as a JSON
	 * "messages" array.
	 */
	private View createRequirementAjaxWithValidation(
			HttpServletRequest request,
			Integer trackerId,
			Integer parentId,
			Integer referenceId,
			String position,
			String type,
			String uploadConversationId,
			Integer ordinal,
			DocumentViewFilterForm filterForm,
			boolean branchItem
		)  throws IllegalArgumentException, IOException {

		try {
			EditIssueCommand form = new EditIssueCommand();

			// The form has to be reset before the binder is built and initialised, and initBinder
			// has to run before bind so its setup applies to this binding.
			form.reset(null, request, true);

			ExtendedServletRequestDataBinder binder = new ExtendedServletRequestDataBinder(form);
			form.initBinder(binder, new ServletWebRequest(request));
			// Both the item id and task_id are set to -1 before binding.
			form.getTrackerItem().setId(-1);
			form.setTask_id("-1");
			binder.bind(request);

			final BindingResult result = binder.getBindingResult();
			// The bound target is read back from the binding result and cast to the form type.
			form = (EditIssueCommand) result.getTarget();
			form.validate(null, request);
			form.getTrackerItem().setId(null);
			// A non-null ordinal from the batch parameters overrides any ordinal that was bound
			// from the request.
			if (ordinal != null) {
				form.getTrackerItem().setOrdinal(ordinal);
			}

			View view = createRequirementAjax(
					request,
					trackerId,
					parentId,
					referenceId,
					position,
					type,
					uploadConversationId,
					form.getTrackerItem(),
					filterForm,
					branchItem
					);
			return view;
		} catch (final IllegalArgumentException ex) {
			// The message is split on "<br/>", so "A<br/>B" is sent as {"messages":["A","B"]}.
			// Exceptions from createTrackerItem never get here, because createRequirementAjax
			// already turns them into JSON.
			final String[] messages = ex.getMessage().split("<br/>");
			final Map<String, Object> result = Collections.singletonMap("messages", (Object) messages);

			final JsonView view = new JsonView();
			view.setJson(new ObjectMapper().writeValueAsString(result));
			return view;
		}
	}

	/**
	 * Creates multiple issues by using the create Issue UI form.
	 */
	@RequestMapping(value = "/ajax/proj/tracker/createMultipleTrackeritemsEditableView.spr", method = RequestMethod.POST)
	public View createMultipleRequirementsAjaxWithValidation(
			HttpServletRequest request,
			final @RequestParam("tracker_id") Integer trackerId,
			final @ModelAttribute DocumentViewFilterForm filterForm,
			final @RequestParam(value = "branchItem", required = false) boolean branchItem)  throws IllegalArgumentException, IOException {

		// The formParameters value is JSON that maps a row key to that row's form fields. If it is
		// missing or cannot be parsed, the map stays empty and the response is "{}". Each row is
		// created through createRequirementAjaxWithValidation, and its answer is placed in the
		// result object under the row's key.
		Map<String, Map<String, String>> formParameters = new HashMap<> ();
		if (request.getParameter("formParameters") != null) {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<Map<String, Map<String, String>>> valueType = new TypeReference<Map<String, Map<String, String>>>() {};

			try {
				formParameters = mapper.readValue(request.getParameter("formParameters"), valueType);
			} catch (Exception e) {
				logger.warn("Couldn't parse browser settings", e);
			}
		}

		String resultJson = "{";
		List<String> jsonParts = new ArrayList<> ();

		// Jackson builds a parsed Map as a LinkedHashMap by default, so rows are processed in the
		// order they appear in the posted JSON.
		for (Map.Entry<String, Map<String, String>> entry : formParameters.entrySet()) {
			final Map<String, String> params = entry.getValue();

			// The wrapper, built from the real request and this row's fields, is what the binding
			// and the getParameter calls further down receive as the request.
			final TimeRecordingController.HttpServletRequestMapper requestMapper = new TimeRecordingController.HttpServletRequestMapper(request, params);

			View view = createRequirementAjaxWithValidation(
					requestMapper,
					trackerId,
					Common.tryToCreateInteger(params.get("parent.id")),
					Common.tryToCreateInteger(params.get("reference.id")),
					params.get("position"),
					params.get("type"),
					params.get("uploadConversationId"),
					Common.tryToCreateInteger(params.get("ordinal")),
					filterForm,
					branchItem
					);

			// Every path through createRequirementAjaxWithValidation, createRequirementAjax and
			// createTrackerItem returns a JsonView, so the cast holds.
			String json = ((JsonView)view).getJson();
			try {
				// The parse only probes the body: the localized rejection text from
				// createTrackerItem is plain text, fails to parse, and is re-encoded as a JSON
				// string.
				jsonMapper.readTree(json);
			} catch (IOException e) {
				json = jsonMapper.writeValueAsString(json);
			}
			// The key is JSON-encoded. A value that is already JSON is inserted as-is, plain text is
			// encoded as a JSON string, for example {"row1":{...},"row2":{...}}.
			jsonParts.add(jsonMapper.writeValueAsString(entry.getKey()) + ":" + json);
		}

		// The outer object is built by joining strings, so each part must already be valid JSON,
		// which the encoding above ensures.
		resultJson += StringUtils.join(jsonParts, ",");
		resultJson += "}";

		return new JsonView(resultJson);
	}

	/**
	 * Passes all ids to the manager in a single remove call and answers with an empty body;
	 * declared exceptions go on to Spring's handling.
	 */
	@RequestMapping(value = "/proj/tracker/deleterequirement.spr", method = RequestMethod.DELETE)
	@ResponseBody
	public String deleteRequirement(final HttpServletRequest request, @RequestParam("taskIds") List<Integer> requirementIds)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		trackerItemManager.remove(user, requirementIds, new ActionData(request));

		return "";
	}

	/**
	 * Returns the localized rejection text for a flagged name. Otherwise it stores the name as
	 * sent, without trimming, and updates the item. An access error sends 403 with its message, an
	 * IllegalArgumentException returns its message with normal status, and other exceptions
	 * propagate. The body is empty on success or when the item is not found.
	 */
	@RequestMapping(value = "/proj/tracker/renametrackeritem.spr", method = RequestMethod.POST)
	@ResponseBody
	public String renameTrackerItem(
			HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam("issue_id") Integer issueId,
			@RequestParam("name") String name) throws IllegalArgumentException, ChangeVetoedException, TimeoutException, IOException {

		if (XSSPreventionTools.isXSSInjectionAttempt(name)) {
			return localizedTextRetriever.getText(request.getLocale(), "tracker.view.layout.document.tree.create.error", "This name is not allowed, please change it before saving.");
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto requirement = trackerItemManager.findById(user, issueId);
		if (requirement != null) {

			// Only ReadOnlyDto instances are cloned before setName; other instances from findById
			// are changed directly.
			if (requirement instanceof ReadOnlyDto) {
				requirement = requirement.clone();
			}

			requirement.setName(name);

			try {
				trackerItemManager.update(user, requirement, new ActionData(request));
			} catch (AccessRightsException ex) {
				// sendError already sets the 403 status and message; the returned string repeats
				// the same text.
				response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getLocalizedMessage());
				return ex.getLocalizedMessage();
			} catch (IllegalArgumentException ex) {
				return ex.getLocalizedMessage();
			}
		}

		return "";
	}

	/**
	 * Builds a JSON array of objects with "id" as a string and "name"; Guava's ImmutableMap
	 * rejects null values, so an item with a null name makes build throw NullPointerException.
	 */
	private String identifiablesToJson(final List<? extends NamedDto> items) throws JsonProcessingException {
		List<Map<String, String>> json = new ArrayList<>();
		for (NamedDto item : items) {
			json.add(ImmutableMap.<String, String>builder().put("id", String.valueOf(item.getId())).put("name", item.getName()).build());
		}

		return jsonMapper.writeValueAsString(json);
	}

	/**
	 * Returns {"trackers": [...], "projects": [...]}, where the trackers are those of kind Tracker
	 * in the chosen project that the user can add items to, and the projects are all those
	 * findProjects returns for the user.
	 */
	@RequestMapping(value = "/proj/getTrackers.spr", method = RequestMethod.GET)
	public View getTrackersByProject(HttpServletRequest request, @RequestParam(value = "proj_id", required = false) Integer projectId) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ProjectDto> projects = projectManager.findProjects(user, null);
		// Without proj_id the first project in the list is used; with no projects either, the
		// tracker list stays empty.
		if (projectId == null && !projects.isEmpty()) {
			projectId = projects.get(0).getId();
		}

		List<TrackerDto> trackers = Collections.emptyList();
		if (projectId != null) {
			trackers = trackerManager.findTrackersWhereUserCanAddItems(user, projectId, EnumSet.of(TrackerTypeDto.Kind.Tracker), Boolean.TRUE);
		}

		String json = "{\"trackers\": " + identifiablesToJson(trackers) + ",\n" + "\"projects\": " + identifiablesToJson(projects) + "}";
		return new JsonView(json);
	}

	/**
	 * Creates a new issue and associates it with the related entity.
	 */
	@RequestMapping(value = "/proj/tracker/createRelatedIssue.spr", method = RequestMethod.POST)
	public View createRequirementRelatedIssue(
			final HttpServletRequest request,
			final @RequestParam("tracker_id") Integer trackerId,
			final @RequestParam String summary,
			final @RequestParam String description,
			final @RequestParam("relatedEntityTypeId") Integer relatedEntityTypeId,
			final @RequestParam("relatedEntityId") Integer relatedEntityId,
			final @RequestParam("uploadConversationId") String uploadConversationId
			) throws Exception {

		// Creating the issue and the optional association both run inside one
		// trackerItemManager.doInTransaction callback. Failures go through TransactionSupport
		// before leaving the method. The finally block removes the upload conversation whether
		// creation succeeded or not. The created issue is returned under the "issue" key.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto issue = null;
		try {
			issue = trackerItemManager.doInTransaction(new TransactionCallback<TrackerItemDto>() {
				@Override
				public TrackerItemDto doInTransaction(final TransactionStatus transaction) throws Exception {
					final ActionData actionData = new ActionData(null, "W", request);
					final TrackerItemDto trackerItem = new TrackerItemDto();

					// The tracker is given by id only, with a null second constructor argument.
					trackerItem.setTracker(new TrackerDto(trackerId, null));
					trackerItem.setName(summary);
					trackerItem.setDescription(description);
					trackerItem.setDescriptionFormat("W");
					trackerItem.setSubmitter(user);

					UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId, request);
					if (uploads != null && !uploads.isEmpty()) {
						actionData.setUploads(uploads.getFilesMap());
					}

					trackerItemManager.createTrackerItemWithDefaults(user, trackerItem, false, actionData);

					// The association is created only when the resolver returns an entity; an
					// unresolved reference leaves the new issue without a link and raises no
					// error.
					if (relatedEntityTypeId != null && relatedEntityId != null) {
						ReferableDto related = entityReferenceResolver.resolve(user, relatedEntityTypeId, relatedEntityId);

						if (related != null) {
							// The association runs from the new tracker item to the resolved
							// entity, and is created with its own ActionData.
							AssociationDto association = new AssociationDto(trackerItem, related);
							associationManager.create(user, association, new ActionData(request));
						}
					}

					return trackerItem;
				}

			});
		} catch (Exception ex) {
			// The listed checked exception types are passed to throwIfCheckedException one by one
			// before the general reThrow.
			TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
			TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
			TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
			TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);

			TransactionSupport.reThrow(ex);

		} finally {
			// remove the upload conversation from the cache
			uploadStorage.removeConversation(user, uploadConversationId);
		}

		// the JS code reads the created item under the "issue" label
		String json = trackerItemToJson(request, "issue", issue);
		return new JsonView(json);
	}

	/**
	 * Returns {"comment":{id,name,description}} for the item's attachment that
	 * addAttachmentSupport finds by comment_id, with a null description sent as ""; the body is
	 * empty when the item or the comment is not found.
	 */
	@RequestMapping(value = "/proj/tracker/getRequirementComment.spr", method = RequestMethod.GET)
	public View getRequirementComment(HttpServletRequest request, @RequestParam("task_id") Integer requirementId, @RequestParam("comment_id") Integer commentId) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String json = "";
		TrackerItemDto requirement = trackerItemManager.findById(user, requirementId);
		if (requirement != null) {
			ArtifactDto comment = addAttachmentSupport.getAttachment(requirement, commentId);
			if (comment != null) {
				Map<String, Object> props = new HashMap<>();
				props.put("id", comment.getId());
				props.put("name", comment.getName());
				props.put("description", comment.getDescription() == null ? "" : comment.getDescription());

				json = "{\"comment\":" + jsonMapper.writeValueAsString(props) + "}";
			}
		}

		return new JsonView(json);
	}

	/**
	 * Trims the posted description into the comment text, null when blank, passes it through
	 * DataUriConverter.mutate, and adds it together with any files from the
	 * "uploadForRequirementComment-" conversation. After storing, it removes the conversation and
	 * renders the attachments fragment of the current revision.
	 */
	@RequestMapping(value = "/proj/tracker/addCommentToRequirement.spr", method = RequestMethod.POST)
	public String addCommentToRequirement(HttpServletRequest request, @RequestParam("task_id") Integer requirementId, @ModelAttribute TrackerItemDto requirement, Model model) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto oldRequirement = trackerItemManager.findById(user, requirementId);
		String comment = StringUtils.trimToNull(requirement.getDescription());

		/**
		 * Enable drag 'n' drop on tracker document view.
		 */
		comment = DataUriConverter.mutate(request, comment);

		if (oldRequirement != null) {

			// With uploads, the list is built around the comment artifact; without uploads, a
			// non-null comment is added alone; with neither, addAttachments gets an empty list.
			List<ArtifactPlusContent> attachments = Collections.emptyList();
			ArtifactDto attachment = new ArtifactDto();
			attachment.setDescription(comment);
			attachment.setDescriptionFormat("W");

			String uploadConversationId = "uploadForRequirementComment-" + requirementId;
			UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId, request);
			if (uploads != null && !uploads.isEmpty()) {
				// The comment artifact is passed in as the shared description for the uploaded
				// files.
				attachments = addAttachmentSupport.prepareUploadsAsAttachments(attachment, uploads.getFilesMap(), null);
			} else if (comment != null) {
				attachments = Collections.singletonList(new ArtifactPlusContent(attachment, null));
			}

			// add the attachments and the comment
			trackerItemManager.addAttachments(user, requirementId, attachments, null, new ActionData(request));

			uploadStorage.removeConversation(user, uploadConversationId);
		}

		return renderRequirementsAttachments(request, requirementId, null, model, user);
	}

	/**
	 * Loads the requested revision and fills the model with its item, its attachment groups and a
	 * flag saying whether comments and attachments may be added, then returns the JSP path. The
	 * comment handlers pass a null revisionId. When no revision or item is found, the model gets
	 * the revision's item or null, an empty list and false.
	 */
	private String renderRequirementsAttachments(final HttpServletRequest request,
			final Integer requirementId, final Integer revisionId,
			final Model model, final UserDto user) {
		List<TrackerItemAttachmentGroup> attList = Collections.emptyList();
		boolean canAddCommentsAttachments = false;

		final TrackerItemRevisionDto itemRevision = trackerItemManager.getTrackerItemDao().findRevision(user, requirementId, revisionId);
		if (itemRevision != null && itemRevision.getDto() != null) {
			attList = TrackerItemManager.getAttachments(itemRevision, request.getLocale(), false);

			// Adding is offered only for a revision outside any baseline and only with the
			// issue_comment_add permission.
			if (itemRevision.getBaseline() == null) {
				canAddCommentsAttachments = TrackerItemFieldHandler.getInstance(user).checkUserItemPermission(itemRevision.getDto(), TrackerPermission.issue_comment_add);
			}
		}
		model.addAttribute("item", itemRevision != null ? itemRevision.getDto() : null);
		model.addAttribute("attachments", attList);
		model.addAttribute("canAddCommentsAttachments", Boolean.valueOf(canAddCommentsAttachments));

		return "/bugs/tracker/docview/requirementAttachments.jsp";
	}

	/**
	 * Finds the existing comment by comment_id and lets preapareIssueAttachmentGroup build the
	 * attachment list, with files from the comment's upload conversation or an empty map. The
	 * callback sets the new text and wiki format on the artifact. An unknown comment id skips the
	 * save, but the conversation is still removed.
	 */
	@RequestMapping(value = "/proj/tracker/updateRequirementComment.spr", method = RequestMethod.POST)
	public String updateRequirementComment(HttpServletRequest request, @RequestParam("task_id") Integer requirementId, @RequestParam("comment_id") Integer commentId, @ModelAttribute TrackerItemDto requirement, Model model) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, requirementId);

		/**
		 * Enable drag 'n' drop on tracker document view.
		 */
		final String comment = DataUriConverter.mutate(request, StringUtils.trimToNull(requirement.getDescription()));

		if (issue != null) {
			String uploadConversationId = "uploadForRequirementComment-" + requirementId;
			UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId, request);

			ArtifactDto commentToUpdate = addAttachmentSupport.getAttachment(issue, commentId);
			if (commentToUpdate != null) {
				// Without pending uploads an empty map is passed, so only the comment text
				// changes.
				Map<String, File> files = uploads != null && !uploads.isEmpty() ? uploads.getFilesMap() : Collections.<String, File> emptyMap();

				// The callback writes the trimmed, mutated comment onto the artifact given to it,
				// which is why comment is declared final; it returns null as its Void result.
				List<ArtifactPlusContent> attachments = addAttachmentSupport.preapareIssueAttachmentGroup(issue, commentToUpdate, files, new Function<ArtifactDto, Void>() {

					@Override
					public Void apply(ArtifactDto input) {
						input.setDescription(comment);
						input.setDescriptionFormat("W");
						return null;
					}
				});

				// add the attachments and the comment
				trackerItemManager.addAttachments(user, requirementId, attachments, null, new ActionData(request));
			}

			uploadStorage.removeConversation(user, uploadConversationId);
		}

		return renderRequirementsAttachments(request, requirementId, null, model, user);
	}

	/**
	 * Removes the attachment ids that addAttachmentSupport.getGroup returns for the comment, then
	 * re-renders the fragment; nothing is removed when the item is not found.
	 */
	@RequestMapping(value = "/proj/tracker/deleteRequirementComment.spr", method = RequestMethod.POST)
	public String deleteRequirementComment(HttpServletRequest request, @RequestParam("task_id") Integer requirementId, @RequestParam("comment_id") Integer commentId, Model model) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto requirement = trackerItemManager.findById(user, requirementId);
		if (requirement != null) {
			ArtifactDto commentToDelete = addAttachmentSupport.getAttachment(requirement, commentId);
			List<?> attachmentIds = addAttachmentSupport.getGroup(requirement, commentToDelete);

			trackerItemManager.removeAttachments(user, requirementId, attachmentIds, new ActionData(request));
		}

		return renderRequirementsAttachments(request, requirementId, null, model, user);
	}

	/**
	 * Read-only variant that renders the attachments fragment for an optional revision number.
	 */
	@RequestMapping(value = "/proj/tracker/ajax/getCommentsAndAttachments.spr", method = RequestMethod.GET)
	public String getCommentsAndAttachments(final HttpServletRequest request, @RequestParam("issue_id") Integer requirementId, @RequestParam(required = false, value = "revision") Integer revision, Model model) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		return renderRequirementsAttachments(request, requirementId, revision, model, user);
	}

	/**
	 * Wraps trackerItemAsMap output in a one-key object, so rootName "issue" gives
	 * {"issue":{...}}; rootName is inserted without escaping, so callers pass fixed literals.
	 */
	private String trackerItemToJson(final HttpServletRequest request, String rootName, TrackerItemDto trackerItem) throws IOException {
		Map<String, Object> props = trackerItemAsMap(request, trackerItem);
		return "{\"" + rootName + "\":" + jsonMapper.writeValueAsString(props) + "}";
	}

	/**
	 * Builds the JSON fields for one item, rendering its description to HTML with
	 * wikiMarkupProcessor in the item's own format. "name" and "description" are HTML-encoded with
	 * the OWASP encoder, while "nameUnescaped" holds the raw name and "descriptionHtml" the
	 * rendered markup. "parentId" is present only when a parent is set.
	 */
	private Map<String, Object> trackerItemAsMap(final HttpServletRequest request, final TrackerItemDto trackerItem) {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		String description = trackerItem.getDescription() == null ? "" : trackerItem.getDescription();
		String descriptionHtml = wikiMarkupProcessor.transformToHtml(request, description, trackerItem.getDescriptionFormat(), false, false, trackerItem.getProject(), trackerItem, user);
		// Formats other than "W" get their rendered HTML wrapped in a plainTextContent span.
		if (!"W".equals(trackerItem.getDescriptionFormat())) {
			descriptionHtml = String.format("<span class=\"plainTextContent\">%s</span>", descriptionHtml);
		}

		Map<String, Object> props = new HashMap<>();
		props.put("id", trackerItem.getId());
		// A null name becomes "" here but stays null under nameUnescaped.
		props.put("name", Encode.forHtml(StringUtils.trimToEmpty(trackerItem.getName())));
		props.put("nameUnescaped", trackerItem.getName());
		props.put("interwikiLink", trackerItem.getInterwikiLink());
		props.put("description", Encode.forHtml(description));
		props.put("descriptionHtml", descriptionHtml);
		if (trackerItem.getParent() != null) {
			props.put("parentId", trackerItem.getParent().getId());
		}
		props.put("version", trackerItem.getVersion());
		props.put("editorOverlayHeader", dtoFieldRenderers.renderEditorOverlayHeader(user, request.getLocale(), trackerItem));
		props.put("descriptionFormat", trackerItem.getDescriptionFormat());
		return props;
	}

	/**
	 * Logs the source and target ids, asks the association manager to clear suspected links
	 * between them, and answers with an empty body.
	 */
	@RequestMapping(value = "/proj/tracker/clearsuspectedlink.spr", method = RequestMethod.DELETE)
	@ResponseBody
	public String clearSuspectedLink(final HttpServletRequest request, @RequestParam("task_id") Integer sourceTrackerItemId, @RequestParam("target_task_id") Integer targetTrackerItemId) {
		logger.info("Clearing suspected link from #" + sourceTrackerItemId + " to #" + targetTrackerItemId);

		final UserDto user = ControllerUtils.getCurrentUser(request);
		associationManager.clearSuspectedLinks(user, sourceTrackerItemId, targetTrackerItemId);

		return "";
	}

	/**
	 * Builds the baseline list with a synthetic head entry first, labelled from the message
	 * resolver, followed by the tracker's baselines from artifactDao. Only the head entry remains
	 * when the tracker is not found or the DAO returns null, and the tracker attribute is then
	 * null.
	 */
	@RequestMapping(value = "/proj/tracker/baselines.spr", method = RequestMethod.GET)
	public String showBaselines(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam(value = "baseline_id", required = false) final Integer baselineId, final Model model, Locale locale) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		/*
		 * get the head baseline
		 */
		final List<ArtifactRevision<TrackerDto>> baselines = new ArrayList<>();
		// The head entry is an empty ArtifactRevision that carries only a label.
		final ArtifactRevision<TrackerDto> headBaseline = new ArtifactRevision<>();
		headBaseline.setName(resolver.getMessage("document.baselines.head.label"));
		baselines.add(headBaseline);

		/*
		 * add the real baselines just after the head baseline
		 */
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		// A tracker the user cannot find leaves the list with the head entry alone.
		if (tracker != null) {
			final List<ArtifactRevision<TrackerDto>> realBaselines = artifactDao.findArtifactBaselines(user, tracker, true);
			if (realBaselines != null) {
				baselines.addAll(realBaselines);
			}
		}

		model.addAttribute("user", user);
		model.addAttribute("locale", locale);
		model.addAttribute("baselineRenderer", baselineRenderer);
		model.addAttribute("baselineId", baselineId);
		model.addAttribute("tracker", tracker);
		model.addAttribute("baselines", baselines);

		return "/bugs/tracker/trackerBaselines.jsp";
	}

	/**
	 * Shows the diff records for the tracker items
	 */
	@RequestMapping(value = "/bugs/viewTrackerItemRevisionDiff.spr", method = RequestMethod.GET)
	public String viewTrackerItemRevisionDiff(
			@RequestParam("task_id") final Integer taskId,
			@RequestParam("revision1") final Integer revision1,
			@RequestParam("revision2") final Integer revision2,
			final Model model
			) {

		// The raw ids are put on the model first, so the JSP gets them even if a revision lookup
		// finds nothing.
		model.addAttribute("taskId", taskId);
		model.addAttribute("revision1", revision1);
		model.addAttribute("revision2", revision2);

		// The method takes no request parameter, so the request for the current user is taken from
		// Spring's RequestContextHolder; this only works on a thread that is serving a request.
		final HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		final UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemRevisionDto tiRevision1 = trackerItemManager.getTrackerItemDao().findRevision(user, taskId, revision1);
		model.addAttribute("tiRevision1", tiRevision1);
		TrackerItemRevisionDto tiRevision2 = trackerItemManager.getTrackerItemDao().findRevision(user, taskId, revision2);
		model.addAttribute("tiRevision2", tiRevision2);

		return "/bugs/trackerItemRevisionDiff.jsp";
	}

}

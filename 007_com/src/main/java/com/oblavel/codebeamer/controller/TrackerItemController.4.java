package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.tracker.BaselineCreationData;
import com.oblavel.codebeamer.controller.tracker.BaselineCreationDataParser;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.datatransfer.Transferable;
import com.oblavel.codebeamer.event.impl.BaselineCreator;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewSpecification;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class TrackerItemController extends AbstractJsonController {


	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemReviewDao trackerItemReviewDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ArtifactController artifactController;

	@Autowired
	private ArtifactControllerSupport artifactControllerSupport;

	@Autowired
	private BaselineCreationDataParser baselineCreationDataParser;

	/**
	 * Displays mass edit dialog
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId id of the tracker
	 * @param body JSON with the items to edit
	 * @return Map with the configuration and the fields for the dlg
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/initMassEdit.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> initMassEdit(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody final JsonNode body) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		// findById returns null both for a missing tracker and for one the user may not see, so
		// both cases give the same access-denied error. The user name falls back to the text
		// "null" when no user is logged in.
		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
							"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
							trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		final Set<Integer> itemIds = getItemIds(body);
		// getMassEditFields fills this set with the names of fields it left out. A TreeSet keeps
		// those names sorted and free of duplicates, so the joined message has a stable order.
		final Set<String> removed = new TreeSet<String>();
		final boolean isBaselineAdmin = EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.baseline_admin);

		final List<TrackerLayoutLabelDto> fields = getMassEditFields(user, request.getLocale(), tracker, itemIds, removed);

		// A LinkedHashMap keeps the keys in insertion order in the JSON that is sent back.
		final Map<String, Object> config = new LinkedHashMap<String, Object>(8);
		config.put("isMassEdit", Boolean.TRUE);
		config.put("editable", Boolean.TRUE);
		config.put("isBaselineAdmin", isBaselineAdmin);
		config.put("exprValidationUrl", request.getContextPath() + "/trackers/ajax/validateFieldConfiguration.spr?tracker_id=" + tracker.getId());
		config.put("fieldOptionsUrl", request.getContextPath() + "/trackers/ajax/choiceOptions.spr");
		config.put("baselineWorkflowActionCheckingUrl", request.getContextPath() + "/trackers/ajax/hasBaselineWorkflowAction.spr");
		config.put("baselineAdminCheckingUrl", request.getContextPath() + "/trackers/ajax/isBaselineAdmin.spr");
		config.put("fieldUpdateOps",  trackerController.describeFieldUpdateOps(request));
		config.put("dateOptions", ResponseViewHandler.prepare(trackerController.getDateOptions(request.getLocale(), "", "--").entrySet(), "DateOptions", user, request, request.getLocale(), trackerItemManager.getMessageSource()));
		config.put("countryOptions", ResponseViewHandler.prepare(CountryOptions.getCountries(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerItemManager.getMessageSource()));
		config.put("languageOptions", ResponseViewHandler.prepare(CountryOptions.getLanguages(request.getLocale()).entrySet(), "CountryOptions", user, request, request.getLocale(), trackerItemManager.getMessageSource()));

		final Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("config", config);
		result.put("fields", ResponseViewHandler.prepare(fields, "FieldsUpdatableOnTransition", user, request, request.getLocale(), trackerItemManager.getMessageSource()));
		// The "removed" key is present only when a field was actually left out, so the client may
		// treat a missing key as "nothing removed".
		if (removed.size() > 0) {
			result.put("removed", trackerItemManager.joinNames(request.getLocale(), removed, true));
			removed.clear();
		}
		return result;
	}

	/**
	 * Checking the field values and returns with whether a transition has baseline action
	 *
	 * @param request the HTTP Servlet request
	 * @param trackerId the tracker id related to the tracker item
	 * @param trackerItemId the tracker item id (if there is)
	 * @param fieldValues the field values to check
	 * @return true if the tracker item has a baseline action, false otherwise
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/hasBaselineWorkflowAction.spr", method = RequestMethod.POST)
	@ResponseView
	public boolean hasBaselineWorkflowAction(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestParam("tracker_item_id") Integer trackerItemId, @RequestBody JsonNode fieldValues) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		boolean result = false;
		try {
			if (trackerItemId != null) {
				final TrackerItemDto item = trackerItemManager.findById(user, trackerItemId);

				final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				final List<TrackerLayoutLabelDto> updates = trackerController.decodeFieldUpdates(request, user, tracker, null, fieldValues, resolver, new TrackerItemFieldValueDecorator(request));

				// Only a single field update is judged; for zero or several updates the answer
				// stays false.
				if (updates != null && updates.size() == 1) {
					final TrackerLayoutDto layout = resolver.getItemLayout(item);
					// apply updates on item
					final TrackerItemDto modifiedItem = trackerItemManager.applyFieldUpdates(user, null, null, item, layout, item, layout, updates, resolver, null, null);

					final WorkflowTransitionDto transition = trackerItemManager.getTransitionToExecute(request, user, tracker, modifiedItem, item, resolver, null);
					if (transition == null) {
						// no transition -> exit now
						return result;
					}

					final TrackerLayoutDto transitionLayout = resolver.getTransitionLayout(tracker.getId(), transition);
					// The diff between the modified and the original item is taken only over the
					// fields of the transition's layout. That is the change set the action calls
					// are resolved against.
					final List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(transitionLayout.getFields(), modifiedItem, item);
					final TrackerItemUpdateDto update = new TrackerItemUpdateDto(transitionLayout, item, modifiedItem, transition, changes);

					final List<TrackerItemManager.WorkflowActionCall> actions = trackerItemManager.getActionCalls(user, update, resolver);
					if (CollectionUtils.isNotEmpty(actions)) {
						for(final TrackerItemManager.WorkflowActionCall workflowActionCall : actions) {
							// The first action whose plugin is a BaselineCreator is enough to
							// answer true.
							if (workflowActionCall.getPlugin().getPlugin() instanceof BaselineCreator) {
								result = true;
								return result;
							}
						}
					}
				}
			}
		} catch(IllegalArgumentException ex) {
			result = false;
		}

		return result;
	}

	/**
	 * Update a release of a set of tracker items
	 * @param request the HTTP Servlet request
	 * @param currentReleaseId the current Release ID
	 * @param newReleaseId the new Release ID
	 * @return true if the update was successful, false otherwise
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/trackers/ajax/massUpdateRelease.spr", method = RequestMethod.POST, produces = "application/json")
	public JsonView massUpdateRelease(HttpServletRequest request, @RequestParam("currentReleaseId") Integer currentReleaseId, @RequestParam("newReleaseId") Integer newReleaseId) throws AccessRightsException {
		JsonView result = JsonView.FALSE;
		final UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto currentRelease = trackerItemManager.findById(user, currentReleaseId);
		TrackerItemDto newRelease = trackerItemManager.findById(user, newReleaseId);

		if (currentRelease != null && newRelease != null && !currentReleaseId.equals(newReleaseId)) {
			// The tracker is read for its access check only. When the user cannot see the tracker
			// that holds the current release, an access-denied error is thrown.
			TrackerDto tracker = trackerManager.findById(user, currentRelease.getTracker().getId());

			if (tracker == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
								"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
								trackerManager.getText(request, "tracker.label", "Tracker"), currentRelease.getTracker().getId()));
			}

			List<TrackerItemDto> allItems = trackerItemManager.findTrackerItemsByRelease(user, currentReleaseId, false, null, false, false);
			result = trackerItemManager.massUpdateRelease(request, user, allItems, newRelease);
		}

		return result;
	}

	/**
	 * Mass update of tracker items
	 * @param request the HTTP Servlet request
	 * @param trackerId tracker's ID
	 * @return true if the update was successful, false otherwise
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/massEditTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public boolean massEditTrackerItems(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestBody final JsonNode body) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		boolean result = false;

		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
							"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
							trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		if (body != null && body.isObject()) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final List<TrackerLayoutLabelDto> updates = trackerController.decodeFieldUpdates(request, user, tracker, null, body.get("updates"), resolver, new TrackerItemFieldValueDecorator(request));

			// Field decoding writes its problems into the request-local messages. Any such error
			// stops the request before the transaction starts, so no item is updated with partly
			// decoded values.
			final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
			if (!errors.isEmpty()) {
				throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), " \n"));
			}

			// Creating additional baseline
			final BaselineCreationData baselineCreationData = baselineCreationDataParser.parse(body.get("baseline"));

			// With no updates, the transaction is never run, so no baseline is created either, and
			// the result stays false.
			if (updates != null && updates.size() > 0) {
				// do the update within one transaction
				result = trackerItemManager.doInTransaction(new TransactionCallback<Boolean>() {
					@Override
					public Boolean doInTransaction(TransactionStatus transaction) throws Exception {
						boolean itemsChanged = false;

						// The items are loaded inside the transaction, so reading and updating
						// happen in the same unit. If any update throws, every earlier item update
						// in the loop is rolled back too.
						final List<TrackerItemDto> items = trackerItemManager.findById(user, getItemIds(body.get("items")));
						if (items != null && items.size() > 0) {
							// Every update shares one ActionData that carries DONT_INDEX and
							// MASS_EDIT.
							final ActionData<Set<TrackerItemManager.ActionOptions>> context = new ActionData<Set<TrackerItemManager.ActionOptions>>(request,
											EnumSet.of(TrackerItemManager.ActionOptions.DONT_INDEX, TrackerItemManager.ActionOptions.MASS_EDIT));

							// This request attribute is set for the duration of the loop; the
							// updates that run during it read it from the request.
							request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);

							for (final TrackerItemDto item : items) {
								final TrackerLayoutDto layout = resolver.getItemLayout(item);

								// Add the additional setting in the case when the automatic reference modification is updated
								final List<TrackerLayoutLabelDto> newUpdates = trackerItemManager.updateAutomaticReferenceModifications(layout, updates);

								final TrackerItemDto modified = trackerItemManager.applyFieldUpdates(user, null, null, item, layout, item, layout, newUpdates, resolver, null, null);
								// A null result means nothing was applied to that item, and that
								// item is skipped.
								if (modified != null) {
									trackerItemManager.update(user, modified, context);
									itemsChanged = true;
								}
							}
						}

						// The baseline is created after the item updates in the same transaction,
						// so it is created only if they all succeed. When isTrackerBaseline is
						// false, the baseline is project-wide.
						if (!baselineCreationData.isEmpty()) {
							final ArtifactDto baseline = artifactControllerSupport.createBaseline(baselineCreationData.getName(), baselineCreationData.getDescription(),
									tracker.getProject(), user, baselineCreationData.isTrackerBaseline() ? tracker : null);
							artifactController.createArtifact(request, user, tracker.getProject(), baseline, baselineCreationData.getSignature());
						}

						return itemsChanged;
					}
				}).booleanValue();
			}
			return result;
		}
		throw new IllegalArgumentException("transferTrackerItems: transfer specification missing or invalid");
	}

	/**
	 * Copies tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param transfer transfer specification
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/copyTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> copyTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode transfer) throws Exception {
		// Marks the request so that the status of the copied items is reset
		request.setAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE", Boolean.TRUE);
		// Copying always sets the reset-status attribute before delegating. transferTrackerItems
		// sets it again when copy is true.
		return transferTrackerItems(request, trackerId, true, transfer);
	}

	/**
	 * Moves tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param transfer transfer specification
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/moveTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> moveTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode transfer) throws Exception {
		return transferTrackerItems(request, trackerId, false, transfer);
	}

	/**
	 * Moves or copies tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param copy if true then tracker items are copied
	 * @param transfer transfer specification
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/transferTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> transferTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestParam("copy") boolean copy,
					@RequestBody JsonNode transfer) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		// The items to transfer are taken from the body before the tracker is checked. A malformed
		// body can therefore fail before the access check happens.
		final Map.Entry<Baseline, Set<Integer>> items = getItemsToTransfer(transfer);

		if (copy) {
			// Marks the request so that the status of the copied items is reset
			request.setAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE", Boolean.TRUE);
		}

		if (tracker == null) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
							"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
							trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}
		return transferTrackerItems(request, tracker, items.getValue(), items.getKey(), copy, transfer);
	}

	/**
	 * Pastes tracker item(s) from the clipboard
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param destination JSON object with the destination
	 * @return status of operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/pasteTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<String, Object> pasteTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode destination) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final Clipboard clipboard = Clipboard.getInstance(request, false);
		final Transferable selection = clipboard != null ? clipboard.getContents() : null;

		if (selection instanceof TrackerSelection) {
			final TrackerSelection trackerItems = (TrackerSelection)selection;
			// The tracker that is looked up is the clipboard's source tracker, not trackerId. The
			// error message still reports trackerId.
			final TrackerDto tracker = trackerManager.findById(user, trackerItems.getTrackerId());
			final Baseline baseline = artifactDao.getBaseline(trackerItems.getRevision());

			if (tracker == null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
								"User \"{0}\" has no permission to access {1} with id = {2}", user != null ? user.getName() : "null",
								trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
			}

			final ObjectNode transfer = jsonMapper.createObjectNode();
			transfer.set("destination", destination);
			// When the items were cut, they are moved. When they were copied, copy is true and
			// checkOnly is also set. The clipboard is always cleared afterwards.
			transfer.put("checkOnly", Boolean.valueOf(!clipboard.isCut()));
			transfer.put("clearClipboard", Boolean.TRUE);

			return transferTrackerItems(request, tracker, trackerItems.getItemIds(), baseline, !clipboard.isCut(), transfer);
		}
		// This is thrown for an empty clipboard, a missing clipboard, or one that holds no tracker
		// selection.
		throw new IllegalArgumentException("pasteTrackerItems: There are no tracker items to paste on the clipboard");
	}

	/**
	 * Removes tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param items JSON object with the attribute ids
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/removeTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public void removeTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode items) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final Set<Integer> itemIds = getItemIds(items);
		// trackerId is not used. The ids come from the body alone.
		trackerItemManager.remove(user, itemIds, new ActionData<Void>(request));

		// Removed ids are also dropped from the session clipboard, so a later paste does not refer
		// to them.
		Clipboard.removeFromClipboard(request, itemIds);
	}

	/**
	 * Restores tracker item(s)
	 *
	 * @param request HttpServletRequest object
	 * @param trackerId target tracker id
	 * @param items JSON object with the attribute ids
	 * @throws Exception
	 */
	@RequestMapping(value = "/trackers/ajax/restoreTrackerItems.spr", method = RequestMethod.POST)
	@ResponseView
	public void restoreTrackerItems(HttpServletRequest request,
					@RequestParam("tracker_id") Integer trackerId,
					@RequestBody JsonNode items) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final Set<Integer> itemIds = getItemIds(items);
		trackerItemManager.restore(user, itemIds, new ActionData<Void>(request));

		// Restored ids are dropped from the clipboard, the same way as after removal.
		Clipboard.removeFromClipboard(request, itemIds);
	}

	/**
	 * Returns the review specification class, from which the response view builds the schema.
	 */
	@RequestMapping(value = "/item/review/schema", method = RequestMethod.GET)
	@ResponseView("TrackerItemReviewSpecification")
	public Class<TrackerItemReviewSpecification> describeTrackerItemReview(HttpServletRequest request) {
		return TrackerItemReviewSpecification.class;
	}

	@RequestMapping(value = "/item/review", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView("TrackerItemReviewInfo")
	public TrackerItemReviewStats startTrackerItemReview(HttpServletRequest request, @RequestView("TrackerItemReviewSpecification") TrackerItemReviewSpecification review) throws ActionWarning {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		if (review != null) {
			final int voters = trackerItemReviewDao.startReview(user, review.getTrackerItem(), review.getReviewers(), review.getConfig());
			// A count of zero voters means no review was started. The response body is then null,
			// although the status stays 201 Created.
			if (voters>0) {
				review.setVersion(review.getTrackerItem().getVersion());
				review.setVoters(voters);
				review.setVotes(0);
				review.setApprovals(0);
				review.setLastReview(null);
			} else {
				review = null;
			}
		}
		return review;
	}

	@RequestMapping(value = "/item/review", method = RequestMethod.PUT)
	@ResponseView
	public TrackerItemEditingContext updateTrackerItemReview(HttpServletRequest request, @RequestView("TrackerItemReviewInfo") TrackerItemReviewStats review) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		if (review != null && review.getTrackerItem() != null && review.getVersion() != null) {
			trackerItemReviewDao.setReviewConfig(user, review, review.getConfig());
			return closeTrackerItemReview(request, user, review);
		}
		return null;
	}
}
